package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialize pass: current and target encoding and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	/**
	 * objectEncoding changes during a pass when an AMF3 switch is written. targetEncoding keeps
	 * the encoding the pass was created with.
	 */
	private int targetEncoding = AMFData.OBJECT_ENCODING_AMF0;
	/**
	 * Identity map. Equal but distinct objects get separate entries, and only the same instance
	 * becomes a reference.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize()
	{
	}

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == AMFData.OBJECT_ENCODING_AMF0;
	}

	/**
	 * Index of an object already written in this pass, or -1 after registering it as new.
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer idx = objects.get(obj);
		if (idx != null)
			return idx.intValue();
		// The index is the table size before insertion, so indices run 0, 1, 2... in write order,
		// matching the reader's list.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	/**
	 * Write an AMF3 string (U29S + UTF-8) using the string reference table.
	 */
	public void writeString(DataOutputStream outStream, String str) throws IOException
	{
		// Empty strings are never added to the table, so they never take up an index.
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(outStream);
			return;
		}
		Integer idx = strings.get(str);
		// Reference form is index << 1 with low bit 0. Example: index 3 is written as 6.
		if (idx != null)
		{
			AMF3Utils.serializeInt(outStream, idx.intValue() << 1);
			return;
		}
		strings.put(str, new Integer(strings.size()));
		byte[] buf = AMFData.toUTF8(str);
		// The inline form uses the UTF-8 byte length, not the char count. Example: "é" is 2 bytes,
		// written as 5.
		AMF3Utils.serializeInt(outStream, (buf.length << 1) | 0x01);
		outStream.write(buf);
	}
}
