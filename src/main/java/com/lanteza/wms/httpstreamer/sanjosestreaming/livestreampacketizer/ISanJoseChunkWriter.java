/*
 * Chunk writer contract. startChunk opens a chunk for the given video, audio and data track
 * numbers at a timecode, addToChunk appends packet holders, and endChunk closes it. Metadata and
 * codec info are set separately.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int videoTrack, int audioTrack, int dataTrack, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder holder);
	public void setMetaData(SanJosePacketHolder holder);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
