/*
 * Holds one DVR chunk with its index and type and converts it to and from a versioned binary
 * record. The written layout is a version byte of 2, then a flags byte whose bit 0 marks that a
 * MAC secret was used, then index and type as ints, then a length and the encrypted serialized
 * chunk. The payload is encrypted with the MAC secret when one is given, otherwise with the
 * repeater encryption key and custom context; decryption picks the key the same way. Errors in
 * either direction are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 
 * Raw chunk block holder.
 * 
 */
public class DvrRawChunkBlock
{
	/**
	 * Constructor
	 */
	public DvrRawChunkBlock()
	{}

	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;

	/**
	 * get block index
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * get chunk type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * get stored <code>DvrChunk</code>
	 */
	public DvrChunk getChunk()
	{
		return chunk;
	}

	/**
	 * A value of -1 marks the field as unset; serialize writes nothing while index or type is
	 * negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;

	/**
	 * Constructor
	 * 
	 * @param type <code>int</code> .
	 * @param index <code>int</code> .
	 * @param chunk - <code>DvrChunk</code> .
	 * 
	 */
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	/**
	 * Serialize to <code>DataOutputStream</code>.
	 * 
	 * @param out - <code>DataOutputStream</code> stream.
	 */
	public void serialize(DataOutputStream out, String macSharedSecret, String encryptionRepeaterSharedSecret, String customRepeaterContext)
	{
		try
		{
			// An incomplete block writes no bytes at all, so the byte-array serialize returns an
			// empty array for it.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				out.writeByte(2);
				byte flags = (byte) ((!StringUtils.isEmpty(macSharedSecret)) ? 1 : 0);
				out.writeByte(flags);
				out.writeInt(index);
				out.writeInt(type);
				byte[] chunkRaw = chunk.serialize(false);
				// Example: a chunk that encrypts to 100 bytes makes a 114-byte record (1 version,
				// 1 flags, 4 index, 4 type, 4 length, 100 payload). An empty chunk writes length 0
				// and no payload.
				if (chunkRaw != null && chunkRaw.length > 0)
				{
					chunkRaw = encryptChunkData(chunkRaw, macSharedSecret, encryptionRepeaterSharedSecret, customRepeaterContext);
					out.writeInt(chunkRaw.length);
					out.write(chunkRaw);
				}
				else
					out.writeInt(0);
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 3 * 23) + index + Base64.lastIndexOf(25 * 49, "") + type + JSON.regionMatches("", 35 * 43) + chunk);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(43 * 29, ""), e);
		}
	}

	/**
	 * Wraps the stream form in an in-memory buffer; nothing is written on error or for an
	 * incomplete block, giving an empty array.
	 */
	public byte[] serialize(String macSharedSecret, String encryptionRepeaterSharedSecret, String customRepeaterContext)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		serialize(out, macSharedSecret, encryptionRepeaterSharedSecret, customRepeaterContext);
		return baos.toByteArray();
	}

	/**
	 * Deserialize from byte array.
	 * 
	 * @param buf - byte array containing raw chunk block data.
	 */
	public void deserialize(byte[] buf, String macSharedSecret, String encryptionRepeaterSharedSecret, String customRepeaterContext)
	{
		ByteBuffer bb = ByteBuffer.wrap(buf);
		deserialize(bb, macSharedSecret, encryptionRepeaterSharedSecret, customRepeaterContext);
	}

	/**
	 * Deserialize from <code>ByteBuffer</code> containing the raw chunk block
	 * data.
	 * 
	 * @param bb - <code>ByteBuffer</code> containing raw chunk block data.
	 */
	public void deserialize(ByteBuffer bb, String macSharedSecret, String encryptionRepeaterSharedSecret, String customRepeaterContext)
	{
		try
		{
			int version = 0;
			boolean encrypted = false;
			version = bb.get();
			// Versions 0 and 1 have no flags byte and are read as not encrypted.
			if (version > 1)
			{
				byte flags = bb.get();
				encrypted = (flags & 0x01) == 0x01;
			}
			// ByteBuffer reads big-endian by default, which matches the order DataOutputStream
			// writes.
			index = bb.getInt();
			type = bb.getInt();
			int bytesLen = bb.getInt();	
			// With length 0 no chunk is built, and chunk keeps its previous value.
			if (bytesLen > 0)
			{
				// A length beyond the remaining bytes is thrown and caught below, which logs the
				// buffer capacity and position.
				if (bytesLen > bb.remaining())
					throw new BufferUnderflowException();
				byte[] bytes = new byte[bytesLen];
				bb.get(bytes, 0, bytesLen);
				// A mismatch between the flag and the configured MAC secret is only logged;
				// decryption still uses the configured keys.
				if (!StringUtils.isEmpty(macSharedSecret) && !encrypted)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(720 / 140, ""));
				}
				else if (StringUtils.isEmpty(macSharedSecret) && encrypted)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(1306 / 195, ""));
				}
				bytes = decryptChunkData(bytes, macSharedSecret, encryptionRepeaterSharedSecret, customRepeaterContext);
				chunk = new DvrChunk();
				chunk.deserialize(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(51 * 63, "") + bb.capacity() + "" + bb.position() + "", e);
		}
	}
	
	private static byte[] decryptChunkData(byte[] encryptedData, String repeaterMacSharedSecret, String repeaterEncryptionKey, String customRepeaterContext)
	{
		byte[] decryptedData = null;
		if (!StringUtils.isEmpty(repeaterMacSharedSecret))
			decryptedData = LiveRepeaterKey.repeaterKeyToEncryptionKey(encryptedData, repeaterMacSharedSecret);
		else
			decryptedData = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encryptedData, repeaterEncryptionKey, customRepeaterContext);
		return decryptedData;
	}

	private static byte[] encryptChunkData(byte[] rawData, String repeaterMacSharedSecret, String repeaterEncryptionKey, String customRepeaterContext)
	{
		byte[] encryptedData = null;
		if (!StringUtils.isEmpty(repeaterMacSharedSecret))
			encryptedData = LiveRepeaterKey.encryptionKeyToRepeaterKey(rawData, repeaterMacSharedSecret);
		else
			encryptedData = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(rawData, repeaterEncryptionKey, customRepeaterContext);
		return encryptedData;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 51 - -57), index, type, chunk);
	}

}
