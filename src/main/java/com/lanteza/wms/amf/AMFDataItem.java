/*
 * Holds a single scalar AMF value (number, boolean, string, XML text, date, null or undefined)
 * together with its type code. The constructor used fixes the type, and the deserializer may later
 * relabel it as long string or XML. The conversion methods coerce the stored object between
 * numbers, strings, booleans and dates, falling back to 0 or false. serialize picks the AMF0 or
 * AMF3 writer from the context's current encoding.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.util.Date;

/**
 * Simple AMF value: number, boolean, string, date, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * This is null for null and undefined items; otherwise it is a String, Number, Boolean or
	 * Date.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null string produces a null item, so the string serialize branches never see a null
		// value.
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		type = DATA_TYPE_NUMBER;
		// The boxed Integer, Long or Double is kept as given, because AMF3 serialization uses the
		// integer marker only for Integer, Short and Byte.
		this.value = new Integer(value);
	}

	public AMFDataItem(long value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Long(value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	public static AMFDataItem createNull()
	{
		return new AMFDataItem();
	}

	public static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = DATA_TYPE_UNDEFINED;
		return item;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		// Undefined counts as null here, so getString in AMFDataArray returns null for both.
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	/**
	 * Coercion order is Number, then Boolean as 1 or 0, then Date as epoch milliseconds, then the
	 * trimmed text parsed as a double. For example, " 42 " gives 42.0, and "abc" or a null value
	 * gives 0.
	 */
	private double numberValue()
	{
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		try
		{
			return Double.parseDouble(value.toString().trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public double doubleValue()
	{
		return numberValue();
	}

	public float floatValue()
	{
		return (float)numberValue();
	}

	public long longValue()
	{
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value instanceof String)
		{
			try
			{
				// Integer strings are parsed directly, so "9007199254740993" keeps its exact value
				// instead of being rounded through a double. "1.5" fails here and falls back to 1.
				return Long.parseLong(((String)value).trim());
			}
			catch (Exception e)
			{
			}
		}
		return (long)numberValue();
	}

	public int intValue()
	{
		// The narrowing keeps only the low bits, so 4294967297 becomes 1.
		return (int)longValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
		{
			String str = ((String)value).trim();
			// Only "true" in any case, or "1", counts as true for strings; a Date counts as true.
			return str.equalsIgnoreCase("true") || str.equals("1");
		}
		return true;
	}

	public Date dateValue()
	{
		if (value instanceof Date)
			return (Date)value;
		return null;
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
				serializeAMF0(outStream);
			else
				serializeAMF3(outStream, contextSerialize);
		}
		catch (Exception e)
		{
			// Write errors are logged and not propagated, so a partly written value may be left in
			// the stream.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: ", e);
		}
	}

	private void serializeAMF0(DataOutputStream outStream) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				outStream.write(DATA_TYPE_NUMBER);
				outStream.writeDouble(numberValue());
				break;
			case DATA_TYPE_BOOLEAN:
				outStream.write(DATA_TYPE_BOOLEAN);
				outStream.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
				// Both string types go through writeAMF0String, which chooses the short or long
				// form from the UTF-8 byte length.
				writeAMF0String(outStream, value.toString());
				break;
			case DATA_TYPE_XML:
			{
				byte[] buf = toUTF8(value.toString());
				outStream.write(DATA_TYPE_XML);
				outStream.writeInt(buf.length);
				outStream.write(buf);
				break;
			}
			case DATA_TYPE_DATE:
				outStream.write(DATA_TYPE_DATE);
				outStream.writeDouble(((Date)value).getTime());
				// The time zone is written as 0, and the AMF0 decoder ignores it.
				outStream.writeShort(0);
				break;
			case DATA_TYPE_UNDEFINED:
				outStream.write(DATA_TYPE_UNDEFINED);
				break;
			// This covers DATA_TYPE_NULL and any other type code.
			default:
				outStream.write(DATA_TYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream outStream, AMFDataContextSerialize contextSerialize) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				// Only Integer, Short or Byte within the signed 29-bit range use the AMF3 integer
				// form. 268435456 (0x10000000), and any Long or Double, are written as a double.
				if ((value instanceof Integer || value instanceof Short || value instanceof Byte) && ((Number)value).intValue() >= -0x10000000 && ((Number)value).intValue() <= 0x0fffffff)
				{
					outStream.write(AMF3_TYPE_INTEGER);
					AMF3Utils.serializeInt(outStream, ((Number)value).intValue());
				}
				else
				{
					outStream.write(AMF3_TYPE_DOUBLE);
					outStream.writeDouble(numberValue());
				}
				break;
			case DATA_TYPE_BOOLEAN:
				outStream.write(booleanValue() ? AMF3_TYPE_TRUE : AMF3_TYPE_FALSE);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
				outStream.write(AMF3_TYPE_STRING);
				contextSerialize.writeString(outStream, value.toString());
				break;
			case DATA_TYPE_XML:
			{
				byte[] buf = toUTF8(value.toString());
				outStream.write(AMF3_TYPE_XMLDOC);
				// XML is always written inline with header length << 1 | 1, never as a reference.
				AMF3Utils.serializeInt(outStream, (buf.length << 1) | 0x01);
				outStream.write(buf);
				break;
			}
			case DATA_TYPE_DATE:
				outStream.write(AMF3_TYPE_DATE);
				// The header 0x01 marks an inline date, with the milliseconds following as a
				// double.
				AMF3Utils.serializeInt(outStream, 0x01);
				outStream.writeDouble(((Date)value).getTime());
				break;
			case DATA_TYPE_UNDEFINED:
				outStream.write(AMF3_TYPE_UNDEFINED);
				break;
			default:
				outStream.write(AMF3_TYPE_NULL);
				break;
		}
	}

	public String toString()
	{
		if (value == null)
			return (type == DATA_TYPE_UNDEFINED) ? "undefined" : "null";
		if (value instanceof Double)
		{
			double d = ((Double)value).doubleValue();
			// Whole doubles below 9e15 print without a fraction, so 3.0 prints as "3" and 2.5
			// stays "2.5".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}
