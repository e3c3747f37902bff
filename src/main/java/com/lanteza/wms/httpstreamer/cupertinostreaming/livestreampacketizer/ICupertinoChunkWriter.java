/*
 * Declares a chunk writer: startChunk receives the stream mode, codec ids and info, timecode and
 * duration; addToChunk takes packet holders; endChunk takes a timecode. Flags report which packet
 * kinds it packetizes, and setters replace codec info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, long timecode, long duration);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
