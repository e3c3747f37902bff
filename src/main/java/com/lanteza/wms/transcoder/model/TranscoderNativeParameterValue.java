/*
 * Carries one native codec setting value; valueToString renders it as text and toString prefixes
 * the setting index, as in "12:1,0".
 */
package com.lanteza.wms.transcoder.model;

/**
 * The value of one native codec setting, identified by its setting index. dataType 0 means no
 * value; the other types hold whole numbers, decimal numbers, text or flags, single or as arrays
 * of dataArrLength values.
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_INTEGER = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_BOOLEAN = 4;

	public int settingIndex = 0;
	public int dataType = DATATYPE_NONE;
	public int dataArrLength = 0;

	public long longValue = 0;
	public double doubleValue = 0.0;
	public String stringValue = null;
	public long[] longValues = null;
	public double[] doubleValues = null;

	public TranscoderNativeParameterValue()
	{
	}

	public int getSettingIndex()
	{
		return settingIndex;
	}

	public int getDataType()
	{
		return dataType;
	}

	public int getDataArrLength()
	{
		return dataArrLength;
	}

	/**
	 * An array is used only when dataArrLength is above zero and the array is set, and the loop
	 * then runs over the array's own length. Integer and boolean arrays print as numbers joined by
	 * commas, so {1, 0} gives "1,0", while a single boolean prints true or false. A null
	 * stringValue prints "null", and DATATYPE_NONE or an unknown type gives an empty string.
	 */
	public String valueToString()
	{
		StringBuilder sb = new StringBuilder();
		switch (dataType)
		{
		case DATATYPE_INTEGER:
		case DATATYPE_BOOLEAN:
			if (dataArrLength > 0 && longValues != null)
			{
				for (int i = 0; i < longValues.length; i++)
					sb.append(i > 0 ? "," : "").append(longValues[i]);
			}
			else if (dataType == DATATYPE_BOOLEAN)
				sb.append(longValue != 0);
			else
				sb.append(longValue);
			break;
		case DATATYPE_DOUBLE:
			if (dataArrLength > 0 && doubleValues != null)
			{
				for (int i = 0; i < doubleValues.length; i++)
					sb.append(i > 0 ? "," : "").append(doubleValues[i]);
			}
			else
				sb.append(doubleValue);
			break;
		case DATATYPE_STRING:
			sb.append(stringValue);
			break;
		default:
			break;
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return settingIndex + ":" + valueToString();
	}
}
