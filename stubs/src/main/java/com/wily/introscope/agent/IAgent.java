// Stand-in for the host agent: what the agent offers its extensions.
package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.i18n.IStringLocalizer;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

public interface IAgent {

	IModuleFeedbackChannel IAgent_getModuleFeedback();

	ConfigurationManager IAgent_getConfigurationManager();

	IStringLocalizer IAgent_getStringLocalizer();

	IndexedProperties IAgent_getIndexedProperties();

	/**
	 * The agent profile the agent was started with.
	 */
	IResource IAgent_getConfigurationResource();

	IsengardServerConnectionManager IAgent_getIsengardServerConnection();

	/**
	 * Host name, process name and agent name.
	 */
	String[] IAgent_getHostProcessAgentTriplet();

	void addTransactionTraceEventPostProcessor(IEventListener listener);
}
