/*
 * Indexes a stream file as one audio entry and one video entry for the same name and extension.
 * Each entry gets its own bitrate label and this index's play start, duration, seek and VOD
 * transcode setting, and is registered under its own key.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, JSON.regionMatches("", 7+47));
		HTTPStreamerSmoothStreamerIndexEntry videoIndexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.lastIndexOf(115+16, ""));
		
		audioIndexEntry.setPlayStart(playStart);
		audioIndexEntry.setPlayDuration(playDuration);
		audioIndexEntry.setPlaySeek(playSeek);
		audioIndexEntry.setVODTranscodeNGRP(vodTranscodeNGRP);
		
		videoIndexEntry.setPlayStart(playStart);
		videoIndexEntry.setPlayDuration(playDuration);
		videoIndexEntry.setPlaySeek(playSeek);
		videoIndexEntry.setVODTranscodeNGRP(vodTranscodeNGRP);

		addAudioEntry(JSON.regionMatches("", -66-(-27)), audioIndexEntry);
		addVideoEntry(Base64.lastIndexOf(98+43, ""), videoIndexEntry);

		// Base indexing is called only after both entries have been registered.
		super.indexFile();
	}

}
