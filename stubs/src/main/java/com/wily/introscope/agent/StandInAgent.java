// Stand-in for the host agent: an agent over an agent profile (a properties file) that loads the
// attribute decorator extension, as the host does, from main.
package com.wily.introscope.agent;

import com.ca.apm.agent.attribute.extension.services.AgentAttributeDecoratorService;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.connection.ManagerServer;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.i18n.IStringLocalizer;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInAgent implements IAgent {

	private final File profile;

	private final IndexedProperties properties = new IndexedProperties();

	private final ConfigurationManager configurationManager = new ConfigurationManager(properties);

	private final IsengardServerConnectionManager connection = new IsengardServerConnectionManager();

	private final List<IEventListener> postProcessors = new CopyOnWriteArrayList<IEventListener>();

	/**
	 * Writes to standard error; info is enabled, debug is not.
	 */
	private final IModuleFeedbackChannel feedback = new IModuleFeedbackChannel() {

		public void write(String level, Module module, Object message, Throwable cause) {
			if (!level.equals("DEBUG") || isDebugEnabled(module)) {
				System.err.println("[" + level + "] [" + module + "] " + message + (cause == null ? "" : " " + cause));
			}
		}

		public boolean isInfoEnabled(Module module) {
			return true;
		}

		public boolean isDebugEnabled(Module module) {
			return false;
		}
	};

	public StandInAgent(File profile) throws IOException {
		this.profile = profile.getAbsoluteFile();
		try (Reader reader = new FileReader(profile)) {
			properties.load(reader);
		}
	}

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return feedback;
	}

	public ConfigurationManager IAgent_getConfigurationManager() {
		return configurationManager;
	}

	public IStringLocalizer IAgent_getStringLocalizer() {
		return null;
	}

	public IndexedProperties IAgent_getIndexedProperties() {
		return properties;
	}

	public IResource IAgent_getConfigurationResource() {
		return new IResource() {

			public boolean IResource_isFileResource() {
				return true;
			}

			public String IResource_getLocation() {
				return profile.getPath();
			}
		};
	}

	public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
		return connection;
	}

	/**
	 * This machine's host name, and the process and agent names of the profile.
	 */
	public String[] IAgent_getHostProcessAgentTriplet() {
		try {
			return new String[] { InetAddress.getLocalHost().getHostName(),
					properties.getProperty("agent.processName", "Java"), properties.getProperty("agent.agentName", "Agent") };
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void addTransactionTraceEventPostProcessor(IEventListener listener) {
		postProcessors.add(listener);
	}

	/**
	 * Hands a transaction trace event to each post-processor.
	 */
	public void traceEvent(TransactionComponentData event) {
		for (IEventListener postProcessor : postProcessors) {
			postProcessor.noticeEvent(event);
		}
	}

	/**
	 * Changes a profile property while the agent runs; hot properties of that key get the new value.
	 */
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
		configurationManager.changed(key);
	}

	/**
	 * Arguments: the agent profile, then application names. Starts the extension, connects to a
	 * stand-in manager server, traces one servlet event for each application, waits for the first
	 * report and stops the extension.
	 */
	public static void main(String[] args) throws Exception {
		StandInAgent agent = new StandInAgent(new File(args[0]));
		AgentAttributeDecoratorService service = new AgentAttributeDecoratorService();
		service.IAgentService_startService(agent, new HashMap<String, Object>());
		ManagerServer server = new ManagerServer(true);
		agent.IAgent_getIsengardServerConnection().connect(server);
		for (int i = 1; i < args.length; i++) {
			TransactionComponentData event = new TransactionComponentData("Servlets|" + args[i], true);
			event.setParameterValue("Application Name", args[i]);
			agent.traceEvent(event);
			System.out.println("Event of " + args[i] + " carries " + event.getParameters());
		}
		for (int wait = 0; server.getStoredGraphs().isEmpty() && wait < 600; wait++) {
			Thread.sleep(100);
		}
		service.IAgentService_stopService(agent);
	}
}
