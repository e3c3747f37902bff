// Small stand-in for the library type javazoom.jl.decoder.Header (jlayer): only the members called by the project, own code written from its callers.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Header of the MPEG audio frame last read by a Bitstream, plus the Xing/Info or VBRI
 * information found in the first frame of the stream.
 */
public class Header
{
	protected MP3HeaderData data = new MP3HeaderData();

	/** frame size in bytes without the 4 header bytes */
	protected int framesize = 0;

	protected boolean vbr = false;
	/** number of frames given by the VBR header (0 if not given) */
	protected int vbrFrames = 0;
	/** number of stream bytes given by the VBR header (0 if not given) */
	protected int vbrBytes = 0;

	public Header()
	{
	}

	/**
	 * Decode a 32 bit frame header (must have been checked with isValid).
	 */
	void set(int header)
	{
		MP3BufferedDecoder.decodeHeader(header, 0, data);
		framesize = MP3BufferedDecoder.calculateFrameSize(data);
	}

	/**
	 * True if the 32 bit word is an MPEG audio frame header with a known bit rate.
	 */
	static boolean isValid(int header)
	{
		byte[] buf = new byte[4];
		toBytes(header, buf);
		if (MP3BufferedDecoder.syncHeader((byte)0, buf, null) == 0)
			return false;
		if (((header >>> 12) & 0x0f) == 0) // free format: frame size unknown
			return false;
		return true;
	}

	static void toBytes(int header, byte[] buf)
	{
		buf[0] = (byte)(header >>> 24);
		buf[1] = (byte)(header >>> 16);
		buf[2] = (byte)(header >>> 8);
		buf[3] = (byte)header;
	}

	/**
	 * Look for a Xing/Info or VBRI header in the body of a layer III frame (the bytes after the 4 header bytes).
	 */
	void parseVBR(byte[] body, int length)
	{
		vbr = false;
		vbrFrames = 0;
		vbrBytes = 0;
		if (data.h_layer != 3)
			return;

		int sideInfo;
		if (data.h_version == MP3HeaderData.MPEG1)
			sideInfo = (data.h_mode == MP3HeaderData.SINGLE_CHANNEL) ? 17 : 32;
		else
			sideInfo = (data.h_mode == MP3HeaderData.SINGLE_CHANNEL) ? 9 : 17;
		if (data.h_protection_bit == 0)
			sideInfo += 2; // 16 bit CRC after the header

		int pos = sideInfo;
		if (length >= pos + 8 && (matches(body, pos, "Xing") || matches(body, pos, "Info")))
		{
			int flags = readInt(body, pos + 4);
			pos += 8;
			if ((flags & 0x01) != 0 && length >= pos + 4)
			{
				vbrFrames = readInt(body, pos);
				pos += 4;
			}
			if ((flags & 0x02) != 0 && length >= pos + 4)
				vbrBytes = readInt(body, pos);
			vbr = true;
			return;
		}

		pos = 32; // VBRI always 32 bytes after the frame header
		if (length >= pos + 18 && matches(body, pos, "VBRI"))
		{
			vbrBytes = readInt(body, pos + 10);
			vbrFrames = readInt(body, pos + 14);
			vbr = true;
		}
	}

	private static boolean matches(byte[] buf, int pos, String tag)
	{
		for (int i = 0; i < tag.length(); i++)
		{
			if (buf[pos + i] != (byte)tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] buf, int pos)
	{
		return ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
	}

	/**
	 * Sample rate in Hz.
	 */
	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	/**
	 * Bit rate in bits per second: the average of the stream when the VBR header gives it, else the one of this frame.
	 */
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
		{
			int frequency = frequency();
			if (frequency > 1)
			{
				double seconds = (double)vbrFrames * samples_per_frame() / frequency;
				if (seconds > 0)
					return (int)Math.round(vbrBytes * 8.0 / seconds);
			}
		}
		return data.bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	/**
	 * True if the first frame of the stream held a Xing/Info or VBRI header.
	 */
	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * Number of frames of the stream: from the VBR header if it gives it, else streamsize divided by the frame size without padding.
	 */
	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int size = framesize + 4 - data.h_padding_bit;
		if (size <= 0)
			return 0;
		return streamsize / size;
	}

	/**
	 * Channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel.
	 */
	public int mode()
	{
		return data.h_mode;
	}

	/**
	 * 1, 2 or 3.
	 */
	public int layer()
	{
		return data.h_layer;
	}

	/**
	 * Write the 4 header bytes of this frame into buf.
	 */
	public void getSyncHeader(byte[] buf)
	{
		toBytes(data.header, buf);
	}
}
