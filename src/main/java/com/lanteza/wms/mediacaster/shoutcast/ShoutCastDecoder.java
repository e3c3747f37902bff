/*
 * Splits an incoming HTTP-style audio byte stream into its response headers, interleaved metadata
 * blocks and audio frames, and hands each part to an IShoutCastFrameReceiver. addData drives a
 * state machine under one lock. readHeaders gathers bytes until a four-byte end marker, and
 * handleHeaders picks MP3 or AAC and the metadata interval. Audio bytes then go to processMP3 or
 * processAAC until the interval is reached, when readBlock collects a length-prefixed block for
 * parseMetaData. Both audio paths share audioBuffer, readPosition and bufferedLength: they append
 * input, emit whole frames and compact the rest to the front. Repeated decode failures make
 * addData queue receiver.forceReset on a pool thread.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * All parsing state lives in fields, so one instance serves one stream and its bytes must arrive
 * in stream order.
 */
public class ShoutCastDecoder {
	
	/**
	 * Calls receiver.forceReset on the thread that runs it and ignores any exception it throws;
	 * addData queues it on the handler pool after releasing the lock.
	 */
	class ForceReset implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if(receiver != null)
					receiver.forceReset();
			}
			catch (Exception e)
			{
			}
		}
		
	}

	/**
	 * Number of audio bytes (10 × 1024 = 10240) that must be buffered before first-chunk detection
	 * picks where decoding starts.
	 */
	public static final int SYNCBLOCKSIZE = 1024*10;
	/**
	 * Upper bound on an MP3 frame size taken from a parsed header; anything larger counts as a
	 * sync error.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
    /**
     * Set when a header or metadata block is complete and left true while audio flows; only
     * reaching metaInterval clears it, so it also marks the audio phase.
     */
    private boolean blockReady = false;
	/**
	 * headerBuffer keeps partial header bytes between calls; headerBytes keeps the finished header
	 * without its end marker.
	 */
	private byte[] headerBuffer = null;
	private byte[] headerBytes = null;

	/**
	 * Valid audio is audioBuffer[0, bufferedLength); readPosition is the next unread index and
	 * returns to 0 after each compaction.
	 */
	private byte[] audioBuffer = null;
	private long bufferedLength = 0;
	private long readPosition = 0;
	private MP3HeaderData mp3Header = new MP3HeaderData();

	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Sliding four-byte window that processMP3 tests for a frame header.
	 */
	private byte[] syncBuffer = new byte[4];
	/**
	 * Held by addData and reset, so a reset cannot interleave with parsing.
	 */
	private Object lock = new Object();
	/**
	 * While true, the next audio call waits for SYNCBLOCKSIZE bytes and recomputes the start
	 * offset; decode errors set it again to resync.
	 */
	private boolean needsFirstChunk = true;
	/**
	 * parseHeaders clears and refills this map and returns it, so the map given to onHeaderData is
	 * this field itself.
	 */
	private Map<String, String> headerFields = new HashMap<String, String>();

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

   	private long lastWarningTime = -1;
   	/**
   	 * Allows one report per 5000 ms and always allows the first; calls at 1000, 4000 and 6001 ms
   	 * return true, false, true. Only a true result moves lastWarningTime, and every warning site
   	 * shares it.
   	 */
   	public boolean sendWarningReport(long currentTimeMillis)
   	{
   		boolean doReport = false;
   		if(lastWarningTime == -1)
   		{
   			doReport = true;
   			lastWarningTime = currentTimeMillis;
   		}
   		else if((currentTimeMillis - lastWarningTime) > 5000L)
   		{
   			doReport = true;
   			lastWarningTime = currentTimeMillis;
   		}
   		return doReport;
   	}
   	
	
    /**
     * Clears audio buffering, block readiness, header buffers and codec config, and selects MP3;
     * readingHeaders, metaInterval, metaBytesRead, needsFirstChunk, errorCount and the block
     * fields keep their values.
     */
    public void reset()
    {
    	synchronized(lock)
    	{
    		blockReady = false;
    		headerBytes = null;
    		headerBuffer = null;
    		audioBuffer = null;
    		bufferedLength = 0;
    		readPosition = 0;
    		soundFormat = SOUNDFORMAT_MP3;
    		codecConfigPending = true;
    		mp3Header = new MP3HeaderData();
    	}
    }

	/**
	 * metaInterval is the count of audio bytes between metadata blocks, 0 meaning no blocks;
	 * metaBytesRead counts audio bytes since the last block.
	 */
	private int metaInterval = 0;
	private int metaBytesRead = 0;
	
	private boolean readingHeaders = true;
	private int soundFormat = SOUNDFORMAT_MP3;
	private boolean codecConfigPending = true;
	/**
	 * Counts decode failures across calls; above 5 a processing call returns false, which makes
	 * addData queue a forced reset.
	 */
	private int errorCount = 0;
	
    /**
     * Consumes all size bytes, looping until pos == size; each pass moves through headers, then a
     * metadata block, then audio up to the next block boundary. Input may be split anywhere
     * because each reader keeps its partial state in fields.
     */
    public void addData(byte[] buffer, int offset, int size)
    {
    	boolean forceReset = false;
    	
    	synchronized(lock)
    	{
    		try
    		{
		    	int pos = 0;
				do
				{
					if (!blockReady)
					{
						if (readingHeaders)
						{
							// read the headers
							pos += readHeaders(buffer, offset + pos, size - pos);
							if (blockReady)
							{
								// parse the headers
								handleHeaders(headerBytes);
								readingHeaders = false;
								resetHeaders();
							}
						}
						else
						{
							// read the metadata block
							pos += readBlock(buffer, offset + pos, size - pos);
							if (blockReady)
							{
								// parse the metadata block
								parseMetaData(headerBytes);
								resetBlock();
							}
						}
					}
					// Bytes remain here only after a completed header or block, because an
					// unfinished reader consumes everything it is given.
					if (pos < size)
					{
						// process the audio bytes that are available
						if (metaInterval > 0)
						{
							int bytesLeft = (size - pos);
							// With metaInterval 8192, metaBytesRead 8000 and 500 bytes left, only
							// 192 go to the decoder and the other 308 are read as a metadata block
							// on the next pass.
							if (bytesLeft >= (metaInterval - metaBytesRead))
							{
								// only read up to the metadata block
								bytesLeft = (metaInterval - metaBytesRead);
							}
								
							if (bytesLeft > 0)
							{
								switch(soundFormat)
								{
								case SOUNDFORMAT_MP3:
									if(!processMP3(buffer, offset + pos, bytesLeft))
										forceReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if(!processAAC(buffer, offset + pos, bytesLeft))
										forceReset = true;
									break;
								}
								pos += bytesLeft;
								metaBytesRead += bytesLeft;
							}
							// Clearing blockReady sends the next pass to readBlock.
							if (metaBytesRead == metaInterval)
							{
								// we're ready to read metadata block
								blockReady = false;
								metaBytesRead = 0;
							}
						}
						else
						{
							switch(soundFormat)
							{
							case SOUNDFORMAT_MP3:
								if(!processMP3(buffer, offset + pos, size - pos))
									forceReset = true;
								break;
							case SOUNDFORMAT_AAC:
								if(!processAAC(buffer, offset + pos, size - pos))
									forceReset = true;
								break;
							}
							pos += (size - pos);
						}
					}
				} while (pos != size);
    		}
    		catch (Exception e)
			{
   				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 32 + 103), e);
			}
    	}
		
    	// The reset runs after the lock is released, on the virtual host's handler thread pool
    	// rather than the caller's thread; its warning is throttled.
    	if(forceReset)
    	{
       		if(sendWarningReport(System.currentTimeMillis()))
    				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.regionMatches("", -37 - -41) + receiver.getStream().getName() + Base64.lastIndexOf(14 - -23, ""));
       		receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
    	}
    }

	private int blockSize = -1;
	private byte[] blockBuffer = null;
	private int blockPos = 0;

	/**
	 * Only the block fields are cleared; blockReady stays true so addData resumes audio.
	 */
	private final void resetBlock()
	{
		blockSize = -1;
		blockBuffer = null;
		blockPos = 0;
	}

	/**
	 * The first byte is the block length in 16-byte units, so 0x03 means 48 bytes follow; a 0
	 * length completes at once with an empty buffer. The return counts the length byte on the
	 * first call, and later calls keep filling blockBuffer from blockPos.
	 */
	private final int readBlock(byte[] buffer, int offset, int remaining)
	{
		int pos = 0;
		if (blockSize == -1)
		{
			// get length of block
			blockSize = (0xFF & buffer[offset]);
			blockSize <<= 4;
			blockBuffer = new byte[blockSize];
			blockPos = 0;
			pos++;
			offset++;
			remaining--;
		}
		int buflen = remaining;
		if (buflen > (blockSize - blockPos))
			buflen = (blockSize - blockPos);
		if (buflen > 0)
		{
			System.arraycopy(buffer, offset, blockBuffer, blockPos, buflen);
			blockPos += buflen;
			pos += buflen;
		}
		if (blockPos == blockSize)
		{
			blockReady = true;
		}
		return pos; // return number of bytes consumed
	}

	private final void parseMetaData(byte[] headerBytes)
	{
		// Decodes blockBuffer with the receiver's character encoding and splits it into segments;
		// any exception, including an unsupported encoding, is logged and the block dropped.
		if (blockBuffer != null && blockBuffer.length > 0)
		{
			try
			{
				Map<String, String> metaFields = new HashMap<String, String>();
				String str = new String(blockBuffer, receiver.getCharacterEncoding());
				String[] segments = str.split(Base64.lastIndexOf(53 * 5, ""));
				for (int i = 0; i < segments.length; i++)
				{
					String segment = segments[i].trim();
					if (segment.length() > 0)
					{
						int p = segment.indexOf("");
						if (p > 0)
						{
							String key = segment.substring(0, p);
							String value = segment.substring(p + 1);
							// A value such as 'Song' becomes Song; a lone quote or an unquoted
							// value is kept unchanged.
							if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
								value = value.substring(1, value.length() - 1);
							metaFields.put(key, value);
						}
					}
				}
				// onMetaData is only called when at least one field was stored.
				if (metaFields.size() > 0)
				{
					if (frameReceiver != null)
						frameReceiver.onMetaData(metaFields);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(8 - 31, ""), e);
			}
		}
	}

	/**
	 * Zeroing metaBytesRead places the first metadata block metaInterval audio bytes after the
	 * header end.
	 */
	private final void resetHeaders()
	{
		headerBytes = null;
		metaBytesRead = 0;
	}

	/**
	 * Joins any saved partial header with the new bytes and scans for a four-byte end marker. It
	 * returns how many new bytes were used: with 10 saved bytes and a marker at p = 12 it returns
	 * 6, leaving the rest for audio. Without a marker all bytes are saved and all count as used.
	 */
	private final int readHeaders(byte[] bytes, int offset, int remaining)
	{
		byte[] headers = null;
		int origHeaderBytes = 0;
		if (headerBuffer != null)
		{
			// append new data to old data
			origHeaderBytes = headerBuffer.length;
			headers = new byte[headerBuffer.length + remaining];
			System.arraycopy(headerBuffer, 0, headers, 0, headerBuffer.length);
			System.arraycopy(bytes, offset, headers, headerBuffer.length, remaining);
			headerBuffer = null;
		}
		else
		{
			headers = new byte[remaining];
			System.arraycopy(bytes, offset, headers, 0, remaining);
		}

		int p = 0;
		while (p <= headers.length - 4)
		{
			// find \r\n\r\n, \n\n\n\n or \r\r\r\r as a marker at the end of the header bytes
			if ((headers[p] == '\r' && headers[p + 1] == '\n' && headers[p + 2] == '\r' && headers[p + 3] == '\n')
					|| (headers[p] == '\n' && headers[p + 1] == '\n' && headers[p + 2] == '\n' && headers[p + 3] == '\n')
					|| (headers[p] == '\r' && headers[p + 1] == '\r' && headers[p + 2] == '\r' && headers[p + 3] == '\r'))
			{
				blockReady = true;
				break;
			}
			else
			{
				p++;
			}
		}
		if (!blockReady)
		{
			headerBuffer = headers;
			// When at least four bytes were scanned, a failed scan leaves p at headers.length - 3,
			// so p - 1 makes the return equal to remaining.
			p = (p - 1);
		}
		else
		{
			headerBuffer = null;
			headerBytes = new byte[p]; // don't store header footer bytes
			System.arraycopy(headers, 0, headerBytes, 0, p);
		}
		return (p + 4) - origHeaderBytes;
	}

	/**
	 * Sets soundFormat, MP3 unless the content type has one prefix, and metaInterval, which stays
	 * 0 when missing or not a number, before acting on the status line. For a matching version,
	 * one status redirects the receiver to the location header, another passes the headers to
	 * onHeaderData, and any other status is logged.
	 */
	private final void handleHeaders(byte[] headerBytes)
	{
		Map<String, String> headers = parseHeaders(headerBytes);
		String httpVersion = headers.get(JSON.regionMatches("", 41 + 51));
		String httpResponse = headers.get(Base64.lastIndexOf(51 - -35, ""));
		// headerFields is the same map as headers once parseHeaders has returned.
		String contentType = headerFields.get(JSON.regionMatches("", 23 * 51));
		soundFormat = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.lastIndexOf(638 / 101, "")))
			soundFormat = SOUNDFORMAT_AAC;
		metaInterval = 0;
		String metaIntervalStr = headers.get(Base64.lastIndexOf(384 / 75, ""));
		if (metaIntervalStr != null)
		{
			try
			{
				metaInterval = Integer.parseInt(metaIntervalStr);
			}
			catch (Exception e)
			{
			}
		}
		if (httpVersion != null && httpResponse != null)
		{
			if (httpVersion.toLowerCase().startsWith(JSON.regionMatches("", 6 + 96)))
			{
				if (httpResponse.equals(Base64.lastIndexOf(39 * 61, "")))
				{
					// redirect to new location
					String locStr = headers.get(Base64.lastIndexOf(355 / 80, ""));
					if (locStr != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.regionMatches("", -65 - -10) + receiver.getStream().getName() + Base64.lastIndexOf(3 * 59, "") + locStr);
						receiver.doRedirect(locStr);
					}
				}
				else if (httpResponse.equals(Base64.lastIndexOf(234 / 38, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.regionMatches("", 85 - 82) + receiver.getStream().getName() + JSON.regionMatches("", 63 + 52));
					// pass the headers on to the frame receiver
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.regionMatches("", 45 - 43) + receiver.getStream().getName() + Base64.lastIndexOf(42 + 31, "") + httpResponse);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(
						JSON.regionMatches("", 27 - -7) + receiver.getStream().getName() + Base64.lastIndexOf(-1 - -17, "") + headers.get(Base64.lastIndexOf(35 * 39, "")));
				if (httpResponse.startsWith(""))
				{
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
			}
		}
	}

	/**
	 * Normalizes line endings to \n and splits lines, skipping empty ones. The whole first line is
	 * stored, then its space-separated parts; fewer than three parts throws, which is logged and
	 * keeps the earlier entries. Other lines need exactly two parts after the splits, with the key
	 * lowercased and the value stored untrimmed. An encoding failure leaves the map empty.
	 */
	private final Map<String, String> parseHeaders(byte[] bytes)
	{
		String[] headers = null;
		headerFields.clear();
		try
		{
			headers = (new String(bytes, receiver.getCharacterEncoding())).replace(JSON.regionMatches("", 938 / 187), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 43 * 21), e);
		}
		if (headers != null)
		{
			for (int i = 0; i < headers.length; i++)
			{
				if (headers[i].length() == 0)
					continue;
				if (i == 0)
				{
					String[] pieces = null;
					try
					{
						pieces = headers[i].split(" ");
						headerFields.put(Base64.lastIndexOf(445 / 107, ""), headers[i]);
						headerFields.put(JSON.regionMatches("", 23 * 9), pieces[0]);
						headerFields.put(Base64.lastIndexOf(3 * 13, ""), pieces[1]);
						headerFields.put(JSON.regionMatches("", -22 - -57), pieces[2]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 59 * 11), e);
					}
				}
				else
				{
					String[] pieces = null;
					try
					{
						pieces = headers[i].split(JSON.regionMatches("", 37 * 37));
						if (pieces.length != 2)
							pieces = headers[i].split("");
						if (pieces.length == 2)
							headerFields.put(pieces[0].toLowerCase(), pieces[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 123 - 54), e);
					}
				}
			}
		}
		return headerFields;
	}

	/**
	 * Copies len bytes from readPosition and advances it; callers check getAvailable first.
	 */
	private final void copyBuffered(byte[] b, int off, int len)
	{
		System.arraycopy(audioBuffer, (int) readPosition, b, off, len);
		readPosition += len;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long pos)
	{
		readPosition = pos;
	}

	private final long getAvailable()
	{
		return bufferedLength - readPosition;
	}

	/**
	 * Builds the receiver's arguments from the decoded header: sample rate, samples per frame,
	 * channel count, the 4 header bytes, a one-byte config and a copy of the frameSize bytes at
	 * readPosition.
	 */
	private final void emitMP3Frame(MP3HeaderData header, int sync, int frameSize)
	{
		int sampleRate = MP3BufferedDecoder.frequency(header);
		int sampleSize = MP3BufferedDecoder.samples_per_frame(header);
		int channels = 0;
		// Mode 3 gives 1 channel; modes 0, 1 and 2 all give 2.
		switch (header.h_mode)
		{
		case 0:
			channels = 2;
			break;
		case 1:
			channels = 2;
			break;
		case 2:
			channels = 2;
			break;
		case 3:
			channels = 1;
			break;
		}
		byte[] headerBytes = new byte[4];
		byte[] audioConfigBytes = new byte[1];
		// The low bit holds channels - 1 and bits 2-3 a rate band: stereo 44100 Hz gives 0x22 + 1
		// = 0x23, then | 0x0c = 0x2F; mono 16000 Hz gives 0x2A; mono 8000 Hz stays 0x22.
		audioConfigBytes[0] = 0x22;
		audioConfigBytes[0] += (channels - 1);
		if (sampleRate > 22050)
			audioConfigBytes[0] |= 0x0c;
		else if (sampleRate > 11025)
			audioConfigBytes[0] |= 0x08;
		else if (sampleRate > 8000)
			audioConfigBytes[0] |= 0x04;
		// Stores the sync word big-endian, most significant byte first.
		headerBytes[3] = (byte) (0xFF & sync);
		headerBytes[2] = (byte) (0xFF & (sync >> 8));
		headerBytes[1] = (byte) (0xFF & (sync >> 16));
		headerBytes[0] = (byte) (0xFF & (sync >> 24));
		// A fresh copy, so the receiver may keep it after audioBuffer is compacted.
		byte[] frameData = new byte[frameSize];
		copyBuffered(frameData, 0, frameSize);
		if (frameReceiver != null)
		{
			frameReceiver.onFrameMP3(sampleRate, sampleSize, channels, headerBytes, audioConfigBytes, frameData);
		}
	}

	/**
	 * Appends the bytes, finds the start offset once enough is buffered, then emits each complete
	 * frame. A partial frame stays buffered for the next call, and false is returned only after
	 * more than five decode failures.
	 */
	private final boolean processAAC(byte[] buffer, int offset, int size)
	{
		boolean success = true;
		try
		{
			AACFrame frame = null;
			long bytesLeft = 0;
			if (audioBuffer == null)
				audioBuffer = new byte[size];
			// Grows to exactly the needed length and copies only the valid bytes.
			if (audioBuffer.length < bufferedLength + size)
			{
				byte[] newBuffer = new byte[(int) (bufferedLength + size)];
				System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedLength);
				audioBuffer = newBuffer;
			}
			System.arraycopy(buffer, offset, audioBuffer, (int) bufferedLength, size);
			bufferedLength += size;
			if (needsFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return success;
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedLength));
				needsFirstChunk = false;
			}
			int newFrames = 0;
			while ((bytesLeft = getAvailable()) >= 7)
			{
				frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				// Decode failure: the next call reruns first-chunk detection once SYNCBLOCKSIZE
				// bytes are buffered.
				if (frame == null)
				{
					// resync on the next call
					needsFirstChunk = true;
					errorCount++;
					if(errorCount > 5)
					{
			       		if(sendWarningReport(System.currentTimeMillis()))
			    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(376 / 84, "") + receiver.getStream().getName() + JSON.regionMatches("", 485 / 113));
			    		success = false;
					}
					else
					{
			    		if(sendWarningReport(System.currentTimeMillis()))
			    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.regionMatches("", 51 * 21) + receiver.getStream().getName() + Base64.lastIndexOf(-41 - -16, ""));
					}
					break;
				}

				if (bytesLeft < frame.getSize())
				{
					break;
				}

				// The codec config goes out once, before the first frame, until reset sets the
				// flag again.
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
					codecConfigPending = false;
				}

				// The receiver gets audioBuffer and an offset rather than a copy; the compaction
				// at the end of this call moves those bytes, so it must use them before returning.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());

				setReadPosition(getReadPosition() + frame.getSize());
				newFrames++;
			}

			// onTrim fires once per call, only when at least one frame was emitted.
			if (newFrames > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}
			// Moves unread bytes to the front: bufferedLength 5000 with readPosition 4200 leaves
			// 800 bytes at index 0 and bufferedLength 800.
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
       		if(sendWarningReport(System.currentTimeMillis()))
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 90 + 41) + offset + Base64.lastIndexOf(57 - 22, "") + size + Base64.lastIndexOf(266 / 40, ""), e);
		}

		return success;
	}

	/**
	 * Appends the bytes, picks the start offset once enough is buffered, then slides syncBuffer
	 * over the data, emitting each frame whose header is valid and whose bytes are all present.
	 * Invalid headers force a resync on the next call, and false is returned only after more than
	 * five such errors.
	 */
	private final boolean processMP3(byte[] buffer, int offset, int size)
	{
		boolean success = true;
		try
		{
			int frameSize = -1;
			int sync = 0;
			int bitRate = 0;
			int sampleSize = 0;
			long bytesLeft = 0;
			int newFrames = 0;

			if (audioBuffer == null)
				audioBuffer = new byte[size];
			if (audioBuffer.length < bufferedLength + size)
			{
				byte[] newBuffer = new byte[(int) (bufferedLength + size)];
				System.arraycopy(audioBuffer, 0, newBuffer, 0, (int) bufferedLength);
				audioBuffer = newBuffer;
			}
			System.arraycopy(buffer, offset, audioBuffer, (int) bufferedLength, size);
			bufferedLength += size;
			if (needsFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return success;
				// The content length comes from the headers and is -1 when missing or not a
				// number.
				int contentLength = -1;
				String contentLengthStr = headerFields.get(Base64.lastIndexOf(14 - 28, ""));
				if (contentLengthStr != null)
				{
					try
					{
						contentLength = Integer.parseInt(contentLengthStr);
					}
					catch (Exception e)
					{
						contentLength = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(JSON.regionMatches("", 21 * 41) + contentLengthStr);
					}
				}
				int firstChunkLength = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedLength, contentLength);
				if (firstChunkLength < 0)
					firstChunkLength = 0;
				setReadPosition(firstChunkLength);
				needsFirstChunk = false;
			}

			bytesLeft = getAvailable();
			if (bytesLeft >= 4)
			{
				// bytesLeft now counts the bytes after the four-byte window.
				copyBuffered(syncBuffer, 0, 4);
				bytesLeft -= 4; // take off 4 for the sync buffer itself

				while (true)
				{
					sync = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, mp3Header);
					if (sync != 0)
					{
						MP3BufferedDecoder.decodeHeader(sync, 0, mp3Header);
						frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						sampleSize = MP3BufferedDecoder.samples_per_frame(mp3Header);
						bitRate = mp3Header.bitrate_instant();
						// Implausible sizes or rates mean the stream is out of sync; the loop
						// stops and the next call resyncs.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitRate <= 0 || sampleSize <= 0)
						{
							needsFirstChunk = true;
							errorCount++;
							if(errorCount > 5)
							{
					       		if(sendWarningReport(System.currentTimeMillis()))
					    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(66 + 42, "") + receiver.getStream().getName() + Base64.lastIndexOf(56 - 5, ""));
					    		success = false;
					    		break;
							}
				    		if(sendWarningReport(System.currentTimeMillis()))
				    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.regionMatches("", 49 * 3) + receiver.getStream().getName() + JSON.regionMatches("", 35 * 59));
							break;
						}

						// Needs the frame plus four more bytes for the next window, three copied
						// after the emit and one by the shift, so bytesLeft is at least 1 after an
						// emit.
						if (frameSize + 4 > bytesLeft)
						{
							// Rewinds so the header stays buffered and is read again once the
							// frame is complete.
							setReadPosition(getReadPosition() - 4); // put the 4 bytes back into the available buffer
							break; // wait for the rest of the frame
						}

						emitMP3Frame(mp3Header, sync, frameSize);
						newFrames++;
						copyBuffered(syncBuffer, 1, 3);
						// With bytesLeft 1000 and frameSize 417 this leaves 580, and the shift
						// below leaves 579 with the next header in syncBuffer.
						bytesLeft -= (frameSize + 3);
					}
					else
					{
				   		// No header at this position: the window slides by one byte.
				   		if(sendWarningReport(System.currentTimeMillis()))
				    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.lastIndexOf(63 * 27, "") + receiver.getStream().getName() + Base64.lastIndexOf(35 * 39, ""));
					}

					if (bytesLeft == 0)
						break;

					// shift the sync buffer by one byte and read the next byte
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					copyBuffered(syncBuffer, 3, 1);
					bytesLeft -= 1;
				}
			}

			if (newFrames > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}
			// Compacts unread bytes to the front in the same way as processAAC.
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedLength - readPosition));
			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
       		if(sendWarningReport(System.currentTimeMillis()))
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.lastIndexOf(16 + 62, "") + offset + JSON.regionMatches("", 62 - -20) + size + JSON.regionMatches("", -32 - -2), e);
		}

		return success;
	}
}
