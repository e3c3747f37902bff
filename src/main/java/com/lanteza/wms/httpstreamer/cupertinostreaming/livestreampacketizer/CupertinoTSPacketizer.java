/*
 * Turns FLV-style media packets into MPEG-2 transport stream bytes, or into packed audio with ID3
 * tags, for segmented chunks. A chunk starts with getTSHeader (PAT and PMT). Video goes through
 * videoPacketToTS, which relies on an earlier videoCodecConfigIngest so that key frames can carry
 * parameter sets and NAL lengths can be read. Audio groups go through audioPacketsToTS or the
 * packed forms, and ID3 metadata through dataPacketsToTS. Every TS packet takes its continuity
 * counter from one per-PID map shared by all writers, so resetCounters restarts each PID at 0.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// MPEG-2 transport stream packetizer for Cupertino (HLS) chunks: PAT/PMT, H.264/H.265 video PES (Annex B),
// AAC (ADTS), MP3 and AC-3 audio PES, ID3 timed metadata PES, and the packed audio forms (no TS) of audio and metadata.
// Times are in 90kHz units.
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = 188;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0FFF;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_AC3_SAMPLEAES = 0xC1;
	public static final int STREAMTYPE_AAC_SAMPLEAES = 0xCF;
	public static final int STREAMTYPE_H264_SAMPLEAES = 0xDB;

	public static final int CODEC_AUDIO_AC3 = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_H265 = 12;

	/**
	 * Position in this table is the sampling frequency index written into ADTS headers, so 44100
	 * is index 4 and 48000 is index 3.
	 */
	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	/**
	 * Owner identifier string given to the PRIV frame that getAudioID3TagHeader builds.
	 */
	private static final byte[] ID3_OWNER_TIMESTAMP = {0x63, 0x6f, 0x6d, 0x2e, 0x61, 0x70, 0x70, 0x6c, 0x65, 0x2e, 0x73, 0x74, 0x72, 0x65, 0x61, 0x6d, 0x69, 0x6e, 0x67, 0x2e, 0x74, 0x72, 0x61, 0x6e, 0x73, 0x70, 0x6f, 0x72, 0x74, 0x53, 0x74, 0x72, 0x65, 0x61, 0x6d, 0x54, 0x69, 0x6d, 0x65, 0x73, 0x74, 0x61, 0x6d, 0x70};
	/**
	 * Copied twice into the metadata descriptor of the PMT when data events are on.
	 */
	private static final byte[] ID3_FORMAT = {0x49, 0x44, 0x33, 0x20};

	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	private boolean enableDataEvents = false;
	private boolean forceH264BaselineProfile = false;
	/**
	 * Values of 0 or below keep the object type learned from the stream; any value above 0
	 * replaces it in every ADTS header.
	 */
	private int forceAACProfile = -1;
	private ICupertinoEncryptor encryptor = null;

	/**
	 * Maps a PID to the last counter handed out for it; a PID that is absent starts again at 0.
	 */
	private Map<Integer, Integer> continuityCounters = new HashMap<Integer, Integer>();
	/**
	 * Replaced as a whole by videoCodecConfigIngest and written in Annex B form before every key
	 * frame.
	 */
	private List<byte[]> videoConfigNALUnits = new ArrayList<byte[]>();
	private int videoCodec = CODEC_VIDEO_H264;
	/**
	 * Byte width of the length prefix in front of each NAL unit, taken from the decoder
	 * configuration record; 4 until a record is read.
	 */
	private int nalUnitLengthSize = 4;

	/**
	 * AAC defaults until codec info or an AudioSpecificConfig arrives: object type 2, frequency
	 * index 4 (44100) and channel configuration 2.
	 */
	private int aacObjectType = 2;
	private int aacFrequencyIndex = 4;
	private int aacChannelConfig = 2;

	public CupertinoTSPacketizer()
	{
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	private final boolean isSampleEncryption()
	{
		// True only when an encryptor is set and it reports sample encryption; whole-segment
		// encryptors leave every payload untouched here.
		return encryptor != null && encryptor.isSampleEncryptor();
	}

	public void resetCounters()
	{
		continuityCounters.clear();
	}

	private final int nextContinuityCounter(int pid)
	{
		Integer key = new Integer(pid);
		Integer value = continuityCounters.get(key);
		// Counts 0, 1, ... 15 and then wraps to 0, as the 4-bit continuity field requires; the
		// first packet on a PID gets 0.
		int counter = value == null ? 0 : ((value.intValue() + 1) & 0x0f);
		continuityCounters.put(key, new Integer(counter));
		return counter;
	}

	// MPEG-2 CRC32 (polynomial 0x04C11DB7, no reflection)
	private static int crc32(byte[] data, int offset, int len)
	{
		// Register starts at all ones and is returned with no final XOR; writeSection stores it
		// big-endian right after the section.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
		}
		return crc;
	}

	// one TS packet holding a PSI section (pointer field 0, section, stuffing 0xFF)
	private final void writeSection(ByteArrayOutputStream out, int pid, byte[] section, int sectionLen)
	{
		// Prefilled with 0xFF so every byte after the CRC is stuffing. The section and its CRC
		// must fit after the 5 header bytes, which means sectionLen can be at most 179.
		byte[] packet = new byte[TS_PACKETSIZE];
		for (int i = 0; i < packet.length; i++)
			packet[i] = (byte)0xFF;
		packet[0] = 0x47;
		// 0x40 sets payload_unit_start because the section begins in this packet; the low 5 bits
		// carry the PID's high bits.
		packet[1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		packet[2] = (byte)(pid & 0xff);
		// 0x10 means payload only, with no adaptation field.
		packet[3] = (byte)(0x10 | nextContinuityCounter(pid));
		packet[4] = 0;
		int crc = crc32(section, 0, sectionLen);
		System.arraycopy(section, 0, packet, 5, sectionLen);
		packet[5 + sectionLen] = (byte)((crc >> 24) & 0xff);
		packet[6 + sectionLen] = (byte)((crc >> 16) & 0xff);
		packet[7 + sectionLen] = (byte)((crc >> 8) & 0xff);
		packet[8 + sectionLen] = (byte)(crc & 0xff);
		out.write(packet, 0, packet.length);
	}

	// PAT and PMT packets at the start of a chunk; a codec id < 0 leaves that stream out
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, boolean isSampleEncryptor)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] pat = new byte[16];
		int pos = 0;
		pat[pos++] = 0x00; // table id
		pat[pos++] = (byte)0xB0; // section syntax, length follows
		// 13 counts the bytes after the length field: 5 header bytes, the 4-byte program entry and
		// the 4-byte CRC. That matches the 12 bytes written here plus the CRC, minus the 3 leading
		// bytes.
		pat[pos++] = 13;
		pat[pos++] = 0x00;
		pat[pos++] = 0x01; // transport stream id
		pat[pos++] = (byte)0xC1; // version 0, current
		pat[pos++] = 0x00;
		pat[pos++] = 0x00;
		pat[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		pat[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		pat[pos++] = (byte)(0xE0 | ((PID_PMT >> 8) & 0x1f));
		pat[pos++] = (byte)(PID_PMT & 0xff);
		writeSection(out, PID_PAT, pat, pos);

		byte[] pmt = new byte[160];
		pos = 0;
		pmt[pos++] = 0x02; // table id
		// The two length bytes are left open and filled once the stream entries are written and
		// the total size is known.
		pos += 2; // section length
		pmt[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xff);
		pmt[pos++] = (byte)(PROGRAM_NUMBER & 0xff);
		pmt[pos++] = (byte)0xC1;
		pmt[pos++] = 0x00;
		pmt[pos++] = 0x00;
		// The PCR is declared on the video PID when video is present and on the audio PID
		// otherwise.
		int pcrPID = videoCodecId >= 0 ? videoPID : audioPID;
		pmt[pos++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1f));
		pmt[pos++] = (byte)(pcrPID & 0xff);
		pmt[pos++] = (byte)0xF0; // no program info
		pmt[pos++] = 0x00;

		if (videoCodecId >= 0)
		{
			// H.265 keeps its plain stream type even under sample encryption; only H.264 switches
			// to the sample-encrypted type.
			int streamType = videoCodecId == CODEC_VIDEO_H265 ? STREAMTYPE_H265 : (isSampleEncryptor ? STREAMTYPE_H264_SAMPLEAES : STREAMTYPE_H264);
			pos = writeStreamEntry(pmt, pos, streamType, videoPID, null);
		}
		if (audioCodecId >= 0)
		{
			// Any audio id other than MP3 or AC-3 is declared as AAC; for example id 10 gives
			// 0x0F, or 0xCF when isSampleEncryptor is set.
			int streamType = STREAMTYPE_AAC;
			if (audioCodecId == CODEC_AUDIO_MP3)
				streamType = STREAMTYPE_MP3;
			else if (audioCodecId == CODEC_AUDIO_AC3)
				streamType = isSampleEncryptor ? STREAMTYPE_AC3_SAMPLEAES : STREAMTYPE_AC3;
			else if (isSampleEncryptor)
				streamType = STREAMTYPE_AAC_SAMPLEAES;
			pos = writeStreamEntry(pmt, pos, streamType, audioPID, null);
		}
		if (enableDataEvents)
		{
			// metadata descriptor: application format 0xFFFF + ID3, format 0xFF + ID3, service id 0, no decoder config
			byte[] descriptor = new byte[15];
			int d = 0;
			descriptor[d++] = 0x26;
			// 13 is the descriptor length after its tag and length bytes, which is 15 minus 2.
			descriptor[d++] = 13;
			descriptor[d++] = (byte)0xFF;
			descriptor[d++] = (byte)0xFF;
			System.arraycopy(ID3_FORMAT, 0, descriptor, d, 4);
			d += 4;
			descriptor[d++] = (byte)0xFF;
			System.arraycopy(ID3_FORMAT, 0, descriptor, d, 4);
			d += 4;
			descriptor[d++] = 0x00;
			descriptor[d++] = 0x0F;
			pos = writeStreamEntry(pmt, pos, STREAMTYPE_METADATA, dataPID, descriptor);
		}

		// The section length runs from after the length field to the end of the CRC. With video
		// and audio entries pos is 12 + 5 + 5 = 22, so the length is 22 - 3 + 4 = 23.
		int sectionLength = pos - 3 + 4;
		pmt[1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0f));
		pmt[2] = (byte)(sectionLength & 0xff);
		writeSection(out, PID_PMT, pmt, pos);

		return out.toByteArray();
	}

	private static int writeStreamEntry(byte[] pmt, int pos, int streamType, int pid, byte[] descriptors)
	{
		// A null descriptor array writes a zero descriptor loop length; the length field is 12
		// bits, with the top 4 bits set to ones.
		int descLen = descriptors == null ? 0 : descriptors.length;
		pmt[pos++] = (byte)streamType;
		pmt[pos++] = (byte)(0xE0 | ((pid >> 8) & 0x1f));
		pmt[pos++] = (byte)(pid & 0xff);
		pmt[pos++] = (byte)(0xF0 | ((descLen >> 8) & 0x0f));
		pmt[pos++] = (byte)(descLen & 0xff);
		if (descriptors != null)
		{
			System.arraycopy(descriptors, 0, pmt, pos, descLen);
			pos += descLen;
		}
		return pos;
	}

	private static int writeTimestamp(byte[] buf, int pos, int marker, long ts)
	{
		// Packs the 33-bit value into 5 bytes with a marker bit after the 3-bit, 15-bit and 15-bit
		// parts. The top nibble is 2 for PTS only, 3 for a PTS followed by a DTS, and 1 for that
		// DTS. For example a PTS of 90000 with nibble 2 becomes 21 00 05 BF 21.
		ts &= 0x1FFFFFFFFL;
		buf[pos++] = (byte)((marker << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		buf[pos++] = (byte)((ts >> 22) & 0xff);
		buf[pos++] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		buf[pos++] = (byte)((ts >> 7) & 0xff);
		buf[pos++] = (byte)(((ts & 0x7f) << 1) | 1);
		return pos;
	}

	// PES packet: header with PTS (and DTS when it differs) followed by the payload
	private static byte[] createPES(int streamId, long pts, long dts, byte[] payload, int payloadLen)
	{
		// Callers pass -1 to leave out the DTS, and a DTS equal to the PTS is left out too, which
		// shortens the header from 10 to 5 bytes of timestamps.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + payloadLen];
		int pos = 0;
		pes[pos++] = 0x00;
		pes[pos++] = 0x00;
		pes[pos++] = 0x01;
		pes[pos++] = (byte)streamId;
		// Counts the bytes after the length field: a 1000-byte audio payload with PTS only gives 3
		// + 5 + 1000 = 1008.
		int pesLen = 3 + headerDataLen + payloadLen;
		// Video stream ids 0xE0 to 0xEF, and any PES too long for 16 bits, get length 0, meaning
		// unbounded.
		if (pesLen > 0xFFFF || (streamId & 0xF0) == 0xE0)
			pesLen = 0;
		pes[pos++] = (byte)((pesLen >> 8) & 0xff);
		pes[pos++] = (byte)(pesLen & 0xff);
		pes[pos++] = (byte)0x80;
		// 0x80 flags a PTS only and 0xC0 flags a PTS and a DTS, matching the timestamp nibbles
		// written below.
		pes[pos++] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[pos++] = (byte)headerDataLen;
		pos = writeTimestamp(pes, pos, hasDTS ? 3 : 2, pts);
		if (hasDTS)
			pos = writeTimestamp(pes, pos, 1, dts);
		System.arraycopy(payload, 0, pes, pos, payloadLen);
		return pes;
	}

	// splits a PES packet into TS packets; the first one can carry a PCR and the random access flag
	private final void writePES(ByteArrayOutputStream out, int pid, byte[] pes, boolean writePCR, long pcr, boolean randomAccess)
	{
		int pesPos = 0;
		boolean first = true;
		// Each pass emits one 188-byte packet; the last one is padded through its adaptation field
		// so the PES ends exactly at a packet boundary.
		while (pesPos < pes.length)
		{
			byte[] packet = new byte[TS_PACKETSIZE];
			packet[0] = 0x47;
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1f));
			packet[2] = (byte)(pid & 0xff);

			int adaptationLen = -1; // no adaptation field
			byte[] adaptation = null;
			if (first && (writePCR || randomAccess))
			{
				// The adaptation field is 1 flag byte, plus 6 PCR bytes when a PCR is written;
				// 0x40 is the random access flag and 0x10 the PCR flag.
				adaptation = new byte[writePCR ? 7 : 1];
				adaptation[0] = (byte)((randomAccess ? 0x40 : 0x00) | (writePCR ? 0x10 : 0x00));
				if (writePCR)
				{
					long base = pcr & 0x1FFFFFFFFL;
					adaptation[1] = (byte)((base >> 25) & 0xff);
					adaptation[2] = (byte)((base >> 17) & 0xff);
					adaptation[3] = (byte)((base >> 9) & 0xff);
					adaptation[4] = (byte)((base >> 1) & 0xff);
					// The PCR base spreads over 33 bits: bits 32 to 1 fill four bytes, and bit 0
					// goes into the top bit of this byte beside six reserved ones; the 9-bit
					// extension is always 0.
					adaptation[5] = (byte)(((base & 0x01) << 7) | 0x7E);
					adaptation[6] = 0x00;
				}
				adaptationLen = adaptation.length;
			}

			// The header includes the adaptation length byte when a field exists, so with a PCR it
			// is 4 + 1 + 7 = 12 bytes, leaving 176 for payload.
			int headerLen = 4 + (adaptationLen >= 0 ? 1 + adaptationLen : 0);
			int remaining = pes.length - pesPos;
			int payloadLen = Math.min(TS_PACKETSIZE - headerLen, remaining);
			int stuffing = TS_PACKETSIZE - headerLen - payloadLen;
			if (stuffing > 0)
			{
				// stuffing goes into the adaptation field
				if (adaptationLen < 0)
				{
					// One stuffing byte is spent on the length field itself. For example 100
					// remaining bytes with no field give stuffing 84, a field length of 83, a zero
					// flag byte and 82 bytes of 0xFF; stuffing 1 gives just a length byte of 0.
					adaptationLen = stuffing - 1;
					adaptation = new byte[adaptationLen];
					if (adaptationLen > 0)
						adaptation[0] = 0x00;
					for (int i = 1; i < adaptationLen; i++)
						adaptation[i] = (byte)0xFF;
				}
				else
				{
					// An existing PCR or flag field is lengthened with 0xFF bytes, keeping its
					// flags.
					byte[] grown = new byte[adaptationLen + stuffing];
					System.arraycopy(adaptation, 0, grown, 0, adaptationLen);
					for (int i = adaptationLen; i < grown.length; i++)
						grown[i] = (byte)0xFF;
					adaptation = grown;
					adaptationLen = grown.length;
				}
			}

			int pos = 4;
			if (adaptationLen >= 0)
			{
				// 0x30 marks adaptation field plus payload, 0x10 payload only; each packet takes
				// exactly one counter step.
				packet[3] = (byte)(0x30 | nextContinuityCounter(pid));
				packet[pos++] = (byte)adaptationLen;
				System.arraycopy(adaptation, 0, packet, pos, adaptationLen);
				pos += adaptationLen;
			}
			else
				packet[3] = (byte)(0x10 | nextContinuityCounter(pid));

			System.arraycopy(pes, pesPos, packet, pos, payloadLen);
			pesPos += payloadLen;
			out.write(packet, 0, packet.length);
			first = false;
		}
	}

	// reads the decoder configuration (SPS/PPS, or VPS/SPS/PPS for H.265) of an FLV video codec config packet
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		if (data == null || data.length < 5)
			return;

		// The low nibble of the first FLV byte selects the codec. Parsing starts at byte 5, after
		// the frame/codec byte, the packet type and the 3-byte composition time.
		videoCodec = data[0] & 0x0f;
		List<byte[]> nalUnits = new ArrayList<byte[]>();
		try
		{
			int pos = 5;
			if (videoCodec == CODEC_VIDEO_H265)
			{
				// In the HEVC configuration record the 2 low bits of byte 21 hold the length size
				// minus one, and 22 fixed bytes come before the array count.
				nalUnitLengthSize = (data[pos + 21] & 0x03) + 1;
				pos += 22;
				int numArrays = data[pos++] & 0xff;
				for (int a = 0; a < numArrays; a++)
				{
					pos++; // NAL unit type
					int numNalus = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
					pos += 2;
					for (int n = 0; n < numNalus; n++)
					{
						int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
						pos += 2;
						byte[] nal = new byte[len];
						System.arraycopy(data, pos, nal, 0, len);
						pos += len;
						nalUnits.add(nal);
					}
				}
			}
			else
			{
				// In the AVC configuration record byte 4 holds the length size minus one, and the
				// SPS count sits in the low 5 bits of the next byte.
				nalUnitLengthSize = (data[pos + 4] & 0x03) + 1;
				pos += 5;
				int numSPS = data[pos++] & 0x1f;
				for (int i = 0; i < numSPS; i++)
				{
					int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
					pos += 2;
					byte[] nal = new byte[len];
					System.arraycopy(data, pos, nal, 0, len);
					pos += len;
					if (forceH264BaselineProfile && nal.length > 1)
						nal[1] = 66;
					nalUnits.add(nal);
				}
				int numPPS = data[pos++] & 0xff;
				for (int i = 0; i < numPPS; i++)
				{
					int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
					pos += 2;
					byte[] nal = new byte[len];
					System.arraycopy(data, pos, nal, 0, len);
					pos += len;
					nalUnits.add(nal);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// A truncated record ends parsing here, and the NAL units stored earlier stay in use
			// because the list is replaced only after a full parse.
			return;
		}
		videoConfigNALUnits = nalUnits;
	}

	private static void writeStartCode(ByteArrayOutputStream out)
	{
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
	}

	// FLV video packet to PES on the video PID: access unit delimiter, parameter sets before key frames, NAL units in Annex B form
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		AMFPacket packet = packetHolder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		if (data == null || data.length <= 5)
			return null;

		int codec = data[0] & 0x0f;
		boolean isH265 = codec == CODEC_VIDEO_H265;
		// A key frame is signalled either by the holder or by FLV frame type 1 in the high nibble.
		boolean isKey = packetHolder.isKey() || ((data[0] >> 4) & 0x0f) == 1;
		// Composition time is a signed 24-bit millisecond value; bytes FF FF FE sign-extend to -2.
		int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream();
		writeStartCode(es);
		if (isH265)
		{
			// Each stream begins with its own access unit delimiter: 0x46 0x01 is an H.265 NAL
			// header of type 35, and 0x09 is H.264 type 9, the same types skipped from the input
			// below.
			es.write(0x46);
			es.write(0x01);
			es.write(0x50);
		}
		else
		{
			es.write(0x09);
			es.write(0xF0);
		}

		if (isKey)
		{
			// Parameter sets from the last videoCodecConfigIngest go in front of every key frame
			// so each chunk can start decoding there.
			for (byte[] nal : videoConfigNALUnits)
			{
				writeStartCode(es);
				es.write(nal, 0, nal.length);
			}
		}

		int pos = 5;
		// Reads length-prefixed NAL units; it stops when a prefix no longer fits, a length is 0 or
		// negative, or a unit would run past the data.
		while (pos + nalUnitLengthSize <= data.length)
		{
			int len = 0;
			for (int i = 0; i < nalUnitLengthSize; i++)
				len = (len << 8) | (data[pos + i] & 0xff);
			pos += nalUnitLengthSize;
			if (len <= 0 || pos + len > data.length)
				break;

			// The NAL type is in the low 5 bits of the first byte for H.264, and in bits 1 to 6
			// for H.265.
			int nalType = isH265 ? ((data[pos] >> 1) & 0x3f) : (data[pos] & 0x1f);
			boolean skip = isH265 ? (nalType == 35) : (nalType == 9);
			if (!skip)
			{
				// Only H.264 slice units (types 1 and 5) are sample-encrypted; parameter sets and
				// other units pass through as they are.
				boolean encryptNAL = !isH265 && isSampleEncryption() && (nalType == 1 || nalType == 5);
				byte[] enc = encryptNAL ? encryptor.encryptVideoNALUnit(data, pos, len) : null;
				// a unit that could not be encrypted is left out, never sent in the clear
				if (enc != null || !encryptNAL)
					writeStartCode(es);
				if (enc != null)
					es.write(enc, 0, enc.length);
				else if (!encryptNAL)
					es.write(data, pos, len);
			}
			pos += len;
		}

		byte[] payload = es.toByteArray();
		long dts = packetHolder.getTimecode90();
		// The DTS is the holder's 90 kHz time and the PTS adds the composition offset times 90, so
		// a 40 ms offset adds 3600.
		long pts = dts + (cts * 90L);
		byte[] pes = createPES(0xE0, pts, dts, payload, payload.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every video PES carries a PCR equal to its DTS, and key frames also set the random
		// access flag.
		writePES(out, videoPID, pes, true, dts, isKey);
		return out.toByteArray();
	}

	private final void updateAACConfig(CupertinoPacketHolder holder, byte[] data)
	{
		IMediaCodecInfo codecInfo = holder.getCodecInfo();
		if (codecInfo instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)codecInfo;
			// Codec info fields are used only when they are positive; a sample rate missing from
			// the table keeps the previous index.
			if (audioInfo.getAudioObjectType() > 0)
				aacObjectType = audioInfo.getAudioObjectType();
			if (audioInfo.getAudioChannels() > 0)
				aacChannelConfig = audioInfo.getAudioChannels();
			for (int i = 0; i < AAC_SAMPLERATES.length; i++)
			{
				if (AAC_SAMPLERATES[i] == audioInfo.getAudioSampleFrequency())
					aacFrequencyIndex = i;
			}
		}
		if (data != null && data.length >= 4 && data[1] == 0)
		{
			// AudioSpecificConfig
			aacObjectType = (data[2] >> 3) & 0x1f;
			aacFrequencyIndex = ((data[2] & 0x07) << 1) | ((data[3] >> 7) & 0x01);
			aacChannelConfig = (data[3] >> 3) & 0x0f;
		}
	}

	// raw AAC frame with its 7 byte ADTS header
	private final byte[] toADTS(byte[] data, int offset, int len)
	{
		// The 2-bit ADTS profile is the object type minus one, and anything outside 0 to 3 falls
		// back to 1.
		int profile = (forceAACProfile > 0 ? forceAACProfile : aacObjectType) - 1;
		if (profile < 0 || profile > 3)
			profile = 1;
		// The 13-bit frame length counts the 7-byte header. A 200-byte frame gives 207, so byte 4
		// becomes 0x19 and byte 5 becomes 0xFF.
		int frameLen = len + 7;
		byte[] frame = new byte[frameLen];
		frame[0] = (byte)0xFF;
		// 0xFFF1 is the sync word with MPEG-4, layer 0 and no CRC, which is why the header is 7
		// bytes and not 9.
		frame[1] = (byte)0xF1;
		frame[2] = (byte)((profile << 6) | ((aacFrequencyIndex & 0x0f) << 2) | ((aacChannelConfig >> 2) & 0x01));
		frame[3] = (byte)(((aacChannelConfig & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		frame[4] = (byte)((frameLen >> 3) & 0xff);
		frame[5] = (byte)(((frameLen & 0x07) << 5) | 0x1F);
		// Together with the low bits of byte 5, this sets buffer fullness to all ones and leaves
		// one raw data block per frame.
		frame[6] = (byte)0xFC;
		System.arraycopy(data, offset, frame, 7, len);
		return frame;
	}

	// elementary stream frames of a group of FLV audio packets (ADTS for AAC, raw frames for MP3/AC-3)
	private final byte[] audioPacketsToES(List<CupertinoPacketHolder> holders, boolean encrypt)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			byte[] data = packet.getData();
			if (data == null || data.length < 2)
				continue;
			// The codec is taken from the high nibble of the first FLV byte, so CODEC_AUDIO_AAC
			// means 10 there.
			int codec = (data[0] >> 4) & 0x0f;
			byte[] frame = null;
			if (codec == CODEC_AUDIO_AAC)
			{
				updateAACConfig(holder, data);
				// The config is refreshed before the skip, so a sequence header updates the ADTS
				// fields while adding no audio of its own.
				if (data[1] == 0 || holder.isCodecConfig())
					continue;
				frame = toADTS(data, 2, data.length - 2);
			}
			else
			{
				// Non-AAC frames are copied whole after the single FLV header byte.
				frame = new byte[data.length - 1];
				System.arraycopy(data, 1, frame, 0, frame.length);
			}
			// MP3 is never sample-encrypted, and a frame the encryptor cannot process (null) is
			// dropped.
			if (encrypt && codec != CODEC_AUDIO_MP3 && isSampleEncryption())
			{
				byte[] enc = encryptor.encryptAudioFrame(codec, frame, 0, frame.length, 0);
				if (enc == null)
					continue;
				frame = enc;
			}
			es.write(frame, 0, frame.length);
		}
		return es.toByteArray();
	}

	private final long firstTimecode90(List<CupertinoPacketHolder> holders)
	{
		// Returns the first holder's time, or 0 for an empty list.
		for (CupertinoPacketHolder holder : holders)
			return holder.getTimecode90();
		return 0;
	}

	// group of FLV audio packets to one PES on the audio PID
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		// All frames of the group share one PES stamped with the first holder's time, with no DTS
		// and no PCR.
		byte[] payload = audioPacketsToES(holders, true);
		if (payload.length == 0)
			return null;
		long pts = firstTimecode90(holders);
		byte[] pes = createPES(0xC0, pts, -1, payload, payload.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writePES(out, audioPID, pes, false, pts, false);
		return out.toByteArray();
	}

	// packed audio (no TS) forms
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		// The AAC and AC-3 packed forms encrypt as audioPacketsToTS does; each packed form returns
		// null when no frame was written.
		byte[] es = audioPacketsToES(holders, true);
		return es.length == 0 ? null : es;
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		// MP3 frames are never encrypted in packed form.
		byte[] es = audioPacketsToES(holders, false);
		return es.length == 0 ? null : es;
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		byte[] es = audioPacketsToES(holders, true);
		return es.length == 0 ? null : es;
	}

	private static byte[] id3ToBytes(ID3Frames id3Frames)
	{
		// Returns null for null or empty frames, and each data method passes that null on.
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		return id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	// ID3 timed metadata as a PES (private stream 1) on the data PID
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] id3 = id3ToBytes(id3Frames);
		if (id3 == null)
			return null;
		// Stream id 0xBD is private stream 1, stamped with PTS only.
		byte[] pes = createPES(0xBD, timecode90, -1, id3, id3.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writePES(out, dataPID, pes, false, timecode90, false);
		return out.toByteArray();
	}

	// packed audio carries ID3 tags in between the audio frames
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		// In packed audio the ID3 tag bytes go straight into the stream with no PES or TS
		// wrapping.
		return id3ToBytes(id3Frames);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3ToBytes(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return id3ToBytes(id3Frames);
	}

	// ID3 tag starting a packed audio chunk: PRIV frame with the 33 bit MPEG-2 timestamp of the first audio sample
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, boolean isSampleEncryptor)
	{
		byte[] timestamp = new byte[8];
		// The 33-bit time is stored big-endian in 8 bytes, so 90000 becomes 00 00 00 00 00 01 5F
		// 90.
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 7; i >= 0; i--)
		{
			timestamp[i] = (byte)(ts & 0xff);
			ts >>= 8;
		}
		ID3V2FramePrivate frame = new ID3V2FramePrivate();
		frame.setOwnerIdentifier(new String(ID3_OWNER_TIMESTAMP));
		frame.setData(timestamp);
		ID3Frames frames = new ID3Frames();
		frames.putFrame(frame);
		return frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}
}
