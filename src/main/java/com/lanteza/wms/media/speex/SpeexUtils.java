/*
 * Checks whether a packet holds well-formed Speex frames by walking its bit stream without
 * decoding audio. validatePacket wraps the bytes in a bit reader and calls validateFrame
 * repeatedly. validateFrame reads each frame's mode bits, skips the bit count the skip tables give
 * for that mode, and returns a result code.
 */
package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils {
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;

	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;

	public static final int SPEEX_CHANNELS_MONO = 1;


	// Narrow band constants
	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;

	// Wide-band constants
	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;

	public static final int[] INBAND_SKIP_TABLE = {1, 1, 4, 4, 4, 4, 4, 4, 8, 8, 16, 16, 32, 32, 64, 64};

	/**
	 * Total bits of a wideband layer per 3-bit submode, including the flag and submode bits. -1
	 * marks submodes 5 to 7 as invalid.
	 */
	public static final int[] WB_SKIP_TABLE = {SB_SUBMODE_BITS + 1, 36, 112, 192, 352, -1, -1, -1};

	/**
	 * Total bits of a narrowband frame for submodes 0 to 8, including the 5 header bits.
	 */
	public static final int[] NB_SKIP_TABLE = {5, 43, 119, 160, 220, 300, 364, 492, 79};

	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;


	public static int validateFrame(IBitReader reader)
	{
		if(reader.remaining() < 5)
			return VALIDFRAMERESULT_ERROR;

		int nbFramesValidated = 0;

		// Keep reading frames while they can at least contain the size of a header
		while(reader.remaining() >= 5)
		{
			// Possible values: 1,0,...
			// 0 = No subband data follows
			// 1 = Another wideband frame follows us
			int nbWideband = 0;
			while(reader.remaining() >= 4 && reader.getInt(1) != 0) {
				// The 3-bit submode picks the layer size, less the 4 header bits already read.
				// Submode 1 gives 36 - 4 = 32 bits to skip.
				int wb_mode = reader.getInt(SB_SUBMODE_BITS);
				int advance = WB_SKIP_TABLE[wb_mode];

				if (advance < 0)
					return VALIDFRAMERESULT_ERROR;

				// 4 bit of wideband submode already read, account for them
				advance -= (1 + SB_SUBMODE_BITS);
				if (reader.remaining() < advance)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(advance);

				nbWideband++;
				if (nbWideband > 2)
					return VALIDFRAMERESULT_ERROR;

				if(reader.remaining() < 1 || reader.peekInt(1) == 0) {
					break;
				}
			}

			// A wideband layer met after a validated narrowband frame ends that frame, so one good
			// frame is reported.
			if(nbFramesValidated > 0)
				return VALIDFRAMERESULT_GOODFRAME;

			if(reader.remaining() < 4)
				return VALIDFRAMERESULT_ERROR;

			int submode = reader.getInt(4);
			if(submode == 15) {
				return VALIDFRAMERESULT_ENDSEQUENCE;
			}
			else if(submode == 14) {
				// in-band signal; next 4 bits contain signal id
				if(reader.remaining() < 4)
					return VALIDFRAMERESULT_ERROR;
				int id = reader.getInt(4);
				int advance = INBAND_SKIP_TABLE[id];
				if(reader.remaining() < advance)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(advance);
			}
			else if(submode == 13) {
				// user in-band; next 5 bits contain msg len
				if(reader.remaining() < 5)
					return VALIDFRAMERESULT_ERROR;
				int advance = reader.getInt(5) * 8;

				if(reader.remaining() < advance)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(advance);
			}
			else if(submode > 8) { // also submodes 9-12 are undefined
				return VALIDFRAMERESULT_ERROR;
			}
			else {
				// skip perceptual data
				int advance = NB_SKIP_TABLE[submode];
				// Subtracts the wideband flag bit and the 4-bit submode already read. Submode 1
				// totals 43, so 38 bits are skipped.
				advance -= (5);
				if(reader.remaining() < advance)
					return VALIDFRAMERESULT_ERROR;
				reader.skip(advance);

				nbFramesValidated++;

				if(reader.remaining() < 1)
					return VALIDFRAMERESULT_GOODFRAME;

				// A 0 bit means no wideband layer follows. A 1 bit loops back to read the layers.
				int nextByteIsTerminator = reader.peekInt(1);

				if(nextByteIsTerminator == 0)
					return VALIDFRAMERESULT_GOODFRAME;

			}
		}

		return VALIDFRAMERESULT_OK;
	}
	
	public static boolean validatePacket(byte[] data, int offset, int size) {
		boolean isValid = true;

		try {
			IBitReader br = new BitReaderFast(data, offset, size);

			int framesOK = 0;

			while(true) {

				// Fewer than 43 bits left: more than 8 leftover bits make the packet invalid
				if(br.remaining() < 43)
				{
					// The walk stops below 43 bits, the narrowband submode 1 size. Up to 8
					// trailing bits are tolerated.
					if(br.remaining() > 8) {
						isValid = false;
					}
					break;
				}
				int validateResult = validateFrame(br);

				if(validateResult == VALIDFRAMERESULT_ERROR) {
					isValid = false;
					break;
				}

				// The end-of-sequence marker has consumed its bits, so the walk moves on to the
				// next frame.
				if(validateResult == VALIDFRAMERESULT_ENDSEQUENCE) {
					continue;
				}

				if(validateResult == VALIDFRAMERESULT_GOODFRAME)
					framesOK++;
			}


		} catch (Exception e) {
			// An exception is logged, and the result keeps whatever validity had been decided
			// before it.
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.lastIndexOf(29 * 25, ""), e);
		}

		return isValid;

	}
}
