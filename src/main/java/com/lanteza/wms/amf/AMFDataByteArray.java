/*
 * Wraps raw bytes as an AMF3 ByteArray. Since AMF0 cannot carry it, writing in AMF0 emits the
 * switch marker, writes this value as AMF3, and then returns the context to AMF0.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * AMF3 ByteArray value.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = null;

	public AMFDataByteArray()
	{
		type = DATA_TYPE_BYTEARRAY;
		data = new byte[0];
	}

	public AMFDataByteArray(byte[] data)
	{
		type = DATA_TYPE_BYTEARRAY;
		// A null array becomes an empty one, but setData stores null as given, which is why size
		// and serialize check for null.
		this.data = data == null ? new byte[0] : data;
	}

	public Object getValue()
	{
		return data;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int size()
	{
		return data == null ? 0 : data.length;
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				// AMF0 has no byte array: switch to AMF3 for this value
				outStream.write(DATA_TYPE_AMF3_SWITCH);
				// The recursive call sees AMF3 and writes the ByteArray marker. Restoring AMF0
				// keeps the sibling values that follow in AMF0.
				contextSerialize.setObjectEncoding(OBJECT_ENCODING_AMF3);
				serialize(outStream, contextSerialize);
				contextSerialize.setObjectEncoding(OBJECT_ENCODING_AMF0);
				return;
			}
			outStream.write(AMF3_TYPE_BYTEARRAY);
			// A repeated instance in the same pass is written as a reference, index << 1, with no
			// bytes after it.
			int objectRef = contextSerialize.getObjectReference(this);
			if (objectRef >= 0)
			{
				AMF3Utils.serializeInt(outStream, objectRef << 1);
				return;
			}
			// The header is length << 1 | 1, so 5 bytes gives 11, the single byte 0x0B, followed
			// by the raw bytes.
			AMF3Utils.serializeInt(outStream, (size() << 1) | 0x01);
			if (data != null)
				outStream.write(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: ", e);
		}
	}

	public String toString()
	{
		return "ByteArray[" + size() + "]";
	}
}
