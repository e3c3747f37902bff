package com.lanteza.wms.transcoder.model;

/**
 * Settings handed to the native VOD transcoder (TranscoderSessionNative.vodTranscoder*); no Java
 * code reads or writes its members.
 */
public class TranscoderNativeVODTranscoderSettings
{
	/**
	 * No state is kept on the Java side; the instance is only passed through.
	 */
	public TranscoderNativeVODTranscoderSettings()
	{
	}
}
