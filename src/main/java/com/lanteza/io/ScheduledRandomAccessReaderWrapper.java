/*
 * Puts a single byte buffer in front of another reader and also exposes it as an InputStream. The
 * wrapper keeps its own logical position, pos, apart from the inner reader's pointer; seek, skip,
 * mark and reset move only pos. read refills the buffer from the inner reader, on the calling
 * thread, when pos is outside the buffered window or fewer than readAheadTrigger buffered bytes
 * remain ahead of it. Call open before reading so that pos starts at the inner reader's pointer.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers a random access reader: reads readAheadSize bytes at a time and refills the buffer ahead
 * once fewer than readAheadTrigger bytes are left. Also usable as an InputStream.
 */
public class ScheduledRandomAccessReaderWrapper extends InputStream implements IRandomAccessReader
{
	private IMediaStream stream = null;
	private IRandomAccessReader reader = null;
	private int readAheadSize = 0;
	private int readAheadTrigger = 0;
	private byte[] buffer = null;
	private long bufferStart = 0;
	private int bufferLen = 0;
	private long pos = 0;
	private long mark = 0;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		// Clamps the size to at least 1 and the trigger to between 0 and the size. For example,
		// size 65536 with trigger 100000 gives trigger 65536, so any read refills unless a full
		// buffer lies ahead.
		this.readAheadSize = Math.max(readAheadSize, 1);
		this.readAheadTrigger = Math.min(Math.max(readAheadTrigger, 0), this.readAheadSize);
		this.buffer = new byte[this.readAheadSize];
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.stream = stream;
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	public void open() throws IOException
	{
		if (!reader.isOpen())
			reader.open();
		// Takes the inner reader's current pointer as the starting position and empties the
		// buffer. A reader seeked before open therefore starts reading there.
		pos = reader.getFilePointer();
		bufferStart = pos;
		bufferLen = 0;
	}

	public void close() throws IOException
	{
		reader.close();
		bufferLen = 0;
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// Only moves the logical position and keeps the buffer. The next read reuses the buffer if
		// the new position still falls inside the window.
		this.pos = pos;
	}

	/**
	 * Fill the buffer from the current position, keeping bytes already buffered.
	 */
	private void fill()
	{
		int keep = 0;
		// If pos lies inside the window, the unread tail is moved to the front so it is not read
		// again; otherwise the buffer is discarded. Example: with bufferStart 1000, bufferLen 500
		// and pos 1400, 100 bytes are copied from index 400, the window restarts at 1400, and the
		// inner reader seeks to 1500.
		if (pos >= bufferStart && pos < bufferStart + bufferLen)
		{
			keep = (int)(bufferStart + bufferLen - pos);
			System.arraycopy(buffer, (int)(pos - bufferStart), buffer, 0, keep);
		}
		bufferStart = pos;
		bufferLen = keep;
		reader.seek(bufferStart + bufferLen);
		// Stops when the buffer is full or the inner reader returns 0 or less, so near the end of
		// the source the buffer may stay partly filled.
		while (bufferLen < buffer.length)
		{
			int len = reader.read(buffer, bufferLen, buffer.length - bufferLen);
			if (len <= 0)
				break;
			bufferLen += len;
		}
	}

	public int read(byte[] b, int offset, int length)
	{
		int total = 0;
		while (total < length)
		{
			long remaining = bufferStart + bufferLen - pos;
			// With a trigger of 0, a refill happens only once the window is exhausted or pos lies
			// outside it.
			if (pos < bufferStart || remaining <= 0 || remaining < readAheadTrigger)
			{
				fill();
				remaining = bufferStart + bufferLen - pos;
				// If a refill leaves nothing at pos, the source has ended, so the loop stops with
				// what was already copied.
				if (remaining <= 0)
					break;
			}
			int count = (int)Math.min(remaining, length - total);
			System.arraycopy(buffer, (int)(pos - bufferStart), b, offset + total, count);
			pos += count;
			total += count;
		}
		// Returns -1 only when a non-zero request copied nothing, matching InputStream's
		// end-of-stream signal. A zero-length request returns 0.
		return (total == 0 && length > 0) ? -1 : total;
	}

	public int read()
	{
		byte[] one = new byte[1];
		int len = read(one, 0, 1);
		// Masks to the range 0 to 255 so that a byte of 0xff is not mistaken for -1.
		return len <= 0 ? -1 : (one[0] & 0xff);
	}

	public long skip(long n)
	{
		if (n <= 0)
			return 0;
		// When the length is known (zero or more), the skip is clamped to the end. For example,
		// length 1000, pos 900 and n 500 skip only 100. A negative length leaves n unclamped.
		long len = reader.length();
		if (len >= 0 && pos + n > len)
			n = Math.max(len - pos, 0);
		pos += n;
		return n;
	}

	public int available()
	{
		long len = reader.length();
		if (len < 0)
			return 0;
		// Reports the bytes left to the end of the source, not the bytes buffered, capped at
		// Integer.MAX_VALUE. Returns 0 when the length is negative.
		return (int)Math.min(Math.max(len - pos, 0), Integer.MAX_VALUE);
	}

	public boolean markSupported()
	{
		return true;
	}

	public synchronized void mark(int readlimit)
	{
		// readlimit is ignored; reset can return to any marked position because it only moves pos.
		mark = pos;
	}

	public synchronized void reset()
	{
		pos = mark;
	}

	public int getDirecton()
	{
		return reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
