/*
 * Holds the listener the WebM parser reports tracks to; a null listener lets parsing run without
 * reporting.
 */
package com.lanteza.wms.mediareader.webm;

public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderContext()
	{
	}

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
