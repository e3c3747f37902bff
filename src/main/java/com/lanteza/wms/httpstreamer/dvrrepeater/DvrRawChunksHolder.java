/*
 * Bundles a list of DvrRawChunkBlock records into one binary message and reads it back. The
 * message is a version byte of 2, a flags byte, the custom repeater context as a short length plus
 * its bytes, a block count, and then each block as a length-prefixed record from the block's own
 * serialize. On reading, the context taken from the message is passed down to each block for
 * decryption. List access is synchronized on the holder, and errors are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Raw chunk holder item. Holds a list of <code>DvrRawChunkBlock</code> items.
 * 
 */
public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;

	/**
	 * getBlockList hands out this list itself, so callers share it and see later additions.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	/**
	 * <code>DvrRawChunksHolder</code> constructor.
	 */
	public DvrRawChunksHolder()
	{}

	/**
	 * Add to list of <code>DvrRawChunkBlock</code> items.
	 * 
	 * @param chunk - <code>DvrRawChunkBlock</code> item.
	 */
	public synchronized void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}

	/**
	 * list of <code>DvrRawChunkBlock</code> items.
	 */
	public synchronized List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Set list of <code>DvrRawChunkBlock</code> item list.
	 * 
	 * @param blockList <code>List</code> of <code>DvrRawChunkBlock</code>
	 *        items.
	 */
	public synchronized void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}

	/**
	 * get number of <code>DvrRawChunkBlock</code>.
	 */
	public synchronized int getNumberChunks()
	{
		// setBlockList can store null, which counts as zero chunks and serializes as an empty
		// holder.
		if (blockList == null)
			return 0;
		else
			return blockList.size();
	}

	/**
	 * Serialize holder
	 * 
	 * @param out <code>DataOutputStream</code> .
	 */
	public synchronized void serialize(DataOutputStream out, String macSharedSecret, String encryptionRepeaterSharedSecret, String customRepeaterContext)
	{
		try
		{
			byte flags = (byte) ((!StringUtils.isEmpty(macSharedSecret)) ? 1 : 0);
			if (blockList != null && !blockList.isEmpty())
			{
				out.writeByte(2);
				out.writeByte(flags);
				if (StringUtils.isEmpty(customRepeaterContext))
					out.writeShort(0);
				else
				{
					// writeShort plus writeBytes produce the layout readUTF reads back as long as
					// each character is ASCII, because writeBytes keeps only the low byte of each
					// char.
					out.writeShort(customRepeaterContext.length());
					out.writeBytes(customRepeaterContext);
				}
				// Example: two 114-byte blocks with no context give 1 + 1 + 2 + 4 + 2 × (4 + 114)
				// = 244 bytes.
				out.writeInt(blockList.size());

				for (DvrRawChunkBlock block : blockList)
				{
					byte[] blockRaw = block.serialize(macSharedSecret, encryptionRepeaterSharedSecret, customRepeaterContext);
					// A block that wrote nothing, such as one with a negative index, is stored as
					// length 0 and skipped on reading, so the count can exceed the blocks read
					// back.
					if (blockRaw != null && blockRaw.length > 0)
					{
						out.writeInt(blockRaw.length);
						out.write(blockRaw);
					}
					else
						out.writeInt(0);
				}
			}
			else
			{
				out.writeByte(2);
				out.writeByte(flags);
				// An empty writeUTF is the short 0, the same as an empty context in the branch
				// above, so both forms are read the same way.
				out.writeUTF("");
				out.writeInt(0);
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(57 * 39, "") + blockList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -17 - -54), e);
		}
	}

	public byte[] serialize(String macSharedSecret, String encryptionRepeaterSharedSecret, String customRepeaterContext)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		serialize(out, macSharedSecret, encryptionRepeaterSharedSecret, customRepeaterContext);
		return baos.toByteArray();
	}

	/**
	 * 
	 * Deserialize <code>DvrRawChunksHolder</code> from serialized byte array.
	 * 
	 * @param buf byte array of stored serialized <code>DvrRawChunksHolder</code>
	 *        .
	 * 
	 */
	public void deserialize(byte[] buf, String macSharedSecret, String encryptionRepeaterSharedSecret)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);
		deserialize(dis, macSharedSecret, encryptionRepeaterSharedSecret);
	}

	/**
	 * 
	 * Deserialize <code>DvrRawChunksHolder</code> from serialized
	 * <code>DataInputStream</code>.
	 * 
	 * @param dis <code>DataInputStream</code> containing serialized
	 *        <code>DvrRawChunksHolder</code>
	 */
	public void deserialize(DataInputStream dis, String macSharedSecret, String encryptionRepeaterSharedSecret)
	{
		try
		{
			String customRepeaterContext = null;
			boolean encrypted = false;
			int version = 0;
			version = dis.readByte();
			// Versions 0 and 1 carry no flags or context. An empty context read here is turned
			// into null.
			if (version > 1)
			{
				byte flags = dis.readByte();
				encrypted = (flags & 0x01) == 0x01;
				customRepeaterContext = dis.readUTF();
				if (customRepeaterContext != null && customRepeaterContext.length() <= 0)
					customRepeaterContext = null;
			}
			int listSz = dis.readInt();
			if (listSz > 0)
			{
				for (int i = 0; i < listSz; i++)
				{
					int bytesLen = dis.readInt();
					if (bytesLen > 0)
					{
						// For a ByteArrayInputStream, available is the exact count of unread
						// bytes, so a truncated message stops here and is logged below. Blocks
						// read before that point stay in the list.
						if (bytesLen > dis.available())
							throw new EOFException();
						byte[] bytes = new byte[bytesLen];
						dis.read(bytes);
						DvrRawChunkBlock item = new DvrRawChunkBlock();
						item.deserialize(bytes, macSharedSecret, encryptionRepeaterSharedSecret, customRepeaterContext);
						// Appends to the current list, so deserializing into a holder that already
						// has blocks keeps the old ones.
						addChunk(item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 27 + 125) + dis + "", e);
		}
	}
}
