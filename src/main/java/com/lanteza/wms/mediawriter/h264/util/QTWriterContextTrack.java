package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayList;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;

/**
 * Accumulates one track's sample tables while the samples themselves go straight into the output
 * file. addPacket writes each sample and then feeds the size, duration, composition offset, sync
 * sample, chunk offset and samples-per-chunk tables. It starts a new chunk whenever a sample is
 * not contiguous with the track's previous one or the sample description changes. A sample's
 * duration is the gap to the next timecode, so it is recorded only when the next sample arrives.
 * flush must run before the tables are read, to close the last chunk and give the final sample its
 * duration. Append counters shift sample and chunk numbers so new entries continue an existing
 * file's numbering.
 */
public class QTWriterContextTrack
{
	private QTWriterContext context = null;
	/**
	 * 0 is video, 1 audio and 2 data, matching the context's track getters.
	 */
	private int trackType = -1;
	private int sampleType = -1;
	/**
	 * Units per second of the timecodes passed to addPacket.
	 */
	private long timescale = 1000;
	private int width = 0;
	private int height = 0;

	/**
	 * The size of this list is the 1-based index of the sample description in use.
	 */
	private ArrayList<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackCTTS ctts = null;

	private QTWriterTmpItem trakAtomTmpItem = null;

	private long appendDuration = 0;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	private long sampleCount = 0;
	private long chunkCount = 0;
	/**
	 * The number of samples in the chunk that is still open.
	 */
	private long chunkSampleCount = 0;
	private long chunkSampleDescIndex = 0;
	/**
	 * -1 forces the first closed chunk to produce a samples-per-chunk row.
	 */
	private long lastSamplesPerChunk = -1;
	private long lastSampleDescIndex = -1;
	/**
	 * The file offset where a contiguous next sample would begin. -1 never matches a file pointer,
	 * so the first packet always opens a chunk.
	 */
	private long nextSampleFilePos = -1;

	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long totalDuration = 0;
	/**
	 * The end timecode of the last sample, in the track timescale; -1 when unset.
	 */
	private long lastSTTSAdded = -1;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		this.stts = new QTWriterContextTrackSTTS(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.ctts = new QTWriterContextTrackCTTS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean checkDuplicate)
	{
		if (codecConfig == null)
			return;
		// Only the most recent config is compared, so A, B, A still gives three entries.
		if (checkDuplicate && codecConfigs.size() > 0 && codecConfigs.get(codecConfigs.size() - 1).equals(codecConfig))
			return;
		codecConfigs.add(codecConfig);
	}

	public ArrayList<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(ArrayList<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public long millisToTimecode(long millis)
	{
		// For example, 40 ms at timescale 90000 gives 3600.
		return (millis * timescale) / 1000;
	}

	public long millisToTimecode(int millis)
	{
		return millisToTimecode((long)millis);
	}

	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean isKeyFrame, long timecode)
	{
		return addPacket(out, data, offset, len, isKeyFrame, timecode, 0);
	}

	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long timecodeOffset)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		try
		{
			// The pointer before the write is the sample's offset, used as the chunk offset when a
			// chunk starts here.
			long filePos = out.getFilePointer();
			out.write(data, offset, len);

			// sample description in use (1 based)
			long sampleDescIndex = codecConfigs.size() > 0 ? codecConfigs.size() : 1;

			// a sample that does not follow the previous sample of this track in the file starts a new chunk
			if (filePos != nextSampleFilePos || sampleDescIndex != chunkSampleDescIndex)
			{
				// closeChunk must run before the counters change, because its row uses the closing
				// chunk's number and description index.
				closeChunk();
				stco.addChunkOffset(filePos);
				chunkCount++;
				chunkSampleDescIndex = sampleDescIndex;
			}
			chunkSampleCount++;
			// For example, a sample at 1000 of length 200 expects the next at 1200. If other data
			// is written in between, the next sample starts a new chunk.
			nextSampleFilePos = filePos + len;

			if (lastTimecode >= 0)
			{
				// This is the previous sample's duration. Timecodes 0, 40, 80 add 40 when the
				// second arrives and 40 when the third does. A negative gap from out-of-order
				// timecodes is recorded as 0.
				long duration = timecode - lastTimecode;
				if (duration < 0)
					duration = 0;
				stts.addDuration(duration);
				totalDuration += duration;
				lastDuration = duration;
			}
			else
				firstTimecode = timecode;
			lastTimecode = timecode;

			stsz.addSize(len);
			// Each sample adds one offset; CTTS merges equal neighbours into runs.
			ctts.addOffset(timecodeOffset);
			sampleCount++;
			if (isKeyFrame)
				stss.addSyncSample(appendSampleCount + sampleCount);
		}
		catch (Exception e)
		{
			status.setSuccess(false);
			status.setException(e);
		}
		return status;
	}

	private void closeChunk()
	{
		if (chunkSampleCount <= 0)
			return;
		// A row is written only when the run changes. Chunks of 5, 5, 5, 3 samples give rows for
		// chunk 1 (5) and chunk 4 (3).
		if (chunkSampleCount != lastSamplesPerChunk || chunkSampleDescIndex != lastSampleDescIndex)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, chunkSampleDescIndex);
			lastSamplesPerChunk = chunkSampleCount;
			lastSampleDescIndex = chunkSampleDescIndex;
		}
		// Only the count resets; the description index stays for the next comparison.
		chunkSampleCount = 0;
	}

	/**
	 * Closes the open chunk and the pending table rows before the tables are written.
	 */
	public void flush()
	{
		closeChunk();
		if (lastTimecode >= 0)
		{
			// the last sample ends at the timecode set for it, else it gets the duration of the sample before it
			long duration = lastDuration;
			// The end comes from setLastSTTSAdded and is used only when it is not before the last
			// timecode. For example, a last timecode of 960 and an end of 1000 give 40. An unset
			// -1 falls back to lastDuration.
			if (lastSTTSAdded >= lastTimecode)
				duration = lastSTTSAdded - lastTimecode;
			stts.addDuration(duration);
			totalDuration += duration;
			// Resetting lastTimecode keeps a second flush from adding another duration.
			lastTimecode = -1;
		}
		stts.flush();
		stsc.flush();
		stsz.flush();
		stco.flush();
		stss.flush();
		ctts.flush();
	}

	/**
	 * Sets the timecode (track timescale) at which the last added sample ends.
	 */
	public void setLastSTTSAdded(long lastSTTSAdded)
	{
		this.lastSTTSAdded = lastSTTSAdded;
	}

	public long getLastSTTSAdded()
	{
		return lastSTTSAdded;
	}

	public byte[] getOnTimeCoordInfoPacket(int bitrate)
	{
		return getOnTimeCoordInfoPacket((double)bitrate);
	}

	public byte[] getOnTimeCoordInfoPacket(double bitrate)
	{
		// Builds an AMF list holding the name "onTimeCoordInfo" and an object with timecode 0, the
		// creation time in epoch milliseconds, and the bitrate.
		AMFDataList dataList = new AMFDataList();
		dataList.add("onTimeCoordInfo");
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put("timecode", new AMFDataItem(0.0));
		dataObj.put("creationTime", new AMFDataItem((double)System.currentTimeMillis()));
		dataObj.put("bitrate", new AMFDataItem(bitrate));
		dataList.add(dataObj);
		return dataList.serialize();
	}

	public long getDuration()
	{
		return appendDuration + totalDuration;
	}

	public long getDuration(long movieTimescale)
	{
		if (timescale <= 0)
			return 0;
		// For example, 180000 units at timescale 90000 convert to 2000 in a movie timescale of
		// 1000. A timescale of 0 or less gives 0.
		return (getDuration() * movieTimescale) / timescale;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
}
