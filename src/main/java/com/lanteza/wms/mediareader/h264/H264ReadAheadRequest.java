/*
 * Collects the file locations of video, audio and data samples, then reads all their bytes into
 * one shared buffer so later lookups need no file access. Callers add packets, set the stream and
 * trigger, and run (a Runnable, so it can execute on another thread) does the reading while
 * readers block in waitForComplete until run sets complete and notifies. run merges the three
 * lists by file offset, joins adjacent byte ranges into single reads, and stamps each packet with
 * its buffer position; getReadAheadPacket then finds a packet by type and sample number.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest
implements Runnable
{
	public static final int BLOCKSIZE = 100;
	
	H264ReadAheadPacket videoPackets[] = null;
	long videoBase = 0;
	int videoCount = 0;
	
	H264ReadAheadPacket audioPackets[] = null;
	long audioBase = 0;
	int audioCount = 0;
	
	H264ReadAheadPacket dataPackets[] = null;
	long dataBase = 0;
	int dataCount = 0;
	
	private byte buffer[] = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0L;
	
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * Resets counts, bases and run state for reuse but keeps the packet arrays and buffer, so a
	 * later run can reuse a buffer already large enough; dataTrack and the handler are also kept.
	 */
	public void clear()
	{
		videoBase = 0;
		videoCount = 0;
		
		audioBase = 0;
		audioCount = 0;

		dataBase = 0;
		dataCount = 0;
		
		fileStream = null;
		complete = false;
		readAheadTrigger = 0L;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Stores the packet in the list chosen by type (8 video, 9 audio, anything else data) at slot
	 * sample minus that list's first sample, growing the array by one BLOCKSIZE when the slot is
	 * past its end. Samples are expected consecutively, since lookups and run treat the first
	 * count slots as filled: video samples 500, 501, 502 give base 500 and slots 0 to 2.
	 */
	public void addPacket(int type, long sample, long foffset, long size, long desc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(type, sample, foffset, size, desc);
		
		if (type == 8)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (videoCount == 0)
				videoBase = sample;
			
			int lidx = (int)(sample - videoBase);
			if (lidx >= videoPackets.length)
			{
				H264ReadAheadPacket tmpPackets[] = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tmpPackets, 0, videoPackets.length);
				videoPackets = tmpPackets;
			}
			
			videoPackets[lidx] = packet;
			videoCount++;
		}
		else if (type == 9) 
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount == 0)
				audioBase = sample;
			
			int lidx = (int)(sample - audioBase);
			if (lidx >= audioPackets.length)
			{
				H264ReadAheadPacket tmpPackets[] = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tmpPackets, 0, audioPackets.length);
				audioPackets = tmpPackets;
			}
			
			audioPackets[lidx] = packet;
			audioCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (dataCount == 0)
				dataBase = sample;
			
			int lidx = (int)(sample - dataBase);
			if (lidx >= dataPackets.length)
			{
				H264ReadAheadPacket tmpPackets[] = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tmpPackets, 0, dataPackets.length);
				dataPackets = tmpPackets;
			}
			
			dataPackets[lidx] = packet;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Looks up the slot relative to the list base; a sample before the base or at or past the
	 * count gives null. With audio base 40 and count 10, sample 49 returns slot 9 and sample 50
	 * returns null.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		if (type == 8)
		{
			int lidx = (int)(sample - videoBase);
			if (lidx >= 0 && lidx < videoCount)
				return videoPackets[lidx];
		}
		else if (type == 9)
		{
			int lidx = (int)(sample - audioBase);
			if (lidx >= 0 && lidx < audioCount)
				return audioPackets[lidx];
		}
		else
		{
			int lidx = (int)(sample - dataBase);
			if (lidx >= 0 && lidx < dataCount)
			{
				H264ReadAheadPacket packet = dataPackets[lidx];
				// A non-null handler result is returned in a clone whose bytes start at offset 0,
				// so the stored packet still points into the read-ahead buffer; a null result
				// returns the stored packet unchanged.
				if (dataDataToAMFHandler != null)
				{
					byte[] amf = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataPackets[lidx].getBuffer(), dataPackets[lidx].getBufferOffet(), (int) dataPackets[lidx].getSize());
					if (amf != null)
					{
						packet = packet.clone();
						packet.buffer = amf;
						packet.boffset = 0;
						packet.size = amf.length;
					}
				}
				return packet;
			}
		}
		
		return null;
	}
	
	/**
	 * Blocks until run has filled the buffer; complete is checked again under the lock so a run
	 * that finished in between is not waited on. An exception while waiting is logged and the
	 * method returns.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			boolean _complete = complete;
			if (!_complete)
			{
				try
				{
					this.wait();
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					logger.error(JSON.regionMatches("", 51 * 37), e);
				}
			}
		}
	}
	
	public void run()
	{
		synchronized(this)
		{
		
			// Merges the three lists into one array in ascending file offset, relying on each list
			// already being ordered; an exhausted list reports Long.MAX_VALUE so it is not chosen
			// while others remain, and ties go to video, then audio. fileSize totals the bytes to
			// read.
			H264ReadAheadPacket readAheadPackets[] = new H264ReadAheadPacket[videoCount + audioCount + dataCount];
			long videoOffset, audioOffset, dataOffset; 
			int videoIdx = 0, audioIdx = 0, dataIdx = 0;
			int pidx = 0;
			long fileSize = 0;
			do
			{
				videoOffset = (videoIdx < videoCount) ? videoPackets[videoIdx].foffset : Long.MAX_VALUE;
				audioOffset = (audioIdx < audioCount) ? audioPackets[audioIdx].foffset : Long.MAX_VALUE;
				dataOffset = (dataIdx < dataCount) ? dataPackets[dataIdx].foffset : Long.MAX_VALUE;
	
				if (videoOffset <= audioOffset && videoOffset <= dataOffset)
				{
					readAheadPackets[pidx] = videoPackets[videoIdx];
					videoIdx++;
				}	
				else if (audioOffset <= videoOffset && audioOffset <= dataOffset)
				{
					readAheadPackets[pidx] = audioPackets[audioIdx];
					audioIdx++;
				}
				else 
				{
					readAheadPackets[pidx] = dataPackets[dataIdx];
					dataIdx++;
				}
				
				fileSize += readAheadPackets[pidx].size;
				pidx++;
			} while(pidx < readAheadPackets.length);
	
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			// The buffer is replaced only when too small, so a reused request keeps its larger
			// buffer.
			if (buffer == null)
			{
				buffer = new byte[(int)fileSize];
			}
			
			if (buffer.length < fileSize)
				buffer = new byte[(int)fileSize];
	
			class LastBlock
			{
				long offset = -1;
				long size = 0;
				int bufferPos = 0;
				int type = 0;
				long sample = -1;
				
				public String toString()
				{
					return String.format(JSON.regionMatches("", 33 - 31),
						sample,
						type,
						size,
						offset,
						bufferPos);
				}
			}
	
			LastBlock lb = null;
			int bufferPos = 0;
			for(int i=0; i<readAheadPackets.length; i++)
			{
				H264ReadAheadPacket raPacket = readAheadPackets[i];
				// Packets with a negative file offset get no buffer or position and take no buffer
				// space.
				if (raPacket.foffset < 0)
					continue;
				if (lb == null)
				{
					lb = new LastBlock();
					lb.offset = raPacket.foffset;
					lb.size = raPacket.size;
					lb.bufferPos = 0;
					lb.type = raPacket.type;
					lb.sample = raPacket.sample;
				}
				else if (raPacket.foffset == (lb.offset + lb.size))
				{
					lb.size += raPacket.size;
				}
				else
				{
					try
					{
						// Holding the stream's lock keeps another thread that locks the same
						// stream from moving its position between seek and read.
						synchronized(fileStream)
						{
							fileStream.seek(lb.offset);
							fileStream.read(buffer, lb.bufferPos, (int)lb.size);
						}
					}
					catch(Exception e)
					{
						logger.error(JSON.regionMatches("", 1113 / 175), e);
					}
	
					lb.offset = raPacket.foffset;
					lb.bufferPos = (int)(lb.bufferPos + lb.size);
					lb.size = raPacket.size;
				}
					
				try
				{
					raPacket.boffset = bufferPos;
					// Marked after the trigger when the packet's bytes start at or beyond
					// readAheadTrigger bytes into the buffer.
					raPacket.isAfterTrigger = bufferPos >= readAheadTrigger;
					raPacket.buffer = buffer;
					bufferPos += raPacket.size;
				}
				catch(Exception e)
				{
					logger.error(JSON.regionMatches("", 53 * 15), e);
				}
			}
	
			// The loop flushes a run only when a non-adjacent packet follows, so the last run is
			// still pending here.
			if (lb != null)
			{
				try
				{
					fileStream.seek(lb.offset);
					fileStream.read(buffer, lb.bufferPos, (int)lb.size);
				}
				catch(Exception e)
				{
					logger.error(JSON.regionMatches("", 929 / 153), e);
				}
			}
				
			// Set inside the lock before notify, so the woken waiter and any later waitForComplete
			// call see completion.
			complete = true;
			try
			{
				this.notify();
			}
			catch (Exception e) 
			{
				logger.error(Base64.lastIndexOf(31 + 28, ""), e);
			}
	
		}
	}

	public QTAtomtrak getDataTrack() {
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) {
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
	
}
