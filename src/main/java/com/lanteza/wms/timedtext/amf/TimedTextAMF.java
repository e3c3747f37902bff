/*
 * Immutable value for one caption, built either from explicit fields or from the KEY_ fields of an
 * AMF object. TimedTextLanguageRenditionAMF and TimedTextAMFDataSet read the same keys.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.amf.AMFDataObj;

/**
 * One caption in AMF form: the text data event type and the fields of its AMF object.
 */
public class TimedTextAMF
{
	/**
	 * These are the field names of a caption's AMF object; renaming one stops objects written
	 * under the old name from being read.
	 */
	public static final String KEY_TEXTTYPE = "type";
	public static final String KEY_TEXT = "text";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_STARTTIME = "startTime";
	public static final String KEY_ENDTIME = "endTime";

	private long startTime = 0;
	private long endTime = 0;
	private String textType = null;
	private String text = null;
	private String languageId = null;

	public TimedTextAMF(long startTime, long endTime, String textType, String text, String languageId)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.textType = textType;
		this.text = text;
		this.languageId = languageId;
	}

	public TimedTextAMF(AMFDataObj obj)
	{
		this.startTime = obj.getLong(KEY_STARTTIME);
		this.endTime = obj.getLong(KEY_ENDTIME);
		this.textType = obj.getString(KEY_TEXTTYPE);
		this.text = obj.getString(KEY_TEXT);
		this.languageId = obj.getString(KEY_LANGUAGE);
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getTextType()
	{
		return textType;
	}

	public String getText()
	{
		return text;
	}

	public String getLanguageId()
	{
		return languageId;
	}

	public String toString()
	{
		return "{TimedTextAMF: startTime:" + startTime + ", endTime:" + endTime + ", type:" + textType + ", language:" + languageId + ", text:" + text + "}";
	}
}
