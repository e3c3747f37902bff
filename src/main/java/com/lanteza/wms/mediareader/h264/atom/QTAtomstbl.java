/*
 * Sample table atom that stores a track's sample tables as they are parsed, plus what its sample
 * descriptions carry: data types, AVC, HVCC and ESDS codec configs, tx3g setup, dac3 and dec3
 * bytes, sinf info, and picture and audio parameters. Each codec config also goes into one
 * combined list, so a sample description index fetches its config whatever the codec. The isValid
 * checks tell whether enough was found to treat the track as audio, video or data.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

/**
 * Sample table box: sample tables and what the sample descriptions say about the media.
 */
public class QTAtomstbl extends QTAtom
{
	/**
	 * Returned by getDataTrackType; UNKNOWN also covers a table with no data types.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TX3G = 2;

	/**
	 * Each table is null until its setter runs, and the getters return it as stored, so callers
	 * must handle null.
	 */
	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer cttsValues = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	private int sampleSize = 0;
	/**
	 * Stays 0 until set, in which case getSampleCount falls back to the size table.
	 */
	private int sampleCount = 0;

	private List<String> dataTypes = new ArrayList<String>();
	/**
	 * Each per-codec list keeps configs in the order added; codecData holds all of them in that
	 * same order, so its index lines up with the sample description number.
	 */
	private List<AVCCData> avccData = new ArrayList<AVCCData>();
	private List<HVCCData> hvccData = new ArrayList<HVCCData>();
	private List<ESDSData> esdsData = new ArrayList<ESDSData>();
	private List<IQTCodecData> codecData = new ArrayList<IQTCodecData>();
	private QTTX3GData tx3gData = null;
	private QTAtomsinf sinfAtom = null;
	private byte[] dac3Data = null;
	private byte[] dec3Data = null;

	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int horizontalResolution = 0;
	private int verticalResolution = 0;
	/**
	 * Defaults to 1 while the other picture and audio values default to 0.
	 */
	private int framesPerSample = 1;
	private double frameRate = 0.0;
	private int audioChannels = 0;
	private int sampleRate = 0;

	public QTAtomstbl(QTAtom other)
	{
		super(other);
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	/**
	 * The size of every sample when all samples have one size, else 0.
	 */
	public int getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public int getSampleCount()
	{
		// Example: with no count set and 300 entries in the size table this returns 300, while a
		// set count of 250 wins over the table. With neither set it returns the stored count, 0 by
		// default.
		if (sampleCount <= 0 && sampleSizes != null)
			return sampleSizes.size();
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public int getDataTrackType()
	{
		// The first type in list order that matches decides, and null entries are passed over.
		// Example: types mp4s, amf0, tx3g give DATATRACKTYPE_AMF.
		for (String dataType : dataTypes)
		{
			if ("tx3g".equals(dataType) || "text".equals(dataType))
				return DATATRACKTYPE_TX3G;
			if ("amf0".equals(dataType) || "amf3".equals(dataType))
				return DATATRACKTYPE_AMF;
		}
		return DATATRACKTYPE_UNKNOWN;
	}

	public void addAVCCData(AVCCData data)
	{
		// Each add goes to its own list and to codecData, so the combined order is the order of
		// all add calls across codecs.
		avccData.add(data);
		codecData.add(data);
	}

	/**
	 * Only the first config added is returned here and by the HVCC and ESDS getters; later ones
	 * are reached by index.
	 */
	public AVCCData getAVCCData()
	{
		return avccData.isEmpty() ? null : avccData.get(0);
	}

	public void addHVCCData(HVCCData data)
	{
		hvccData.add(data);
		codecData.add(data);
	}

	public HVCCData getHVCCData()
	{
		return hvccData.isEmpty() ? null : hvccData.get(0);
	}

	public void addESDSData(ESDSData data)
	{
		esdsData.add(data);
		codecData.add(data);
	}

	public ESDSData getESDSData()
	{
		return esdsData.isEmpty() ? null : esdsData.get(0);
	}

	/**
	 * ESDS data of the sample description (0 based); the last one when there are fewer.
	 */
	public ESDSData getESDSData(int sampleDesc)
	{
		if (esdsData.isEmpty())
			return null;
		// Example: with two entries, index 1 gives the second, and index 5 or -1 gives the second
		// as well.
		if (sampleDesc < 0 || sampleDesc >= esdsData.size())
			return esdsData.get(esdsData.size() - 1);
		return esdsData.get(sampleDesc);
	}

	/**
	 * Codec config of the sample description (0 based); the last one when there are fewer.
	 */
	public IQTCodecData getCodecSpecificData(int sampleDesc)
	{
		if (codecData.isEmpty())
			return null;
		// The index runs over all codec kinds together: after addAVCCData then addESDSData, index
		// 0 is the AVC config and index 1 or any index out of range the ESDS config.
		if (sampleDesc < 0 || sampleDesc >= codecData.size())
			return codecData.get(codecData.size() - 1);
		return codecData.get(sampleDesc);
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		// Null both when no sinf atom was set and when that atom holds no PlayReady info.
		return sinfAtom == null ? null : sinfAtom.getPlayReadyTrackInfo();
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data)
	{
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data)
	{
		this.dec3Data = dec3Data;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public boolean isValidAudioFormat()
	{
		// Valid with any ESDS config, dac3 or dec3 bytes, or failing those a positive channel
		// count and sample rate; 2 channels at 0 Hz with no configs is not valid.
		return !esdsData.isEmpty() || dac3Data != null || dec3Data != null || (audioChannels > 0 && sampleRate > 0);
	}

	public boolean isValidVideoFormat()
	{
		// Valid with any AVC or HVCC config, or else a positive frame width and height; the
		// display size is not considered.
		return !avccData.isEmpty() || !hvccData.isEmpty() || (frameWidth > 0 && frameHeight > 0);
	}

	public boolean isValidDataFormat()
	{
		// Any recorded data type counts, even one getDataTrackType reports as unknown.
		return !dataTypes.isEmpty();
	}
}
