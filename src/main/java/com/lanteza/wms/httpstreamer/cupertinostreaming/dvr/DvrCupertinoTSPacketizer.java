/*
 * Turns the packets of one DVR stream into MPEG-TS bytes and appends them to a single chunk. init
 * builds a header for the stream type and queues it as the pending holder. Each addToChunk call
 * converts an audio or video packet through the CupertinoTSPacketizer and swaps it in as the new
 * pending holder. replaceHolder writes the previous holder only when the next one arrives, so
 * output always runs one holder behind, and passing null writes out the last one. setEncryptor
 * should come before init because buildHeader reads the encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	/**
	 * Owns the TS state for this chunk, including the PIDs set through the setters below and the
	 * counters cleared by resetCounters.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * The converted holder that is waiting to be written. Whether its successor is null is what
	 * tells chunk encryption that this is the final block.
	 */
	private CupertinoTSHolder currentHolder = null;
	private LiveStreamPacketizerCupertinoChunk chunk;
	private DvrPlayerAdapterContextCupertino playerContext;
	private int streamType;
	private int trackId;
	private MediaCodecInfoVideo videoInfo;
	private int programId;
	private MediaCodecInfoAudio audioInfo;

	private ICupertinoEncryptor encryptor;
	/**
	 * This is static, so the cap of eight logged encryption failures is shared by every instance
	 * rather than counted per chunk.
	 */
	private static int errorCount = 0;
	
	/**
	 * Stores the stream settings and, when buildHeader returns bytes, queues them as a type 18
	 * holder with codec -1. The time is scaled to the 90 kHz clock, so a timecode of 1000 becomes
	 * 90000.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino ctx, int streamType, int trackId, MediaCodecInfoVideo videoInfo, int programId, MediaCodecInfoAudio audioInfo, long timecode)
	{
		this.chunk = chunk;
		this.playerContext = ctx;
		this.streamType = streamType;
		this.trackId = trackId;
		this.videoInfo = videoInfo;
		this.programId = programId;
		this.audioInfo = audioInfo;
		byte[] packet = buildHeader(playerContext, streamType, trackId, videoInfo, programId, audioInfo, timecode);
		if (packet != null)
		{
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, packet, 0, packet.length, timecode, timecode * 90);
			replaceHolder(holder, false);
		}
	}

	/**
	 * A sample encryptor is handed to the packetizer so that samples are encrypted while TS is
	 * built. Any other encryptor stays only in this class, where replaceHolder checks
	 * isChunkEncryptor.
	 */
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		if (encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
	}

	/**
	 * Picks the audio converter from audioFormat: 2 selects MP3, 3 AAC, 4 AC3, and any other value
	 * the generic TS path. For example, a type 8 packet with audioFormat 3 goes through
	 * audioPacketsToAAC.
	 */
	public void addToChunk(CupertinoPacketHolder packet, int audioFormat)
	{
		if (packet == null || packetizer == null)
			return;

		CupertinoTSHolder tpacket = null;

		// packet types: 8 = audio, 9 = video, 18 = data
		if (packet.getType() == 8)
		{
			byte[] buff;
			if (audioFormat == 2)
				buff = packetizer.audioPacketsToMP3(packet.getHolders());
			else if (audioFormat == 3)
				buff = packetizer.audioPacketsToAAC(packet.getHolders());
			else if (audioFormat == 4)
				buff = packetizer.audioPacketsToAC3(packet.getHolders());
			else
			{
				List list = packet.getHolders();
				buff = packetizer.audioPacketsToTS(list);
			}
			if (buff != null)
			{
				int len = buff.length;
				tpacket = new CupertinoTSHolder(8, packet.getCodec(), buff, 0, len, packet.getTimecode(), packet.getTimecode90());
				tpacket.setDataLen(packet.getDataLen());
			}
			// If conversion returned null, tpacket is still null here, so the pending holder is
			// written and nothing new is queued.
			replaceHolder(tpacket, false);
		} else if (packet.getType() == 9)
		{
			// A codec config packet only primes the packetizer and produces no output holder, so
			// the pending holder stays queued.
			if (packet.isCodecConfig())
				packetizer.videoCodecConfigIngest(packet.getPacket());
			else
			{
				byte[] buff = packetizer.videoPacketToTS(packet);
				if (buff != null)
				{
					int len = buff.length;
					tpacket = new CupertinoTSHolder(9, packet.getCodec(), buff, 0, len, packet.getTimecode(), packet.getTimecode90());
					tpacket.setDataLen(packet.getDataLen());
					tpacket.setKey(packet.isKey());
				}
				replaceHolder(tpacket, false);
			}
		} else if (packet.getType() == 18)
		{
		}
	}
	
	/**
	 * Stream type 1 gets the full TS header from getTSHeader, and types 2, 3 and 4 get an audio
	 * ID3 tag header. Any other type returns null, so init queues nothing.
	 */
	private final byte[] buildHeader(DvrPlayerAdapterContextCupertino ctx, int streamType, int trackId, MediaCodecInfoVideo videoInfo, int programId, MediaCodecInfoAudio audioInfo, long timecode)
	{
		byte[] header = null;
		boolean encryptionEnabled = (encryptor != null && encryptor.isSampleEncryptor());

		if (streamType == 1)
		{
			// reset counters at chunk start when configured
			if (ctx != null && ctx.onChunkStartResetCounter)
				packetizer.resetCounters();

			header = packetizer.getTSHeader(trackId, videoInfo, programId, audioInfo, encryptionEnabled);
		} else if (streamType == 3 || streamType == 2 || streamType == 4)
		{
			header = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90, programId, audioInfo, encryptionEnabled);
		}

		return header;
	}

	/**
	 * Optionally chunk-encrypts the pending holder, writes it to the chunk, and then makes
	 * nextHolder pending.
	 */
	final void replaceHolder(CupertinoTSHolder nextHolder, boolean bAppend)
	{
		if (currentHolder != null)
		{
			// encrypt chunk
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] block = currentHolder.getBlock();
				int offset = currentHolder.getOffset();
				int len = currentHolder.getLen();
				byte[] encBuffer = null;

				try
				{
					// The last argument is true only when no holder follows, which marks the final
					// block of the chunk.
					encBuffer = encryptor.encryptChunk(block, offset, len, (nextHolder == null));
				} catch (Exception e)
				{
					if (errorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 73), logFormat, offset, len, e.getMessage()), e);
						errorCount++;
					}
				}

				if (encBuffer != null)
				{
					currentHolder.setBlock(encBuffer);
					currentHolder.setOffset(0);
					currentHolder.setLen(encBuffer.length);
				}
				else
					currentHolder = null;	// a block that fails encryption is left out, not sent in the clear
			}

			//emit current chunk before the next is set
			emitHolder(currentHolder);

			currentHolder = null;
		}

		currentHolder = nextHolder;
	}
	
	private static final Object logFormat = Base64.lastIndexOf(1755, "");
	/**
	 * Updates the chunk's audio, video and key-frame counters by holder type; a type 18 header
	 * changes no counter and only adds bytes. It then appends the block and the source data
	 * length.
	 */
	private final void emitHolder(CupertinoTSHolder currentHolder)
	{
		if (chunk == null || currentHolder == null)
			return;

		byte[] block = currentHolder.getBlock();

		switch (currentHolder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (currentHolder.isKey())
					chunk.incVideoKeyCount();
				break;
		}

		int offset = currentHolder.getOffset();
		int len = currentHolder.getLen();

		chunk.addBlock(block, offset, len);

		chunk.incDataSize(currentHolder.getDataLen());
	}

	/**
	 * The three PID setters only forward to the packetizer that produces the header and packet
	 * bytes.
	 */
	public void setVideoPID(int pid)
	{
		if (packetizer != null)
			packetizer.setVideoPID(pid);
	}

	public void setAudioPID(int pid)
	{
		if (packetizer != null)
			packetizer.setAudioPID(pid);
	}

	public void setDataPID(int pid)
	{
		if (packetizer != null)
			packetizer.setDataPID(pid);
	}

}
