/*
 * Stores one of four rendition kinds as an int code. A rendition can be built from a code, from
 * three flags or through the factory methods, and can then be tested for its kind. toString maps
 * each code to a label taken from a helper. The audio+video code 3 equals AUDIOONLY|VIDEOONLY
 * numerically, but every check compares codes exactly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CupertinoStreamingRendition
{
	public static final int RENDITION_AUDIOONLY = 1;
	public static final int RENDITION_VIDEOONLY = 2;
	public static final int RENDITION_KEYFRAMEONLY = 4;
	public static final int RENDITION_AUDIOVIDEO = 3;
	
	/**
	 * Public and unchecked, so it may hold a value outside the four constants. In that case every
	 * is* method returns false and toString takes its default branch.
	 */
	public int rendition = RENDITION_AUDIOVIDEO;
	
	public CupertinoStreamingRendition()
	{
		
	}
	
	public CupertinoStreamingRendition(int rendition)
	{
		this.rendition = rendition;
	}
	
	/**
	 * Flags are tested in priority order. For example, (true, true, false) gives audio-only, and
	 * all false gives audio+video.
	 */
	public CupertinoStreamingRendition(boolean audioOnly, boolean videoOnly, boolean keyFrameOnly)
	{
		if (audioOnly)
		{
			rendition = RENDITION_AUDIOONLY;
		}
		else if (videoOnly)
		{
			rendition = RENDITION_VIDEOONLY;
		}
		else if (keyFrameOnly)
		{
			rendition = RENDITION_KEYFRAMEONLY;
		}
		else
		{
			rendition = RENDITION_AUDIOVIDEO;
		}
	}
	
	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition(CupertinoStreamingRendition.RENDITION_AUDIOVIDEO);
	}
	
	public static CupertinoStreamingRendition createAudioOnlyRendition()
	{
		return new CupertinoStreamingRendition(CupertinoStreamingRendition.RENDITION_AUDIOONLY);
	}
	
	public static CupertinoStreamingRendition createVideoOnlyRendition()
	{
		return new CupertinoStreamingRendition(CupertinoStreamingRendition.RENDITION_VIDEOONLY);
	}
	
	public static CupertinoStreamingRendition createKeyFrameOnlyRendition()
	{
		return new CupertinoStreamingRendition(CupertinoStreamingRendition.RENDITION_KEYFRAMEONLY);
	}

	public int getRendition()
	{
		return rendition;
	}


	public boolean isAudioOnly()
	{
		// This is an exact match, so code 3 is not reported as audio-only even though it contains
		// bit 1.
		return rendition == RENDITION_AUDIOONLY;
	}
	

	public boolean isVideoOnly()
	{
		return rendition == RENDITION_VIDEOONLY;
	}
	

	public boolean isKeyFrameOnly()
	{
		return rendition == RENDITION_KEYFRAMEONLY;
	}	

	public boolean isAudioVideo()
	{
		return rendition == RENDITION_AUDIOVIDEO;
	}
	
	@Override
	public String toString()
	{
		// Each of the four known codes has its own label, and any other code falls to the default
		// label.
		switch(rendition)
		{
		case RENDITION_AUDIOVIDEO:
			return JSON.regionMatches("", 110 + 59);

		case RENDITION_AUDIOONLY:
			return Base64.lastIndexOf(497 / 97, "");

		case RENDITION_VIDEOONLY:
			return Base64.lastIndexOf(35 * 55, "");

		case RENDITION_KEYFRAMEONLY:
			return Base64.lastIndexOf(60 - -34, "");

		default:
			return JSON.regionMatches("", 43 * 9);
		}
	}
}
