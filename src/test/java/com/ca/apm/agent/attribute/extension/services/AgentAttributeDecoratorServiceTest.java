/*
 * Runs AgentAttributeDecoratorService end to end, with an agent read from a profile in a temporary
 * folder and a ManagerServer whose topology store records each posted graph. Each test starts the
 * service with a profile that names a JSON configuration, or in one test the same configuration as
 * decoration.* properties. It then connects the agent and either calls run and reads the
 * attributes of the last stored vertex, or traces events and reads the parameters the service
 * added to them. config() writes every file the configuration refers to, so it has to run before
 * the start that reads them. The static enable flag is set before each test, and any service that
 * was connected is stopped afterwards.
 */
package com.ca.apm.agent.attribute.extension.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.connection.ManagerServer;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentAttributeDecoratorServiceTest {

	/**
	 * Profile key naming the JSON configuration; callers append the file path right after the
	 * equals sign.
	 */
	private static final String JSON_FILE = "attribute.decoration.jsonFileName.configuration=";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new test instance per test method, so each test gets a fresh service, and
	 * tests that start twice reuse this one.
	 */
	private final AgentAttributeDecoratorService service = new AgentAttributeDecoratorService();

	/**
	 * Reassigned by the 404 test, so connect always hands the agent whichever server the field
	 * holds at that moment.
	 */
	private ManagerServer server = new ManagerServer(true);

	private StandInAgent agent;

	private boolean started;

	@Before
	public void enable() {
		// The flag is static and shared by every test, so it is turned on again before each one.
		AgentAttributeDecoratorService.setKEnableFeature(true);
	}

	@After
	public void stop() throws Exception {
		if (started) {
			service.IAgentService_stopService(agent);
		}
	}

	@Test
	public void reportsTheGatheredAttributes() throws Exception {
		startConnected(config());
		service.run();
		JsonObject vertex = lastVertex();
		// The vertex id is AGENT: followed by the host, process and agent names joined by |, e.g.
		// AGENT:myhost|Java|Agent with the profile's default names.
		assertEquals("AGENT:" + String.join("|", agent.IAgent_getHostProcessAgentTriplet()), vertex.get("id").getAsString());
		assertEquals(expectedAttributes(), attributes(vertex));
	}

	@Test
	public void readsTheConfigurationFromDecorationProperties() throws Exception {
		// Each flattened line (path=value) gets the decoration. prefix, so the service rebuilds
		// the same configuration from the profile and the same attributes as the JSON test are
		// expected; start and connect are called separately because startConnected would write a
		// JSON profile instead.
		StringBuilder profile = new StringBuilder("attribute.decoration.load.configuration.from.properties=true\n");
		for (String line : AttributeDecorationUtil.flattenJson(JsonParser.parseString(config()))) {
			profile.append("decoration.").append(line).append('\n');
		}
		start(profile.toString());
		connect();
		service.run();
		assertEquals(expectedAttributes(), attributes(lastVertex()));
	}

	@Test
	public void decoratesEventsOfConfiguredApplications() throws Exception {
		startConnected(config());
		// Application names match ignoring case: orderapp in the manifest configuration and
		// OrderApp in applicationConfiguration both decorate ORDERAPP, and owner:id with a|b comes
		// back escaped as owner_id and a_b.
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Application Name", "ORDERAPP");
		expected.put("TTPlugin.globalAttribute.app.Manifest-Version", "1.0");
		expected.put("TTPlugin.globalAttribute.app.Implementation-Title", "order_app");
		expected.put("TTPlugin.globalAttribute.app.owner_id", "a_b");
		assertEquals(expected, trace("Servlets|Order", true, "ORDERAPP"));
		// Only the key set is compared for the non-servlet Frontends event, while the Metrics
		// event keeps just its Application Name, so the resource decides as well as the
		// application.
		assertEquals(expected.keySet(), trace("Frontends|Apps|Order", false, "ORDERAPP").keySet());
		assertEquals(1, trace("Metrics|Order", false, "OrderApp").size());
	}

	@Test(timeout = 20000)
	public void stopReportsTheEmptyAttributeSet() throws Exception {
		// without a connection there is nothing to report to, and stop doesn't wait for one
		start(JSON_FILE + write("config.json", config()).getPath());
		// This first stop happens before any connection.
		service.IAgentService_stopService(agent);
		startConnected(config());
		// graphs is the server's live list, so the entries after before are exactly those posted
		// by the stop below.
		List<String> graphs = server.getStoredGraphs();
		int before = graphs.size();
		// Cleared first so the @After stop doesn't stop the service a second time.
		started = false;
		service.IAgentService_stopService(agent);
		Map<String, String> empty = agentAttributes();
		// At least one graph posted by the stop must carry only name, type and TTPlugin.sourceID,
		// with every gathered attribute gone.
		assertTrue(graphs.subList(before, graphs.size()).stream().anyMatch(graph -> empty.equals(attributes(vertex(graph)))));
	}

	@Test
	public void hotEnableFlagStopsAndResumesReports() throws Exception {
		startConnected(config());
		int before = server.getStoredGraphs().size();
		// setProperty updates the hot property, so run posts nothing while it is false and exactly
		// one more graph once it is true again.
		agent.setProperty(AgentAttributeDecoratorService.KENABLE_ATTRIBUTE_EXTENSION, "false");
		service.run();
		assertEquals(before, server.getStoredGraphs().size());
		agent.setProperty(AgentAttributeDecoratorService.KENABLE_ATTRIBUTE_EXTENSION, "true");
		service.run();
		assertEquals(before + 1, server.getStoredGraphs().size());
	}

	@Test
	public void reloadsFollowTouchedNewAndDeletedFiles() throws Exception {
		startConnected(config());
		// Nothing has changed since start, so neither reload check reports true.
		assertFalse(service.checkExternalFileAttributeReload());
		assertFalse(service.checkManifestFileAttributeReload());
		File external = new File(folder.getRoot(), "ext.txt");
		// Moving the modification time 10 s ahead makes ext.txt look touched; setLastModified
		// gives false if the file system refuses, which fails the test early.
		assertTrue(external.setLastModified(external.lastModified() + 10000));
		assertTrue(service.checkExternalFileAttributeReload());

		// a deleted manifest no longer decorates its application, the other one keeps its own
		assertTrue(new File(folder.getRoot(), "order.jar").delete());
		// The reload is called directly here, without a check first.
		service.loadManifesFileAttributes();
		assertFalse(trace("Servlets|Order", true, "OrderApp").containsKey("TTPlugin.globalAttribute.app.Manifest-Version"));
		assertEquals("billing", trace("Servlets|Billing", true, "BillingApp").get("TTPlugin.globalAttribute.app.Implementation-Title"));

		// Recreating order.jar with a new title is seen by the manifest check, and the reload
		// gives OrderApp events the title order v2.
		jar("order.jar", "order v2");
		assertTrue(service.checkManifestFileAttributeReload());
		service.loadManifesFileAttributes();
		assertEquals("order v2", trace("Servlets|Order", true, "OrderApp").get("TTPlugin.globalAttribute.app.Implementation-Title"));
	}

	@Test
	public void configurationMistakesDisableTheExtension() throws Exception {
		// An empty profile names no configuration, so events stay untouched: a size of 1 is just
		// the Application Name.
		start("");
		assertEquals(1, trace("Servlets|Order", true, "OrderApp").size());
		// The flag is set again, so the outcome of the second start shows that a missing JSON file
		// on its own also leaves events untouched.
		AgentAttributeDecoratorService.setKEnableFeature(true);
		start(JSON_FILE + new File(folder.getRoot(), "missing.json").getPath());
		assertEquals(1, trace("Servlets|Order", true, "OrderApp").size());
	}

	@Test
	public void topologyStoreAnswering404DisablesTheExtension() throws Exception {
		// The first server answers 404 to the topology post, and even after switching to a server
		// with the store, reconnecting and running again, nothing is stored.
		server = new ManagerServer(false);
		startConnected(config());
		service.run();
		server = new ManagerServer(true);
		connect();
		service.run();
		assertTrue(server.getStoredGraphs().isEmpty());
	}

	/**
	 * Writes the files that the configuration names into the temporary folder, the agent home.
	 */
	private String config() throws IOException {
		// Gives the parser a comment line starting with ;, a blank line, a name with leading
		// spaces that is expected back as dcName, and a line without the delimiter.
		write("ext.txt", "; comment=x\n\n  dcName=eu\ndcName_old=us\nrack_id=r1\ndcRack_id=r2\nnodelimiter\n");
		// An empty file whose path serves as a found sentinel, while the same path plus .none
		// doesn't exist.
		String flag = write("flag", "").getPath();
		// The title order/app is expected back as order_app, so the slash is escaped like the
		// other reserved characters.
		jar("order.jar", "order/app");
		jar("billing.jar", "billing");
		// Single quotes keep the JSON readable in Java source and are turned into double quotes
		// here.
		return ("{'systemProperties':['java.version'],'environmentProperties':['PATH','DECORATION_BLANK'],"
				+ "'staticAttributeConfiguration':[{'attributeName':'team','value':'payments'},{'attributeName':'','value':'x'}],"
				+ "'externalFileConfiguration':[{'fileName':'ext.txt','delimiter':'=','prefix':'dc','includePrefix':'dc','excludeSuffix':'_old'},"
				+ "{'fileName':'ext.txt','delimiter':'=','prefix':'rack','excludePrefix':'dc','includeSuffix':'_id'},"
				+ "{'fileName':'ext.txt','delimiter':'=','prefix':' '}],"
				+ "'sentinelFileConfiguration':[{'fileName':'" + flag + "','attributeName':'found','valueIfFound':'yes'},"
				+ "{'fileName':'" + flag + ".none','attributeName':'missing','valueIfNotFound':'no','setValueIfNotFound':'true'},"
				+ "{'fileName':'" + flag + ".none','attributeName':'silent','valueIfNotFound':'no'}],"
				+ "'applicationConfiguration':[{'applicationName':'OrderApp','attributeName':'owner:id','value':'a|b'}],"
				+ "'manifestFileConfiguration':[{'applicationName':'orderapp','fileName':'order.jar'},"
				+ "{'applicationName':'BillingApp','fileName':'billing.jar'}]}").replace('\'', '"');
	}

	/**
	 * The full report: the agent's three own attributes plus one entry per gathered value, each
	 * named by its source as sys., env., usr., ext. or sent.
	 */
	private Map<String, String> expectedAttributes() {
		Map<String, String> expected = agentAttributes();
		expected.put("sys.java.version", System.getProperty("java.version"));
		// the blank DECORATION_BLANK and the static attribute without a name are left out
		expected.put("env.PATH", System.getenv("PATH"));
		expected.put("usr.team", "payments");
		// comments, blank lines and lines without the delimiter are left out, the filters apply
		// to the name, and a blank prefix gives the bare name
		expected.put("ext.dc.dcName", "eu");
		// Tracing the filters: the dc entry keeps dcName and dcRack_id, drops dcName_old by suffix
		// and rack_id by prefix; the rack entry drops both dc names by prefix and keeps only
		// rack_id through its _id suffix.
		expected.put("ext.dc.dcRack_id", "r2");
		expected.put("ext.rack.rack_id", "r1");
		expected.put("ext.dcName", "eu");
		expected.put("ext.dcName_old", "us");
		expected.put("ext.rack_id", "r1");
		expected.put("ext.dcRack_id", "r2");
		// a missing sentinel gives its value only when setValueIfNotFound is true
		expected.put("sent.found", "yes");
		expected.put("sent.missing", "no");
		return expected;
	}

	private Map<String, String> agentAttributes() {
		Map<String, String> attributes = new HashMap<String, String>();
		// The same joined triplet that follows AGENT: in the vertex id.
		attributes.put("name", String.join("|", agent.IAgent_getHostProcessAgentTriplet()));
		attributes.put("type", "AGENT");
		attributes.put("TTPlugin.sourceID", "AutomaticAttributeDecoratorExtension");
		return attributes;
	}

	private void start(String profile) throws Exception {
		// Each start writes a new agent.profile and replaces the agent that every other helper
		// uses.
		agent = new StandInAgent(write("agent.profile", profile));
		service.IAgentService_startService(agent, new HashMap<String, Object>());
	}

	private void startConnected(String json) throws Exception {
		start(JSON_FILE + write("config.json", json).getPath());
		connect();
	}

	private void connect() throws InterruptedException {
		// Hands the agent the server that the field holds now.
		agent.IAgent_getIsengardServerConnection().connect(server);
		started = true;
		// lets the scheduled first report either post or start its 30 s wait for the connection
		Thread.sleep(200);
	}

	/**
	 * Sends one event through the agent's post-processors and returns its parameters: Application
	 * Name plus whatever the service added, so a size of 1 means the event was left untouched.
	 */
	private Map<String, String> trace(String resource, boolean servlet, String application) {
		TransactionComponentData event = new TransactionComponentData(resource, servlet);
		event.setParameterValue("Application Name", application);
		agent.traceEvent(event);
		return event.getParameters();
	}

	private JsonObject lastVertex() {
		List<String> graphs = server.getStoredGraphs();
		// The newest stored graph is the one posted by the latest run or stop.
		return vertex(graphs.get(graphs.size() - 1));
	}

	private static JsonObject vertex(String graph) {
		// Reads graph.vertices[0] of the posted JSON; only the first vertex is checked.
		return JsonParser.parseString(graph).getAsJsonObject().getAsJsonObject("graph").getAsJsonArray("vertices").get(0).getAsJsonObject();
	}

	private static Map<String, String> attributes(JsonObject vertex) {
		// Parses the attributes as a string map, so they compare directly with the expected
		// HashMap.
		return new Gson().fromJson(vertex.get("attributes"), new TypeToken<Map<String, String>>() {}.getType());
	}

	private File write(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private void jar(String name, String title) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
		// The stream is closed at once, so the jar holds only a manifest with Manifest-Version 1.0
		// and the given Implementation-Title.
		new JarOutputStream(new FileOutputStream(new File(folder.getRoot(), name)), manifest).close();
	}
}
