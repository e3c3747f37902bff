package com.lanteza.wms.bootstrap;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Program entry: works out the home folders, starts the server and stops it again.
 *
 * Home folders come from system properties, then environment variables, then the working folder:
 * application home: -Dcom.lanteza.wms.AppHome / LANTEZA_WMS_APP_HOME
 * config home: -Dcom.lanteza.wms.ConfigHome / LANTEZA_WMS_CONFIG_HOME (defaults to the application home)
 * config URL (central configuration): -Dcom.lanteza.wms.ConfigURL / LANTEZA_WMS_CONFIG_URL
 */
public class Bootstrap
{
	/**
	 * Values for getServerHome's homeType. Any value other than CONFIGHOME gives the application
	 * home.
	 */
	public static final int APPHOME = 1;
	public static final int CONFIGHOME = 2;

	public static final String PROP_APPHOME = "com.lanteza.wms.AppHome";
	public static final String PROP_CONFIGHOME = "com.lanteza.wms.ConfigHome";
	public static final String PROP_CONFIGURL = "com.lanteza.wms.ConfigURL";
	public static final String PROP_NATIVELIBPATH = "com.lanteza.wms.NativeLibPath";
	public static final String PROP_RUNMODE = "com.lanteza.wms.RunMode";
	public static final String ENV_APPHOME = "LANTEZA_WMS_APP_HOME";
	public static final String ENV_CONFIGHOME = "LANTEZA_WMS_CONFIG_HOME";
	public static final String ENV_CONFIGURL = "LANTEZA_WMS_CONFIG_URL";
	public static final String RUNMODE_SERVICE = "service";

	public static final String CONFIG_FOLDER = "conf";
	public static final String LIB_NATIVE_FOLDER = "lib-native";
	public static final String SERVER_XML = "Server.xml";
	public static final String LOG4J_PROPERTIES = "log4j.properties";
	public static final String TUNE_XML = "Tune.xml";

	private static BootstrapTuningConfig tuningConfig = null;

	/**
	 * The system property wins over the environment variable. A blank value returns null, but a
	 * blank property still hides the environment variable.
	 */
	private static String getSetting(String propName, String envName)
	{
		String value = System.getProperty(propName);
		if (value == null && envName != null)
			value = System.getenv(envName);
		if (value != null)
		{
			value = value.trim();
			if (value.length() == 0)
				value = null;
		}
		return value;
	}

	/**
	 * Strips trailing / or \ but never below one character, so a root "/" survives.
	 */
	private static String normalize(String path)
	{
		String ret = new File(path).getAbsolutePath();
		while (ret.length() > 1 && (ret.endsWith("/") || ret.endsWith("\\")))
			ret = ret.substring(0, ret.length() - 1);
		return ret;
	}

	/**
	 * @param homeType APPHOME (1) or CONFIGHOME (2)
	 * @return the folder path without a trailing separator
	 */
	public static String getServerHome(int homeType)
	{
		String appHome = getSetting(PROP_APPHOME, ENV_APPHOME);
		if (appHome == null)
			appHome = System.getProperty("user.dir");

		// Without a config home setting, the config home is the application home.
		if (homeType == CONFIGHOME)
		{
			String configHome = getSetting(PROP_CONFIGHOME, ENV_CONFIGHOME);
			if (configHome != null)
				return normalize(configHome);
		}
		return normalize(appHome);
	}

	/**
	 * URL of a central configuration, or null when the configuration comes from the config home folder.
	 */
	public static String getConfigURL()
	{
		return getSetting(PROP_CONFIGURL, ENV_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	/**
	 * Null when the file does not exist, so optional files such as log4j.properties can be
	 * skipped.
	 */
	private static String getConfigFileURL(String fileName)
	{
		File file = new File(getServerHome(CONFIGHOME) + File.separatorChar + CONFIG_FOLDER + File.separatorChar + fileName);
		if (!file.exists())
			return null;
		return file.toURI().toString();
	}

	public static String getServerXMLURL()
	{
		return getConfigFileURL(SERVER_XML);
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfigFileURL(LOG4J_PROPERTIES);
	}

	public static boolean isRunModeService()
	{
		String runMode = System.getProperty(PROP_RUNMODE);
		return runMode != null && runMode.trim().equalsIgnoreCase(RUNMODE_SERVICE);
	}

	/**
	 * Operating system name in the form used for native library folders: win, linux, macos or the lower case os.name.
	 */
	public static String getNativeOS()
	{
		// e.g. "Windows 10" gives win, "Mac OS X" gives macos, and "SunOS" gives sunos.
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			return "win";
		if (os.startsWith("linux"))
			return "linux";
		if (os.startsWith("mac"))
			return "macos";
		return os.replace(" ", "");
	}

	public static boolean isNativeWindows()
	{
		return getNativeOS().equals("win");
	}

	/**
	 * Architecture as 64 or 32 (data model of the running VM).
	 */
	public static String getNativeArchitecture()
	{
		// The VM's data model is read first. Otherwise any os.arch containing 64 counts as 64-bit
		// (amd64, aarch64); anything else, including an empty value, counts as 32.
		String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel != null && dataModel.equals("32"))
			return "32";
		if (dataModel != null && dataModel.equals("64"))
			return "64";
		String arch = System.getProperty("os.arch", "");
		return arch.indexOf("64") >= 0 ? "64" : "32";
	}

	/**
	 * An explicit property wins and is normalized. Otherwise the path is <app
	 * home>/lib-native/<os><arch>, e.g. lib-native/linux64 or lib-native/win32.
	 */
	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVELIBPATH);
		if (path != null)
			return normalize(path);
		return getServerHome(APPHOME) + File.separatorChar + LIB_NATIVE_FOLDER + File.separatorChar + getNativeOS() + getNativeArchitecture();
	}

	/**
	 * Loaded once per process, so later edits to Tune.xml are not seen. A missing or unreadable
	 * file leaves both settings null.
	 */
	public static synchronized BootstrapTuningConfig getTuningConfig()
	{
		if (tuningConfig == null)
		{
			tuningConfig = new BootstrapTuningConfig();
			tuningConfig.load(getServerHome(CONFIGHOME) + File.separatorChar + CONFIG_FOLDER + File.separatorChar + TUNE_XML);
		}
		return tuningConfig;
	}

	public static void start()
	{
		// Logging is set up before the server starts, so startup messages go through it. Without
		// the file the logger keeps its defaults.
		String log4jURL = getServerLog4jPropertiesURL();
		if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);

		Server.getInstance().startServer();
	}

	public static void stop()
	{
		Server.getInstance().stopServer();
	}

	public static void main(String[] args)
	{
		// Registered before start, so a termination signal during startup still stops the server.
		// System.exit below runs the hook as well, so stopServer may be called after the server
		// has already stopped.
		Runtime.getRuntime().addShutdownHook(new Thread("ServerShutdownHook")
		{
			@Override
			public void run()
			{
				Bootstrap.stop();
			}
		});

		start();

		// runs until the command interface's server stop (or the shutdown hook) stops the server
		Server.getInstance().waitForStop();
		// The explicit exit keeps threads still alive after the stop from holding the VM open.
		System.exit(0);
	}
}
