// Small stand-in for the library type javazoom.jl.decoder.buffered.MP3HeaderData: only the members called by the project, own code written from its callers.
package javazoom.jl.decoder.buffered;

/**
 * Fields of a decoded MPEG audio frame header (filled by MP3BufferedDecoder.decodeHeader).
 */
public class MP3HeaderData
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG25_LSF = 2;
	public static final int MPEG1 = 1;

	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	/** 32 bit header as read from the stream */
	public int header = 0;
	/** MPEG1, MPEG2_LSF or MPEG25_LSF */
	public int h_version = MPEG1;
	/** 1, 2 or 3 */
	public int h_layer = 0;
	public int h_protection_bit = 1;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	/** STEREO, JOINT_STEREO, DUAL_CHANNEL or SINGLE_CHANNEL */
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;

	static final int[][][] BITRATES = {
		// MPEG2 LSF
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
		},
		// MPEG1
		{
			{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
			{0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}
		},
		// MPEG2.5 LSF
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
		}
	};

	public MP3HeaderData()
	{
	}

	/**
	 * Bit rate of this frame in bits per second (0 if unknown).
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3 || h_bitrate_index < 0 || h_bitrate_index > 15)
			return 0;
		return BITRATES[h_version][h_layer - 1][h_bitrate_index];
	}
}
