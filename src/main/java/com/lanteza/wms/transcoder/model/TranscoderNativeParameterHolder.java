package com.lanteza.wms.transcoder.model;

/**
 * Description of one native codec setting (name, group, native type, description) from the
 * parameter tables of TranscoderNativeParameterInfo.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterHolder()
	{
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public String dataTypeToString()
	{
		String typeStr = (nativeType == null) ? "" : nativeType;
		if (dataArrLength > 0)
			typeStr += "[" + dataArrLength + "]";
		return typeStr;
	}

	/**
	 * Parses a value given as text into a value of this setting; array values are separated by
	 * commas. Returns null if the text does not parse.
	 */
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		if (valueStr == null)
			return null;

		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = this.settingIndex;
		value.dataType = this.dataType;
		value.dataArrLength = this.dataArrLength;

		String str = valueStr.trim();
		try
		{
			switch (dataType)
			{
			case DATATYPE_INTEGER:
				if (dataArrLength > 0)
				{
					String[] parts = str.split(",");
					value.longValues = new long[dataArrLength];
					for (int i = 0; i < parts.length && i < dataArrLength; i++)
						value.longValues[i] = Long.parseLong(parts[i].trim());
				}
				else
					value.longValue = Long.parseLong(str);
				break;
			case DATATYPE_DOUBLE:
				if (dataArrLength > 0)
				{
					String[] parts = str.split(",");
					value.doubleValues = new double[dataArrLength];
					for (int i = 0; i < parts.length && i < dataArrLength; i++)
						value.doubleValues[i] = Double.parseDouble(parts[i].trim());
				}
				else
					value.doubleValue = Double.parseDouble(str);
				break;
			case DATATYPE_STRING:
				value.stringValue = valueStr;
				break;
			case DATATYPE_BOOLEAN:
				value.longValue = (str.equalsIgnoreCase("true") || str.equals("1")) ? 1 : 0;
				break;
			default:
				break;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return value;
	}
}
