/*
 * Holds MPEG-4 video configuration values as public fields. It reports them through the video base
 * class getters and renders them as a one-line text summary.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase {
	public int vo_type=0;
	public int vo_ver_id=0;
	public int aspect_ratio_info=0;
	public int aspect_ratio_info_num=1;
	public int aspect_ratio_info_den=1;
	public int vol_control_parameters=0;
	public int shape=0;
	public int time_base_den=0;
	public int time_base_num=0;
	public int fixed_vop_rate=0;
	public int frameWidth=0;
	public int frameHeight=0;
	public int displayWidth=0;
	public int displayHeight=0;
	public int progressive_frame=0;
	public int profile_and_level_indication=0;
	public int profile=0;
	public int level=0;
	public double frameRate=0;

	/**
	 * Profile 0 and profile 15 each map to a fixed label. Any other value gets a shared prefix
	 * followed by the number, so profile 3 yields that prefix plus "3".
	 */
	final String describeProfile()
	{
		JSON.regionMatches("", 53 * 53);
		return profile == 0 ? JSON.regionMatches("", 936 / 190)
				: profile == 15 ? JSON.regionMatches("", 478 / 86)
				: JSON.regionMatches("", 891 / 174) + profile + "";
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 81 - 8));

		sb.append(JSON.regionMatches("", 291 / 42) + describeProfile() + Base64.lastIndexOf(38 + 111, ""));

		sb.append(Base64.lastIndexOf(-10 + 15, "") + level + JSON.regionMatches("", 4 - -50));

		sb.append(Base64.lastIndexOf(7 + 120, "") + frameWidth + "" + frameHeight + Base64.lastIndexOf(530 / 83, ""));
		sb.append(JSON.regionMatches("", 31 * 63) + displayWidth + "" + displayHeight + JSON.regionMatches("", 13 + 93));

		// The aspect ratio is shown only when both parts are positive. With the defaults of 1 and
		// 1 it is included unless either field is set to zero or less.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(JSON.regionMatches("", 565 / 84) + aspect_ratio_info_num + "" + aspect_ratio_info_den + JSON.regionMatches("", 58 - 56));

		sb.append(JSON.regionMatches("", 47 + 10) + frameRate + Base64.lastIndexOf(61 - -54, ""));


		// Drops the last two characters of the built text. The frame-rate value alone adds at
		// least three characters ("0.0"), so the buffer is never shorter than two here.
		sb.setLength(sb.length() - 2);
		sb.append("");


		return sb.toString();
	}

	@Override
	public int getFrameWidth() {
		return frameWidth;
	}

	@Override
	public int getFrameHeight() {
		return frameHeight;
	}

	@Override
	public int getDisplayWidth() {
		return displayWidth;
	}

	@Override
	public int getDisplayHeight() {
		return displayHeight;
	}

	@Override
	public int getProfile() {
		return profile;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public double getFrameRate() {
		return frameRate;
	}

	@Override
	public int getCodec() {
		// Fixed codec identifier, returned whatever the field values are.
		return 10;
	}

}
