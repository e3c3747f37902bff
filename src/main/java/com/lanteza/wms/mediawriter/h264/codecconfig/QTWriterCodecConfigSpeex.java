/*
 * Gives a Speex audio track a fixed mono 16 kHz config when its first frame validates, and adds
 * that config to a track context with sample type 5. extractSpeexCodecInfoFromPacket drops one
 * wrapper byte before validation.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	/**
	 * Sets mono 16 kHz audio when the frame is a valid speex packet
	 */
	public void extractAudioDataFromSpeexFrame(byte[] speexFrame)
	{
		try
		{
			// The frame is checked from offset 0 over its full length, after the caller has
			// removed the wrapper byte.
			if (SpeexUtils.validatePacket(speexFrame, 0, speexFrame.length))
			{
				setAudioChannelCount(1);
				setAudioSampleRate(16000);
				
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(Base64.lastIndexOf(721/131,"")+getAudioChannelCount()+Base64.lastIndexOf(9*49,"")+getAudioSampleRate());
			}
		}
		catch (Exception ex)
		{
			// Validation errors are logged and not rethrown, so packet handling goes on.
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(Base64.lastIndexOf(58+19,""),ex);
		}
	}

	public static void extractSpeexCodecInfoFromPacket(byte[] speexPkt, QTWriterContextTrack trackCtx)
	{
		try
		{
			// strip the FLV wrapper header
			int frameStartOffset = 1;

			byte[] speexFrame = new byte[speexPkt.length - frameStartOffset];
			System.arraycopy(speexPkt, frameStartOffset, speexFrame, 0, speexFrame.length);
			
			QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();
			codecConfig.extractAudioDataFromSpeexFrame(speexFrame);
			
			// The config is added whether or not validation passed, so an invalid frame leaves the
			// channel count and sample rate unset by this class.
			trackCtx.addCodecConfig(codecConfig, true);
			trackCtx.setSampleType(5);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(35*41,"")+codecConfig.getAudioSampleRate()+Base64.lastIndexOf(37*63,"")+codecConfig.getAudioChannelCount());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("",45*29)+trackCtx.getContext().getOutPath()+Base64.lastIndexOf(5*47,""),ex);
		}
	}

}
