/*
 * Shared base for live caption providers. It keeps the name, config item and context passed to
 * init, and holds one TimedTextRepresentation with captions per language. Language lists merge the
 * explicitly expected languages with those already present in the representation. The
 * getGenericCaptions helpers read one language's entries and return a new empty list when that
 * language has no rendition. Concrete subclasses must still supply addGenericCaption,
 * purgeCaptions and onIngestDataPacket.
 */
package com.lanteza.wms.timedtext.live.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider
{
	protected String name = null;
	protected String sourceType = null;
	protected LiveTimedTextProviderItem item = null;
	protected TimedTextLiveContext ctx = null;
	protected IApplicationInstance appInstance = null;
	protected String contextStr = null;

	protected String converterAMFClass = null;
	protected String converterWebVTTClass = null;
	/**
	 * Set once, when the object is created, to the three-letter code of the JVM's default locale.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected int undefinedTrackID = 99;
	protected int maximumCaptionDuration = 5000;
	protected TimedTextRepresentation timedText = new TimedTextRepresentation("live");
	protected List<String> expectedLanguages = new ArrayList<String>();

	public void init(String timedTextProviderName, LiveTimedTextProviderItem timedTextProviderConfig, TimedTextLiveContext ctx)
	{
		this.name = timedTextProviderName;
		this.item = timedTextProviderConfig;
		this.ctx = ctx;
		// The config and the context may each be null; the source type or app instance then stays
		// null.
		if (timedTextProviderConfig != null)
			this.sourceType = timedTextProviderConfig.getIngestFamily();
		if (ctx != null)
			this.appInstance = ctx.appInstance;
	}

	public String getName()
	{
		return name;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public boolean supportsInterface(Class<?> timedTextProviderInterfaceBaseClass)
	{
		if (timedTextProviderInterfaceBaseClass == null)
			return false;
		// isInstance matches any class or interface this object extends or implements, not only
		// its exact class.
		return timedTextProviderInterfaceBaseClass.isInstance(this);
	}

	/**
	 * Languages captions are expected in: the languages seen so far.
	 */
	public List<String> getExpectedLanguages()
	{
		// Returns a new list, so callers cannot alter expectedLanguages. Expected languages come
		// first, then languages from the representation not already listed, without duplicates.
		List<String> languages = new ArrayList<String>(expectedLanguages);
		for (String language : timedText.getLanguageKeys())
		{
			if (!languages.contains(language))
				languages.add(language);
		}
		return languages;
	}

	public void addExpectedLanguage(String language)
	{
		// Null and duplicate languages are ignored, so each language appears once, in insertion
		// order.
		if (language != null && !expectedLanguages.contains(language))
			expectedLanguages.add(language);
	}

	public TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	public TimedTextLanguageRendition getLanguageRendition(String language)
	{
		return timedText.getLanguageRendition(language);
	}

	protected List<TimedTextEntry> getGenericCaptions(String language)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return new ArrayList<TimedTextEntry>();
		return rendition.getTimedText();
	}

	protected List<TimedTextEntry> getGenericCaptions(String language, long startTime, long endTime)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(language);
		if (rendition == null)
			return new ArrayList<TimedTextEntry>();
		return rendition.getTimedText(startTime, endTime);
	}
}
