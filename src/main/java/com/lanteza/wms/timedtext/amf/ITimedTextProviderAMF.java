/*
 * Supplies AMF captions per language, either as a whole rendition or as the set inside a timecode
 * range.
 */
package com.lanteza.wms.timedtext.amf;

public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language);

	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTimecode, long endTimecode);
}
