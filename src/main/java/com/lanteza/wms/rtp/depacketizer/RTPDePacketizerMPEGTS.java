/*
 * Turns an MPEG transport stream carried over RTP into audio and video packets for the stream's
 * tracks. handleRTPPacket strips an optional leading RTP header and hands the bytes to an
 * MPEG2MPTS decoder, which calls back patAvailable, pmtAvailable, videoAvailable and
 * audioAvailable on this instance. handleRTPPacketInner is a second parser that walks 188-byte
 * packets itself, using parsePAT and parsePMT to pick PIDs. Both routes feed PES data through
 * startAudioPes, writeAudioPayload and flushAudioPacket for audio, and startVideoPes,
 * writeVideoPayload and flushVideoPes for video, which share per-PES state in instance fields. A
 * PES must be started before its payload is written, and each flush resets that state for the next
 * PES. PTS and DTS are 33-bit values kept in rollover counters and can be anchored to the system
 * clock first.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Implements the decoder listener so its callbacks land here. Selection state, timing counters and
 * PES buffers are all instance fields, so every call made on one instance, for whatever track,
 * shares them.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Published defaults for the options read in applyContextSettings; each matches the initial
	 * value given to the corresponding instance field further down.
	 */
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	
	/**
	 * Prefix placed before every log line; it stays null until a current track exists and is then
	 * built once.
	 */
	private String logPrefix = null;
	/**
	 * Builds the prefix from the current track's application name, application instance name and
	 * stream name plus a trailing helper string, and caches it. Before any track is set it returns
	 * an empty string without caching, so a later call can still build the full prefix once
	 * handleTransportStreamBlock has recorded a track.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null)
		{
			if (currentTrack == null)
				return "";
			logPrefix = "" + currentTrack.getStream().getAppName() + "" + currentTrack.getStream().getAppInstanceName() + "" + currentTrack.getStream().getStreamName() + JSON.regionMatches("", 102 + 10);
		}
		return logPrefix;
	}

	/**
	 * Splits the message on a separator read from a system property and logs each piece as its own
	 * line, so every line of a multi-line message carries the stream prefix.
	 */
	@Override
	public void logFatal(String s) 
	{
		String[] astring = s.split(System.getProperty(Base64.lastIndexOf(33 + 115, "")));
		for (String st : astring)
			WMSLoggerFactory.getLogger(null).fatal(getLogPrefix()+st);
	}

	/**
	 * Delegates to the shared throttle; callers test it before warning about bad input so a stream
	 * of damaged packets produces only limited log output.
	 */
	@Override
	public boolean logThrottleDoLog() 
	{
		return loggingThrottle.doLog();
	}
	
	/**
	 * Same line splitting as logFatal, at error level.
	 */
	@Override
	public void logError(String s) 
	{
		String[] astring = s.split(System.getProperty(Base64.lastIndexOf(1027 / 196, "")));
		for (String st : astring)
			WMSLoggerFactory.getLogger(null).error(getLogPrefix()+st);
	}

	/**
	 * The exception is attached only to the last piece, so its stack trace is printed once, after
	 * the whole message has been logged.
	 */
	@Override
	public void logError(String s, Exception e) 
	{
		String[] astring = s.split(System.getProperty(Base64.lastIndexOf(15 + 93, "")));
		for (int i = 0; i < astring.length; i++)
		{
			if (i == (astring.length-1))
				WMSLoggerFactory.getLogger(null).error(getLogPrefix()+astring[i], e);
			else
				WMSLoggerFactory.getLogger(null).error(getLogPrefix()+astring[i]);
		}
	}

	/**
	 * Warn, info and debug variants below split and prefix messages in the same way as logFatal.
	 */
	@Override
	public void logWarn(String s) 
	{
		String[] astring = s.split(System.getProperty(Base64.lastIndexOf(70 + 31, "")));
		for (String st : astring)
			WMSLoggerFactory.getLogger(null).warn(getLogPrefix()+st);
	}

	@Override
	public void logInfo(String s) 
	{
		String[] astring = s.split(System.getProperty(JSON.regionMatches("", 23 * 19)));
		for (String st : astring)
			WMSLoggerFactory.getLogger(null).info(getLogPrefix()+st);
	}

	@Override
	public void logDebug(String s) 
	{
		String[] astring = s.split(System.getProperty(Base64.lastIndexOf(125 / 32, "")));
		for (String st : astring)
			WMSLoggerFactory.getLogger(null).debug(getLogPrefix()+st);
	}

	/**
	 * Chooses one program from a new PAT and tells the decoder to follow its PMT, or stops
	 * everything when no program qualifies any more.
	 */
	@Override
	public void patAvailable(ProgramAssociationTable table)
	{
		logInfo(Base64.lastIndexOf(61 - 37, ""));
		logInfo(table.toString());
		ProgramAssociationTable.ProgramEntry selectedProgram = null;
		for (ProgramAssociationTable.ProgramEntry program : table.programs.values())
		{
			// Program number 0 is skipped; parsePAT treats its PID as the network PID rather than
			// a program map.
			if (program.programNo == 0)
				continue;
			// A negative requestedProgramId accepts the first nonzero program in the table's
			// iteration order; otherwise only an exact program number match is taken, and every
			// program passed over is logged.
			if (requestedProgramId < 0 || program.programNo == requestedProgramId)
			{
				selectedProgram = program;
				break;
			}
			logInfo(Base64.lastIndexOf(-61 - -29, "") + program.programNo + JSON.regionMatches("", 55 - 56) + requestedProgramId);
		}
		// Nothing matched while a program was active: its PMT, the selected audio and video
		// streams and all tracked SCTE PIDs are stopped, and the audio and video PIDs return to
		// -1; activeProgram itself keeps its value.
		if (selectedProgram == null && activeProgram != null)
		{
			logInfo(Base64.lastIndexOf(77 + 124, ""));
			mpegTransport.stopStreamPMT(activeProgram);
			if (videoPid != -1)
			{
				mpegTransport.stopStream(videoPid);
				videoPid = -1;
			}
			if (audioPid != -1)
			{
				mpegTransport.stopStream(audioPid);
				audioPid = -1;
			}
			if (sctePidDescriptors.size() != 0)
			{
				for (Integer pid : sctePidDescriptors.keySet())
					mpegTransport.stopStream(pid);
			}
		}
		else
		{
			// When a program was selected, the previous PMT is stopped only if it differs from the
			// new choice; startStreamPMT is then called for the selected program, which becomes
			// activeProgram.
			if (activeProgram != null && !activeProgram.equals(selectedProgram))
				mpegTransport.stopStreamPMT(activeProgram);
			if (selectedProgram != null)
			{
				mpegTransport.startStreamPMT(selectedProgram);
				activeProgram = selectedProgram;
			}
		}
	}

	/**
	 * Picks one video and one audio elementary stream from the program map and starts them in the
	 * decoder, creating the RTP tracks on first selection. Streams are visited in the table's
	 * order; the first acceptable video and the first acceptable audio win, and later entries of
	 * the same kind are not considered. SCTE-related descriptors are gathered per PID only when
	 * SCTE35 is enabled and registered. After the loop, streams missing from this table are
	 * stopped and the SCTE PID map is made to match it.
	 */
	@Override
	public void pmtAvailable(ProgramMapTable table)
	{
		logInfo(JSON.regionMatches("", -16 - -14));
		logInfo(table.toString());
		boolean cueiRegistered = false;
		Map<Integer, ArrayList<Descriptor>> scteDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		// Registration descriptors are looked up under key 5 and cast to RegistrationDescriptor;
		// cueiRegistered becomes true if any of them carries the format identifier compared below.
		if (scte35Enabled & table.programDescriptors.size() > 0)
		{
			List<Descriptor> registrations = table.programDescriptors.get(5);
			if (registrations != null)
			{
				for (Descriptor descriptor : registrations)
					cueiRegistered |= ((RegistrationDescriptor)descriptor).formatIdentifier == 1129661769;
			}
			if (cueiRegistered)
				logInfo(JSON.regionMatches("", 454 / 137));
		}
		// The PCR PID is handed to the decoder each time a PMT arrives, so a changed value in a
		// new table takes effect at once.
		mpegTransport.setPCRPid(table.PCR_PID);
		boolean audioFound = false;
		boolean videoFound = false;
		// SCTE descriptors are only collected when registered in the program descriptors
		boolean skipScte = !(scte35Enabled && cueiRegistered);
		for (ProgramMapTable.StreamInfo info : table.streams.values())
		{
			// A video stream type whose codec lookup returns -1 is not accepted here and falls
			// through to the audio and SCTE checks for the same entry.
			if (info.isVideoStreamType() && !videoFound)
			{
				int codecId = streamTypeToVideoCodec(info.streamType);
				if (codecId >= 0)
				{
					// With a requested video PID, every other video PID is logged and skipped and
					// the loop goes on looking, so the wanted PID can appear anywhere in the
					// table.
					if (requestedVideoPid != -1 && info.PID != requestedVideoPid)
					{
						logInfo(String.format(JSON.regionMatches("", 7 * 45), Integer.valueOf(info.PID), Integer.valueOf(requestedVideoPid)));
						continue;
					}
					// A different PID than the one already running: the old decoder stream is
					// stopped, the new PID started and videoPid moves to it, while the video track
					// created earlier stays in use.
					if (videoPid >= 0 && videoPid != info.PID)
					{
						if (videoPid >= 0)
							mpegTransport.stopStream(videoPid);
						mpegTransport.startStreamVideo(info.PID, videoCodecId);
						logInfo(Base64.lastIndexOf(61 * 35, "") + Integer.toHexString(requestedProgramId) + JSON.regionMatches("", 23 * 21) + Integer.toHexString(info.PID) + JSON.regionMatches("", 29 * 63) + (requestedVideoPid >= 0 ? Base64.lastIndexOf(108 - 22, "") + Integer.toHexString(requestedVideoPid) : Base64.lastIndexOf(61 * 37, "")) + Base64.lastIndexOf(-58 - -32, "") + FLVUtils.videoCodecToString(codecId) + "" + info.streamType);
						currentTrack.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = info.PID;
					}
					else if (videoPid == -1)
					{
						// First video selection: the codec is recorded, a track of type 9 is
						// created and attached to the stream, the codec is set on the track and on
						// videoPacket, and every track-info entry of the stream's track named by
						// the helper string is copied so codec configuration found there is
						// reused. The decoder stream is started only after the track exists, so
						// the first payload already has somewhere to go.
						logInfo(Base64.lastIndexOf(109 - 38, "") + Integer.toHexString(requestedProgramId) + JSON.regionMatches("", 76 + 93) + Integer.toHexString(info.PID) + JSON.regionMatches("", -22 - 26) + (requestedVideoPid >= 0 ? Base64.lastIndexOf(991 / 145, "") + Integer.toHexString(requestedVideoPid) : Base64.lastIndexOf(-50 - 5, "")) + Base64.lastIndexOf(165 / 31, "") + FLVUtils.videoCodecToString(codecId) + "" + info.streamType);
						videoCodecId = codecId;
						currentTrack.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = info.PID;
						videoTrack = new RTPTrack(JSON.regionMatches("", 60 - 11));
						currentTrack.getStream().addTrackInternal(videoTrack);
						videoTrack.setStream(currentTrack.getStream());
						videoTrack.setTrackType(9);
						setVideoCodecId(currentTrack, videoCodecId);
						videoPacket.setCodec(videoCodecId);
						RTPTrack canonical = currentTrack.getStream().getTrack(Base64.lastIndexOf(2 + 54, ""));
						if (canonical != null)
						{
							for (String key : canonical.getTrackInfoKeys())
							{
								String value = canonical.getTrackInfo(key);
								videoTrack.addTrackInfo(key, value);
							}
							videoTrack.extractCodecConfigFromTrackInfo();
						}
						mpegTransport.startStreamVideo(info.PID, videoCodecId);
					}
					// The entry counts as found even when an existing PID was kept, so no later
					// video entry of this table replaces it.
					videoFound = true;
					continue;
				}
			}
			if (info.isAudioStreamType() && !audioFound)
			{
				int codecId = streamTypeToAudioCodec(info.streamType);
				if (codecId >= 0)
				{
					// Languages come from descriptors under key 10. langStr joins every code for
					// the log line; languageMatched is set when any code equals
					// requestedAudioLanguage ignoring case, or, with no language requested, as
					// soon as one code exists.
					boolean languageMatched = false;
					String langStr = null;
					List<Descriptor> languages = info.descriptors.get(10);
					if (languages != null)
					{
						for (Descriptor descriptor : languages)
						{
							for (LanguageDescriptor.LanguageCode code : ((LanguageDescriptor)descriptor).codes.values())
							{
								if (langStr == null)
									langStr = code.code;
								else
									langStr = langStr + "" + code.code;
								if (requestedAudioLanguage != null && !code.code.toLowerCase().equals(requestedAudioLanguage.toLowerCase()))
									continue;
								languageMatched = true;
							}
						}
					}
					if (languages == null || langStr == null)
						langStr = JSON.regionMatches("", 46 + 99);
					// Filters run in this order: requested language, requested PID, then the AC3
					// gate. A stream failing any of them is logged and skipped with audioFound
					// still false, so a later audio entry can still be chosen.
					if (requestedAudioLanguage != null && !languageMatched)
					{
						logInfo(JSON.regionMatches("", 755 / 176) + info.PID + Base64.lastIndexOf(262 / 40, "") + requestedAudioLanguage);
						continue;
					}
					if (requestedAudioPid != -1 && requestedAudioPid != info.PID)
					{
						logInfo(JSON.regionMatches("", 101 - 72) + info.PID + Base64.lastIndexOf(402 / 97, "") + requestedAudioPid);
						continue;
					}
					// Codec id 1 is the one decoded with AC3Utils in flushAudioPacket; such a
					// stream is only taken when importAc3 is set.
					if (codecId == 1 && !importAc3)
					{
						logInfo(JSON.regionMatches("", 43 * 13) + info.PID + Base64.lastIndexOf(66 + 75, ""));
						continue;
					}
					// Switching audio PIDs mirrors the video case: the old stream stops, the new
					// one starts and the existing audio track is kept.
					if (audioPid >= 0 && audioPid != info.PID)
					{
						if (audioPid >= 0)
							mpegTransport.stopStream(audioPid);
						mpegTransport.startStreamAudio(info.PID, audioCodecId);
						logInfo(Base64.lastIndexOf(554 / 124, "") + Integer.toHexString(activeProgram.programNo) + Base64.lastIndexOf(170 / 41, "") + Integer.toHexString(info.PID) + Base64.lastIndexOf(471 / 75, "") + (requestedAudioPid >= 0 ? JSON.regionMatches("", 31 * 3) + Integer.toHexString(requestedAudioPid) : requestedAudioLanguage != null ? JSON.regionMatches("", 97 + 27) + requestedAudioLanguage : JSON.regionMatches("", 11 * 53)) + Base64.lastIndexOf(11 - -36, "") + FLVUtils.audioCodecToString(codecId) + "" + info.streamType + Base64.lastIndexOf(30 + 115, "") + langStr);
						currentTrack.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = info.PID;
					}
					else if (audioPid == -1)
					{
						// First audio selection mirrors the video case, using track type 8,
						// audioPacket and the stream's track named by a different helper string.
						logInfo(JSON.regionMatches("", 59 - -51) + Integer.toHexString(activeProgram.programNo) + JSON.regionMatches("", 3 * 19) + Integer.toHexString(info.PID) + Base64.lastIndexOf(-46 - -28, "") + (requestedAudioPid >= 0 ? Base64.lastIndexOf(29 * 25, "") + Integer.toHexString(requestedAudioPid) : requestedAudioLanguage != null ? Base64.lastIndexOf(55 + 10, "") + requestedAudioLanguage : JSON.regionMatches("", -59 - -1)) + JSON.regionMatches("", 1201 / 206) + FLVUtils.audioCodecToString(codecId) + "" + info.streamType + JSON.regionMatches("", 52 - 8) + langStr);
						audioCodecId = codecId;
						currentTrack.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = info.PID;
						audioTrack = new RTPTrack(JSON.regionMatches("", -45 - -6));
						currentTrack.getStream().addTrackInternal(audioTrack);
						audioTrack.setStream(currentTrack.getStream());
						audioTrack.setTrackType(8);
						setAudioCodecId(currentTrack, audioCodecId);
						audioPacket.setCodec(audioCodecId);
						RTPTrack canonical = currentTrack.getStream().getTrack(JSON.regionMatches("", 23 + 114));
						if (canonical != null)
						{
							for (String key : canonical.getTrackInfoKeys())
							{
								String value = canonical.getTrackInfo(key);
								audioTrack.addTrackInfo(key, value);
							}
							audioTrack.extractCodecConfigFromTrackInfo();
						}
						mpegTransport.startStreamAudio(info.PID, audioCodecId);
					}
					audioFound = true;
					continue;
				}
			}
			// A PID can collect descriptors under both tags 138 and 82; any PID that collected at
			// least one is started as an SCTE stream. Each tag 138 descriptor is also logged on
			// its own line.
			if (!skipScte)
			{
				if (info.descriptors.containsKey(138))
				{
					for (Descriptor descriptor : info.descriptors.get(138))
					{
						ArrayList<Descriptor> descriptors = scteDescriptors.get(info.PID);
						if (descriptors == null)
							descriptors = new ArrayList<Descriptor>();
						descriptors.add(descriptor);
						scteDescriptors.put(info.PID, descriptors);
						logInfo(JSON.regionMatches("", 291 / 43) + info.PID);
					}
				}
				if (info.descriptors.containsKey(82))
				{
					for (Descriptor descriptor : info.descriptors.get(82))
					{
						ArrayList<Descriptor> descriptors = scteDescriptors.get(info.PID);
						if (descriptors == null)
							descriptors = new ArrayList<Descriptor>();
						descriptors.add(descriptor);
						scteDescriptors.put(info.PID, descriptors);
					}
				}
				if (scteDescriptors.containsKey(info.PID))
					mpegTransport.startStreamSCTE(info.PID);
			}
			// The early exit applies only when SCTE scanning is off; with scanning on, every entry
			// must be visited so all descriptors are collected.
			if (videoFound && audioFound && skipScte)
				break;
		}
		// The previously selected video stream is absent from this PMT, so it is stopped and the
		// PID cleared; videoTrack is left in place for a later selection.
		if (!videoFound && videoPid != -1)
		{
			logInfo(JSON.regionMatches("", 42 + 88) + videoPid + Base64.lastIndexOf(-28 + 53, ""));
			mpegTransport.stopStream(videoPid);
			videoPid = -1;
		}
		if (!audioFound && audioPid != -1)
		{
			logInfo(JSON.regionMatches("", 1654 / 244) + audioPid + JSON.regionMatches("", 74 + 38));
			mpegTransport.stopStream(audioPid);
			audioPid = -1;
		}
		// putAll adds or replaces this table's PIDs first, then the iterator stops and removes
		// every PID the new table no longer carries. Example: a tracked map {500, 501} and a new
		// table with {501, 502} leave {501, 502}, with 500 stopped.
		if (scteDescriptors.size() > 0)
		{
			sctePidDescriptors.putAll(scteDescriptors);
			Iterator<Integer> iterator = sctePidDescriptors.keySet().iterator();
			while (iterator.hasNext())
			{
				int pid = iterator.next();
				if (!scteDescriptors.containsKey(pid))
				{
					mpegTransport.stopStream(pid);
					iterator.remove();
				}
			}
		}
		else if (sctePidDescriptors.size() > 0)
		{
			// No SCTE descriptors in this table: every tracked SCTE PID is stopped and forgotten.
			Iterator<Integer> iterator = sctePidDescriptors.keySet().iterator();
			while (iterator.hasNext())
			{
				int pid = iterator.next();
				mpegTransport.stopStream(pid);
				iterator.remove();
			}
		}
	}

	/**
	 * Splice information tables are only logged; no cue is acted on in this class.
	 */
	@Override
	public void sitAvailable(SpliceInformationTable table)
	{
		logInfo(Base64.lastIndexOf(-60 + 95, "") + table.toString());
	}

	/**
	 * Adaptation fields are ignored here; frame timing comes solely from PES timestamps.
	 */
	@Override
	public void adaptationFieldAvailable(AdaptationField field)
	{
	}

	/**
	 * Receives one transport packet's video payload from the decoder. header is non-null only on
	 * the packet that opens a PES and then carries its length and timestamps. The payload is read
	 * into a new array and routed by alignment mode with the same three-way logic as the video
	 * branch of handleRTPPacketInner.
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader header)
	{
		// While system-time mapping is on and not yet anchored, packets are dropped until a PES
		// header passes mapToSystemTime; continuation packets, which have a null header, are
		// always dropped in that state.
		if (mapTimeToSystemTime && !systemTimeMapped && (header == null || !mapToSystemTime(header.PTS, header.DTS)))
			return;
		byte[] payload = new byte[len];
		packet.payloadRead(payload, 0, len);
		// currentPts keeps the latest PTS seen, so comparing it with lastFramePts detects a PES
		// that repeats the PTS of the frame already running.
		if (header != null && header.PTS >= 0L)
			currentPts = header.PTS;
		// Aligned mode treats each PES as a frame. A PES with the same PTS as the running frame
		// extends it, adding its length to the expected size; with the default maximum of 30, up
		// to 31 such extensions in a row are merged because the count starts at 0. Otherwise the
		// running frame is flushed and a new one started.
		if (videoAligned)
		{
			if (header != null)
			{
				if (videoExtensionCount <= maxVideoExtensionCount && lastFramePts == currentPts)
				{
					if (hasPendingVideoFrame)
						addVideoBytes(currentTrack, header.length);
					videoExtensionCount++;
				}
				else
				{
					if (hasPendingVideoFrame)
						flushVideoPes(currentTrack);
					startVideoPes(currentTrack, header.length, header.PTS, header.DTS);
					hasPendingVideoFrame = true;
					lastFramePts = currentPts;
					videoExtensionCount = 0;
				}
			}
			writeVideoPayload(currentTrack, packet.continuityCounter, payload, 0, len);
		}
		else if (pendingVideoBuffer != null)
		{
			// Unaligned mode, second step: a new PES is pending, so this payload is appended. Once
			// two payloads are held, the bytes are searched for the first 00 00 01 so the frame
			// boundary falls on a start code rather than on the PES boundary.
			System.arraycopy(payload, 0, pendingVideoBuffer, pendingVideoFill, len);
			pendingVideoFill += len;
			pendingVideoChunks++;
			if (pendingVideoChunks >= 2)
			{
				int ix = 0;
				while (ix < pendingVideoFill - 2)
				{
					// Any of the three bytes differing means no start code at ix, and the scan
					// moves on one byte.
					if (pendingVideoBuffer[ix+0] != 0 || pendingVideoBuffer[ix+1] != 0 || pendingVideoBuffer[ix+2] != 1)
					{
						ix++;
						continue;
					}
					// Example: bytes 00 00 00 01 at positions 10 to 13 first match at ix 11, and
					// the extra zero moves the cut to 10.
					if (ix > 0 && pendingVideoBuffer[ix-1] == 0)	// 4 byte leadin
						ix--;
					// Bytes before the start code complete the running frame, which is flushed
					// before the new frame begins with expected length 0, so no size check, and
					// the PTS and DTS saved from the pending header.
					if (ix > 0 && hasPendingVideoFrame)
						writeVideoPayload(currentTrack, -1, pendingVideoBuffer, 0, ix);
					if (hasPendingVideoFrame)
						flushVideoPes(currentTrack);
					startVideoPes(currentTrack, 0, pendingVideoPts, pendingVideoDts);
					hasPendingVideoFrame = true;
					writeVideoPayload(currentTrack, -1, pendingVideoBuffer, ix, pendingVideoFill - ix);
					break;
				}
				// Pending state is cleared whether or not a start code was found; without one, the
				// buffered bytes are not passed on.
				pendingVideoBuffer = null;
				pendingVideoChunks = 0;
				pendingVideoFill = 0;
				return;
			}
		}
		else
		{
			// Unaligned mode, first step: a PES with a new PTS is not started yet. Its header
			// values are saved and its first payload is copied into a fresh 1024-byte pending
			// buffer until the next payload arrives for the start-code search.
			if (header != null)
			{
				if (videoExtensionCount <= maxVideoExtensionCount && lastFramePts == currentPts)
				{
					if (hasPendingVideoFrame)
						addVideoBytes(currentTrack, 0);
					videoExtensionCount++;
				}
				else
				{
					pendingVideoHeaderLength = header.length;
					pendingVideoPts = header.PTS;
					pendingVideoDts = header.DTS;
					pendingVideoBuffer = new byte[1024];
					pendingVideoChunks = 0;
					pendingVideoFill = 0;
					System.arraycopy(payload, 0, pendingVideoBuffer, pendingVideoFill, len);
					pendingVideoFill += len;
					pendingVideoChunks++;
					lastFramePts = currentPts;
					videoExtensionCount = 0;
				}
			}
			// Continuation payloads and same-PTS extensions go straight to the running frame when
			// no new PES is pending.
			if (pendingVideoBuffer == null)
				writeVideoPayload(currentTrack, -1, payload, 0, len);
		}
	}

	/**
	 * A PES header always closes the previous audio PES and opens a new one sized and timed from
	 * that header. Every payload, including the one in the header packet, then goes through
	 * writeAudioPayload along with its continuity counter for gap detection.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader header)
	{
		if (mapTimeToSystemTime && !systemTimeMapped && (header == null || !mapToSystemTime(header.PTS, header.DTS)))
			return;
		if (header != null)
		{
			flushAudioPacket(currentTrack);
			startAudioPes(currentTrack, header.length, header.PTS, header.DTS);
		}
		byte[] payload = new byte[len];
		packet.payloadRead(payload, 0, len);
		writeAudioPayload(currentTrack, packet.continuityCounter, payload, 0, len);
	}

	/**
	 * Records rtpTrack as currentTrack for the callbacks this block triggers, creates the decoder
	 * on first use with this instance as listener and PAT parsing started, then feeds it the
	 * block. Parse failures are logged through the throttle and swallowed, so one damaged block
	 * does not stop later ones.
	 */
	protected void handleTransportStreamBlock(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] bytes, int pos, int len)
	{
		currentTrack = rtpTrack;
		if (mpegTransport == null)
		{
			logInfo(JSON.regionMatches("", 15 * 49));
			mpegTransport = new MPEG2MPTS();
			mpegTransport.listen(this);
			mpegTransport.startStreamPAT();
		}
		try
		{
			mpegTransport.processNewBuffer(bytes, pos, len);
		}
		catch (IllegalArgumentException e)
		{
			if (logThrottleDoLog())
				logWarn(JSON.regionMatches("", 1306 / 205) + e.toString());
		}
		catch (IOException e)
		{
			if (logThrottleDoLog())
				logWarn(Base64.lastIndexOf(29 * 39, "") + e.toString());
		}
		catch (Exception e)
		{
			if (logThrottleDoLog())
				logError(Base64.lastIndexOf(23 - 16, "") + e.toString());
		}
	}

	// maps the 33 bit PTS/DTS onto the system clock if both are safely away from the rollover
	private final boolean mapToSystemTime(long headerPts, long headerDts)
	{
		// Anchors the 33-bit stream clock to wall time in 90 kHz ticks. khOffset is the system
		// tick count with its low 33 bits replaced by the stream timestamp, DTS when present, else
		// PTS. Example: if the system value's low bits are 5,000,000 and the DTS is 1,000,000,
		// khOffset is the system value minus 4,000,000, whose low 33 bits equal the DTS.
		boolean mapped = false;
		long sysOffset = System.currentTimeMillis() * 90L;
		long msOffset = sysOffset & SYSTEMTIME_ROLLOVERMASK;
		long tsOffset = headerDts >= 0L ? headerDts : headerPts;
		long khOffset = sysOffset + (tsOffset - msOffset);
		long hOffset16ms = khOffset & SYSTEMTIME_ROLLOVERMASK;
		// The window in milliseconds becomes ticks, so 2000 ms gives 180,000. Mapping is accepted
		// only when the stream timestamp, the combined value's low bits and the system value's low
		// bits all lie at least that far from both 0 and the 33-bit maximum; otherwise false is
		// returned and the calling callback drops the packet.
		long mOffset16ms = systemTimeWindow * 90L;
		if (tsOffset >= 0L && tsOffset >= mOffset16ms && tsOffset <= (SYSTEMTIME_ROLLOVERMASK - mOffset16ms) && hOffset16ms >= mOffset16ms && hOffset16ms <= (SYSTEMTIME_ROLLOVERMASK - mOffset16ms) && msOffset >= mOffset16ms && msOffset <= (SYSTEMTIME_ROLLOVERMASK - mOffset16ms))
		{
			systemTimeMapped = true;
			mapped = true;
			// Bits 33 to 43 of khOffset are passed as high bits to all five rollover counters, and
			// systemTimeMapped stops further attempts.
			long hOffsetMask = khOffset & SYSTEMTIME_HIGHMASK;
			logInfo(JSON.regionMatches("", -13 - -41) + Long.toHexString(hOffsetMask));
			audioRolloverTimecode.setHighBits(hOffsetMask);
			videoRolloverTimecode.setHighBits(hOffsetMask);
			ptsRolloverTimecode.setHighBits(hOffsetMask);
			dtsRolloverTimecode.setHighBits(hOffsetMask);
			rolloverTimecode.setHighBits(hOffsetMask);
		}
		return mapped;
	}

	//the mpeg2 transport stream decoder
	private MPEG2MPTS mpegTransport = null;
	/**
	 * Program currently followed; each new PAT selection is compared with it to decide whether the
	 * old PMT must be stopped.
	 */
	private ProgramAssociationTable.ProgramEntry activeProgram = null;

	//current track
	private RTPTrack currentTrack = null;
	
	/**
	 * SCTE PIDs started from the latest PMT together with their descriptors, kept in insertion
	 * order; pmtAvailable brings it in line with each new table.
	 */
	private Map<Integer, ArrayList<Descriptor>> sctePidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
	
	/**
	 * Default guard window in milliseconds for the system-time anchoring checks.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;
	/**
	 * All 33 bits of a PTS or DTS; also the range limit in the anchoring checks.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1FFFFFFFFL;
	/**
	 * Bits 33 to 43, the part of a system tick count kept above a 33-bit timestamp when anchoring.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L;

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Transport packet size; handleRTPPacketInner steps by it and takes the payload size as 188
	 * minus the bytes already read in the packet.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of a plain RTP header, matching the literal 12 that handleRTPPacket checks for a sync
	 * byte.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * First byte of every transport packet; handleRTPPacket and handleRTPPacketInner test for it.
	 */
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * Splice command types for the SCTE section parser; only splice insert is decoded, and any
	 * other type is logged and ends parsing of that section.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;
	
	/**
	 * Stream type values; the tables below map stream types to codec ids as rows of two ints,
	 * searched by streamTypeToVideoCodec and streamTypeToAudioCodec.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	public static final int STREAMTYPES_VIDEO[][] = {};

	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_PRIVATE_DATA = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x81;
	public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x87;

	public static final int STREAMTYPES_AUDIO[][] = {};

	/**
	 * RTP sequence tracker and RTCP event handler; startup gives the handler this instance as its
	 * timecode provider and registers it.
	 */
	private RTPSequence packetSequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * Time-sync id consulted by getAdjTimecode; -1 means no sync is in use.
	 */
	private long timeSyncId = -1;
	private long timeSyncStart = -1;
	private boolean ready = true;
	
	private int pendingCount = 0;
	/**
	 * PID named by program 0 in a PAT; handleRTPPacketInner only notes its packets in debug
	 * output.
	 */
	private int networkPid = -1;
	/**
	 * PMT PIDs collected by parsePAT; packets on these PIDs are parsed as program map sections.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Selected elementary PIDs, -1 when none; matched against each packet's PID in
	 * handleRTPPacketInner.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	
	/**
	 * Client filters from startup; -1 or null means no filter, in which case the first suitable
	 * stream is taken.
	 */
	private int requestedVideoPid = -1;
	private int requestedAudioPid = -1;
	private String requestedAudioLanguage = null;
	private int requestedProgramId = -1;
	
	private boolean debugPackets = false;
	private boolean verboseLogging = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * PTS of the frame last started and PTS from the latest PES header; equal values make a new
	 * PES extend the running frame.
	 */
	private long lastFramePts = -1;
	private long currentPts = -1;

	        //audio data if we're sending in raw frame form
	        private int audioCodecId = -1;
	        /**
	         * Payload size declared for the current audio PES and the bytes received so far; the
	         * PES is complete when they are equal.
	         */
	        private int expectedAudioSize = -1;
	        private int audioBytesReceived = 0;
	        /**
	         * Cleared in flushAudioPacket once the codec is not 10 or the audio track holds a
	         * codec config; aligned audio output waits for it.
	         */
	        private boolean awaitingCodecConfig = true;
			private RolloverLong audioRolloverTimecode = new RolloverLong(33);
			private RTPPacket audioPacket = new RTPPacket();
	        /**
	         * Header bytes still to strip from the front of a single-frame aligned PES: 7 for the
	         * fixed AAC header plus 2 when a CRC is present, possibly spread over several packets.
	         */
	        private int pendingHeaderBytes = 0;
	        /**
	         * Rate and channel indexes of the last AAC config produced; a frame with different
	         * values triggers a new config.
	         */
	        private int aacRateIndex = -1;
	        private int aacChannelIndex = -1;
	        private boolean sendCodecConfig = false;
	        /**
	         * 0 until the first frame of an aligned PES is examined; then 1 when the PES is larger
	         * than that frame and -1 otherwise.
	         */
	        private int alignmentState = 0;
	        private boolean audioAligned = false;
	        //video data if we're sending in raw frame form
	        private boolean videoAligned = false;
	        /**
	         * Number of same-PTS PES merged into the running frame; merging stops once it exceeds
	         * maxVideoExtensionCount.
	         */
	        private int videoExtensionCount = 0;
	        private int maxVideoExtensionCount = 30;
	        /**
	         * Set when the first frame starts; from then on every new frame first flushes the
	         * running one.
	         */
	        private boolean hasPendingVideoFrame = false;
	        /**
	         * Unaligned mode: the first bytes of a new PES, held until two payloads are present,
	         * with fill level, payload count and the timestamps saved from its header.
	         */
	        private byte[] pendingVideoBuffer = null;
	        private int pendingVideoFill = 0;
	        private int pendingVideoChunks = 0;
	        private long pendingVideoPts = 0L;
	        private long pendingVideoDts = 0L;
	        private int pendingVideoHeaderLength = 0;
	        /**
	         * Leftover tail followed by the current audio PES, for splitting into frames; null
	         * until a PES payload needs it.
	         */
	        private byte[] audioFrameBuffer = null;
	        /**
	         * Bytes after the last complete frame of the previous PES, placed at the front of the
	         * next frame buffer.
	         */
	        private byte[] audioLeftover = null;
	        /**
	         * Largest audio frame seen so far, used to bound how much tail is kept.
	         */
	        private int maxAudioFrameSize = -1;
	        private boolean loggedRtpHeader = false;

	        /**
	         * Next expected continuity counter, counted upward without wrapping and compared
	         * modulo 16; -1 before the first packet of a PES.
	         */
	        private int audioContinuityNext = -1;
	        private boolean audioContinuityOk = true;
	        private int videoContinuityNext = -1;
	        private boolean videoContinuityOk = true;
	        /**
	         * When set, a video frame whose packets showed a continuity gap is dropped at flush
	         * time.
	         */
	        private boolean dropIncompleteVideoFrames = true;
	        private boolean logIncompleteVideoFrames = false;
	        private int videoCodecId = -1;
	        /**
	         * Expected and received payload bytes for the running video frame; an expected value
	         * of 0 or less disables the size check.
	         */
	        private int expectedVideoLength = -1;
	        private int receivedVideoLength = 0;
	        /**
	         * Video frames are withheld until a codec config has been found and written.
	         */
	        private boolean needsCodecConfig = true;
			/**
			 * 33-bit rollover counters for frame time, PTS and DTS; hasPts and hasDts tell whether
			 * the running PES carried each value.
			 */
			private RolloverLong videoRolloverTimecode = new RolloverLong(33);
			private RolloverLong ptsRolloverTimecode = new RolloverLong(33);
	        private boolean hasPts = false;
			private RolloverLong dtsRolloverTimecode = new RolloverLong(33);
	        private boolean hasDts = false;
			private RTPPacket videoPacket = new RTPPacket();
	        private int fragmentCount = 0;
			private PendingFragment pendingFragment = new PendingFragment();
			private PacketFragment currentFragment = null;
	        private int tempChunkOffset = 0;
	        private boolean tempChunkReady = false;
	        private Set<Integer> loggedPids = new HashSet<Integer>();
	        private Set<Integer> loggedProgramPids = new HashSet<Integer>();
	        private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	        private int tempChunkBytes = 0;
	        private ITranscode transcoder = null;
	        private int lastStreamOffset = -1;
	        private int packetOffset = -1;
	        private byte[] packetBuffer = null;
	        private int packetBufferOffset = 0;
	        private long lastRtpTimecode = -1;
	        private long lastRtpTimestamp = -1;
	        /**
	         * B-frame smoothing for codecs 7 and 12: each frame is held as deferredVideoPacket
	         * until the next one is known, and deferredTimecode holds the largest timecode already
	         * written.
	         */
	        private boolean adjustBFrameTimecodes = false;
	        private RTPPacket deferredVideoPacket = null;
	        private long deferredTimecode = -1;
	        private boolean scte35Enabled = false;
	        private RolloverLong rolloverTimecode = new RolloverLong(33);
			private byte[] scratchBuffer = null;
			private int lastPid = -1;
			private int tempCounter = 0;
			private int scte35Pid = -1;
			private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
			private MP3HeaderData mp3Header = null;
			private byte[] mp3HeaderBytes = null;
			/**
			 * Partial PMT sections per packet PID and one partial PAT section, completed from
			 * following packets with the expected continuity counters.
			 */
			private Map<Integer, PMTHolder> partialPmts = new HashMap<Integer, PMTHolder>();
			private PATHolder partialPat = null;
			/**
			 * System-time anchoring switch, guard window in milliseconds, and whether the anchor
			 * is fixed; once fixed, the check is never repeated.
			 */
			private boolean mapTimeToSystemTime = false;
			private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
			private boolean systemTimeMapped = false;
			/**
			 * Static offset added to every PTS and DTS decoded by handleRTPPacketInner, shared by
			 * all instances.
			 */
			public static long debugTSOffset = 0;
			private boolean importAc3 = false;
			
			/**
			 * Prints and stores the offset; the change applies to every instance at once because
			 * the field is static.
			 */
			public static void setDebugTSOffset(long tsOffset)
			{
				System.out.println(JSON.regionMatches("", 1067 / 183)+tsOffset);
				debugTSOffset = tsOffset;
			}

    /**
     * Runs the base initialisation and adds a debug log line when debug logging is on.
     */
    @Override
    public void init(RTPContext context, RTPDePacketizerItem item)
    {
    	super.init(context, item);
        if(debugLog)
            WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 67 - 44));
    }
    
    /**
     * Applies settings twice: first from the depacketizer's own properties, then overridden by the
     * stream's context. If reading the stream context or any of its filters throws, the requested
     * PIDs, program and language are taken straight from the stream instead. It then sets default
     * packet types and codecs and wires the RTCP handler with this instance as timecode provider.
     */
    @Override
    public void startup(RTPTrack rtpTrack)
    {
		//setup from streamtrack settings
		RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
		depacketizerMPEGTSContext.loadSettings(properties);
		
		applyContextSettings(depacketizerMPEGTSContext);

		// enable SCTE35 detection (if configured)
		scte35Enabled = properties.getPropertyBoolean(Base64.lastIndexOf(45 * 27, ""), scte35Enabled);

		// setup from client settings
		RTPStream rtpStream = rtpTrack.getRTPStream();
		try
		{
			depacketizerMPEGTSContext = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();

			applyContextSettings(depacketizerMPEGTSContext);

			// Each filter receives the stream's own value as its argument; an exception on any of
			// these lines skips the rest and reads all four values from the stream in the catch
			// block.
			requestedAudioPid = depacketizerMPEGTSContext.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID()).intValue();
			requestedVideoPid = depacketizerMPEGTSContext.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID()).intValue();
			requestedProgramId = depacketizerMPEGTSContext.programIDFilter.get(rtpStream.getMPEGTSProgramID()).intValue();
			requestedAudioLanguage = depacketizerMPEGTSContext.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			if (rtpStream != null)
			{
				requestedAudioPid = rtpStream.getMPEGTSAudioPID();
				requestedVideoPid = rtpStream.getMPEGTSVideoPID();
				requestedProgramId = rtpStream.getMPEGTSProgramID();
				requestedAudioLanguage = rtpStream.getMPEGTSAudioLanguage();
			}
		}		

		if (audioAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(66 - 20, "")+audioAligned);
		if (videoAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(105 + 29, "")+videoAligned);
		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-51 - 27, "")+adjustBFrameTimecodes);
		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(37 * 45, ""));
		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 27 * 27));
		// Audio starts as type 8 with codec 10 and video as type 9 with codec 7; pmtAvailable and
		// parsePMT replace the codec once a stream is chosen.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }
    
    /**
     * Each setting is read with the field's current value as argument, so the same method serves
     * the property pass and the overriding stream-context pass in startup.
     */
    private final void applyContextSettings(RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext)
    {
		audioAligned = depacketizerMPEGTSContext.audioIsAligned.get(audioAligned).booleanValue();
		videoAligned = depacketizerMPEGTSContext.videoIsAligned.get(videoAligned).booleanValue();
		
		adjustBFrameTimecodes = depacketizerMPEGTSContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes).booleanValue();
		
		dropIncompleteVideoFrames = depacketizerMPEGTSContext.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames).booleanValue();
		logIncompleteVideoFrames = depacketizerMPEGTSContext.logIncompleteVideoFrames.get(logIncompleteVideoFrames).booleanValue();
		maxVideoExtensionCount = depacketizerMPEGTSContext.videoExtensionCountMax.get(maxVideoExtensionCount).intValue();
		
		mapTimeToSystemTime = depacketizerMPEGTSContext.mapTimeToSystemTime.get(mapTimeToSystemTime).booleanValue();
		systemTimeWindow = depacketizerMPEGTSContext.mapTimeToSystemTimeWindow.get(systemTimeWindow).longValue();

		importAc3 = depacketizerMPEGTSContext.importAC3.get(importAc3).booleanValue();
    }
    
    /**
     * Linear search over rows of stream type and codec id; returns the codec of the first row
     * whose stream type matches, or -1 when no row does.
     */
    public static int streamTypeToAudioCodec(int streamType)
    {
    	for (int i=0; i<STREAMTYPES_AUDIO.length; i++)
    	{
    		if (streamType == STREAMTYPES_AUDIO[i][0])
    			return STREAMTYPES_AUDIO[i][1];
    	}
    	return -1;
    }

    /**
     * Same search over the video table.
     */
    public static int streamTypeToVideoCodec(int streamType)
    {
    	for (int i=0; i<STREAMTYPES_VIDEO.length; i++)
    	{
    		if (streamType == STREAMTYPES_VIDEO[i][0])
    			return STREAMTYPES_VIDEO[i][1];
    	}
    	return -1;
    }

	/**
	 * Accepts a track whose sample type, lowercased, starts with either of two helper strings; a
	 * null sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		String sampleName = rtpTrack.getSampleType();
		if(sampleName == null)
            return false;
		String samplename = sampleName.toLowerCase();
		if(samplename.startsWith(Base64.lastIndexOf(257 / 40, "")) || samplename.startsWith(Base64.lastIndexOf(527 / 128, "")))
			return true;
		return false;
	}
    
	// IRTPTimecodeProvider
	@Override
    public long getAdjTimecode(RTPTrack rtpTrack)
    {
        // Returns -1 unless a time-sync id is set and the RTCP handler reports it ready for this
        // track, in which case the handler converts it to the track's timescale.
        if (timeSyncId != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timeSyncId))
        	return rtcpHandler.convertTimeSyncTimecode(timeSyncId, rtpTrack.getTimescale());
        else
        	return -1;
    }

	@Override
    public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte bytes[], int pos, int len)
    {
    	super.handleRTCPPacket(fromAddress, rtpTrack, bytes, pos, len);
    }
    
	@Override
    public void shutdown(RTPTrack rtpTrack)
    {
    }
    
	/**
	 * Holder for a parsed descriptor: tag, length, system id, PID and raw bytes; toString shows
	 * the PID in hex and the data in short form.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		@Override
		public String toString()
		{
			return JSON.regionMatches("", 5 * 15)+descriptorTag+Base64.lastIndexOf(102 + 3, "")+descriptorLen+Base64.lastIndexOf(121 + 1, "")+systemId+JSON.regionMatches("", 1160 / 250)+Integer.toHexString(pid)+Base64.lastIndexOf(62 - 32, "")+(data==null?JSON.regionMatches("", 937 / 234):""+data.length+JSON.regionMatches("", 1172 / 237)+DebugUtils.formatBytesShort(data));
		}
	}
	
	/**
	 * Reads len/4 program entries, each a 2-byte program number followed by a PID in the low 13
	 * bits of the next two bytes. Example: 00 01 E1 00 gives program 1 with PID 0x100, added to
	 * pmtPids; program 0 sets networkPid instead. Callers pass sectionLength minus 9 so the CRC is
	 * excluded. An exception is logged and keeps the entries already read.
	 */
	public void parsePAT(RTPTrack rtpTrack, byte[] inBuffer, int offset, int len)
	{
		try
		{
			int pos = 0;
			int programCount = len / 4;
			for (int i=0; i<programCount; i++)
			{
				int programID = BufferUtils.byteArrayToInt(inBuffer, offset+pos, 2);
				pos+=2;
				int programPID = BufferUtils.byteArrayToInt(inBuffer, offset+pos, 2);
				programPID = programPID & 0x1fff;
				pos += 2;
				
				if (programID == 0)
					networkPid = programPID;
				else
					pmtPids.add(new Integer(programPID));
				
				if (debugPackets)
				{
					System.out.println(JSON.regionMatches("", 789 / 125)+programID);
					System.out.println(JSON.regionMatches("", 145 / 40)+Integer.toHexString(programPID));
				}
			}
		}
		catch (Exception e)
		{
			logError(JSON.regionMatches("", 72 + 81), e);
		}
	}

	/**
	 * Walks the stream entries of a program map body whose first programInfoLen bytes are program
	 * descriptors. Each entry is a stream-type byte, a 13-bit PID, a 10-bit info length and that
	 * many descriptor bytes, and the loop stops once pos reaches len. For a matching program it
	 * picks audio by requested PID, then language, then first acceptable stream, and video by
	 * requested PID or first stream, creating tracks on first choice. Every PID is logged at most
	 * once through loggedPids.
	 */
	public void parsePMT(RTPTrack rtpTrack, int pmtPID, byte[] inBuffer, int offset, int len, int programInfoLen)
	{
		try
		{
			int pos = 0;
			pos += programInfoLen;
			int firstAudioPid = -1;
			int firstVideoPid = -1;
			while (true)
			{
				int streamType = inBuffer[offset+pos] & 0xFF;
				pos++;
				int elementaryPID = BufferUtils.byteArrayToInt(inBuffer, offset+pos, 2);
				elementaryPID = elementaryPID & 0x1fff;
				pos += 2;
				int esInfoLen = BufferUtils.byteArrayToInt(inBuffer, offset+pos, 2);
				// The info length keeps 10 bits; example bytes F0 06 give 6.
				esInfoLen = esInfoLen & 0x3ff;
				pos += 2;
				Set<String> langs = new HashSet<String>();
				String langStr = "";
				if (esInfoLen > 0)
				{
					int endIndex = 0;
					while (true)
					{
						// Descriptors are read as tag and length pairs until fewer than two bytes
						// remain or the declared length is used up; a tag 0x0a descriptor with at
						// least 3 bytes contributes its first three bytes as a lowercase language
						// code.
						if ((endIndex+2) > esInfoLen)
							break;
						
						int descriptorTag = inBuffer[offset+pos+endIndex++] & 0xff;						
						int descriptorLen = inBuffer[offset+pos+endIndex++] & 0xff;						
						if (descriptorTag == 0xa && descriptorLen >= 3)
						{
							String lang = null;
							try
							{
								lang = new String(inBuffer, offset+pos+endIndex, 3);
							}
							catch (Exception e)
							{
								// ignore
							}
							if (lang != null)
							{
								lang = lang.toLowerCase();
								langs.add(lang);
								
								if (langStr.length() > 0)
									langStr += "";
								langStr += lang;
							}
						}
						
						endIndex += descriptorLen;
						if (endIndex >= esInfoLen)
							break;
					}
					pos += esInfoLen;
				}
				if (langStr.length() <= 0)
					langStr = Base64.lastIndexOf(371 / 69, "");
				
				if (debugLog)
					logInfo(JSON.regionMatches("", 53 - 24)+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 132 / 37)+Integer.toHexString(streamType)+Base64.lastIndexOf(992 / 205, "")+langStr);
				
				// pmtPID holds the section's table id extension, so the comparison with
				// requestedProgramId is by program number; with no program filter every program
				// matches.
				boolean matchProgramID = requestedProgramId>=0?requestedProgramId==pmtPID:true;
				Integer pmtPIDKey = new Integer(pmtPID);
				Integer elementaryPIDKey = new Integer(elementaryPID);
				if (!loggedProgramPids.contains(pmtPIDKey))
				{
					logInfo(JSON.regionMatches("", 33 * 19)+(matchProgramID?JSON.regionMatches("", 1371 / 234):JSON.regionMatches("", 61 + 3))+JSON.regionMatches("", 116 + 25)+Integer.toHexString(pmtPID)+Base64.lastIndexOf(580 / 142, "")+(requestedProgramId>=0?JSON.regionMatches("", 57 * 9)+Integer.toHexString(requestedProgramId):JSON.regionMatches("", 63 * 15))+"");
					loggedProgramPids.add(pmtPIDKey);
				}
				
				if (matchProgramID)
				{
					int codecId = streamTypeToAudioCodec(streamType);
					if (codecId >= 0)
					{
						// Audio choice order: an explicit PID wins, else any stream listing the
						// requested language, else the first stream with an acceptable codec,
						// where codec 1 is only acceptable with importAc3.
						boolean setAudioPid = false;
						if (requestedAudioPid >= 0)
						{
							if (requestedAudioPid == elementaryPID)
								setAudioPid = true;
						}
						else if (requestedAudioLanguage != null)
						{
							if (langs.contains(requestedAudioLanguage.toLowerCase()))
								setAudioPid = true;
						}
						else if (firstAudioPid < 0)
						{
							if (codecId != 1 || importAc3)
							{
								setAudioPid = true;
								firstAudioPid = elementaryPID;
							}
						}
						if (setAudioPid)
						{
							// With a program filter, a newly chosen PID replaces a different one
							// already selected; without one, the first selection is kept and later
							// candidates are only logged.
							if (requestedProgramId >= 0 && audioPid >= 0 && audioPid != elementaryPID)
							{
								logInfo(JSON.regionMatches("", 54 + 2)+Integer.toHexString(pmtPID)+Base64.lastIndexOf(59 * 53, "")+Integer.toHexString(elementaryPID)+Base64.lastIndexOf(10 + 70, "")+(requestedAudioPid>=0?JSON.regionMatches("", 832 / 137)+Integer.toHexString(requestedAudioPid):requestedAudioLanguage!=null?Base64.lastIndexOf(-4 - -7, "")+requestedAudioLanguage:Base64.lastIndexOf(409 / 128, ""))+JSON.regionMatches("", 13 * 13)+FLVUtils.audioCodecToString(codecId)+""+streamType+Base64.lastIndexOf(55 * 7, "")+langStr);
								
								rtpTrack.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementaryPID;
							}
							else if (audioPid == -1)
							{
								// First choice: the PID is marked as logged, the codec recorded
								// and an audio track created and seeded from the stream's named
								// track, as pmtAvailable does; no decoder stream is started
								// because handleRTPPacketInner matches packet PIDs itself.
								loggedPids.add(elementaryPIDKey);
								logInfo(JSON.regionMatches("", 57 * 43)+Integer.toHexString(pmtPID)+Base64.lastIndexOf(1054 / 177, "")+Integer.toHexString(elementaryPID)+Base64.lastIndexOf(29 - 26, "")+(requestedAudioPid>=0?JSON.regionMatches("", 348 / 68)+Integer.toHexString(requestedAudioPid):requestedAudioLanguage!=null?JSON.regionMatches("", 482 / 70)+requestedAudioLanguage:Base64.lastIndexOf(33 * 13, ""))+Base64.lastIndexOf(15 * 35, "")+FLVUtils.audioCodecToString(codecId)+""+streamType+JSON.regionMatches("", 105 + 32)+langStr);
								
								audioCodecId = codecId;
								
								rtpTrack.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementaryPID;
								
								audioTrack = new RTPTrack(Base64.lastIndexOf(-59 - 26, ""));
								rtpTrack.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(rtpTrack.getStream());
								audioTrack.setTrackType(8);
								setAudioCodecId(rtpTrack, audioCodecId);
								audioPacket.setCodec(audioCodecId);
								RTPTrack canonical = rtpTrack.getStream().getTrack(JSON.regionMatches("", 53 * 43));
								if (canonical != null)
								{
									for (String key : canonical.getTrackInfoKeys())
									{
										String value = canonical.getTrackInfo(key);
										audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						if (!loggedPids.contains(elementaryPIDKey))
						{
							logInfo(Base64.lastIndexOf(35 + 69, "")+Integer.toHexString(pmtPID)+JSON.regionMatches("", -7 - -42)+Integer.toHexString(elementaryPID)+Base64.lastIndexOf(61 * 57, "")+(requestedAudioPid>=0?JSON.regionMatches("", 989 / 238)+Integer.toHexString(requestedAudioPid):requestedAudioLanguage!=null?JSON.regionMatches("", 87 + 20)+requestedAudioLanguage:Base64.lastIndexOf(36 + 29, ""))+JSON.regionMatches("", 760 / 170)+FLVUtils.audioCodecToString(codecId)+""+streamType+JSON.regionMatches("", 6 - 35)+langStr);
							
							loggedPids.add(elementaryPIDKey);
						}
					}
					else
					{
						codecId = streamTypeToVideoCodec(streamType);
						if (codecId >= 0)
						{
							// Video choice: an explicit PID wins, else the first video stream with
							// a known codec; replacement and track creation follow the audio rules
							// above.
							boolean setVideoPid = false;
							if (requestedVideoPid >= 0)
							{
								if (requestedVideoPid == elementaryPID)
									setVideoPid = true;
							}
							else if (firstVideoPid < 0)
							{
								setVideoPid = true;
								firstVideoPid = elementaryPID;
							}
							if (setVideoPid)
							{
								if (requestedProgramId >= 0 && videoPid >= 0 && videoPid != elementaryPID)
								{
									logInfo(Base64.lastIndexOf(44 - -24, "")+Integer.toHexString(pmtPID)+JSON.regionMatches("", 22 - -57)+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 361 / 73)+(requestedVideoPid>=0?JSON.regionMatches("", 17 + 35)+Integer.toHexString(requestedVideoPid):JSON.regionMatches("", 2 - -44))+JSON.regionMatches("", 59 * 59)+FLVUtils.videoCodecToString(codecId)+""+streamType);
									
									rtpTrack.getStream().setMPEGTSVideoPID(videoPid);
									videoPid = elementaryPID;
								}
								else if (videoPid == -1)
								{
									logInfo(JSON.regionMatches("", 25 * 39)+Integer.toHexString(pmtPID)+JSON.regionMatches("", 39 - 33)+Integer.toHexString(elementaryPID)+Base64.lastIndexOf(52 - -59, "")+(requestedVideoPid>=0?Base64.lastIndexOf(63 * 31, "")+Integer.toHexString(requestedVideoPid):Base64.lastIndexOf(645 / 168, ""))+JSON.regionMatches("", 112 + 103)+FLVUtils.videoCodecToString(codecId)+""+streamType);

									loggedPids.add(elementaryPIDKey);
									videoCodecId = codecId;
									
									rtpTrack.getStream().setMPEGTSVideoPID(videoPid);
									videoPid = elementaryPID;
									
									videoTrack = new RTPTrack(JSON.regionMatches("", 26 - -22));
									rtpTrack.getStream().addTrackInternal(videoTrack);
									videoTrack.setStream(rtpTrack.getStream());
									videoTrack.setTrackType(9);
									setVideoCodecId(rtpTrack, videoCodecId);
									videoPacket.setCodec(videoCodecId);
									RTPTrack canonical = rtpTrack.getStream().getTrack(JSON.regionMatches("", 106 + 113));
									if (canonical != null)
									{
										for (String key : canonical.getTrackInfoKeys())
										{
											String value = canonical.getTrackInfo(key);
											videoTrack.addTrackInfo(key, value);
										}
										videoTrack.extractCodecConfigFromTrackInfo();
									}
								}
							}

							if (!loggedPids.contains(elementaryPIDKey))
							{
								logInfo(JSON.regionMatches("", 51 - -45)+Integer.toHexString(pmtPID)+Base64.lastIndexOf(35 - 22, "")+Integer.toHexString(elementaryPID)+Base64.lastIndexOf(56 - 60, "")+(requestedVideoPid>=0?JSON.regionMatches("", 50 - -27)+Integer.toHexString(requestedVideoPid):Base64.lastIndexOf(43 * 27, ""))+Base64.lastIndexOf(29 - -37, "")+FLVUtils.videoCodecToString(codecId)+""+streamType);

								loggedPids.add(elementaryPIDKey);
							}
						}
						else if (scte35Enabled && streamType == 0x86)
						{
							// With SCTE35 on, stream type 0x86 is logged once and its first PID
							// becomes scte35Pid; later ones do not replace it.
							if (!loggedPids.contains(elementaryPIDKey))
							{
								logInfo(Base64.lastIndexOf(119 - 49, "")+Integer.toHexString(pmtPID)+JSON.regionMatches("", 7 * 61)+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 55 - 45)+streamType);
								loggedPids.add(elementaryPIDKey);
							}
							if (scte35Pid==-1)
								scte35Pid = elementaryPID;
						}
						else
						{
							if (!loggedPids.contains(elementaryPIDKey))
							{
								logInfo(JSON.regionMatches("", -25 - 45)+Integer.toHexString(pmtPID)+Base64.lastIndexOf(37 + 75, "")+Integer.toHexString(elementaryPID)+JSON.regionMatches("", 57 * 63)+streamType);
								loggedPids.add(elementaryPIDKey);
							}
						}
					}
					
				}
				
				if (pos >= len)
				{
					break;
				}
			}
		}
		catch (Exception e)
		{
			logError(Base64.lastIndexOf(78 - 59, ""), e);
		}
	}

	/**
	 * Bytes not starting with a sync byte, at least 200 long and with a sync byte 12 bytes in, are
	 * taken to carry an RTP header: padding is removed from len and pos moves past the size
	 * returned by skipRTPExtensions. Data starting with a sync byte passes through unchanged. The
	 * first detection is logged once.
	 */
	@Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte bytes[], int pos, int len)
	{
		super.handleRTPPacket(fromAddress, rtpTrack, bytes, pos, len);

		if (bytes[pos] != 0x47 && len >= 200)
		{
			// might contain initial RTP header
			if (bytes[pos+12] == 0x47)
			{
				// remove RTP padding
				len = removeRTPPadding(bytes, pos, len);
				// remove RTP header extensions
				int extSize = skipRTPExtensions(bytes, pos, len, 12);
				
				pos += extSize;
				len -= extSize;
				
				if (!loggedRtpHeader)
				{
					logInfo(Base64.lastIndexOf(58 + 63, ""));
					loggedRtpHeader = true;
				}
			}
		}
	
		handleTransportStreamBlock(fromAddress, rtpTrack, bytes, pos, len);
	}

	/**
	 * Result of splice_time: the 33-bit PTS read, and how many bytes were consumed.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long ptsTime = 0;
		int bytesRead = 0;

		@Override
		public String toString()
		{
			return JSON.regionMatches("", 1371 / 229)+ptsTime;
		}
	}
	
	/**
	 * Result of splice_descriptor: tag, length, 32-bit identifier, private bytes and total bytes
	 * consumed.
	 */
	class SpliceDescriptor
	{
		int descriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateData = null;
		int totalSize = 0;
		
		@Override
		public String toString()
		{
			return Base64.lastIndexOf(145 / 47, "")+descriptorTag+Base64.lastIndexOf(32 - 43, "")+descriptorLength+JSON.regionMatches("", 51 * 27)+identifier+Base64.lastIndexOf(37 - 35, "")+(privateData==null?Base64.lastIndexOf(104 + 67, ""):DebugUtils.formatBytesShort(privateData));
		}
	}
	
	/**
	 * With the top bit set, takes the low bit of the first byte and the next four bytes as a
	 * 33-bit PTS and consumes 5 bytes; otherwise consumes 1 byte and leaves ptsTime at 0. Example:
	 * FE 00 00 00 10 gives ptsTime 16 and bytesRead 5.
	 */
	protected SpliceTime splice_time(byte[] inBuffer, int offset)
	{
		SpliceTime rc = new SpliceTime();
		int pos = 0;
		boolean timeSpecifiedFlag = (inBuffer[offset+pos] & 0x80) == 0x80;
		if (timeSpecifiedFlag)
		{
			rc.ptsTime = inBuffer[offset+pos++] & 0x01;
			rc.ptsTime = rc.ptsTime << 8;
			rc.ptsTime += inBuffer[offset+pos++] & 0xff;
			rc.ptsTime = rc.ptsTime << 8;
			rc.ptsTime += inBuffer[offset+pos++] & 0xff;
			rc.ptsTime = rc.ptsTime << 8;
			rc.ptsTime += inBuffer[offset+pos++] & 0xff;
			rc.ptsTime = rc.ptsTime << 8;
			rc.ptsTime += inBuffer[offset+pos++] & 0xff;
		}
		else
			pos++;
		rc.bytesRead = pos;
		return rc;
	}
	
	/**
	 * Reads tag, length and a 4-byte identifier, then length minus 4 bytes of private data.
	 * totalSize is 6 plus the private bytes, so a length of 8 gives 4 private bytes and totalSize
	 * 10, and a length of 4 or less gives 6. A copy that runs past the buffer leaves the private
	 * bytes zero but still advances.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] inBuffer, int offset)
	{
		SpliceDescriptor rc = new SpliceDescriptor();
		int pos = 0;
		rc.descriptorTag = inBuffer[offset+pos++] & 0xff;
		rc.descriptorLength = inBuffer[offset+pos++] & 0xff;
		rc.identifier = inBuffer[offset+pos++] & 0xff;
		rc.identifier = rc.identifier << 8;
		rc.identifier += inBuffer[offset+pos++] & 0xff;
		rc.identifier = rc.identifier << 8;
		rc.identifier += inBuffer[offset+pos++] & 0xff;
		rc.identifier = rc.identifier << 8;
		rc.identifier += inBuffer[offset+pos++] & 0xff;
		if (rc.descriptorLength > 4)
		{
			rc.privateData = new byte[rc.descriptorLength - 4];
			try
			{
				System.arraycopy(inBuffer, offset+pos, rc.privateData, 0, rc.descriptorLength - 4);
			}
			catch (Exception e)
			{
			}
			pos += rc.descriptorLength - 4;
		}
		rc.totalSize = pos;
		return rc;
	}

	/**
	 * Parses len bytes as consecutive 188-byte transport packets; end is each packet's offset from
	 * start and pos the read position inside it. PAT and PMT sections, including ones split over
	 * packets, become PID selections; the SCTE35 PID is decoded to standard output; packets on the
	 * selected audio and video PIDs have their PES headers parsed and payloads passed to the PES
	 * helpers. The loop ends when exactly len bytes are used or fewer than 188 remain.
	 */
	protected void handleRTPPacketInner(SocketAddress fromAddress, RTPTrack rtpTrack, byte bytes[], int start, int len)
	{
		int end = 0;
		while (true)
		{
			int pos = 0;
			int startPos = pos;
			packetOffset = end + pos;
			packetBuffer = bytes;
			packetBufferOffset = start;
			byte syncByte = bytes[start + end + pos++];
			// A packet with a wrong sync byte is skipped with a throttled warning, and the loop
			// still advances 188 bytes.
			if (syncByte != ((byte)TS_SYNCBYTE))
			{
				if (loggingThrottle.doLog())
					logWarn(JSON.regionMatches("", 70 + 50)+Integer.toHexString(syncByte & 0xff));
			}
			else
			{
				boolean transportErrorIndicator = (bytes[start+end+pos] & 0x80) == 0x80;
				boolean payloadStartedInPacket = (bytes[start+end+pos] & 0x40) == 0x40;
				boolean transportIsPriority = (bytes[start+end+pos] & 0x20) == 0x20;
				// The PID spans the low 5 bits of this byte and all of the next. Example: 41 00
				// gives PID 0x100 with the payload-start bit set.
				int packetPID = bytes[start+end+pos] & 0x1f;
				pos++;
				packetPID = (packetPID << 8) + (bytes[start+end+pos] & 0xff);
				Integer packetPIDKey = new Integer(packetPID);
				pos++;
				int transportScramblingControlBits = bytes[start+end+pos] >> 6 & 0x03;
				// Bit 0x02 of the adaptation control means an adaptation field follows and bit
				// 0x01 that payload follows; 0 is warned about and leaves the packet with no
				// payload handling.
				int transportAdaptationFieldBits = bytes[start+end+pos] >> 4 & 0x03;
				int continuityCounter = bytes[start+end+pos] & 0x0f;
				pos++;

				if (debugPackets)
				{
					System.out.println(JSON.regionMatches("", 1103 / 172)+Integer.toHexString(packetPID));
					System.out.println(JSON.regionMatches("", 5 * 61)+Integer.toHexString(syncByte));
					System.out.println(Base64.lastIndexOf(-14 - -44, "")+transportErrorIndicator);
					System.out.println(JSON.regionMatches("", 644 / 214)+payloadStartedInPacket);
					System.out.println(JSON.regionMatches("", 61 * 23)+transportIsPriority);
					System.out.println(Base64.lastIndexOf(27 * 61, "")+transportScramblingControlBits);
					System.out.println(JSON.regionMatches("", -14 - 37)+transportAdaptationFieldBits);
					System.out.println(Base64.lastIndexOf(45 * 21, "")+continuityCounter);
				}
				
				if (transportAdaptationFieldBits == 0 && loggingThrottle.doLog())
					logWarn(JSON.regionMatches("", 19 * 29));
				if ((transportAdaptationFieldBits & 0x02) == 0x02)
				{
					// The length counts bytes after the length byte; pos is later set past all of
					// them whatever optional fields were parsed, so the payload always starts at
					// the right place.
					int adaptationFieldLength = bytes[start+end+pos] & 0xff;
					pos++;
					if (adaptationFieldLength > 0)
					{
						int adaptationFieldEnd = pos;
						if (debugPackets)
						{
							System.out.println(JSON.regionMatches("", 47 * 53)+adaptationFieldLength+Base64.lastIndexOf(9 * 35, "")+DebugUtils.formatBytes(bytes, start+end+pos, adaptationFieldLength));
						}
						int adaptationFieldFlags = bytes[start+end+pos] & 0xff;
						boolean adaptationFieldDiscontinuityIndicator = (bytes[start+end+pos] & 0x80) == 0x80;
						boolean adaptationFieldRandomAccessIndicator = (bytes[start+end+pos] & 0x40) == 0x40;
						boolean adaptationFieldStreamHasPriority = (bytes[start+end+pos] & 0x20) == 0x20;
						boolean adaptationFieldPCRFlag = (bytes[start+end+pos] & 0x10) == 0x10;
						boolean adaptationFieldOPCRFlag = (bytes[start+end+pos] & 0x08) == 0x08;
						boolean adaptationFieldSplicingPointFlag = (bytes[start+end+pos] & 0x04) == 0x04;
						boolean adaptationFieldPrivateDataFlag = (bytes[start+end+pos] & 0x02) == 0x02;
						boolean adaptationFieldExtensionFlag = (bytes[start+end+pos] & 0x01) == 0x01;
						long adaptationPCRBase = 0;
						long adaptationPCRExt = 0;
						long adaptationOPCRBase = 0;
						long adaptationOPCRExt = 0;
						pos++;
						
						if (debugPackets)
						{
							System.out.println(Base64.lastIndexOf(76 + 37, "")+adaptationFieldLength);
							System.out.println(Base64.lastIndexOf(11 * 7, "")+Integer.toHexString(adaptationFieldFlags));
							System.out.println(JSON.regionMatches("", 41 + 31)+adaptationFieldDiscontinuityIndicator);
							System.out.println(JSON.regionMatches("", -32 - 50)+adaptationFieldRandomAccessIndicator);
							System.out.println(JSON.regionMatches("", 673 / 136)+adaptationFieldStreamHasPriority);
							System.out.println(JSON.regionMatches("", 36 - 52)+adaptationFieldPCRFlag);
							System.out.println(JSON.regionMatches("", 116 - 31)+adaptationFieldOPCRFlag);
							System.out.println(JSON.regionMatches("", 35 - 25)+adaptationFieldSplicingPointFlag);
							System.out.println(JSON.regionMatches("", 203 / 41)+adaptationFieldPrivateDataFlag);
							System.out.println(JSON.regionMatches("", 684 / 116)+adaptationFieldExtensionFlag);
						}
						
						if (adaptationFieldPCRFlag)
						{
							// PCR base is the top 33 bits of 5 bytes, hence the shift by 7, and
							// the extension is the low 9 bits of the two bytes starting at the
							// fifth; 6 bytes in total.
							adaptationPCRBase = BufferUtils.byteArrayToLong(bytes, start+end+pos, 5);
							adaptationPCRBase = adaptationPCRBase >> 7;
							adaptationPCRExt = BufferUtils.byteArrayToLong(bytes, start+end+pos+4, 2);
							adaptationPCRExt = adaptationPCRExt & 0x1ff;
							pos += 4;
							pos += 2;
						}

						if (adaptationFieldOPCRFlag)
						{
							adaptationOPCRBase = BufferUtils.byteArrayToLong(bytes, start+end+pos, 5);
							adaptationOPCRBase = adaptationOPCRBase >> 7;
							adaptationOPCRExt = BufferUtils.byteArrayToLong(bytes, start+end+pos+4, 2);
							adaptationOPCRExt = adaptationOPCRExt & 0x1ff;
							pos += 4;
							pos += 2;
						}

						if (debugPackets)
						{
							System.out.println(JSON.regionMatches("", 33 * 27)+adaptationPCRBase);
							System.out.println(JSON.regionMatches("", 25 + 39)+adaptationPCRExt);
							System.out.println(JSON.regionMatches("", 50 + 89)+adaptationOPCRBase);
							System.out.println(Base64.lastIndexOf(1105 / 247, "")+adaptationOPCRExt);
						}
						
						int adaptationFieldSplicingPoint = 0;
						if (adaptationFieldSplicingPointFlag)
						{
							adaptationFieldSplicingPoint = bytes[start+end+pos] & 0xff;
							pos += 1;
						}

						if (debugPackets)
						{
							System.out.println(Base64.lastIndexOf(44 - 2, "")+adaptationFieldSplicingPoint);
						}
						
						byte[] adaptationFieldData = null;
						if (adaptationFieldPrivateDataFlag)
						{
							int privateDataLength = bytes[start+end+pos] & 0xff;
							pos += 1;
							
							adaptationFieldData = new byte[privateDataLength];
							try {							
								System.arraycopy(bytes, start+end+pos, adaptationFieldData, 0, privateDataLength);
							}
							catch (Exception e)
							{
								
							}
							pos += privateDataLength;
						}

						if (debugPackets)
						{
							if (adaptationFieldData != null)
								System.out.println(Base64.lastIndexOf(82 - 74, "")+adaptationFieldData.length+Base64.lastIndexOf(11 - 42, "")+DebugUtils.formatBytesShort(adaptationFieldData));
						}
						
						if (adaptationFieldExtensionFlag)
						{
							int adaptationFieldExtensionLength = bytes[start+end+pos] & 0xff;
							pos += 1;
							
							int adaptationFieldExtensionEnd = pos + adaptationFieldExtensionLength;
						}
						
						// Example: a length byte at offset 4 holding 7 puts the payload at offset
						// 12.
						pos = adaptationFieldEnd + adaptationFieldLength;
					}
				}
				
				if ((transportAdaptationFieldBits & 0x01) == 0x01)
				{
					// Packets on PID 0 are parsed as PAT sections.
					if (packetPID == 0)
					{
						if (debugPackets)
							System.out.println(Base64.lastIndexOf(79 + 118, ""));
						
						// Continuation of a split PAT: accepted only when its continuity counter
						// is the one expected after the previous packet. The copy is capped at the
						// space left, and a full buffer is parsed and discarded; a wrong counter
						// drops the partial section.
						if (!payloadStartedInPacket)
						{
							if(partialPat != null)
							{
								int remLen = TS_PACKETLEN - pos;
								if(remLen > 0 && partialPat.continuity == continuityCounter)
								{
									if(partialPat.filled + remLen > partialPat.buffer.length)
									{
										remLen = partialPat.buffer.length - partialPat.filled;
									}
									try {							
										System.arraycopy(bytes, start+end+pos, partialPat.buffer, 0+partialPat.filled, remLen);
									}
									catch (Exception e)
									{
										
									}
									partialPat.filled += remLen;
									// Example: counter 15 makes the next expected value 0.
									partialPat.continuity = (continuityCounter + 1) % 16;
									if(partialPat.filled >= partialPat.buffer.length)	// completed PAT
									{
										parsePAT(rtpTrack, partialPat.buffer, 0, partialPat.buffer.length);
										partialPat = null;
									}
								}
								else
									partialPat = null;
							}
						}
						else
						{
							// On a payload start, the pointer field gives how many bytes to skip
							// before the section begins.
							int pointerField = bytes[start+end+pos] & 0x000000FF;
							pos += 1;
							pos += pointerField;
							
							int tableId = bytes[start+end+pos] & 0x000000FF;
							pos += 1;
							boolean sectionSyntaxInd = (bytes[start+end+pos] & 0x80) == 0x80;
							// Section length is 12 bits across two bytes and counts the bytes
							// after the length field.
							int sectionLength = bytes[start+end+pos] & 0x0F;
							pos += 1;
									
							sectionLength <<= 8;
							sectionLength |= bytes[start+end+pos] & 0xFF;
							pos += 1;
									
							int tableIdExt = BufferUtils.byteArrayToInt(bytes, start+end+pos, 2);
							pos += 2;
							int versionNumber = (bytes[start+end+pos] >> 1) & 0x1f;
							boolean currentNextIndicator = (bytes[start+end+pos] & 0x01) == 0x01;
							pos += 1;
							int sectionNumber = bytes[start+end+pos] & 0xFF;
							pos += 1;
							int lastSectionNumber = bytes[start+end+pos] & 0xFF;
							pos += 1;
								
							if (debugPackets)
							{
								System.out.println(Base64.lastIndexOf(455 / 131, "")+tableId);
								System.out.println(JSON.regionMatches("", -6 - -35)+sectionSyntaxInd);
								System.out.println(Base64.lastIndexOf(686 / 128, "")+sectionLength);
								System.out.println(JSON.regionMatches("", 39 * 25)+tableIdExt);
								System.out.println(Base64.lastIndexOf(52 - 21, "")+versionNumber);
								System.out.println(JSON.regionMatches("", 59 * 61)+currentNextIndicator);
								System.out.println(JSON.regionMatches("", 122 - 26)+sectionNumber);
								System.out.println(JSON.regionMatches("", 88 - 61)+lastSectionNumber);
							}
		
							int remLen = TS_PACKETLEN - pos;
							// sectionLength minus 9 removes the 5 header bytes after the length
							// field and the 4-byte CRC, leaving the program entries. Example:
							// sectionLength 13 leaves 4 bytes, one entry. Sections of 5120 bytes
							// or more, or with no entries, are ignored.
							int crcDataLen = sectionLength - 9;
							if(remLen > 0 && crcDataLen > 0 && crcDataLen < 5120)
							{
								// Entries reaching past this packet start a partial PAT holding
								// the bytes here; the rest comes from continuation packets.
								if(crcDataLen > remLen)	// partial PAT
								{
									partialPat = new PATHolder();
									partialPat.buffer = new byte[crcDataLen];
									try {							
										System.arraycopy(bytes, start+end+pos, partialPat.buffer, 0+partialPat.filled, remLen);
									}
									catch (Exception e)
									{
										
									}
									partialPat.filled += remLen;
									partialPat.continuity = (continuityCounter + 1) % 16;
								}
								else
								{
									parsePAT(rtpTrack, bytes, start+end+pos, sectionLength - 9);
									partialPat = null;
								}
							}
							else
								partialPat = null;
						}
					}
					else if (pmtPids.contains(packetPIDKey))
					{
						if (debugPackets)
							System.out.println(Base64.lastIndexOf(1405 / 243, ""));

						// Continuation of a split PMT, kept per packet PID: the same counter check
						// and capped copy as for the PAT, with a completed buffer handed to
						// parsePMT. A missing holder or a wrong counter removes the entry.
						if (!payloadStartedInPacket)
						{
							boolean removeHolder = false;
							PMTHolder pmtHolder = partialPmts.get(packetPIDKey);
							if (pmtHolder != null) 
							{
								int remLen = TS_PACKETLEN - pos;
								if(remLen > 0 && pmtHolder.continuity == continuityCounter)
								{
									if(pmtHolder.filled + remLen > pmtHolder.buffer.length)
									{
										remLen = pmtHolder.buffer.length - pmtHolder.filled;
									}
									try {							
										System.arraycopy(bytes, start+end+pos, pmtHolder.buffer, 0+pmtHolder.filled, remLen);
									}
									catch (Exception e)
									{
										
									}
									pmtHolder.filled += remLen;
									pmtHolder.continuity = (continuityCounter + 1) % 16;
									if(pmtHolder.filled >= pmtHolder.buffer.length)	// completed PMT
									{
										parsePMT(rtpTrack, pmtHolder.pmtPid, pmtHolder.buffer, 0, pmtHolder.buffer.length, pmtHolder.descriptorsLength);
										removeHolder = true;
									}
								}
								else
									removeHolder = true;
							}
							else
								removeHolder = true;
							if(removeHolder)
								partialPmts.remove(packetPIDKey);
						}
						else
						{
							int pointerField = bytes[start+end+pos] & 0x000000FF;
							pos += 1;
							pos += pointerField;
	
							int tableId = bytes[start+end+pos] & 0x000000FF;
							pos += 1;
	
							boolean sectionSyntaxInd = (bytes[start+end+pos] & 0x80) == 0x80;
							int sectionLength = bytes[start+end+pos] & 0x0F;
							pos += 1;
							sectionLength <<= 8;
							sectionLength |= bytes[start+end+pos] & 0xFF;
							// Here the length is further masked to 10 bits.
							sectionLength &= 0x3FF;
							pos += 1;
	
							int sectionStart = pos;
							int tableIdExt = BufferUtils.byteArrayToInt(bytes, start+end+pos, 2);
							pos += 2;
							int versionNumber = (bytes[start+end+pos] >> 1) & 0x1f;								
							boolean currentNextIndicator = (bytes[start+end+pos] & 0x01) == 0x01;
							pos += 1;
							int sectionNumber = bytes[start+end+pos] & 0xFF;
							pos += 1;
							int lastSectionNumber = bytes[start+end+pos] & 0xFF;
							pos += 1;
							int pcrPid = BufferUtils.byteArrayToInt(bytes, start+end+pos, 2);
							pcrPid = pcrPid & 0x1fff;
							pos += 2;
								
							int programInfoLength = BufferUtils.byteArrayToInt(bytes, start+end+pos, 2) & 0x3ff;
							pos += 2;
	
							if (debugPackets)
							{
								System.out.println(JSON.regionMatches("", -8 - -38)+tableId);
								System.out.println(Base64.lastIndexOf(74 + 72, "")+sectionSyntaxInd);
								System.out.println(Base64.lastIndexOf(-42 - -4, "")+sectionLength);
								System.out.println(JSON.regionMatches("", 45 - 33)+tableIdExt);
								System.out.println(Base64.lastIndexOf(12 + 68, "")+currentNextIndicator);
								System.out.println(Base64.lastIndexOf(665 / 103, "")+sectionNumber);
								System.out.println(Base64.lastIndexOf(54 - -44, "")+lastSectionNumber);
								System.out.println(JSON.regionMatches("", 41 - 51)+Integer.toHexString(pcrPid));
								System.out.println(Base64.lastIndexOf(20 - -18, "")+programInfoLength);
							}

							// The fields from table id extension through program info length take
							// 9 bytes, so sectionHeaderLength is 9 for a well-formed section.
							int sectionHeaderLength = pos - sectionStart;
							int descriptorStart = pos;
							if (programInfoLength > 0)
							{
								int programInfoEnd = pos + programInfoLength;
							}
	
							// Only table id 0x02 is handled as a program map; sections with other
							// ids on these PIDs are left alone.
							if (tableId == 0x02)
							{
								// section data without the header fields and the trailing CRC
								int crcDataLen = sectionLength - sectionHeaderLength - 4;
								// crcDataLen counts program descriptors plus stream entries from
								// descriptorStart. Example: sectionLength 40 gives 40 - 9 - 4 = 27
								// bytes; remLen is what this packet still holds from that point.
								int remLen = TS_PACKETLEN - descriptorStart;
								boolean removeHolder = false;
								if(remLen > 0 && crcDataLen > 0 && crcDataLen < 5120)
								{
									if(crcDataLen > remLen)	// partial PMT
									{
										PMTHolder pmtHolder = new PMTHolder();
										pmtHolder.buffer = new byte[crcDataLen];
										pmtHolder.filled = 0;
										pmtHolder.continuity = (continuityCounter + 1) % 16;
										// tableIdExt is stored as pmtPid and later passed to
										// parsePMT, which compares it with requestedProgramId.
										pmtHolder.pmtPid = tableIdExt;
										pmtHolder.descriptorsLength = programInfoLength;
										try {							
											System.arraycopy(bytes, start+end+descriptorStart, pmtHolder.buffer, 0+pmtHolder.filled, remLen);
										}
										catch (Exception e)
										{
											
										}
										pmtHolder.filled += remLen;
										partialPmts.put(packetPIDKey, pmtHolder);
									}
									else
									{
										parsePMT(rtpTrack, tableIdExt, bytes, start+end+descriptorStart, crcDataLen, programInfoLength);
										removeHolder = true;
									}
								}
								else
									removeHolder = true;
								if(removeHolder)
									partialPmts.remove(packetPIDKey);
							}
						}
					}
					else
					{
						// Packets on the network PID are only noted in debug output.
						if (networkPid != -1 && packetPID == networkPid)
						{
							if(debugPackets)
								System.out.println(JSON.regionMatches("", -51 - -1));
						}
						else if (scte35Pid!=-1 && packetPID == scte35Pid)
						{
							// SCTE35 sections on the chosen PID are decoded field by field to
							// standard output; nothing else in the class acts on them.
							System.out.println(DebugUtils.formatBytes(bytes, start+end+pos, TS_PACKETLEN - pos));
							
							int pointerField = bytes[start+end+pos] & 0x000000FF;
							pos += 1;
							pos += pointerField;
							
							int tableId = bytes[start+end+pos] & 0x000000FF;
							pos += 1;
							System.out.println(Base64.lastIndexOf(29 + 47, "")+Integer.toHexString(0xff & tableId));

							boolean sectionSyntaxInd = (bytes[start+end+pos] & 0x80) == 0x80;
							boolean privateInd = (bytes[start+end+pos] & 0x40) == 0x40;
							int sectionLength = (bytes[start+end+pos] & 0x0F) << 8;
							pos += 1;
							sectionLength += (bytes[start+end+pos] & 0xFF);
							pos += 1;
							System.out.println(JSON.regionMatches("", -58 - -43)+sectionSyntaxInd);
							System.out.println(JSON.regionMatches("", 416 / 117)+privateInd);
							System.out.println(JSON.regionMatches("", -22 - 49)+sectionLength);

							int protocolVersion = bytes[start+end+pos] & 0xFF;
							pos += 1;
							System.out.println(Base64.lastIndexOf(1337 / 217, "")+protocolVersion);
							
							boolean encryptedPacket = (bytes[start+end+pos] & 0x80) == 0x80;
							int encryptionAlgorithm = (bytes[start+end+pos] >> 1) & 0x3f;
							System.out.println(Base64.lastIndexOf(-28 - -20, "")+encryptedPacket);
							System.out.println(JSON.regionMatches("", 35 * 59)+encryptionAlgorithm);

							// The PTS adjustment is 33 bits: the low bit of this byte followed by
							// four whole bytes.
							long ptsAdjustment = bytes[start+end+pos] & 0x01;
							pos += 1;
							ptsAdjustment = (ptsAdjustment << 8) + (bytes[start+end+pos] & 0xFF);
							pos += 1;
							ptsAdjustment = (ptsAdjustment << 8) + (bytes[start+end+pos] & 0xFF);
							pos += 1;
							ptsAdjustment = (ptsAdjustment << 8) + (bytes[start+end+pos] & 0xFF);
							pos += 1;
							ptsAdjustment = (ptsAdjustment << 8) + (bytes[start+end+pos] & 0xFF);
							pos += 1;
							System.out.println(JSON.regionMatches("", 799 / 179)+ptsAdjustment);

							int cwIndex = bytes[start+end+pos] & 0xFF;
							pos += 1;
							System.out.println(Base64.lastIndexOf(210 / 36, "")+cwIndex);
							
							pos += 1;
							int tier = bytes[start+end+pos] & 0xF;
							pos += 1;
							tier = (tier << 8) + (bytes[start+end+pos] & 0xFF);
							pos += 1;
							System.out.println(JSON.regionMatches("", 17 + 118)+tier);

							int spliceCommandType = bytes[start+end+pos] & 0xFF;
							pos += 1;
							System.out.println(Base64.lastIndexOf(743 / 247, "")+spliceCommandType);
							
							boolean validCommand = true;
							// Only splice insert is decoded; any other command type marks the
							// command invalid and its descriptor loop is not read.
							if (spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
							{
								long spliceEventId = bytes[start+end+pos] & 0xFF;
								pos += 1;
								spliceEventId = (spliceEventId << 8) + (bytes[start+end+pos] & 0xFF);
								pos += 1;
								spliceEventId = (spliceEventId << 8) + (bytes[start+end+pos] & 0xFF);
								pos += 1;
								spliceEventId = (spliceEventId << 8) + (bytes[start+end+pos] & 0xFF);
								pos += 1;
								System.out.println(Base64.lastIndexOf(674 / 118, "")+spliceEventId);
								
								int spliceEventCancelIndicator = (bytes[start+end+pos] >> 7) & 0x1;
								pos += 1;
								System.out.println(JSON.regionMatches("", 76 - 50)+spliceEventCancelIndicator);

								// The remaining fields exist only for a non-cancelled event. A
								// program splice without the immediate flag carries one splice
								// time; a component splice lists a count and, unless immediate, a
								// time per component; the duration flag adds a 33-bit break
								// duration.
								if (spliceEventCancelIndicator == 0)
								{
									boolean outOfNetworkIndicator = (bytes[start+end+pos] & 0x80) == 0x80;
									boolean programSpliceFlag = (bytes[start+end+pos] & 0x40) == 0x40;
									boolean durationFlag = (bytes[start+end+pos] & 0x20) == 0x20;
									boolean spliceImmediateFlag = (bytes[start+end+pos] & 0x10) == 0x10;
									pos += 1;
									System.out.println(JSON.regionMatches("", 16 - 11)+outOfNetworkIndicator);
									System.out.println(JSON.regionMatches("", 49 * 17)+programSpliceFlag);
									System.out.println(JSON.regionMatches("", 48 - 37)+durationFlag);
									System.out.println(Base64.lastIndexOf(116 + 119, "")+spliceImmediateFlag);

									if (programSpliceFlag && !spliceImmediateFlag)
									{
										SpliceTime spliceTime = splice_time(bytes, start+end+pos);
										pos  += spliceTime.bytesRead;
										System.out.println(JSON.regionMatches("", 25 * 25)+spliceTime.ptsTime);
									}

									if (!programSpliceFlag)
									{
										int componentCount = bytes[start+end+pos] & 0xFF;
										pos += 1;
										
										System.out.println(JSON.regionMatches("", 596 / 87)+componentCount);
										
										for (int ii=0; ii<componentCount; ii++)
										{
											int componentTag = bytes[start+end+pos] & 0xFF;
											pos += 1;
											System.out.println(JSON.regionMatches("", 69 + 74)+ii+Base64.lastIndexOf(78 + 68, "")+componentTag);
											if (!spliceImmediateFlag)
											{
												SpliceTime spliceTime = splice_time(bytes, start+end+pos);
												pos  += spliceTime.bytesRead;
												System.out.println(Base64.lastIndexOf(-53 - 63, "")+spliceTime.ptsTime);
											}
										}
									}
									if (durationFlag)
									{
										// break_duration()
										boolean breakAutoReturnFlag = (bytes[start+end+pos] & 0x80) == 0x80;
										System.out.println(JSON.regionMatches("", -25 - 43)+breakAutoReturnFlag);
										long breakDuration = bytes[start+end+pos] & 0x01;
										pos += 1;
										breakDuration = (breakDuration << 8) + (bytes[start+end+pos] & 0xFF);
										pos += 1;
										breakDuration = (breakDuration << 8) + (bytes[start+end+pos] & 0xFF);
										pos += 1;
										breakDuration = (breakDuration << 8) + (bytes[start+end+pos] & 0xFF);
										pos += 1;
										breakDuration = (breakDuration << 8) + (bytes[start+end+pos] & 0xFF);
										pos += 1;
										System.out.println(Base64.lastIndexOf(65 + 3, "")+breakDuration);
									}
									
									// splice_insert
									int uniqueProgramId = bytes[start+end+pos] & 0xFF;
									pos += 1;
									uniqueProgramId = (uniqueProgramId << 8) + (bytes[start+end+pos] & 0xFF);
									pos += 1;
									System.out.println(JSON.regionMatches("", 56 - -40)+uniqueProgramId);

									int availNum = bytes[start+end+pos] & 0xFF;
									System.out.println(JSON.regionMatches("", 439 / 85)+availNum);
									int availsExpected = bytes[start+end+pos] & 0xFF;
									System.out.println(JSON.regionMatches("", 34 - -51)+availsExpected);
								}
							}
							else
							{
								validCommand = false;
								logWarn(Base64.lastIndexOf(14 - -26, "")+spliceCommandType);
							}
							
							if (validCommand)
							{
								int descriptorLoopLength = bytes[start+end+pos] & 0xff;
								pos += 1;
								
								descriptorLoopLength = (descriptorLoopLength << 8) + (bytes[start+end+pos] & 0xff);
								pos += 1;
	
								System.out.println(Base64.lastIndexOf(2 - 26, "")+descriptorLoopLength);
								int descriptorCount = 0;
								// Descriptors are read while at least 6 bytes of the loop remain,
								// each consuming its totalSize.
								while (descriptorLoopLength >= 6)
								{
									SpliceDescriptor spliceInfoDescriptor = splice_descriptor(bytes, start+end+pos);
									System.out.println(JSON.regionMatches("", -34 - -37)+descriptorCount+Base64.lastIndexOf(62 - 28, "")+spliceInfoDescriptor.toString());
									pos  += spliceInfoDescriptor.totalSize;
									descriptorLoopLength -= spliceInfoDescriptor.totalSize;
									descriptorCount++;
								}							
							}
							
						}
						else if ((audioPid != -1 && packetPID == audioPid) || (videoPid != -1 && packetPID == videoPid))
						{
							// Payload bytes left in this packet after the header and any
							// adaptation field.
							int remLen = TS_PACKETLEN - pos;
							if (debugPackets)
							{
								if (packetPID == audioPid)
									System.out.println(JSON.regionMatches("", 231 / 45));
								else if (packetPID == videoPid)
									System.out.println(JSON.regionMatches("", -7 - 50));
								else if (packetPID == scte35Pid)
									System.out.println(Base64.lastIndexOf(38 + 57, ""));
								else
									System.out.println(Base64.lastIndexOf(49 * 31, ""));
							}

							int pesPayloadLen = -1;
							long headerPts = -1;
							long headerDts = -1;

							if (payloadStartedInPacket)
							{
								// skip forward in packet to start of PES header...
								int ofs = pos;
								int skipped = 0;
								while (pos < (TS_PACKETLEN - 3))
								{
									if (bytes[start+end+pos] == 0 && bytes[start+end+pos+1] == 0 && bytes[start+end+pos+2] == 1)
									{
										break;
									}
									pos++;									
									skipped++;
								}
								
								// Skipped bytes still belong to the PES already open on this PID,
								// so they are written to it before the header below starts the
								// next PES.
								if (skipped > 0)
								{
									if (packetPID == audioPid)
									{
										writeAudioPayload(rtpTrack, continuityCounter, bytes, start+end+ofs, skipped);
									}
									else if (packetPID == videoPid)
									{
										writeVideoPayload(rtpTrack, continuityCounter, bytes, start+end+ofs, skipped);
									}
								}

								int packetStartCodePrefix = BufferUtils.byteArrayToInt(bytes, start+end+pos, 3);
								pos += 3;
								int streamId = bytes[start+end+pos] & 0xFF;
								pos += 1;
								int pesPacketLength = BufferUtils.byteArrayToInt(bytes, start+end+pos, 2);
								pos += 2;
								
								int pesHeaderPos = pos;
																
								int pesScramblingControl = bytes[start+end+pos] >> 4 & 3;
								boolean pesPriority = (bytes[start+end+pos] & 8) == 8;
								boolean pesDataAlign = (bytes[start+end+pos] & 4) == 4;
								boolean pesTrailer = (bytes[start+end+pos] & 2) == 2;
								boolean pesOriginal = (bytes[start+end+pos] & 1) == 1;
								pos++;
								int flags = bytes[start+end+pos] & 0xFF;
								int pesPtsDtsFlag = bytes[start+end+pos] >> 6 & 3;
								boolean pesEscrFlag = (bytes[start+end+pos] & 0x20) == 0x20;
								boolean pesRateFlag = (bytes[start+end+pos] & 0x10) == 0x10;
								boolean pesDsmTrickFlag = (bytes[start+end+pos] & 8) == 8;
								boolean pesAddCopyFlag = (bytes[start+end+pos] & 4) == 4;
								boolean pesCRCFlag = (bytes[start+end+pos] & 2) == 2;
								boolean pesExtFlag = (bytes[start+end+pos] & 1) == 1;
								pos += 1;
								int pesHeaderLength = bytes[start+end+pos] & 0xFF;
								pos++;
								
								int pesHeaderStart = pos;
								
								// The PES length counts everything after its own field: 2 flag
								// bytes, the header-length byte and the header, then payload.
								// Example: length 1000 with header length 10 leaves 987 payload
								// bytes. A length of 0, or anything below the header size, gives
								// 0, which later disables the frame size check.
								pesPayloadLen = pesPacketLength - (pesHeaderLength + 3);
								if (pesPayloadLen < 0)
									pesPayloadLen = 0;
								
								if (debugPackets)
								{
									System.out.println(Base64.lastIndexOf(65 + 38, "")+Integer.toHexString(flags));
									System.out.println(Base64.lastIndexOf(13 - 10, "")+packetStartCodePrefix);
									System.out.println(JSON.regionMatches("", 47 - -35)+Integer.toHexString(streamId));
									System.out.println(JSON.regionMatches("", 13 * 9)+pesPayloadLen);
									System.out.println(JSON.regionMatches("", 91 - 3)+pesScramblingControl);
									System.out.println(Base64.lastIndexOf(7 * 47, "")+pesPriority);
									System.out.println(JSON.regionMatches("", 54 - 56)+pesDataAlign);
									System.out.println(JSON.regionMatches("", 618 / 103)+pesTrailer);
									System.out.println(Base64.lastIndexOf(37 * 47, "")+pesOriginal);
									System.out.println(Base64.lastIndexOf(11 * 5, "")+pesPtsDtsFlag);
									System.out.println(JSON.regionMatches("", -30 - -20)+pesEscrFlag);
									System.out.println(Base64.lastIndexOf(25 + 16, "")+pesRateFlag);
									System.out.println(Base64.lastIndexOf(-39 - 3, "")+pesDsmTrickFlag);
									System.out.println(Base64.lastIndexOf(89 + 80, "")+pesAddCopyFlag);
									System.out.println(JSON.regionMatches("", 32 + 102)+pesCRCFlag);
									System.out.println(Base64.lastIndexOf(63 * 63, "")+pesExtFlag);
									System.out.println(Base64.lastIndexOf(925 / 185, "")+pesHeaderLength);

									if (pesHeaderLength > 0)
									{
										byte[] pesHeaderBytes = new byte[pesHeaderLength];
										try {							
											System.arraycopy(bytes, start+end+pos, pesHeaderBytes, 0, pesHeaderBytes.length);
										}
										catch (Exception e)
										{
											
										}
										System.out.println(JSON.regionMatches("", 11 * 25)+DebugUtils.formatBytes(pesHeaderBytes));
									}
										
								}
								
								// PTS is 33 bits over 5 bytes with marker bits: 3 bits from the
								// first byte, then 8, 7, 8 and 7. Example: 21 00 01 00 03 decodes
								// to 1. A DTS in the same layout follows when the low flag bit is
								// also set, and both get debugTSOffset added.
								if((pesPtsDtsFlag & 0x02) == 0x02)
								{
									long ts = 0L;
									ts += (bytes[start+end+pos] >> 1) & 0x07;
									pos += 1;
									ts <<= 8;
									ts += bytes[start+end+pos] & 0xFF;
									pos += 1;
									ts <<= 7;
									ts += (bytes[start+end+pos] >> 1) & 0x7F;
									pos += 1;
									ts <<= 8;
									ts += bytes[start+end+pos] & 0xFF;
									pos += 1;
									ts <<= 7;
									ts += (bytes[start+end+pos] >> 1) & 0x7F;
									pos += 1;
									headerPts = ts + debugTSOffset;

									if((pesPtsDtsFlag & 0x01) == 0x01)
									{
										ts = 0L;
										ts += (bytes[start+end+pos] >> 1) & 0x07;
										pos += 1;
										ts <<= 8;
										ts += bytes[start+end+pos] & 0xFF;
										pos += 1;
										ts <<= 7;
										ts += (bytes[start+end+pos] >> 1) & 0x7F;
										pos += 1;
										ts <<= 8;
										ts += bytes[start+end+pos] & 0xFF;
										pos += 1;
										ts <<= 7;
										ts += (bytes[start+end+pos] >> 1) & 0x7F;
										pos += 1;
										headerDts = ts + debugTSOffset;
									}
								}

								if(debugPackets)
								{
									System.out.println(JSON.regionMatches("", 53 * 23)+Integer.toHexString(packetPID)+Base64.lastIndexOf(601 / 179, "")+pesPtsDtsFlag+JSON.regionMatches("", 863 / 175)+headerPts+Base64.lastIndexOf(1026 / 217, "")+headerDts);
								}

								int pesESCR = 0;
								int pesESCRExt = 0;
								// Optional header fields are consumed in order: ESCR 6 bytes, ES
								// rate 3, trick mode 1, copy info 1, CRC 2, then the extension
								// block with its own flags.
								if(pesEscrFlag)
								{
									byte[] escrFlagBytes = new byte[6];
									try {							
										System.arraycopy(bytes, start+end+pos, escrFlagBytes, 0, escrFlagBytes.length);
									}
									catch (Exception e)
									{
										
									}
									pos += escrFlagBytes.length;
									
									BitReader br = new BitReader(escrFlagBytes);
									br.skip(2);
									pesESCR += br.getInt(3);
									pesESCR = pesESCR << 15;
									br.skip(1);
									int p = br.getInt(15);
									pesESCR += p;
									pesESCR = pesESCR << 15;
									br.skip(1);
									pesESCR += br.getInt(15);
									br.skip(1);
									pesESCRExt = br.getInt(9);
								}

								if (debugPackets)
								{
									System.out.println(Base64.lastIndexOf(31 - 34, "")+pesESCR);
								}
								
								int pesRate = 0;
								if (pesRateFlag)
								{
									pesRate = BufferUtils.byteArrayToInt(bytes, start+end+pos, 3);
									pos += 3;
									pesRate = (pesRate >> 1) & 0x3fffff;
								}
								
								if (debugPackets)
								{
									System.out.println(JSON.regionMatches("", 46 + 35)+pesRate);
								}
								
								if (pesDsmTrickFlag)
								{
									pos += 1;
								}
								
								// additional copy info
								if (pesAddCopyFlag)
								{
									pos++;
								}
								
								int pesPreviousCRC = 0;
								if (pesCRCFlag)
								{
									pesPreviousCRC = BufferUtils.byteArrayToInt(bytes, start+end+pos, 2);
									pos += 2;
								}
								
								if (debugPackets)
								{
									System.out.println(JSON.regionMatches("", 31 * 27)+pesPreviousCRC);
								}
								
								// optional extension info
								boolean pesPrivateDataFlag = false;
								boolean pesPackHeaderFieldFlag = false;
								boolean pesProgramPacketSequenceCounterFlag = false;
								boolean pesPSTDBufferFlag = false;
								boolean pesExtensionFlag2 = false;
								byte[] pesPrivateData = null;
								
								byte[] packHeaderField = null;
								
								int pesProgramPacketSequenceCounter = 0;
								int pesOriginalStuffLength = 0;
								int mpegOneStdBuffer = 0;
								
								byte[] pesExtensionData = null;
								
								if (pesExtFlag)
								{
									pesPrivateDataFlag = (bytes[start+end+pos] & 0x80) == 0x80;
									pesPackHeaderFieldFlag = (bytes[start+end+pos] & 0x40) == 0x40;
									pesProgramPacketSequenceCounterFlag = (bytes[start+end+pos] & 0x20) == 0x20;
									pesPSTDBufferFlag = (bytes[start+end+pos] & 0x10) == 0x10;
									pesExtensionFlag2 = (bytes[start+end+pos] & 0x01) == 0x01;
									pos += 1;
									
									if (pesPrivateDataFlag)
									{
										pesPrivateData = new byte[16];
										try {							
											System.arraycopy(bytes, start+end+pos, pesPrivateData, 0, pesPrivateData.length);
										}
										catch (Exception e)
										{
											
										}
										pos += pesPrivateData.length;
									}

									if (pesPackHeaderFieldFlag)
									{
										int pesPackFieldLength = bytes[start+end+pos] & 0xff;
										pos += 1;
										
										packHeaderField = new byte[pesPackFieldLength];
										if (pesPackFieldLength > 0)
										{
											try {							
												System.arraycopy(bytes, start+end+pos, packHeaderField, 0, packHeaderField.length);
											}
											catch (Exception e)
											{
												
											}
											pos += packHeaderField.length;
										}
									}

									if (pesProgramPacketSequenceCounterFlag)
									{
										pesProgramPacketSequenceCounter = bytes[start+end+pos] & 0x7f;
										pos += 1;
										pesOriginalStuffLength = bytes[start+end+pos] & 0x3f;
										pos += 1;
									}
									
									if (pesPSTDBufferFlag)
									{
										int pstdBufferSize = bytes[start+end+pos] & 0x1F;

										if ((bytes[start+end+pos] & 0x20) == 0x20)
											mpegOneStdBuffer = pstdBufferSize << 10;
										else
											mpegOneStdBuffer = pstdBufferSize << 7;
										pos += 1;
									}
									
									if (pesExtensionFlag2)
									{
										int pesExtensionFieldLength = bytes[start+end+pos] & 0x7f;
										pos += 1;
										
										pesExtensionData = new byte[pesExtensionFieldLength];
										if (pesExtensionFieldLength > 0)
										{
											try {							
												System.arraycopy(bytes, start+end+pos, pesExtensionData, 0, pesExtensionData.length);
											}
											catch (Exception e)
											{
												
											}
											pos += pesExtensionData.length;
										}
									}
								}
								
								if (debugPackets)
								{
									System.out.println(JSON.regionMatches("", 903 / 140)+pesPrivateDataFlag);
									System.out.println(JSON.regionMatches("", 16 + 49)+(pesPrivateData==null?JSON.regionMatches("", -18 - 50):(""+pesPrivateData.length+JSON.regionMatches("", 27 - 1)+DebugUtils.formatBytesShort(pesPrivateData))));
									System.out.println(Base64.lastIndexOf(62 - 22, "")+pesPackHeaderFieldFlag);
									System.out.println(Base64.lastIndexOf(30 + 41, "")+(packHeaderField==null?Base64.lastIndexOf(595 / 173, ""):(""+packHeaderField.length+Base64.lastIndexOf(18 + 97, "")+DebugUtils.formatBytesShort(packHeaderField))));
									System.out.println(Base64.lastIndexOf(37 * 35, "")+pesProgramPacketSequenceCounterFlag);
									System.out.println(Base64.lastIndexOf(121 - 120, "")+pesProgramPacketSequenceCounter);
									System.out.println(JSON.regionMatches("", 1502 / 221)+pesOriginalStuffLength);
									System.out.println(Base64.lastIndexOf(600 / 102, "")+pesPSTDBufferFlag);
									System.out.println(Base64.lastIndexOf(1058 / 156, "")+mpegOneStdBuffer);
									System.out.println(JSON.regionMatches("", -19 - -31)+pesExtensionFlag2);
									System.out.println(Base64.lastIndexOf(35 * 19, "")+(pesExtensionData==null?JSON.regionMatches("", 139 / 36):(""+pesExtensionData.length+Base64.lastIndexOf(43 * 23, "")+DebugUtils.formatBytesShort(pesExtensionData))));
								}
								
								// When the fields parsed and the declared header length disagree,
								// pos is forced to the declared end so the payload starts where
								// the header says; only an overrun is warned about.
								if ((pos - pesHeaderStart) != pesHeaderLength)	// header length mismatch
								{
									if ((pos - pesHeaderStart) > pesHeaderLength && loggingThrottle.doLog())
									{
										logWarn(Base64.lastIndexOf(21 * 25, "")+(pos - pesHeaderStart)+""+pesHeaderLength);
									}

									pos = pesHeaderStart + pesHeaderLength;
								}
							
							}
							
							// Same anchoring test as mapToSystemTime, also requiring this packet
							// to open a PES; until it succeeds, headerDataValid is false and the
							// packet's payload is dropped.
							boolean headerDataValid = true;
							// PTS etc is 33 bits, so needs rolling tracking
							if (mapTimeToSystemTime && !systemTimeMapped)
							{
								long sysOffset = System.currentTimeMillis() * 90;
								long msOffset = sysOffset & SYSTEMTIME_ROLLOVERMASK;
								long tsOffset = headerDts >= 0?headerDts:headerPts;
								long khOffset = sysOffset + (tsOffset - msOffset);
								long hOffset16ms = (khOffset & SYSTEMTIME_ROLLOVERMASK);
								long mOffset16ms = systemTimeWindow * 90;
								if (payloadStartedInPacket && (tsOffset >= 0 && tsOffset >= mOffset16ms) && tsOffset <= (SYSTEMTIME_ROLLOVERMASK - mOffset16ms) && hOffset16ms >= mOffset16ms && hOffset16ms <= (SYSTEMTIME_ROLLOVERMASK - mOffset16ms) && msOffset >= mOffset16ms && msOffset <= (SYSTEMTIME_ROLLOVERMASK - mOffset16ms))
								{
									systemTimeMapped = true;
									headerDataValid = true;
									long hOffsetMask = khOffset & SYSTEMTIME_HIGHMASK;
									logInfo(JSON.regionMatches("", 30 - -11)+Long.toHexString(hOffsetMask));    
				 					audioRolloverTimecode.setHighBits(hOffsetMask);
				 					videoRolloverTimecode.setHighBits(hOffsetMask);
									this.ptsRolloverTimecode.setHighBits(hOffsetMask);
									this.dtsRolloverTimecode.setHighBits(hOffsetMask);
									this.rolloverTimecode.setHighBits(hOffsetMask);
								}
								else
								{
									headerDataValid = false;
								}
							}
				 				  
							if (headerDataValid)
							{
								// A PES start closes the previous audio PES and opens one sized
								// from pesPayloadLen; the rest of the packet is then written to
								// it.
								if (packetPID == audioPid)
								{
									if (payloadStartedInPacket)
									{
										flushAudioPacket(rtpTrack);
										startAudioPes(rtpTrack, pesPayloadLen, headerPts, headerDts);
									}
									writeAudioPayload(rtpTrack, continuityCounter, bytes, start+end+pos, TS_PACKETLEN - pos);
								}
								else if (packetPID == videoPid)
								{
									if (headerPts >= 0)
										currentPts = headerPts;
									// flush and startup
									if(videoAligned)
									{
										// Same aligned handling as videoAvailable, except that an
										// extension adds pesPayloadLen to the expected size.
										if (payloadStartedInPacket)
										{
											if(videoExtensionCount <= maxVideoExtensionCount && lastFramePts == currentPts)
											{
												if(hasPendingVideoFrame)
												{
													addVideoBytes(rtpTrack, pesPayloadLen);
												}
												videoExtensionCount++;
											}
											else
											{
												if(hasPendingVideoFrame)
												{
													flushVideoPes(rtpTrack);
												}
												
												startVideoPes(rtpTrack, pesPayloadLen, headerPts, headerDts);
												hasPendingVideoFrame = true;
												lastFramePts = currentPts;
												videoExtensionCount = 0;
											}
										}
										writeVideoPayload(rtpTrack, continuityCounter, bytes, start+end+pos, TS_PACKETLEN - pos);
									}
									else if(pendingVideoBuffer != null)
									{
										// Appends this packet's payload, at most 184 bytes after
										// the 4-byte header, so two payloads fit in the 1024-byte
										// pending buffer.
										try {							
											System.arraycopy(bytes, start+end+pos, pendingVideoBuffer, pendingVideoFill, TS_PACKETLEN - pos);
										}
										catch (Exception e)
										{
											
										}

										pendingVideoFill += TS_PACKETLEN - pos;
										pendingVideoChunks++;
										
										if(pendingVideoChunks >= 2)
										{
											int ix = 0;
											while(ix < (pendingVideoFill - 2))
											{
												if(pendingVideoBuffer[0+ix] == 0 && pendingVideoBuffer[1+ix] == 0 && pendingVideoBuffer[2+ix] == 1)
												{
													if(ix > 0)
													{
														if(pendingVideoBuffer[ix-1] == 0)	// 4 byte leadin
															ix--;
													}
													if(ix > 0 && hasPendingVideoFrame)
													{
														writeVideoPayload(rtpTrack, -1, pendingVideoBuffer, 0, ix);
													}

													if(hasPendingVideoFrame)
													{
														flushVideoPes(rtpTrack);
													}
													
													startVideoPes(rtpTrack, 0, pendingVideoPts, pendingVideoDts);
													hasPendingVideoFrame = true;
													writeVideoPayload(rtpTrack, -1, pendingVideoBuffer, ix, pendingVideoFill - ix);
													break;
												}
												ix++;
											}
											pendingVideoBuffer = null;
											pendingVideoChunks = 0;
											pendingVideoFill = 0;
										}
									}
									else
									{
										if (payloadStartedInPacket)
										{
											if(videoExtensionCount <= maxVideoExtensionCount && lastFramePts == currentPts)
											{
												if(hasPendingVideoFrame)
												{
													addVideoBytes(rtpTrack, 0);
												}
												videoExtensionCount++;
											}
											else
											{
												pendingVideoHeaderLength = pesPayloadLen;
												pendingVideoPts = headerPts;
												pendingVideoDts = headerDts;
												pendingVideoBuffer = new byte[1024];
												pendingVideoChunks = 0;
												pendingVideoFill = 0;
												
												try {							
													System.arraycopy(bytes, start+end+pos, pendingVideoBuffer, pendingVideoFill, TS_PACKETLEN - pos);
												}
												catch (Exception e)
												{
													
												}

												pendingVideoFill += TS_PACKETLEN - pos;
												pendingVideoChunks++;
												lastFramePts = currentPts;
												videoExtensionCount = 0;
											}
										}
										if(pendingVideoBuffer == null)
										{
											writeVideoPayload(rtpTrack, -1, bytes, start+end+pos, TS_PACKETLEN - pos);
										}
									}
								}
							}
						}
					}
				}
			}
			// end equal to len finishes cleanly; a trailing piece shorter than 188 bytes is warned
			// about and ignored.
			end += TS_PACKETLEN;
			if (end == len)
				break;
			if (end+TS_PACKETLEN > len)
			{
				if (loggingThrottle.doLog())
					logWarn(Base64.lastIndexOf(43 * 35, "")+(end+TS_PACKETLEN)+""+len);
				break;
			}
		}
	}

	/**
	 * Emits the current audio PES only once all expectedAudioSize bytes are in; earlier calls just
	 * reset state. Unaligned mode splits the leftover-plus-PES buffer into AAC, MP3 or AC3 frames,
	 * each written with a timecode advanced by its sample count, and keeps an unconsumed tail for
	 * the next PES. Aligned mode either splits a multi-frame buffer the same way or writes the
	 * fragments gathered by writeAudioPayload as one packet. Per-PES fields are reset at the end,
	 * even after an exception.
	 */
	private final void flushAudioPacket(RTPTrack rtpTrack)
	{
		try
		{
			if (expectedAudioSize > 0 && audioBytesReceived == expectedAudioSize)
			{
				int timescale = rtpTrack.getTimescale();
				// Ticks in the track timescale become milliseconds. Example: 180000 ticks at
				// timescale 90000 give 2000.
				long timecode = Math.round((audioRolloverTimecode.get() * 1000.0) / timescale);

			    if (!audioAligned && audioFrameBuffer != null)
			    {
			    	// The previous tail goes to the front; writeAudioPayload left exactly that
			    	// much room when it sized the buffer.
			    	if (audioLeftover != null)
			    	{
				    	try {							
							System.arraycopy(audioLeftover, 0, audioFrameBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
							
						}
			    		audioLeftover = null;
			    	}
			    	
			    	int consumed = 0;
			    	int ix = 0;
			    	int frameCount = 0;
			    	int audioFrameSize = -1;
			    	long frameTimecode = audioRolloverTimecode.get();
		        	AACFrame aacFrame;
		        	if (audioCodecId == 10)
		        	{
			        	// A frame is accepted only if another frame sync, 0xFFF, starts right
			        	// after it, so the buffer's last frame is held back and kept as tail.
			        	// Bytes that do not decode are passed one at a time.
			        	while (true)
			        	{
				        	aacFrame = AACUtils.decodeFrame(audioFrameBuffer, ix);
				        	if (aacFrame == null)
				        	{
				        		ix++;
				        		continue;
				        	}
				        	int frameSize = aacFrame.getSize();
				        	
				        	if (frameSize <= 0)
				        	{
				        		ix++;
				        		continue;
				        	}
				        	
				        	int nextFrame = ix + frameSize;
				        	if (nextFrame + 2 >= audioFrameBuffer.length)
				        		break;
				        	
				        	if (((audioFrameBuffer[nextFrame+0] & 0xFF) == 0xFF) && ((audioFrameBuffer[nextFrame+1] & 0xF0) == 0xF0))
				        	{
					        	boolean firstFrame = false;
					        	// A new AAC config is built for the first frame and whenever the
					        	// rate or channel index changes, and the stream's metadata flag is
					        	// reset so it is sent again.
					        	if (aacRateIndex >= 0)
					        		firstFrame = !AACUtils.compareFrameParams(audioFrameBuffer, ix, aacRateIndex, aacChannelIndex);
					        	else
					        		firstFrame = true;
					        	// Frames with a CRC have 2 more header bytes, so the payload
					        	// starts 7 or 9 bytes into the frame.
					        	int configOffset = aacFrame.isErrorBitsAbsent()?0:2;

					        	if (firstFrame)
					        	{
							        aacRateIndex = aacFrame.getRateIndex();
							        aacChannelIndex = aacFrame.getChannelIndex();
							        
							        byte[] codecConfig = new byte[2];
							        AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
							        audioTrack.setCodecConfig(codecConfig);
							        rtpTrack.getStream().resetSentMetadataFlag();
							        sendCodecConfig = true;
					        	}

					        	timecode = Math.round((frameTimecode * 1000.0) / timescale);

					        	if (sendCodecConfig)
						        {
						        	if (audioCodecId == 10)
						        	{
						        		byte[] audioCodecConfig =  audioTrack.getCodecConfig();
										if (debugLog)
											logDebug(Base64.lastIndexOf(27 * 19, "")+DebugUtils.formatBytesShort(audioCodecConfig));
							        	RTPUtils.writeCodecConfig(audioTrack, timecode, audioCodecConfig);
						        	}
						        	sendCodecConfig = false;
						        }

						        audioPacket.clearFragments();
						        audioPacket.setTimecode(timecode);
						        PacketFragment pf = new PacketFragment(audioFrameBuffer, ix+7+configOffset, frameSize-(7+configOffset));
						        audioPacket.addFragment(pf);
						        audioPacket.write(audioTrack, timecode);

						        // Frame time advances by samples times timescale over sample rate.
						        // Example: 1024 samples at 48000 Hz with timescale 90000 add 1920
						        // ticks, about 21 ms.
						        int sampleRate = aacFrame.getSampleRate();
						        if (sampleRate > 0)
						        	frameTimecode += aacFrame.getSampleCount() * timescale / sampleRate;
						        else
						        	frameTimecode += aacFrame.getSampleCount();

						        audioFrameSize = frameSize;
						        ix += audioFrameSize;
						        consumed = ix;
						        maxAudioFrameSize = Math.max(maxAudioFrameSize, audioFrameSize);
						        frameCount++;
				        	}
				        	else
				        		ix++;
				        	
			    			// Scanning stops once fewer than 8 bytes remain after ix.
			    			if(ix >= (audioFrameBuffer.length - 7))
			    				break;
			        	}
		        	}
		        	else if (audioCodecId == 2)
		        	{
			        	// MP3 frames are located with the header-sync helper on the 4 bytes at ix.
			        	// A frame is taken when its size plus 4 fits in the buffer; after the
			        	// first frame, one that does not fit ends the scan and becomes the tail.
			        	while (true)
			        	{
			        		audioFrameSize = -1;
			        		if(ix + 4 >= audioFrameBuffer.length)
			        			break;
			        		if(mp3Header == null)
			        		{
			        			mp3Header = new MP3HeaderData();
			        			mp3HeaderBytes = new byte[4];
			        		}
			    			try {							
			    				System.arraycopy(audioFrameBuffer, ix, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
								
							}
			    			int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
			    			if(mp3HeaderInt == 0)
			    			{
			    				ix++;
			    				continue;
			    			}
			    			MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3Header);
			    			int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
			    			if(mp3FrameSize <= 0)
			    			{
			    				ix++;
			    				continue;
			    			}
			     			if((ix + mp3FrameSize + 4) > audioFrameBuffer.length)
			    			{
			    				if(frameCount > 0)
			    	        		break;
			    				ix++;
			    				continue;
			    			}

				        	timecode = Math.round((frameTimecode * 1000.0) / timescale);

					        audioPacket.clearFragments();
					        audioPacket.setTimecode(timecode);
					        PacketFragment pf = new PacketFragment(audioFrameBuffer, ix, mp3FrameSize + 4);
					        audioPacket.addFragment(pf);
					        audioPacket.write(audioTrack, timecode);

					        audioFrameSize = mp3FrameSize + 4;
					        
					        int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
					        int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
					        if (sampleRate > 0)
					        	frameTimecode += sampleCount * timescale / sampleRate;
					        else
					        	frameTimecode += sampleCount;

					        ix += audioFrameSize;
					        consumed = ix;
					        		
					        maxAudioFrameSize = Math.max(maxAudioFrameSize, mp3FrameSize);
					        frameCount++;
			        	}
		        	}
		        	else if (audioCodecId == 1)
		        	{
			        	// AC3 frames follow the same rules: bytes that do not decode are skipped
			        	// one at a time, and after the first frame, an incomplete one ends the
			        	// scan.
			        	while (true)
			        	{
			        		audioFrameSize = -1;
			        		if((ix + 8) >= audioFrameBuffer.length)
			        			break;
			        		AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioFrameBuffer, ix, audioFrameBuffer.length-ix);
			        		if(ac3Frame == null)
			        		{
			        			ix++;
			        			continue;
			        		}
			        		
			        		int ac3FrameSize = ac3Frame.getFrameSize();
			        		if(ac3FrameSize <= 0)
			        		{
			        			ix++;
			        			continue;
			        		}
				        	if((ix + ac3FrameSize) > audioFrameBuffer.length)
				        	{
				        		if(frameCount > 0)
				        			break;
				        		ix++;
				        		continue;
				        	}

				        	timecode = Math.round((frameTimecode * 1000.0) / timescale);

					        audioPacket.clearFragments();
					        audioPacket.setTimecode(timecode);
					        PacketFragment pf = new PacketFragment(audioFrameBuffer, ix, ac3FrameSize);
					        audioPacket.addFragment(pf);
					        audioPacket.write(audioTrack, timecode);

					        audioFrameSize = ac3FrameSize;
					        
					        int sampleRate = ac3Frame.getSampleRate();
			        		int sampleCount = ac3Frame.getSamplesPerFrame();
					        if (sampleRate > 0)
					        	frameTimecode += sampleCount * timescale / sampleRate;
					        else
					        	frameTimecode += sampleCount;

					        ix += audioFrameSize;
					        consumed = ix;
					        		
					        maxAudioFrameSize = Math.max(maxAudioFrameSize, audioFrameSize);
					        frameCount++;
			        	}
		        	}
		        		        	
		        	// keep the unconsumed tail for the next PES
		        	int totbytes = audioFrameBuffer.length - consumed;
		        	// The tail is kept only if no frame size is known yet or it is at most three
		        	// largest frames. Example: with a largest frame of 768, a 500-byte tail is
		        	// kept and a 3000-byte tail dropped.
		        	if(totbytes > 0)
		        	{
		        		if((maxAudioFrameSize <= 0) || (totbytes <= (maxAudioFrameSize * 3)))
		        		{
		        			audioLeftover = new byte[totbytes];
		        	    	try {							
		        				System.arraycopy(audioFrameBuffer, consumed, audioLeftover, 0, audioLeftover.length);
		        			}
		        			catch (Exception e)
		        			{
		        				
		        			}
		        		}
		        	}
		        	
				    audioFrameBuffer = null;
				}
		        
			    // Aligned output waits for this; for codec 10 it needs a config on the audio
			    // track.
			    if (awaitingCodecConfig && (audioCodecId != 10 || audioTrack.isCodecConfig()))
			    	awaitingCodecConfig = false;
			    
			    // A config raised by writeAudioPayload is written at the PES timecode before the
			    // aligned frames of this PES.
			    if (sendCodecConfig)
			    {
		        	if (audioCodecId == 10)
		        	{
		        		byte[] audioCodecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							logDebug(Base64.lastIndexOf(24 + 96, "")+DebugUtils.formatBytesShort(audioCodecConfig));
			        	RTPUtils.writeCodecConfig(audioTrack, timecode, audioCodecConfig);
		        	}
		        	sendCodecConfig = false;
			    }

			    if (!awaitingCodecConfig && audioAligned)
			    {
				    if (audioFrameBuffer != null)
				    {
				    	long frameTimecode = audioRolloverTimecode.get();
				    	int ix = 0;
				    	int remBytes = audioBytesReceived;
				    	if (audioCodecId == 10)
				    	{
				    		// Multi-frame aligned AAC: each pass strips the 7-byte header, checks
				    		// that the rest of the frame is present, and writes the payload
				    		// starting 2 bytes further when a CRC is present.
				    		while(remBytes > 7)
				    		{
				    			timecode = Math.round((frameTimecode * 1000.0) / timescale);
				    			AACFrame aacFrame = AACUtils.decodeFrame(audioFrameBuffer, ix);
					    		if(aacFrame == null)
					    		{
					    			break;
					    		}
					    		remBytes -= 7;
					    		ix += 7;
					    		
						    	int frameSize = aacFrame.getSize();
						    	if((frameSize <= 7) || (remBytes < (frameSize-7)))
						    	{
						    		break;
						    	}
						    	
							    if (debugLog)
							    	logDebug(JSON.regionMatches("", 41 + 102)+timecode);
			
						        int configOffset = 0;
						        if (aacFrame.isErrorBitsAbsent())
						        {
						        }
						        else
						        {
						        	configOffset = 2; // skip header 16-bit error check code
						        }
			
						        audioPacket.clearFragments();
						        audioPacket.setTimecode(timecode);
						        PacketFragment pf = new PacketFragment(audioFrameBuffer, ix+configOffset, frameSize-(7+configOffset));
						        audioPacket.addFragment(pf);
						        audioPacket.write(audioTrack, timecode);
			
						        frameSize -= 7;
								ix += frameSize;
								remBytes -= frameSize;
								if(remBytes <= 0)
									break;
								int frameRate = aacFrame.getSampleRate();
						        if (frameRate > 0)
						        	frameTimecode += aacFrame.getSampleCount() * timescale / frameRate;
						        else
						        	frameTimecode += aacFrame.getSampleCount();
				    		}
				    	}
				    	else if (audioCodecId == 2)
				    	{
				    		while(true)
				    		{
				    			if((ix + 4) >= audioFrameBuffer.length)
				    				break;
				    			if(mp3Header == null)
				    			{
				        			mp3Header = new MP3HeaderData();
				        			mp3HeaderBytes = new byte[4];
				    			}
				    			try {							
				    				System.arraycopy(audioFrameBuffer, ix, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
									
								}
				    			int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
				    			if(mp3HeaderInt == 0)
				    			{
				    				break;
				    			}
				    			
				    			MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3Header);
				    			int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
				    			if(frameSize <= 0)
				    				break;
				    			if((ix + frameSize + 4) > audioFrameBuffer.length)
				    				break;

				    			timecode = Math.round((frameTimecode * 1000.0) / timescale);
			    	    		
						        audioPacket.clearFragments();
						        audioPacket.setTimecode(timecode);
						        PacketFragment pf = new PacketFragment(audioFrameBuffer, ix, frameSize + 4);
						        audioPacket.addFragment(pf);
						        audioPacket.write(audioTrack, timecode);

						        int frameRate = MP3BufferedDecoder.frequency(mp3Header);
						        int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (frameRate > 0)
						        	frameTimecode += sampleCount * timescale / frameRate;
						        else
						        	frameTimecode += sampleCount;
							
								ix += (frameSize + 4);
								remBytes -= (frameSize + 4);
								if(remBytes <= 0)
									break;
				    		}
				    	}
				    	else if (audioCodecId == 1)
				    	{
				    		while(true)
				    		{
				    			if((ix + 8) >= audioFrameBuffer.length)
				    				break;
				    			AC3Frame frame = AC3Utils.decodeAC3Frame(audioFrameBuffer, ix, audioFrameBuffer.length-ix);
				    			if(frame == null)
				    				break;
				    			
				    			int frameSize = frame.getFrameSize();
				    			if(frameSize <= 0)
				    				break;
				    			if((ix + frameSize) > audioFrameBuffer.length)
				    				break;

				    			timecode = Math.round((frameTimecode * 1000.0) / timescale);
			    	    		
						        audioPacket.clearFragments();
						        audioPacket.setTimecode(timecode);
						        PacketFragment pf = new PacketFragment(audioFrameBuffer, ix, frameSize);
						        audioPacket.addFragment(pf);
						        audioPacket.write(audioTrack, timecode);

						        int frameRate = frame.getSampleRate();
						        int sampleCount = frame.getSamplesPerFrame();
								if (frameRate > 0)
						        	frameTimecode += sampleCount * timescale / frameRate;
						        else
						        	frameTimecode += sampleCount;
							
								ix += frameSize;
								remBytes -= frameSize;
								if(remBytes <= 0)
									break;
				    		}
				    	}
			
				    }
				    else
				    {
		    			// Single-frame aligned PES: the fragments writeAudioPayload already added
		    			// form the packet, written at the PES timecode.
		    			if(debugLog)
						    logDebug(JSON.regionMatches("", -48 - -51)+timecode);
						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
				    }
			    }
			}
		}
		catch (Exception e)
		{
		}
		
	    // Clean up for next one
		expectedAudioSize = -1;
		audioBytesReceived = 0;
	    audioPacket.clearFragments();
	    alignmentState = 0;
	    audioFrameBuffer = null;
	    audioContinuityNext = -1;
	    audioContinuityOk = true;
	}
	
	/**
	 * Closes the running video frame. It is dropped, with an optional warning, when the expected
	 * size is known and not met, or when dropping is on and a continuity gap was seen. Otherwise
	 * start codes are converted for codecs 7 and 12, a codec config is sought until one is found,
	 * and the frame is written with DTS as timecode and PTS minus DTS as offset, possibly through
	 * the deferred B-frame path. Per-frame fields are reset afterwards in every case.
	 */
	private final void flushVideoPes(RTPTrack rtpTrack)
	{
		try
		{
			if ((expectedVideoLength > 0 && receivedVideoLength != expectedVideoLength) || (dropIncompleteVideoFrames && !videoContinuityOk))
			{
				if (logIncompleteVideoFrames)
				{
					logWarn(JSON.regionMatches("", -32 - -41)+receivedVideoLength+""+expectedVideoLength+""+videoContinuityOk+JSON.regionMatches("", 368 / 59)+videoRolloverTimecode.get());
				}
			}
			else
			{
				int timescale = rtpTrack.getTimescale();
				long timecode = Math.round((videoRolloverTimecode.get() * 1000.0) / timescale);
				long timeoffset = 0;
				
				// Example: PTS 183000 and DTS 180000 at timescale 90000 round to 2033 and 2000 ms,
				// giving timecode 2000 and offset 33.
				if (hasPts && hasDts)
				{
					long pts = Math.round((ptsRolloverTimecode.get() * 1000.0) / timescale);
					long dts = Math.round((dtsRolloverTimecode.get() * 1000.0) / timescale);
					timecode = dts;
					timeoffset = (pts - dts);
				}
				
				if (videoCodecId == 7 || videoCodecId == 12)
				{
					convertStartCodes(videoPacket);
				}
				
				if (needsCodecConfig)
				{
					byte[] codecConfig = null;
					switch (videoCodecId)
					{
						case 7:
							codecConfig = videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo spsppsInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (spsppsInfo != null)
								{
									byte[] profileBytes = rtpTrack.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(spsppsInfo.sps, spsppsInfo.ppss, profileBytes);
									if (debugLog)
									{
										logWarn(JSON.regionMatches("", 21 * 61)+DebugUtils.formatBytesShort(codecConfig));
									}
								}
							}
							break;
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						rtpTrack.getStream().resetSentMetadataFlag();
						// Once a config is written, needsCodecConfig stays false for the rest of
						// the stream.
						RTPUtils.writeCodecConfig(videoTrack, videoCodecId, timecode, codecConfig);
						needsCodecConfig = false;
					}
				}
			
				if (!needsCodecConfig)
				{
					if (debugLog)
					{
						logDebug(JSON.regionMatches("", 1534 / 220)+timecode);
					}
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timeoffset);
				
					if((videoCodecId == 7 || videoCodecId == 12) && adjustBFrameTimecodes)
					{
						// The held frame is written only now. If the new timecode is earlier than
						// the held one, the held frame moves to the midpoint of the new timecode
						// and the largest already written, with an offset making its composition
						// time equal its former timecode. Example: held 200, new 167, largest
						// written 133 give timecode 150 and offset 50.
						if(deferredVideoPacket != null)
						{
							long deferredStartTimecode = deferredVideoPacket.getTimecode();
							if(timecode < deferredStartTimecode)
							{
								long adjTimecode = (timecode + deferredTimecode) / 2L;
								long adjTimeoffset = (deferredStartTimecode - adjTimecode);
								deferredVideoPacket.setTimecode(adjTimecode);
								deferredVideoPacket.setTimeoffset(adjTimeoffset);
							}
							deferredTimecode = Math.max(deferredTimecode, deferredVideoPacket.getTimecode());
							deferredVideoPacket.write(videoTrack, deferredVideoPacket.getTimecode());
						}
						// A clone of the current frame is held until the next flush.
						deferredVideoPacket = videoPacket.clone();
					}
					else
					{
						// Codec 10 frames must pass MPEG4Utils.formatPacket; codec 11 frames
						// become a list of packets, written only when non-empty.
						boolean okToWrite = true;
						videoPacket.setTimecodeMillis(timecode);
						List<RTPPacket> packets = null;
						switch (videoCodecId)
						{
							case 10:
								okToWrite = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								packets = MPEG2Utils.formatPacket(videoPacket, timecode);
								okToWrite = packets.size()>0;
								break;
							default:
								break;
						}
						if (okToWrite)
						{
							if (packets != null)
							{
								for (RTPPacket packet : packets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		    if(loggingThrottle.doLog())
		    	logError(Base64.lastIndexOf(864 / 150, "")+rtpTrack.getTrackId()+JSON.regionMatches("", 25 * 45), e);
		}
		// Clean up for the next one
		expectedVideoLength = -1;
		receivedVideoLength = 0;
		fragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		currentFragment = null;
		tempChunkReady = false;
		tempChunkOffset = 0;
		this.tempChunks.clear();
		tempChunkBytes = 0;
		videoContinuityNext = -1;
		videoContinuityOk = true;
	}

	/**
	 * Resets per-PES audio state for a PES of audioExpectedSize bytes and sets the audio timecode
	 * from DTS, or PTS when DTS is negative; codec 10 starts with 7 header bytes pending.
	 */
	private final void startAudioPes(RTPTrack rtpTrack, int audioExpectedSize, long headerPts, long headerDts)
	{
		expectedAudioSize = audioExpectedSize;
		audioBytesReceived = 0;
		pendingHeaderBytes = (audioCodecId == 10) ? 7 : 0;
	    audioPacket.clearFragments();
	    audioRolloverTimecode.set(headerDts >= 0?headerDts:headerPts);
	    alignmentState = 0;
	    audioFrameBuffer = null;
	}
	
	/**
	 * Grows the expected size of the running frame when a same-PTS PES is merged into it.
	 */
	private final void addVideoBytes(RTPTrack rtpTrack, int videoExpectedSize)
	{
		expectedVideoLength += videoExpectedSize;
	}

	/**
	 * Starts a new video frame; timecodes change only for timestamps present, so a PES without PTS
	 * keeps the previous frame time.
	 */
	private final void startVideoPes(RTPTrack rtpTrack, int videoExpectedSize, long headerPts, long headerDts)
	{
		expectedVideoLength = videoExpectedSize;
		receivedVideoLength = 0;
		videoPacket.clearFragments();
		fragmentCount = 0;
		if (headerDts >= 0 || headerPts >= 0)
		{
			videoRolloverTimecode.set(headerDts >= 0?headerDts:headerPts);
		}
		hasPts = false;
		if (headerPts >= 0)
		{
			ptsRolloverTimecode.set(headerPts);
			hasPts = true;
		}
		hasDts = false;
		if (headerDts >= 0)
		{
			dtsRolloverTimecode.set(headerDts);
			hasDts = true;
		}
		pendingFragment.clear();
		currentFragment = null;	
		tempChunkReady = false;
		tempChunkOffset = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
	}

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] _bytes, int _offset, int _len)
		{
			bytes = _bytes;
			offset = _offset;
			len = _len;
		}
	}
	 
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int position = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			position = 0;
		}
	}
	
	/**
	 * Partial PMT body: buffer sized to the expected byte count, bytes filled, next expected
	 * continuity counter, program number and program-info length for parsePMT.
	 */
	class PMTHolder
	{
		private byte[] buffer = null;
		private int filled = 0;
		private int continuity = -1;
		private int pmtPid = 0;
		private int descriptorsLength = 0;
	}

	/**
	 * Partial PAT body with bytes filled and the next expected continuity counter.
	 */
	class PATHolder
	{
		private byte[] buffer = null;
		private int filled = 0;
		private int continuity = -1;
	}

	/**
	 * Adds one packet's audio payload to the current PES. A continuity counter of -1 skips the gap
	 * check. Payload is clamped so the PES never exceeds expectedAudioSize, and nothing is stored
	 * until an audio track exists and a PES has been started. When the PES fills up it is flushed
	 * right here.
	 */
	private final void writeAudioPayload(RTPTrack rtpTrack, int continuityCounter, byte[] inBuffer, int offset, int packetLen)
	{
		if(continuityCounter >= 0)
		{
			if(audioContinuityNext >= 0)
			{
				// Example: counters 14, 15, 0 match the expected 14, 15, 16 taken modulo 16; 14
				// followed by 1 marks a gap.
				if((audioContinuityNext % 16) != continuityCounter)
				{
					audioContinuityOk = false;
				}
				audioContinuityNext++;
			}
			else
			{
				audioContinuityNext = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}
		
		if (audioTrack != null)
		{
			if(expectedAudioSize >= 0)
			{
				// Example: expected 500, received 400 and a 184-byte packet is cut to 100.
				if ((audioBytesReceived + packetLen) > expectedAudioSize)
					packetLen = expectedAudioSize - audioBytesReceived;
				int len = packetLen;
				int pos = offset;
			
			    if (audioAligned)
			    {
			    	if (audioCodecId == 10)
			    	{
				    	boolean firstFrame = false;
				    	AACFrame aacFrame = null;
	
				    	// Aligned mode inspects the first frame of the PES to decide whether it
				    	// holds one frame or several.
				    	if((audioBytesReceived == 0) && (len >= 7))
				    	{
				        	aacFrame = AACUtils.decodeFrame(inBuffer, pos);
				
				        	if (aacRateIndex >= 0)
				        		firstFrame = !AACUtils.compareFrameParams(inBuffer, pos, aacRateIndex, aacChannelIndex);
				        	else
				        		firstFrame = true;
				        	
				        	pendingHeaderBytes = 7;
					        if(aacFrame != null)
					        	pendingHeaderBytes += aacFrame.isErrorBitsAbsent()?0:2;
				    	}
	    		        
					    if(alignmentState == 0)
					    {
					    	if(aacFrame != null)
					    		alignmentState = expectedAudioSize > aacFrame.getSize() ? 1 : -1;
					    }
				    	
					    if (firstFrame && aacFrame != null)
					    {
					        aacRateIndex = aacFrame.getRateIndex();
					        aacChannelIndex = aacFrame.getChannelIndex();
					        
					        byte[] codecConfig = new byte[2];
					        AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					        audioTrack.setCodecConfig(codecConfig);
					        rtpTrack.getStream().resetSentMetadataFlag();
					        sendCodecConfig = true;
					    }
			    	}
			    	else if (audioCodecId == 2)
			    	{
				    	if((audioBytesReceived == 0) && (len >= 4))
				    	{
				    		if(mp3Header == null)
				    		{
				    			mp3Header = new MP3HeaderData();
				    			mp3HeaderBytes = new byte[4];
				    		}
			    			try {							
			    				System.arraycopy(inBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
								
							}
			    			int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
			    			if(mp3HeaderInt != 0)
			    			{
			    				MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3Header);
				    			int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
				    			alignmentState = expectedAudioSize > (mp3FrameSize+4) ? 1 : -1;
			    			}
				    	}
			    	}
			    	else if (audioCodecId == 1)
			    	{
				    	if((audioBytesReceived == 0) && (len >= 8))
				    	{
				    		AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(inBuffer, pos, len-pos);
				    		if(ac3Frame != null)
				    		{
				    			int ac3FrameSize = ac3Frame.getFrameSize();
				    			alignmentState = expectedAudioSize > ac3FrameSize ? 1 : -1;
				    		}
				    	}
			    	}
			   }
		    
		       // Single-frame or undetermined aligned PES: header bytes are stripped, across
		       // packets if needed, and the rest is kept as fragments into inBuffer. Example: 9
		       // pending bytes and a 5-byte payload leave 4 pending for the next packet.
		       if ((audioAligned) && (alignmentState <= 0))
			   {
		    	    if(pendingHeaderBytes > 0)
		    	    {
		    	    	if(pendingHeaderBytes <= len)
		    	    	{
		    				len -= pendingHeaderBytes;
		    				pos += pendingHeaderBytes;
		    				pendingHeaderBytes = 0;
		    	    	}
		    	    	else
		    	    	{
		    	    		pendingHeaderBytes -= len;
		    				pos += len;
		    				len = 0;
		    	    	}
		    	    }
		    	    
		        	if(len > 0)
		        	{
						PacketFragment pf = new PacketFragment(inBuffer, pos, len);
						audioPacket.addFragment(pf);
		        	}
			    }
			    else
			    {
			    	// Otherwise bytes are copied into the frame buffer after room for any leftover
			    	// tail; the buffer is sized on first use as expected size plus tail.
			    	int leftoverSize = (audioLeftover != null) ? audioLeftover.length : 0;
		    	    
			    	if (audioFrameBuffer == null)
				    	audioFrameBuffer = new byte[expectedAudioSize+leftoverSize];
			    	
			    	try {							
						System.arraycopy(inBuffer, offset, audioFrameBuffer, leftoverSize+audioBytesReceived, packetLen);
					}
					catch (Exception e)
					{
						
					}
				 }
			     audioBytesReceived += packetLen;

			     // did we receive the entire audio packet?
				if (audioBytesReceived == expectedAudioSize)
				{
					flushAudioPacket(rtpTrack);
				}
			}
		}
	}

	/**
	 * Video payload is appended with the flush flag off.
	 */
	private final void writeVideoPayload(RTPTrack rtpTrack, int continuityCounter, byte[] inBuffer, int offset, int packetLen)
	{
		appendVideoFragment(rtpTrack, continuityCounter, inBuffer, offset, packetLen, false);
	}

	// converts Annex B start codes into 4 byte NAL unit length prefixes
	private final void convertStartCodes(RTPPacket videoPacket)
	{
		// Each 3- or 4-byte start code becomes a 4-byte big-endian length of the NAL unit after
		// it; a 3-byte code gets a zero inserted by copying the fragment into a buffer one byte
		// longer. A length is written once the next start code or the end is known: offset is
		// where the current fragment begins in the packet and prevStart plus prevOffset where the
		// previous code begins. Example: codes at 0 and 20 give a first length of 16.
		int offset = 0;
		int prevOffset = -1;
		int prevStart = -1;
		int prevFragOffset = -1;
		byte[] prevBuffer = null;
		
		for (IPacketFragment fragment : videoPacket.getFragments())
		{
			byte[] buffer = fragment.getBuffer();
			int fragOffset = fragment.getOffset();
			int fragLen = fragment.getLen();

			boolean modified = false;
			// Stepping 3 bytes suffices because any 00 00 01 has one byte on a visited position;
			// from a byte of 0 or 1 the loop checks it and up to two bytes back for the pattern.
			for (int index = 0; index < fragLen; index += 3)
			{
				if ((buffer[fragOffset+index]&0xff) > 1)
				{
					continue;
				}
				
				boolean startFound = false;
				boolean inserted = false;
				
				int startPos = index;
				int count = 0;
				while ((buffer[fragOffset+index]&0xff) <= 1)
				{
					if (index < (fragLen-2) && (buffer[fragOffset+index+0] == 0 && buffer[fragOffset+index+1] == 0) && buffer[fragOffset+index+2] == 1)
					{
						startFound = true;
						break;
					}
					
					if (++count > 2 || index <= 0)
						break;
					
					index--;
				}
				
				if (!startFound)
				{
					index = startPos;
					continue;
				}
				
				if (index > 0 && buffer[fragOffset+index-1] == 0)
				{
					index--;
					inserted = true;
				}
				
				if (prevStart >= 0)
				{
					// write the length of the previous NAL unit over its start code
					BufferUtils.intToByteArray(offset + index - (prevStart + prevOffset) - 4, prevBuffer, prevFragOffset+prevOffset, 4);
				}
				
				if (!inserted)
				{
					byte[] tempBuffer = new byte[fragLen+1];

					int fragOffset2 = 0;
					if (index > 0)
					{
						try {							
							System.arraycopy(buffer, fragOffset, tempBuffer, fragOffset2, index);
						}
						catch (Exception e)
						{
							
						}
						fragOffset2 += index;
					}
					
					tempBuffer[fragOffset2] = 0;
					fragOffset2++;
					
					try {							
						System.arraycopy(buffer, fragOffset+index, tempBuffer, fragOffset2, fragLen-index);
					}
					catch (Exception e)
					{
						
					}
					fragOffset2 += fragLen-index;
					
					buffer = tempBuffer;
					fragOffset = 0;
					fragLen += 1;
					modified = true;
				}

				prevStart = offset;
				prevOffset = index;
				prevFragOffset = fragOffset;
				prevBuffer = buffer;
				
				// Moves past the rest of the start code before the next 3-byte step.
				index += 2;
			}
			
			if (modified)
			{
				fragment.setBuffer(buffer);
				fragment.setOffset(fragOffset);
				fragment.setLen(fragLen);
			}
			
			offset += fragLen;
		}

		if (prevStart >= 0)
		{
			// write the length of the last NAL unit over its start code
			BufferUtils.intToByteArray(offset - (prevStart + prevOffset) - 4, prevBuffer, prevFragOffset + prevOffset, 4);
		}
						
		// The packet size now includes the inserted bytes.
		videoPacket.setSize(offset);
	}
	
	/**
	 * Checks video continuity like the audio path, then adds the payload as a new fragment. If the
	 * last fragment ends in 00 or 01, the new bytes are merged into a copy of it instead, so a
	 * start code split across packets lands in one fragment where convertStartCodes, which scans
	 * each fragment on its own, can find it.
	 */
	private final void appendVideoFragment(RTPTrack rtpTrack, int continuityCounter, byte[] inBuffer, int offset, int packetLen, boolean flush)
	{
		if(continuityCounter >= 0)
		{
			if(videoContinuityNext >= 0)
			{
				if((videoContinuityNext % 16) != continuityCounter)
				{
					videoContinuityOk = false;
				}
				videoContinuityNext++;
			}
			else
			{
				videoContinuityNext = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}
		
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] lastBuffer = lastFragment.getBuffer();
			int lastLen = lastFragment.getLen();
			int lastOffset = lastFragment.getOffset();
			
			// a possibly split start code is merged with the following data
			if (lastLen > 0 && (lastBuffer[lastOffset+(lastLen-1)] & 0xff) <= 1)
			{
				byte[] tmpBuffer = new byte[lastLen+packetLen];
				
				try {							
					System.arraycopy(lastBuffer, lastOffset, tmpBuffer, 0, lastLen);
				}
				catch (Exception e)
				{
					
				}
				try {							
					System.arraycopy(inBuffer, offset, tmpBuffer, lastLen, packetLen);
				}
				catch (Exception e)
				{
					
				}
				
				lastFragment.setBuffer(tmpBuffer);
				lastFragment.setOffset(0);
				lastFragment.setLen(lastLen+packetLen);
				receivedVideoLength += packetLen;
				videoPacket.incSize(packetLen);
				return;
			}
		}
		
		PacketFragment fragment = new PacketFragment(inBuffer, offset, packetLen);

		videoPacket.addFragment(fragment);

		receivedVideoLength += packetLen;
	}
}
