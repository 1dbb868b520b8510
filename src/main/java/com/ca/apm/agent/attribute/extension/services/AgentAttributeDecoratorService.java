/*
 * Gathers whitelisted system properties and environment variables, static values, key-value lines
 * from external files and sentinel-file presence flags into one attribute map, and posts that map
 * to the Enterprise Manager's topology store on a fixed schedule. Startup reads the configuration
 * from a JSON file or from agent properties, loads the file-based sources, fills the map, then
 * starts a single daemon thread that calls run at the force-report interval. A connection observer
 * keeps emStatus in step with the server link, and reportAttributes waits on that flag before
 * posting. As a transaction trace post-processor, noticeEvent also stamps frontend, backend,
 * servlet and web-service events with manifest attributes and per-application configured
 * attributes, looked up by lowercased application name. The static kEnableFeature flag is switched
 * by a hot configuration property, by startup failures and by a 4xx reply, and it gates startup
 * and each scheduled report.
 */
package com.ca.apm.agent.attribute.extension.services;

import static com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil.checkApiCompatability;
import static com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil.escapeString;
import static com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil.fileReader;
import static com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil.fromJSON;
import static com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil.fromProperties;
import static com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil.logDebug;
import static com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil.logInfo;

import com.ca.apm.agent.attribute.extension.model.ApplicationAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Configuration;
import com.ca.apm.agent.attribute.extension.model.ExternalFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.Graph;
import com.ca.apm.agent.attribute.extension.model.ManifestFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.SentinelFileConfiguration;
import com.ca.apm.agent.attribute.extension.model.StaticAttributeConfiguration;
import com.ca.apm.agent.attribute.extension.model.Vertex;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.IEventListener;
import com.wily.introscope.agent.connection.IServerConnectionNotification;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.DelegatingFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.BooleanConfigurationProperty;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.LongConfigurationProperty;
import com.wily.util.resource.IResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * State lives in instance collections that the startup thread, the scheduler thread running run,
 * and callers of noticeEvent all touch, which is why they are concurrent collections.
 */
public class AgentAttributeDecoratorService implements IDynamicService , IEventListener ,Runnable{

	/**
	 * Prepended to every parameter key written onto a trace event, so a manifest attribute named
	 * "Built-By" is set under this prefix followed by the escaped "Built-By".
	 */
	private static final String KGLOBAL_ATTRIBUTE_PREFIX = "TTPlugin.globalAttribute.app.";

	/**
	 * Key of the hot boolean property whose set callback writes kEnableFeature whenever the
	 * configured value changes.
	 */
	public static final String KENABLE_ATTRIBUTE_EXTENSION    = "attribute.decoration.enable.extension";

	private static final String KJSON_FILE_NAME = "attribute.decoration.jsonFileName.configuration";

	/**
	 * Key of the hot long property; its value is read in minutes and converted to milliseconds in
	 * initializeProperties.
	 */
	private static  final String KFORCE_REPORT_INTERVAL = "attribute.decoration.forceReportInterval.configuration";

	/**
	 * When this agent property is true, the configuration is read from the agent's indexed
	 * properties and the JSON file name is ignored.
	 */
	private static final String KUSE_PROPERTIES = "attribute.decoration.load.configuration.from.properties";

	/**
	 * Default force report interval in minutes: 12 * 60 = 720, which is twelve hours once
	 * multiplied by MILLI_SECONDS_PER_MINUTE.
	 */
	private static final long FORCE_REPORT_INTERVAL = 12 * 60;
	private static final long MILLI_SECONDS_PER_MINUTE = 60000;

	/**
	 * Static, so one flag is shared by every instance of the service; startup, run and the 4xx
	 * handling all read or write it.
	 */
	private static boolean kEnableFeature = true;

	/**
	 * This list and the six after it start empty but are replaced wholesale by the lists from the
	 * loaded Configuration in initializeConfiguration.
	 */
	private List<String> systemPropertiesWhiteList = new CopyOnWriteArrayList<String>();

	private List<String> environmentVariablesWhiteList = new CopyOnWriteArrayList<String>();

	private List<StaticAttributeConfiguration> staticAttributeConfiguration = new CopyOnWriteArrayList<StaticAttributeConfiguration>();

	private List<ApplicationAttributeConfiguration> applicationAttributeConfiguration = new CopyOnWriteArrayList<ApplicationAttributeConfiguration>();

	private List<ManifestFileConfiguration> manifestAttributeConfiguration = new CopyOnWriteArrayList<ManifestFileConfiguration>();

	private List<ExternalFileConfiguration> externalFilesConfiguration = new CopyOnWriteArrayList<ExternalFileConfiguration>();

	private List<SentinelFileConfiguration> sfcList = new CopyOnWriteArrayList<SentinelFileConfiguration>();

	/**
	 * Maps each sentinel configuration to whether its file existed at the last load;
	 * addSentinelProperties reads it to pick a value.
	 */
	private Map<SentinelFileConfiguration, Boolean> sfcValueMap = new ConcurrentHashMap<SentinelFileConfiguration, Boolean>();

	/**
	 * Keyed by the file name exactly as configured, not by the resolved path, holding the
	 * lastModified time seen when the file was read.
	 */
	private Map<String, Long> externalAttributeFileModifiedMap = new ConcurrentHashMap<String, Long>();

	/**
	 * Keys already carry the configured per-file prefix; addExternalProperties adds "ext." in
	 * front when copying into attributes.
	 */
	private Map<String, String> externalFileAttributeValuesMap = new ConcurrentHashMap<String, String>();

	private String jsonFileName;

	/**
	 * The report payload: keys start with "sys.", "env.", "usr.", "ext." or "sent." depending on
	 * which add method put them.
	 */
	private Map<String, String> attributes = new ConcurrentHashMap<String, String>();

	private Map<String, String> oldAttributes=new ConcurrentHashMap<String, String>();

	/**
	 * Keyed by the resolved File; together with manifestApplicationNames it lets
	 * loadManifesFileAttributes spot files that disappeared since the last pass.
	 */
	private ConcurrentHashMap<File, Long> manifestAttributesModifiedMap = new ConcurrentHashMap<File, Long>();

	private ConcurrentHashMap<File, String> manifestApplicationNames = new ConcurrentHashMap<File, String>();

	/**
	 * Lowercased application name to the manifest's main attributes, which noticeEvent copies onto
	 * matching events.
	 */
	private ConcurrentHashMap<String, Attributes> manifestAttributes = new ConcurrentHashMap<String, Attributes> ();

	/**
	 * Lowercased application name to every configured attribute for that application, in
	 * configuration order.
	 */
	private ConcurrentHashMap<String, ArrayList<ApplicationAttributeConfiguration>> applicationAttributesValuesMap = new ConcurrentHashMap<String,ArrayList<ApplicationAttributeConfiguration>> ();

	private IModuleFeedbackChannel log;

	private IAgent fAgent;

	/**
	 * True only between a connectionUp where the manager agrees to send data and the next
	 * connectionDown.
	 */
	private AtomicBoolean emStatus = new AtomicBoolean(false);

	/**
	 * Base directory for resolving relative external-file and manifest paths.
	 */
	private String agentHome;

	private ConfigurationManager configManager;

	private ScheduledExecutorService ses;

	private long lastReport;
	private static Module sModule = new Module("AutomaticAttributeDecoration");

	private Configuration configuration = new Configuration();

	/**
	 * Report period in milliseconds, assigned only by the force-report property's set callback.
	 */
	private Long forceReportInterval;

	private boolean useProperties;

	@Override
	public void IAgentService_startService(final IAgent agent, Map parameterMap)
			throws Exception {
		log = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), sModule);
		configManager=agent.IAgent_getConfigurationManager();
		// The anonymous subclass routes every change of the enable property into the static flag,
		// so the feature can be turned off without a restart.
		configManager.add( new BooleanConfigurationProperty(
				KENABLE_ATTRIBUTE_EXTENSION,
				Boolean.TRUE,
				agent.IAgent_getModuleFeedback(),sModule, agent.IAgent_getStringLocalizer()) {

			@Override
			public void set(Object value) {

				setKEnableFeature(( Boolean ) value);
			}
		});
		logInfo(log, sModule, "Automatic Attribute Decoration extension, has been started.");
		this.fAgent = agent;
		// agentHome is resolved before the enable check so path resolution has a base even if
		// later steps are skipped.
		agentHome=getAbsoluteAgentPath();
		if (!kEnableFeature)
		{
			return;
		}
		// An incompatible API disables the feature for the whole process, because the flag is
		// static.
		boolean isApiCompatible=checkApiCompatability(this.log);
		if(!isApiCompatible)
		{
			setKEnableFeature(false);
			return;
		}

		try
		{
			// Reads the JSON name and the properties flag, then loads the configuration; any
			// failure there clears kEnableFeature.
			initializeProperties();

			// Checked again because initializeConfiguration can switch the feature off.
			if (kEnableFeature)
			{
				agent.addTransactionTraceEventPostProcessor(this);
				// The load steps must run before the add steps: addExternalProperties reads
				// externalFileAttributeValuesMap and addSentinelProperties reads sfcValueMap, both
				// filled here.
				loadExternalFileAttributeValues();
				loadSentinelFileConfigurationValues();
				loadManifesFileAttributes();
				loadApplicationAttributes();
				addSystemProperties();
				addEnvironmentVariables();
				addStaticProperties();
				addExternalProperties();
				addSentinelProperties();
				// One thread means runs never overlap; a run blocked waiting for a connection
				// delays the next one instead of stacking up.
				ses = new ScheduledThreadPoolExecutor(1,new AttributeDecorationServiceThreadFactory());
				// Initial delay 0 starts a report at once, but emStatus is still false, so that
				// first run sits in reportAttributes's wait loop until the observer registered
				// below sees a connection.
				ses.scheduleAtFixedRate(this, 0, forceReportInterval,TimeUnit.MILLISECONDS);
				registerObserverForEM();
			}
		}
		catch(Exception ex)
		{
			// Errors after initializeProperties are only logged, so a partially loaded state can
			// remain with the scheduler possibly not started.
			log.error("Attribute Extension processeing error", ex);
		}
	}

	public static void setKEnableFeature(boolean val) {
		AgentAttributeDecoratorService.kEnableFeature = val;
	}

	/**
	 * Builds named daemon threads in the security manager's thread group when one is installed,
	 * else in the caller's group.
	 */
	private static class AttributeDecorationServiceThreadFactory implements ThreadFactory {
		final ThreadGroup group;
		final AtomicInteger threadNumber = new AtomicInteger(1);

		AttributeDecorationServiceThreadFactory() {
			SecurityManager s = System.getSecurityManager();
			group = (s != null)? s.getThreadGroup() :
				Thread.currentThread().getThreadGroup();
		}

		public Thread newThread(Runnable r) {
			// Names are numbered from 1, e.g. "Agent Attribute Decorator Service 1"; a stack size
			// of 0 lets the JVM use its default.
			Thread t = new Thread(group, r,
					"Agent Attribute Decorator Service " + threadNumber.getAndIncrement(),0);
			// Daemon, so the reporting thread never keeps the JVM alive on shutdown.
			t.setDaemon(true);
			if (t.getPriority() != Thread.NORM_PRIORITY)
				t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	}

	private void registerObserverForEM()
	{
		// Ties emStatus to the server connection; reportAttributes polls this flag rather than the
		// manager itself.
		final IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();
		manager.addConnectionObserver(new IServerConnectionNotification()
		{
			public void connectionDown(){
				emStatus.set(false);
			}

			public void connectionUp(){
				// A link that is up but not allowed to send data leaves emStatus false, so reports
				// keep waiting.
				if(manager.shouldSendData())
				{
					emStatus.set(true);
					// Clears the last reported snapshot on each usable reconnect.
					oldAttributes.clear();
				}
			}
		});
	}

	private void initializeProperties()
	{
		// Default is FORCE_REPORT_INTERVAL minutes; the set callback is where forceReportInterval
		// gets its millisecond value.
		configManager.add( new LongConfigurationProperty(
				KFORCE_REPORT_INTERVAL,
				FORCE_REPORT_INTERVAL,
				"Force Report Interval Attribute",
				null,true,false,log,sModule,fAgent.IAgent_getStringLocalizer()){

					@Override
					public void set(Object value) {
						// Example: a configured value of 720 gives 720 * 60000 = 43,200,000 ms,
						// the twelve-hour default.
						forceReportInterval=Long.parseLong(value.toString()) * MILLI_SECONDS_PER_MINUTE;
					}
				});

		// Both values must be read before initializeConfiguration, which branches on them.
		jsonFileName = fAgent.IAgent_getIndexedProperties().getProperty(KJSON_FILE_NAME);

		useProperties = fAgent.IAgent_getIndexedProperties().getBooleanProperty(KUSE_PROPERTIES,false);

		initializeConfiguration();
	}

	/**
	 * Fills the seven configuration lists from one source; on an empty JSON name, a missing file
	 * or any parse error it disables the feature and leaves the lists as they were.
	 */
	private void initializeConfiguration()
	{
		Reader reader = null;

		try{
			if(useProperties)
			{
				// Properties mode maps the agent's indexed properties onto Configuration and never
				// touches the JSON file.
				configuration=fromProperties(fAgent.IAgent_getIndexedProperties(), Configuration.class);
			}
			else
			{

				// A null or empty file name disables the feature rather than failing later on an
				// unreadable path.
				if(jsonFileName==null || jsonFileName.isEmpty() || jsonFileName.equals(""))
				{
					setKEnableFeature(false);
					logInfo(log, sModule, "Unable to load the configuration json File with path null");
					return;
				}

				reader = fileReader(jsonFileName);
				logInfo(log, sModule, "JSON file name  "+jsonFileName);
				configuration=fromJSON(reader,Configuration.class);
			}

			// The service's lists are replaced by the configuration's own lists, so later clears
			// in stop act on those objects.
			this.systemPropertiesWhiteList=configuration.getSystemProperties();
			this.environmentVariablesWhiteList=configuration.getEnvironmentProperties();
			this.staticAttributeConfiguration=configuration.getStaticAttributeConfiguration();
			this.applicationAttributeConfiguration=configuration.getApplicationConfiguration();
			this.externalFilesConfiguration=configuration.getExternalFileConfiguration();
			this.manifestAttributeConfiguration=configuration.getManifestFileConfiguration();
			this.sfcList=configuration.getSentinelFileConfiguration();
		}
		catch (FileNotFoundException ex) {
			// A missing JSON file is logged at info level only, unlike other read errors, which go
			// to error.
			setKEnableFeature(false);
			logInfo(log, sModule, "Json file doesn't exist , please provide the valid file");
			return;
		}
		catch (Exception e) {
			setKEnableFeature(false);
			log.error("Error occured while reading the json properties", e);
		}
	}

	/**
	 * Returns true as soon as one external file is newer than its recorded time or has no recorded
	 * time yet; later files in the list are not examined on that call.
	 */
	public boolean checkExternalFileAttributeReload()
	{
		for ( ExternalFileConfiguration efConfiguration : externalFilesConfiguration ) {

			try
			{
				File f = new File(efConfiguration.getFileName());

				// Relative names resolve under agentHome, matching
				// loadExternalFileAttributeValues.
				if(!f.isAbsolute())
				{
					f = new File(this.agentHome + File.separator + efConfiguration.getFileName());
				}
				if(!f.exists())
				{
					continue;
				}
				// Lookup uses the configured name, the same key loadExternalFileAttributeValues
				// stores.
				if(this.externalAttributeFileModifiedMap.containsKey(efConfiguration.getFileName())) {
					if(f.lastModified()>this.externalAttributeFileModifiedMap.get(efConfiguration.getFileName()))
					{
						return true;
					}
				}
				else{
					// A first sighting records the time and reports a change, so the next call
					// returns false for this file unless it changes again.
					this.externalAttributeFileModifiedMap.put(efConfiguration.getFileName(), f.lastModified());
					return true;
				}
			}
			catch (Exception e) {
				log.warn(e.getMessage());
				log.debug(e);
			}
		}
		return false;
	}

	/**
	 * Like the external-file check, but an unrecorded file returns true without recording it;
	 * loadManifesFileAttributes is what records the time.
	 */
	public boolean checkManifestFileAttributeReload()
	{
		for (ManifestFileConfiguration mfConfiguration : manifestAttributeConfiguration) {
			try
			{
				File f = new File(mfConfiguration.getFileName());

				if(!f.isAbsolute())
				{
					f = new File(this.agentHome + File.separator + mfConfiguration.getFileName());
				}

				if(!f.exists())
				{
					continue;
				}

				// the modification map is keyed by the resolved manifest file
				if(this.manifestAttributesModifiedMap.containsKey(f))
				{
					if(f.lastModified()>this.manifestAttributesModifiedMap.get(f))
						return true;
				}
				else
				{
					return true;
				}
			}
			catch (Exception e) {
				log.warn(e.getMessage());
				log.debug(e);
			}
		}
		return false;
	}

	/**
	 * Takes the parent directory of the agent's configuration file; if that resource is null or
	 * not a file, agentHome keeps its current value, which is null on the startup call.
	 */
	private String getAbsoluteAgentPath()
	{
		try {
			IResource profileResource = fAgent
					.IAgent_getConfigurationResource();
			if (profileResource != null
					&& profileResource.IResource_isFileResource()) {
				File profileDirectory = new File(profileResource
						.IResource_getLocation()).getParentFile();
				agentHome = profileDirectory.getAbsolutePath();
			}
		} catch (Exception e) {
			log.warn(e.getMessage());
			log.debug(e);
			// Any failure falls back to the relative directory name "wily".
			agentHome = "wily";
		}
		return agentHome;
	}
	/**
	 * Rebuilds the external attribute values from scratch: both maps are cleared first, so values
	 * from files that vanished or lines that were removed drop out.
	 */
	public void loadExternalFileAttributeValues() {

		this.externalAttributeFileModifiedMap.clear();
		this.externalFileAttributeValuesMap.clear();

		BufferedReader br = null;

		for (ExternalFileConfiguration efConfiguration : externalFilesConfiguration) {
			try {

				// Entries with no file name are skipped; missing files are logged and skipped
				// without a modification time.
				if (efConfiguration == null || efConfiguration.getFileName().isEmpty())
					continue;

				File efFile = new File(efConfiguration.getFileName());

				if (!efFile.isAbsolute()) {
					efFile = new File(this.agentHome + File.separator + efConfiguration.getFileName());
				}
				if(!(efFile.exists()))
				{
					logInfo(log, sModule, "External File Not Found "+efConfiguration.getFileName());
					continue;
				}
				// The time is recorded before reading, keyed by the configured name, so a read
				// failure still counts the file as seen.
				this.externalAttributeFileModifiedMap.put(efConfiguration.getFileName(),efFile.lastModified());
				br = new BufferedReader(new FileReader(efFile));

				// Read errors are logged at debug level and the loop moves on to the next file.
				loadExternalAttributeValues(br,efConfiguration);
			} catch (Exception e) {
				log.debug("Error processing external file: " + efConfiguration.getFileName(),e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
						log.debug("Error processing external file,unable to close the buffer reader: ", e);
					}
				}
			}
		}
	}

	/**
	 * Parses "name<delimiter>value" lines, applies the include/exclude prefix and suffix filters
	 * to the name, then stores the value under the optionally prefixed name.
	 */
	private void loadExternalAttributeValues(BufferedReader br,ExternalFileConfiguration efConfiguration) throws IOException {
		// Reads while the reader reports buffered or readily available input.
		while (br.ready()) {
			String attributeLine = br.readLine().trim();

			// Blank lines, lines starting with ";" and lines without the delimiter are skipped.
			if (attributeLine.length() > 0 && !attributeLine.startsWith(";")
					&& attributeLine.contains(efConfiguration.getDelimiter())) {
				// Only the whole line is trimmed, so "a = b" with delimiter "=" yields name "a "
				// and value " b".
				String attributeName = attributeLine.substring(0, attributeLine.indexOf(efConfiguration.getDelimiter()));
				// The value starts after the delimiter. For "a=b=c" with "=", the name is "a" and the
				// value is "b=c".
				String attributeValue = attributeLine.substring(attributeLine.indexOf(efConfiguration.getDelimiter()) + efConfiguration.getDelimiter().length());

				// Each filter applies only when its setting is non-blank; all four must pass for
				// the line to be stored.
				if (efConfiguration.getIncludePrefix() != null && efConfiguration.getIncludePrefix().trim().length() > 0) {
					if (!attributeName.startsWith(efConfiguration.getIncludePrefix())) {
						logDebug(log, sModule, "external attribute " + attributeName + " doesn't match includeprefix");
						continue;
					}
				}

				if (efConfiguration.getExcludePrefix() != null && efConfiguration.getExcludePrefix().trim().length() > 0) {
					if (attributeName.startsWith(efConfiguration.getExcludePrefix())) {
						logDebug(log, sModule, "external attribute " + attributeName
								+ " matches excludeprefix");
						continue;
					}
				}

				if(efConfiguration.getIncludeSuffix() != null && efConfiguration.getIncludeSuffix().trim().length() > 0)
				{
					if (!attributeName.endsWith(efConfiguration.getIncludeSuffix()))
					{
						logDebug(log ,sModule, "external attribute " + attributeName + " attribute doesn't match includesuffix");
						continue;
					}
				}

				if(efConfiguration.getExcludeSuffix() != null && efConfiguration.getExcludeSuffix().trim().length() > 0)
				{
					if (attributeName.endsWith(efConfiguration.getExcludeSuffix()))
					{
						logDebug(log , sModule, "external attribute " + attributeName + " attribute matches excludesuffix");
						continue;
					}
				}

				// With prefix "app", the line "ver=1.2" is stored as "app.ver" -> "1.2".
				if (efConfiguration.getPrefix() != null && efConfiguration.getPrefix().trim().length() > 0) {
					this.externalFileAttributeValuesMap.put(efConfiguration.getPrefix() + "." +attributeName, attributeValue);
				} else {
					// A blank but non-null prefix stores the bare name; a null prefix stores
					// nothing for that line.
					if (efConfiguration.getPrefix() != null && efConfiguration.getPrefix().trim().length() == 0) {
						this.externalFileAttributeValuesMap.put(attributeName, attributeValue);
					}
				}
			}
		}
	}

	/**
	 * Records whether each sentinel file exists right now; any error while checking counts as not
	 * found.
	 */
	public void loadSentinelFileConfigurationValues() {

		this.sfcValueMap.clear();

		for (SentinelFileConfiguration sentinelFileConfiguration : sfcList)
		{
			try
			{
				if (sentinelFileConfiguration ==null)
					continue;

				// Unlike external and manifest files, the name is not resolved against agentHome,
				// so a relative name is checked against the process working directory.
				File sFile = new File(sentinelFileConfiguration.getFileName());
				if(sFile.exists())
				{
					this.sfcValueMap.put(sentinelFileConfiguration, true);
				}
				else
				{
					this.sfcValueMap.put(sentinelFileConfiguration, false);
				}
			} catch (Exception e)
			{
				this.sfcValueMap.put(sentinelFileConfiguration, false);
			}
		}
	}

	/**
	 * Copies whitelisted environment variables into attributes as "env." plus the escaped name,
	 * skipping blank values.
	 */
	private void addEnvironmentVariables() {

		Map<String, String> environment = System.getenv();

		if(environment == null)
			return;

		// Iterates the environment rather than the whitelist, so whitelisted names absent from the
		// environment produce no log line.
		for (Map.Entry<String, String> evKey : environment.entrySet() ) {
			if(this.environmentVariablesWhiteList.contains(evKey.getKey()))
			{
				String val = environment.get(evKey.getKey());
				if(val != null && val.trim().length() > 0)
				{
					this.attributes.put("env." + escapeString(evKey.getKey()), val);
				}
				else
				{
					logInfo(log,sModule,"Environment property " + evKey.getKey() + " not found");
				}
			}
		}
	}

	/**
	 * Re-reads only manifests whose modification time changed, then handles files recorded earlier
	 * but not seen on this pass, such as deleted ones.
	 */
	public void  loadManifesFileAttributes(){

		// Resolved file to lowercased application name for every file found on this pass.
		Map<File,String> checkedFiles = new HashMap<File, String>();

		for (ManifestFileConfiguration manifestConfiguration : manifestAttributeConfiguration ) {
			if(manifestConfiguration != null && !manifestConfiguration.getFileName().isEmpty())
			{
				File manifestFile = new File(manifestConfiguration.getFileName());

				if(!manifestFile.isAbsolute())
				{
					// Relative names resolve under agentHome, the same base the reload check uses.
					manifestFile= new File(this.agentHome + File.separator + manifestFile);
				}

				if (!manifestFile.exists())
				{
					logInfo(log,sModule,"Manifest File Configuration not found "+manifestFile);
					continue;
				}

				Long current = this.manifestAttributesModifiedMap.get(manifestFile);

				// Recorded before the unchanged check, so an unchanged file still counts as seen
				// and is not treated as removed.
				checkedFiles.put(manifestFile, manifestConfiguration.getApplicationName().toLowerCase());

				// The Long unboxes for the comparison; equal times mean the stored attributes are
				// current.
				if(current != null && current==manifestFile.lastModified())
				{
					continue;
				}

				this.manifestAttributesModifiedMap.put(manifestFile,manifestFile.lastModified());
				// Lowercasing matches noticeEvent, which looks attributes up by the lowercased
				// application name.
				this.manifestApplicationNames.put(manifestFile, manifestConfiguration.getApplicationName().toLowerCase());
				onChangeManifestFile(manifestConfiguration.getApplicationName().toLowerCase(),manifestFile);
			}
		}

		// Files recorded earlier but not seen now, e.g. a manifest that was deleted and so was
		// skipped above.
		Set<File> ref = new HashSet<File>(this.manifestAttributesModifiedMap.keySet());
		ref.removeAll(checkedFiles.keySet() );

		Iterator<File> it = ref.iterator();
		while(it.hasNext())
		{
			File deletedFile = it.next();
			// The application name is the one recorded when the file was loaded.
			onChangeManifestFile(this.manifestApplicationNames.remove(deletedFile),deletedFile);
			// After removal the file is forgotten, so it is reloaded as new if it reappears.
			this.manifestAttributesModifiedMap.remove(deletedFile);
		}
	}

	/**
	 * Reads the main manifest attributes of a jar into manifestAttributes under appName, or
	 * removes that entry when the file no longer exists.
	 */
	private void onChangeManifestFile(String appName, File file) {

		JarFile jarfile = null;
		try {
			if (file.exists()) {
				jarfile = new JarFile(file.getAbsolutePath());
				// A jar without a manifest leaves any existing entry for appName unchanged.
				if (jarfile.getManifest() != null) {
					Manifest manifest = jarfile.getManifest();
					Attributes attrs = manifest.getMainAttributes();
					this.manifestAttributes.put(appName, attrs);
				}
			} else {
				this.manifestAttributes.remove(appName);
			}
		} catch (Exception e) {
			// Unreadable jars are logged at debug level and keep any previously stored attributes.
			log.debug(e);
		} finally {
			if (jarfile != null) {
				try {
					jarfile.close();
				} catch (IOException e) {
					log.debug(e);
				}
			}
		}
	}

	/**
	 * Copies whitelisted system properties into attributes as "sys." plus the escaped key.
	 */
	private void addSystemProperties() {

		Properties properties = System.getProperties();

		if(properties == null)
			return;

		for (String propertyKey : properties.stringPropertyNames()) {
			if(this.systemPropertiesWhiteList.contains(propertyKey))
			{
				String val = properties.getProperty(propertyKey);
				if(val != null)
				{
					this.attributes.put("sys." + escapeString(propertyKey),val);
				}
				else
				{
					logInfo(log,sModule, "System property " + propertyKey + " not found");
				}
			}
		}
	}

	/**
	 * Static attributes go in as "usr." plus the escaped name; entries with an empty name are
	 * skipped.
	 */
	private void addStaticProperties() {
		for (StaticAttributeConfiguration sConfiguration : this.staticAttributeConfiguration)
		{
			if (sConfiguration != null && !sConfiguration.getAttributeName().isEmpty()) {
				String var = "usr." + escapeString(sConfiguration.getAttributeName());
				this.attributes.put(var, sConfiguration.getValue());
			}
		}
	}

	/**
	 * Groups application attribute configurations by lowercased application name; the map is not
	 * cleared here, so entries accumulate across calls until stop clears it.
	 */
	public void loadApplicationAttributes() {
		for ( ApplicationAttributeConfiguration applicationAttribConfiguration : applicationAttributeConfiguration ) {
			if(applicationAttribConfiguration != null)
			{
				ArrayList<ApplicationAttributeConfiguration> applicationAttributesConfigs;
				applicationAttributesConfigs=this.applicationAttributesValuesMap.get(applicationAttribConfiguration.getApplicationName().toLowerCase());

				if(applicationAttributesConfigs == null)
					applicationAttributesConfigs = new ArrayList<ApplicationAttributeConfiguration>();

				applicationAttributesConfigs.add(applicationAttribConfiguration);
				this.applicationAttributesValuesMap.put(applicationAttribConfiguration.getApplicationName().toLowerCase(), applicationAttributesConfigs);
			}
		}
	}

	/**
	 * Keys gain "ext." and are escaped; a file prefix "app" thus gives keys like "ext." +
	 * escapeString("app.ver").
	 */
	private void addExternalProperties() {
		for (Map.Entry<String, String> pn : this.externalFileAttributeValuesMap.entrySet() ) {
			this.attributes.put("ext." + escapeString(pn.getKey()),this.externalFileAttributeValuesMap.get(pn.getKey()));
		}
	}

	/**
	 * Picks the found value when the sentinel file existed; otherwise the not-found value is used
	 * only when setValueIfNotFound parses as true, e.g. "TRUE", and a null or "no" adds nothing.
	 */
	private void addSentinelProperties() {
		for (SentinelFileConfiguration sentinelFileConfiguration : sfcList) {
			if (sentinelFileConfiguration != null && this.sfcValueMap.containsKey(sentinelFileConfiguration)) {
				if (this.sfcValueMap.get(sentinelFileConfiguration)) {
					// The attribute name here is not passed through escapeString, unlike the other
					// sources.
					this.attributes.put("sent." + sentinelFileConfiguration.getAttributeName(),sentinelFileConfiguration.getValueIfFound());
				}
				else {
					if (Boolean.parseBoolean(sentinelFileConfiguration.getSetValueIfNotFound())) {
						this.attributes.put("sent." + sentinelFileConfiguration.getAttributeName(), sentinelFileConfiguration.getValueIfNotFound());
					}
				}
			}
		}
	}

	@Override
	public int IAgentService_getServiceVersion() {
		// Version 2 of the dynamic service contract.
		return 2;
	}

	@Override
	public void IAgentService_stopService(IAgent agent) throws Exception {
		// Waits up to 100 ms for an in-flight report, then forces shutdown. ses is null if startup
		// returned early.
		if (ses != null) {
			// Runs on the caller's thread; the executor is told to stop before the attribute state
			// is cleared.
			ses.shutdown();
			ses.awaitTermination(100, TimeUnit.MILLISECONDS);
			ses.shutdownNow();
		}
		systemPropertiesWhiteList.clear();
		environmentVariablesWhiteList.clear();
		externalFilesConfiguration.clear();
		sfcList.clear();
		oldAttributes.clear();
		attributes.clear();
		// Reports an empty map after clearing, only when the server is connected, so stop does not
		// wait for a connection.
		if (emStatus.get()) {
			reportAttributes(oldAttributes);
		}
		externalFileAttributeValuesMap.clear();
		externalAttributeFileModifiedMap.clear();
		staticAttributeConfiguration.clear();
		sfcValueMap.clear();
		manifestAttributeConfiguration.clear();
		manifestAttributesModifiedMap.clear();
		manifestApplicationNames.clear();
		manifestAttributes.clear();
		applicationAttributesValuesMap.clear();
		applicationAttributeConfiguration.clear();
		logInfo(log, sModule, "Automatic Attribute Decoration " +
				" field extension, has been stopped.");
	}

	/**
	 * Waits up to 10 x 30 s = 300 s for a server connection, and an interrupt ends the wait
	 * early. The payload is then posted to the topology store, and a 4xx reply disables the
	 * feature.
	 */
	public void reportAttributes(Map<String, String> topologyAttributes) throws IOException {
		int connectionWaitCounter = 0;
		while (!this.emStatus.get() && connectionWaitCounter++ < 10) {
			try {
				logInfo(this.log, sModule, "Waiting for EM connection to be up, sleeping for 30 seconds");
				TimeUnit.SECONDS.sleep(30);
			} catch (InterruptedException e) {
				log.error(sModule,"Thread waiting for EM connection to be up interrupted");
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (emStatus.get()) {
			try {

				Vertex vertex=new Vertex();
				Graph graph=new Graph();
				// The util builds the JSON payload from the map using the vertex and graph
				// objects.
				String atcAttributeJson = AttributeDecorationUtil.reportAttributes(topologyAttributes, this.fAgent, vertex, graph);
				logInfo(log , sModule, "Attributes reported from Automatic Attribute Decorator extension to Enterprise Manager are"+atcAttributeJson);
				RemoteHttpResponse ret = new RemoteHttpCallClient(this.fAgent.IAgent_getIsengardServerConnection().getConnectedServer()
						.getPostOffice()).doPost("/apm/appmap/ats/graph/store", atcAttributeJson, null);
				// Integer division buckets the status: 204 / 100 = 2 counts as success, 503 / 100
				// = 5 is logged but leaves the feature on.
				if (ret.getHttpCode() / 100 != 2){
					this.log.error("Unexpected respond from topology store: "
							+ ret.getHttpCode() + " " + ret.getReasonPhrase() + " Body:"
							+ (ret.getResponseBody() == null ? null : new String(ret.getResponseBody())));
				}
				else {
					logInfo(log,sModule, "Automatic Attribute Decorator extension attributes sent to EM successfully");
				}
				// Example: 404 / 100 = 4, so the static flag is cleared and every later run skips
				// reporting.
				if(ret.getHttpCode()/100 == 4){
					log.error("Automatic Attribute Decoration extension, can't find required API."+
							"Incompatiable Enterprise Manager or Agent version..");
					log.error("Automatic Attribute Decoration extension has been stopped");
					AgentAttributeDecoratorService.setKEnableFeature(false);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * Both key and value are escaped, and the key gets the global attribute prefix.
	 */
	private void setEscapedGlobalParameterValue(TransactionComponentData event,String unescapedKey, String unescapedValue){
		event.setParameterValue(KGLOBAL_ATTRIBUTE_PREFIX+escapeString(unescapedKey), escapeString(unescapedValue));
	}

	@Override
	public void noticeEvent(TransactionComponentData event) {
		String resource = event.getResource();

		if (resource.startsWith("Frontend") || resource.startsWith("Backend") || event.isServlet()
				|| resource.startsWith("WebServices|Server|")) {
			Map parameters = event.getParameters();

			String appName = (String) parameters.get("Application Name");
			if (appName != null) {

				// Manifest attributes are set first, then configured application attributes for
				// the same lowercased name.
				Attributes attrib = this.manifestAttributes.get(appName.toLowerCase());
				if (attrib != null) {
					Iterator<?> it = attrib.keySet().iterator();
					while (it.hasNext()) {
						String attrName = it.next().toString();
						String attrValue = attrib.getValue(attrName);
						setEscapedGlobalParameterValue(event, attrName, attrValue);
					}
				}

				ArrayList<ApplicationAttributeConfiguration> appAttribConfigs=applicationAttributesValuesMap.get(appName.toLowerCase());
				noticeEventInternal(event,appAttribConfigs);
			}
		}
	}

	/**
	 * A null list means no configured attributes for that application; entries with a null or
	 * empty name or an empty value are skipped.
	 */
	private void noticeEventInternal(TransactionComponentData event, ArrayList<ApplicationAttributeConfiguration> appAttribConfigs) {

		if(appAttribConfigs!=null)
		{
			for ( ApplicationAttributeConfiguration appAttribConfig : appAttribConfigs ) {

				if (appAttribConfig.getAttributeName() != null
						&& !appAttribConfig.getAttributeName().isEmpty()
						&& !appAttribConfig.getValue().isEmpty()) {
					setEscapedGlobalParameterValue(event,appAttribConfig.getAttributeName(),appAttribConfig.getValue());
				}
			}
		}
	}

	@Override
	public void run() {
		if(kEnableFeature)
		{
			logDebug(log, sModule, "Run method invokation at " + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()));

			try {
				reportAttributes(this.attributes);
			} catch (IOException e) {
				log.error(e);
			}

		}
	}
}
