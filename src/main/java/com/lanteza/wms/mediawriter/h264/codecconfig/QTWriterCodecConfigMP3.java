/*
 * Reads the first MP3 frame header with the javazoom buffered decoder to set the channel count and
 * sample rate. extractMP3CodecInfoFromPacket removes one wrapper byte, fills a new config from the
 * frame and adds it to the track context with sample type 2.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public void extractAudioDataFromMP3Frame(byte[] mp3Frame)
	{
		try
		{
			MP3HeaderData mp3Header = new MP3HeaderData();
			int currOffset = 0;
			int headerData = MP3BufferedDecoder.syncHeader((byte)0,mp3Frame,mp3Header);
			// When no frame sync is found, the audio fields stay as they were, and the caller
			// still adds the config.
			if (headerData == 0)
				return;
			
			MP3BufferedDecoder.decodeHeader(headerData,currOffset,mp3Header);
			// Header mode 3 is single-channel in MPEG audio; every other mode is counted as two
			// channels.
			super.setAudioChannelCount(mp3Header.h_mode==3 ? 1 : 2);
			super.setAudioSampleRate(MP3BufferedDecoder.frequency(mp3Header));

			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.regionMatches("",-58-29)+getAudioChannelCount()+JSON.regionMatches("",53+67)+getAudioSampleRate());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(JSON.regionMatches("",5+79),ex);
		}
	}
	
	public static void extractMP3CodecInfoFromPacket(byte[] mp3Pkt, QTWriterContextTrack trackCtx)
	{
		try
		{
			// strip the FLV wrapper header
			int frameStartOffset = 1;

			byte[] mp3Frame = new byte[mp3Pkt.length - frameStartOffset];
			System.arraycopy(mp3Pkt, frameStartOffset, mp3Frame, 0, mp3Frame.length);
			
			QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();
			codecConfig.extractAudioDataFromMP3Frame(mp3Frame);
			
			// The config is added even when the header could not be read, so the track may hold a
			// config whose channel count and sample rate were never set here.
			trackCtx.addCodecConfig(codecConfig, true);
			trackCtx.setSampleType(2);

			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("",26+22)+codecConfig.getAudioSampleRate()+JSON.regionMatches("",121-112)+codecConfig.getAudioChannelCount());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("",42-21)+trackCtx.getContext().getOutPath()+JSON.regionMatches("",23*63),ex);
		}
	}

}
