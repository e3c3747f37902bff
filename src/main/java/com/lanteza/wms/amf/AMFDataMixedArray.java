/*
 * Reads and writes a keyed array whose entries live in the inherited members map, with the
 * inherited order list keeping key order. In AMF0 the data is a count followed by name/value pairs
 * and an end marker. In AMF3 it is a header holding the dense length, then named pairs ending in
 * an empty name, then the dense values, which get keys "0", "1" and so on. The instance registers
 * itself in the deserialization context before its members are read.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{

	public AMFDataMixedArray()
	{
		type = 8;
	}

	public AMFDataMixedArray(byte data[])
	{
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte data[], int offset, int size)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(data, offset, size));
	}

	public AMFDataMixedArray(ByteBuffer inBuffer)
	{
		type = 8;
		deserialize(inBuffer);
	}

	public AMFDataMixedArray(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		type = 8;
		deserialize(inBuffer, contextDeserialize);
	}

	public void deserialize(ByteBuffer inBuffer)
	{
		deserialize(inBuffer, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			if (contextDeserialize.isAMF0())
			{
				contextDeserialize.addObject(this);
				// The count is read only to move past it; the entries actually stored come from
				// the pairs themselves.
				inBuffer.getInt(); // right now we're not using the count info.
				int nChar = 0;
				// Three bytes is the smallest pair or terminator: a two-byte name length plus at
				// least one more byte.
				while (inBuffer.remaining() >= 3) // short + endmarker, or 0x0000 0x09
				{
					nChar = BufferUtils.getUnsignedShort(inBuffer);
					// A zero length ends the loop only if isObjEnd confirms it; otherwise the
					// entry gets an empty-string key.
					if (nChar == 0)
						if (isObjEnd(inBuffer, contextDeserialize))
							break;
					String key = null;
					if (nChar > 0)
					{
						byte nameBuffer[] = new byte[nChar];
						inBuffer.get(nameBuffer);

						key = new String(nameBuffer, JSON.regionMatches("", -15 - 49));
					}
					else
					{
						key = new String();
					}
					AMFData o = AMFData.deserializeInnerObject(inBuffer, contextDeserialize);
					if (o != null)
					{
						members.put(key, o);
						order.add(key);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.regionMatches("", 41 + 6));
				}
			}
			else
			{
				int objref = -1;
				// The caller may already have read the header and stashed it in the context as int
				// data; otherwise it is read here.
				if (contextDeserialize.isIntData())
				{
					objref = contextDeserialize.clearIntData();
				}
				else
				{
					objref = AMF3Utils.deserializeInt(inBuffer);
				}
				
				// references to earlier objects are not supported here
				boolean isRef = ((objref & 0x01) == 0);
				// A cleared low bit marks a reference; it is logged, but parsing continues as if
				// the array were inline.
				if (isRef)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.lastIndexOf(33 * 23, ""));
				// The remaining bits give the dense length: a header of 5 has its low bit set and
				// yields refId 2, so two dense values follow the named pairs.
				int refId = objref >> 1;

							
				contextDeserialize.addObject(this);

				while (true)
				{
					String idx = AMF3Utils.deserializeString(inBuffer, contextDeserialize);
					if (idx.length() == 0)
						break;
					AMFData o = AMFData.deserializeInnerObject(inBuffer, contextDeserialize);
					if (o != null)
					{
						members.put(idx, o);
						// Removing the key before adding it moves a repeated key to the end
						// instead of listing it twice.
						order.remove(idx);
						order.add(idx);
					}
				}

				for (int idx = 0; idx < refId; idx++)
				{
					AMFData o = AMFData.deserializeInnerObject(inBuffer, contextDeserialize);
					if (o != null)
					{
						String key = new String(""+idx);
						members.put(key, o);
						order.remove(key);
						// Each dense key is placed at its own index in the order, so "0" and "1"
						// come before the named keys read earlier.
						order.add(idx, key);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf(21 * 49, "")+inBuffer.capacity()+""+inBuffer.position()+JSON.regionMatches("", 27 * 5), ex);
		}
	}
	
	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0));
	}

	public void serialize(DataOutputStream outStream, int objectEncoding)
	{
		serialize(outStream, AMFData.createContextSerialize(objectEncoding));
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				outStream.write(8);
				boolean hasIndex = false;
				// The length written is the largest numeric key plus one, or 0 when no key is
				// numeric; keys "0", "3" and "name" give 4.
				int maxIndex = 0;
				Iterator it = order.iterator();
				while (it.hasNext())
				{
					String key = (String)it.next();
					try
					{
						int idx = Integer.parseInt(key);
						if (idx > maxIndex)
							maxIndex = idx;
						hasIndex = true;
					}
					catch (Exception e)
					{
						// non-numeric keys don't count toward the array length
					}
				}
				if (hasIndex)
					maxIndex++;
				outStream.writeInt(maxIndex);
				it = order.iterator();
				while (it.hasNext())
				{
					String key = (String)it.next();
					// writeUTF puts a two-byte length before each name, the same layout that
					// deserialize reads back.
					outStream.writeUTF(key);
					AMFData o = members.get(key);
					o.serialize(outStream, contextSerialize);
				}
				// object end marker
				outStream.writeShort(0);
				outStream.write(9);
			}
			else
			{
				outStream.write(9);

				// If the context has already seen this instance, its index is shifted left,
				// leaving the low bit 0 to mark a reference.
				int objectRef = contextSerialize.getObjectReference(this);
				if (objectRef >= 0)
				{
					objectRef = objectRef << 1;
					AMF3Utils.serializeInt(outStream, objectRef);
				}
				else
				{
					int len = order.size();
					int elementCount = 0;
					List tmpOrder = new ArrayList(order); // work around for concurrent modification exception
					// Counts the keys "0", "1", and so on that are present without a gap, removing
					// them from the copy. For the order "0", "1", "x", "3", counting stops at "2",
					// giving elementCount 2 and header 5, and "x" and "3" are written as named
					// pairs.
					for (int i = 0; i < len; i++)
					{
						String key = ""+i;
						if (tmpOrder.contains(key))
						{
							tmpOrder.remove(key);
							elementCount++;
						}
						else
						{
							break;
						}
					}
					AMF3Utils.serializeInt(outStream, (elementCount << 1) | 0x01); // ref=1
					// write out the sparse elements
					Iterator it = tmpOrder.iterator();
					while (it.hasNext())
					{
						String key = (String)it.next();
						contextSerialize.writeString(outStream, key);
						AMFData o = members.get(key);
						o.serialize(outStream, contextSerialize);
					}
					// now write 0 length string element
					AMF3Utils.serializeZeroLengthString(outStream);
					// now write the dense array elements
					for (int i = 0; i < elementCount; i++)
					{
						String key = ""+i;
						AMFData o = members.get(key);
						o.serialize(outStream, contextSerialize);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.regionMatches("", 33 + 4), e);
		}
	}
	
	/**
	 * Joins entries with a separator; type codes 2, 11, 15 and 34 use a different key/value join
	 * from the other types.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 585 / 166));
		int cnt = 0;
		Iterator it = order.iterator();
		while (it.hasNext())
		{
			String key = (String)it.next();
			AMFData o = members.get(key);
			if (cnt > 0)
				sb.append(Base64.lastIndexOf(878 / 146, ""));
			switch (o.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:  
					sb.append(key+JSON.regionMatches("", 403 / 94)+o.toString()+"");
					break;
				default:
					sb.append(key+JSON.regionMatches("", 96 - 14)+o.toString());
					break;
			}
			cnt++;
		}
		sb.append("");
		return sb.toString();
	}
}
