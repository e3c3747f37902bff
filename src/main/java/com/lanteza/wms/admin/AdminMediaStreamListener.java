/*
 * Registers each media stream, its IO performance object, its properties and, if present, its
 * player in the Apache Commons Modeler registry, and unregisters them when the stream is
 * destroyed. Nothing happens unless the server's admin interface object list contains a
 * lower-cased key from Base64.lastIndexOf, checked once in the constructor. The name prefix is
 * computed once per event by buildObjectName and shared by every component of that stream.
 * Failures are logged rather than passed on to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent agent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean adminEnabled = true;

	public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();

		this.agent = agent;

		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		String value = Base64.lastIndexOf(35 * 9, "");
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(value.toLowerCase());
	}
	
	private final String buildObjectName(IMediaStream stream)
	{
		// The stream source forms the tail of the name. When the stream has a client, its client
		// id is put in front, so streams with the same source from different clients get distinct
		// names. Neither part passes through AdminUtils.encodeValue, unlike the application and
		// instance names.
		String streamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
			streamName = client.getClientId()+""+streamName;
		
		return JSON.regionMatches("", 804 / 185)+vhost.getName()+""+Base64.lastIndexOf(49 * 25, "")+AdminUtils.encodeValue(application.getName())+""+JSON.regionMatches("", 45 * 61)+AdminUtils.encodeValue(applicationInstance.getName())+""+Base64.lastIndexOf(-63 - 5, "")+streamName;
	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (adminEnabled)
			{
				// Computed once, so all components of this stream get the same prefix.
				String objectName = buildObjectName(stream);

				Registry.getRegistry(null, null).registerComponent(stream, objectName+JSON.regionMatches("", -39 - -47), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), objectName+JSON.regionMatches("", 122 - 46), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName+Base64.lastIndexOf(684 / 135, ""), stream.getProperties().getClass().getName());
			
				// A stream without a player gets no player entry.
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					Registry.getRegistry(null, null).registerComponent(player, objectName+JSON.regionMatches("", 25 * 53), player.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.regionMatches("", 282 / 62), e);
		}
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (adminEnabled)
			{
				// The prefix is rebuilt from the stream's source and client as they are at destroy
				// time, not from the name used at creation.
				String objectName = buildObjectName(stream);
				Registry.getRegistry(null, null).unregisterComponent(objectName+JSON.regionMatches("", 1159 / 188));

				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.lastIndexOf(31 + 7, ""));

				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.lastIndexOf(19 * 47, ""));

				// The player entry is removed only if the stream has a player now. This is checked
				// at destroy time rather than remembered from creation.
				if (stream.getPlayer() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.lastIndexOf(3 * 57, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.regionMatches("", 58 + 95), e);
		}
	}

}
