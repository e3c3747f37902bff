/*
 * Listener told about a ShoutCastReceiver's header data, in-stream metadata and the encoding of
 * its AAC or MP3 audio; each call passes the receiver, so one listener can serve several.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver shoutCastReceiver, Map<String, String> metaData);
	public void onMetaData(ShoutCastReceiver shoutCastReceiver, Map<String, String> metaData);
	public void onAACEncodeInfo(ShoutCastReceiver shoutCastReceiver, int sampleRate, int channels, int profile);
	public void onMP3EncodeInfo(ShoutCastReceiver shoutCastReceiver, int sampleRate, int channels, int samplesPerFrame);
}
