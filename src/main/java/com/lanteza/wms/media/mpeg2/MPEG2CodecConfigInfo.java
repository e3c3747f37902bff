/*
 * Describes an MPEG-2 video stream's configuration, including aspect ratio, frame rate, coded and
 * display sizes, profile, level and progressive flag. Values are stored in public fields and
 * exposed through the CodecConfigInfoVideoBase getter overrides. getCodec returns the fixed code
 * 11 for every instance, and toString joins the main fields into one text line.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG2CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;

	public int escx = 0;

	public int frame_rate_index = 0;
	public double frameRate = 0;

	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int profile = 0;
	public int level = 0;

	public boolean progressive = false;

	public int ext_frame_num = 1;
	public int ext_frame_den = 1;
	
	@Override
	public String toString()
	{
		// Pieces are appended in a fixed order: profile, level, progressive, frame size, display
		// size, aspect, then frame rate.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("",(7*27)));
		sb.append(Base64.lastIndexOf((23*15),"")+profile+Base64.lastIndexOf(((-21)-48),""));
		sb.append(Base64.lastIndexOf((108+120),"")+level+JSON.regionMatches("",(461/152)));
		sb.append(JSON.regionMatches("",(108+6))+progressive+Base64.lastIndexOf(((1339/201)),""));
		sb.append(JSON.regionMatches("",(15+100))+frameWidth+""+frameHeight+Base64.lastIndexOf((41*51),""));
		sb.append(Base64.lastIndexOf((5*23),"")+displayWidth+""+displayHeight+Base64.lastIndexOf((23*39),""));
		sb.append(JSON.regionMatches("",(15*33))+aspect_num+""+aspect_den+Base64.lastIndexOf(((7+56)),""));
		sb.append(Base64.lastIndexOf((55+102),"")+frameRate+JSON.regionMatches("",(40+55)));
		// Removes the last two characters, which come from the piece appended right after
		// frameRate.
		sb.setLength(sb.length()-2);
		sb.append("");

		return (sb.toString());
	}
	
	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	

	@Override
	public int getProfile()
	{
		return profile;
	}
	
	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
	
	@Override
	public int getCodec()
	{
		// The value is a constant and does not depend on any field.
		return 11;
	}
	
}
