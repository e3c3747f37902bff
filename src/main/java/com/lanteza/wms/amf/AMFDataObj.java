/*
 * Holds named AMF values in insertion order and converts them to and from AMF0 and AMF3 byte
 * streams. The members map holds the values, and the order list holds each key once in the order
 * it was first put; every mutator updates both so they stay in step. The typed getters read
 * AMFDataItem entries and return 0, false or null for missing or non-item values. Deserialization
 * registers this object with the context before reading members, and serialization writes the keys
 * in order-list order.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AMF object: ordered map of named values.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Values by key. put stores a null value as an AMF null item, so get returns null only for a
	 * key that is absent.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Keys in first-insertion order, each listed once. Putting an existing key again replaces its
	 * value without moving it. Index access, toString and serialization follow this order.
	 */
	protected List<String> order = new ArrayList<String>();
	/**
	 * Class name of a typed object; null means anonymous. An empty AMF3 class name is turned into
	 * null when read.
	 */
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte data[])
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(byte data[], int offset, int size)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data, offset, size));
	}

	public AMFDataObj(ByteBuffer inBuffer)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(inBuffer);
	}

	public AMFDataObj(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(inBuffer, contextDeserialize);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public Object getValue()
	{
		return this;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		// Returns a copy, so callers cannot bring order out of step with members.
		return new ArrayList<String>(order);
	}

	public String getKey(int idx)
	{
		// An out-of-range index yields null rather than an exception; get(int) relies on this.
		if (idx < 0 || idx >= order.size())
			return null;
		return order.get(idx);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int idx)
	{
		String key = getKey(idx);
		return key == null ? null : members.get(key);
	}

	public AMFData remove(String key)
	{
		// Keys are unique in order, so removing the first match removes the only entry. An absent
		// key leaves both collections unchanged and returns null.
		order.remove(key);
		return members.remove(key);
	}

	public void clear()
	{
		order.clear();
		members.clear();
	}

	public void put(String key, AMFData data)
	{
		// Only new keys are appended, so a repeated key keeps its original position.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, data == null ? AMFDataItem.createNull() : data);
	}

	public void put(String key, String data)
	{
		put(key, new AMFDataItem(data));
	}

	public void put(String key, int data)
	{
		put(key, new AMFDataItem(data));
	}

	public void put(String key, long data)
	{
		put(key, new AMFDataItem(data));
	}

	public void put(String key, double data)
	{
		put(key, new AMFDataItem(data));
	}

	public void put(String key, boolean data)
	{
		put(key, new AMFDataItem(data));
	}

	public void put(String key, Date data)
	{
		put(key, new AMFDataItem(data));
	}

	public int getType(String key)
	{
		AMFData data = get(key);
		// -1 marks an absent key.
		return data == null ? -1 : data.getType();
	}

	private AMFDataItem getItem(String key)
	{
		AMFData data = get(key);
		if (data instanceof AMFDataItem)
			return (AMFDataItem)data;
		return null;
	}

	public String getString(String key)
	{
		AMFDataItem item = getItem(key);
		// An AMF null item reads as null instead of its string form.
		if (item == null || item.isNull())
			return null;
		return item.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		// This getter and the ones below return a default (0, false or null) when the key is
		// absent or its value is an object or array rather than an item.
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.doubleValue();
	}

	public float getFloat(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0 : item.floatValue();
	}

	public boolean getBoolean(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? false : item.booleanValue();
	}

	public Date getDate(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? null : item.dateValue();
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = get(key);
		if (data instanceof AMFDataObj)
			return (AMFDataObj)data;
		return null;
	}

	public AMFDataArray getArray(String key)
	{
		AMFData data = get(key);
		if (data instanceof AMFDataArray)
			return (AMFDataArray)data;
		return null;
	}

	/**
	 * Called after a zero length key: true (and the marker consumed) if the object end marker follows.
	 */
	protected boolean isObjEnd(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		// Peeks with an absolute get so the position moves only when the end marker is there.
		// Otherwise the zero-length key is read as an empty-named member.
		if (inBuffer.hasRemaining() && inBuffer.get(inBuffer.position()) == DATA_TYPE_OBJECT_END)
		{
			inBuffer.get();
			return true;
		}
		return false;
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
				// Each pass needs at least a 2-byte key length plus one byte for the end marker or
				// value type. With fewer bytes left, the loop ends without seeing an end marker.
				while (inBuffer.remaining() >= 3)
				{
					// The mask reads the length unsigned: bytes 0x80 0x00 give 32768, not -32768.
					int nChar = inBuffer.getShort() & 0xffff;
					if (nChar == 0 && isObjEnd(inBuffer, contextDeserialize))
						break;
					String key = readUTF8(inBuffer, nChar);
					AMFData o = AMFData.deserializeInnerObject(inBuffer, contextDeserialize);
					// A value that cannot be decoded is logged, its key is skipped, and reading
					// continues with the next pair.
					if (o != null)
						put(key, o);
					else
						WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: unknown value for key: " + key);
				}
			}
			else
			{
				// When the context reports an integer already read, that value is used as the
				// header instead of reading one from the buffer.
				int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(inBuffer);
				// Low bit 0 marks a reference: header 6 refers to object index 3. The referenced
				// object's keys and class name are copied into this object, and the values
				// themselves are shared.
				if ((header & 0x01) == 0)
				{
					AMFData ref = contextDeserialize.getObject(header >> 1);
					if (ref instanceof AMFDataObj)
					{
						AMFDataObj refObj = (AMFDataObj)ref;
						for (String key : refObj.order)
							put(key, refObj.members.get(key));
						className = refObj.className;
					}
					// A reference has no body, so nothing more is read.
					return;
				}
				readAMF3Body(header, inBuffer, contextDeserialize);
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and swallowed, leaving the members read so far in place.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: ", ex);
		}
	}

	/**
	 * AMF3 object after the marker: header, traits, sealed then dynamic members.
	 */
	public static AMFData deserializeAMF3Object(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		int header = AMF3Utils.deserializeInt(inBuffer);
		// Same reference rule, but here the referenced object itself is returned rather than
		// copied.
		if ((header & 0x01) == 0)
			return contextDeserialize.getObject(header >> 1);
		AMFDataObj obj = new AMFDataObj();
		obj.readAMF3Body(header, inBuffer, contextDeserialize);
		return obj;
	}

	private void readAMF3Body(int header, ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		Object[] traits = null;
		// Bit 1 clear means the traits are a reference at index header>>2. Bit 1 set means inline
		// traits: bit 2 is externalizable, bit 3 is dynamic, and header>>4 is the sealed count.
		// For example, 0x0b (binary 1011) is inline, dynamic, with 0 sealed members.
		if ((header & 0x02) == 0)
		{
			traits = contextDeserialize.getTraits(header >> 2);
		}
		else
		{
			boolean externalizable = ((header & 0x04) != 0);
			boolean dynamic = ((header & 0x08) != 0);
			int count = header >> 4;
			String name = AMF3Utils.deserializeString(inBuffer, contextDeserialize);
			String[] sealed = new String[count];
			for (int i = 0; i < count; i++)
				sealed[i] = AMF3Utils.deserializeString(inBuffer, contextDeserialize);
			// Traits layout: name, dynamic flag, sealed names, externalizable flag. The reads
			// below index it by these positions.
			traits = new Object[] {name, Boolean.valueOf(dynamic), sealed, Boolean.valueOf(externalizable)};
			contextDeserialize.addTraits(traits);
		}
		// Registered before its members are read, so a nested reference back to this object can
		// resolve to it.
		contextDeserialize.addObject(this);
		if (traits == null)
			return;
		className = (String)traits[0];
		if (className != null && className.length() == 0)
			className = null;
		// An externalizable body is not read; the buffer is left at its start.
		if (traits.length > 3 && ((Boolean)traits[3]).booleanValue())
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable objects not supported: " + className);
			return;
		}
		String[] sealed = (String[])traits[2];
		// Sealed values arrive in trait order with no keys in the stream. An undecodable value is
		// dropped but still uses up its slot.
		for (int i = 0; i < sealed.length; i++)
		{
			AMFData o = AMFData.deserializeInnerObject(inBuffer, contextDeserialize);
			if (o != null)
				put(sealed[i], o);
		}
		if (((Boolean)traits[1]).booleanValue())
		{
			// Dynamic members are name/value pairs that end at an empty name.
			while (inBuffer.hasRemaining())
			{
				String key = AMF3Utils.deserializeString(inBuffer, contextDeserialize);
				if (key.length() == 0)
					break;
				AMFData o = AMFData.deserializeInnerObject(inBuffer, contextDeserialize);
				if (o != null)
					put(key, o);
			}
		}
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				// A class name switches to the typed-object marker followed by the name. In either
				// case members follow as key/value pairs, ending with an empty key and the end
				// marker.
				if (className != null)
				{
					outStream.write(DATA_TYPE_TYPED_OBJECT);
					writeAMF0Key(outStream, className);
				}
				else
					outStream.write(DATA_TYPE_OBJECT);
				Iterator<String> it = new ArrayList<String>(order).iterator();
				while (it.hasNext())
				{
					String key = it.next();
					AMFData o = members.get(key);
					// Keys without a stored value are left out of the output.
					if (o == null)
						continue;
					writeAMF0Key(outStream, key);
					o.serialize(outStream, contextSerialize);
				}
				outStream.writeShort(0);
				outStream.write(DATA_TYPE_OBJECT_END);
			}
			else
			{
				outStream.write(AMF3_TYPE_OBJECT);
				int objectRef = contextSerialize.getObjectReference(this);
				// An object already written in this context is sent only as its index shifted
				// left, with low bit 0; for example, index 2 is written as 4.
				if (objectRef >= 0)
				{
					AMF3Utils.serializeInt(outStream, objectRef << 1);
					return;
				}
				// inline object, inline traits, dynamic, no sealed members
				AMF3Utils.serializeInt(outStream, 0x0b);
				// An empty string stands for an anonymous class.
				contextSerialize.writeString(outStream, className == null ? "" : className);
				Iterator<String> it = new ArrayList<String>(order).iterator();
				while (it.hasNext())
				{
					String key = it.next();
					AMFData o = members.get(key);
					// An empty key would end the dynamic member list on read, so it is not
					// written.
					if (o == null || key.length() == 0)
						continue;
					contextSerialize.writeString(outStream, key);
					o.serialize(outStream, contextSerialize);
				}
				AMF3Utils.serializeZeroLengthString(outStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: ", e);
		}
	}

	public String toString()
	{
		// Builds "{key: value, ...}" in key order.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		int cnt = 0;
		for (String key : order)
		{
			AMFData o = members.get(key);
			if (cnt > 0)
				sb.append(", ");
			sb.append(key + ": " + (o == null ? "null" : o.toString()));
			cnt++;
		}
		sb.append("}");
		return sb.toString();
	}
}
