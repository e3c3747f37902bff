package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderWebVTT
{
	public TimedTextRepresentation getTimedTextRepresentation();

	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTimecode, long endTimecode);
}
