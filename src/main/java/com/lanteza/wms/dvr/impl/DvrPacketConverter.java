/*
 * Turns a DVR packet holder, possibly a tree of grouped holders, into a DvrChunk holding one MP4
 * fragment (moof then mdat) at a 1000 timescale. The three public creators differ only in the type
 * code they pass to createChunk (9, 8 or 18); onMetadata chunks are handed to
 * DvrOnMetadataChunkWriter. createChunk flattens the holder tree and strips each packet's leading
 * header to build sample entries with timecodes relative to the root holder. It then sizes a
 * buffer, writes the atoms in a fixed order and copies the sample bytes into mdat. Finally it
 * fills the chunk's timing, bitrate, encryption and codec fields from the root holder.
 */
package com.lanteza.wms.dvr.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Converts the packets queued for a DVR chunk into the stored chunk format: an MP4 fragment (moof + mdat) in
 * millisecond timescale whose moof also carries the DVR header and the codec info uuid atoms.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	private static final Class<DvrPacketConverter> logClass = DvrPacketConverter.class;

	/**
	 * Extra bytes added to the computed buffer size; whatever is left unused is trimmed off at the
	 * end of createChunk.
	 */
	private static final int HEADER_SLACK = 256;

	public DvrChunk createDvrVideoChunk(long dvrStartTime, int index, int duration, DvrPacketHolder packetHolder)
	{
		return createChunk(9, dvrStartTime, index, duration, packetHolder);
	}

	public DvrChunk createDvrAudioChunk(long dvrStartTime, int index, int duration, DvrPacketHolder packetHolder)
	{
		return createChunk(8, dvrStartTime, index, duration, packetHolder);
	}

	public DvrChunk createDvrDataChunk(long dvrStartTime, int index, int duration, DvrPacketHolder packetHolder)
	{
		return createChunk(18, dvrStartTime, index, duration, packetHolder);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrStartTime, long amfTimecode, AMFPacket onMetadata)
	{
		return DvrOnMetadataChunkWriter.createChunk(dvrStartTime, amfTimecode, onMetadata);
	}

	/**
	 * Size of the FLV style header in front of the sample data of a packet.
	 */
	private static int getPacketHeaderSize(int type, int codec)
	{
		// Type 9 with codec 7 or 12 has a 5-byte header, whose bytes 2 to 4 createChunk reads as
		// the CTTS value; other video codecs have 1 byte. Type 8 with codec 10 skips 2 bytes and
		// other audio codecs 1. Type 18 skips none, so data packets are stored whole.
		if (type == 9)
			return (codec == 7 || codec == 12) ? 5 : 1;
		if (type == 8)
			return codec == 10 ? 2 : 1;
		return 0;
	}

	private static void collectHolders(DvrPacketHolder holder, List<DvrPacketHolder> list)
	{
		if (holder == null)
			return;
		if (!holder.isGroup())
		{
			list.add(holder);
			return;
		}
		// Walks depth-first, so leaves keep the group order; null children add nothing.
		for (DvrPacketHolder child : holder.getHolders())
			collectHolders(child, list);
	}

	private DvrChunk createChunk(int type, long dvrStartTime, int index, int duration, DvrPacketHolder packetHolder)
	{
		// No holder means no chunk. Callers also get null when any step below throws.
		if (packetHolder == null)
			return null;
		try
		{
			List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
			collectHolders(packetHolder, holders);

			// Sample timecodes are relative to the root holder's timecode, so packets at 5000,
			// 5040 and 5080 become 0, 40 and 80 in a fragment whose startTimecode is 0.
			long startTimecode = packetHolder.getPacketTimecode();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = new ArrayList<IMP4MediaPacket>();
			media.timescale = 1000;
			media.timescaleAdjust = 1;
			media.writeUUID = false;
			// The chunk index becomes the fragment's sequence number.
			media.sequenceNumber = index;
			media.startTimecode = 0;

			int bitCount = 0;
			for (DvrPacketHolder holder : holders)
			{
				AMFPacket packet = holder.getPacket();
				// Codec config holders, and holders without a packet, carry no sample and are
				// skipped.
				if (packet == null || holder.isCodecConfig())
					continue;
				int headerSize = getPacketHeaderSize(type, holder.getCodec());
				int dataSize = packet.getSize() - headerSize;
				// A packet no longer than its header gives dataSize 0 or less and is dropped; for
				// example, a 5-byte type 9 packet with codec 7.
				if (dataSize <= 0 || packet.getData() == null)
					continue;

				MP4MediaPacket mp4Packet = new MP4MediaPacket();
				mp4Packet.setType(type);
				mp4Packet.setTimecode(holder.getPacketTimecode() - startTimecode);
				// Frame type 1 marks a key frame and 2 any other frame.
				mp4Packet.setFrameType(holder.isKey() ? 1 : 2);
				if (type == 9 && headerSize == 5)
				{
					byte[] data = packet.getData();
					// Bytes 2 to 4 form a 24-bit big-endian signed value. When bit 23 is set, the
					// top byte is filled with ones, so FF FF FE gives -2, while 00 00 28 gives 40.
					int ctts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
					if ((ctts & 0x800000) != 0)
						ctts |= 0xff000000;
					mp4Packet.setCTTS(ctts);
				}
				// The fragment points into the packet's own array just past the header; the sample
				// bytes are only copied when mdat is written.
				mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(packet.getData(), headerSize, dataSize));
				media.packets.add(mp4Packet);
				// Counts payload bits only, with headers excluded; this total drives the bitrate
				// below.
				bitCount += dataSize * 8;
			}
			media.duration = duration;
			// Both the duration and the last timecode come from the caller's duration, not from
			// the packet timecodes.
			media.lastTimecode = duration;

			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
			// Estimated fragment header size plus the TFDT size plus HEADER_SLACK, then each
			// packet's size for mdat. An array that ends up too small makes the arraycopy below
			// throw, which the catch turns into a null chunk.
			int bufferSize = DvrChunkCreator.getFragmentSize(media, packetHolder, false) + MP4FragmentWriter.getTFDTSize(media) + HEADER_SLACK;
			for (IMP4MediaPacket mp4Packet : media.packets)
				bufferSize += mp4Packet.getSize();
			byte[] buf = new byte[bufferSize];

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			int pos = 0;
			// Each writer returns the next position. The order is: moof opens, then mfhd, the DVR
			// header and codec-info uuid atoms, then traf with tfhd, tfdt, trun and sdtp, then
			// moof closes.
			pos = MP4FragmentWriter.writeStartMOOF(buf, pos, context);
			pos = MP4FragmentWriter.writeAtomMFHD(buf, pos, context, media);
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buf, pos, context, packetHolder, dvrStartTime, 0, duration);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buf, pos, context, codecInfo, (int)media.timescale, 0);
			pos = MP4FragmentWriter.writeStartTRAF(buf, pos, context);
			pos = MP4FragmentWriter.writeAtomTFHD(buf, pos, context, media);
			pos = MP4FragmentWriter.writeAtomTFDT(buf, pos, context, media);
			pos = MP4FragmentWriter.writeAtomTRUN(buf, pos, context, media);
			pos = MP4FragmentWriter.writeAtomSDTP(buf, pos, context, media);
			pos = MP4FragmentWriter.writeStopTRAF(buf, pos, context);
			pos = MP4FragmentWriter.writeStopMOOF(buf, pos, context);
			pos = MP4FragmentWriter.writeStartMDAT(buf, pos, context);
			// Sample bytes go into mdat in the same packet order that trun was written from.
			for (IMP4MediaPacket mp4Packet : media.packets)
			{
				for (com.lanteza.util.IPacketFragment fragment : mp4Packet.getFragmentList().getFragments())
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, pos, fragment.getLen());
					pos += fragment.getLen();
				}
			}
			pos = MP4FragmentWriter.writeStopMDAT(buf, pos, context);

			DvrChunk chunk = new DvrChunk();
			// Trims to the bytes actually written; the buffer is kept as is only when the estimate
			// was exact.
			chunk.setBytes(pos == buf.length ? buf : Arrays.copyOf(buf, pos));
			chunk.setDvrStart(dvrStartTime);
			chunk.setUtcStart(packetHolder.getUtcTimecode());
			chunk.setPacketStart(packetHolder.getPacketTimecode());
			chunk.setPacketStart90(packetHolder.getPacketTimecode90());
			chunk.setDuration(duration);
			// Bits per second from payload bits and a duration in ms: 250,000 payload bytes over
			// 2000 ms give 2,000,000 * 1000 / 2000 = 1,000,000. The long multiply keeps bitCount *
			// 1000 from overflowing int, and a zero duration gives 0 instead of dividing.
			chunk.setBitrate(duration > 0 ? (int)((bitCount * 1000L) / duration) : 0);
			chunk.setEncrypts(packetHolder.getEncryptions());
			// Only the root holder's codec info is attached, as video or audio according to its
			// class; any other kind leaves both unset.
			if (codecInfo instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
			return chunk;
		}
		catch (Exception e)
		{
			// The log names the type and index; the method then returns null.
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createChunk: type:" + type + " index:" + index, e);
		}
		return null;
	}
}
