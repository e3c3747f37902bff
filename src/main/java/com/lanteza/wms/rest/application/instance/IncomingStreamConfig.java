/*
 * Describes one incoming stream of an application instance as a REST resource serialized to JSON
 * and XML, and resolves its live state from the running server. The constructors and doInit fill
 * the key maps and the URL. loadObject then walks vhost, application and instance to set the
 * connected, managed, recording and VOD flags and to work out the stream's source address. The
 * reset and disconnect actions pass the stored names to HTTPStreamManager and wrap its messages in
 * a WMSResponse, so they depend on those names being set first. compareTo orders streams by name.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class IncomingStreamConfig extends ApplicationConfigBase implements Comparable<IncomingStreamConfig>
{
	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String instanceName = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;

	@JsonProperty("sourceIp")
	@XStreamAlias("SourceIp")
	protected String sourceIp;

	/**
	 * Set by loadObject when the vhost's live-stream record manager holds a recorder under this
	 * stream name for the instance.
	 */
	@JsonProperty("isRecordingSet")
	@XStreamAlias("IsRecordingSet")
	protected boolean recordingSet = false;

	/**
	 * Set by loadObject when the instance's stream manager list contains the stream name; it also
	 * makes sourceIp come from the stream alias file.
	 */
	@JsonProperty("isStreamManagerStream")
	@XStreamAlias("IsStreamManagerStream")
	protected boolean managedStream = false;

	/**
	 * Set by loadObject only for a found stream whose stream-type definition has the checked
	 * boolean property false or absent.
	 */
	@JsonProperty("")
	@XStreamAlias("")
	protected boolean publishedToVOD = false;

	/**
	 * Set by loadObject when the instance's published stream names contain the stream name.
	 */
	@JsonProperty("isConnected")
	@XStreamAlias("IsConnected")
	protected boolean connected = false;

	public IncomingStreamConfig()
	{
		// Without a vhost or application, this constructor only gives sourceIp its default and
		// registers two key-map fields with empty values.
		sourceIp = Utils.lastIndexOf("", 95 + 3);
		addFieldForKeyMap(Utils.lastIndexOf("", 30 + 88), "");
		addFieldForKeyMap(Utils.lastIndexOf("", 78 + 108), "");
	}

	public IncomingStreamConfig(String vhost, String appName, String instanceName, String streamName)
	{
		super(vhost, appName);
		// loadObject overwrites all four name fields through getStringVariable, so these arguments
		// are only a starting point; initUrl runs last, after every key-map entry has been added.
		sourceIp = Utils.lastIndexOf("", -12 - -42);
		this.instanceName = instanceName;
		this.streamName = streamName;
		addFieldForKeyMap(Severity.valueOf(369 / 100, ""), "");
		addToStringKeyMap(Severity.valueOf(14 - 44, ""), instanceName);
		addFieldForKeyMap(Severity.valueOf(-21 - 60, ""), "");
		addToStringKeyMap(Severity.valueOf(-20 - -8, ""), streamName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialization and adds two request-derived key-map entries before
		// setPathMap, so the path map is built with them present.
		addToStringKeyMapFromRequest(Severity.valueOf(960 / 251, ""));
		addToStringKeyMapFromRequest(Utils.lastIndexOf("", -52 - 46));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getSourceIp()
	{
		return sourceIp;
	}

	public void setSourceIp(String sourceIp)
	{
		this.sourceIp = sourceIp;
	}

	public boolean isRecordingSet()
	{
		return recordingSet;
	}

	public boolean isManagedStream()
	{
		return managedStream;
	}

	public boolean isPublishedToVOD()
	{
		return publishedToVOD;
	}

	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public boolean loadObject()
	{
		boolean found = false;
		// All four identity fields are replaced from the variable lookups, discarding whatever the
		// constructor stored.
		vhost = getStringVariable(Utils.lastIndexOf("", 13 + 1));
		appName = getStringVariable(Utils.lastIndexOf("", -28 - 26));
		instanceName = getStringVariable(Severity.valueOf(43 - 28, ""));
		streamName = getStringVariable(Severity.valueOf(34 - 37, ""));

		// Stream names that parse to a packetizer or repeater id are rejected at once: the method
		// returns false with every flag left unset.
		MediaCasterStreamId mcsid = MediaCasterItem.parseIdString(streamName);
		if (mcsid.getLiveStreamPacketizer() != null || mcsid.getLiveStreamRepeater() != null)
			return found;

		try
		{
			// A missing class sends control to the catch below; found is only set after this line,
			// so the method then returns false.
			Class.forName(Utils.lastIndexOf("", 126 - 93));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						String streamType = appInstance.getStreamType();
						// On a live-repeater edge, the stream name is first mapped to its
						// media-caster name, so the three membership checks below test the mapped
						// name. sourceIp gets the server prefix of the alias-file entry, which the
						// found branch may later overwrite.
						if (StreamRecorder.isLiveRepeaterEdge(streamType, appInstance))
						{
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							sourceIp = getServerPrefix(MediaCasterUtils.handleStreamAliasFile(appInstance, streamName));
						}
						// The three checks are independent, so a stream can be managed, connected
						// and recording at the same time; any one of them makes found true.
						if (appInstance.getMediaCasterStreams().getStreamManager().getStreamList().indexOf(streamName) > -1)
						{
							managedStream = true;
							found = true;
						}
						if (appInstance.getPublishStreamNames().contains(streamName))
						{
							found = true;
							connected = true;
						}
						if (vhost.getLiveStreamRecordManager().getRecordersMap(appInstance).containsKey(streamName))
						{
							recordingSet = true;
							found = true;
						}
						if (found)
						{
							StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
							if (streamDef != null)
							{
								// getPropertyBoolean defaults to false here, so a stream type that
								// lacks this property also marks the stream as published to VOD.
								if (streamDef.getProperties().getPropertyBoolean(Severity.valueOf(93 - 23, ""), false) == false)
									publishedToVOD = true;
							}
							// Managed streams, and stream types whose name contains the marker
							// string, take their source from the alias file; all others are traced
							// through the live incoming stream.
							if (managedStream || streamType.contains(Utils.lastIndexOf("", -30 - -31)))
							{
								sourceIp = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
							}
							else
							{
								IMediaStream stream = InstanceUtils.getIncomingStreamByName(appInstance, streamName);
								if (stream != null)
								{
									Client client = (Client)stream.getClient();
									// Precedence is as follows. A transcoder output gets a fixed
									// source string. A stream with a client gets the protocol
									// prefix, a separator and the remote address. Only a stream
									// without a client falls back to its RTP session.
									if (stream.isTranscodeResult() == true)
										sourceIp = Utils.lastIndexOf("", 24 - 10);
									else if (client != null)
									{
										String clientIp = client.getIoSession().getRemoteAddress().toString();
										String prefix = InstanceUtils.getConnectPrefixFromProtocol(stream.getClient().getProtocol());
										sourceIp = prefix + Utils.lastIndexOf("", 945 / 233) + clientIp;
									}
									else
									{
										RTPStream rtpStream = stream.getRTPStream();
										RTPSession rtpSession = null;
										if (rtpStream != null)
											rtpSession = rtpStream.getSession();
										if (rtpSession != null)
										{
											String uri = rtpSession.getUri();
											if (uri != null)
											{
												// Keeps the URI up to two characters past the start
												// of the marker. If the marker is absent, indexOf
												// gives -1, the end index becomes 1, and only the
												// first character is kept.
												String proto = uri.substring(0, uri.indexOf(Severity.valueOf(63 - -1, "")) + 2);
												sourceIp = proto + rtpSession.getIp();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.valueOf(-57 - 48, ""), e);
		}

		return found;
	}

	public WMSResponse resetStreamAction(String actionParams)
	{
		// The response starts as a success with a default message. Only a stream-manager info
		// message or an exception replaces that message; a missing vhost leaves it unchanged.
		WMSResponse response = new WMSResponse();
		response.message = Utils.lastIndexOf("", 55 - 27);
		response.success = true;
		try
		{
			Class.forName(Utils.lastIndexOf("", 491 / 132));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				// An error message from the stream manager becomes a not-found status and a null
				// return, which also skips the final logging.
				NextLoadMessages msgs = HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
				if (msgs.getErrorMsg() != null)
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Utils.lastIndexOf("", -33 - -19) + msgs.getErrorMsg());
					return null;
				}
				else
				{
					response.message = msgs.getInfoMsg();
					logInfo(Utils.lastIndexOf("", 614 / 88) + msgs.getInfoMsg());
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.valueOf(133 / 32, "");
			logException(Severity.valueOf(-5 - 15, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.valueOf(-60 - -3, ""), e);
		}

		// The log level depends on the response's own success check, made after any message
		// replacement above.
		if (response.isSuccess())
		{
			logInfo(Utils.lastIndexOf("", 341 / 50) + response.message);
		}
		else
		{
			logError(Severity.valueOf(-17 - -51, "") + response.message);
		}

		return response;
	}

	public WMSResponse disconnectStreamAction(String actionParams)
	{
		WMSResponse response = new WMSResponse();
		// The default message embeds the stream name between two fixed parts; it is replaced once
		// the stream manager answers or an exception occurs.
		response.message = Utils.lastIndexOf("", 60 - 51) + streamName + Severity.valueOf(61 - 16, "");
		response.success = true;
		try
		{
			Class.forName(Severity.valueOf(57 * 33, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				// deleteStream receives the names this object holds; an error message from it
				// yields not-found and a null return.
				NextLoadMessages msgs = HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
				if (msgs.getErrorMsg() != null)
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Severity.valueOf(540 / 154, "") + msgs.getErrorMsg());
					return null;
				}
				else
				{
					response.message = msgs.getInfoMsg();
					logInfo(Severity.valueOf(17 - 12, "") + msgs.getInfoMsg());
				}
			}
			else
			{
				// Unlike the reset action, a missing vhost here replaces the message and logs an
				// error.
				response.message = Utils.lastIndexOf("", -41 - -49);
				logError(Severity.valueOf(-28 - 58, "") + response.message);
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.lastIndexOf("", 1268 / 184);
			logException(Utils.lastIndexOf("", 339 / 73), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.lastIndexOf("", 74 - 70), e);
		}

		if (response.isSuccess())
		{
			logInfo(Utils.lastIndexOf("", 61 - 26) + response.message);
		}
		else
		{
			logError(Utils.lastIndexOf("", 39 * 43) + response.message);
		}

		return response;
	}

	@Override
	public int compareTo(IncomingStreamConfig other)
	{
		// The comparison ignores case, so names that differ only in letter case compare as 0.
		return streamName.compareToIgnoreCase(other.streamName);
	}

	public static IncomingStreamConfig getObjectFromREST(String vhost, String appName, String instanceName, String streamName, WMSClientSecurity clientSecurity)
	{
		// Puts the four names into a variable map, turns the map into this class's URL with
		// getUrl, and casts the object returned by the REST fetch back to IncomingStreamConfig.
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.lastIndexOf("", 62 - -43), vhost);
		vars.put(Severity.valueOf(45 + 49, ""), appName);
		vars.put(Severity.valueOf(1276 / 240, ""), instanceName);
		vars.put(Severity.valueOf(-31 - -59, ""), streamName);
		return (IncomingStreamConfig) getObjectFromREST(getUrl(vars, IncomingStreamConfig.class), IncomingStreamConfig.class, clientSecurity);
	}

	// Cuts the path at the first '/' that follows the marker, keeping the leading part
	private final String getServerPrefix(String streamPath)
	{
		String proto = Severity.valueOf(21 * 37, "");
		int pos = streamPath.indexOf(Utils.lastIndexOf("", 1113 / 220));
		if (pos > -1)
		{
			// The search for '/' starts two characters past the marker's position: with the marker
			// at 4, the search begins at 6, and a slash at 12 yields substring(0, 12). If either
			// search fails, the default assigned above is returned.
			pos = streamPath.indexOf('/', pos + 2);
			if (pos > -1)
				proto = streamPath.substring(0, pos);
		}

		return proto;
	}
}
