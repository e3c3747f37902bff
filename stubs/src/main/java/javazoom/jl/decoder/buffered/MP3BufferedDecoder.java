// Small stand-in for the library type javazoom.jl.decoder.buffered.MP3BufferedDecoder: only the members called by the project, own code written from its callers.
package javazoom.jl.decoder.buffered;

/**
 * MPEG audio frame header parsing on byte buffers.
 */
public class MP3BufferedDecoder
{
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000, 1}, // MPEG2 LSF
		{44100, 48000, 32000, 1}, // MPEG1
		{11025, 12000, 8000, 1}   // MPEG2.5 LSF
	};

	/**
	 * The first 4 bytes of buf as a frame header if they hold a valid one, else 0.
	 */
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData headerData)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int header = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if (!isValidHeader(header))
			return 0;
		if (headerData != null)
			headerData.header = header;
		return header;
	}

	private static boolean isValidHeader(int header)
	{
		if ((header & 0xffe00000) != 0xffe00000)
			return false;
		if (((header >>> 19) & 0x03) == 1) // reserved version
			return false;
		if (((header >>> 17) & 0x03) == 0) // reserved layer
			return false;
		if (((header >>> 12) & 0x0f) == 0x0f) // bad bit rate
			return false;
		if (((header >>> 10) & 0x03) == 0x03) // reserved sample rate
			return false;
		return true;
	}

	/**
	 * Fill headerData from a 32 bit frame header.
	 */
	public static void decodeHeader(int header, int syncmode, MP3HeaderData headerData)
	{
		headerData.header = header;
		int version = (header >>> 19) & 0x01;
		if (((header >>> 20) & 0x01) == 0)
			headerData.h_version = MP3HeaderData.MPEG25_LSF;
		else
			headerData.h_version = (version == 1) ? MP3HeaderData.MPEG1 : MP3HeaderData.MPEG2_LSF;
		headerData.h_layer = 4 - ((header >>> 17) & 0x03);
		headerData.h_protection_bit = (header >>> 16) & 0x01;
		headerData.h_bitrate_index = (header >>> 12) & 0x0f;
		headerData.h_sample_frequency = (header >>> 10) & 0x03;
		headerData.h_padding_bit = (header >>> 9) & 0x01;
		headerData.h_mode = (header >>> 6) & 0x03;
		headerData.h_mode_extension = (header >>> 4) & 0x03;
		headerData.h_copyright = ((header >>> 3) & 0x01) != 0;
		headerData.h_original = ((header >>> 2) & 0x01) != 0;
	}

	/**
	 * Sample rate in Hz.
	 */
	public static int frequency(MP3HeaderData headerData)
	{
		return FREQUENCIES[headerData.h_version][headerData.h_sample_frequency & 0x03];
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		switch (headerData.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			default:
				return (headerData.h_version == MP3HeaderData.MPEG1) ? 1152 : 576;
		}
	}

	/**
	 * Frame size in bytes without the 4 header bytes (0 when the bit rate is free or invalid).
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = headerData.bitrate_instant();
		int frequency = frequency(headerData);
		if (bitrate <= 0 || frequency <= 1)
			return 0;
		int framesize;
		if (headerData.h_layer == 1)
		{
			framesize = (12 * bitrate / frequency + headerData.h_padding_bit) * 4;
		}
		else
		{
			int coefficient = (headerData.h_layer == 3 && headerData.h_version != MP3HeaderData.MPEG1) ? 72 : 144;
			framesize = coefficient * bitrate / frequency + headerData.h_padding_bit;
		}
		return framesize - 4;
	}
}
