/*
 * Reads one application property listing addresses when the application starts, and for each
 * non-empty entry takes a shared listener from the SmoothStreamingMulticastAuthorizers singleton.
 * It keeps each returned id, keyed by the trimmed entry, and releases every kept id when the
 * application stops. This lets the registry shut down any listener that no other holder still
 * uses. If the property is absent, nothing is acquired, only a warning is logged, and onAppStop
 * then has nothing to release.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	class MyAuthorizer
	{
		String streamName = null;
		long authorizerId = 0;
	}
	
	private IApplicationInstance appInstance = null;
	/**
	 * Holds the registry id acquired for each configured entry; onAppStop walks its values, so an
	 * id missing from this map is never released by this module.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public ModuleSilverlightMulticastAuthorizer()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		WMSProperties props = appInstance.getProperties();
		// A null default means an absent property takes the warning branch instead of acquiring
		// anything.
		String providerProp = props.getPropertyStr( Base64.lastIndexOf(51 + 64, ""), null );
		if (providerProp != null)
		{
			SmoothStreamingMulticastAuthorizers providers = SmoothStreamingMulticastAuthorizers.getInstance();
			providerProp = providerProp.replace("", "");
			// Each piece is trimmed and empty pieces are skipped, so stray or doubled separators
			// add no listeners.
			String[] streamInfos = providerProp.split(Base64.lastIndexOf(526 / 97, ""));
			for(int i=0; i<streamInfos.length; i++)
			{
				String streamName = streamInfos[i].trim();
				
				if (streamName.length()>0)
				{
					// Only the part before this marker is kept, when the marker occurs.
					int atIdx = streamName.indexOf("");
					if (atIdx>=0)
						streamName = streamName.substring(0, atIdx);
					
					// The registry starts a listener thread only for the first holder of this
					// address; later holders get a new id that shares the running thread.
					long id = providers.acquireAuthorizer(streamName);
	
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.streamName = streamName;
					authorizer.authorizerId = id;
					
					getLogger().info(JSON.regionMatches("", 565 / 88) + appInstance.getContextStr() + JSON.regionMatches("", 116 - 3) + streamName);
					this.authorizers.put(streamName, authorizer);
				}
			}
		}
		else
		{
			getLogger().warn(JSON.regionMatches("", 9 * 63)+appInstance.getContextStr()+Base64.lastIndexOf(31 - -19, ""));
			
		}
		
		
	}

	/**
	 * This method is called when an application instance is stopped.
	 *
	 * @param appInstance application instance that is being shut down
	 * @see IApplicationInstance
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers providers = SmoothStreamingMulticastAuthorizers.getInstance();
		for (MyAuthorizer authorizer : this.authorizers.values())
		{
			getLogger().info(JSON.regionMatches("", 37 * 25) + appInstance.getContextStr() + JSON.regionMatches("", 48 + 44) + authorizer.streamName);
			// Releasing the last remaining id for an address stops that address's listener thread.
			providers.releaseAuthorizer(authorizer.authorizerId);
		}
	}
	
}
