/*
 * Receiver of what comes out of a ShoutCast stream: header and in-stream metadata as name/value
 * maps, AAC codec config and frames with a base timecode, MP3 frames with sample rate, frame size
 * and channel count, and a trim signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);
	public void onHeaderData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame codecConfig, byte[] bytes, long baseTimecode);
	public void onFrameAAC(AACFrame aacFrame, byte[] bytes, long baseTimecode);
	public void onFrameMP3(int freq, int samplesPerFrame, int channels, byte[] data, byte[] hdr, byte[] extra);
	public void onTrim();
}
