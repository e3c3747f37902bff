/*
 * Receives packets for DVR recording. init binds the writer to a recorder and an application
 * instance, and startChunk takes the codec ids and start timecodes. addToChunk takes
 * DvrPacketHolder items, which may be single packets or groups, and endChunk takes the closing
 * video and audio timecodes. The canRecord methods report which media the writer accepts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;

public interface IDvrPacketWriter
{
	public void init(String recorderName, String recorderKey, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void sendOnMetadata(long timecode, AMFPacket packet);
	public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long packetTimecode, long packetTimecodeUTC);
	public void endChunk(long videoTimecode, long audioTimecode);
	public void addToChunk(DvrPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
