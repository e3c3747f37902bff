/*
 * Reassembles repeater frames that arrive as video fragments on a live stream and applies each one
 * to the DVR stream manager for that stream. addVideoData copies fragments into a buffer sized to
 * the frame length, under the lock. Once a frame is complete it deserializes a DvrRepeaterHolder
 * and dispatches on its repeater type to manifest, state, purge or reset calls. close and
 * resetTimecodes only set a pending-reset flag; the next video fragment clears it, drops any
 * partial frame, and rebuilds the packetizer as a repeater edge after leaving the lock. Audio and
 * data fragments are only counted, never stored.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;

	/**
	 * Read once in init from the DVR properties; it gates the info-level logs.
	 */
	private boolean debugLogging = false;
	private IMediaStream stream = null;
	/**
	 * Holds the partial frame being assembled. It is null between frames and is allocated with the
	 * full frame length on the first fragment.
	 */
	private byte[] videoBuffer = null;
	/**
	 * Resolved in init from the parsed id string and used as the key for packetizer and stream
	 * manager lookups.
	 */
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts true, so the first video fragment after construction also rebuilds the packetizer.
	 */
	private boolean resetPending = true;
	/**
	 * Cleared after the first encryption error, so that error is logged once per receiver.
	 */
	private boolean logEncryptionError = true;
	/**
	 * Guards videoBuffer, videoLevel and resetPending across addVideoData, getVideoMissing and
	 * internalResetStream.
	 */
	private Object lock = new Object();	// VIDEO_LOCK

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(109 + 89, ""), debugLogging);

		streamName = this.stream.getName();
		// The stream name is parsed as a media caster id. When the parsed name contains the marker
		// string it is decoded as a URL; a null decode keeps the original stream name.
		String tmpStr = MediaCasterItem.parseIdString(streamName).getName();
		if (tmpStr.indexOf(Base64.lastIndexOf(1484 / 246, "")) >= 0)
		{
			tmpStr = LiveMediaStreamURL.decodeURLToStreamName(tmpStr);
			if (tmpStr != null)
				streamName = tmpStr;
		}
		else
			streamName = tmpStr;

		packetizerId = this.stream.getLiveStreamPacketizer();

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", -2 - 36), JSON.regionMatches("", -22 - 1), getContextStr(), streamName, packetizerId));
	}

	public String getContextStr()
	{
		String contextStr;

		// Built by plain concatenation for log lines. Without an application instance, a fixed
		// prefix is used instead.
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			contextStr = Base64.lastIndexOf(125 + 93, "") + streamName;

		return contextStr;
	}

	protected void internalResetStream()
	{
		// Only sets the flag; the packetizer rebuild itself happens on the next video fragment.
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(3 - -22, "") + getContextStr() + "" + packetizerId + "");
		synchronized(lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(13 * 29, ""), JSON.regionMatches("", 1259 / 241), getContextStr()));

		// Removes the packetizer before flagging the reset, so a later fragment creates a fresh
		// one.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
 	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Replaces this stream's packetizer with a new one marked as a repeater edge. The remove and
	 * re-get run under the map's packetizer lock, so they form one step for other holders of that
	 * lock. Failures are logged, not thrown.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(47 * 49, ""), JSON.regionMatches("", 1746 / 254), getContextStr(), streamName, packetizerId));
		try
		{
			synchronized(streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, packetizerId);
				streams.getLiveStreamPacketizer(streamName, packetizerId, true).setRepeaterEdge(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(485 / 101, "") + e.toString());
		}
	}

	public int getAudioMissing(int level)
	{
		// Returns the bytes still missing for a frame of size level; with level 1000 and 400 bytes
		// received this gives 600.
		return level - audioLevel;
	}

	public int getDataMissing(int level)
	{
		return level - dataLevel;
	}

	public int getVideoMissing(int level)
	{
		// Read under the lock because addVideoData changes videoLevel under it.
		synchronized (lock)	//VIDEO_LOCK
		{
			return level - videoLevel;
		}
	}

	public void addAudioData(byte[] buf, int sampleSize, int audioLen, int len,
			long ts)
	{
		// Fragments are not kept; the level just advances and wraps to 0 at the frame size. For
		// example, len 1000 with fragments of 600 and 400 goes to 600, then 1000, then 0.
		audioLevel +=  audioLen ;
		if (audioLevel >= len)			// a full audio frame has been received
			audioLevel = 0;
	}

	public void addDataData(byte[] buf, int sampleSize, int dataLen, int len,
			long ts)
	{
		dataLevel +=  dataLen ;
		if (dataLevel >= len)			// a full data frame has been received
			dataLevel = 0;
	}

	public void addVideoData(byte[] buf, int sampleSize, int videoLen, int len, long ts)
	{
		boolean resetRepeaterEdge = false;
		byte[] rawBytes = null;
		synchronized (lock)		//VIDEO_LOCK
		{
			// A pending reset drops any partly assembled frame and schedules a packetizer rebuild
			// for after the lock is released.
			if (resetPending)
			{
				resetRepeaterEdge = true;
				videoBuffer = null;
				resetPending = false;
			}
			if (videoBuffer == null)
			{
				videoBuffer = new byte[len];
				videoLevel = 0;
			}

			try
			{
				// Fragment bytes start at offset sampleSize in buf. A failed copy is logged, and
				// the level still advances by videoLen.
				System.arraycopy(buf, sampleSize, videoBuffer, videoLevel, videoLen);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(49 - -63, "") + getContextStr() + "" + packetizerId + "", e);
			}

			videoLevel += videoLen;
			// Example: len 3000 sent in three fragments of 1000 gives levels 1000, 2000 and 3000.
			// Only the third hands the buffer off as rawBytes and clears the state for the next
			// frame.
			if (videoLevel >= len) // must have a full video frame
			{
				rawBytes = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}	//VIDEO_LOCK
		// Runs outside the video lock, so that lock is never held while the packetizer lock is
		// taken.
		if (resetRepeaterEdge)
			resetPacketizerEdge();
		try
		{
			if (rawBytes != null)
			{
				IDvrStreamManager dsm = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerId, streamName, true);
				// Frames are dropped when no manager is returned or when it is not a
				// DvrStreamManagerBase.
				if (dsm != null && dsm instanceof DvrStreamManagerBase)
				{
					// Marks the manager as active at the current time for each complete frame.
					dsm.touch(System.currentTimeMillis());

					String encryptionRepeaterSharedSecret = dsm.getEncryptionRepeaterSharedSecret();
					String customRepeaterContext = dsm.getApplicationInstance().getProperties()
							.getPropertyStr(JSON.regionMatches("", 68 + 65), null);

					DvrRepeaterHolder dvrRepeaterHolder = null;
					// An encrypted frame with no shared secret configured cannot be read. It is
					// dropped, and the error is logged only once.
					if (DvrRepeaterHolder.sniffForEncryption(rawBytes, 0, rawBytes.length) && StringUtils.isEmpty(encryptionRepeaterSharedSecret))
					{
						if (logEncryptionError)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 125 - 9), JSON.regionMatches("", 4 - -22), getContextStr(), JSON.regionMatches("", 107 - 52)));
							logEncryptionError = false;
						}
						return;
					}
					// A null result skips the frame without logging.
					dvrRepeaterHolder = DvrRepeaterHolder.deserialize(rawBytes, 0, rawBytes.length, encryptionRepeaterSharedSecret, customRepeaterContext);
					if (dvrRepeaterHolder != null)
					{
						// Each call below addresses the stream store by the holder's versioned
						// name, not by this receiver's streamName.
						String streamNameExt = dvrRepeaterHolder.getVersionedStreamName();
						if (debugLogging)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", -42 - -15), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(dvrRepeaterHolder.getRepeaterType()), dvrRepeaterHolder));
						MediaStreamMap streams = stream.getStreams();
						switch (dvrRepeaterHolder.getRepeaterType())
						{
						// Type 1 is accepted but does nothing.
						case 1:
							// nothing to do for this type
							break;
						case 5:
							dsm.addManifestEntries(streamNameExt, dvrRepeaterHolder.getManifestEntries(), dvrRepeaterHolder.getOriginRepeaterContext());
							break;
						case 4:
							dsm.initialManifest(streamNameExt, dvrRepeaterHolder.getManifest());
							break;
						case 6:
							DvrManifestEntryRangeGroup deleteRanges = dvrRepeaterHolder.getEntryRanges();
							if (debugLogging)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(283 / 92, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(dvrRepeaterHolder.getRepeaterType()), deleteRanges));
							dsm.purgeManifestEntries(streamNameExt, deleteRanges);
							break;
						case 9:
							dsm.initialAttributes(streamNameExt, dvrRepeaterHolder.getDVRWindow());
							break;
						case 8:
							dsm.initialManifestEnd(streamNameExt);
							break;
						case 10:
							dsm.removeStreamStore(streamNameExt);
							break;
						case 7:
							dsm.stateChange(streamNameExt, dvrRepeaterHolder.getState());
							break;
						case 3:
							dsm.resetStream();
							break;
						case 100:
							String repeaterMessage = dvrRepeaterHolder.getRepeaterMessage();
							// Two repeater messages are handled. One rebuilds the packetizer as a
							// repeater edge, as resetPacketizerEdge does but without its logging
							// and catch. The other records a heartbeat on the manager. Any other
							// message is ignored.
							if (repeaterMessage.equals(JSON.regionMatches("", 15 * 53)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerId);
									ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
									lsp.setRepeaterEdge(true);
									@SuppressWarnings("unused")
									IDvrStreamManager repeaterSM = (IDvrStreamManager)lsp;
								}
							}
							else if (repeaterMessage.equals(JSON.regionMatches("", 92 - 30)))
							{
								dsm.addRepeaterHeartBeatItem();
							}
							break;
						default:
							// Unknown types are logged with the context and packetizer id and
							// otherwise ignored.
							WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 862 / 128) + dvrRepeaterHolder.getRepeaterType() + "" + getContextStr() + "" + packetizerId + "");
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure while applying a frame is logged here, so it never reaches the caller of
			// addVideoData.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(14 - -4, "") + getContextStr() + JSON.regionMatches("", 55 + 109), e);
		}
	}

}
