/*
 * fillChunk makes one pass over the packets. It first picks the stream mode and drops video or
 * audio as the rendition requires. It then shifts the timecodes, writes the header blocks, and
 * walks the packets in order. Each video frame is written as TS at once, while audio frames are
 * collected into groups that are written before the next video frame, when a group is full, or at
 * the end. Whole-chunk encryption runs last. One CupertinoTSPacketizer is created lazily and
 * reused by every call, so its state carries over between chunks unless onChunkStartResetCounter
 * is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

// Builds a VOD Cupertino chunk from the FLV packets of one index item: transport stream (stream mode 1)
// or packed audio (2 MP3, 3 AAC, 4 AC-3), with optional ID3 metadata and encryption.
public class LiveStreamPacketizerCupertinoChunker
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	// offset (90kHz) added to all timestamps when addTSOffset is set, keeps PTS/DTS clear of zero
	public static final long TSOFFSET90 = 900000L;

	/**
	 * Number of audio frames written as one block. With the default 3, frames 1 and 2 wait and the
	 * third triggers a flush. A value of 0 or less flushes after every frame, because size >=
	 * count then always holds.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = false;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;
	/**
	 * PIDs handed to the packetizer when it is first built; the setters below also push later
	 * changes to an existing packetizer.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;

	/**
	 * Built on first use by getPacketizer from the current field values, then kept for every later
	 * fillChunk call.
	 */
	private CupertinoTSPacketizer tsPacketizer = null;

	private final CupertinoTSPacketizer getPacketizer()
	{
		if (tsPacketizer == null)
		{
			tsPacketizer = new CupertinoTSPacketizer();
			tsPacketizer.setVideoPID(videoPID);
			tsPacketizer.setAudioPID(audioPID);
			tsPacketizer.setDataPID(dataPID);
			tsPacketizer.setEnableDataEvents(enableDataEvents);
			tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		}
		return tsPacketizer;
	}

	/**
	 * Null or zero-length results from the packetizer are skipped, so a missing header or data
	 * block adds nothing to the chunk.
	 */
	private final void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block)
	{
		if (block != null && block.length > 0)
			chunk.addBlock(block, 0, block.length);
	}

	/**
	 * Stream mode 1 and any value not listed fall through to the default and produce TS audio.
	 */
	private final byte[] audioGroupToBytes(CupertinoTSPacketizer packetizer, int streamMode, List<CupertinoPacketHolder> group)
	{
		switch (streamMode)
		{
		case STREAMMODE_MP3:
			return packetizer.audioPacketsToMP3(group);
		case STREAMMODE_AAC:
			return packetizer.audioPacketsToAAC(group);
		case STREAMMODE_AC3:
			return packetizer.audioPacketsToAC3(group);
		default:
			return packetizer.audioPacketsToTS(group);
		}
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex httpIndex, IHTTPStreamerCupertinoIndexItem indexItem,
			CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec,
			ID3Frames id3Tags, ID3Frames id3ImageFrame, ICupertinoEncryptor encryptor, boolean breakOnKey)
	{
		CupertinoTSPacketizer packetizer = getPacketizer();
		// Runs before anything is written, so the reset applies to this chunk's first block.
		if (onChunkStartResetCounter)
			packetizer.resetCounters();

		// A sample encryptor goes to the packetizer for per-frame work; otherwise null is passed,
		// so an encryptor left from the previous chunk is cleared.
		boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
		packetizer.setEncryptor(sampleEncryption ? encryptor : null);

		// Packed audio modes carry no video, so a non-TS mode or an audio-only rendition forces
		// videoCodec to -1. Video-only and key-frame-only renditions likewise drop audio.
		int streamMode = packetizeAllStreamsAsTS ? STREAMMODE_TS : chunk.getStreamMode();
		boolean audioOnly = rendition != null && rendition.isAudioOnly();
		boolean videoOnly = rendition != null && rendition.isVideoOnly();
		boolean keyFrameOnly = rendition != null && rendition.isKeyFrameOnly();
		if (audioOnly || streamMode != STREAMMODE_TS)
			videoCodec = -1;
		if (videoOnly || keyFrameOnly)
			audioCodec = -1;

		// The offset is added to the holders in place, so the caller's objects are changed and a
		// second call on the same list shifts them again. firstTimecode90 is read before the loop
		// and shifted separately so it still matches the first packet: for example 0 becomes
		// 900000, which is 10 s at 90 kHz. An empty list gives just the offset.
		long tsOffset = addTSOffset ? TSOFFSET90 : 0;
		long firstTimecode90 = packets.isEmpty() ? 0 : packets.get(0).getTimecode90();
		for (CupertinoPacketHolder holder : packets)
			holder.setTimecode90(holder.getTimecode90() + tsOffset);
		firstTimecode90 += tsOffset;

		MediaCodecInfoVideo codecInfoVideo = httpIndex == null ? null : httpIndex.getCodecInfoVideo();
		MediaCodecInfoAudio codecInfoAudio = httpIndex == null ? null : httpIndex.getCodecInfoAudio();

		// TS output gets a TS header and, when data events are on, the ID3 tags as TS data packets
		// stamped at the first timecode.
		if (streamMode == STREAMMODE_TS)
		{
			addBlock(chunk, packetizer.getTSHeader(videoCodec, codecInfoVideo, audioCodec, codecInfoAudio, sampleEncryption));
			if (enableDataEvents)
			{
				addBlock(chunk, packetizer.dataPacketsToTS(id3Tags, firstTimecode90));
				addBlock(chunk, packetizer.dataPacketsToTS(id3ImageFrame, firstTimecode90));
			}
		}
		else
		{
			// Packed audio starts with an ID3 tag header; its ID3 data uses the AAC form in every
			// non-TS mode.
			addBlock(chunk, CupertinoTSPacketizer.getAudioID3TagHeader(firstTimecode90, audioCodec, codecInfoAudio, sampleEncryption));
			if (enableDataEvents)
			{
				addBlock(chunk, packetizer.dataPacketsToAAC(id3Tags));
				addBlock(chunk, packetizer.dataPacketsToAAC(id3ImageFrame));
			}
		}

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		boolean videoWritten = false;
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			// Packets need at least two data bytes, because the video path reads data[0] and
			// data[1].
			if (packet == null || packet.getData() == null || packet.getData().length < 2)
				continue;
			byte[] data = packet.getData();
			int type = packet.getType();

			if (type == 9)
			{
				if (videoCodec < 0)
					continue;
				// A second byte of 0 marks codec configuration. It is passed to the packetizer and
				// never written or counted as a frame.
				boolean isConfig = data.length > 1 && data[1] == 0;
				if (isConfig)
				{
					packetizer.videoCodecConfigIngest(packet);
					continue;
				}
				// Frame type sits in the upper four bits of the first byte, and the codec id in
				// the lower four; a type of 1 is a key frame.
				boolean isKey = ((data[0] >> 4) & 0x0f) == 1;
				if (keyFrameOnly && !isKey)
					continue;
				// Once a frame has been written, the next key frame ends the loop. Everything
				// after it, audio included, stays out of this chunk, but audio already grouped is
				// still flushed after the loop.
				if (breakOnKey && isKey && videoWritten)
					break;

				// Pending audio is flushed before the video frame, so the audio that came before
				// it in the packet list also comes before it in the chunk.
				if (!audioGroup.isEmpty())
				{
					addBlock(chunk, audioGroupToBytes(packetizer, streamMode, audioGroup));
					audioGroup = new ArrayList<CupertinoPacketHolder>();
				}

				holder.setType(9);
				holder.setCodec(data[0] & 0x0f);
				holder.setKey(isKey);
				byte[] ts = packetizer.videoPacketToTS(holder);
				// When the packetizer returns null, nothing is added and the frame counts stay
				// unchanged.
				if (ts != null)
				{
					chunk.addBlock(ts, 0, ts.length);
					chunk.incVideoCount();
					if (isKey)
						chunk.incVideoKeyCount();
					chunk.incDataSize(packet.getSize());
					videoWritten = true;
				}
			}
			else if (type == 8)
			{
				if (audioCodec < 0)
					continue;
				holder.setType(8);
				// Audio codec id is in the upper four bits of the first byte.
				holder.setCodec((data[0] >> 4) & 0x0f);
				audioGroup.add(holder);
				chunk.incAudioCount();
				chunk.incDataSize(packet.getSize());
				// Audio counts and data size are increased when a frame is grouped, before its
				// bytes reach the chunk.
				if (audioGroup.size() >= audioGroupCount)
				{
					addBlock(chunk, audioGroupToBytes(packetizer, streamMode, audioGroup));
					audioGroup = new ArrayList<CupertinoPacketHolder>();
				}
			}
		}
		// Writes the last, partly filled group, including one left when breakOnKey ended the loop.
		if (!audioGroup.isEmpty())
			addBlock(chunk, audioGroupToBytes(packetizer, streamMode, audioGroup));

		// Chunk-level encryption runs after every block has been added, so it covers the header
		// and data blocks too.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
	}

	/**
	 * The settings for group count, counter reset, TS-only output and TS offset are read only
	 * inside fillChunk, so changes apply from the next call on.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
		if (tsPacketizer != null)
			tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		if (tsPacketizer != null)
			tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
		if (tsPacketizer != null)
			tsPacketizer.setVideoPID(videoPID);
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
		if (tsPacketizer != null)
			tsPacketizer.setAudioPID(audioPID);
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
		if (tsPacketizer != null)
			tsPacketizer.setDataPID(dataPID);
	}
}
