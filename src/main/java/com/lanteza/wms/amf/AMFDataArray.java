/*
 * Holds an ordered list of AMF values and reads and writes it as an AMF strict array. In AMF0 the
 * layout is a count and then the elements. In AMF3 it is a U29 header, an empty associative part,
 * and then the elements, with repeats written as back-references within one pass. Nulls are stored
 * as null items, and the typed getters return null or 0 instead of throwing when the index or type
 * does not match.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AMF strict (dense) array.
 */
public class AMFDataArray extends AMFData
{
	/**
	 * Never holds a Java null, because every add and set substitutes a null item.
	 */
	protected List<AMFData> array = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(byte data[])
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataArray(ByteBuffer inBuffer)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(inBuffer);
	}

	public AMFDataArray(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(inBuffer, contextDeserialize);
	}

	public Object getValue()
	{
		return this;
	}

	public int size()
	{
		return array.size();
	}

	/**
	 * An out-of-range index returns null rather than throwing; remove behaves the same way.
	 */
	public AMFData get(int idx)
	{
		if (idx < 0 || idx >= array.size())
			return null;
		return array.get(idx);
	}

	public AMFData remove(int idx)
	{
		if (idx < 0 || idx >= array.size())
			return null;
		return array.remove(idx);
	}

	public void clear()
	{
		array.clear();
	}

	public void add(AMFData data)
	{
		array.add(data == null ? AMFDataItem.createNull() : data);
	}

	/**
	 * This add and set follow List semantics and throw IndexOutOfBoundsException for a bad index,
	 * unlike get.
	 */
	public void add(int idx, AMFData data)
	{
		array.add(idx, data == null ? AMFDataItem.createNull() : data);
	}

	public void add(String data)
	{
		add(new AMFDataItem(data));
	}

	public void add(int data)
	{
		add(new AMFDataItem(data));
	}

	public void add(long data)
	{
		add(new AMFDataItem(data));
	}

	public void add(double data)
	{
		add(new AMFDataItem(data));
	}

	public void add(boolean data)
	{
		add(new AMFDataItem(data));
	}

	public void add(Date data)
	{
		add(new AMFDataItem(data));
	}

	public void set(int idx, AMFData data)
	{
		array.set(idx, data == null ? AMFDataItem.createNull() : data);
	}

	/**
	 * Returns null for null or undefined items and for non-item elements such as nested objects or
	 * arrays.
	 */
	public String getString(int idx)
	{
		AMFData data = get(idx);
		if (data instanceof AMFDataItem && !((AMFDataItem)data).isNull())
			return data.toString();
		return null;
	}

	/**
	 * Non-item elements give 0; string items are parsed through AMFDataItem.intValue.
	 */
	public int getInt(int idx)
	{
		AMFData data = get(idx);
		return (data instanceof AMFDataItem) ? ((AMFDataItem)data).intValue() : 0;
	}

	public AMFDataObj getObject(int idx)
	{
		AMFData data = get(idx);
		return (data instanceof AMFDataObj) ? (AMFDataObj)data : null;
	}

	public void deserialize(ByteBuffer inBuffer)
	{
		deserialize(inBuffer, AMFData.createContextDeserialize());
	}

	/**
	 * AMF0 body after the marker: u32 count then the values.
	 */
	public void deserialize(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			// The array registers itself before reading its children, so AMF0 reference markers
			// inside it can point back to it.
			contextDeserialize.addObject(this);
			// The count is a signed int, and the loop also stops at the end of the buffer. A
			// truncated array keeps what was read, and a negative count reads nothing.
			int count = inBuffer.getInt();
			for (int i = 0; i < count && inBuffer.hasRemaining(); i++)
				add(AMFData.deserializeInnerObject(inBuffer, contextDeserialize));
		}
		catch (Exception ex)
		{
			// Errors are logged, and whatever elements were decoded so far stay in the array.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: ", ex);
		}
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			// Elements are written from a copy of the list rather than from the live list.
			List<AMFData> items = new ArrayList<AMFData>(array);
			if (contextSerialize.isAMF0())
			{
				outStream.write(DATA_TYPE_ARRAY);
				outStream.writeInt(items.size());
				for (AMFData o : items)
					o.serialize(outStream, contextSerialize);
			}
			else
			{
				outStream.write(AMF3_TYPE_ARRAY);
				// The first occurrence in a pass is registered and returns -1. Later occurrences
				// are written as index << 1, so index 2 becomes the single byte 0x04.
				int objectRef = contextSerialize.getObjectReference(this);
				if (objectRef >= 0)
				{
					AMF3Utils.serializeInt(outStream, objectRef << 1);
					return;
				}
				// The header is count << 1 | 1, for example 7 for three elements. The 0x01 that
				// follows is the empty associative part that the AMF3 decoder checks for to choose
				// a dense array.
				AMF3Utils.serializeInt(outStream, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(outStream);
				for (AMFData o : items)
					o.serialize(outStream, contextSerialize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: ", e);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < array.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(String.valueOf(array.get(i)));
		}
		sb.append("]");
		return sb.toString();
	}
}
