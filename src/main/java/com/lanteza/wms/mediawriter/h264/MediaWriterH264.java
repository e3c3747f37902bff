/*
 * Records a stream into a QuickTime-style file with separate audio, video and data tracks, all
 * driven through one QTWriterContext. Each writePackets call passes lists of FLV-style packets and
 * their timecodes to writePacketsInternal, then empties every list it received. On a new file it
 * removes a leftover temporary file, then either loads the existing file for appending or versions
 * or deletes it. The first non-empty batch of each media type sets up that track's codec
 * configuration. Packets are then interleaved, rebased to the first written timecode and added to
 * their tracks; a close call flushes, writes the moov atom and notifies the application.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Default for recordData; it also serves as the fallback when the stream properties are read
	 * on the first write.
	 */
	public static final boolean DEFAULT_RECORDDATA = true;
	
	public static final boolean DEFAULT_RECORDONMETADATA = false;

	private IMediaStream stream = null;
	
	private MediaWriterItem mediaWriterItem = null;

	/**
	 * Name-to-AMFData entries added by putMetaData; setExtraMetadata swaps in a different map.
	 */
	private Map extraMetadata = new HashMap();
	
	/**
	 * When true, an existing file that is not appended to is renamed through FileUtils.versionFile
	 * instead of being deleted.
	 */
	private boolean versionFile = false;
	/**
	 * The three pending flags are cleared once a track's configuration is handled and are never
	 * set back in this class, so configuration runs once per writer instance.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending	= true;
	private boolean dataConfigPending = true;
	/**
	 * Forces the first written audio and video packets to timecode 0.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	/**
	 * The coordination-info packet is written once, at timecode 0, just before the first data
	 * packet.
	 */
	private boolean onCoordInfoPending = true;

	/**
	 * Codec ids taken from the FLV tag header nibbles; -1 until the matching config step runs.
	 */
	private int audioCodec = -1;
	private int videoCodec = -1;

	/**
	 * Count of leading FLV tag bytes stripped before a packet's payload goes into its track. AVC
	 * uses 5 (flag byte, packet type, three composition-time bytes) and AAC uses 2; other codecs
	 * keep the single flag byte.
	 */
	private int videoNalLength = 1;
	private int audioHeaderLength = 1;
	private int unused = 1;
	private QTWriterContext qtContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Kept across calls and passed to FLVUtils.interleavePackets on every batch.
	 */
	private long[] interleaveState = new long[3];
	
	/**
	 * Each unsupported-codec warning is logged at most once per writer.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	/**
	 * With waitForVideoKeyFrame set, video is dropped until the first keyframe, and skipAudio
	 * holds audio back until then.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudio = false;
	
	private boolean keyFrameReceived = false;
	/**
	 * Absolute timecode that all written packets are rebased against; it is fixed by the first
	 * packet written, once baseTimeSet becomes true.
	 */
	private long firstTimecode = 0;
	private boolean baseTimeSet = false;
	private double unusedDouble = 0;

	/**
	 * Largest rebased timecode written so far, in milliseconds, not counting appendDurationMillis.
	 */
	private long duration = 0;
	
	private boolean debug = false;

	
	/**
	 * Length already present in a file being appended to, taken from qtContext after
	 * loadForAppend; it is added to cue point timecodes.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
	/**
	 * Set again for every new file and cleared after notifying, so each file produces one
	 * write-complete notification.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read; the first write call clears it.
	 */
	private boolean settingsLoaded = true;
	
	public MediaWriterH264()
	{
		if (debug)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(53 * 45, ""));
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(25 * 15, "")+getClientIdText()+JSON.regionMatches("", -16 - -62)+mediaWriterItem);
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(8 - -53, "")+getClientIdText()+JSON.regionMatches("", 29 * 21)+stream);
	}

	/**
	 * Callers must not reuse the lists after this returns, because all six are cleared here;
	 * additionalLists is cleared only if it is non-null.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes,	List dataTimecodes, List additionalLists, boolean newFile, boolean close)
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(56 + 25, "")+getClientIdText()+Base64.lastIndexOf(30 + 102, "")+newFile+JSON.regionMatches("", 43 * 63)+newFile);
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, additionalLists, newFile, close);
		
	    audioPackets.clear();
	    videoPackets.clear();
	    dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		
		if(additionalLists != null)
			additionalLists.clear();
	}

	/**
	 * Returns the stream client's id as text, or a fixed fallback string when there is no stream
	 * or no client.
	 */
	private final String getClientIdText()
	{
		String clientIdText = JSON.regionMatches("", 23 - 13);
		if(stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
				clientIdText = client.getClientId()+"";
		}	
		return clientIdText;
	}
	/**
	 * Steps run in a fixed order: prepare files on newFile, set up pending codec configs, open
	 * both files at their ends, write the header, add interleaved packets, then finish on close.
	 * Exceptions during writing are logged and never thrown.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes,	List<Long> dataTimecodes, List additionalLists, boolean newFile, boolean close)
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(59 * 5, "")+getClientIdText()+Base64.lastIndexOf(37 + 99, "")+newFile+JSON.regionMatches("", 1262 / 189)+newFile+Base64.lastIndexOf(45 + 36, "")+stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.regionMatches("", 430 / 91)+newFile+Base64.lastIndexOf(8 + 49, "")+close+Base64.lastIndexOf(19 * 55, "")+audioPackets.size()+JSON.regionMatches("", 121 - 26)+videoPackets.size()+JSON.regionMatches("", 77 + 122)+dataPackets.size());
		
		File file = stream.getStreamFileForWrite();
		// The temporary file sits beside the output file, named from its absolute path plus a
		// fixed suffix.
		File tmpFile = new File(file.getAbsolutePath()+Base64.lastIndexOf(7 - -62, ""));

		// Property values override whatever the setters stored, since those values serve only as
		// defaults here.
		if(settingsLoaded)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(JSON.regionMatches("", -58 - -49), recordData);
				recordOnMetaData = props.getPropertyBoolean(JSON.regionMatches("", 828 / 223), recordOnMetaData);
			}
			
			settingsLoaded = false;
		}

		RandomAccessFile out = null;
		RandomAccessFile tmpOut = null;
		boolean append = false;
		
		if (newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.regionMatches("", 100 - 71)+file.getAbsolutePath()+Base64.lastIndexOf(823 / 193, "")+tmpFile.getAbsolutePath());
			// Starts as versionFile but becomes true when loading for append fails, so the
			// existing file is versioned rather than deleted.
			boolean allowReplaceExistingFiles = versionFile;
			append = stream.isAppend();
			notifyWriteComplete = true;
			
			qtContext.setOutPath(file.getAbsolutePath());

			// The temporary file is later reopened and written from its end, so a leftover copy
			// would otherwise have new data added after it.
			if (tmpFile.exists())
			{
				if(debug)
					WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 41 * 57)+getClientIdText()+JSON.regionMatches("", 744 / 178));

				try
				{
					tmpFile.delete();
				}
				catch(Exception e)
				{}
			}

			if (file.exists())
			{
				if (append)
				{
					// Both handles are needed for loadForAppend. If either fails to open, the load
					// is skipped and append keeps the stream's value.
					RandomAccessFile source = null;
					RandomAccessFile temp = null;
					
					try
					{
						source = new WowzaRandomAccessFile(file, Base64.lastIndexOf(94 - 5, ""));
					}
					catch (Exception e)
					{}
					
					if (source != null)
					{
						try
						{
							temp = new WowzaRandomAccessFile(tmpFile, JSON.regionMatches("", 76 + 119));
						}
						catch (Exception e)
						{}
						
						if (temp != null)
						{
							if (!QTWriterUtils.loadForAppend(source, temp, qtContext))
							{
								append = false;
								allowReplaceExistingFiles = true;
							}
							
							appendDurationMillis = qtContext.getAppendDurationMillis();
						}
					}
					
					// Both handles are closed whether or not the load succeeded; errors on close
					// are ignored.
					try
					{
						if (temp != null)
							temp.close();
						temp = null;
					}
					catch (Exception e)
					{}
					
					try
					{
						if (source != null)
							source.close();
						source = null;
					}
					catch (Exception e)
					{}
				}

				// A non-appended existing file is either versioned or deleted, so the new file
				// starts empty.
				if (!append)
				{
					if (allowReplaceExistingFiles)
					{
						FileUtils.versionFile(file);
					}
					else
					{
						try
						{
							file.delete();
						}
						catch (Exception ex)
						{}
					}
				}
			}
			else
			{
				// With no existing file there is nothing to append to.
				append = false;
			}
		}

		// an empty first packet leaves the audio config pending and skips to the next stage
		audioConfig:
		if (audioConfigPending && audioPackets.size() > 0)
		{
			// Looks for an AAC sequence header (codec 10, second byte 0) to pass to the AAC
			// extractor; packet stays null if none is found.
			AMFPacket packet = null;
			int l = audioPackets.size();
			
			for (int i = 0; i < l; i++)
			{
				ByteBuffer listPacket = audioPackets.get(i);
				if (listPacket.limit() < 2)
					continue;

				int b1 = listPacket.get(0);
				int b2 = listPacket.get(1);
				int codecId = FLVUtils.getAudioCodec(b1);
				boolean isCodecInfo = b2 == 0;

				if (codecId != 10 || !isCodecInfo)
					continue;

				packet = new AMFPacket();
				packet.setType(8);
				packet.setTimecode(0);
				packet.setAbsTimecode(0);
				packet.setDataBuffer(listPacket);
				break;
			}

			// The codec and timecode come from the first packet in the batch, not from the one the
			// scan found.
			long timecode = audioTimecodes.get(0).longValue();
			ByteBuffer packetData = audioPackets.get(0);	
			int dataSize = packetData.limit();
	
			if (dataSize <= 0)
				break audioConfig;
	
			byte firstByte = packetData.get(0); 
			
			// The high nibble of the FLV audio flag byte holds the codec. For 0xAF the signed byte
			// is -81, shifting gives -6 and masking with 0x0F gives 10, which selects AAC.
			audioCodec = ((int)firstByte >> 4) & 0x0F;
			
			String audioCodecString =  MediaUtils.audioCodecTypeToString(audioCodec);

			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.regionMatches("", 51 * 21)+timecode + JSON.regionMatches("", 160 / 39) + Integer.toHexString(audioCodec) +Base64.lastIndexOf(199 / 33, "")+audioCodecString+Base64.lastIndexOf(809 / 246, "")+audioHeaderLength);

			// AAC strips two header bytes per packet. The audio track is fetched from the context
			// only once.
			if (audioCodec == 10)
			{
				audioHeaderLength = 2;
				if(audioTrack == null)
					audioTrack = qtContext.getAudioTrack();
				
				QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode, packet);
			}
			else if (audioCodec == 2)
			{
				// MP3 and Speex are configured from the whole backing array of the first packet,
				// via ByteBuffer.array().
				byte[] configData = audioPackets.get(0).array();
				
				if(audioTrack == null)
					audioTrack = qtContext.getAudioTrack();

				QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(configData, audioTrack);
			}
			else if (audioCodec == 11)
			{
				byte[] configData = audioPackets.get(0).array();
				
				if(audioTrack == null)
					audioTrack = qtContext.getAudioTrack();

				QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(configData, audioTrack);
			}
			else
			{
				// Other codecs get no track configuration, and their packets are later dropped in
				// the write loop.
				if (warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf(597 / 114, "") + audioCodecString);
					warnAudioCodec = false;
				}
			}
			
			// Cleared even for unsupported codecs, so configuration is not retried on later
			// batches.
			audioConfigPending = false;
		}

		// an empty first packet leaves the video config pending and skips to the next stage
		videoConfig:
		if (videoConfigPending && videoPackets.size() > 0)
		{
			// Same scan as for audio, accepting codec 7 or 12 with second byte 0 as the sequence
			// header.
			AMFPacket packet = null;
			int l = videoPackets.size();
			
			for (int i = 0; i < l; i++)
			{
				ByteBuffer listPacket = videoPackets.get(i);
				if (listPacket.limit() < 2)
					continue;
				
				int b1 = listPacket.get(0);
				int b2 = listPacket.get(1);

				int codecId = FLVUtils.getVideoCodec(b1);
				boolean isCodecInfo = b2 == 0;
				
				if ((codecId != 7 && codecId != 12) || !isCodecInfo)
					continue;
				
				packet = new AMFPacket();
				packet.setType(9);
				packet.setTimecode(0);
				packet.setAbsTimecode(0);
				packet.setDataBuffer(listPacket);
				break;
			}

			long timecode = videoTimecodes.get(0).longValue();

			ByteBuffer packetData = videoPackets.get(0);	
			int dataSize = packetData.limit();
	
			if (dataSize <= 0)
				break videoConfig;
	
			byte firstByte = packetData.get(0); 
			
			// The low nibble of the FLV video flag byte is the codec: 0x17 & 0x0F gives 7 (AVC).
			videoCodec = (int)firstByte & 0x0F;
			
			String videoCodecString =  MediaUtils.videoCodecTypeToString(videoCodec);
			
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.regionMatches("", 123 + 53)+timecode + Base64.lastIndexOf(36 - 11, "") + Integer.toHexString(videoCodec) +Base64.lastIndexOf(55 - 21, "")+videoCodecString+JSON.regionMatches("", 91 + 81)+videoNalLength);
			
			// Only codec 7 configures the video track; codec 12 passes the scan but takes the
			// warning branch here.
			if (videoCodec == 7) //avc
			{
				videoNalLength = 5;
				if(videoTrack == null)
					videoTrack = qtContext.getVideoTrack();
				
				QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, timecode, packet);
			}
			else
			{
				if (warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.lastIndexOf(34 - 55, "") + videoCodecString);
					warnVideoCodec = false;
				}
			}

			videoConfigPending = false;
		}


		// If the context supplies no data track, the flag stays set and setup is tried again on
		// the next batch.
		if (dataConfigPending && dataPackets.size() > 0)
		{
			if(dataTrack == null)
				dataTrack = qtContext.getDataTrack();
			
			if(dataTrack != null)
			{
				QTWriterTrackCodecConfigData configData = new QTWriterTrackCodecConfigData();
				configData.addDataType(Base64.lastIndexOf(43 * 9, ""));
				configData.addDataType(Base64.lastIndexOf(15 - -18, ""));
				
				dataTrack.addCodecConfig(configData, true);
				dataTrack.setSampleType(3);
				// A timescale of 1000 means data-track times are in milliseconds.
				dataTrack.setTimescale(1000);
				dataConfigPending = false;
			}
		}

		// Audio is held back only on a new file whose batch has more than two video packets; the
		// first keyframe releases it.
		if (newFile && waitForVideoKeyFrame)
			skipAudio = videoPackets.size() > 2;

		try
		{
			// Writing starts at the current end of the file, so new samples follow any appended
			// content or the header written below.
			out = new WowzaRandomAccessFile(file, JSON.regionMatches("", 838 / 198));
			out.seek(out.length());

			tmpOut = new WowzaRandomAccessFile(tmpFile, Base64.lastIndexOf(55 * 29, ""));
			tmpOut.seek(tmpOut.length());

			qtContext.setTmpOut(tmpOut);

			// A header is written only for a fresh file; an appended file already has its own.
			if (newFile && !append)
				QTWriterUtils.writeNewFileHeader(out, qtContext);

			// FLVUtils.interleavePackets merges the three packet lists, their timecodes and
			// additionalLists into one list of AMFPackets.
			List<AMFPacket> packetList = (List<AMFPacket>)FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, additionalLists, interleaveState);
			
			for(AMFPacket amfPacket : packetList)
			{
				// Rebases to the first written packet and clamps at zero. For example, with
				// firstTimecode 5000, a packet at 5040 gets 40.
				long timecode = amfPacket.getAbsTimecode()-firstTimecode;
				
				if(timecode < 0)
					timecode = 0;
				
				int amfPacketType = amfPacket.getType();
				// Message types 18 and 15 are AMF0 and AMF3 data messages; recordData and
				// recordOnMetaData decide whether they are written.
				if(amfPacketType == 18 || amfPacketType == 15)
				{
					if(!recordData)
					{
						continue;
					}
					
					if(!recordOnMetaData && FLVUtils.isOnMetadataPacket(amfPacket))
					{
						continue;
					}
				}
				
				byte[] packetData = amfPacket.getData();
				int dataSize = amfPacket.getSize();

				if (dataSize <= 0)
					continue;
				
				int firstByte = amfPacket.getFirstByte(); 

				if (amfPacketType == 18 || amfPacketType == 15)
				{
					if(!baseTimeSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						baseTimeSet = true;
					}
					
					if(onCoordInfoPending)
					{
						// The coordination packet is added only if the track returns one, but the
						// flag is cleared either way.
						byte[] coordInfoBuffer = dataTrack.getOnTimeCoordInfoPacket(0);
						if(coordInfoBuffer != null)
							dataTrack.addPacket(out, coordInfoBuffer, 0, coordInfoBuffer.length, false, dataTrack.millisToTimecode(0));
						onCoordInfoPending = false;
					}
					
					// The cue point's own timecode is moved past any appended content: with
					// appendDurationMillis 60000, a cue at 1500 is written as 61500. The packet is
					// replaced only when a rewritten one is returned.
					AMFPacket newCuePointPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode+appendDurationMillis);

					if(newCuePointPacket != null)
					{
						amfPacket = newCuePointPacket;
						packetData = amfPacket.getData();
						dataSize = amfPacket.getSize();
					}
					
					dataTrack.addPacket(out, packetData, 0, dataSize, false, dataTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (amfPacketType == 8)
				{
					// AAC packets whose second byte is not 1 (raw frame) are treated as config and
					// skipped; MP3 and Speex pass through unchanged.
					int audioCodecType = FLVUtils.getAudioCodec(firstByte);
					if (audioCodecType == 10)
					{
						boolean isAACCodedInfo = false;
						if (dataSize >= 2)
						{
							int secondByte = amfPacket.getSecondByte(); 
							isAACCodedInfo = audioCodecType == 10 
									&& secondByte != 1;
						}
						
						if(isAACCodedInfo)
							continue;
					}
					else if (audioCodecType == 2 || audioCodecType == 11)
					{
						// pass through audio
					}
					else
					{
						if (warnAudioCodec)
						{
							String audioCodecString =  MediaUtils.audioCodecTypeToString(audioCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.regionMatches("", 328 / 107) + audioCodecString);
							warnAudioCodec = false;
						}
						
						continue;
					}
					
					// Audio is dropped while waiting for the first video keyframe.
					if(skipAudio)
						continue;
					
					if(!baseTimeSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						baseTimeSet = true;
					}
					
					if(firstAudioPacket)
					{
						timecode = 0;
						firstAudioPacket = false;
					}
					
					// The payload starts after the FLV header bytes, so the length shrinks by the
					// same count: a 200-byte AAC packet adds 198 bytes.
					audioTrack.addPacket(out, packetData, audioHeaderLength, dataSize - audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (amfPacketType == 9)
				{
					int videoCodecType = FLVUtils.getVideoCodec(firstByte);
					if (videoCodecType == 7 || videoCodecType == 12)
					{
						boolean isH264CodecInfo = false;
						if (dataSize >= 2)
						{
							int secondByte = amfPacket.getSecondByte(); 
							// Two-byte AVC packets with both frame-type bits set, and anything
							// FLVUtils.isVideoCodecConfig flags, are config and are not written as
							// samples.
							isH264CodecInfo = (firstByte & 0x50) == 0x50
									&& dataSize == 2 && (secondByte == 0x00 || secondByte == 0x01);
							

							if (!isH264CodecInfo)
							{
								isH264CodecInfo = FLVUtils.isVideoCodecConfig(firstByte, secondByte);
							}
						}
						
						if(isH264CodecInfo)
							continue;
					}
					else
					{
						if (warnVideoCodec)
						{
							String videoCodecString =  MediaUtils.videoCodecTypeToString(videoCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.regionMatches("", 552 / 101) + videoCodecString);
							warnVideoCodec = false;
						}
						
						continue;
					}
					
					// FLV frame type 1 marks a keyframe, which is also passed to the track as the
					// sync flag.
					int frameType = FLVUtils.getFrameType(firstByte);
					
					boolean isKeyFrame = frameType == 1;
					// Drops video until the first keyframe; that keyframe also lets audio through
					// again.
					if (waitForVideoKeyFrame && !keyFrameReceived)
					{
						if(!isKeyFrame)
							continue;
						
						keyFrameReceived = true;
						skipAudio = false;
					}
					
					if(!baseTimeSet)
					{
						firstTimecode = timecode;
						timecode = 0;
						baseTimeSet = true;
					}
					
					if(firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}
					
					// The composition offset is the difference of two converted times, so it is in
					// track units and rounds the same way as the decode time.
					long timecodeOffset = 0;
					if ((videoCodecType == 7 || videoCodecType == 12) && dataSize > 5)
					{
						long ctsOffset = FLVUtils.getVideoTimecodeOffset(packetData);
						if (ctsOffset != 0)
						{
							timecodeOffset = videoTrack.millisToTimecode(timecode + ctsOffset) - videoTrack.millisToTimecode(timecode);
						}
					}
					
					// Strips videoNalLength bytes so only the frame data after the FLV video
					// header is stored.
					videoTrack.addPacket(out, packetData, videoNalLength, dataSize - videoNalLength, isKeyFrame, videoTrack.millisToTimecode(timecode), timecodeOffset);
					if (timecode > duration)
						duration = timecode;
				}
			}
			
			// flush runs before writeMOOVAtom, and both happen only on the closing call.
			if (close)
			{
				QTWriterUtils.flush(out, tmpOut, qtContext);
				QTWriterUtils.writeMOOVAtom(out, qtContext);
			}
		}
		catch (Exception e)
		{
			// After a failure the handles are still closed below, and a close call still deletes
			// the temporary file and notifies.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.lastIndexOf(63 * 3, "")+file.getPath()+"", e);
		}

		try
		{
			if (out != null)
				out.close();
			out = null;
		}
		catch (Exception e)
		{}

		try
		{
			if (tmpOut != null)
				tmpOut.close();
			tmpOut = null;
		}
		catch (Exception e)
		{}

		// Closing removes the temporary file and sends the write-complete notification once per
		// file.
		if (close)
		{
			try
			{
				if(tmpFile.exists())
					tmpFile.delete();
			}
			catch (Exception e)
			{}
			
			if(stream != null)
			{
				if(notifyWriteComplete)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
					notifyWriteComplete = false;
				}
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(44 + 63, "")+getClientIdText()+"");

		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if(debug)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(88 + 5, "")+getClientIdText()+Base64.lastIndexOf(47 * 61, "")+versionFile);

		this.versionFile = versionFile;
	}
	
	/**
	 * Adds to, or replaces an entry in, whichever map setExtraMetadata last installed.
	 */
	public void putMetaData(String name, AMFData param)
	{
		extraMetadata.put(name, param);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	/**
	 * Affects skipAudio only when the next new file starts, but keyframe gating applies from the
	 * next packet.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Rebased milliseconds of the latest packet written, excluding any appended length.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * If set before the first write, this value becomes the default for the stream property read
	 * then.
	 */
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
