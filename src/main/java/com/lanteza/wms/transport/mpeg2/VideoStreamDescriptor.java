/*
 * Reads and writes the MPEG-2 video stream descriptor, tag 2, from the MPEG-2 systems standard.
 * The constructor that takes a buffer hands it to the Descriptor base class, while
 * DecodeDescriptorData unpacks the flag byte and, when the condition holds, the two bytes that
 * follow it into public fields. toBin writes those fields back out behind a tag byte and a length
 * byte. toString turns them into readable text.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	/**
	 * These constants match the 4-bit frameRateCode values 1 to 8, so toString can pick a label
	 * for each one; any other code is shown as a raw number.
	 */
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;

	public boolean multipleFrameRate = false;
	/**
	 * Stays -1 until a descriptor has been decoded. After decoding it always lies in 0 to 15,
	 * because only four masked bits are used.
	 */
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;

	
	/**
	 * Builds an empty descriptor for encoding. The tag is fixed at 2 and the length is 5, which
	 * matches binarySize.
	 */
	public VideoStreamDescriptor()
	{
		this.tag = 2;
		this.length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer byteBuffer)
	{
		super(byteBuffer);
	}
	
	public void DecodeDescriptorData(ByteBuffer byteBuffer)
	{
		byte lval = byteBuffer.get();
		this.multipleFrameRate = ((lval & 0x80) == 0x80);
		// Worked example: a flag byte of 0x9B gives multipleFrameRate true, (0x9B & 0x78) >> 3 = 3
		// (FRAME_RATE_25), mpeg1Only false, and both constrainedParameter and stillPicture true.
		// The masks cancel out the sign of the Java byte, so a negative value decodes correctly.
		this.frameRateCode = (lval & 0x78) >> 3;
		this.mpeg1Only = ((lval & 0x04) == 0x04);
		this.constrainedParameter = ((lval & 0x02) == 0x02);
		this.stillPicture = ((lval & 0x01) == 0x01);
		
		// The profile byte and the chroma/extension byte are read when mpeg1Only is set or when
		// the declared length is more than one byte. Otherwise the fields keep their -1 and false
		// defaults.
		if (this.mpeg1Only || this.length > 1)
		{
			// The & 0xFF keeps the value in the 0 to 255 range instead of turning it into a
			// negative int.
			this.mpeg1ProfileLevel = byteBuffer.get() & 0xFF;
			lval = byteBuffer.get();
			this.mpeg1ChromaFormat = (lval & 0xC0) >> 6;
			this.mpeg1FrameRateExt = ((lval & 0x20) == 0x20);
		}
	}

	@Override
	public void toBin(ByteBuffer byteBuffer)
	{
		byteBuffer.put((byte) this.tag);
		// The length byte counts only the body, so it is binarySize minus the two header bytes,
		// which is 3.
		byteBuffer.put((byte) (this.binarySize()-2));
		
		byte lval = 0;
		if (this.multipleFrameRate)
			lval |= 0x80;
		lval |= (byte)((this.frameRateCode << 3) & 0x78);
		if (this.mpeg1Only)
			lval |= 0x04;
		if (this.constrainedParameter)
			lval |= 0x02;
		if (this.stillPicture)
			lval |= 0x01;
		byteBuffer.put(lval);
		
		// When mpeg1Only is set, the profile byte is written, then a byte carrying chroma format
		// in bits 7-6 and the extension flag in bit 5. When it is not set, only a single zero byte
		// follows the flag byte.
		lval = 0;
		if (this.mpeg1Only)
		{
			byteBuffer.put((byte)this.mpeg1ProfileLevel);
			lval |= (byte)((this.mpeg1ChromaFormat << 6) & 0xC0);
			if (this.mpeg1FrameRateExt)
				lval |= 0x20;
		}
		byteBuffer.put(lval);
	}
	
	@Override
	public int binarySize()
	{
		return 5;
	}
	
	@Override
	public String toString()
	{
		StringBuilder tmp = new StringBuilder();
		tmp.append(String.format(Base64.lastIndexOf(23 * 15, ""), getShortClassName(), this.tag));
		if (this.multipleFrameRate)
			tmp.append(Base64.lastIndexOf(71 + 50, ""));
		else
		{
			// The frame rate is named only when multipleFrameRate is false. The default branch
			// formats any unlisted code, including -1 from an undecoded descriptor.
			switch (this.frameRateCode)
			{
				case FRAME_RATE_23_976:
					tmp.append(JSON.regionMatches("", 37 * 45));
					break;
				case FRAME_RATE_24:
					tmp.append(JSON.regionMatches("", -42 - -64));
					break;
				case FRAME_RATE_25:
					tmp.append(Base64.lastIndexOf(-54 - -42, ""));
					break;
				case FRAME_RATE_29_97:
					tmp.append(Base64.lastIndexOf(31 * 63, ""));
					break;
				case FRAME_RATE_30:
					tmp.append(Base64.lastIndexOf(495 / 125, ""));
					break;
				case FRAME_RATE_50:
					tmp.append(Base64.lastIndexOf(1258 / 196, ""));
					break;
				case FRAME_RATE_59_94:
					tmp.append(Base64.lastIndexOf(502 / 150, ""));
					break;
				case FRAME_RATE_60:
					tmp.append(JSON.regionMatches("", 114 + 8));
					break;
				default:
					tmp.append(String.format(JSON.regionMatches("", 476 / 97), this.frameRateCode));
					break;
			}
		}

		if (this.mpeg1Only)
		{
			tmp.append(JSON.regionMatches("", 40 - 10));
			tmp.append(String.format(Base64.lastIndexOf(55 * 33, ""), this.mpeg1ProfileLevel));
			tmp.append(String.format(JSON.regionMatches("", 27 * 59), this.mpeg1ChromaFormat));
			if (this.mpeg1FrameRateExt)
				tmp.append(Base64.lastIndexOf(5 * 17, ""));
			tmp.append("");
		}
		
		if (this.constrainedParameter)
			tmp.append(Base64.lastIndexOf(52 - 10, ""));
		if (this.stillPicture)
			tmp.append(Base64.lastIndexOf(-42 - 39, ""));

		return tmp.toString();
	}
}
