/*
 * Parses the start of an H.263 picture header into H263Frame by reading fixed-width bit fields
 * with BitReader. Only the start code, temporal reference, source format, picture size and coding
 * type are read, and any parse failure gives null.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

public class H263Utils
{
	/**
	 * Picture size for each 3-bit source format. Index 0 is a placeholder so that codes 1 to 5
	 * index the table directly.
	 */
	private static final int[][] SOURCE_FORMATS = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};

	/**
	 * Decodes an H.263 picture header (ITU-T H.263 5.1). Returns null when no picture start code is present.
	 */
	public static H263Frame decodeH263Header(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 5 || offset + len > buffer.length)
			return null;
		try
		{
			BitReader bits = new BitReader(buffer, offset, len);
			// picture start code: 0000 0000 0000 0000 1000 00
			if (bits.getInt(22) != 0x20)
				return null;
			H263Frame frame = new H263Frame();
			frame.temporalReference = bits.getInt(8);
			bits.skip(2); // marker, zero
			bits.skip(3); // split screen, document camera, freeze picture release
			// Formats 1 to 5 carry the size and a 1-bit coding type directly. Format 7 is the
			// extended type. Other formats leave the size at 0.
			frame.sourceFormat = bits.getInt(3);
			if (frame.sourceFormat >= 1 && frame.sourceFormat <= 5)
			{
				frame.width = SOURCE_FORMATS[frame.sourceFormat][0];
				frame.height = SOURCE_FORMATS[frame.sourceFormat][1];
				frame.pictureCodingType = bits.getInt(1);
			}
			else if (frame.sourceFormat == 7)
			{
				// PLUSPTYPE
				int ufep = bits.getInt(3);
				// The picture format and the following 15 bits are present only when UFEP is 1.
				// Otherwise width and height stay 0.
				if (ufep == 1)
				{
					int format = bits.getInt(3);
					if (format >= 1 && format <= 5)
					{
						frame.width = SOURCE_FORMATS[format][0];
						frame.height = SOURCE_FORMATS[format][1];
					}
					bits.skip(15);
				}
				frame.pictureCodingType = bits.getInt(3);
			}
			// Coding type 0 maps to frame type 1, and any other value maps to 2.
			frame.frameType = frame.pictureCodingType == 0 ? 1 : 2;
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
