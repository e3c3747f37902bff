package com.lanteza.wms.timedtext.webvtt;

import java.util.List;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextWebVTTConverter
{
	public void init(ITimedTextContext context);

	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String symbolicLanguage, List<TimedTextEntry> timedTextEntryArray);
}
