/*
 * Defines the listener for a track's general, video and audio properties; a subclass overrides
 * only the hooks it needs and inherits the empty bodies of the rest.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * Receives what the WebM parser finds; every method does nothing by default.
 */
public class WebMReaderParserNotifyBase
{
	public WebMReaderParserNotifyBase()
	{
	}

	public void onTrack(long trackNumber, long trackUID, byte[] cpData, long frameDuration, String codecName, String strCPId, byte[] cpDataBuf)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUID, long videoPixelWidth, long videoPixelHeight, long[] colourSpace, double frameRate, boolean interlaced)
	{
	}

	public void onTrackAudio(double audioSamplingFrequency, double outputSamplingFrequency, long audioChannels, long audioBitDepth)
	{
	}
}
