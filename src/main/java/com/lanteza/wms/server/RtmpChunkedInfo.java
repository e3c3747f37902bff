package com.lanteza.wms.server;

import org.apache.mina.common.ByteBuffer;

/**
 * Tracks an HTTP request body sent with chunked transfer encoding.
 */
public class RtmpChunkedInfo
{
	public static final int RESULT_DONE = 0;
	public static final int RESULT_NEED_DATA = 2;
	public static final int RESULT_ERROR = 3;

	private int bodyLength = 0;
	private int chunkCount = 0;

	public RtmpChunkedInfo()
	{
	}

	/**
	 * Scans the chunked body that starts at offset in the buffer (the buffer's content is not consumed).
	 * @return RESULT_DONE when the last chunk (size 0) and its trailer are complete, RESULT_NEED_DATA when more bytes
	 * are needed, RESULT_ERROR when a chunk size line cannot be read
	 */
	public int processBytes(ByteBuffer in, int offset)
	{
		// Each call scans from offset again, so a partly received body is rescanned when more
		// bytes arrive. bodyLength and chunkCount change only on RESULT_DONE.
		int limit = in.limit();
		int pos = offset;
		int length = 0;
		int count = 0;
		while (true)
		{
			// chunk size line
			int lineEnd = findLineEnd(in, pos, limit);
			if (lineEnd < 0)
				return RESULT_NEED_DATA;
			String line = readLine(in, pos, lineEnd);
			// Chunk extensions after ';' are ignored.
			int ext = line.indexOf(';');
			if (ext >= 0)
				line = line.substring(0, ext);
			line = line.trim();
			int chunkSize;
			try
			{
				// The size is hex: "1a" is 26 bytes.
				chunkSize = Integer.parseInt(line, 16);
			}
			catch (NumberFormatException e)
			{
				return RESULT_ERROR;
			}
			// Skips the CR LF that ends the size line.
			pos = lineEnd + 2;

			if (chunkSize == 0)
			{
				// trailer lines until an empty line
				while (true)
				{
					int trailerEnd = findLineEnd(in, pos, limit);
					if (trailerEnd < 0)
						return RESULT_NEED_DATA;
					// An empty line ends the trailer.
					boolean empty = trailerEnd == pos;
					pos = trailerEnd + 2;
					if (empty)
						break;
				}
				bodyLength = length;
				chunkCount = count;
				return RESULT_DONE;
			}

			// parseInt with radix 16 accepts a leading minus sign, so "-1" gives -1 and lands
			// here.
			if (chunkSize < 0)
				return RESULT_ERROR;
			// The chunk data and its CR LF must both be buffered. Long arithmetic keeps a huge
			// size from wrapping below limit. Example: pos 10 and size 26 need a limit of at least
			// 38.
			if ((long)pos + chunkSize + 2 > limit)
				return RESULT_NEED_DATA;
			pos += chunkSize + 2;
			length += chunkSize;
			count++;
		}
	}

	private static int findLineEnd(ByteBuffer in, int pos, int limit)
	{
		// Stopping at i+1 < limit keeps the read of the LF inside the buffer.
		for(int i=pos;i+1<limit;i++)
		{
			if (in.get(i) == '\r' && in.get(i + 1) == '\n')
				return i;
		}
		return -1;
	}

	private static String readLine(ByteBuffer in, int start, int end)
	{
		StringBuffer ret = new StringBuffer();
		for(int i=start;i<end;i++)
			ret.append((char)(in.get(i) & 0xFF));
		return ret.toString();
	}

	public int getBodyLength()
	{
		return bodyLength;
	}

	public int getChunkCount()
	{
		return chunkCount;
	}
}
