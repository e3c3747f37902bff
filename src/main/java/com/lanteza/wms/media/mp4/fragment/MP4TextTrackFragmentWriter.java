/*
 * Sizes and writes the boxes of a text-track MP4 fragment, reusing startAtom and stopAtom from
 * MP4FragmentWriter. getFragmentSize adds up fixed byte counts for each box, and only the sgpd
 * part grows with the media's read-ahead durations. Each write method puts its box body at the
 * given buffer offset and returns the position after the last byte written. If an exception is
 * thrown, it is printed and the offset reached so far is returned.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{

	static public int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int fragmentSize = 0;
		// moof
		fragmentSize+=8;
		
		// mfhd
		fragmentSize+=16;
		
		// traf
		fragmentSize+=8;
		
		// tfhd
		fragmentSize+=16;

		// tfdt
		fragmentSize+=16;

		// trun
		fragmentSize+=12+1;
		 	

		// Worked total: with 3 read-ahead durations, sgpd adds 28+1+48=77, giving
		// 8+16+8+16+16+13+44+77+8=206 bytes; with none it comes to 158.
		fragmentSize += 32+12;
		
		// sgpd
		fragmentSize += 28+1+(media.readAheadDurations.length<<4);
		
		// mdat
		fragmentSize+=8;
		return fragmentSize;
	}
	
	public static int writeAtomTRUN(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			// base atom
			int atomStart = offset = startAtom(buffer, offset, context);
			// version
			buffer[offset++] = 0;
			// After the version byte come three zero flag bytes and then a 4-byte field set to 1,
			// so the body is 8 bytes long.
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset+=4;
			

			// atomStart holds the position that startAtom returned, which is where the body began,
			// so stopAtom can close the box over everything written since then.
			stopAtom(buffer, offset, context,Base64.lastIndexOf(76-6,""), atomStart);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf(11*41,"")+e.toString());
		}
		return offset;
	}

	public static int writeAtomSDTP(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			// base atom
			int atomStart = offset = startAtom(buffer, offset, context);
			// version
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;

			// A single byte holding 42 follows the version and flags, so this body is 5 bytes
			// long.
			BufferUtils.longToByteArray(42L, buffer, offset, 1);
			offset+=1;
			
			stopAtom(buffer, offset, context,JSON.regionMatches("",(51-(-45))), atomStart);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf((43-((-27))),"")+e.toString());
		}
		return offset;
	}

}
