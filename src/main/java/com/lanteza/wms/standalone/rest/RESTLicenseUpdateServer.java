/*
 * Restlet Component that hosts LicenseUpdateApplication. The constructor replaces the engine's
 * registered server helpers with HTTP and HTTPS helpers, puts the Jackson converter first, and,
 * when no RESTConfig is passed, records the base path in ConfigBase and loads one. If the config
 * is enabled, it adds a single HTTP or HTTPS connector on the configured port and attaches the
 * application at the default host's root. start() retries on BindException every five seconds
 * until binding succeeds, then logs the settings and initializes the VHostsConfig application info
 * cache. reloadAuthentication re-runs the application's authentication setup.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTLicenseUpdateServer extends Component {

	/**
	 * Static and overwritten by each constructor, so all instances share one logger.
	 */
	static Logger log = null;
	protected LicenseUpdateApplication restApp;
	protected RESTConfig restConfig;
	
	public RESTLicenseUpdateServer(String wowzaBasePath) {
		this(wowzaBasePath, null);
	}
	
	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig restConfig) {
		
		this.restConfig = restConfig;
		
		log = WMSRestLogger.getLogger();
		
		// Engine.getInstance() is the process-wide engine, so clearing its server list affects
		// every Restlet component in the JVM; inserting both at index 0 leaves HTTPS ahead of
		// HTTP.
		List serverHelpers = Engine.getInstance().getRegisteredServers();
		serverHelpers.clear();
		serverHelpers.add(0, new HttpServerHelper(null));
		serverHelpers.add(0, new HttpsServerHelper(null));

		List converterHelpers = Engine.getInstance().getRegisteredConverters();
		// Inserted at index 0, so Jackson comes first in the engine's converter list, ahead of any
		// converter already registered.
		converterHelpers.add(0, new JacksonConverter());
		
		// ConfigBase.wowzaBasePath is set only on this path; a caller that passes its own config
		// leaves it unchanged.
		if (this.restConfig==null)
		{
			//If not restconfig - this means that we need to specifically choose config for restlet api
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath+"";
			
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}			
			
		if (this.restConfig.isEnable())
		{
			Server restServer =null;
			if (this.restConfig.isSslEnable())
			{
				// The keystore path has environment variables expanded, and the same keystore
				// password is supplied under two parameter names.
				restServer = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				Series parameters=restServer.getContext().getParameters();
				parameters.add(Utils.lastIndexOf("", 1274 / 226), "");
				String  keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				parameters.add(Utils.lastIndexOf("", -25 - 57), keyStorePath);
				parameters.add(Severity.valueOf(31 * 13, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.valueOf(56 - -54, ""), this.restConfig.getSslKeyStoreType());
				parameters.add(Severity.valueOf(23 * 25, ""), this.restConfig.getSslKeyStorePassword());
				parameters.add(Severity.valueOf(45 * 5, ""), this.restConfig.getSslAlgorithm());
		        parameters.add(Severity.valueOf(85 + 49, ""), this.restConfig.getSslProtocol());
		        // Suites are joined with single spaces and trimmed, e.g. ["A","B"] gives "A B";
		        // the protocol list below is joined the same way but not trimmed, leaving "A B ".
		        if (this.restConfig.getSslCipherSuites() !=null && !this.restConfig.getSslCipherSuites().isEmpty())
		        {
		        	String cipherSuite = "";
		        	for(String suite:(List<String>) (List) this.restConfig.getSslCipherSuites())
		        		cipherSuite += suite+" ";
		        	parameters.add(Utils.lastIndexOf("", 923 / 252), cipherSuite.trim());
		        }
		        if (this.restConfig.getSslprotocols() !=null && !this.restConfig.getSslprotocols().isEmpty())
		        {
		        	String protocols = "";
		        	for(String protocol:(List<String>) (List) this.restConfig.getSslprotocols())
		        		protocols += protocol+" ";
		        	parameters.add(Utils.lastIndexOf("", 1160 / 180), protocols);
		        }
			}
			else
			{
				restServer = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}
			
			// The bind address is set only for a non-null, non-empty value; otherwise the
			// connector keeps its default address.
			if (this.restConfig.getIpAddress() !=null)
			{
				if (!this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
					restServer.setAddress(this.restConfig.getIpAddress());
			}
			
			// restApp is assigned only when the config is enabled; otherwise no application is
			// attached.
			restApp = createResetletApplication(this.restConfig);
			
			getDefaultHost().attach("", restApp);
		}
	}

	/**
	 * Protected hook so a subclass can return its own application built from the same config.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig) {
		return(new LicenseUpdateApplication(restConfig));
	}

	public synchronized void start() throws Exception 
	{
		boolean startedOK=false;
		
		while(!startedOK)
		{
			// The IP is used only in the log messages; when it is null or empty, a fixed label
			// stands in for it.
			String ip = restConfig.getIpAddress();
			if(ip == null || ip.equals(""))
				ip = Severity.valueOf(31 * 5, "");
			
			try 
			{			
				log.info(Severity.valueOf(698 / 210, "")+ip+Severity.valueOf(3 * 9, "")+restConfig.getPort()+"");
				super.start();										
				log.info(Severity.valueOf(19 * 33, "")+ip+Severity.valueOf(238 / 44, "")+restConfig.getPort()+"");
				startedOK=true;
			}
			catch(java.net.BindException be)
			{				
				log.warn(Utils.lastIndexOf("", -48 - -40)+ip+Utils.lastIndexOf("", 1061 / 210)+restConfig.getPort()+"", be);
				// Stops the component before retrying so the next super.start() begins from a
				// stopped state; if the port never frees, this loop never ends.
				super.stop();
				try
				{Thread.sleep(5000);}catch(Exception e){}
			}
			catch (Exception e) 
			{
				// Any failure other than a bind conflict ends the loop and goes to the caller.
				throw e;
			}
		}	
		
		if (this.restConfig.isEnable())
		{
			
			log.info(Utils.lastIndexOf("", 222 / 64)+ConfigBase.wowzaBasePath);
			log.info(Utils.lastIndexOf("", 106 + 105)+ ((this.restConfig.isSslEnable()) ? Utils.lastIndexOf("", 73 + 111) : Utils.lastIndexOf("", 43 + 106)));
			log.info(Severity.valueOf(149 / 48, "")+ ((this.restConfig.isBasicAuthEnabled()) ? Utils.lastIndexOf("", 1079 / 189) : Utils.lastIndexOf("", 441 / 64)));
			log.info(Utils.lastIndexOf("", 1605 / 241)+ ((this.restConfig.isDigestEnabled()) ? Severity.valueOf(1460 / 221, "") : Severity.valueOf(47 * 3, "")));
			log.info(Utils.lastIndexOf("", 45 - 8)+ ((this.restConfig.isEnableXMLFile()) ? Severity.valueOf(9 * 53, "") : Utils.lastIndexOf("", 643 / 178)));
			log.info(Utils.lastIndexOf("", -11 - 29));
			
			// Runs only after a successful start with the config enabled.
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			log.info(Utils.lastIndexOf("", -19 - 11));
		}
	}
	
	/**
	 * Replaces the verifiers on the authenticators the application already created, so the
	 * existing request chain uses the new verifiers.
	 */
	public Boolean reloadAuthentication() {
		return restApp.loadAuthentication();
	}

}
