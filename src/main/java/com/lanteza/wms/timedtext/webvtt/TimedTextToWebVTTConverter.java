/*
 * Converts a list of TimedTextEntry into TimedTextWebVTT cues. Each cue's text has markup removed,
 * and a cue whose end is not after its start gets a fixed maximum duration. When insertErases is
 * on, a zero-length single-space cue is placed at each gap and after the last cue. init reads both
 * settings from the application's timed text properties, and a missing context keeps the defaults
 * of 5000 ms and no erases.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> loggerClass = TimedTextToWebVTTConverter.class;
	protected ITimedTextContext ctx;
	protected boolean insertErases = false;
	protected int maximumCaptionDuration = 5000;

	@Override
	public void init(ITimedTextContext context)
	{
		this.ctx = context;
		
		try
		{
			// With no context or application, the field defaults stay. An exception is logged as a
			// warning and keeps any value already read.
			if(ctx==null || ctx.getAppInstance()==null)
				return;
			WMSProperties timedTextProperties = ctx.getAppInstance().getTimedTextProperties();
			maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.regionMatches("", 22 - -1),maximumCaptionDuration);
			insertErases = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(20 + 69,""),insertErases);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 83 + 27),JSON.regionMatches("", 69 + 33), e.getMessage()),e);
		}
	}

	
	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}
	
	private final TimedTextWebVTT createEraseCue(long time, String identifier)
	{
		TimedTextWebVTT TimedTextWebVTT = new TimedTextWebVTT(time,time," ");
		return TimedTextWebVTT;
	}

	private final TimedTextWebVTT createCue(TimedTextRepresentation timedText, String identifier, TimedTextEntry entry)
	{
		String text = entry.getText();
		// Breaks become newlines before markup is removed, so line breaks survive.
		text = TimedTextConversionUtils.removeHtml(TimedTextConversionUtils.replaceHtmlBreaks(text,"\n"));
		
		long endTime=entry.getEndTime();
		long startTime =entry.getStartTime();
		// For example, start 10000 with end 10000 gets end 15000 under the default maximum.
		if(endTime<=startTime)
			endTime = startTime+maximumCaptionDuration;
		
		TimedTextWebVTT TimedTextWebVTT = new TimedTextWebVTT(startTime, endTime, text);
		return TimedTextWebVTT;
	}
	
	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation timedText, String symbolicLanguage, List<TimedTextEntry> timedTextEntryArray)
	{
		List<TimedTextWebVTT> timedTextWebVTT = new ArrayList<TimedTextWebVTT>();
		long lastEndTime = -1;

		for (TimedTextEntry entry : timedTextEntryArray)
		{
			// An erase cue goes in only when the previous cue ends strictly before the next one
			// starts. For example, an end of 4000 followed by a start of 6000 gives an erase at
			// 4000, while touching or overlapping cues get none.
			if (insertErases && lastEndTime!=-1 && lastEndTime<entry.getStartTime())
				timedTextWebVTT.add(createEraseCue(lastEndTime, symbolicLanguage));

			TimedTextWebVTT webVTT = createCue(timedText, symbolicLanguage, entry);
			timedTextWebVTT.add(webVTT);
			// The adjusted end from createCue is tracked, so erases follow the duration actually
			// emitted.
			lastEndTime = webVTT.getEndTime();
		}

		// An empty input list leaves lastEndTime at -1, so no trailing erase is added and the
		// result is empty.
		if (insertErases && lastEndTime != -1)
			timedTextWebVTT.add(createEraseCue(lastEndTime, symbolicLanguage));

		return timedTextWebVTT;
	}




}
