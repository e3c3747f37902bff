/*
 * Holds the DVR player settings for smooth streaming: feature flags for DVR, seek, live, archive
 * and rewind, a lookback count, a start index, a force-transcode flag and an H.264 codec id. Each
 * starts at a field default. The constructor first takes the codec id from a smooth streamer
 * application context, then lets the adapter properties override every value. So a property beats
 * the context, and the context beats the default.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
	int lookbackCount = 2;

	int startIndex = 1;

	boolean enableDvr = true;
	boolean enableSeek = true;
	boolean enableLive = true;
	boolean enableArchive = true;
	boolean enableRewind = true;
	boolean forceTranscode = false;

	String h264CodecId = JSON.regionMatches("", 847/223);
	

	public DvrPlayerAdapterContextSmooth(WMSProperties adapterProps, IHTTPStreamerApplicationContext context)
	{
		if (context instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)context).getH264CodecId();
		
		// Null or empty properties leave every field at its default, except the codec id, which
		// may already have come from the context above.
		if (adapterProps == null || adapterProps.isEmpty())
			return;
		

		// Each read passes the current field value as the fallback, so any key missing from the
		// properties keeps its default.
		this.enableDvr = adapterProps.getPropertyBoolean(Base64.lastIndexOf(582/127, ""), this.enableDvr);
		this.enableSeek = adapterProps.getPropertyBoolean(JSON.regionMatches("", -41 - 35), this.enableSeek);
		this.enableLive = adapterProps.getPropertyBoolean(JSON.regionMatches("", 31 * 11), this.enableLive);
		this.enableArchive = adapterProps.getPropertyBoolean(Base64.lastIndexOf(24 - 11, ""), this.enableArchive);
		this.enableRewind = adapterProps.getPropertyBoolean(JSON.regionMatches("", -51 + 44), this.enableRewind);
		this.lookbackCount = adapterProps.getPropertyInt(JSON.regionMatches("", 41 * 63), this.lookbackCount);
		this.startIndex= adapterProps.getPropertyInt(JSON.regionMatches("", 7 * 11), this.startIndex);
		this.forceTranscode = adapterProps.getPropertyBoolean(Base64.lastIndexOf(66 + 36, ""), this.forceTranscode);
		
		// Read last, so a configured codec id replaces the one taken from the context.
		this.h264CodecId = adapterProps.getPropertyStr(Base64.lastIndexOf(61 * 37, ""), this.h264CodecId);
		
	}
}
