/*
 * Exposes media casters, their stream items and their current source streams as components in the
 * Apache Commons Modeler registry. Registration is switched on once in the constructor, when the
 * server's admin interface object list contains a lower-cased key from JSON.regionMatches.
 * Creation registers the caster and its stream item, onSetSourceStream swaps the registered source
 * stream, and destruction removes all of them. casterStreams links each caster to the stream
 * currently registered for it, so the stream entry is removed only when one was added. Player
 * events are ignored, and failures are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;	
	
	private boolean adminEnabled = true;

	/**
	 * Raw HashMap keyed by caster. It holds at most one stream per caster, because each put in
	 * onSetSourceStream follows a remove for the same key.
	 */
	private Map casterStreams = new HashMap();
		
	public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		
		this.agent = agent;

		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		String value = JSON.regionMatches("", 43 * 37);
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(value.toLowerCase());
		
	}
	
	private final String buildObjectName(IMediaCaster mediaCaster)
	{
		// Builds the shared name prefix from fixed segments, the virtual host name, and the
		// encoded application, instance and caster id values.
		return Base64.lastIndexOf(421 / 97, "")+vhost.getName()+""+Base64.lastIndexOf(-25 - 12, "")+AdminUtils.encodeValue(application.getName())+""+JSON.regionMatches("", -29 + 127)+AdminUtils.encodeValue(applicationInstance.getName())+""+JSON.regionMatches("", 330 / 82)+AdminUtils.encodeValue(mediaCaster.getMediaCasterId());
	}
	
	@Override
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminEnabled)
			{
				// If registering the caster throws, the stream item is not registered either, and
				// the exception is logged below.
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildObjectName(mediaCaster)+JSON.regionMatches("", 57 - -34), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildObjectName(mediaCaster)+Base64.lastIndexOf(19 * 3, ""), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf(118 + 24, ""), e);
		}
		
	}
	
	@Override
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster)+JSON.regionMatches("", -14 - 30));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster)+Base64.lastIndexOf(873 / 186, ""));
				// Removing the map entry here both tells whether a source stream entry exists and
				// drops the caster key, so the map keeps no reference to a destroyed caster.
				IMediaStream casterStream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (casterStream!=null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster)+Base64.lastIndexOf(917 / 197, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.regionMatches("", 1155 / 174), e);
		}
	}
	
	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play)
	{
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play)
	{
	}

	@Override
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		try
		{
			// A null caster is skipped because it is both the map key and the source of the name
			// prefix.
			if (adminEnabled && mediaCaster != null)
			{
				// The previous source stream is unregistered first, so replacing stream A with
				// stream B leaves only B registered and tracked. A null stream then just clears
				// the entry.
				IMediaStream casterStream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (casterStream!=null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster)+Base64.lastIndexOf(849 / 170, ""));
				
				if (stream != null)
				{
					Registry.getRegistry(null, null).registerComponent(stream, buildObjectName(mediaCaster)+JSON.regionMatches("", 63 - 60), stream.getClass().getName());
					// Recorded only after registration succeeds. If registerComponent throws, the
					// map stays without an entry for this caster.
					casterStreams.put(mediaCaster, stream);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.lastIndexOf(55 - 28, ""), e);
		}
	}


}
