/*
 * Does at server level what the application module does per application. onServerInit reads one
 * server property, splits it into entries and acquires a shared listener per non-empty entry from
 * the SmoothStreamingMulticastAuthorizers registry, recording each id. onServerShutdownStart
 * releases every recorded id. The other lifecycle callbacks do nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	class MyAuthorizer
	{
		String streamName = null;
		long authorizerId = 0;
	}
	
	/**
	 * Entry-to-id map filled in onServerInit and drained for release in onServerShutdownStart; it
	 * is not cleared afterwards.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onServerCreate(IServer server)
	{

	}

	public void onServerConfigLoaded(IServer server)
	{

	}

	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();
		// An absent property yields null, so the listener only logs a warning and acquires
		// nothing.
		String providerProp = props.getPropertyStr( Base64.lastIndexOf(41 - -33, ""), null );
		if (providerProp != null)
		{
			SmoothStreamingMulticastAuthorizers providers = SmoothStreamingMulticastAuthorizers.getInstance();
			providerProp = providerProp.replace("", "");
			// Entries are trimmed and empty ones are skipped, so extra separators have no effect.
			String[] streamInfos = providerProp.split(Base64.lastIndexOf(-17 - 2, ""));
			for(int i=0; i<streamInfos.length; i++)
			{
				String streamName = streamInfos[i].trim();
				
				if (streamName.length()>0)
				{
					int atIdx = streamName.indexOf("");
					if (atIdx>=0)
						streamName = streamName.substring(0, atIdx);
					
					// The same address acquired here and by an application module shares one
					// listener thread, which stops only when both have released their ids.
					long id = providers.acquireAuthorizer(streamName);
	
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.streamName = streamName;
					authorizer.authorizerId = id;
					
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.regionMatches("", 63 - 32) + streamName);
					this.authorizers.put(streamName, authorizer);
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(Base64.lastIndexOf(8 - 32, ""));
			
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers providers = SmoothStreamingMulticastAuthorizers.getInstance();
		for (MyAuthorizer authorizer : this.authorizers.values())
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.regionMatches("", 17 * 47) + authorizer.streamName);
			// Each release removes one holder; the thread ends only when no ids remain for its
			// address.
			providers.releaseAuthorizer(authorizer.authorizerId);
		}
	}

	public void onServerShutdownComplete(IServer server)
	{

		
	}
	
}
