/*
 * Adds to the MP4 reader helpers that copy audio and video codec details from track atoms, and
 * fillChunk, which walks the shared cursor under the reader's lock to collect one chunk's packets.
 * fillChunk places each track at the chunk start and reads samples in order until an end bound is
 * hit, filtering by track type and key frames. It then puts the cursor back where it was, so other
 * reads go on from their old position. Errors are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.H264CursorPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Base of the MP4 readers of the HTTP streaming protocols: reads the packets of one chunk.
 */
public abstract class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> logClass = MediaReaderH264HTTPBase.class;

	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected int nalUnitLen = 4;

	protected void extractCodecInfoAudio(QTAtomtrak audioTrak, MediaCodecInfoAudio codecInfoAudio)
	{
		if (audioTrak == null || codecInfoAudio == null)
			return;
		// The codec id is set before the atom lookups, so it remains even if they throw.
		codecInfoAudio.setCodecId(audioCodec);
		try
		{
			QTAtomstbl stbl = audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			// Falls back to the media timescale when the sample table gives no positive rate: a
			// rate of 0 with a timescale of 44100 yields 44100. If both are non-positive, the
			// frequency is left unchanged.
			int sampleRate = stbl == null ? 0 : stbl.getSampleRate();
			if (sampleRate <= 0)
				sampleRate = (int)audioTrak.getMdiaAtom().getTimescale();
			if (sampleRate > 0)
				codecInfoAudio.setAudioSampleFrequency(sampleRate);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.extractCodecInfoAudio[" + getContextStr() + "]: ", e);
		}
	}

	protected void extractCodecInfoVideo(QTAtomtrak videoTrak, MediaCodecInfoVideo codecInfoVideo)
	{
		if (videoTrak == null || codecInfoVideo == null)
			return;
		codecInfoVideo.setCodecId(videoCodec);
		try
		{
			QTAtomstbl stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl != null)
			{
				codecInfoVideo.setVideoWidth(stbl.getFrameWidth());
				codecInfoVideo.setVideoHeight(stbl.getFrameHeight());
				codecInfoVideo.setDisplayWidth(stbl.getDisplayWidth());
				codecInfoVideo.setDisplayHeight(stbl.getDisplayHeight());
				// Profile and level are set only when AVC configuration data is present.
				if (stbl.getAVCCData() != null)
				{
					codecInfoVideo.setVideoProfile(stbl.getAVCCData().getProfile());
					codecInfoVideo.setVideoLevel(stbl.getAVCCData().getLevel());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.extractCodecInfoVideo[" + getContextStr() + "]: ", e);
		}
	}

	/**
	 * Reads the packets of a chunk: the video samples sampleVideoStart to sampleVideoStop and the audio and
	 * data samples from timecodeStart up to timecodeStart + timecodeDuration (milliseconds). The read position
	 * of the reader is restored afterwards.
	 */
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(lock)
		{
			// The chunk is reset first, so with no cursor it ends empty and unsuccessful. After an
			// exception, successful stays false but any packets read before it remain.
			chunk.packets.clear();
			chunk.successful = false;
			if (cursor == null)
				return;

			// Saved before any seek and restored in finally, so the cursor ends where it started
			// even on failure.
			H264CursorPosition savedPosition = cursor.getCurrentPosition();
			try
			{
				long startTC = chunk.timecodeStart;
				long endTC = chunk.timecodeStart + chunk.timecodeDuration;

				if (cursor.containsVideo())
				{
					// An explicit start sample wins. Otherwise the milliseconds are converted to a
					// track timecode and then to a sample index.
					long videoStart = chunk.sampleVideoStart >= 0 ? chunk.sampleVideoStart : cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(startTC));
					cursor.setVideoSample(videoStart);
				}
				if (cursor.containsAudio())
					cursor.setAudioSample(cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startTC)));
				if (cursor.containsData())
					cursor.setDataSample(cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startTC)));

				int[] headerValues = new int[5];
				while (!cursor.isAtEnd())
				{
					int type = cursor.getCurrentType();
					long sample = cursor.getSample();
					long packetTime = cursor.getTimeMillis();

					// samples come in time order: stop at the first sample past the end of the chunk
					boolean pastEnd = (type == 9 && chunk.sampleVideoStop >= 0) ? sample > chunk.sampleVideoStop : packetTime >= endTC;
					// Type 9 is video, 8 audio and 18 data, as the include flags below show. With
					// a stop sample set, video ends after that sample; otherwise any sample at or
					// past start + duration ends the loop, so a start of 10000 and a duration of
					// 2000 stop at 12000. The break ends all tracks at once.
					if (pastEnd)
						break;

					boolean include = (type == 9 && chunk.includeVideo) || (type == 8 && chunk.includeAudio) || (type == 18 && chunk.includeData);
					// In key-frame-only mode, non-key video is skipped; audio and data are
					// unaffected.
					if (include && type == 9 && chunk.keyFrameOnly && !cursor.isKeyFrame())
						include = false;

					if (include)
					{
						// Slots 0, 2 and 3 pass the type, the millisecond time and the first byte
						// to getFramePacket. The array is reused on each pass.
						headerValues[0] = type;
						headerValues[2] = (int)packetTime;
						headerValues[3] = getFirstByte(cursor);
						boolean isKey = type == 9 && cursor.isKeyFrame();
						int compositionOffset = type == 9 ? cursor.getCTTSMillis() : 0;
						// A null packet is dropped without failing the chunk.
						AMFPacket packet = getFramePacket(headerValues, sample);
						if (packet != null)
						{
							packet.setAbsTimecode(packetTime);
							// The 90 kHz timecode is milliseconds times 90, so 2000 ms becomes
							// 180000. The sample index is narrowed to int.
							chunk.packets.add(new MediaReaderH264Packet(packet, packetTime * 90L, (int)sample, compositionOffset, isKey));
						}
					}

					// When the cursor cannot advance, the loop ends and the chunk still counts as
					// successful.
					if (!cursor.moveNextSample())
						break;
				}
				chunk.successful = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.fillChunk[" + getContextStr() + "]: ", e);
			}
			finally
			{
				if (savedPosition != null)
					cursor.setCurrentPosition(savedPosition);
			}
		}
	}
}
