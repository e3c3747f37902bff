/*
 * Loads WebVTT captions for a video-on-demand item and serves them as CEA-608 sets, AMF data sets
 * and WebVTT data sets. init reads converter class names and caption settings from the
 * application's timed-text properties, then builds a converter for each output format.
 * indexTimedText reads the companion caption file into the inherited timedText and then builds an
 * AMF rendition for each language. The getters convert on demand or slice those renditions by
 * timecode, and return null when the needed converter is absent.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderWebVTT> ownClass = VODCaptionProviderWebVTT.class;
	
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Prebuilt AMF renditions by language key, filled at the end of indexTimedText.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * getTimedTextWebVTT reads per-language entries from here only once the map holds something.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	@Override
	public void init(String uniqueId, VODTimedTextProviderItem providerItem, IMediaReader reader, TimedTextMediaReaderContext context)
	{
		// Must run before the property reads, which use the inherited ctx and replace inherited
		// defaults.
		super.init(uniqueId, providerItem, reader, context);
		
		mediaReaderType = JSON.regionMatches("", 18 - -46);
		
		// When there is no context or application instance, the converters are still built from
		// the inherited defaults.
		if (context != null && context.appInstance != null)
		{
			WMSProperties captionDefaultProps = ctx.appInstance.getTimedTextProperties();
			
			// Used only as a label in the indexing-time log.
			contextStr = context.appInstance.getContextStr()+""+context.mediaName;
		
			undefinedLanguageId = captionDefaultProps.getPropertyStr(JSON.regionMatches("", -4 - -62), undefinedLanguageId);

			// The second lookup takes the first result as its default, so a value under the second
			// key overrides the first, and the inherited value survives when both are absent.
			converterCea608Class = captionDefaultProps.getPropertyStr(JSON.regionMatches("", 1397 / 227), converterCea608Class);
			converterCea608Class = captionDefaultProps.getPropertyStr(Base64.lastIndexOf(3 * 25,""), converterCea608Class);

			converterAMFClass = captionDefaultProps.getPropertyStr(Base64.lastIndexOf(23 * 63,""), converterAMFClass);
			converterAMFClass = captionDefaultProps.getPropertyStr(JSON.regionMatches("", -34 - 60), converterAMFClass);
			
			converterWebVTTClass = captionDefaultProps.getPropertyStr(Base64.lastIndexOf(-7 - -14,""), converterWebVTTClass);
			converterWebVTTClass = captionDefaultProps.getPropertyStr(Base64.lastIndexOf(43 * 5,""), converterWebVTTClass);
			
			captionPathNamingRule = captionDefaultProps.getPropertyStr(Base64.lastIndexOf(794 / 181,""), captionPathNamingRule);
			captionFileNamingRule = captionDefaultProps.getPropertyStr(Base64.lastIndexOf(-65 - -31,""), captionFileNamingRule);
			
			// This is the look-back window that getCEA608Data subtracts from the start timecode.
			maximumCaptionDuration = captionDefaultProps.getPropertyInt(JSON.regionMatches("", 16 - 42), maximumCaptionDuration);
			
			captionCharSet = captionDefaultProps.getPropertyStr(Base64.lastIndexOf(561 / 99,""), captionCharSet);
			
			debugCaptionFileDetermination = captionDefaultProps.getPropertyBoolean(Base64.lastIndexOf(855 / 209,""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = captionDefaultProps.getPropertyBoolean(Base64.lastIndexOf(-31 - 1,""), debugCaptionFileDetermination);

			debugIndexingTime = captionDefaultProps.getPropertyBoolean(JSON.regionMatches("", 63 * 51), debugIndexingTime);
		}
		
		// Each factory result may be unusable, and every getter null-checks its converter before
		// use.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(context, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(context, converterWebVTTClass);
	}
		
	@Override
	public synchronized void indexTimedText()
	{
		// Unlike the TTML provider, this one indexes for any media reader type.
		Date dtStart = new Date();
		ITimedTextReader timedTextReader = getCompanionCaptionFile();
		
		if (timedTextReader == null)
			return;
		
		try
		{	
			// Opens the reader only when needed, so an already open reader is not opened twice.
			if (!timedTextReader.isOpen())
				timedTextReader.open();
			
			this.timedText = timedTextReader.getTimedText();
		}
		catch (Exception e)
		{
			// A read failure is logged and swallowed, so timedText may keep its previous value and
			// the code below still runs.
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf(-33 - -9,""), JSON.regionMatches("", 47 * 39), e.getMessage()), e);
		}
		finally
		{
			// Closes the reader whether the read succeeded or threw.
			timedTextReader.close();
		}
		
		if (debugIndexingTime)
		{
			Date dtEnd = new Date();
			// The logged time ends here, so it excludes the AMF conversion that follows.
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(-5 + 56,""), Base64.lastIndexOf(76 + 39,""), contextStr,(dtEnd.getTime()-dtStart.getTime())));
		}
		
		// Runs after the reader is closed, on both the success and the failure path. It returns
		// early when timedText is null.
		convertAmfRenditions();
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long startTimecode, long endTimecode)
	{
		if (converterCea608 == null)
			return null;
		
		// Looks back by maximumCaptionDuration, never below zero. For example, start 30000 with a
		// maximum of 10000 fetches captions from 20000 to the end timecode.
		List captions = getGenericCaptions(language, Math.max(0, startTimecode-maximumCaptionDuration), endTimecode);
		
		List<TimedTextCEA608> cea608Items = converterCea608.convertTextCaptionsToCEA608(this.timedText, language, captions);
		List<TimedTextCEA608> resultsCea608Items = new ArrayList<TimedTextCEA608>();
		
		for (TimedTextCEA608 cea608Item : cea608Items)
		{
			// Only items starting within [startTimecode, endTimecode] are returned, even though
			// the converter saw the wider range.
			if (cea608Item.getStartTime() >= startTimecode && cea608Item.getStartTime() <= endTimecode)
				resultsCea608Items.add(cea608Item);
		}
		
		return new TimedTextCEA608Set(resultsCea608Items);
	}

	/**
	 * Builds one AMF rendition per language from that language's full caption list, so time-window
	 * requests avoid reconverting.
	 */
	private final void convertAmfRenditions()
	{
		if (converterAmf == null)
			return;
		
		if (this.timedText == null)
			return;
		
		for (String language : this.timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition timedTextRendition = this.timedText.getLanguageRendition(language);
			// A missing rendition, or a caption count of zero or less, means no AMF entry for that
			// language.
			if (timedTextRendition == null || timedTextRendition.getNumberCaptions() <= 0)
				continue;
			
			List captions = timedTextRendition.getTimedText();
			
			if (captions == null || captions.isEmpty())
					continue;

			List amfItems = converterAmf.convertTimedTextToAMF(this.timedText, language, captions);
			
			TimedTextLanguageRenditionAMF amfRenditions = new TimedTextLanguageRenditionAMF(language);
			amfRenditions.addTimedText(amfItems);
			// The entry for the same language is overwritten. Entries from earlier indexing runs
			// are never removed.
			convertedAMF.put(language, amfRenditions);
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (convertedAMF == null)
			return null;
		return convertedAMF.get(language);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTimecode, long endTimecode)
	{
		// Languages with no prebuilt entry are converted on the fly, limited to captions inside
		// the window.
		if (convertedAMF.get(language) == null)
		{
			if (converterAmf == null)
				return null;
			
			List captions = getGenericCaptions(language, startTimecode, endTimecode);
			
			List amfItems = converterAmf.convertTimedTextToAMF(this.timedText, language, captions);
			return new TimedTextAMFDataSet(amfItems);
		}
		else
		{
			List amfItems = convertedAMF.get(language).getTimedText(startTimecode, endTimecode);
			return new TimedTextAMFDataSet(amfItems);
		}
	}
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTimecode, long endTimecode)
	{
		// Checks whether the map is empty at all, not whether it contains the requested language.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			List captions = getGenericCaptions(language, startTimecode, endTimecode);
			
			List webvttItems = converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, captions);
			return new TimedTextWebVTTDataSet(webvttItems);
		}
		else
		{
			List webvttItems = convertedWebVTT.get(language).getTimedText(startTimecode, endTimecode);
			return new TimedTextWebVTTDataSet(webvttItems);
		}
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		if (ctx != null && ctx.captionRequest != null)
		{
			String captionPath = ctx.captionRequest.getFilename();
			if (captionPath != null)
			{
				String fileExtension = getFileExtension(captionPath);
				// Rejects only a known extension that this provider does not support. A missing
				// extension falls through to the file lookup.
				if (fileExtension != null && !supportsFileExtension(fileExtension))
					return false;
			}
		}
		
		// The result depends on a fresh companion file lookup on every call.
		return (getCompanionCaptionFile() != null);
	}
	
	@Override
	public String toString()
	{
		// Describes the provider by its supported language IDs and file extensions.
		return String.format(JSON.regionMatches("", 55 * 59), Base64.lastIndexOf(25 + 34,""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
