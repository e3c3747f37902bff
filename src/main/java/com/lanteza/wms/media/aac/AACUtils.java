/*
 * Reads and writes three AAC descriptions: the AudioSpecificConfig bit string, the 7-byte ADTS
 * frame header and a WAVEFORMATEX block. Decoders fill an AACFrame and return null for input they
 * cannot parse. Encoders take an AACFrame and write into a buffer the caller supplies. All of them
 * share the rate and channel tables, the bit reader and the little-endian writer.
 */
package com.lanteza.wms.media.aac;

public class AACUtils
{
	/**
	 * The array position is the 4-bit sampling frequency index used in both formats; for example,
	 * index 4 is 44100 Hz and index 11 is 8000 Hz.
	 */
	public static final int[] SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	public static final int[] AAC_SAMPLERATES = SAMPLERATES;
	/**
	 * Maps a channel index to a channel count; index 7 gives 8 channels.
	 */
	public static final int[] CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	public static final int PROFILE_MAIN = 1;
	public static final int PROFILE_LC = 2;
	public static final int PROFILE_SSR = 3;
	public static final int PROFILE_LTP = 4;
	public static final int PROFILE_HEAAC = 5;
	public static final int PROFILE_HEAACV2 = 29;

	public static int sampleRateToIndex(int sampleRate)
	{
		for (int i = 0; i < SAMPLERATES.length; i++)
		{
			if (SAMPLERATES[i] == sampleRate)
				return i;
		}
		// 15 is the index that decodeAACCodecConfig treats as an escape followed by an explicit
		// 24-bit rate.
		return 15;
	}

	public static int indexToSampleRate(int index)
	{
		if (index >= 0 && index < SAMPLERATES.length)
			return SAMPLERATES[index];
		// Indexes 13 to 15 and negative ones give 0, which decodeFrame rejects.
		return 0;
	}

	public static int indexToChannels(int index)
	{
		if (index >= 0 && index < CHANNELS.length)
			return CHANNELS[index];
		return 0;
	}

	public static String profileObjectTypeToString(int profileObjectType)
	{
		switch (profileObjectType)
		{
			case 1: return "Main";
			case 2: return "LC";
			case 3: return "SSR";
			case 4: return "LTP";
			case 5: return "HE";
			case 6: return "Scalable";
			case 17: return "ER-LC";
			case 23: return "LD";
			case 29: return "HEv2";
			case 39: return "ELD";
			default: return String.valueOf(profileObjectType);
		}
	}

	/**
	 * Decodes an AudioSpecificConfig (ISO 14496-3 1.6.2.1).
	 */
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		// Requires at least two bytes. A read past the end inside readBits throws, and the catch
		// turns that into null.
		if (data == null || data.length < offset + 2)
			return null;
		try
		{
			// Example: bytes 0x12 0x10 are the bits 00010 0100 0010 0 000. They give object type 2
			// (LC), rate index 4 (44100 Hz), channel index 2 (2 channels) and frame length flag 0
			// (1024 samples).
			int bitPos = offset * 8;
			int objectType = readBits(data, bitPos, 5);
			bitPos += 5;
			// Object type 31 is an escape: the real type is 32 plus the next 6 bits.
			if (objectType == 31)
			{
				objectType = 32 + readBits(data, bitPos, 6);
				bitPos += 6;
			}
			int rateIndex = readBits(data, bitPos, 4);
			bitPos += 4;
			int sampleRate = 0;
			if (rateIndex == 15)
			{
				sampleRate = readBits(data, bitPos, 24);
				bitPos += 24;
			}
			else
				sampleRate = indexToSampleRate(rateIndex);
			int channelIndex = readBits(data, bitPos, 4);
			bitPos += 4;

			AACFrame frame = new AACFrame();
			frame.setProfileObjectType(objectType);
			frame.setRateIndex(rateIndex);
			frame.setSampleRate(sampleRate);
			frame.setChannelIndex(channelIndex);
			frame.setChannels(indexToChannels(channelIndex));

			// explicit SBR/PS signalling
			if (objectType == 5 || objectType == 29)
			{
				// For types 5 and 29, the next 4 bits are an extension rate index whose rate
				// replaces the base rate. Type 29 with a mono channel index is reported as stereo.
				int extRateIndex = readBits(data, bitPos, 4);
				bitPos += 4;
				if (extRateIndex == 15)
				{
					frame.setSampleRate(readBits(data, bitPos, 24));
					bitPos += 24;
				}
				else
					frame.setSampleRate(indexToSampleRate(extRateIndex));
				frame.setRateIndex(extRateIndex);
				if (objectType == 29 && frame.getChannels() == 1)
					frame.setChannels(2);
			}
			else if (objectType == 1 || objectType == 2 || objectType == 3 || objectType == 4 || objectType == 6 || objectType == 7 || objectType == 17 || objectType == 19 || objectType == 20 || objectType == 21 || objectType == 22 || objectType == 23)
			{
				// GASpecificConfig frameLengthFlag
				if (bitPos < data.length * 8)
				{
					// Read only when a bit remains after the channel index; otherwise the default
					// of 1024 samples stays.
					int frameLengthFlag = readBits(data, bitPos, 1);
					frame.setSampleCount(frameLengthFlag == 1 ? 960 : 1024);
				}
			}
			else if (objectType == 39)
				frame.setSampleCount(480);
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Writes a two byte AudioSpecificConfig for the frame.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		// Packs a 5-bit object type, a 4-bit rate index, a 4-bit channel index and a frame length
		// flag that is 1 only for 960 samples. Type 2, rate 4, channel 2 and 1024 samples give
		// 0x12 0x10.
		int objectType = frame.getProfileObjectType() & 0x1f;
		int rateIndex = frame.getRateIndex() & 0x0f;
		int channelIndex = frame.getChannelIndex() & 0x0f;
		int frameLengthFlag = frame.getSampleCount() == 960 ? 1 : 0;
		buffer[offset] = (byte)((objectType << 3) | (rateIndex >> 1));
		buffer[offset + 1] = (byte)(((rateIndex & 0x01) << 7) | (channelIndex << 3) | (frameLengthFlag << 2));
	}

	public static byte[] encodeAACCodecConfig(AACFrame frame)
	{
		byte[] codecConfig = new byte[2];
		encodeAACCodecConfig(frame, codecConfig, 0);
		return codecConfig;
	}

	/**
	 * Decodes an ADTS frame header.
	 */
	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		return decodeFrame(buffer, (int)offset);
	}

	public static AACFrame decodeFrame(byte[] buffer, int offset)
	{
		// Needs 7 bytes from offset and the 12-bit sync word 0xFFF; anything else gives null.
		if (buffer == null || offset < 0 || buffer.length < offset + 7)
			return null;
		if ((buffer[offset] & 0xff) != 0xff || (buffer[offset + 1] & 0xf0) != 0xf0)
			return null;
		AACFrame frame = new AACFrame();
		frame.setMpegVersion((buffer[offset + 1] >> 3) & 0x01);
		// The low bit of byte 1 is the protection-absent bit: 1 means no CRC and a 7-byte header,
		// 0 means a 9-byte header.
		frame.setErrorBitsAbsent((buffer[offset + 1] & 0x01) == 1);
		frame.setHeaderSize(frame.isErrorBitsAbsent() ? 7 : 9);
		// ADTS stores object type minus one in 2 bits, so a field value of 1 decodes to type 2
		// (LC).
		frame.setProfileObjectType(((buffer[offset + 2] >> 6) & 0x03) + 1);
		int rateIndex = (buffer[offset + 2] >> 2) & 0x0f;
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(indexToSampleRate(rateIndex));
		// The 3-bit channel index straddles two bytes: its top bit is the low bit of byte 2, and
		// its other two bits are the top bits of byte 3.
		int channelIndex = ((buffer[offset + 2] & 0x01) << 2) | ((buffer[offset + 3] >> 6) & 0x03);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(indexToChannels(channelIndex));
		// The 13-bit frame length, header included, spans bytes 3 to 5. For example, 0x00 0x2E
		// 0x60 give (0x2E << 3) | 3 = 371 bytes.
		int size = ((buffer[offset + 3] & 0x03) << 11) | ((buffer[offset + 4] & 0xff) << 3) | ((buffer[offset + 5] >> 5) & 0x07);
		frame.setSize(size);
		frame.setBufferFullness(((buffer[offset + 5] & 0x1f) << 6) | ((buffer[offset + 6] >> 2) & 0x3f));
		frame.setRdbCount(buffer[offset + 6] & 0x03);
		// Each of the rdbCount + 1 raw data blocks carries 1024 samples, so a field value of 0
		// gives 1024.
		frame.setSampleCount(1024 * (frame.getRdbCount() + 1));
		// An unknown rate index, or a length smaller than the header, returns null;
		// decodeFirstChunkAACP then moves on to the next byte.
		if (frame.getSampleRate() <= 0 || size < frame.getHeaderSize())
			return null;
		return frame;
	}

	/**
	 * Writes the 7 byte ADTS header of the frame (no CRC).
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		// Protection-absent is always set, so the header is 7 bytes. getSize() becomes the 13-bit
		// ADTS length, which counts the header.
		int profile = (frame.getProfileObjectType() - 1) & 0x03;
		int rateIndex = frame.getRateIndex() & 0x0f;
		int channelIndex = frame.getChannelIndex() & 0x07;
		int size = frame.getSize() & 0x1fff;
		int fullness = 0x7ff;
		buffer[offset] = (byte)0xff;
		buffer[offset + 1] = (byte)(0xf0 | ((frame.getMpegVersion() & 0x01) << 3) | 0x01);
		buffer[offset + 2] = (byte)((profile << 6) | (rateIndex << 2) | ((channelIndex >> 2) & 0x01));
		buffer[offset + 3] = (byte)(((channelIndex & 0x03) << 6) | ((size >> 11) & 0x03));
		buffer[offset + 4] = (byte)((size >> 3) & 0xff);
		buffer[offset + 5] = (byte)(((size & 0x07) << 5) | ((fullness >> 6) & 0x1f));
		buffer[offset + 6] = (byte)(((fullness & 0x3f) << 2) | (frame.getRdbCount() & 0x03));
	}

	/**
	 * True when the ADTS header at offset has the given sample rate and channel indexes.
	 */
	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		// Reads only bytes 2 and 3; the sync word is not checked here.
		if (buffer == null || buffer.length < offset + 4)
			return false;
		int frameRateIndex = (buffer[offset + 2] >> 2) & 0x0f;
		int frameChannelIndex = ((buffer[offset + 2] & 0x01) << 2) | ((buffer[offset + 3] >> 6) & 0x03);
		return frameRateIndex == rateIndex && frameChannelIndex == channelIndex;
	}

	/**
	 * Finds the first ADTS frame in an AAC+ stream chunk: a sync word whose frame is followed by another sync word.
	 * Returns the offset of that frame or the start offset when none is found.
	 */
	public static int decodeFirstChunkAACP(byte[] buffer, int offset, long len)
	{
		// The scan stops once fewer than 7 bytes remain before the end, which is the smaller of
		// the buffer length and offset + len.
		int end = (int)Math.min(buffer.length, offset + len);
		for (int i = offset; i + 7 <= end; i++)
		{
			AACFrame frame = decodeFrame(buffer, i);
			if (frame == null)
				continue;
			// A hit needs the next header's sync bytes inside the range. A frame at 10 with length
			// 200 counts only if bytes 210 and 211 start with 0xFFF.
			int next = i + frame.getSize();
			if (next + 2 <= end && (buffer[next] & 0xff) == 0xff && (buffer[next + 1] & 0xf0) == 0xf0)
				return i;
		}
		return offset;
	}

	/**
	 * Builds a WAVEFORMATEX (wFormatTag 0x00ff, AAC) with the AudioSpecificConfig as extra data.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] buffer, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(buffer, offset);
		if (frame == null)
			return null;
		// The block is 18 bytes of fields followed by the len config bytes as extra data. For
		// stereo at 44100 Hz, blockAlign is 2 * 16 / 8 = 4 and the byte rate is 44100 * 4 =
		// 176400.
		byte[] wfx = new byte[18 + len];
		int channels = frame.getChannels();
		int sampleRate = frame.getSampleRate();
		int bitsPerSample = 16;
		int blockAlign = channels * bitsPerSample / 8;
		writeLE(wfx, 0, 0x00ff, 2);
		writeLE(wfx, 2, channels, 2);
		writeLE(wfx, 4, sampleRate, 4);
		writeLE(wfx, 8, sampleRate * blockAlign, 4);
		writeLE(wfx, 12, blockAlign, 2);
		writeLE(wfx, 14, bitsPerSample, 2);
		writeLE(wfx, 16, len, 2);
		System.arraycopy(buffer, offset, wfx, 18, len);
		return wfx;
	}

	/**
	 * Writes the low size bytes of value, least significant first; for example, 0x00ff with size 2
	 * becomes 0xff, 0x00.
	 */
	private static void writeLE(byte[] buffer, int offset, int value, int size)
	{
		for (int i = 0; i < size; i++)
			buffer[offset + i] = (byte)((value >> (8 * i)) & 0xff);
	}

	/**
	 * Reads count bits most significant first from an absolute bit position: byte pos >> 3, bit 7
	 * - (pos & 7). The largest count used is 24, so the int cannot overflow.
	 */
	private static int readBits(byte[] data, int bitPos, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int pos = bitPos + i;
			if ((pos >> 3) >= data.length)
				throw new IndexOutOfBoundsException("read past end of codec config");
			value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 0x01);
		}
		return value;
	}
}
