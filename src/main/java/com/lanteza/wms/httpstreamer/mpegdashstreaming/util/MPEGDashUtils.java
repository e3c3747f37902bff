/*
 * Static helpers for MPEG-DASH streaming. They find per-chunk encryption key info for VOD and live
 * streams, map numeric video and audio codec ids to codecs strings, and format millisecond
 * durations as ISO 8601 duration text. They also translate between names and index ids using the
 * string tables in IMPEGDashConstants. The key lookups try a key file first and fall back to a
 * module callback, returning null unless both a key id and key bytes end up set. The name lookups
 * scan their table in order and stop at the first match, so table order decides ties; no state is
 * kept between calls.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{			
	/**
	 * VOD key lookup. It reuses the caller's CencInfo when one is given, else creates one, and
	 * asks loadFromKeyFile to fill it from the chunk length and the adapter's chunk duration
	 * target. Only when that load returns false is the VOD-chunk module hook called to supply the
	 * key.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String contentFilePath, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex manifest, long chunkLengthMS, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();
		
		boolean isKeyLoaded = CencInfo.loadFromKeyFile(appInstance, contentFilePath, cencInfo, chunkLengthMS, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), Base64.lastIndexOf(431 / 124, "nt`acizbxx\u007fkn}x|t9"));    	
		if (isKeyLoaded == false)
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession, manifest, cencInfo, chunkLengthMS);
			// A failed load followed by a hook that leaves either the KID or the key bytes unset
			// ends in null, so callers get null rather than a half-filled object.
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null; 
		}

		return cencInfo;
	}

	/**
	 * Live counterpart with the same load-then-hook order. It is keyed by the chunk timecode
	 * instead of the chunk length, and uses the packetizer's chunk duration target and the
	 * live-chunk hook.
	 */
	public static CencInfo getCencInfo(IApplicationInstance appInstance, String contentFilePath, LiveStreamPacketizerMPEGDash liveStreamPacketizer, long timecode, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();

		boolean isKeyLoaded = CencInfo.loadFromKeyFile(appInstance, contentFilePath, cencInfo, timecode, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, Base64.lastIndexOf(2 + 32, "osabbf{ay\u007f~hoby\u007fucuv}rlp`~n")), JSON.regionMatches("hvbomkxd~z}up\u007fzzr;", 392 / 68));    	
		if (isKeyLoaded == false)
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(liveStreamPacketizer, contentFilePath, cencInfo, timecode);
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
				cencInfo = null;    			
		}

		return cencInfo;
	}
	
	/**
	 * Maps a numeric video codec id to a codecs string. Ids 7 and 12 read mediaCodecInfoVideo
	 * without a null check, so it must be non-null for them. Other listed ids return a fixed
	 * string, and unlisted ids return the default assigned first.
	 */
	public static String videoCodecIdToString(int videoCodecType, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		String codecStr = JSON.regionMatches(".26007/", 4 + 87);
		
		switch(videoCodecType)
		{
			case 2:
				return JSON.regionMatches("8<,<$", 33 * 11);
			case 3:
				return JSON.regionMatches("veumld", 885 / 154);
			case 4:
				return JSON.regionMatches("43r", -25 - 5);
			case 5:
				return Base64.lastIndexOf(476 / 150, "ut3");
			case 6:
				return JSON.regionMatches("veumld", 1273 / 244);
			case 7:
				codecStr = Base64.lastIndexOf(5 * 63, "zj~/");
				byte codecConfig[] = mediaCodecInfoVideo.getCodecConfig();
				// With a config shorter than 4 bytes the base string is returned with no suffix.
				// Otherwise three bytes add six hex digits; for example, bytes 64 00 1F in hex add
				// 64001f.
				if (codecConfig != null && codecConfig.length >= 4)
				{
					// profile, compatibility and level bytes of the AVC config record
					codecStr = codecStr + "." + BufferUtils.encodeHexString(codecConfig, 1, 3);
				}
				return codecStr;
			case 8:
				return Base64.lastIndexOf(8 + 92, "25~");
			case 9:
				return JSON.regionMatches("m41;", -47 - -52);
			case 10:
				return JSON.regionMatches("nt`a3", 629 / 189);
			case 11:
				return Base64.lastIndexOf(44 - -40, "9%30j");
			case 12:
				codecStr = mediaCodecInfoVideo.toCodecsStr();
				return codecStr;
		}
		return codecStr;
	}

	/**
	 * Same idea for audio ids. Id 1 picks one of two strings depending on whether AC3Utils reports
	 * an E-AC-3 config, and it reads mediaCodecInfoAudio without a null check. Ids 2 and 10 fall
	 * back to a fixed string when the info is null. Ids 12 to 14 and any other unlisted id return
	 * the default.
	 */
	public static String audioCodecIdToString(int audioCodecType, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String codecStr = Base64.lastIndexOf(-49 - -11, "/5731(.");
		
		switch(audioCodecType)
		{
			case 0:
				return JSON.regionMatches("%5:", 47 * 59);
			case 1:
				boolean isEAC3 = AC3Utils.isCodecConfigEAC3(mediaCodecInfoAudio.getCodecConfig());
				if (isEAC3)
					return JSON.regionMatches("cd%:", 1583 / 238);
				else
					return Base64.lastIndexOf(22 - 29, "89vo");
			case 2:
				if (mediaCodecInfoAudio != null)
					codecStr = mediaCodecInfoAudio.toCodecsStr();
				else
					codecStr = Base64.lastIndexOf(9 * 23, "\" e3");
				return codecStr;
			case 3:
				return Base64.lastIndexOf(37 * 37, ")96");
			case 4:
				return Base64.lastIndexOf(938 / 140, "hbdes");
			case 5:
				return Base64.lastIndexOf(-63 - -26, "5912&");
			case 6:
				return Base64.lastIndexOf(-60 - -8, "\"(\"#)");
			case 7:
				return Base64.lastIndexOf(35 - -64, "3'('");
			case 8:
				return Base64.lastIndexOf(2 - 4, ".<mt");
			case 9:
				return JSON.regionMatches("#9%:0)", -49 - -6);
			case 10:
				if (mediaCodecInfoAudio != null)
					codecStr = mediaCodecInfoAudio.toCodecsStr();
				else
					codecStr = JSON.regionMatches("&<y/", 59 * 49);
				return codecStr;
			case 11:
				return JSON.regionMatches("+)?>$", 100 + 20);
			case 15:
				return JSON.regionMatches("8&d", 10 + 75);
		}
		
		return codecStr;
		
	}

	/**
	 * Builds an ISO 8601 duration by peeling off whole days, hours and minutes in turn. Once a
	 * larger unit is written, every smaller one is written too, even when zero, because direction
	 * stays true; T is always emitted. For example, 90061500 ms gives 1D leaving 3661500, then 1H
	 * leaving 61500, then 1M leaving 1500, so the result is P1DT1H1M1.5S. Negative input skips
	 * every unit and gives negative seconds.
	 */
	public static String millisToDurationStr(long iso8601DateMS)
	{
		String iso8601DurationStr = "P";
		long remainingMS = iso8601DateMS;
		long ONE_DAY = 24 * 60 * 60 * 1000;
		long ONE_HOUR = 60 * 60 * 1000;
		long ONE_MINUTE = 60 * 1000;
		boolean direction = false;
		
		if (direction == true || remainingMS >= ONE_DAY)
		{
			long days = remainingMS / ONE_DAY;
			iso8601DurationStr += days + "D";
			remainingMS -= days * ONE_DAY;
			direction = true;
		}
		
		iso8601DurationStr += "T";

		if (direction == true || remainingMS >= ONE_HOUR)
		{
			long hours = remainingMS / ONE_HOUR;
			iso8601DurationStr += hours + "H";
			remainingMS -= hours * ONE_HOUR;
			direction = true;
		}
		
		if (direction == true || remainingMS >= ONE_MINUTE)
		{
			long minutes = remainingMS / ONE_MINUTE;
			iso8601DurationStr += minutes + "M";
			remainingMS -= minutes * ONE_MINUTE;
			direction = true;
		}

		// Seconds are a double, so whole values print with a trailing .0; for example, 60000 ms
		// gives PT1M0.0S.
		double seconds = remainingMS / 1000.0;
		iso8601DurationStr = iso8601DurationStr + seconds + "S";
		
		return iso8601DurationStr;
	}

	/**
	 * Produces a string only for ids 2, 10 and 1. Ids 2 and 10 append the audio object type to a
	 * fixed prefix, and 10 does so only when that type is positive. Any other id, or null input,
	 * gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String codecsStr = null;

		if (mediaCodecInfoAudio != null)
		{
			int audioCodecId = mediaCodecInfoAudio.getCodecId();
			switch (audioCodecId)
		    {
	    		case 2:
	    		{
	    			codecsStr = JSON.regionMatches("\u007fc t8#(7", 97 + 81) + mediaCodecInfoAudio.getAudioObjectType();
	    			break;
	    		}
	    		case 10:
	    		{
	    			if (mediaCodecInfoAudio.getAudioObjectType() > 0)
	    				codecsStr = JSON.regionMatches("ye\"v6-*5", 4 - -48) + mediaCodecInfoAudio.getAudioObjectType();
	    			break;
	    		}
	    		case 1:
	    		{
	    			codecsStr = Base64.lastIndexOf(505 / 165, "bg(5");
	    			break;
	    		}
		    }			
		}
		
		return codecsStr;
	}

	/**
	 * Same three-id mapping as the one-argument overload, each id with its own fixed prefix.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio mediaCodecInfoAudio, int totalTracks)
	{
		String codecsStr = null;

		if (mediaCodecInfoAudio != null)
		{
			int audioCodecId = mediaCodecInfoAudio.getCodecId();
			switch (audioCodecId)
		    {
	    		case 2:
	    		{
	    			codecsStr = JSON.regionMatches("kw<h$?<#", 1732 / 254) + mediaCodecInfoAudio.getAudioObjectType();
	    			break;
	    		}
	    		case 10:
	    		{
	    			if (mediaCodecInfoAudio.getAudioObjectType() > 0)
	    				codecsStr = JSON.regionMatches("lr7e+27&", 61 - 60) + mediaCodecInfoAudio.getAudioObjectType();
	    			break;
	    		}
	    		case 1:
	    		{
	    			codecsStr = Base64.lastIndexOf(17 + 19, "ef+4");
	    			break;
	    		}
		    }			
		}
		
		return codecsStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mediaCodecInfoVideo, int totalTracks)
	{
		return codecInfoVideoToCodecsStr(mediaCodecInfoVideo, totalTracks, false);
	}
	
	/**
	 * Only ids 7 and 12 give a string; any other id, or null input, gives null. For id 7 the
	 * config-derived form is used only when totalTracks is exactly 2 and the config has at least 4
	 * bytes. Otherwise SWF mode gives a fixed string, and normal mode gives profile.level, which
	 * stays null unless both values are positive.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mediaCodecInfoVideo, int totalTracks, boolean forceSWFMode)
	{
		String codecsStr = null;

		if (mediaCodecInfoVideo != null)
		{
			int videoCodecId = mediaCodecInfoVideo.getCodecId();
			if (videoCodecId == 7)
			{
				if (totalTracks == 2)
				{
					byte codecConfig[] = mediaCodecInfoVideo.getCodecConfig();
					if (codecConfig != null && codecConfig.length >= 4)
					{
						// The patch is applied to a copy, so the codec info's own config array is
						// left as it was. Bytes 1 and 3 become 66 and 30, so the hex suffix reads
						// 42, then the original byte 2, then 1e.
						if (forceSWFMode)
						{
							byte tmpCodecConfig[] = new byte[codecConfig.length];
							System.arraycopy(codecConfig, 0, tmpCodecConfig, 0, tmpCodecConfig.length);
							tmpCodecConfig[1] = 66;
							tmpCodecConfig[3] = 30;
							codecConfig = tmpCodecConfig;
						}
						codecsStr = JSON.regionMatches("{m\u007f,0", 102 - 44) + BufferUtils.encodeHexString(codecConfig, 1, 3);
					}
				}
				
				if (codecsStr == null)
				{
					if (forceSWFMode)
						codecsStr = JSON.regionMatches("ese6&?<%?=", 282 / 66);
					else
					{
						int videoLevel = mediaCodecInfoVideo.getVideoLevel();
						int videoProfile = mediaCodecInfoVideo.getVideoProfile();
						if (videoLevel > 0 && videoProfile > 0)
							codecsStr = JSON.regionMatches("brf7)", 922 / 246) + videoProfile + "." + videoLevel;
					}
				}
			}
			else if (videoCodecId == 12)
			{
				codecsStr = mediaCodecInfoVideo.toCodecsStr();
			}
		}
		
		return codecsStr;
	}

	/**
	 * Returns the index of the first MANIFEST_STRINGS entry found after an underscore anywhere in
	 * filename, or 0 when none matches. No match and a match on entry 0 therefore look the same.
	 */
	public static int filenameToManifestId(String filename)
	{
		int mainfestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (filename.indexOf("_" + IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				mainfestId = i;
				break;
			}
		}
		return mainfestId;
	}

	/**
	 * Negative ids map to a fixed string. Non-negative ids index CHUNK_TYPE_STRINGS directly, so
	 * an id past its end throws ArrayIndexOutOfBoundsException.
	 */
	public static String chunkTypeIdToStr(int chunkType)
	{
		if (chunkType < 0)
			return Base64.lastIndexOf(61 * 19, "rfbdd{c");
		else
			return IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkType];
	}

	/**
	 * Case-insensitive reverse lookup in CHUNK_TYPE_STRINGS, returning -1 when nothing matches.
	 */
	public static int chunkTypeStrToId(String chunkTypeStr)
	{
		int chunkType = -1;
		for(int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if (chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkType = i;
				break;
			}
		}
		return chunkType;
	}

	/**
	 * Same case-insensitive scan over CHUNK_FORMAT_STRINGS, with -1 for no match.
	 */
	public static int chunkFormatStrToId(String chunkFormatStr)
	{
		int chunkFormatId = -1;
		for(int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if (chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkFormatId = i;
				break;
			}
		}
		return chunkFormatId;
	}

	/**
	 * Unlike the chunk lookups, no match yields 0 rather than -1.
	 */
	public static int manifestIdStrToId(String manifestStr)
	{
		int manifestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (manifestStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}
	
	/**
	 * Each PROFILE_STRINGS row holds a primary name at index 0 and aliases after it. Primary names
	 * are tried across all rows before any alias, so a primary match wins over an alias in an
	 * earlier row. Returns the row index or -1.
	 */
	public static int profileStrToId(String profileStr)
	{
		int profile = -1;
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profile = i;
				break;
			}
		}
		
		if (profile == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (profileStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profile = i;
						// This break leaves only the inner loop. The outer loop goes on, so a
						// later row whose alias also matches overwrites profile, and the last
						// matching row wins.
						break;
					}
				}
			}
		}
		
		return profile;
	}

	/**
	 * Same two-pass primary-then-alias search as profileStrToId, but each name is matched as an
	 * underscore-prefixed substring of filename.
	 */
	public static int filenameToProfile(String filename)
	{
		int mainfestId = -1;
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (filename.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				mainfestId = i;
				break;
			}
		}
		
		if (mainfestId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (filename.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						mainfestId = i;
						break;
					}
				}
			}
		}
		
		return mainfestId;
	}

	/**
	 * Rounds width divided by height to two decimals and returns the label of the first step
	 * within 0.01, else null. For example, 1920x1080 gives 1.78, which is within 0.01 of 1.77 and
	 * so matches the third entry. A zero height makes the ratio infinite or NaN, and the method
	 * yields null.
	 */
	public static String frameSizeToArString(int width, int height)
	{
		String arStr = null;
		double ar = (Math.round((width / (double)height) * 100.0)) / 100.0;
		// arSteps and arStrs are parallel arrays, so an entry added to one needs its partner at
		// the same index in the other.
		double arSteps[] = new double[] { 1.33, 1.50, 1.77, 1.85, 2.20, 2.35, 1.66, 1.60 };
		String arStrs[] = new String[] { JSON.regionMatches("bmk", 61 + 57), Base64.lastIndexOf(51 + 90, ">4="),
				Base64.lastIndexOf(276 / 50, "40=1"), Base64.lastIndexOf(18 + 51, "vq}zy"),
				Base64.lastIndexOf(59 * 55, "<?5%"), Base64.lastIndexOf(-45 - 59, ",. ),"),
				Base64.lastIndexOf(25 + 121, "')'"), JSON.regionMatches("svx", 125 + 78) };
		int i=-1;
		while(++i < arSteps.length)
		{
			// The difference is rounded again because a floating subtraction such as 1.78 - 1.77
			// comes out slightly above 0.01. Rounding snaps it back to 0.01, so the inclusive test
			// still matches.
			double a = (Math.round((ar - arSteps[i]) * 100.0)) / 100.0;
			a = Math.abs(a);
			if (a <= 0.01)
				break;
		}
		// i equals the array length only when the loop ran out without a match.
		if (i != arSteps.length)
			arStr = arStrs[i];
		
		return arStr;
	}

	/**
	 * Matches the rate against three fractional rates with the same 0.01 tolerance and returns the
	 * paired label. For example, 23.98 matches 23.976 because the rounded difference is 0. Any
	 * other rate gives its nearest whole number, so 25.0 gives 25 and 29.5 gives 30.
	 */
	public static String frameRateToFrString(double idealSpanVideoFrameRate)
	{
		double frSteps[] = new double[] { 23.976, 29.97, 59.94 };
		String frStrs[] = new String[] { JSON.regionMatches("gbghiujlmo", 53 * 33), JSON.regionMatches("jjklmqn013", -13 - -6),
				JSON.regionMatches("54567'8:;=", -4 - -39) };
		int i=-1;
		while(++i < frSteps.length)
		{
			double fr = (Math.round((idealSpanVideoFrameRate - frSteps[i]) * 100.0)) / 100.0;
			fr = Math.abs(fr);
			if (fr <= 0.01)
				break;
		}
		
		Object frStr = null;
		if (i == frSteps.length)
			frStr = "" + (Math.round(idealSpanVideoFrameRate));
		else
			frStr = frStrs[i];
		return (String)frStr;
	}

}
