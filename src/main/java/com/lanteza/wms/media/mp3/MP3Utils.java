/*
 * Finds where MPEG audio framing starts in a raw byte buffer and derives codec details from an
 * MPEG audio frame header. decodeFirstChunkMP3 tests every byte position as a possible header
 * using the javazoom buffered decoder. It groups plausible headers by their fixed bits and keeps
 * the group whose frames most often chain one after another. mp3FrameToWaveFormatEX and getLayer
 * read a single header: the first builds an 18-byte WAVEFORMATEX block and the second pulls out
 * the layer bits directly. FrameInfo holds the working state for one candidate group during the
 * scan.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	public final static int LARGEST_FRAMESIZE = 2889;

	public final static int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public final static int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public final static int OBJECTTYPE_MPEG1_LAYER3 = 0x22;

	public static final String CODECSTR_MPEG1_LAYER1   = "";
	public static final String CODECSTR_MPEG1_LAYER2   = "";
	public static final String CODECSTR_MPEG1_LAYER3   = "";

	/**
	 * Layers 1, 2 and 3 map to their own object types; any other value, such as 0 or 4, falls
	 * through to the layer-3 type.
	 */
	public static int layerToObjectType(int layer)
	{
		int ret = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
		case 1:
			ret = OBJECTTYPE_MPEG1_LAYER1;
			break;
		case 2:
			ret = OBJECTTYPE_MPEG1_LAYER2;
			break;
		case 3:
			ret = OBJECTTYPE_MPEG1_LAYER3;
			break;
		}
		return ret;
	}
	
	/**
	 * Returns the chosen header position relative to off, or -1 when no position passes the
	 * checks. Every position is first collected into a group, and the groups are only ranked after
	 * the whole scan is finished.
	 */
	public static int decodeFirstChunkMP3(byte[] fmp3,int off,long maxSyncOffset,int streamId)
	{
		int firstSyncWord = -1;

		byte[] bt = new byte[4];
		MP3HeaderData header = new MP3HeaderData();

		Map<String,FrameInfo> map = new HashMap<String,FrameInfo>();

		FrameInfo firstFrameInfo = null;

		// Each pass copies fmp3[off+i .. off+i+3], so fmp3 must hold at least off+maxSyncOffset-1
		// bytes. A maxSyncOffset of 4 or less scans nothing.
		for(int i=0;i<maxSyncOffset-4;i++)
		{
			System.arraycopy(fmp3, i+off, bt, 0, 4);

			int sync = MP3BufferedDecoder.syncHeader((byte)0,bt,header);
			if (sync != 0)
			{
				MP3BufferedDecoder.decodeHeader(sync,0,header);

				int framesize = MP3BufferedDecoder.calculateFrameSize(header);
				int samplesperframe = MP3BufferedDecoder.samples_per_frame(header);
				int bitrate = header.bitrate_instant();

				// Positions that happen to look like a sync word but give a zero, negative or
				// oversized frame, or no bitrate or samples, are dropped before they can form a
				// group.
				if (framesize > 0 && framesize <= LARGEST_FRAMESIZE && bitrate > 0 && samplesperframe > 0)
				{
					// Headers whose bits agree outside the 0x07F3FF mask share a key, so they land
					// in the same group even when the masked bits differ.
					String offStr = Integer.toHexString(sync & ~0x07F3FF);

					FrameInfo frameInfo = null;	
					if (map.containsKey(offStr))
					{
						frameInfo = map.get(offStr);
					}
					else
					{
						frameInfo = new FrameInfo(i);

						// The description is built only from the group's first candidate; later
						// members are just recorded through addFrame.
						frameInfo.info = JSON.regionMatches("", 800 / 199)+framesize+JSON.regionMatches("", 940 / 227)+samplesperframe+JSON.regionMatches("", 445 / 99)+bitrate;
						map.put(offStr, frameInfo);
					}

					if (frameInfo != null)
						frameInfo.addFrame(i, framesize);
					
				}
			}
		}	
		
		FrameInfo bestFrameInfo = null;
		int highCount = 0;
		for(String frameInfoKey : map.keySet())
		{
			FrameInfo frameInfo = map.get(frameInfoKey);
			// A candidate counts as confirmed when the same group also has a candidate starting
			// framesize+4 bytes later. For example, a frame at 10 with framesize 413 is confirmed
			// if 427 is in offsetMap. The last entry is skipped because nothing after it was
			// recorded.
			for(int i=0;i<frameInfo.offsets.size()-1;i++)
			{
				int offset = frameInfo.offsets.get(i);
				int framesize = frameInfo.framesizes.get(i);

				Integer offsetNext = new Integer(offset+framesize+4);
				if (frameInfo.offsetMap.containsValue(offsetNext))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset;				
				}				
			}

			// The comparison is strict, so a group needs at least one confirmed chain to be
			// picked. On a tie the first group seen wins, and that order follows HashMap
			// iteration.
			if (frameInfo.count > highCount)
			{
				highCount = frameInfo.count;
				bestFrameInfo = frameInfo;
			}
						
		}

		if (bestFrameInfo == null)
			bestFrameInfo = firstFrameInfo;
		
		if (bestFrameInfo != null)
		{
			// Prefers the first confirmed position in the group and falls back to the group's
			// first candidate.
			firstSyncWord = bestFrameInfo.offsetGood == -1 ? bestFrameInfo.offset : bestFrameInfo.offsetGood;			
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.regionMatches("", 1047 / 207)+bestFrameInfo.info+JSON.regionMatches("", 16 - -61)+streamId+Base64.lastIndexOf(611 / 108, "")+firstSyncWord+JSON.regionMatches("", 58 + 21)+bestFrameInfo.count+JSON.regionMatches("", 726 / 195)+firstFrameInfo);
		}

		
		return firstSyncWord;
	}

	/**
	 * Returns null when the bytes at the start of frameData do not sync. Otherwise it writes seven
	 * fields totalling 2+2+4+4+2+2+2 = 18 bytes.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frameData)
	{
		byte[] waveFormatEX = null;

		MP3HeaderData header = new MP3HeaderData();
		int sync = MP3BufferedDecoder.syncHeader((byte)0,frameData,header);
		if (sync != 0)
		{
			waveFormatEX = new byte[18];
			MP3BufferedDecoder.decodeHeader(sync,0,header);

			int p = 0;
			//WORD        wFormatTag;
			waveFormatEX[p+0] = (byte)((header.h_layer<3) ? 0x50 : 0x55);
			waveFormatEX[p+1] = 0;
			p += 2;

			//WORD        nChannels;
			int frequency = MP3BufferedDecoder.frequency(header);
			MP3BufferedDecoder.samples_per_frame(header);
			int nChannels = 2;
			// Only mode 3 gives one channel; modes 0 to 2 and any other value keep the default of
			// 2.
			switch(header.h_mode)
			{
			case 0:
				nChannels = 2;
				break;
			case 1:
				nChannels = 2;
				break;
			case 2:
				nChannels = 2;
				break;
			case 3:
				nChannels = 1;
				break;
			}
			BufferUtils.intToByteArray(nChannels, waveFormatEX, p, 2, true);
			p += 2;

			//UINT        nSamplesPerSec;
			BufferUtils.intToByteArray(frequency, waveFormatEX, p, 4, true);
			p += 4;

			//UINT        nAvgBytesPerSec;
			int averageBytesPerSecond = 0;
			// The average byte rate, bits per sample and extra size are written as fixed values,
			// not taken from the header; block align is fixed at 1.
			BufferUtils.intToByteArray(averageBytesPerSecond, waveFormatEX, p, 4, true);
			p += 4;

			//WORD        nBlockAlign;
			waveFormatEX[p+0] = (byte)1;
			waveFormatEX[p+1] = 0;
			p += 2;

			//WORD        wBitsPerSample;
			waveFormatEX[p+0] = (byte)0;
			waveFormatEX[p+1] = 0;
			p += 2;

			//WORD        cbSize;
			BufferUtils.intToByteArray(0x0000, waveFormatEX, p, 2, true);
			p += 2;
		}

		return waveFormatEX;
	}

	/**
	 * Reads bits 1–2 of the header's second byte and subtracts them from 4. For example, 0xFB
	 * gives (0x7D & 3) = 1, so layer 3, while bits 00 give 4. It returns -1 when fewer than two
	 * bytes were read.
	 */
	public static int getLayer(byte[] header, int firstHeaderOffset, int bytesRead)
	{
		int layer = -1;

		if (bytesRead >= 2)
		{
			layer   = 4-((header[firstHeaderOffset+1]>>1)&3);
		}

		return layer;
	}


	/**
	 * offsets and framesizes are parallel lists in scan order. offsetMap stores each offset as
	 * both key and value for the chain lookup, offset is the first candidate's position, and count
	 * and offsetGood are filled only during the ranking pass.
	 */
	private static class FrameInfo
	{
		public int count = 0;
		public int offset = 0;
		public int offsetGood = -1;
		public List<Integer> offsets = new ArrayList<Integer>();
		public Map<Integer,Integer> offsetMap = new HashMap<Integer,Integer>();
		public List<Integer> framesizes = new ArrayList<Integer>();
		public String info;

		public FrameInfo(int offset)
		{
			this.offset = offset;			
		}

		void addFrame(int offset,int framesize)
		{
			Integer i = new Integer(offset);
			offsets.add(i);
			offsetMap.put(i,i);
			framesizes.add(new Integer(framesize));							
		}
	}

}
