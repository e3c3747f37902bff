/*
 * Collects encryption results with add and, on flush, serializes each one into its own entry
 * fragment, adding to a running count and byte size; the key id, algorithm id and IV length are
 * stored alongside for the caller.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

// Sample encryption entries of a fragment: per sample its IV and, when used, its sub-sample ranges
// (2 byte count, then 2 byte clear and 4 byte encrypted sizes per entry). flush() turns the added samples into entry data.
public class PlayReadySampleData
{
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int ivLen = PlayReadyEncryptor.IV_SIZE;
	private List<PlayReadyEncryptionResult> pending = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int count = 0;
	private int size = 0;
	/**
	 * Set once any added result has sub-samples and never cleared, so after that every flushed
	 * entry carries a sub-sample table, with a count of 0 when the result has none.
	 */
	private boolean subSamples = false;

	/**
	 * Nothing is serialized here; because the flag is read at flush time, a result with
	 * sub-samples also gives tables to results added before it and still pending.
	 */
	public void add(PlayReadyEncryptionResult result)
	{
		if (result == null)
			return;
		pending.add(result);
		if (result.getSubSamples().size() > 0)
			subSamples = true;
	}

	public void flush()
	{
		for (PlayReadyEncryptionResult result : pending)
		{
			byte[] iv = result.getIV();
			int ivSize = iv == null ? 0 : iv.length;
			List<PlayReadySubSampleInfo> entries = result.getSubSamples();
			// Worked size: an 8 byte IV with 2 sub-samples gives 8 + 2 + 2*6 = 22 bytes; without
			// the table the entry is 8 bytes.
			int entrySize = ivSize + (subSamples ? 2 + (entries.size() * 6) : 0);
			byte[] entry = new byte[entrySize];
			int pos = 0;
			// A result with no IV contributes no IV bytes, so its entry may start directly with
			// the sub-sample count.
			if (iv != null)
			{
				System.arraycopy(iv, 0, entry, 0, ivSize);
				pos += ivSize;
			}
			if (subSamples)
			{
				entry[pos++] = (byte)((entries.size() >> 8) & 0xff);
				entry[pos++] = (byte)(entries.size() & 0xff);
				for (PlayReadySubSampleInfo subSample : entries)
				{
					// Only the low 16 bits of bytesClear are written, while bytesEncrypted takes
					// all 4 bytes, both big-endian.
					entry[pos++] = (byte)((subSample.bytesClear >> 8) & 0xff);
					entry[pos++] = (byte)(subSample.bytesClear & 0xff);
					entry[pos++] = (byte)((subSample.bytesEncrypted >> 24) & 0xff);
					entry[pos++] = (byte)((subSample.bytesEncrypted >> 16) & 0xff);
					entry[pos++] = (byte)((subSample.bytesEncrypted >> 8) & 0xff);
					entry[pos++] = (byte)(subSample.bytesEncrypted & 0xff);
				}
			}
			fragments.add(new PacketFragment(entry, 0, entry.length));
			size += entry.length;
			count++;
		}
		// Clearing the pending list keeps a later flush from serializing the same results again;
		// count, size and fragments keep growing across flushes.
		pending.clear();
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Returns the field itself, so changes made by the caller affect this object.
	 */
	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
}
