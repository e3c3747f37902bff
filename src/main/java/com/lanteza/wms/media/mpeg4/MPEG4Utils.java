/*
 * Parses MPEG-4 Part 2 elementary stream headers carried in RTP payloads. Each method scans for
 * the 00 00 01 start code prefix with isStartCode and branches on the code byte that follows.
 * extractCodecBytes cuts out the header run before the first GOV or VOP, and keeps it only if
 * decodeConfigBytes finds a readable video object layer in it. formatPacket uses such config bytes
 * to prefix key frames that arrive without headers, and it rewrites the packet's fragments and
 * size.
 */
package com.lanteza.wms.media.mpeg4;

import java.io.ByteArrayOutputStream;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG4Utils
{
	/**
	 * These are the byte values that follow 00 00 01; video object layer codes are the range 0x20
	 * to 0x2f and are tested inline.
	 */
	public static final int STARTCODE_VOS = 0xb0;
	public static final int STARTCODE_VOS_END = 0xb1;
	public static final int STARTCODE_USERDATA = 0xb2;
	public static final int STARTCODE_GOV = 0xb3;
	public static final int STARTCODE_VO = 0xb5;
	public static final int STARTCODE_VOP = 0xb6;

	/**
	 * Pixel aspect ratios as num/den, indexed by aspect_ratio_info 0 to 5; the value 15 is read
	 * explicitly, and 6 to 14 match no entry.
	 */
	private static final int[][] PIXEL_ASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Reads data[i] to data[i + 2] with no bounds check, so each caller bounds i to keep them
	 * inside the array.
	 */
	private static boolean isStartCode(byte[] data, int i)
	{
		return data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
	}

	/**
	 * Decodes the visual object sequence and video object layer headers (ISO 14496-2 6.2.2, 6.2.3).
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] configBytes, int offset, int configSize)
	{
		// Fewer than 4 bytes cannot hold a start code plus its code byte.
		if (configBytes == null || configSize < 4)
			return null;
		MPEG4CodecConfigInfo codecInfo = new MPEG4CodecConfigInfo();
		boolean volFound = false;
		int end = offset + configSize;
		// Runs only while i + 4 < end, so the byte after the code byte exists; it is read for VOS
		// and is where the VOL bits start.
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(configBytes, i))
				continue;
			int code = configBytes[i + 3] & 0xff;
			if (code == STARTCODE_VOS)
			{
				// Splits the one-byte indication into nibbles; for example, 0x35 gives profile 3
				// and level 5.
				codecInfo.profile_and_level_indication = configBytes[i + 4] & 0xff;
				codecInfo.profile = (codecInfo.profile_and_level_indication >> 4) & 0x0f;
				codecInfo.level = codecInfo.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f && !volFound)
			{
				// Only the first VOL is parsed. Fields are read strictly in bitstream order, so a
				// skip with a wrong width shifts every later field.
				try
				{
					BitReader bits = new BitReader(configBytes, i + 4, end - (i + 4));
					bits.skip(1); // random_accessible_vol
					codecInfo.vo_type = bits.getInt(8);
					codecInfo.vo_ver_id = 1;
					// When is_object_layer_identifier is set, a 4-bit version and 3 bits of
					// priority follow; otherwise the version stays 1.
					if (bits.getInt(1) > 0)
					{
						codecInfo.vo_ver_id = bits.getInt(4);
						bits.skip(3);
					}
					codecInfo.aspect_ratio_info = bits.getInt(4);
					// The value 15 means an extended PAR with explicit 8-bit width and height.
					if (codecInfo.aspect_ratio_info == 15)
					{
						codecInfo.aspect_ratio_info_num = bits.getInt(8);
						codecInfo.aspect_ratio_info_den = bits.getInt(8);
					}
					else if (codecInfo.aspect_ratio_info < PIXEL_ASPECT.length)
					{
						// Values 6 to 14 fall through, leaving num and den as the object already
						// holds them.
						codecInfo.aspect_ratio_info_num = PIXEL_ASPECT[codecInfo.aspect_ratio_info][0];
						codecInfo.aspect_ratio_info_den = PIXEL_ASPECT[codecInfo.aspect_ratio_info][1];
					}
					codecInfo.vol_control_parameters = bits.getInt(1);
					// Only the presence bits are consumed; when vbv parameters are present, all 79
					// of their bits are skipped at once.
					if (codecInfo.vol_control_parameters > 0)
					{
						bits.skip(2); // chroma_format
						bits.skip(1); // low_delay
						if (bits.getInt(1) > 0)
							bits.skip(79); // vbv parameters
					}
					codecInfo.shape = bits.getInt(2);
					// Grayscale shape (3) carries 4 extra bits when the version is not 1.
					if (codecInfo.shape == 3 && codecInfo.vo_ver_id != 1)
						bits.skip(4);
					bits.skip(1); // marker
					codecInfo.time_base_den = bits.getInt(16);
					bits.skip(1); // marker
					codecInfo.fixed_vop_rate = bits.getInt(1);
					if (codecInfo.fixed_vop_rate > 0)
					{
						// The increment field uses the smallest width, at least 1, whose range
						// reaches time_base_den. For 30000, 1 << 15 = 32768 is the first to reach
						// it, so 15 bits are read, and a num of 1001 then gives about 29.97 fps.
						int timeBits = 1;
						while ((1 << timeBits) < codecInfo.time_base_den)
							timeBits++;
						codecInfo.time_base_num = bits.getInt(timeBits);
						if (codecInfo.time_base_num > 0)
							codecInfo.frameRate = (double)codecInfo.time_base_den / (double)codecInfo.time_base_num;
					}
					// Width and height are present only for rectangular shape (0); for other
					// shapes they are not read.
					if (codecInfo.shape == 0)
					{
						bits.skip(1);
						codecInfo.frameWidth = bits.getInt(13);
						bits.skip(1);
						codecInfo.frameHeight = bits.getInt(13);
						bits.skip(1);
						// The last bit read is the interlaced flag, which is stored inverted as
						// progressive_frame.
						codecInfo.progressive_frame = bits.getInt(1) > 0 ? 0 : 1;
					}
					// Set only after every read succeeds. A BitReader exception on the first VOL
					// breaks out with it still false, so the method returns null.
					volFound = true;
				}
				catch (Exception e)
				{
					break;
				}
			}
		}
		if (!volFound)
			return null;
		codecInfo.displayWidth = codecInfo.frameWidth;
		codecInfo.displayHeight = codecInfo.frameHeight;
		// A square or unknown PAR keeps the frame width. Otherwise the width is scaled with
		// integer division; for example, 720 * 12 / 11 = 785.
		if (codecInfo.aspect_ratio_info_num > 0 && codecInfo.aspect_ratio_info_den > 0 && codecInfo.aspect_ratio_info_num != codecInfo.aspect_ratio_info_den)
			codecInfo.displayWidth = (codecInfo.frameWidth * codecInfo.aspect_ratio_info_num) / codecInfo.aspect_ratio_info_den;
		return codecInfo;
	}

	/**
	 * Returns the configuration headers (everything ahead of the first GOV or VOP start code) when the packet carries them.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		// The scan is limited to the smaller of the packet size and the array length.
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return null;
		int len = Math.min(rtpPacket.getSize(), data.length);
		int configStart = -1;
		int configEnd = -1;
		// Only the code byte is needed here, so the loop runs while i + 3 < len.
		for (int i = 0; i + 3 < len; i++)
		{
			if (!isStartCode(data, i))
				continue;
			int code = data[i + 3] & 0xff;
			// VOS, VO, VOL and the codes at or below 0x1f mark config. The first one found starts
			// the cut, and anything between, such as user data, is kept.
			if (code == STARTCODE_VOS || code == STARTCODE_VO || (code >= 0x20 && code <= 0x2f) || (code <= 0x1f))
			{
				if (configStart < 0)
					configStart = i;
			}
			else if (code == STARTCODE_GOV || code == STARTCODE_VOP)
			{
				// The first GOV or VOP ends the headers. If it comes before any config code,
				// configStart stays -1 and the method returns null.
				configEnd = i;
				break;
			}
		}
		if (configStart < 0)
			return null;
		// Headers with no picture after them run to the end of the data.
		if (configEnd < 0)
			configEnd = len;
		if (configEnd <= configStart)
			return null;
		byte[] codecBytes = new byte[configEnd - configStart];
		System.arraycopy(data, configStart, codecBytes, 0, codecBytes.length);
		// The cut is returned only when it holds a decodable VOL.
		if (decodeConfigBytes(codecBytes, 0, codecBytes.length) == null)
			return null;
		return codecBytes;
	}

	/**
	 * Sets the frame type of the packet from its VOP and puts the codec config ahead of key frames
	 * that do not carry it. Returns false when the packet holds no VOP.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		byte[] data = rtpPacket.toArray();
		if (data == null)
			return false;
		int len = Math.min(rtpPacket.getSize(), data.length);
		int frameType = -1;
		boolean hasConfig = false;
		// Needs i + 4 inside the data so the VOP coding type byte can be read.
		for (int i = 0; i + 4 < len; i++)
		{
			if (!isStartCode(data, i))
				continue;
			int code = data[i + 3] & 0xff;
			// Config counts only when it appears before the VOP, because the scan stops at the
			// first VOP.
			if (code == STARTCODE_VOS || (code >= 0x20 && code <= 0x2f))
				hasConfig = true;
			else if (code == STARTCODE_VOP)
			{
				// vop_coding_type is the top two bits of the next byte, and the mask removes
				// Java's sign extension. For example, 0x80 gives 2 (B), which becomes frame type
				// 3; 0x00 gives I, frame type 1; P and S give 2.
				int vopCodingType = (data[i + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				else
					frameType = 2;
				break;
			}
		}
		// Without a VOP the packet is left unchanged.
		if (frameType < 0)
			return false;
		rtpPacket.setFrameType(frameType);
		// The packet's fragments are replaced by a single fragment that covers the whole payload.
		rtpPacket.clearFragments();
		if (frameType == 1 && !hasConfig && codecConfig != null)
		{
			// For a key frame with no headers, a new buffer holds codecConfig followed by the
			// payload, and the size grows by the config length.
			ByteArrayOutputStream out = new ByteArrayOutputStream(codecConfig.length + len);
			out.write(codecConfig, 0, codecConfig.length);
			out.write(data, 0, len);
			byte[] newData = out.toByteArray();
			rtpPacket.addFragment(new PacketFragment(newData, 0, newData.length));
			rtpPacket.setSize(newData.length);
		}
		else
		{
			rtpPacket.addFragment(new PacketFragment(data, 0, len));
			rtpPacket.setSize(len);
		}
		return true;
	}
}
