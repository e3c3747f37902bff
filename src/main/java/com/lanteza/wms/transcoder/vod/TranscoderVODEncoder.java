package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

/**
 * The VOD encoder of the transcoder; it runs only where the native transcoder is available.
 */
public class TranscoderVODEncoder
{
	public TranscoderVODEncoder()
	{
	}

	public static boolean isAvailable()
	{
		// This is the same availability check that createTranscoderVODSession makes.
		return LiveStreamTranscoder.isTranscoderAvailable(false);
	}
}
