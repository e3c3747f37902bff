// Small stand-in for the library type javazoom.jl.decoder.Bitstream (jlayer): only the members called by the project, own code written from its callers.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

/**
 * Reads MPEG audio frames one by one from a random access reader. Nothing is read ahead: after
 * readFrame the reader stands right after the frame, so callers may seek the reader themselves.
 */
public class Bitstream
{
	private static final int SCAN_BLOCK = 4096;
	private static final int ID3V1_SIZE = 128;
	/** header bits that stay the same in every frame of a stream: sync, version, layer, sample rate */
	private static final int STREAM_MASK = 0xfffe0c00;

	/** size of the current frame in bytes without the 4 header bytes */
	public int framesize = 0;
	/** body of the current frame (framesize bytes after the 4 header bytes) */
	public byte[] frame_bytes = new byte[2048];

	protected IRandomAccessReader reader = null;
	protected Header header = new Header();
	/** file position of the first frame */
	protected long headerPos = 0;
	/** bytes after the last frame (ID3v1 tag) */
	protected int tailSize = 0;
	/** header of the first frame, frames found by searching must agree with it */
	protected int firstHeader = 0;
	protected boolean closed = false;

	private byte[] headerBytes = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long length = reader.length();

		if (length >= ID3V1_SIZE)
		{
			byte[] tag = new byte[3];
			reader.seek(length - ID3V1_SIZE);
			if (readFully(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = ID3V1_SIZE;
		}

		// skip ID3v2 tags at the start
		long pos = 0;
		byte[] id3 = new byte[10];
		while (true)
		{
			reader.seek(pos);
			if (readFully(id3, 0, 10) != 10 || id3[0] != 'I' || id3[1] != 'D' || id3[2] != '3')
				break;
			long size = ((id3[6] & 0x7f) << 21) | ((id3[7] & 0x7f) << 14) | ((id3[8] & 0x7f) << 7) | (id3[9] & 0x7f);
			size += 10;
			if ((id3[5] & 0x10) != 0) // footer present
				size += 10;
			pos += size;
		}

		long first = findHeader(pos, length - tailSize, true);
		headerPos = (first >= 0) ? first : pos;
		reader.seek(headerPos);
	}

	private int readFully(byte[] buf, int off, int len)
	{
		int total = 0;
		while (total < len)
		{
			int n = reader.read(buf, off + total, len - total);
			if (n <= 0)
				break;
			total += n;
		}
		return total;
	}

	private int readHeaderAt(long pos)
	{
		reader.seek(pos);
		if (readFully(headerBytes, 0, 4) != 4)
			return 0;
		return ((headerBytes[0] & 0xff) << 24) | ((headerBytes[1] & 0xff) << 16) | ((headerBytes[2] & 0xff) << 8) | (headerBytes[3] & 0xff);
	}

	private boolean isFrameHeader(int word)
	{
		if (!Header.isValid(word))
			return false;
		if (firstHeader != 0 && (word & STREAM_MASK) != (firstHeader & STREAM_MASK))
			return false;
		return true;
	}

	private static int frameLength(int word)
	{
		Header h = new Header();
		h.set(word);
		return h.framesize + 4;
	}

	/**
	 * Position of the first frame header at or after pos (ending before end), -1 if none. When looking
	 * for the first frame of the stream the following frame must start with a matching header too.
	 */
	private long findHeader(long pos, long end, boolean checkNext)
	{
		byte[] block = new byte[SCAN_BLOCK + 3];
		while (pos + 4 <= end)
		{
			reader.seek(pos);
			int len = (int)Math.min(block.length, end - pos);
			int n = readFully(block, 0, len);
			if (n < 4)
				return -1;
			for (int i = 0; i + 4 <= n; i++)
			{
				if ((block[i] & 0xff) != 0xff)
					continue;
				int word = ((block[i] & 0xff) << 24) | ((block[i + 1] & 0xff) << 16) | ((block[i + 2] & 0xff) << 8) | (block[i + 3] & 0xff);
				if (!isFrameHeader(word))
					continue;
				long candidate = pos + i;
				if (checkNext)
				{
					long next = candidate + frameLength(word);
					if (next + 4 <= end)
					{
						int nextWord = readHeaderAt(next);
						reader.seek(pos + n);
						if (!Header.isValid(nextWord) || (nextWord & STREAM_MASK) != (word & STREAM_MASK))
							continue;
					}
				}
				return candidate;
			}
			pos += n - 3;
		}
		return -1;
	}

	/**
	 * Read the next frame: its header is returned and its body is left in frame_bytes (framesize bytes).
	 * Returns null at the end of the stream.
	 */
	public Header readFrame()
	{
		if (closed)
			return null;

		long end = reader.length() - tailSize;
		long pos = reader.getFilePointer();
		if (pos + 4 > end)
			return null;

		int word = readHeaderAt(pos);
		if (!isFrameHeader(word))
		{
			pos = findHeader(pos + 1, end, false);
			if (pos < 0)
				return null;
			word = readHeaderAt(pos);
		}

		header.set(word);
		int size = header.framesize;
		if (size > frame_bytes.length)
			frame_bytes = new byte[size];
		if (readFully(frame_bytes, 0, size) != size)
		{
			framesize = 0;
			return null;
		}
		framesize = size;

		if (pos == headerPos && firstHeader == 0)
		{
			firstHeader = word;
			header.parseVBR(frame_bytes, size);
		}

		return header;
	}

	/**
	 * Done with the current frame (its buffer is reused by the next readFrame).
	 */
	public void closeFrame()
	{
	}

	/**
	 * Go back to the first frame.
	 */
	public void rewind()
	{
		if (closed)
			return;
		reader.seek(headerPos);
	}

	/**
	 * File position of the first frame (after the ID3v2 tags).
	 */
	public long header_pos()
	{
		return headerPos;
	}

	/**
	 * Bytes after the last frame (ID3v1 tag).
	 */
	public int tail_size()
	{
		return tailSize;
	}

	/**
	 * Stop reading frames; the reader itself stays open (its owner closes it).
	 */
	public void close()
	{
		// Unlike jlayer, whose close also closes its source stream, this only marks the Bitstream
		// closed. After it, readFrame gives null and rewind does nothing.
		closed = true;
		framesize = 0;
	}
}
