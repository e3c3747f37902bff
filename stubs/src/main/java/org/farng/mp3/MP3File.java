// Small stand-in for the library type org.farng.mp3.MP3File (jid3lib): only the members called by the project, own code written from its callers.
// The tags are read by jid3lib's own ID3v1/ID3v2 classes from a temporary file holding just the tag bytes of the reader.
package org.farng.mp3;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.farng.mp3.id3.AbstractID3v2;
import org.farng.mp3.id3.ID3v1;
import org.farng.mp3.id3.ID3v1_1;
import org.farng.mp3.id3.ID3v2_2;
import org.farng.mp3.id3.ID3v2_3;
import org.farng.mp3.id3.ID3v2_4;

import com.lanteza.io.IRandomAccessReader;

/**
 * ID3v1 and ID3v2 tags of an MP3 source read through an IRandomAccessReader.
 */
public class MP3File
{
	private static final int ID3V1_SIZE = 128;
	private static final int COPY_BLOCK = 65536;

	private AbstractID3v2 id3v2tag = null;
	private ID3v1 id3v1tag = null;

	/**
	 * Reads the tags of the opened reader. The reader is only read (writeable is accepted for the
	 * library's signature, tags are never written back); its position is left where the tags end.
	 */
	public MP3File(IRandomAccessReader reader, boolean writeable)
		throws IOException, TagException
	{
		long length = reader.length();

		long id3v2Size = 0;
		byte[] head = new byte[10];
		reader.seek(0);
		if (readFully(reader, head, 0, 10) == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3')
		{
			id3v2Size = ((head[6] & 0x7f) << 21) | ((head[7] & 0x7f) << 14) | ((head[8] & 0x7f) << 7) | (head[9] & 0x7f);
			id3v2Size += 10;
			if ((head[5] & 0x10) != 0) // footer present
				id3v2Size += 10;
			if (id3v2Size > length)
				id3v2Size = length;
		}

		byte[] id3v1 = null;
		if (length - id3v2Size >= ID3V1_SIZE)
		{
			id3v1 = new byte[ID3V1_SIZE];
			reader.seek(length - ID3V1_SIZE);
			if (readFully(reader, id3v1, 0, ID3V1_SIZE) != ID3V1_SIZE || id3v1[0] != 'T' || id3v1[1] != 'A' || id3v1[2] != 'G')
				id3v1 = null;
		}

		if (id3v2Size == 0 && id3v1 == null)
			return;

		// the tag classes read from a RandomAccessFile: ID3v2 at the start, ID3v1 in the last 128 bytes
		File tempFile = File.createTempFile("mp3tags", ".tmp");
		RandomAccessFile file = null;
		try
		{
			file = new RandomAccessFile(tempFile, "rw");
			if (id3v2Size > 0)
			{
				byte[] buffer = new byte[(int)Math.min(COPY_BLOCK, id3v2Size)];
				reader.seek(0);
				long remaining = id3v2Size;
				while (remaining > 0)
				{
					int n = reader.read(buffer, 0, (int)Math.min(buffer.length, remaining));
					if (n <= 0)
						break;
					file.write(buffer, 0, n);
					remaining -= n;
				}
			}
			if (id3v1 != null)
				file.write(id3v1);

			if (id3v2Size > 0)
			{
				try
				{
					id3v2tag = new ID3v2_4(file);
				}
				catch (TagNotFoundException e)
				{
				}
				if (id3v2tag == null)
				{
					try
					{
						id3v2tag = new ID3v2_3(file);
					}
					catch (TagNotFoundException e)
					{
					}
				}
				if (id3v2tag == null)
				{
					try
					{
						id3v2tag = new ID3v2_2(file);
					}
					catch (TagNotFoundException e)
					{
					}
				}
			}

			if (id3v1 != null)
			{
				try
				{
					id3v1tag = new ID3v1_1(file);
				}
				catch (TagNotFoundException e)
				{
				}
				if (id3v1tag == null)
				{
					try
					{
						id3v1tag = new ID3v1(file);
					}
					catch (TagNotFoundException e)
					{
					}
				}
			}
		}
		finally
		{
			if (file != null)
				file.close();
			tempFile.delete();
		}
	}

	private static int readFully(IRandomAccessReader reader, byte[] buf, int off, int len)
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

	public boolean hasID3v2Tag()
	{
		return id3v2tag != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1tag != null;
	}

	public ID3v1 getID3v1Tag()
	{
		return id3v1tag;
	}
}
