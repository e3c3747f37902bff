/*
 * Defines the base type for AMF values, with AMF0 and AMF3 marker constants and the serialize and
 * deserialize entry points shared by all subclasses. Every convenience serialize overload builds a
 * fresh context and delegates to the abstract serialize implemented by each subclass. Decoding
 * starts at deserializeInnerObject, which reads one marker and dispatches by the context's current
 * encoding. Containers call back into it for each child, so the context's reference tables fill in
 * the order values appear on the wire. An AMF0 switch marker moves the context to AMF3 for exactly
 * one value. The UTF-8 helpers and writeAMF0String/writeAMF0Key are shared by the subclasses.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Base of every AMF value. Type codes follow the AMF0 markers.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_MIXEDARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3_SWITCH = 17;
	public static final int DATA_TYPE_BYTEARRAY = 0x20 | 12;

	// AMF3 markers
	public static final int AMF3_TYPE_UNDEFINED = 0x00;
	public static final int AMF3_TYPE_NULL = 0x01;
	public static final int AMF3_TYPE_FALSE = 0x02;
	public static final int AMF3_TYPE_TRUE = 0x03;
	public static final int AMF3_TYPE_INTEGER = 0x04;
	public static final int AMF3_TYPE_DOUBLE = 0x05;
	public static final int AMF3_TYPE_STRING = 0x06;
	public static final int AMF3_TYPE_XMLDOC = 0x07;
	public static final int AMF3_TYPE_DATE = 0x08;
	public static final int AMF3_TYPE_ARRAY = 0x09;
	public static final int AMF3_TYPE_OBJECT = 0x0A;
	public static final int AMF3_TYPE_XML = 0x0B;
	public static final int AMF3_TYPE_BYTEARRAY = 0x0C;

	public static final int OBJECT_ENCODING_AMF0 = 0;
	public static final int OBJECT_ENCODING_AMF3 = 3;

	/**
	 * Subclass constructors overwrite this, and decoders may relabel it, for example to
	 * DATA_TYPE_XML.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	/**
	 * Containers return themselves; AMFDataItem and AMFDataByteArray override this to return the
	 * wrapped value.
	 */
	public Object getValue()
	{
		return this;
	}

	public abstract void serialize(DataOutputStream outStream, AMFDataContextSerialize contextSerialize);

	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, createContextSerialize(OBJECT_ENCODING_AMF0));
	}

	public void serialize(DataOutputStream outStream, int objectEncoding)
	{
		serialize(outStream, createContextSerialize(objectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(OBJECT_ENCODING_AMF0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	/**
	 * The byte stream is in memory, so the flush cannot fail in practice, and its exception is
	 * ignored.
	 */
	public byte[] serialize(AMFDataContextSerialize contextSerialize)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		serialize(out, contextSerialize);
		try
		{
			out.flush();
		}
		catch (Exception e)
		{
		}
		return bos.toByteArray();
	}

	/**
	 * A new context per call means object and string references are shared only within that single
	 * serialize pass.
	 */
	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True when the value cannot be carried by AMF0 as well as by AMF3 (complex types), so a switch marker is written first.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		return (data instanceof AMFDataObj) || (data instanceof AMFDataArray) || (data instanceof AMFDataByteArray);
	}

	/**
	 * Read one value (marker + payload) in the current encoding of the context.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		// An exhausted buffer yields null; AMFDataArray.add turns such a null into a null item.
		if (!inBuffer.hasRemaining())
			return null;
		int marker = inBuffer.get() & 0xff;
		// The encoding is read from the context on every value, because an AMF3 switch can change
		// it in the middle of a stream.
		if (contextDeserialize.isAMF0())
			return deserializeAMF0(marker, inBuffer, contextDeserialize);
		return deserializeAMF3(marker, inBuffer, contextDeserialize);
	}

	private static AMFData deserializeAMF0(int marker, ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(inBuffer.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(inBuffer.get() != 0);
			case DATA_TYPE_STRING:
			{
				int len = inBuffer.getShort() & 0xffff;
				return new AMFDataItem(readUTF8(inBuffer, len));
			}
			case DATA_TYPE_LONG_STRING:
			{
				// The long-string length is a signed 32-bit int. The type is relabelled, but on
				// write writeAMF0String picks the form again from the byte length.
				int len = inBuffer.getInt();
				AMFDataItem item = new AMFDataItem(readUTF8(inBuffer, len));
				item.type = DATA_TYPE_LONG_STRING;
				return item;
			}
			case DATA_TYPE_XML:
			{
				int len = inBuffer.getInt();
				AMFDataItem item = new AMFDataItem(readUTF8(inBuffer, len));
				item.type = DATA_TYPE_XML;
				return item;
			}
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(inBuffer, contextDeserialize);
			case DATA_TYPE_TYPED_OBJECT:
			{
				// A typed object is a u16-length class name followed by an ordinary object body.
				int len = inBuffer.getShort() & 0xffff;
				String className = readUTF8(inBuffer, len);
				AMFDataObj obj = new AMFDataObj(inBuffer, contextDeserialize);
				obj.setClassName(className);
				return obj;
			}
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(inBuffer, contextDeserialize);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(inBuffer, contextDeserialize);
			case DATA_TYPE_DATE:
			{
				// The double is truncated to whole milliseconds, and the two time-zone bytes are
				// consumed and discarded.
				double ms = inBuffer.getDouble();
				inBuffer.getShort(); // time zone, not used
				return new AMFDataItem(new Date((long)ms));
			}
			case DATA_TYPE_NULL:
				return AMFDataItem.createNull();
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_UNSUPPORTED:
				return AMFDataItem.createUndefined();
			case DATA_TYPE_REFERENCE:
			{
				// An AMF0 reference is a u16 index into the objects registered so far; an index
				// out of range yields null.
				int idx = inBuffer.getShort() & 0xffff;
				return contextDeserialize.getObject(idx);
			}
			case DATA_TYPE_AMF3_SWITCH:
			{
				// The switch applies to exactly one value. AMF0 is restored afterwards so the
				// siblings that follow decode as AMF0.
				contextDeserialize.setObjectEncoding(OBJECT_ENCODING_AMF3);
				if (!inBuffer.hasRemaining())
					return null;
				AMFData switched = deserializeAMF3(inBuffer.get() & 0xff, inBuffer, contextDeserialize);
				contextDeserialize.setObjectEncoding(OBJECT_ENCODING_AMF0);
				return switched;
			}
			default:
				// The unknown marker is logged and no payload bytes are consumed.
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF0 type: " + marker);
				return null;
		}
	}

	private static AMFData deserializeAMF3(int marker, ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		switch (marker)
		{
			case AMF3_TYPE_UNDEFINED:
				return AMFDataItem.createUndefined();
			case AMF3_TYPE_NULL:
				return AMFDataItem.createNull();
			case AMF3_TYPE_FALSE:
				return new AMFDataItem(false);
			case AMF3_TYPE_TRUE:
				return new AMFDataItem(true);
			case AMF3_TYPE_INTEGER:
			{
				int val = AMF3Utils.deserializeInt(inBuffer);
				// Bit 28 is the sign of a 29-bit integer. For example, 0x1FFFFFFF becomes
				// 0xFFFFFFFF, which is -1.
				if ((val & 0x10000000) != 0) // sign extend the 29 bit value
					val |= 0xe0000000;
				return new AMFDataItem(val);
			}
			case AMF3_TYPE_DOUBLE:
				return new AMFDataItem(inBuffer.getDouble());
			case AMF3_TYPE_STRING:
				return new AMFDataItem(AMF3Utils.deserializeString(inBuffer, contextDeserialize));
			case AMF3_TYPE_XMLDOC:
			case AMF3_TYPE_XML:
			{
				// Both XML markers share one layout, a U29 reference-or-length header, and both
				// decode to DATA_TYPE_XML.
				int ref = AMF3Utils.deserializeInt(inBuffer);
				if ((ref & 0x01) == 0)
					return contextDeserialize.getObject(ref >> 1);
				AMFDataItem item = new AMFDataItem(readUTF8(inBuffer, ref >> 1));
				item.type = DATA_TYPE_XML;
				contextDeserialize.addObject(item);
				return item;
			}
			case AMF3_TYPE_DATE:
			{
				int ref = AMF3Utils.deserializeInt(inBuffer);
				if ((ref & 0x01) == 0)
					return contextDeserialize.getObject(ref >> 1);
				// An inline date has a U29 header of 1 followed by an 8-byte double of
				// milliseconds.
				AMFDataItem item = new AMFDataItem(new Date((long)inBuffer.getDouble()));
				contextDeserialize.addObject(item);
				return item;
			}
			case AMF3_TYPE_ARRAY:
			{
				int ref = AMF3Utils.deserializeInt(inBuffer);
				if ((ref & 0x01) == 0)
					return contextDeserialize.getObject(ref >> 1);
				// an empty associative part (0x01) means a dense (strict) array
				if (inBuffer.hasRemaining() && inBuffer.get(inBuffer.position()) == 0x01)
				{
					inBuffer.get();
					AMFDataArray array = new AMFDataArray();
					// The array is registered before its elements so that elements referring back
					// to it resolve to the same instance.
					contextDeserialize.addObject(array);
					int count = ref >> 1;
					for (int i = 0; i < count; i++)
						array.add(deserializeInnerObject(inBuffer, contextDeserialize));
					return array;
				}
				// The U29 header has already been consumed, so it is handed to AMFDataMixedArray
				// through the context's one-shot int slot.
				contextDeserialize.setIntData(ref);
				return new AMFDataMixedArray(inBuffer, contextDeserialize);
			}
			case AMF3_TYPE_OBJECT:
				return AMFDataObj.deserializeAMF3Object(inBuffer, contextDeserialize);
			case AMF3_TYPE_BYTEARRAY:
			{
				int ref = AMF3Utils.deserializeInt(inBuffer);
				if ((ref & 0x01) == 0)
					return contextDeserialize.getObject(ref >> 1);
				// The byte count is ref >> 1; if fewer bytes remain, get throws
				// BufferUnderflowException.
				byte[] data = new byte[ref >> 1];
				inBuffer.get(data);
				AMFDataByteArray byteArray = new AMFDataByteArray(data);
				contextDeserialize.addObject(byteArray);
				return byteArray;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF3 type: " + marker);
				return null;
		}
	}

	protected static String readUTF8(ByteBuffer inBuffer, int len)
	{
		// A zero or negative length returns "" and reads no bytes.
		if (len <= 0)
			return "";
		byte[] buf = new byte[len];
		inBuffer.get(buf);
		try
		{
			// UTF-8 is always supported by Java, so the platform-default fallback is not expected
			// to run.
			return new String(buf, "UTF-8");
		}
		catch (Exception e)
		{
			return new String(buf);
		}
	}

	protected static byte[] toUTF8(String str)
	{
		try
		{
			return str.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			return str.getBytes();
		}
	}

	/**
	 * AMF0 string (short or long form).
	 */
	protected static void writeAMF0String(DataOutputStream outStream, String str) throws java.io.IOException
	{
		byte[] buf = toUTF8(str == null ? "" : str);
		// Strings over 65535 UTF-8 bytes switch to the long form. For example, 70000 bytes is
		// written as marker 12, the int 70000, then the bytes.
		if (buf.length > 0xffff)
		{
			outStream.write(DATA_TYPE_LONG_STRING);
			outStream.writeInt(buf.length);
		}
		else
		{
			outStream.write(DATA_TYPE_STRING);
			outStream.writeShort(buf.length);
		}
		outStream.write(buf);
	}

	/**
	 * AMF0 key: length prefixed UTF-8 without marker.
	 */
	protected static void writeAMF0Key(DataOutputStream outStream, String key) throws java.io.IOException
	{
		byte[] buf = toUTF8(key == null ? "" : key);
		// Unlike a string value, a key has no type marker and always uses a u16 length.
		outStream.writeShort(buf.length);
		outStream.write(buf);
	}
}
