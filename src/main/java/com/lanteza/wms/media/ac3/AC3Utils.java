/*
 * Parses AC-3 and E-AC-3 sync frame headers into AC3Frame and turns a frame into container codec
 * data: a dac3 or dec3 box, a little-endian wave format block carrying the box payload, and an
 * audio purpose term. decodeAC3Frame chooses the AC-3 or E-AC-3 layout from bsid and reads
 * big-endian bit fields at absolute bit positions. It keeps the frame's first 16 bytes as the
 * codec config, and codecConfigToAC3Frame parses those bytes again to rebuild the frame. The
 * output of ac3FrameToBox is the input that ac3FrameToSmoothPrivateData expects.
 */
package com.lanteza.wms.media.ac3;

import java.io.ByteArrayOutputStream;

public class AC3Utils
{
	public static final int SYNCWORD = 0x0b77;
	public static final int CODECCONFIG_SIZE = 16;

	private static final int[] SAMPLERATES = {48000, 44100, 32000};
	/**
	 * Main channel count for each acmod 0 to 7. The LFE channel is added separately from lfeon.
	 */
	private static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	// 16 bit channel location mask per acmod: L 0x8000, C 0x4000, R 0x2000, Ls 0x1000, Rs 0x0800, Cs 0x0100
	private static final int[] ACMOD_CHANNEL_LAYOUT = {0xa000, 0x4000, 0xa000, 0xe000, 0xa100, 0xe100, 0xb800, 0xf800};
	// AC-3 bitrates in kbps by frmsizecod/2
	private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	/**
	 * Blocks per frame, indexed by the 2-bit block count code of E-AC-3.
	 */
	private static final int[] EAC3_BLOCKS = {1, 2, 3, 6};

	/**
	 * Reads count bits, most significant first, from an absolute bit position: byte pos >> 3,
	 * shifted right by 7 - (pos & 7). For example, bitPos 13 reads byte 1 shifted right by 2.
	 * There is no bounds check, and a read past the array throws, which decodeAC3Frame catches.
	 */
	private static int readBits(byte[] data, int bitPos, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int pos = bitPos + i;
			value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 0x01);
		}
		return value;
	}

	/**
	 * AC-3 frame size in bytes for the sample rate code and frame size code.
	 */
	public static int ac3FrameSize(int fscod, int frmsizecod)
	{
		// Each pair of frmsizecod values shares one bitrate, and the low bit only matters at 44.1
		// kHz, where it adds one 16-bit word. Example with frmsizecod 10 or 11 (index 5, 80 kbps):
		// fscod 0 gives 320 bytes, fscod 1 with code 11 gives (25600/147 + 1) * 2 = 350, and fscod
		// 2 gives 480. Codes out of range give 0.
		int index = frmsizecod >> 1;
		if (index >= BITRATES.length)
			return 0;
		int bitrate = BITRATES[index];
		switch (fscod)
		{
			case 0: return bitrate * 2 * 2;
			case 1: return (320 * bitrate / 147 + (frmsizecod & 0x01)) * 2;
			case 2: return bitrate * 3 * 2;
			default: return 0;
		}
	}

	/**
	 * Decodes the header of an AC-3 (ETSI TS 102 366 5.3) or E-AC-3 (annex E) sync frame.
	 */
	public static AC3Frame decodeAC3Frame(byte[] buffer, int offset, int len)
	{
		// Needs at least 7 bytes inside the buffer and the 0x0B77 sync word at offset.
		if (buffer == null || len < 7 || offset + len > buffer.length)
			return null;
		if ((((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff)) != SYNCWORD)
			return null;
		try
		{
			AC3Frame frame = new AC3Frame();
			int bitBase = offset * 8;
			// bsid is at bits 40 to 44 in both layouts, so it is read first to choose the parser:
			// up to 10 is AC-3, 11 to 16 is E-AC-3, and anything else gives null.
			int bsid = readBits(buffer, bitBase + 40, 5);
			frame.bsid = bsid;
			if (bsid <= 10)
			{
				// AC-3 fields follow the 16-bit sync word and a 16-bit CRC, so parsing starts at
				// bit 32.
				int pos = bitBase + 32;
				frame.fscod = readBits(buffer, pos, 2);
				pos += 2;
				frame.frmsizecod = readBits(buffer, pos, 6);
				pos += 6;
				pos += 5; // bsid
				frame.bsmod = readBits(buffer, pos, 3);
				pos += 3;
				frame.acmod = readBits(buffer, pos, 3);
				pos += 3;
				// Skips the 2-bit mix level and surround fields that this acmod makes present, so
				// lfeon is read at the right position.
				if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
					pos += 2;
				if ((frame.acmod & 0x04) != 0)
					pos += 2;
				if (frame.acmod == 2)
					pos += 2;
				frame.lfeon = readBits(buffer, pos, 1);
				// fscod 3 has no sample rate in AC-3, so the frame is rejected.
				if (frame.fscod >= SAMPLERATES.length)
					return null;
				frame.setEAC3(false);
				frame.setSampleRate(SAMPLERATES[frame.fscod]);
				frame.setSamplesPerFrame(1536);
				frame.setFrameSize(ac3FrameSize(frame.fscod, frame.frmsizecod));
				if ((frame.frmsizecod >> 1) < BITRATES.length)
					frame.bitrate = BITRATES[frame.frmsizecod >> 1] * 1000;
			}
			else if (bsid <= 16)
			{
				// E-AC-3 has no CRC after the sync word, so its fields start at bit 16. frmsiz is
				// the frame size in 16-bit words minus one.
				int pos = bitBase + 16;
				frame.strmtyp = readBits(buffer, pos, 2);
				pos += 2;
				frame.substreamid = readBits(buffer, pos, 3);
				pos += 3;
				int frmsiz = readBits(buffer, pos, 11);
				pos += 11;
				frame.fscod = readBits(buffer, pos, 2);
				pos += 2;
				int sampleRate = 0;
				// fscod 3 selects half of the rate that fscod2 indexes, e.g. fscod2 0 gives 24000.
				// Such a frame always has 6 blocks.
				if (frame.fscod == 3)
				{
					int fscod2 = readBits(buffer, pos, 2);
					pos += 2;
					if (fscod2 >= SAMPLERATES.length)
						return null;
					sampleRate = SAMPLERATES[fscod2] / 2;
					frame.numblks = 6;
				}
				else
				{
					frame.numblks = EAC3_BLOCKS[readBits(buffer, pos, 2)];
					pos += 2;
					sampleRate = SAMPLERATES[frame.fscod];
				}
				frame.acmod = readBits(buffer, pos, 3);
				pos += 3;
				frame.lfeon = readBits(buffer, pos, 1);
				frame.setEAC3(true);
				frame.setSampleRate(sampleRate);
				frame.setSamplesPerFrame(frame.numblks * 256);
				// Example: frmsiz 767 gives 1536 bytes. With 6 blocks (1536 samples) at 48000 Hz
				// the bitrate is 1536 * 8 * 48000 / 1536 = 384000.
				frame.setFrameSize((frmsiz + 1) * 2);
				if (frame.getSamplesPerFrame() > 0)
					frame.bitrate = (int)(((long)frame.getFrameSize() * 8 * sampleRate) / frame.getSamplesPerFrame());
			}
			else
				return null;

			// Example: acmod 7 with lfeon 1 gives 5 + 1 = 6 channels and the layout 0xf800 |
			// 0x0001 = 0xf801.
			frame.setChannels(ACMOD_CHANNELS[frame.acmod] + frame.lfeon);
			frame.channelLayout = ACMOD_CHANNEL_LAYOUT[frame.acmod] | (frame.lfeon != 0 ? 0x0001 : 0);
			// This copy is what getCodecConfig returns. An input shorter than 16 bytes is kept
			// whole.
			int headerLen = Math.min(len, CODECCONFIG_SIZE);
			frame.header = new byte[headerLen];
			System.arraycopy(buffer, offset, frame.header, 0, headerLen);
			return frame;
		}
		catch (Exception e)
		{
			// Reads beyond the buffer end throw and are reported as null, the same as any other
			// header that cannot be parsed.
			return null;
		}
	}

	/**
	 * The codec config of an AC-3 stream is the start of a sync frame (its header).
	 */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		if (frame == null)
			return null;
		return frame.header;
	}

	/**
	 * Works because a codec config is the first bytes of a sync frame, which decodeAC3Frame
	 * accepts.
	 */
	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		return decodeAC3Frame(codecConfig, 0, codecConfig.length);
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		AC3Frame frame = codecConfigToAC3Frame(codecConfig);
		return frame != null && frame.isEAC3();
	}

	/**
	 * Builds the dac3 (AC-3) or dec3 (E-AC-3) box for the frame.
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (frame == null)
			return null;
		byte[] box = null;
		if (!frame.isEAC3())
		{
			box = new byte[11];
			writeBoxHeader(box, "dac3");
			int bitRateCode = frame.frmsizecod >> 1;
			// Packs the 24-bit dac3 payload: fscod 2 bits, bsid 5, bsmod 3, acmod 3, lfeon 1, bit
			// rate code 5 and five zero bits. The bit rate code is frmsizecod / 2, the same index
			// used for BITRATES.
			int value = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | (bitRateCode << 5);
			box[8] = (byte)((value >> 16) & 0xff);
			box[9] = (byte)((value >> 8) & 0xff);
			box[10] = (byte)(value & 0xff);
		}
		else
		{
			box = new byte[13];
			writeBoxHeader(box, "dec3");
			// data_rate is in kbps, so a bitrate of 384000 is written as 384. num_ind_sub is
			// written as 0.
			int dataRate = frame.bitrate / 1000;
			// data_rate(13) num_ind_sub(3)
			int value = (dataRate << 3) | 0;
			box[8] = (byte)((value >> 8) & 0xff);
			box[9] = (byte)(value & 0xff);
			// fscod(2) bsid(5) reserved(1) asvc(1) bsmod(3) acmod(3) lfeon(1) reserved(3) num_dep_sub(4) reserved(1)
			box[10] = (byte)((frame.fscod << 6) | (frame.bsid << 1));
			box[11] = (byte)((frame.bsmod << 4) | (frame.acmod << 1) | frame.lfeon);
			box[12] = 0;
		}
		return box;
	}

	private static void writeBoxHeader(byte[] box, String type)
	{
		// The size counts the whole array including the 8-byte header and is written big-endian,
		// e.g. 11 for dac3 and 13 for dec3.
		int size = box.length;
		box[0] = (byte)((size >> 24) & 0xff);
		box[1] = (byte)((size >> 16) & 0xff);
		box[2] = (byte)((size >> 8) & 0xff);
		box[3] = (byte)(size & 0xff);
		byte[] typeBytes = type.getBytes();
		System.arraycopy(typeBytes, 0, box, 4, 4);
	}

	/**
	 * Smooth streaming WAVEFORMATEX for AC-3 (0x2000) or E-AC-3 (WAVE_FORMAT_EXTENSIBLE) with the box payload appended.
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		if (frame == null || box == null || box.length < 8)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0xfffe for E-AC-3 and 0x2000 for AC-3.
		int formatTag = frame.isEAC3() ? 0xfffe : 0x2000;
		// Only the payload after the box's 8-byte size and type header is appended, and its length
		// goes into the extra size field. A dac3 box adds 3 bytes, for a 21-byte result.
		int extraLen = box.length - 8;
		int channels = frame.getChannels();
		writeLE(out, formatTag, 2);
		writeLE(out, channels, 2);
		writeLE(out, frame.getSampleRate(), 4);
		// Average bytes per second comes from bitrate / 8, the block alignment is the frame size,
		// and bits per sample is fixed at 16.
		writeLE(out, frame.bitrate / 8, 4);
		writeLE(out, frame.getFrameSize(), 2);
		writeLE(out, 16, 2);
		writeLE(out, extraLen, 2);
		out.write(box, 8, extraLen);
		return out.toByteArray();
	}

	/**
	 * Writes size bytes, least significant first.
	 */
	private static void writeLE(ByteArrayOutputStream out, int value, int size)
	{
		for (int i = 0; i < size; i++)
			out.write((value >> (8 * i)) & 0xff);
	}

	/**
	 * AudioPurposeCS:2007 term for the bit stream mode.
	 */
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		// A null frame and any bsmod without a case give 6. bsmod 5 and 7 both give 3.
		if (frame == null)
			return 6;
		switch (frame.bsmod)
		{
			case 1: return 7;
			case 2: return 1;
			case 3: return 2;
			case 5: return 3;
			case 7: return 3;
			default: return 6;
		}
	}
}
