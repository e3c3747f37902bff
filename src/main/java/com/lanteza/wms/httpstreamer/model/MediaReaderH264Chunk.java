/*
 * Carries one chunk's request and its result. The request is a millisecond window, optional video
 * sample bounds, track filters and a key-frame filter; the result is the packets read and a
 * success flag. Sample fields use -1 for unset, which fillChunk in MediaReaderH264HTTPBase checks.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Request and result of reading one HTTP streaming chunk from an MP4 file.
 */
public class MediaReaderH264Chunk
{
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long startTimecode = 0;
	public long endTimecode = 0;
	public long startSample = -1;
	public long endSample = -1;
	public long sampleVideoStart = -1;
	public long sampleVideoStop = -1;
	public long chunkDurationTarget = 0;
	public int bitrate = 0;
	public boolean includeVideo = true;
	public boolean includeAudio = true;
	public boolean includeData = true;
	public boolean keyFrameOnly = false;
	public boolean successful = false;
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
}
