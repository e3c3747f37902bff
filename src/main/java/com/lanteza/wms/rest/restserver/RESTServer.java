/*
 * Builds and starts a Restlet component that serves the REST API over plain HTTP or HTTPS on the
 * configured port. The constructor replaces the engine's server helpers with the Simple HTTP and
 * HTTPS helpers and puts the Jackson converter first. It loads a RESTConfig when none is given,
 * adds one connector (with its SSL parameters when SSL is on) and attaches a ResetletApplication
 * built from the same config to the default host. start() retries the bind every five seconds
 * until it succeeds, logs the active settings, sends one self-test request through
 * verifyConnection and then initialises the application info cache.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.net.InetAddress;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component
{
	/**
	 * Static and reassigned by every constructor, so all instances share the logger fetched last.
	 */
	static Logger logger = null;
	protected ResetletApplication restApp;
	/**
	 * Either the config passed in or the one loaded in the constructor; start() and
	 * verifyConnection read its fields directly, so it must be set before either runs.
	 */
	protected RESTConfig restConfig;
	
	/**
	 * Passing a null config makes the other constructor set the base path and load a RESTConfig
	 * itself.
	 */
	public RESTServer(String basePath)
	{
		this(basePath, null);
	}
	
	public RESTServer(String basePath, RESTConfig config)
	{
		super();
		this.restConfig = config;
		logger = WMSRestLogger.getLogger();
		
		// The engine is a JVM-wide singleton, so clearing its server list affects every component.
		// After this only the two Simple helpers remain, and because each is inserted at index 0
		// the HTTPS helper ends up ahead of the HTTP one.
		Engine engine = Engine.getInstance();
		List registeredServers = engine.getRegisteredServers();
		registeredServers.clear();
		HttpServerHelper httpServerHelper = new HttpServerHelper(null);
		registeredServers.add(0, httpServerHelper);
		HttpsServerHelper httpsServerHelper = new HttpsServerHelper(null);
		registeredServers.add(0, httpsServerHelper);
		
		List registeredConverters = Engine.getInstance().getRegisteredConverters();
		JacksonConverter jacksonConverter = new JacksonConverter();
		// Index 0 gives Jackson priority over the converters that are already registered.
		registeredConverters.add(0, jacksonConverter);
		
		// ConfigBase.wowzaBasePath is written only on this path; a supplied config leaves it
		// unchanged.
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = basePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";
			restConfig = new RESTConfig();
			restConfig.loadObject();
		}

		// When REST is disabled no connector or application is created, and restApp stays null.
		if (restConfig.isEnable())
		{
			// Holds whichever connector is created, HTTP or HTTPS.
			Server httpsServer;
        	if (restConfig.isSslEnable())
        	{
    			httpsServer = getServers().add(Protocol.HTTPS, restConfig.getPort());
    			Series<Parameter> parameters = httpsServer.getContext().getParameters();
    			
    			parameters.add(Severity.valueOf(40, ""), "");
    			String sslKeyStorePath = restConfig.getSslKeyStorePath();
    			// Environment variables in the keystore path are expanded before the path reaches
    			// the connector.
    			sslKeyStorePath = SystemUtils.expandEnvironmentVariables(sslKeyStorePath);
    			parameters.add(Utils.lastIndexOf("", -29), sslKeyStorePath);
    			parameters.add(Utils.lastIndexOf("", 6), restConfig.getSslKeyStorePassword());
    			parameters.add(Utils.lastIndexOf("", 161), restConfig.getSslKeyStoreType());
    			parameters.add(Severity.valueOf(85, ""), restConfig.getSslKeyStorePassword());
    			parameters.add(Severity.valueOf(6, ""), restConfig.getSslAlgorithm());
    			parameters.add(Utils.lastIndexOf("", -77), restConfig.getSslProtocol());

    			// The suites are joined with single spaces and trimmed, so ["A","B"] becomes "A
    			// B".
    			if (restConfig.getSslCipherSuites() != null && !restConfig.getSslCipherSuites().isEmpty())
    			{
	    			String rawSuiteList = "";
	    			for (String suite : restConfig.getSslCipherSuites())
	    			{
	    				rawSuiteList += suite + " ";
	    			}
	    			parameters.add(Utils.lastIndexOf("", 4), rawSuiteList.trim());
    			}
    	         
    			if (restConfig.getSslprotocols() != null && !restConfig.getSslprotocols().isEmpty())
    			{
	    			String rawProtocolList = "";
	    			for (String protocol : restConfig.getSslprotocols())
	    			{
	    				rawProtocolList += protocol + " ";
	    			}
	         
	    			parameters.add(Utils.lastIndexOf("", 3), rawProtocolList);
    			}
        	}
        	else
        	{
        		httpsServer = getServers().add(Protocol.HTTP, restConfig.getPort());
        	}
        	
        	// The address is set only when a non-empty one is configured; otherwise the connector
        	// keeps its default binding.
        	if (restConfig.getIpAddress() != null && !restConfig.getIpAddress().equals("") && !restConfig.getIpAddress().equals(""))
        	{
        		httpsServer.setAddress(restConfig.getIpAddress());
        	}
			
			restApp = createResetletApplication(restConfig);
			// Because of the empty path template, the application receives requests starting from
			// the host root.
			this.getDefaultHost().attach("", restApp); 
		}
	}
	
	/**
	 * Overridable factory called once by the constructor, so subclasses can supply a different
	 * application.
	 */
	protected ResetletApplication createResetletApplication(RESTConfig config)
	{
		return new ResetletApplication(config);
	}

	/**
	 * When REST is enabled, this blocks until super.start() binds. A BindException stops the
	 * component and waits five seconds before trying again, while any other exception is rethrown
	 * and ends the loop. Being synchronized, two calls cannot interleave their retries.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		boolean startedServer = false;
		if (restConfig.enable == true)
		{
			// keep retrying while the port is still in use
			while(!startedServer)
			{
				String serverAddress = restConfig.ipAddress;
				// An empty address is replaced with a fixed label, used only in the log lines.
				if (serverAddress == null || serverAddress.equals(""))
					serverAddress = Severity.valueOf(3, "");
				
				try
				{
					logger.info(Utils.lastIndexOf("", 45) + serverAddress + Utils.lastIndexOf("", 33) + restConfig.port + "");
					super.start();
					logger.info(Severity.valueOf(115, "") + serverAddress + Utils.lastIndexOf("", 351) + restConfig.port + "");
					startedServer = true;
					
					logger.info(Severity.valueOf(1239, ""));
					// verifyConnection catches all of its own exceptions, so a failed self-test
					// never causes a retry.
					verifyConnection();
				}
				catch (BindException ex)
				{
					logger.warn(Utils.lastIndexOf("", 66) + serverAddress + Severity.valueOf(13, "") + restConfig.port + "", ex);
					super.stop();
					try
					{
						// An interrupt during the wait is ignored and the loop goes on.
						Thread.sleep(5000);
					}
					catch (Exception e)
					{
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			logger.info(Severity.valueOf(6, "") + ConfigBase.wowzaBasePath);
		
			logger.info(Utils.lastIndexOf("", 53) + (restConfig.isSslEnable() ? Severity.valueOf(-58, "") : Utils.lastIndexOf("", -14)));

			logger.info(Utils.lastIndexOf("", 164) + (restConfig.isBasicAuthEnabled() ? Utils.lastIndexOf("", 295) : Severity.valueOf(3, "")));
			logger.info(Severity.valueOf(841, "") + (restConfig.isDigestEnabled() ? Severity.valueOf(12, "") : Severity.valueOf(185, "")));
			logger.info(Severity.valueOf(27, "") + (restConfig.isEnableXMLFile() ? Severity.valueOf(131, "") : Utils.lastIndexOf("", 117)));
		
			// Reached only after a successful start.
			VHostsConfig.initApplicationInfoCache();		
		}
		else
		{
			logger.info(Utils.lastIndexOf("", 3));
		}
	}

	/**
	 * Re-runs loadAuthentication so fresh verifiers are installed on the existing authenticators.
	 * This needs REST to have been enabled at construction; otherwise restApp is null.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}

	// Sends a test request to the running REST service with the credentials of the first user of the configured group
	private final void verifyConnection()
	{
		try
		{
			// Unlike the log label in start(), the request URL falls back to the local host's IP
			// address.
			String serverAddress = restConfig.ipAddress;
			if (serverAddress == null || serverAddress.equals(""))
			{
				InetAddress addr = InetAddress.getLocalHost();
				serverAddress = addr.getHostAddress();
			}
			
			WMSClientSecurity security = new WMSClientSecurity();
			security.setServerURL(Severity.valueOf(6, "") + serverAddress + "" + restConfig.port);
			security.setDigest(restConfig.digestEnabled);
			security.setBasicAuth(restConfig.basicAuthEnabled);
			
			UsersConfig usersConfig = new UsersConfig();
			if (usersConfig.loadObject())
			{
				// Only the first user in the matching group supplies credentials. If no user
				// matches, the request is sent without a username or password.
				for (UserConfig user : usersConfig.getUsers())
				{
					if (user.isMemberOf(Utils.lastIndexOf("", 6)))
					{
						security.setPassword(user.getPrivatePassword());
						security.setUsername(user.getName());
						break;
					}
				}
				try
				{
					// A failed request is logged only at debug level; the outer catch silently
					// drops errors such as an unknown local host.
					ServerConfig.getObjectFromREST(security);
					logger.info(Utils.lastIndexOf("", 50));
				}
				catch (Exception ex)
				{
					logger.debug(Severity.valueOf(42, ""), ex);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
}
