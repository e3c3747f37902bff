/*
 * Parses and builds HEVC configuration data. decodeHVCC reads an hvcC record's fixed header into
 * H265CodecConfigInfo, then calls breakApartHVCC to split out the VPS, SPS and PPS units and
 * decodeSPS to derive the frame size. codecConfigInfoToHVCC goes the other way and builds a record
 * from parameter sets, which extractCodecConfigFromFrame can collect from a start-code framed
 * buffer. The parsers catch exceptions and report failure as null or false.
 */
package com.lanteza.wms.media.h265;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H265Utils
{
	public static final int NALUNIT_VPS = 32;
	public static final int NALUNIT_SPS = 33;
	public static final int NALUNIT_PPS = 34;

	/**
	 * Reads bits most significant first. Only readBit checks bounds; skipBits just moves the
	 * cursor, so an overrun surfaces on the next read.
	 */
	static class BitReader
	{
		private byte[] data;
		private int bitPos = 0;

		BitReader(byte[] data)
		{
			this.data = data;
		}

		int readBit()
		{
			if ((bitPos >> 3) >= data.length)
				throw new IndexOutOfBoundsException("read past end of bit stream");
			int bit = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01;
			bitPos++;
			return bit;
		}

		long readBits(int count)
		{
			long value = 0;
			for (int i = 0; i < count; i++)
				value = (value << 1) | readBit();
			return value;
		}

		/**
		 * Exp-Golomb decoding counts the zero bits before the first 1, then adds that many suffix
		 * bits to 2^n - 1. For example, bits 00101 give n=2, suffix 1, value 4.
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
			return (int)((1L << leadingZeros) - 1 + readBits(leadingZeros));
		}

		void skipBits(int count)
		{
			bitPos += count;
		}
	}

	/**
	 * The type sits in bits 1 to 6 of the first header byte, e.g. 0x42 gives 33, the SPS type.
	 */
	public static int nalUnitType(byte[] nal, int offset)
	{
		return (nal[offset] >> 1) & 0x3f;
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc)
	{
		if (hvcc == null)
			return null;
		return decodeHVCC(hvcc, 0, hvcc.length);
	}

	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc, int offset)
	{
		if (hvcc == null)
			return null;
		return decodeHVCC(hvcc, offset, hvcc.length - offset);
	}

	/**
	 * Decodes an HEVCDecoderConfigurationRecord (hvcC) and the SPS it carries.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] hvcc, int offset, int len)
	{
		// The 23 bytes are the fixed header that breakApartHVCC reads through offset+22 before the
		// NAL arrays begin.
		if (hvcc == null || len < 23 || offset + len > hvcc.length)
			return null;
		try
		{
			H265CodecConfigInfo info = new H265CodecConfigInfo();
			// Skips the first byte, which is not read.
			int pos = offset + 1;
			info.profileSpace = (hvcc[pos] >> 6) & 0x03;
			info.tierFlag = (hvcc[pos] >> 5) & 0x01;
			info.profileIDC = hvcc[pos] & 0x1f;
			pos++;
			// The long cast keeps a top byte of 0x80 or above from turning the value negative.
			info.profileCompatibilityFlags = ((long)(hvcc[pos] & 0xff) << 24) | ((hvcc[pos + 1] & 0xff) << 16) | ((hvcc[pos + 2] & 0xff) << 8) | (hvcc[pos + 3] & 0xff);
			pos += 4;
			System.arraycopy(hvcc, pos, info.constraintIndicatorFlags, 0, 6);
			pos += 6;
			info.levelIDC = hvcc[pos] & 0xff;
			pos++;
			pos += 2; // min_spatial_segmentation_idc
			pos += 1; // parallelismType
			// Reserved high bits are masked off; for example, 0xF8 gives a bit depth of 0 + 8 = 8.
			info.chromaFormatIDC = hvcc[pos] & 0x03;
			pos++;
			info.bitDepthLuma = (hvcc[pos] & 0x07) + 8;
			pos++;
			info.bitDepthChroma = (hvcc[pos] & 0x07) + 8;
			pos++;
			info.avgFrameRate = ((hvcc[pos] & 0xff) << 8) | (hvcc[pos + 1] & 0xff);
			// The count is in 1/256 frame per second, so 7680 gives 30.0; zero leaves frameRate at
			// 0.0.
			if (info.avgFrameRate > 0)
				info.frameRate = info.avgFrameRate / 256.0;
			pos += 2;
			// The low two bits hold the length minus one, so 0xFF gives 4.
			info.nalUnitLen = (hvcc[pos] & 0x03) + 1;
			pos++;
			// The header gives no frame size, so it comes from the first SPS. decodeSPS's result
			// is ignored, so info is still returned when width and height stay 0.
			H265CodecConfigParts parts = breakApartHVCC(hvcc, offset, len);
			if (parts != null && parts.sps != null)
				decodeSPS(info, parts.sps, 0, parts.sps.length);
			return info;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads the frame size from an SPS NAL unit (including its two byte NAL header).
	 */
	public static boolean decodeSPS(H265CodecConfigInfo info, byte[] sps, int offset, int len)
	{
		try
		{
			// Drops the two-byte NAL header and strips emulation prevention bytes, so bit
			// positions match the RBSP syntax.
			byte[] rbsp = H264Utils.removeEmulationPrevention(sps, offset + 2, len - 2);
			BitReader reader = new BitReader(rbsp);
			reader.skipBits(4); // sps_video_parameter_set_id
			int maxSubLayersMinus1 = (int)reader.readBits(3);
			reader.skipBits(1); // sps_temporal_id_nesting_flag
			// profile_tier_level(1, maxSubLayersMinus1)
			reader.skipBits(2 + 1 + 5 + 32 + 48);
			reader.skipBits(8); // general_level_idc
			boolean[] subLayerProfilePresent = new boolean[8];
			boolean[] subLayerLevelPresent = new boolean[8];
			for (int i = 0; i < maxSubLayersMinus1; i++)
			{
				subLayerProfilePresent[i] = reader.readBit() == 1;
				subLayerLevelPresent[i] = reader.readBit() == 1;
			}
			// With sub-layers present the flag pairs are padded to eight entries, e.g.
			// maxSubLayersMinus1 = 1 reads one pair and skips seven.
			if (maxSubLayersMinus1 > 0)
			{
				for (int i = maxSubLayersMinus1; i < 8; i++)
					reader.skipBits(2);
			}
			for (int i = 0; i < maxSubLayersMinus1; i++)
			{
				if (subLayerProfilePresent[i])
					reader.skipBits(88);
				if (subLayerLevelPresent[i])
					reader.skipBits(8);
			}
			reader.readUE(); // sps_seq_parameter_set_id
			int chromaFormatIdc = reader.readUE();
			int separateColourPlane = 0;
			if (chromaFormatIdc == 3)
				separateColourPlane = reader.readBit();
			int width = reader.readUE();
			int height = reader.readUE();
			// The conformance window crops in chroma units. In 4:2:0, a coded height of 1088 with
			// bottom 4 gives 1088 - 2*4 = 1080.
			if (reader.readBit() == 1)
			{
				int left = reader.readUE();
				int right = reader.readUE();
				int top = reader.readUE();
				int bottom = reader.readUE();
				int chromaArrayType = separateColourPlane == 1 ? 0 : chromaFormatIdc;
				int subWidthC = (chromaArrayType == 1 || chromaArrayType == 2) ? 2 : 1;
				int subHeightC = (chromaArrayType == 1) ? 2 : 1;
				width -= subWidthC * (left + right);
				height -= subHeightC * (top + bottom);
			}
			info.chromaFormatIDC = chromaFormatIdc;
			info.width = width;
			info.height = height;
			info.displayWidth = width;
			info.displayHeight = height;
			// The fields are stored even when not positive; only the return value flags them.
			return width > 0 && height > 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * After the 23-byte header, each array holds a type byte (low six bits), a 16-bit count and
	 * length-prefixed NAL units. Only the first VPS and the first SPS are kept, every PPS is kept,
	 * and other types are dropped.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] hvcc, int offset, int len)
	{
		if (hvcc == null || len < 23 || offset + len > hvcc.length)
			return null;
		try
		{
			H265CodecConfigParts parts = new H265CodecConfigParts();
			int end = offset + len;
			parts.nalUnitLen = (hvcc[offset + 21] & 0x03) + 1;
			int numArrays = hvcc[offset + 22] & 0xff;
			int pos = offset + 23;
			for (int i = 0; i < numArrays; i++)
			{
				// A truncated array header ends the loop, and a truncated NAL returns the units
				// collected so far.
				if (pos + 3 > end)
					break;
				int nalType = hvcc[pos] & 0x3f;
				int numNalus = ((hvcc[pos + 1] & 0xff) << 8) | (hvcc[pos + 2] & 0xff);
				pos += 3;
				for (int j = 0; j < numNalus; j++)
				{
					if (pos + 2 > end)
						return parts;
					int nalLen = ((hvcc[pos] & 0xff) << 8) | (hvcc[pos + 1] & 0xff);
					pos += 2;
					if (pos + nalLen > end)
						return parts;
					byte[] nal = new byte[nalLen];
					System.arraycopy(hvcc, pos, nal, 0, nalLen);
					pos += nalLen;
					if (nalType == NALUNIT_VPS && parts.vps == null)
						parts.vps = nal;
					else if (nalType == NALUNIT_SPS && parts.sps == null)
						parts.sps = nal;
					else if (nalType == NALUNIT_PPS)
						parts.ppss.add(nal);
				}
			}
			return parts;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Builds an hvcC record from VPS, SPS and PPS NAL units; the profile fields come from the SPS.
	 */
	public static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		// 15 bytes means the two-byte header plus the 13 RBSP bytes read below.
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 15)
			return null;
		byte[] sps = codecConfigInfo.sps;
		byte[] rbsp = H264Utils.removeEmulationPrevention(sps, 2, sps.length - 2);
		if (rbsp.length < 13)
			return null;
		// The first RBSP byte packs the VPS id (4 bits), max_sub_layers_minus1 (3 bits) and the
		// nesting flag (1 bit).
		int maxSubLayersMinus1 = (rbsp[0] >> 1) & 0x07;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		// general profile_tier_level: 12 bytes after the first sps byte
		out.write(rbsp, 1, 12);
		// The remaining fields are fixed with reserved bits set, so decodeHVCC reads them back as
		// chroma format 1, 8-bit depths and avgFrameRate 0.
		out.write(0xf0);
		out.write(0x00);
		out.write(0xfc);
		out.write(0xfc | 1);
		out.write(0xf8);
		out.write(0xf8);
		out.write(0);
		out.write(0);
		// Temporal layer count in bits 3 to 5 and the nesting flag in bit 2; the low bits 3
		// declare 4-byte NAL lengths.
		out.write(((maxSubLayersMinus1 + 1) << 3) | ((rbsp[0] & 0x01) << 2) | 0x03);
		List<byte[]> vpss = new ArrayList<byte[]>();
		if (codecConfigInfo.vps != null)
			vpss.add(codecConfigInfo.vps);
		List<byte[]> spss = new ArrayList<byte[]>();
		spss.add(sps);
		List<byte[]> ppss = codecConfigInfo.ppss != null ? codecConfigInfo.ppss : new ArrayList<byte[]>();
		// The SPS array is always written, while VPS and PPS arrays are written only when present,
		// so the count is 1 to 3.
		int numArrays = (vpss.size() > 0 ? 1 : 0) + 1 + (ppss.size() > 0 ? 1 : 0);
		out.write(numArrays);
		if (vpss.size() > 0)
			writeArray(out, NALUNIT_VPS, vpss);
		writeArray(out, NALUNIT_SPS, spss);
		if (ppss.size() > 0)
			writeArray(out, NALUNIT_PPS, ppss);
		return out.toByteArray();
	}

	private static void writeArray(ByteArrayOutputStream out, int nalType, List<byte[]> nals)
	{
		// Sets the top bit above the six-bit type; counts and lengths are 16-bit big-endian, as
		// breakApartHVCC reads them.
		out.write(0x80 | nalType);
		out.write((nals.size() >> 8) & 0xff);
		out.write(nals.size() & 0xff);
		for (byte[] nal : nals)
		{
			out.write((nal.length >> 8) & 0xff);
			out.write(nal.length & 0xff);
			out.write(nal, 0, nal.length);
		}
	}

	/**
	 * Copies each parameter set from the start-code units; a later VPS or SPS replaces an earlier
	 * one, while every PPS is appended. Returns null when no set is found or no SPS is among them.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		if (buffer == null)
			return null;
		RTPPacketCodecConfigInfo info = null;
		for (int[] unit : H264Utils.findStartCodeNALUnits(buffer, offset, len))
		{
			// A unit shorter than two bytes lacks a full NAL header.
			if (unit[1] < 2)
				continue;
			int nalType = nalUnitType(buffer, unit[0]);
			if (nalType == NALUNIT_VPS || nalType == NALUNIT_SPS || nalType == NALUNIT_PPS)
			{
				byte[] data = new byte[unit[1]];
				System.arraycopy(buffer, unit[0], data, 0, unit[1]);
				if (info == null)
				{
					info = new RTPPacketCodecConfigInfo();
					info.ppss = new ArrayList<byte[]>();
				}
				if (nalType == NALUNIT_VPS)
					info.vps = data;
				else if (nalType == NALUNIT_SPS)
					info.sps = data;
				else
					info.ppss.add(data);
			}
		}
		if (info != null && info.sps == null)
			return null;
		return info;
	}
}
