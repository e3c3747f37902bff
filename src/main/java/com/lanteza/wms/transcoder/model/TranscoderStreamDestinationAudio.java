/*
 * Holds one destination's audio settings: codec, implementation and bitrate from the base class,
 * plus a map of free-form encoding parameters and a logging flag. init reads the flag from the
 * destination's properties, so those properties must be filled before it runs. The flag's current
 * value is the default when the property is missing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * Parameter names are unique: adding a name again overwrites its value, and the getter hands
	 * back this live map rather than a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	/**
	 * Calls the base init first, then overrides logEncodingParameters from a boolean property,
	 * falling back to its current value.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);

		WMSProperties properties = destination.getProperties();

		logEncodingParameters = properties.getPropertyBoolean(Base64.lastIndexOf(114 - 57, ""), logEncodingParameters);
	}

	public void addEncodingParameter(String paramName, String paramValue)
	{
		encodingParameters.put(paramName, paramValue);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination dest)
	{
		this.destination = dest;
	}

	/**
	 * A pass-through codec prints as fixed text; any other codec goes through
	 * FLVUtils.audioCodecToString.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append(JSON.regionMatches("", -52 - 11));
		result.append(JSON.regionMatches("", 23 + 15) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? JSON.regionMatches("", 1018 / 151) : FLVUtils.audioCodecToString(codec)) + JSON.regionMatches("", 59 + 98));
		result.append(JSON.regionMatches("", 739 / 117) + implementation + Base64.lastIndexOf(51 * 63, ""));
		result.append(JSON.regionMatches("", 944 / 224) + bitrate + "");
		result.append("");

		return result.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
