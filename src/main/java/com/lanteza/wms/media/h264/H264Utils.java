/*
 * Parses and rewrites H.264 streams. It covers SPS decoding into H264CodecConfigInfo, splitting
 * and building avcC records through H264CodecConfigParts, emulation prevention, frame type
 * detection, and conversion between start code delimited and length prefixed NAL units. Most
 * walkers read big-endian length fields with readLength and stop at the first length that is zero,
 * negative or past the end. The fixers return either the input array or a new array with the
 * header bytes before offset copied first. Level and profile helpers check or estimate values
 * against fixed tables.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.transcoder.model.TranscoderNALUnitInfo;

public class H264Utils
{
	/**
	 * NAL unit type values compared against the low 5 bits of a NAL header byte.
	 */
	public static final int NALUNIT_SLICE = 1;
	public static final int NALUNIT_IDR = 5;
	public static final int NALUNIT_SEI = 6;
	public static final int NALUNIT_SPS = 7;
	public static final int NALUNIT_PPS = 8;
	public static final int NALUNIT_AUD = 9;

	/**
	 * Frame type codes returned by extractFrameType and compared in
	 * breakH264PacketIntoDelimitedNALUnits.
	 */
	public static final int FRAMETYPE_KEY = 1;
	public static final int FRAMETYPE_INTER = 2;
	public static final int FRAMETYPE_DISPOSABLE = 3;

	/**
	 * Profile IDCs accepted by isValidProfile. decodeSPS reads its extra chroma fields for a
	 * subset of these.
	 */
	private static final int[] VALID_PROFILES = {44, 66, 77, 83, 86, 88, 100, 110, 118, 122, 128, 138, 139, 134, 135, 144, 244};
	/**
	 * Level IDCs accepted by isValidLevel. 9 is the one printed as "1b".
	 */
	private static final int[] VALID_LEVELS = {9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62};
	// max macroblocks per second and max frame size in macroblocks per level (Table A-1)
	private static final int[][] LEVEL_LIMITS = {
		{10, 1485, 99, 64}, {11, 3000, 396, 192}, {12, 6000, 396, 384}, {13, 11880, 396, 768},
		{20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000}, {30, 40500, 1620, 10000},
		{31, 108000, 3600, 14000}, {32, 216000, 5120, 20000}, {40, 245760, 8192, 20000}, {41, 245760, 8192, 50000},
		{42, 522240, 8704, 50000}, {50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}, {52, 2073600, 36864, 240000},
		{60, 4177920, 139264, 240000}, {61, 8355840, 139264, 480000}, {62, 16711680, 139264, 800000}};

	/**
	 * Reads bits from an RBSP (emulation prevention bytes already removed).
	 */
	static class BitReader
	{
		private byte[] data;
		/**
		 * Absolute bit indexes into data. Reads stop at bitEnd, which is (offset + len) * 8.
		 */
		private int bitPos = 0;
		private int bitEnd = 0;

		BitReader(byte[] data, int offset, int len)
		{
			this.data = data;
			this.bitPos = offset * 8;
			this.bitEnd = (offset + len) * 8;
		}

		/**
		 * Throws past bitEnd, so decodeSPS ends in its catch on truncated data and keeps what it
		 * has read.
		 */
		int readBit()
		{
			if (bitPos >= bitEnd)
				throw new IndexOutOfBoundsException("read past end of bit stream");
			int bit = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01;
			bitPos++;
			return bit;
		}

		int readBits(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
				value = (value << 1) | readBit();
			return value;
		}

		boolean readFlag()
		{
			return readBit() == 1;
		}

		/**
		 * Counts zero bits up to the first 1, then reads that many more bits. For 00111 there are
		 * 2 zeros and the bits 11 (3), giving 2^2 - 1 + 3 = 6. More than 31 zeros throws because
		 * the value would not fit in an int.
		 */
		int readUE()
		{
			int leadingZeros = 0;
			while (readBit() == 0)
			{
				leadingZeros++;
				if (leadingZeros > 31)
					throw new IllegalStateException("invalid exp-golomb code");
			}
			if (leadingZeros == 0)
				return 0;
			return (int)((1L << leadingZeros) - 1 + readBits(leadingZeros));
		}

		/**
		 * Maps code numbers 1, 2, 3, 4 to 1, -1, 2, -2, and 0 to 0.
		 */
		int readSE()
		{
			int value = readUE();
			if ((value & 0x01) == 1)
				return (value + 1) / 2;
			return -(value / 2);
		}

		void skipBits(int count)
		{
			// Moves the position without a bounds check. The next readBit still throws if it is
			// past the end.
			bitPos += count;
		}

		boolean hasMore()
		{
			return bitPos < bitEnd;
		}
	}

	/**
	 * Drops each 0x03 that follows two zero bytes, so 00 00 03 01 becomes 00 00 01. The zero count
	 * restarts after a dropped byte, so 00 00 03 00 00 03 loses both 03 bytes.
	 */
	public static byte[] removeEmulationPrevention(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeroCount = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeroCount >= 2 && b == 0x03)
			{
				zeroCount = 0;
				continue;
			}
			out.write(b);
			zeroCount = (b == 0) ? zeroCount + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Inserts 0x03 before any byte from 0x00 to 0x03 that follows two zeros, the reverse of
	 * removeEmulationPrevention. For example, 00 00 01 becomes 00 00 03 01, and 00 00 00 becomes
	 * 00 00 03 00.
	 */
	public static byte[] addEmulationPrevention(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int zeroCount = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			if (zeroCount >= 2 && b <= 0x03)
			{
				out.write(0x03);
				zeroCount = 0;
			}
			out.write(b);
			zeroCount = (b == 0) ? zeroCount + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Consumes one scaling list's signed deltas without keeping them. Once nextScale is 0, the
	 * remaining entries read no bits, so the bit position stays right for the next field.
	 */
	private static void skipScalingList(BitReader reader, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int deltaScale = reader.readSE();
				nextScale = (lastScale + deltaScale + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Decodes a sequence parameter set NAL unit (including its NAL header byte) into info.
	 */
	public static boolean decodeSPS(H264CodecConfigInfo info, byte[] sps, int offset, int len)
	{
		// Skips the byte at offset, which is the NAL header. info is written in place even when
		// the call returns false.
		if (sps == null || len < 4)
			return false;
		try
		{
			byte[] rbsp = removeEmulationPrevention(sps, offset + 1, len - 1);
			BitReader reader = new BitReader(rbsp, 0, rbsp.length);
			info.profileIDC = reader.readBits(8);
			info.profileCompatibility = reader.readBits(8);
			info.levelIDC = reader.readBits(8);
			info.seqParameterSetId = reader.readUE();
			info.chromaFormatIDC = 1;
			int separateColourPlane = 0;
			int p = info.profileIDC;
			// SPS data for these profiles carries chroma format, bit depths and scaling matrix
			// flags. Other profiles keep 4:2:0 and 8-bit defaults.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				info.chromaFormatIDC = reader.readUE();
				if (info.chromaFormatIDC == 3)
					separateColourPlane = reader.readBit();
				info.bitDepthLuma = reader.readUE() + 8;
				info.bitDepthChroma = reader.readUE() + 8;
				reader.readBit(); // qpprime_y_zero_transform_bypass_flag
				if (reader.readFlag())
				{
					// There are 8 scaling lists, or 12 for 4:4:4. The first six are 4x4 lists of
					// 16 entries and the rest are 8x8 lists of 64.
					int count = (info.chromaFormatIDC != 3) ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (reader.readFlag())
							skipScalingList(reader, i < 6 ? 16 : 64);
					}
				}
			}
			info.log2MaxFrameNum = reader.readUE() + 4;
			info.picOrderCntType = reader.readUE();
			// Picture order count type 0 has an LSB size, type 1 has offsets and a cycle of
			// offsets that are only skipped, and type 2 has no fields.
			if (info.picOrderCntType == 0)
				info.log2MaxPicOrderCntLsb = reader.readUE() + 4;
			else if (info.picOrderCntType == 1)
			{
				reader.readBit(); // delta_pic_order_always_zero_flag
				reader.readSE();
				reader.readSE();
				int cycle = reader.readUE();
				for (int i = 0; i < cycle; i++)
					reader.readSE();
			}
			info.numRefFrames = reader.readUE();
			reader.readBit(); // gaps_in_frame_num_value_allowed_flag
			info.picWidthInMbs = reader.readUE() + 1;
			info.picHeightInMapUnits = reader.readUE() + 1;
			info.frameMbsOnly = reader.readFlag();
			if (!info.frameMbsOnly)
				reader.readBit(); // mb_adaptive_frame_field_flag
			reader.readBit(); // direct_8x8_inference_flag
			if (reader.readFlag())
			{
				info.cropLeft = reader.readUE();
				info.cropRight = reader.readUE();
				info.cropTop = reader.readUE();
				info.cropBottom = reader.readUE();
			}

			// The cropping unit depends on chroma subsampling and field coding, so 4:2:0 frame
			// coding crops in steps of 2 luma pixels. Example: 120x68 macroblocks with cropBottom
			// 4 give 1920 x (68*16 - 4*2) = 1920x1080.
			int chromaArrayType = separateColourPlane == 1 ? 0 : info.chromaFormatIDC;
			int cropUnitX = 1;
			int cropUnitY = info.frameMbsOnly ? 1 : 2;
			if (chromaArrayType != 0)
			{
				int subWidthC = (info.chromaFormatIDC == 3) ? 1 : 2;
				int subHeightC = (info.chromaFormatIDC == 1) ? 2 : 1;
				cropUnitX = subWidthC;
				cropUnitY = subHeightC * (info.frameMbsOnly ? 1 : 2);
			}
			info.width = info.picWidthInMbs * 16 - (info.cropLeft + info.cropRight) * cropUnitX;
			// Without frame_mbs_only the map units are field macroblock pairs, so the height is
			// doubled.
			info.height = (info.frameMbsOnly ? 1 : 2) * info.picHeightInMapUnits * 16 - (info.cropTop + info.cropBottom) * cropUnitY;
			info.displayWidth = info.width;
			info.displayHeight = info.height;

			// vui_parameters
			if (reader.hasMore() && reader.readFlag())
			{
				if (reader.readFlag())
				{
					int aspectRatioIdc = reader.readBits(8);
					int[][] sarTable = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};
					// 255 means an explicit 16-bit SAR follows. Indices outside the table, and 0,
					// leave 1:1.
					if (aspectRatioIdc == 255)
					{
						info.sarNum = reader.readBits(16);
						info.sarDen = reader.readBits(16);
					}
					else if (aspectRatioIdc > 0 && aspectRatioIdc < sarTable.length)
					{
						info.sarNum = sarTable[aspectRatioIdc][0];
						info.sarDen = sarTable[aspectRatioIdc][1];
					}
					// Only the width is scaled: 1440 pixels wide with SAR 4:3 displays as 1920.
					if (info.sarNum > 0 && info.sarDen > 0 && info.sarNum != info.sarDen)
						info.displayWidth = (int)(((long)info.width * info.sarNum) / info.sarDen);
				}
				if (reader.readFlag()) // overscan_info_present_flag
					reader.readBit();
				if (reader.readFlag()) // video_signal_type_present_flag
				{
					reader.readBits(4);
					if (reader.readFlag())
						reader.readBits(24);
				}
				if (reader.readFlag()) // chroma_loc_info_present_flag
				{
					reader.readUE();
					reader.readUE();
				}
				if (reader.readFlag()) // timing_info_present_flag
				{
					// Each 32-bit value is read as two 16-bit halves. Values at or above 2^31
					// become negative when cast to int and leave frameRate at 0.
					info.numUnitsInTick = (int)(((long)reader.readBits(16) << 16) | reader.readBits(16));
					info.timeScale = (int)(((long)reader.readBits(16) << 16) | reader.readBits(16));
					info.fixedFrameRate = reader.readFlag();
					// Counts two ticks per frame, so timeScale 60000 with 1001 units per tick
					// gives 29.97.
					if (info.numUnitsInTick > 0 && info.timeScale > 0)
						info.frameRate = (double)info.timeScale / (2.0 * info.numUnitsInTick);
				}
			}
		}
		catch (Exception e)
		{
			// the fields read before the end of the data are kept
		}
		// Succeeds once positive dimensions were reached, even when VUI parsing failed later.
		return info.width > 0 && info.height > 0;
	}

	/**
	 * Decodes an AVCDecoderConfigurationRecord (avcC).
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		if (avcc == null)
			return null;
		return decodeAVCC(avcc, 0, avcc.length);
	}

	/**
	 * Parses from offset to the end of the array.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		if (avcc == null)
			return null;
		return decodeAVCC(avcc, offset, avcc.length - offset);
	}

	/**
	 * Only the first SPS is decoded. Returns null when the record has no SPS or the SPS yields no
	 * positive size.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset, int len)
	{
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, len);
		if (parts == null || parts.sps == null)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.nalUnitLen = parts.nalUnitLen;
		if (!decodeSPS(info, parts.sps, 0, parts.sps.length))
			return null;
		return info;
	}

	/**
	 * Record layout: version 1, three profile and level bytes, a byte whose low 2 bits are the NAL
	 * length size minus one, a byte whose low 5 bits count the SPS entries, 16-bit length-prefixed
	 * SPS entries, then a PPS count byte and PPS entries.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] avcc, int offset, int len)
	{
		if (avcc == null || len < 7 || offset + len > avcc.length)
			return null;
		try
		{
			int pos = offset;
			int end = offset + len;
			if ((avcc[pos] & 0xff) != 1)
				return null;
			H264CodecConfigParts parts = new H264CodecConfigParts();
			parts.profileLevel = new byte[]{avcc[pos + 1], avcc[pos + 2], avcc[pos + 3]};
			parts.nalUnitLen = (avcc[pos + 4] & 0x03) + 1;
			int numSPS = avcc[pos + 5] & 0x1f;
			pos += 6;
			for (int i = 0; i < numSPS; i++)
			{
				if (pos + 2 > end)
					return null;
				int spsLen = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
				pos += 2;
				if (pos + spsLen > end)
					return null;
				// Only the first SPS is kept. Later ones are skipped but their lengths are still
				// checked.
				if (parts.sps == null)
				{
					parts.sps = new byte[spsLen];
					System.arraycopy(avcc, pos, parts.sps, 0, spsLen);
				}
				pos += spsLen;
			}
			// A record that ends after its SPS list is accepted with no PPS.
			if (pos >= end)
				return parts;
			int numPPS = avcc[pos++] & 0xff;
			for (int i = 0; i < numPPS; i++)
			{
				// A truncated PPS entry stops the loop and keeps the PPS read so far. A truncated
				// SPS entry gives null instead.
				if (pos + 2 > end)
					break;
				int ppsLen = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
				pos += 2;
				if (pos + ppsLen > end)
					break;
				byte[] pps = new byte[ppsLen];
				System.arraycopy(avcc, pos, pps, 0, ppsLen);
				parts.ppss.add(pps);
				pos += ppsLen;
			}
			return parts;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		return codecConfigInfoToAVCC(codecConfigInfo, null);
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo, byte[] profileLevel)
	{
		if (codecConfigInfo == null)
			return null;
		// Always writes 4-byte length fields.
		return buildAVCC(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevel, 4);
	}

	public static byte[] buildAVCC(byte[] sps, List<byte[]> ppss, byte[] profileLevel, int nalUnitLen)
	{
		if (sps == null || sps.length < 4)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		// The profile bytes come from profileLevel when it has 3 bytes, otherwise from SPS bytes 1
		// to 3 after the NAL header.
		if (profileLevel != null && profileLevel.length >= 3)
		{
			out.write(profileLevel[0]);
			out.write(profileLevel[1]);
			out.write(profileLevel[2]);
		}
		else
		{
			out.write(sps[1]);
			out.write(sps[2]);
			out.write(sps[3]);
		}
		// The upper six bits are set to one, so nalUnitLen 4 gives 0xff. 0xe1 then declares
		// exactly one SPS.
		out.write(0xfc | ((nalUnitLen - 1) & 0x03));
		out.write(0xe0 | 1);
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);
		int ppsCount = ppss == null ? 0 : ppss.size();
		out.write(ppsCount & 0xff);
		for (int i = 0; i < ppsCount; i++)
		{
			byte[] pps = ppss.get(i);
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Smooth streaming CodecPrivateData: start code delimited SPS and PPS.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		// Each parameter set gets a 4-byte start code, so an SPS with two PPS gives three start
		// codes.
		if (parts == null || parts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeStartCode(out);
		out.write(parts.sps, 0, parts.sps.length);
		if (parts.ppss != null)
		{
			for (byte[] pps : parts.ppss)
			{
				writeStartCode(out);
				out.write(pps, 0, pps.length);
			}
		}
		return out.toByteArray();
	}

	private static void writeStartCode(ByteArrayOutputStream out)
	{
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
	}

	/**
	 * Lists the NAL units of a start code delimited (Annex B) buffer as {offset, length} pairs.
	 */
	public static List<int[]> findStartCodeNALUnits(byte[] buffer, int offset, int len)
	{
		// Searches for 00 00 01. Each unit ends where the next start code begins, minus trailing
		// zero bytes, so the extra zero of 00 00 00 01 is not counted. The last unit runs to end
		// untrimmed. Bytes before the first start code are not listed, and data without a start
		// code gives an empty list.
		List<int[]> units = new ArrayList<int[]>();
		int end = offset + len;
		int start = -1;
		int i = offset;
		while (i + 2 < end)
		{
			if (buffer[i] == 0 && buffer[i + 1] == 0 && buffer[i + 2] == 1)
			{
				if (start >= 0)
				{
					int unitEnd = i;
					while (unitEnd > start && buffer[unitEnd - 1] == 0)
						unitEnd--;
					units.add(new int[]{start, unitEnd - start});
				}
				// Scanning resumes after the 3-byte start code, which is where the unit's data
				// starts.
				i += 3;
				start = i;
			}
			else
				i++;
		}
		// The start < end check leaves out a start code at the very end of the data, which would
		// give an empty unit.
		if (start >= 0 && start < end)
			units.add(new int[]{start, end - start});
		return units;
	}

	/**
	 * Copies each SPS and PPS out of start code delimited data. A later SPS replaces an earlier
	 * one, while every PPS is kept. Returns null when there is no SPS, including data with only
	 * PPS.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		if (buffer == null)
			return null;
		RTPPacketCodecConfigInfo info = null;
		for (int[] unit : findStartCodeNALUnits(buffer, offset, len))
		{
			if (unit[1] <= 0)
				continue;
			int nalType = buffer[unit[0]] & 0x1f;
			if (nalType == NALUNIT_SPS || nalType == NALUNIT_PPS)
			{
				byte[] data = new byte[unit[1]];
				System.arraycopy(buffer, unit[0], data, 0, unit[1]);
				if (info == null)
				{
					info = new RTPPacketCodecConfigInfo();
					info.ppss = new ArrayList<byte[]>();
				}
				if (nalType == NALUNIT_SPS)
					info.sps = data;
				else
					info.ppss.add(data);
			}
		}
		if (info != null && info.sps == null)
			return null;
		return info;
	}

	/**
	 * Big-endian. With size 4, a set top bit gives a negative value, which callers treat as
	 * invalid.
	 */
	private static int readLength(byte[] buffer, int offset, int size)
	{
		int value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}

	/**
	 * Returns the FLV frame type of a length prefixed access unit: 1 key, 2 inter, 3 disposable, -1 unknown.
	 */
	public static int extractFrameType(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		// An IDR unit anywhere returns key at once. A non-IDR slice with nonzero nal_ref_idc
		// returns inter. Slices that all have nal_ref_idc 0 give disposable. No slice before the
		// data ends gives -1.
		int frameType = -1;
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = readLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalHeader = buffer[pos] & 0xff;
			int nalType = nalHeader & 0x1f;
			if (nalType == NALUNIT_IDR)
				return FRAMETYPE_KEY;
			if (nalType == NALUNIT_SLICE)
			{
				// 0x60 masks nal_ref_idc, the two bits above the type field.
				if ((nalHeader & 0x60) == 0)
					frameType = FRAMETYPE_DISPOSABLE;
				else
					return FRAMETYPE_INTER;
			}
			pos += nalLen;
		}
		return frameType;
	}

	/**
	 * True only when positive lengths tile the range exactly. An empty range is true.
	 */
	private static boolean isValidLengthPrefixed(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			if (pos + nalUnitLen > end)
				return false;
			int nalLen = readLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				return false;
			pos += nalLen;
		}
		return true;
	}

	/**
	 * Repairs a packet whose NAL units are delimited by start codes (or a mix of start codes and
	 * 4 byte lengths) so all units carry a 4 byte length. The packet header before offset is kept.
	 * fixMode bit 1: split start code delimited data; bit 2: split start codes found inside length prefixed units.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int len, int fixMode)
	{
		// Data already tiled by 4-byte lengths changes only under fixMode bit 2, and only when
		// some unit contains a 00 00 01 start code.
		if (isValidLengthPrefixed(buffer, offset, len, 4))
		{
			if ((fixMode & 0x02) == 0)
				return buffer;
			boolean startCodeFound = false;
			int pos = offset;
			int end = offset + len;
			while (pos < end)
			{
				int nalLen = readLength(buffer, pos, 4);
				pos += 4;
				if (findStartCodeNALUnits(buffer, pos, nalLen).size() > 0)
				{
					startCodeFound = true;
					break;
				}
				pos += nalLen;
			}
			if (!startCodeFound)
				return buffer;
			// The bytes before offset are copied first, so offsets in the result match those of
			// the input.
			ByteArrayOutputStream out = new ByteArrayOutputStream(offset + len + 16);
			out.write(buffer, 0, offset);
			pos = offset;
			while (pos < end)
			{
				int nalLen = readLength(buffer, pos, 4);
				pos += 4;
				List<int[]> units = findStartCodeNALUnits(buffer, pos, nalLen);
				if (units.size() == 0)
					writeLengthPrefixed(out, buffer, pos, nalLen, 4);
				else
				{
					// bytes ahead of the first start code form a unit of their own
					int leadLen = units.get(0)[0] - 3 - pos;
					while (leadLen > 0 && buffer[pos + leadLen - 1] == 0)
						leadLen--;
					if (leadLen > 0)
						writeLengthPrefixed(out, buffer, pos, leadLen, 4);
					for (int[] unit : units)
						writeLengthPrefixed(out, buffer, unit[0], unit[1], 4);
				}
				pos += nalLen;
			}
			return out.toByteArray();
		}
		// Data that is not cleanly length prefixed is split on start codes only under fixMode bit
		// 1.
		if ((fixMode & 0x01) == 0)
			return buffer;
		List<int[]> units = findStartCodeNALUnits(buffer, offset, len);
		if (units.size() == 0)
			return buffer;
		ByteArrayOutputStream out = new ByteArrayOutputStream(offset + len + 16);
		out.write(buffer, 0, offset);
		// bytes ahead of the first start code are kept, with a length prefix when they lack one
		int headLen = units.get(0)[0] - 3 - offset;
		while (headLen > 0 && buffer[offset + headLen - 1] == 0)
			headLen--;
		if (headLen > 0)
		{
			if (isValidLengthPrefixed(buffer, offset, headLen, 4))
				out.write(buffer, offset, headLen);
			else
				writeLengthPrefixed(out, buffer, offset, headLen, 4);
		}
		// The result is a new array. When nothing needs changing the input array itself is
		// returned, so callers must use the returned reference.
		for (int[] unit : units)
			writeLengthPrefixed(out, buffer, unit[0], unit[1], 4);
		return out.toByteArray();
	}

	private static void writeLengthPrefixed(ByteArrayOutputStream out, byte[] buffer, int offset, int len, int nalUnitLen)
	{
		// Zero-length units produce no output, so they vanish from rewritten data.
		if (len <= 0)
			return;
		for (int i = nalUnitLen - 1; i >= 0; i--)
			out.write((len >> (8 * i)) & 0xff);
		out.write(buffer, offset, len);
	}

	/**
	 * Rewrites length prefixed NAL units from one length field size to another. Returns null when
	 * the data can not be parsed.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] buffer, int offset, int len, int nalUnitLen, int newNalUnitLen)
	{
		// Example converting from 4 to 2: a 300-byte unit's prefix 00 00 01 2c becomes 01 2c.
		// Zero-length units pass the checks but writeLengthPrefixed drops them. Any parse failure
		// gives null rather than partial output.
		if (nalUnitLen <= 0 || newNalUnitLen <= 0)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			if (pos + nalUnitLen > end)
				return null;
			int nalLen = readLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen < 0 || pos + nalLen > end)
				return null;
			writeLengthPrefixed(out, buffer, pos, nalLen, newNalUnitLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}

	/**
	 * Appends a copy of each SEI unit, header byte included, to seiInfoList, and stops at the
	 * first invalid length.
	 */
	public static void getSEINALUnits(byte[] buffer, int offset, int len, List<TranscoderNALUnitInfo> seiInfoList, int nalUnitLen)
	{
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = readLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if ((buffer[pos] & 0x1f) == NALUNIT_SEI)
			{
				byte[] data = new byte[nalLen];
				System.arraycopy(buffer, pos, data, 0, nalLen);
				seiInfoList.add(new TranscoderNALUnitInfo(data, 0, nalLen));
			}
			pos += nalLen;
		}
	}

	/**
	 * Converts a length prefixed access unit to start code delimited form with an access unit
	 * delimiter first and, for key frames, the SPS and PPS ahead of the slices.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts codecConfigParts)
	{
		// The length field size comes from the config parts, or 4 when they are null.
		int nalUnitLen = codecConfigParts != null ? codecConfigParts.nalUnitLen : 4;
		PacketFragmentList fragments = new PacketFragmentList();
		byte[] startCode = new byte[]{0, 0, 0, 1};
		// An access unit delimiter always comes first. Its second byte differs between key frames
		// and other frames.
		byte[] aud = new byte[]{0, 0, 0, 1, NALUNIT_AUD, (byte)(frameType == FRAMETYPE_KEY ? 0x10 : 0x30)};
		fragments.addPacketFragment(new PacketFragment(aud, 0, aud.length));
		// Key frames with a stored SPS get that SPS and every stored PPS right after the
		// delimiter.
		if (frameType == FRAMETYPE_KEY && codecConfigParts != null && codecConfigParts.sps != null)
		{
			fragments.addPacketFragment(new PacketFragment(startCode, 0, startCode.length));
			fragments.addPacketFragment(new PacketFragment(codecConfigParts.sps, 0, codecConfigParts.sps.length));
			for (byte[] pps : codecConfigParts.ppss)
			{
				fragments.addPacketFragment(new PacketFragment(startCode, 0, startCode.length));
				fragments.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = readLength(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalType = buffer[pos] & 0x1f;
			// Delimiters in the packet are always dropped, since one was already added. On key
			// frames with config parts, in-band SPS and PPS are dropped too.
			if (nalType != NALUNIT_AUD && !(frameType == FRAMETYPE_KEY && codecConfigParts != null && (nalType == NALUNIT_SPS || nalType == NALUNIT_PPS)))
			{
				fragments.addPacketFragment(new PacketFragment(startCode, 0, startCode.length));
				fragments.addPacketFragment(new PacketFragment(buffer, pos, nalLen));
			}
			pos += nalLen;
		}
		return fragments;
	}

	public static boolean isValidProfile(int profile)
	{
		for (int p : VALID_PROFILES)
		{
			if (p == profile)
				return true;
		}
		return false;
	}

	public static boolean isValidLevel(int level)
	{
		for (int l : VALID_LEVELS)
		{
			if (l == level)
				return true;
		}
		return false;
	}

	/**
	 * Lowest level whose frame size, macroblock rate and bitrate (bits per second) limits hold the stream.
	 */
	public static int estimateLevel(int width, int height, double frameRate, int bitrate)
	{
		// Size is rounded up to whole macroblocks, and 30 fps is assumed when frameRate is not
		// positive. Example: 1280x720 at 30 fps and 3,000,000 bps gives 3600 macroblocks, 108000
		// per second and 3000 kbps, and the first row that fits is level 31.
		int frameSizeMbs = ((width + 15) / 16) * ((height + 15) / 16);
		double mbRate = frameSizeMbs * (frameRate > 0 ? frameRate : 30.0);
		int bitrateKbps = bitrate / 1000;
		for (int[] limits : LEVEL_LIMITS)
		{
			if (frameSizeMbs <= limits[2] && mbRate <= limits[1] && bitrateKbps <= limits[3])
				return limits[0];
		}
		// Streams beyond every row get the last level.
		return LEVEL_LIMITS[LEVEL_LIMITS.length - 1][0];
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66: return "Baseline";
			case 77: return "Main";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High 10";
			case 122: return "High 4:2:2";
			case 244: return "High 4:4:4";
			case 44: return "CAVLC 4:4:4";
			case 83: return "Scalable Baseline";
			case 86: return "Scalable High";
			case 118: return "Multiview High";
			case 128: return "Stereo High";
			default: return String.valueOf(profileIDC);
		}
	}

	public static String levelIDCToString(int levelIDC)
	{
		// Level 9 is "1b". Other levels split into tens and units, so 31 gives "3.1".
		if (levelIDC == 9)
			return "1b";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/**
	 * Also names the RTP packetization types 24 to 29. Any other value gives "unknown(n)".
	 */
	public static String nalUnitTypeToStr(int nalUnitType)
	{
		switch (nalUnitType)
		{
			case 1: return "slice";
			case 2: return "slice-data-partition-a";
			case 3: return "slice-data-partition-b";
			case 4: return "slice-data-partition-c";
			case 5: return "idr-slice";
			case 6: return "sei";
			case 7: return "sps";
			case 8: return "pps";
			case 9: return "access-unit-delimiter";
			case 10: return "end-of-sequence";
			case 11: return "end-of-stream";
			case 12: return "filler-data";
			case 13: return "sps-extension";
			case 19: return "auxiliary-slice";
			case 24: return "stap-a";
			case 25: return "stap-b";
			case 26: return "mtap16";
			case 27: return "mtap24";
			case 28: return "fu-a";
			case 29: return "fu-b";
			default: return "unknown(" + nalUnitType + ")";
		}
	}
}
