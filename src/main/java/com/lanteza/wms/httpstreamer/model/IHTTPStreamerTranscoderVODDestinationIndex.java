/*
 * Pairs one transcoder VOD destination with a bitrate; both are read and written through
 * accessors.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public interface IHTTPStreamerTranscoderVODDestinationIndex
{
	public int getBitrate();
	public void setBitrate(int bitrate);
	public TranscoderVODDestination getTranscoderVODDestination();
	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination);
}
