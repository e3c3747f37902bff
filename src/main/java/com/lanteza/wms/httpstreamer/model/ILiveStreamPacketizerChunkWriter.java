/*
 * Writes live packets into chunks. startChunk opens a chunk with a reason, the codecs, a start
 * timecode, a repeater context and encryption info. addToChunk fills it with packet holders, and
 * endChunk closes it at the stop timecode. The writer also reports which media kinds and codec ids
 * it accepts, and takes audio and video codec info.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void startChunk(int reason, int videoCodec, int audioCodec, long startTimecode, String repeaterContext, CencInfo encInfo);
	public void addToChunk(LiveStreamPacketizerPacketHolder ph);
	public boolean isValidAudioCodec(int audioCodecId);
	public boolean isValidVideoCodec(int videoCodecId);
	public void endChunk(long stopTimecode);
}
