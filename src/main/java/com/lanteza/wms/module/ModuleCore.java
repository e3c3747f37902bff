/*
 * Holds the server-side handlers for the core client commands that create, play, publish, seek,
 * pause and close media streams, plus a few query commands that read client or file data. Each
 * public handler receives the calling client, the incoming RequestFunction and its AMF parameter
 * list, and reads its arguments from index 3 onward. Stream handlers find the client's
 * IMediaStream in the application instance's MediaStreamMap, either by an id taken from the
 * parameters or by function.getSrc(). They change that stream while holding its monitor and answer
 * by queuing ResponseFunction messages on the client or through sendResult. play and play2 only
 * parse arguments, then hand off by transition mode to switchStreamName, stopStreamName or
 * playStream, and each of those checks stream.getAccess before acting.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Every handler is static except getStreamBitrate. The unqualified helpers (getAppInstance,
 * sendResult, getParamString, getParamBoolean, getLogger) are not defined here and come from
 * ModuleBase. The casts to Client and ApplicationInstance throughout mean the handlers need those
 * concrete classes, and any other implementation of the interfaces throws ClassCastException.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Reserves the client's next stream index, obtains a stream for it and replies with the
	 * number. The id is recorded and returned even when no stream object comes back.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		// The index is chosen before any stream exists, so the same number is used both for
		// creation and for the reply.
		int intStreamId = streams.getNextStreamIndex(client);

		// The three-argument form with true is the one this file uses to get a stream for an id
		// that has none yet; initStream calls it right after removing the old stream.
		IMediaStream stream = streams.getStream(client, intStreamId, true);

		if (stream != null)
		{
			// The access log entry is written only for a connected client, but the id is still
			// stored and sent back either way.
			if (client.isConnected())
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(1 - -17, "") , "", 200, JSON.regionMatches("", 3 * 7) +client.getStreamType() +  JSON.regionMatches("", 599 / 138) + intStreamId);
		}

		((Client) client).setLastStreamId(intStreamId);

		// The id was just stored with setLastStreamId, so a later getLastStreamId returns this
		// same number.
		sendResult(client, params, intStreamId);

	}

	/**
	 * Re-initialises the stream slot whose id is given in params[3]. Any stream already at that id
	 * is closed and removed, then a fresh stream is obtained for the same id.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		int intStreamId = 0;
		// With fewer than four parameters, or when params[3] is not type 0, the id stays 0 and the
		// method does nothing.
		if (params.size() >= 4)
		{
			AMFData amfParam = params.get(3);
			// Type 0 carries a Double, and intValue truncates it, so 3.9 becomes stream id 3.
			if (amfParam.getType() == 0)
				intStreamId = ((Double) amfParam.getValue()).intValue();
		}
		else
			intStreamId = 0;

		// Ids of 0 or below are never touched, so a missing or non-numeric argument cannot reset a
		// slot.
		if (intStreamId > 0)
		{
			IMediaStream stream = streams.getStream(client, intStreamId);
			// The client-side close runs before removeStream, so the client drops its hold on the
			// old stream before the map forgets it and the same id is reused.
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				streams.removeStream(client, intStreamId);
			}
			// A new stream is requested for the same id, so the client's id-to-stream numbering
			// stays stable across a re-init.
			stream = streams.getStream(client, intStreamId, true);
			if (stream != null)
			{
				// The stream id is recorded only when the new stream was obtained, and logging
				// happens only for a connected client.
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 638 / 141) , "", 200, JSON.regionMatches("", 65 + 74) +client.getStreamType() +  Base64.lastIndexOf(11 * 61, "") + intStreamId);
				((Client) client).setLastStreamId(intStreamId);
			}
		}
	}

	/**
	 * Releases a stream by name (params[3]) rather than by id. A stream with an owning client is
	 * closed through that client. Otherwise the name entry is cleared from the map. With fewer
	 * than four parameters nothing happens.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// This default is only replaced inside the size check below, and all the work happens
		// there, so with fewer than four params it is never read.
		String name = Base64.lastIndexOf(3 - -57, "");
		if (params.size() >= 4)
		{
			name = getParamString(params, 3);
			MediaStreamMap streams = getAppInstance(client).getStreams();
			String streamName = name;
			String queryStr = "";			
			String streamExt = MediaStream.BASE_STREAM_EXT;
			if (streamName != null)
			{		
				// decodeStreamExtension returns a two-element array, [0] the name and [1] the
				// extension, and the file default BASE_STREAM_EXT is passed in as the fallback.
				String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = nameAndExt[0];
				streamExt = nameAndExt[1];

				// Names that contain the fixed marker skip the split below and keep their whole
				// text.
				boolean isPathed = streamName.indexOf(Base64.lastIndexOf(57 - -32, "")) >= 0;
				int qIndex   = streamName.indexOf("");
				if (!isPathed && qIndex >= 0)
				{
					queryStr = streamName.substring(qIndex + 1);
					streamName = streamName.substring(0, qIndex);
				}
			}
			// This lookup takes only the name, not the calling client, so it can find a stream
			// that belongs to any client in the application instance.
			IMediaStream stream = streams.getStream(streamName);

			// The name is cleared only when no owning client was found, which covers both a
			// missing stream and a stream with no client.
			boolean cleanName = true;
			if (stream != null)
			{
				IClient streamClient = stream.getClient();
				if (streamClient != null)
				{
					// A failure while closing is logged and swallowed. cleanName is still set to
					// false, so the name stays in the map.
					try
					{
						((Client) streamClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(JSON.regionMatches("", 74 + 13) + streamName + JSON.regionMatches("", 5 * 3), e);
					}
					cleanName = false;
				}
			}

			if (cleanName)
			{
				// Reached for unknown names too, so releasing a name that has no stream still
				// clears whatever entry the map holds for it.
				streams.clearStreamName(streamName);
			}
		}
	}

	/**
	 * Replies with the id most recently stored by createStream or initStream on this client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * Parses the id exactly like initStream (params[3], type 0 Double, truncated) and, when it is
	 * above 0, closes the stream through the client and then removes it from the map. Unlike
	 * initStream, it obtains no replacement.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		int intStreamId = 0;
		if (params.size() >= 4)
		{
			AMFData amfParam = params.get(3);
			if (amfParam.getType() == 0)
				intStreamId = ((Double) amfParam.getValue()).intValue();
		}
		else
			intStreamId = 0;

		if (intStreamId > 0)
		{
			IMediaStream stream = streams.getStream(client, intStreamId);

			((Client) client).closeOpenStream(stream);
			// Removal comes after the client close, in the same order as initStream, so the map
			// entry outlives the client's last reference.
			streams.removeStream(client, intStreamId);
		}
	}

	/**
	 * Starts or stops publishing on the stream addressed by the message source id. params[3] is
	 * the name and params[4] an optional mode string. Access bit 1 decides whether the publish
	 * goes ahead. The outcome status is always queued, followed by stream state changes, publisher
	 * registration, notifications and log entries. A missing or blank-equivalent name closes the
	 * stream instead.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		double clientId = client.getClientId();
		String streamName = null;
		String queryStr = "";		
		String streamExt = MediaStream.BASE_STREAM_EXT;

		// The publish target is the message's own source stream id, not a parameter.
		int intStreamId = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData amfParam = params.get(3);
			if (amfParam.getType() == 2)
			{
				streamName = (String) amfParam.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					// The trimmed name is compared case-insensitively with two fixed values, and
					// either one is treated like a missing name, which leads to the close branch
					// at the end.
					if (streamName.equalsIgnoreCase(Base64.lastIndexOf(33 * 53, "")) || streamName.equalsIgnoreCase(JSON.regionMatches("", 786 / 200)))
						streamName = null;
				}
			}
		}

		if (streamName != null)
		{
			String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameAndExt[0];
			streamExt = nameAndExt[1];

			boolean isPathed = streamName.indexOf(Base64.lastIndexOf(50 - 46, "")) >= 0;
			int qIndex   = streamName.indexOf("");
			if (!isPathed && qIndex >= 0)
			{
				queryStr = streamName.substring(qIndex + 1);
				streamName = streamName.substring(0, qIndex);
			}

			AMFData amfParamRecordId = null;
			IMediaStream stream = streams.getStream(client, intStreamId);
			boolean isRecord = false;
			// isAppend starts from the existing stream's setting. The mode token can only turn it
			// on, never off, so a stream already in append mode stays so even with no mode
			// argument.
			boolean isAppend = stream == null ? false : stream.isAppend();

			if (params.size() >= 5)
			{
				AMFData amfParam = params.get(4);
				if (amfParam.getType() == 2)
				{
					// Only the first token of the split mode string is examined. Anything after
					// the separator is ignored.
					String[] strRecordId = ((String) amfParam.getValue()).split(JSON.regionMatches("", 15 + 107));

					if (strRecordId.length > 0)
					{

						// Two different tokens both select recording. A token that matches neither
						// leaves isRecord false, and the stream is then published live.
						if (strRecordId[0].compareToIgnoreCase(JSON.regionMatches("", 68 + 14)) == 0 || strRecordId[0].compareToIgnoreCase(JSON.regionMatches("", 29 + 115)) == 0)
						{
							isRecord = true;
						}

						// Checked independently of the record test, so one token can never set
						// both flags, but append can also come from the stream's prior state.
						if (strRecordId[0].compareToIgnoreCase(Base64.lastIndexOf(263 / 73, "")) == 0)
						{
							isAppend = true;
						}
					}
				}
			}

			if (stream != null)
			{
				// Everything from the access check to the notifications runs under the stream's
				// monitor, so it cannot interleave with the other handlers here that lock the same
				// stream.
				synchronized (stream)
				{
					// getAccess returns a flag array. This method reads index 1, while
					// switchStreamName, stopStreamName and playStream read index 0.
					boolean[] securityBits = stream.getAccess(client, streamName);

					String imagePath = null;

					// The status message goes to the stream's owning client, built on the stream's
					// response object and stamped with the stream id so the reply is routed to
					// that stream.
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.regionMatches("", 23 * 49), 0);
					respFunc.setSrc(intStreamId);

					// On success the status body holds four entries from fixed strings: the third
					// value has the stream name appended and the fourth is the numeric client id.
					if (securityBits[1])
					{
						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(JSON.regionMatches("", 55 * 51), new AMFDataItem(Base64.lastIndexOf(58 - -18, "")));
						amfObj.put(Base64.lastIndexOf(892 / 225, ""), new AMFDataItem(Base64.lastIndexOf(244 / 54, "")));
						amfObj.put(Base64.lastIndexOf(877 / 145, ""), new AMFDataItem(Base64.lastIndexOf(38 - 50, "") + streamName + ""));
						amfObj.put(JSON.regionMatches("", 29 - 8), new AMFDataItem(clientId));
						respFunc.addBody(amfObj);

						// This byte response carries an empty array with doBreak set, and it is
						// queued before the status message, which is only added at the
						// respFuncs.add call below.
						byte[] imageBytes = {};
						ResponseFunction respFuncBytes = new ResponseFunction(client);
						respFuncBytes.addBytes(imageBytes);
						respFuncBytes.doBreak = true;
						respFuncs.add(respFuncBytes);
						// The flag makes the stream emit a matching stop log event when publishing
						// later ends.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// The denied body uses the same four-entry shape with different fixed
						// values. No stream state is changed on this path.
						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(JSON.regionMatches("", 677 / 195), new AMFDataItem(Base64.lastIndexOf(31 + 11, "")));
						amfObj.put(JSON.regionMatches("", -65 - -13), new AMFDataItem(JSON.regionMatches("", 46 + 121)));
						amfObj.put(JSON.regionMatches("", -65 - 35), new AMFDataItem(JSON.regionMatches("", 61 + 29) + streamName + ""));
						amfObj.put(JSON.regionMatches("", 25 * 43), new AMFDataItem(clientId));
						respFunc.addBody(amfObj);
					}

					// The status message is queued after any byte response added above, which
					// fixes the order in which the client receives them.
					respFuncs.add(respFunc);

					// Stream properties are set only after access is granted. They must be in
					// place before addPublishStreams and startPublishing, which work on the
					// configured stream.
					if (securityBits[1])
					{
						stream.setOpen(true);
						stream.setRecord(isRecord);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);

						((Client) client).addPublishStreams(stream);
						if (securityBits[1])
						{
							// Recording queues a second status message after the publish one and
							// arms the record-stop log event. Only the live, non-record path calls
							// notifyPlayPublish on the map.
							if (isRecord)
							{
								ResponseFunction recordFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								recordFunc.createDefaultMessage(Base64.lastIndexOf(1140 / 207, ""), 0);
								recordFunc.setSrc(intStreamId);

								AMFDataObj amfObj = new AMFDataObj();
								amfObj.put(JSON.regionMatches("", 49 - 61), new AMFDataItem(Base64.lastIndexOf(673 / 108, "")));
								amfObj.put(Base64.lastIndexOf(51 * 5, ""), new AMFDataItem(JSON.regionMatches("", -25 - -24)));
								amfObj.put(Base64.lastIndexOf(16 + 111, ""), new AMFDataItem(Base64.lastIndexOf(103 - 81, "") + streamName + ""));
								amfObj.put(Base64.lastIndexOf(36 + 107, ""), new AMFDataItem(clientId));
								recordFunc.addBody(amfObj);

								respFuncs.add(recordFunc);
								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streams.notifyPlayPublish(stream);
							}
						}

						// Publishing starts only after every response for this command has been
						// queued.
						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", -43 + 77), "", 200, streamName);

						// A recorded publish writes two info entries: the publish entry above and
						// this record entry.
						if (isRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(301 / 89, ""), "", 200, streamName);

						// Listeners are told last, once the stream is fully configured and
						// publishing, and they receive the final name and both flags.
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// A refused publish is logged with status 401, and the denied status
						// message has already been queued.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(-64 - -21, ""), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// With no usable name the stream for this id is closed through the client but not
			// removed from the map, unlike deleteStream.
			IMediaStream stream = streams.getStream(client, intStreamId);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
			}
		}
	}

	/**
	 * Accepts the command with no effect and sends no reply.
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Handles play transition modes 12 and 13 from play and play2. With read access (bit 0) it
	 * passes every argument on to stream.switchName. Otherwise it queues a failure status to the
	 * stream's client and logs 401. A null stream is ignored.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String streamParam1, String streamExt, String queryStr, double streamStart, double streamLength, int playTransitionMode)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			// Locks the stream so the access check and the switch happen together with respect to
			// other handlers that lock it.
			synchronized (stream)
			{
				boolean[] securityBits = stream.getAccess(client, streamName);
				if (securityBits[0])
				{
					stream.switchName(streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);
				}
				else
				{
					String imagePath = null;

					// The failure status is stamped with stream.getSrc(), so it reaches the stream
					// the command was sent on.
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.lastIndexOf(7 * 35, ""), 0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj errorObj = null;

					// The same four-entry body shape as the publish status: fixed values, the
					// stream name appended to the third, and the client id last.
					AMFDataObj amfObj = new AMFDataObj();
					amfObj.put(JSON.regionMatches("", 752 / 149), new AMFDataItem(Base64.lastIndexOf(50 - 59, "")));
					amfObj.put(Base64.lastIndexOf(3 * 47, ""), new AMFDataItem(JSON.regionMatches("", 38 - 52)));
					amfObj.put(JSON.regionMatches("", 37 * 51), new AMFDataItem(Base64.lastIndexOf(-20 - -10, "") + streamName + ""));
					amfObj.put(JSON.regionMatches("", 955 / 218), new AMFDataItem(clientId));

					respFunc.addBody(amfObj);

					respFuncs.add(respFunc);

					// Access refusals for a switch are logged with status 401 against the
					// requested name.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 63 + 19), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Handles play transition mode 10. With read access (bit 0) it calls stream.stopName with the
	 * full argument set. Otherwise it queues the same kind of failure status as switchStreamName
	 * and logs 401.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String streamParam1, String streamExt, String queryStr, double streamStart, double streamLength, int playTransitionMode)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			// Holds the stream monitor for both the access check and the stop.
			synchronized (stream)
			{
				boolean[] securityBits = stream.getAccess(client, streamName);
				if (securityBits[0])
				{
					stream.stopName(streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);
				}
				else
				{
					String imagePath = null;

					// Built for the stream's owning client and stream id, like the failure replies
					// in the other dispatch targets.
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.regionMatches("", 72 - 66), 0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj errorObj = null;

					AMFDataObj amfObj = new AMFDataObj();
					amfObj.put(Base64.lastIndexOf(-12 - 56, ""), new AMFDataItem(JSON.regionMatches("", 5 * 15)));
					amfObj.put(JSON.regionMatches("", -2 - 58), new AMFDataItem(Base64.lastIndexOf(1116 / 212, "")));
					amfObj.put(Base64.lastIndexOf(349 / 55, ""), new AMFDataItem(JSON.regionMatches("", 28 + 61) + streamName + ""));
					amfObj.put(Base64.lastIndexOf(19 + 105, ""), new AMFDataItem(clientId));

					respFunc.addBody(amfObj);

					respFuncs.add(respFunc);

					// Logged with 401 so refused stops show up alongside refused plays and
					// switches.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 33 + 51), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Dispatch target for every mode other than 10, 12 and 13. With read access it marks the
	 * stream open and playing and sets all name parameters. For modes 1 and 3 it moves fast-play
	 * settings onto the stream, registers it as a play stream, restarts the player and indexes the
	 * stream by name. Modes 0 and 2 only reset the player without clearing. Any other mode stops
	 * after setting the name.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String streamParam1, String streamExt, String queryStr, double streamStart, double streamLength, int playTransitionMode)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] securityBits = stream.getAccess(client, streamName);
				if (securityBits[0])
				{
					// Open and play flags are set before setName so the stream is already in play
					// state when the name is applied.
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);

					// The name is read back from the stream after setName, and that value, not the
					// request argument, is the one registered with the application instance.
					String realStreamName = stream.getName();

					IMediaStreamPlay player = stream.getPlayer();

					if (playTransitionMode == 1 || playTransitionMode == 3)
					{
						// Settings are copied to the stream before the client's copy is cleared,
						// so they apply to this play only once.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client) client).addPlayStreams(stream);

						// The play-stream registration just above runs even without a player. The
						// player is reset with true, then interrupted, then started, so a new play
						// replaces whatever was playing.
						if (player != null)
						{
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}

						// Indexes the stream under its resolved name for lookups at the
						// application-instance level, and only in the modes that restart playback.
						appInstance.addPlayStreamByName(stream, realStreamName);
					}
					else if (playTransitionMode == 0 || playTransitionMode == 2)
					{
						// Modes 0 and 2 only call reset(false), with no registration, restart or
						// fast-play transfer. This is the path the boolean false reset argument in
						// play leads to.
						if (player != null)
							player.reset(false);
					}

				}
				else
				{
					// Refused plays get the same failure-status reply as refused switches and
					// stops.
					String imagePath = null;

					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.lastIndexOf(13 * 57, ""), 0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj errorObj = null;

					AMFDataObj amfObj = new AMFDataObj();
					amfObj.put(Base64.lastIndexOf(662 / 154, ""), new AMFDataItem(JSON.regionMatches("", 193 / 47)));
					amfObj.put(JSON.regionMatches("", 35 - -21), new AMFDataItem(Base64.lastIndexOf(45 - 21, "")));
					amfObj.put(JSON.regionMatches("", 25 * 13), new AMFDataItem(Base64.lastIndexOf(36 - 61, "") + streamName + ""));
					amfObj.put(Base64.lastIndexOf(16 - 34, ""), new AMFDataItem(clientId));

					respFunc.addBody(amfObj);

					respFuncs.add(respFunc);

					// Logged with 401 against the requested name.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 39 * 17), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Object-argument form of play. params[3] must be an AMF object (type 3), and its keys supply
	 * the name, a second name, the length, the start and a transition string. Parsing fills the
	 * same locals as play, then dispatches the same way. An unresolved alias queues a failure
	 * status and skips dispatch. Any exception is logged and not rethrown.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
	    try
	    {
		if (params.size() > 3)
		{
			AMFData amfParam = params.get(3);
			if (amfParam.getType() == 3)
			{
				AMFDataObj playObj = params.getObject(3);

				// The fixed default name stays in place when the object has no name key.
				String streamName = JSON.regionMatches("", 119 - 37);
				String streamParam1 = null;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";		
				// Defaults: start -2.0, length -1.0 and mode 1, so a bare object dispatches to
				// playStream's restart path.
				double streamStart = -2.0;
				double streamLength = -1.0;
				int playTransitionMode = 1;

				// As in play, the target is the message's source stream id.
				int intStreamId = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, intStreamId);
				ResponseFunctions respFuncs = client.getRespFunctions();
				double clientId = client.getClientId();

				// Cleared only when alias resolution returns null, and that blocks dispatch at the
				// end.
				boolean resolvedName = true;

				if (playObj.containsKey(JSON.regionMatches("", 242 / 41)))
				{
					streamName = playObj.getString(JSON.regionMatches("", 690 / 160));
					if (streamName != null)
					{
						String aliasName = streamName;
						// The requested name is passed through the application's play-alias
						// resolution. A null result is treated as a rejected name.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							// The failure reply quotes the original alias, because streamName is
							// already null at this point.
							AMFDataObj errorObj = null;
							ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(JSON.regionMatches("", 108 - 28), 0);
							respFunc.setSrc(stream.getSrc());

							AMFDataObj amfObj = new AMFDataObj();
							amfObj.put(Base64.lastIndexOf(60 - 15, ""), new AMFDataItem(Base64.lastIndexOf(1114 / 179, "")));
							amfObj.put(Base64.lastIndexOf(1021 / 183, ""), new AMFDataItem(JSON.regionMatches("", -15 - -55)));
							amfObj.put(Base64.lastIndexOf(2 + 114, ""), new AMFDataItem(JSON.regionMatches("", 64 - 25) + aliasName + ""));
							amfObj.put(JSON.regionMatches("", -29 + 92), new AMFDataItem(clientId));

							respFunc.addBody(amfObj);

							respFuncs.add(respFunc);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", -39 - 11), "", 401, streamName);

							resolvedName = false;
						}
					}

					// Runs only for a resolved name. It splits off the extension and, for names
					// without the marker, applies the same split as the other handlers.
					if (streamName != null)
					{
						String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = nameAndExt[0];
						streamExt = nameAndExt[1];

						boolean isPathed = streamName.indexOf(Base64.lastIndexOf(15 + 92, "")) >= 0;
						int qIndex   = streamName.indexOf("");
						if (!isPathed && qIndex >= 0)
						{
							queryStr = streamName.substring(qIndex + 1);
							streamName = streamName.substring(0, qIndex);
						}
					}
				}

				if (playObj.containsKey(Base64.lastIndexOf(35 * 7, "")))
				{
					// For the second name only the base name is kept. Its decoded extension and
					// any query text are discarded, and streamExt still comes from the main name.
					streamParam1 = playObj.getString(Base64.lastIndexOf(-86 + 107, ""));
					if (streamParam1 != null)
					{
						String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamParam1, streamExt);
						streamParam1 = nameAndExt[0];
						boolean isPathed = streamParam1.indexOf(JSON.regionMatches("", 37 - 12)) >= 0;
						int qIndex   = streamParam1.indexOf("");
						if (!isPathed && qIndex >= 0)
							streamParam1 = streamParam1.substring(0, qIndex);
					}
				}
				// Length and start are read with getInt, so they arrive as integers widened to
				// double and replace the -1.0 and -2.0 defaults.
				if (playObj.containsKey(Base64.lastIndexOf(21 * 61, "")))
					streamLength = playObj.getInt(JSON.regionMatches("", -26 - -13));
				if (playObj.containsKey(JSON.regionMatches("", 271 / 60)))
					streamStart = playObj.getInt(Base64.lastIndexOf(41 * 9, ""));
				if (playObj.containsKey(JSON.regionMatches("", 50 - 12)))
				{
					// A missing value or an unrecognised word leaves mode 1. A recognised word
					// maps to 0, 1, 10, 12 or 13, and the first case-insensitive match wins.
					String strPlayTransitionMode = playObj.getString(Base64.lastIndexOf(23 + 24, ""));
					if (strPlayTransitionMode != null)
					{
						if (strPlayTransitionMode.equalsIgnoreCase(Base64.lastIndexOf(59 - 25, "")))
							playTransitionMode = 0;
						else if (strPlayTransitionMode.equalsIgnoreCase(JSON.regionMatches("", 110 - 29)))
							playTransitionMode = 1;
						else if (strPlayTransitionMode.equalsIgnoreCase(JSON.regionMatches("", 45 - -5)))
							playTransitionMode = 10;
						else if (strPlayTransitionMode.equalsIgnoreCase(Base64.lastIndexOf(33 - -31, "")))
							playTransitionMode = 12;
						else if (strPlayTransitionMode.equalsIgnoreCase(Base64.lastIndexOf(21 - -63, "")))
							playTransitionMode = 13;
					}
				}

				// Modes 12 and 13 go to switchStreamName, mode 10 to stopStreamName, and all other
				// values to playStream.
				if (resolvedName)
				{
					if (playTransitionMode == 12 || playTransitionMode == 13)
						switchStreamName(client, stream, streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);
					else if (playTransitionMode == 10)
						stopStreamName(client, stream, streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);
					else
						playStream(client, stream, streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);
				}
			}
		}
	    }
	    catch (Exception e)
	    {
		// Any failure during parsing or dispatch ends here and is only logged, and the client gets
		// no reply.
		getLogger().error(JSON.regionMatches("", 21 * 49), e);
	    }
	}
	
	/**
	 * Positional form of play: [3] the name string, [4] start, [5] length, [6] reset as a boolean
	 * or a mode number. The stream is looked up before the try block, so a failed lookup is not
	 * caught by it. After alias resolution and name parsing, dispatch follows the same rules as
	 * play2.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = Base64.lastIndexOf(54 - 13, "");
		String streamParam1 = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";		
		// Defaults match play2: start -2.0, length -1.0 and mode 1.
		double streamStart = -2.0;
		double streamLength = -1.0;
		int playTransitionMode = 1;

		int intStreamId = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		IMediaStream stream = appInstance.getStreams().getStream(client, intStreamId);
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

	    try
	    {

		if (params.size() > 3)
		{
			AMFData amfParam = params.get(3);
			// Only a string (type 2) at index 3 starts anything. Any other type, or a short list,
			// makes the command do nothing.
			if (amfParam.getType() == 2)
			{

				boolean resolvedName = true;
				streamName = (String) amfParam.getValue();

				if (streamName != null)
				{
					String aliasName = streamName;
					// Alias resolution works as in play2. On failure a status naming the original
					// alias is queued and resolvedName blocks dispatch.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
					{
						AMFDataObj errorObj = null;
						ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunc.createDefaultMessage(Base64.lastIndexOf(84 + 120, ""), 0);
						respFunc.setSrc(stream.getSrc());

						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(JSON.regionMatches("", 931 / 220), new AMFDataItem(Base64.lastIndexOf(45 * 25, "")));
						amfObj.put(Base64.lastIndexOf(31 * 13, ""), new AMFDataItem(Base64.lastIndexOf(37 * 41, "")));
						amfObj.put(JSON.regionMatches("", 108 + 7), new AMFDataItem(JSON.regionMatches("", 36 + 114) + aliasName + ""));
						amfObj.put(JSON.regionMatches("", 63 - 28), new AMFDataItem(clientId));

						respFunc.addBody(amfObj);

						respFuncs.add(respFunc);

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 13 * 57), "", 401, streamName);

						resolvedName = false;
					}
				}

				if (streamName != null)
				{

					// Extension decoding happens for any non-null name, but the query split below
					// runs only once the name is known to be resolved.
					String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = nameAndExt[0];
					streamExt = nameAndExt[1];

				}

				if (resolvedName)
				{
					boolean isPathed = streamName.indexOf(Base64.lastIndexOf(20 - 39, "")) >= 0;
					int qIndex   = streamName.indexOf("");
					if (!isPathed && qIndex >= 0)
					{
						queryStr = streamName.substring(qIndex + 1);
						streamName = streamName.substring(0, qIndex);
					}

					if (streamName == null)
						streamName = Base64.lastIndexOf(88 + 3, "");

					// Each optional argument applies only when present with the expected type. A
					// wrong type keeps the default, and later arguments are still read.
					if (params.size() > 4)
					{
						amfParam = params.get(4);
						if (amfParam.getType() == 0)
							streamStart = ((Double) amfParam.getValue()).doubleValue();
					}
					if (params.size() > 5)
					{
						amfParam = params.get(5);
						if (amfParam.getType() == 0)
							streamLength = ((Double) amfParam.getValue()).doubleValue();
					}
					if (params.size() > 6)
					{
						amfParam = params.get(6);
						// A boolean reset maps true to mode 1 and false to mode 0. For example, a
						// false reset with start 0 and length -1 reaches playStream, which then
						// only calls player.reset(false).
						if (amfParam.getType() == 1)
							playTransitionMode = (Boolean) amfParam.getValue() == true ? 1 : 0;
						else if (amfParam.getType() == 0)
							playTransitionMode = ((Double) amfParam.getValue()).intValue();
					}

					if (playTransitionMode == 12 || playTransitionMode == 13)
						switchStreamName(client, stream, streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);
					else if (playTransitionMode == 10)
						stopStreamName(client, stream, streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);
					else
						playStream(client, stream, streamName, streamParam1, streamExt, queryStr, streamStart, streamLength, playTransitionMode);

				}
			}
		}
	    }
	    catch (Exception e)
	    {
		// As in play2, errors are logged and the client gets no reply.
		getLogger().error(JSON.regionMatches("", 285 / 56), e);
	    }
	}

	/**
	 * Closes the stream the message was sent on. It first removes it from the client's play set or
	 * publish set, depending on isPlay, and then closes it through the client. The map entry is
	 * kept, so the id stays allocated.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		int intStreamId = function.getSrc();

		MediaStreamMap streams = getAppInstance(client).getStreams();

		IMediaStream stream = streams.getStream(client, intStreamId);
		if (stream != null)
		{
			// isPlay picks the set. A stream that is not playing is treated as a publisher and
			// removed from the publish set.
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);

			((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the message's source stream to the position in params[3]. A non-number or missing
	 * argument seeks to 0. Any fast-play settings held on the client are moved to the stream
	 * first, the player (if any) seeks, and listeners are notified even when there is no player.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		int intStreamId = function.getSrc();

		MediaStreamMap streams = getAppInstance(client).getStreams();

		IMediaStream stream = streams.getStream(client, intStreamId);

		int msFrom = 0;
		double msFromD = 0.0;
		if (params.size() >= 4)
		{
			AMFData amfParam = params.get(3);
			if (amfParam.getType() == 0)
			{
				// The same Double is kept twice. The player gets the truncated int and listeners
				// get the exact value, so 1500.7 seeks the player to 1500 and reports 1500.7.
				msFrom = ((Double) amfParam.getValue()).intValue();
				msFromD = (Double) amfParam.getValue();
			}
		}

		if (stream != null)
		{
			// The settings transfer, the seek and the notification run under the stream monitor as
			// one step.
			synchronized (stream)
			{
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					player.seek(msFrom);
				}

				stream.notifyActionSeek(msFromD);
			}
		}
	}

	/**
	 * Pauses or resumes the message's source stream. params[3] is an optional boolean and
	 * params[4] an optional position. The player gets the raw three-state flag, and listeners get
	 * a resolved boolean. Exceptions are logged and not rethrown.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
	    try
	    {
		int intStreamId = function.getSrc();

		MediaStreamMap streams = getAppInstance(client).getStreams();

		IMediaStream stream = streams.getStream(client, intStreamId);

		// -1 means no boolean was given. 1 and 0 come from true and false.
		int pause = -1;
		if (params.size() >= 4)
		{
			AMFData amfParam = params.get(3);
			if (amfParam.getType() == 1)
				pause = (Boolean) amfParam.getValue() == true ? 1 : 0;
		}
		long msFrom = 0;
		if (params.size() >= 5)
		{
			AMFData amfParam = params.get(4);
			// The position is truncated to a long, so 2500.9 becomes 2500, and it stays 0 when the
			// argument is missing or not a number.
			if (amfParam.getType() == 0)
				msFrom = ((Double) amfParam.getValue()).longValue();
		}

		if (stream != null)
		{
			// With no flag, the notified state follows isPlaying: a playing stream reports a pause
			// and a stopped one a resume. This value is computed before the lock is taken.
			boolean isPause = pause == -1 ? stream.isPlaying() : (pause == 1);
			synchronized (stream)
			{
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();

				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					// The player gets the unresolved value (-1, 0 or 1), so it applies its own
					// rule for the no-flag case.
					player.pause(pause, msFrom);
				}

				stream.notifyActionPause(isPause, msFrom);
			}
		}
	    }
	    catch (Exception e)
	    {
		getLogger().error(Base64.lastIndexOf(115 + 102, ""), e);
	    }
	}

	/**
	 * Sets the buffer time of the message's source stream from params[3], truncated to an int. It
	 * defaults to 0 when the argument is missing or not a number, and nothing happens when the
	 * source id is 0 or below.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		int intStreamId = function.getSrc();
		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData amfParam = params.get(3);
			if (amfParam.getType() == 0)
				bufferTime = ((Double) amfParam.getValue()).intValue();
		}

		if (intStreamId > 0)
		{
			IMediaStream stream = streams.getStream(client, intStreamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);

					// Debug entry built from the buffer value, the client id and the stream id.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug("" + bufferTime + "",
							null,
							  Base64.lastIndexOf(112 - 75, ""),
							"",
							200,
							"" + client.getClientId() + "" + stream.getSrc() + JSON.regionMatches("", 614 / 160) + bufferTime + "");
				}
			}
		}
	}

	/**
	 * The numeric client id is widened to double for the reply, since AMF numbers are doubles.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double)client.getClientId());
	}

	/**
	 * The reply is one string: server name, a space, the release version, a fixed separator and
	 * the build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, 
				MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + JSON.regionMatches("", 9 * 63) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Stores the packetizer name from params[3] on the message's source stream, under its monitor,
	 * and only when the source id is above 0 and the stream exists.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{

		String liveStreamPacketizer = getParamString(params, 3);
		MediaStreamMap streams = getAppInstance(client).getStreams();

		int intStreamId = function.getSrc();

		if (intStreamId > 0)
		{
			IMediaStream stream = streams.getStream(client, intStreamId);

			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
				}
			}
		}
	}
	
	/**
	 * Starts live-stream repeating on the message's source stream, with params[3] as the
	 * packetizer and params[4] as the name. It uses the same source-id and null guards as
	 * setLiveStreamPacketizer.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{

		String liveStreamPacketizer = getParamString(params, 3);
		String streamName = getParamString(params, 4);

		MediaStreamMap streams = getAppInstance(client).getStreams();

		int intStreamId = function.getSrc();

		if (intStreamId > 0)
		{
			IMediaStream stream = streams.getStream(client, intStreamId);

			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(liveStreamPacketizer,streamName);
				}
			}
		}
	}
	

	/**
	 * Replies with the client's packetizer list string as it is stored.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String liveStreamPacketizerList = client.getLiveStreamPacketizerList();
		sendResult(client, params, liveStreamPacketizerList);
	}

	/**
	 * Stores the stream type from params[3] on the client. getStreamType returns it, and
	 * getStreamBitrate and getStreamLength use it to choose the stream definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{

		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.regionMatches("", 318 / 64), "", 200, streamType);
		client.setStreamType(streamType);

	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * Turns audio delivery on or off for the message's source stream. getParamBoolean falls back
	 * to true, so a missing argument enables audio.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{

		MediaStreamMap streams = getAppInstance(client).getStreams();

		int intStreamId = function.getSrc();
		boolean bReceiveAudio = getParamBoolean(params, 3, true);

		if (intStreamId > 0)
		{
			IMediaStream stream = streams.getStream(client, intStreamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(bReceiveAudio);
				}
			}
		}
	}

	/**
	 * Sets video delivery and a frame-rate value for the message's source stream from params[3].
	 * The argument may be a number or a boolean. With no argument, video is on with rate -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		int intStreamId = function.getSrc();

		boolean receiveVideo = true;
		int videoFPS = -1;

		if (params.size() > 3)
		{
			AMFData amfParam = params.get(3);
			if (amfParam.getType() == 0)
			{
				int receiveVideoFPS = ((Double) amfParam.getValue()).intValue();

				// Positive numbers are rates (15 gives on, 15). -1, -2 and -3 keep video on and
				// pass the value through. 0 and anything below -3 turn video off with rate -1, so
				// -5 gives off, -1.
				if (receiveVideoFPS > 0)
				{
					receiveVideo = true;
					videoFPS = receiveVideoFPS;
				}
				else if (receiveVideoFPS == -1)
				{
					receiveVideo = true;
					videoFPS = -1;
				}
				else if (receiveVideoFPS == -2)
				{
					receiveVideo = true;
					videoFPS = -2;
				}
				else if (receiveVideoFPS == -3)
				{
					receiveVideo = true;
					videoFPS = -3;
				}
				else
				{
					receiveVideo = false;
					videoFPS = -1;
				}
			}
			else if (amfParam.getType() == 1)
			{
				// The boolean form only switches video on or off, and the rate is reset to -1.
				receiveVideo = ((Boolean) amfParam.getValue()).booleanValue();
				videoFPS = -1;
			}
		}

		// Both values are set together under the stream's monitor, and only for a positive source
		// id that maps to a stream.
		if (intStreamId > 0)
		{
			IMediaStream stream = streams.getStream(client, intStreamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(videoFPS);
				}
			}
		}
	}
	
	/**
	 * Replies with the bitrate of the file named in params[3], computed as bytes times 8 divided
	 * by the duration in seconds. A property on the client's stream type definition can turn file
	 * access off, and then the reply is 0.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double streamBitrate = 0;
		
		// The fixed default type is used only when the client has no stream type of its own.
		String streamType = JSON.regionMatches("", 73 + 113);
		String clientStreamType = client.getStreamType();
		if(clientStreamType != null)
		{
			streamType = clientStreamType;
		}
		
		IApplicationInstance appInstance = client.getAppInstance();
		boolean noBytesIO = false;
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamItem != null)
        {
			WMSProperties streamProps = streamItem.getProperties();
			// When no definition exists for the type, noBytesIO stays false and file access is
			// allowed.
			noBytesIO = streamProps.getPropertyBoolean(JSON.regionMatches("", 31 * 17), noBytesIO);
        }
        
		String currentFile = null;
		currentFile = getParamString(params, 3);
		
		if(!noBytesIO)
		{
			if (currentFile != null)
			{
		
				double streamLength = 0;
				String streamParam1 = null;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";
				
		
				{
					String[] nameAndExt = ModuleUtils.decodeStreamExtension(currentFile, streamExt);
					currentFile = nameAndExt[0];
					streamExt = nameAndExt[1];
					
					boolean isPathed = currentFile.indexOf(Base64.lastIndexOf(-3 - 37, "")) >= 0;
					int qIndex   = currentFile.indexOf("");
					if (!isPathed && qIndex >= 0)
					{
						queryStr = currentFile.substring(qIndex + 1);
						currentFile = currentFile.substring(0, qIndex);
					}
				}
				
				// The reader is chosen by the decoded extension. When no reader matches, a warning
				// is logged and the reply stays 0.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
				if (mediaReader != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					// A disconnected stream with id 0 and empty properties exists only to carry
					// the name, extension and client into the reader. It is not added to the map.
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streams, 0, new WMSProperties());
					stream.setName(currentFile, streamParam1, streamExt, queryStr, 0, -1, 1);
					stream.setClient(client);
					
					String streamFilePath = client.getAppInstance().getStreamStoragePath();
					mediaReader.init(client.getAppInstance(), stream, streamExt, streamFilePath, currentFile);
					// Duration is read in milliseconds and turned into seconds, so 8000 becomes
					// 8.0.
					streamLength = mediaReader.getDuration() / 1000.0;
					long streamBytes = mediaReader.getLength();
					
					// For example, 1,000,000 bytes over 8.0 s gives 8,000,000 / 8.0 = 1,000,000. A
					// zero duration keeps the reply at 0 instead of dividing by zero.
					if (streamLength != 0)
					{
						streamBitrate = (streamBytes * 8.0) / streamLength;  
					}
					
					// The reader is closed right after both values are read, and before logging.
					mediaReader.close();
					getLogger().debug(Base64.lastIndexOf(-51 - -58, "") + streamLength + Base64.lastIndexOf(952 / 237, "") + streamBytes + Base64.lastIndexOf(63 * 27, "") + streamBitrate);
				}
				else
				{
					getLogger().warn(JSON.regionMatches("", 564 / 96) + currentFile);
				}
		
			}
		}
		
		getLogger().info(JSON.regionMatches("", 638 / 116) + currentFile + JSON.regionMatches("", 31 * 45) + streamBitrate);
		// A reply is always sent, 0 when file access is off, the name is missing or no reader
		// matches.
		sendResult(client, params, streamBitrate);
	}	
		
	/**
	 * Replies with media duration in seconds. A string (type 2) in params[3] gives one number, and
	 * a mixed array (type 8) gives an array of numbers in key order. Any other type sends no
	 * reply. params.get(3) is called without a size check.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData arg = params.get(3);
		if(arg != null)
		{
			// The stream type and noBytesIO are chosen the same way as in getStreamBitrate.
			String streamType = JSON.regionMatches("", -4 - 25);
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;
			
			IApplicationInstance appInstance = client.getAppInstance();
			boolean noBytesIO = false;
	        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
	        if (streamItem != null)
	        {
				WMSProperties streamProps = streamItem.getProperties();
				noBytesIO = streamProps.getPropertyBoolean(JSON.regionMatches("", 724 / 224), noBytesIO);
	        }
	        
			if (arg.getType() == 2)
			{
				double streamLength = 0;
				String streamName = getParamString(params, 3);
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";
				
				if (streamName != null)
				{
					String aliasName = streamName;
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
					// An unresolved alias is only logged, and the reply for it is 0.
					if (streamName == null)
					{
						getLogger().warn(Base64.lastIndexOf(1 + 54, "") + aliasName + Base64.lastIndexOf(1427 / 235, ""));
					}
				}
	
				// When file access is off or the name did not resolve, the reply is 0 and no
				// reader is opened.
				if (!noBytesIO && streamName != null)
				{
					{
						String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = nameAndExt[0];
						streamExt = nameAndExt[1];
		
						boolean isPathed = streamName.indexOf(Base64.lastIndexOf(46 + 97, "")) >= 0;
						int qIndex   = streamName.indexOf("");
						if (!isPathed && qIndex >= 0)
						{
							queryStr = streamName.substring(qIndex + 1);
							streamName = streamName.substring(0, qIndex);
						}
					}
					
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, null, streamExt, queryStr, 0, -1, 1);
						stream.setClient(client);
						String streamFilePath = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), stream, streamExt, streamFilePath, streamName);
						// Milliseconds to seconds, so 90500 becomes 90.5.
						streamLength = mediaReader.getDuration() / 1000.0;
						mediaReader.close();
					}
					getLogger().debug(Base64.lastIndexOf(31 * 5, "") + streamName + JSON.regionMatches("", 99 + 85) + streamLength);
				}
				// Sent even when no reader matched the extension, in which case the length is 0.
				sendResult(client, params, streamLength);
			}
			else if (arg.getType() == 8)
			{
				AMFDataArray rval = new AMFDataArray();
	
				// Each entry's value is read through its key from getKey(i), so the output follows
				// the array's index order.
				AMFDataMixedArray argArray = (AMFDataMixedArray)params.get(3);
				for (int i = 0; i < argArray.size(); i++)
				{
					String streamName = argArray.getString(argArray.getKey(i));
					String streamParam1 = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String queryStr = "";
						
					if (streamName != null)
					{
						String aliasName = streamName;
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							getLogger().warn(Base64.lastIndexOf(27 - 13, "") + aliasName + Base64.lastIndexOf(275 / 57, ""));
						}
					}
		
					if (streamName != null)
					{
						{
							String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
							streamName = nameAndExt[0];
							streamExt = nameAndExt[1];
						}
					}
		
					double streamLength = 0;
					// Each name is handled on its own. A failed alias, disabled file access or a
					// missing reader gives 0 for that slot and does not stop the loop.
					if (!noBytesIO && streamName != null)
					{
						boolean isPathed = streamName.indexOf(JSON.regionMatches("", 60 - 4)) >= 0;
						int qIndex   = streamName.indexOf("");
						if (!isPathed && qIndex >= 0)
						{
							queryStr = streamName.substring(qIndex + 1);
							streamName = streamName.substring(0, qIndex);
						}
						
						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (mediaReader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, streamParam1, streamExt, queryStr, 0, -1, 1);
							stream.setClient(client);
							String streamFilePath = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(), null, streamExt, streamFilePath, streamName);
							streamLength = mediaReader.getDuration() / 1000.0;
							mediaReader.close();
						}
					}
					getLogger().debug(Base64.lastIndexOf(51 * 11, "") + streamName + JSON.regionMatches("", 31 * 41) + streamLength);
					// One result is appended per input entry, so slot i of the reply always
					// matches entry i of the request.
					AMFData rlen = new AMFDataItem(streamLength);
					rval.add(rlen);
				}
				sendResult(client, params, rval);
			}
		}
	}
	
	/**
	 * Returns the origin URL kept on the client by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	/**
	 * Stores params[3] as the client's repeater origin URL, with no checks.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String originURL = getParamString(params, 3);
		client.setRepeaterOriginUrl(originURL);
	}

	/**
	 * Acknowledges a publish announcement for the name in params[3] by queuing one status message
	 * to the calling client. It changes no stream state, and it queues nothing when the name is
	 * missing.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}
	
		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";		
	
		if (streamName != null)
		{
			String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameAndExt[0];
			streamExt = nameAndExt[1];

			boolean isPathed = streamName.indexOf(Base64.lastIndexOf(33 * 49, "")) >= 0;
			int qIndex   = streamName.indexOf("");
			if (!isPathed && qIndex >= 0)
			{
				queryStr = streamName.substring(qIndex + 1);
				streamName = streamName.substring(0, qIndex);
			}
	
			// Unlike publish, this reply is built for the calling client with no stream id, so it
			// is not tied to any stream.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.lastIndexOf(228 / 55, ""), 0);
	
			// The usual four entries: fixed values, the name appended to the third, and the client
			// id last.
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(Base64.lastIndexOf(197 / 53, ""), new AMFDataItem(JSON.regionMatches("", 15 * 49)));
			amfObj.put(JSON.regionMatches("", 112 - 50), new AMFDataItem(Base64.lastIndexOf(921 / 230, "")));
			amfObj.put(JSON.regionMatches("", 25 * 23), new AMFDataItem(Base64.lastIndexOf(3 * 25, "") + streamName + ""));
			amfObj.put(JSON.regionMatches("", 63 * 11), new AMFDataItem(clientId));
			respFunc.addBody(amfObj);
			
		}
	
		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Alternate capitalisation of the command, handled by FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Mirror of FCPublish: parses the name the same way and queues one status message to the
	 * calling client, with no effect on any stream.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}
	
		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";		
	
		if (streamName != null)
		{
			String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameAndExt[0];
			streamExt = nameAndExt[1];

			boolean isPathed = streamName.indexOf(Base64.lastIndexOf(51 * 55, "")) >= 0;
			int qIndex   = streamName.indexOf("");
			if (!isPathed && qIndex >= 0)
			{
				queryStr = streamName.substring(qIndex + 1);
				streamName = streamName.substring(0, qIndex);
			}
	
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.regionMatches("", 83 + 112), 0);
	
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(Base64.lastIndexOf(-21 - 57, ""), new AMFDataItem(JSON.regionMatches("", 57 * 25)));
			amfObj.put(JSON.regionMatches("", 588 / 101), new AMFDataItem(Base64.lastIndexOf(55 + 87, "")));
			amfObj.put(Base64.lastIndexOf(209 / 62, ""), new AMFDataItem(JSON.regionMatches("", -34 - 4) + streamName + ""));
			amfObj.put(JSON.regionMatches("", 311 / 66), new AMFDataItem(clientId));
			respFunc.addBody(amfObj);
		}
	
		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Same argument handling and tri-state logic as pause, but it calls pauseRaw on the player and
	 * the matching raw notification, and it leaves the client's fast-play settings alone.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
	    try
	    {
		int intStreamId = function.getSrc();

		MediaStreamMap streams = getAppInstance(client).getStreams();

		IMediaStream stream = streams.getStream(client, intStreamId);

		int pause = -1;
		if (params.size() >= 4)
		{
			AMFData amfParam = params.get(3);
			if (amfParam.getType() == 1)
				pause = (Boolean) amfParam.getValue() == true ? 1 : 0;
		}
		long msFrom = 0;
		if (params.size() >= 5)
		{
			AMFData amfParam = params.get(4);
			if (amfParam.getType() == 0)
				msFrom = ((Double) amfParam.getValue()).longValue();
		}

		if (stream != null)
		{
			// As in pause, a missing flag resolves to the stream's current isPlaying value for the
			// notification only.
			boolean isPause = pause == -1 ? stream.isPlaying() : (pause == 1);
			synchronized (stream)
			{
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					player.pauseRaw(pause, msFrom);
				}

				stream.notifyActionPauseRaw(isPause, msFrom);
			}
		}
	    }
	    catch (Exception e)
	    {
		getLogger().error(Base64.lastIndexOf(1064 / 183, ""), e);
	    }
	}

	/**
	 * A null referrer is replaced with an empty string, so the reply is always a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}
	
	/**
	 * Same null-to-empty rule, applied to the client's page URL.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getPageUrl();
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}
		
	/**
	 * Subscribes the client to the name in params[3], after alias resolution. Exactly one status
	 * message is queued: a failure for an unresolved alias, or a success after fcSubscribe. A
	 * missing name queues nothing.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}
	
		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";		
	
		if (streamName != null)
		{
			String aliasName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				// On a failed alias the failure reply quotes the original name. streamName is
				// null, so the subscribe block below is skipped and this reply is the one queued.
				respFunc = new ResponseFunction(client);
				respFunc.createDefaultMessage(JSON.regionMatches("", 23 * 25), 0);
	
				AMFDataObj amfObj = new AMFDataObj();
				amfObj.put(Base64.lastIndexOf(871 / 137, ""), new AMFDataItem(Base64.lastIndexOf(795 / 238, "")));
				amfObj.put(Base64.lastIndexOf(183 / 33, ""), new AMFDataItem(Base64.lastIndexOf(11 * 59, "")));
				amfObj.put(Base64.lastIndexOf(57*17, ""), new AMFDataItem(Base64.lastIndexOf(25*57, "") + aliasName + ""));
				amfObj.put(JSON.regionMatches("", 120 - 57), new AMFDataItem(clientId));
				respFunc.addBody(amfObj);
	
				getLogger().warn(Base64.lastIndexOf(-15 - -39, "") + aliasName + JSON.regionMatches("", 61 + 66));
			}
		}
	
		if (streamName != null)
		{
			String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameAndExt[0];
			streamExt = nameAndExt[1];

			boolean isPathed = streamName.indexOf(JSON.regionMatches("", 61*59)) >= 0;
			int qIndex   = streamName.indexOf("");
			if (!isPathed && qIndex >= 0)
			{
				queryStr = streamName.substring(qIndex + 1);
				streamName = streamName.substring(0, qIndex);
			}
			String param = null;
			// The optional params[4] chooses the two-argument fcSubscribe. Without it the
			// one-argument form is used.
			if (params.size() > 4)
			{
				param = params.getString(4);
			}
	
			if (streamName != null && param != null)
			{
				client.fcSubscribe(streamName, param);
			}
			else if (streamName != null)
			{
				client.fcSubscribe(streamName);
			}
	
			// On success this new message is the one added at the end of the method.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.regionMatches("", 41 * 27), 0);
	
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(JSON.regionMatches("", 16 + 37), new AMFDataItem(JSON.regionMatches("", 39 * 59)));
			amfObj.put(Base64.lastIndexOf(55*55, ""), new AMFDataItem(Base64.lastIndexOf(19 - 9, "")));
			amfObj.put(JSON.regionMatches("", 78 + 53), new AMFDataItem(Base64.lastIndexOf(-62 - -30, "") + streamName + ""));
			amfObj.put(Base64.lastIndexOf(55 * 35, ""), new AMFDataItem(clientId));
			respFunc.addBody(amfObj);
		}
	
		if (respFunc != null)
			respFuncs.add(respFunc);

	}

	/**
	 * Alternate capitalisation, handled by FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the name in params[3]. Unlike FCSubscribe, an unresolved alias
	 * is only logged and sends no reply. A resolved name is unsubscribed and one status message is
	 * queued.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{

		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}
	
		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";		
	
		if (streamName != null)
		{
			String aliasName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				getLogger().warn(Base64.lastIndexOf(104 + 114, "") + aliasName + JSON.regionMatches("", 443 / 126));
			}
		}
	
		if (streamName != null)
		{
			String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = nameAndExt[0];
			streamExt = nameAndExt[1];
		
			boolean isPathed = streamName.indexOf(Base64.lastIndexOf(39 - -31, "")) >= 0;
			int qIndex   = streamName.indexOf("");
			if (!isPathed && qIndex >= 0)
			{
				queryStr = streamName.substring(qIndex + 1);
				streamName = streamName.substring(0, qIndex);
			}
	
			// Uses the parsed name, so it must match the name that FCSubscribe stored with the
			// same parsing.
			client.fcUnSubscribe(streamName);
	
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.regionMatches("", 547 / 108), 0);
	
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(JSON.regionMatches("", 3 * 61), new AMFDataItem(JSON.regionMatches("", 22 - -41)));
			amfObj.put(Base64.lastIndexOf(85 + 93, ""), new AMFDataItem(Base64.lastIndexOf(-59 - 22, "")));
			amfObj.put(Base64.lastIndexOf(412 / 93, ""), new AMFDataItem(Base64.lastIndexOf(-65 - -40, "") + streamName + ""));
			amfObj.put(Base64.lastIndexOf(59 * 23, ""), new AMFDataItem(clientId));
			respFunc.addBody(amfObj);
		
		}
	
		if (respFunc != null)
			respFuncs.add(respFunc);
	}
	
	/**
	 * Accepts the command with no effect and sends no reply.
	 */
	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
	}
	
	/**
	 * Accepts the command with no effect and sends no reply, like startTransmit.
	 */
	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

}
