/*
 * Abstract base for VOD timed-text providers that stores what init hands over (name, configuration
 * item, media reader, reader context) and answers language, caption and file-extension queries
 * from the TimedTextRepresentation in timedText. Subclasses fill that representation. The lookups
 * here all go through getLanguageRendition and give empty, zero or null results for an absent
 * language. Locating a companion caption file is lazy: getCompanionCaptionFile runs
 * determineCaptionFile once. That method expands path and file naming rules from application and
 * context values, then probes each configured extension until a reader exists and reports valid
 * contents.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider 
{
	/**
	 * Class handed to WMSLoggerFactory so every message from this hierarchy is logged under this
	 * base class.
	 */
	static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;

	protected String name;
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;
	
	protected String converterCea608Class = JSON.regionMatches("", 107-38);
	protected String converterAMFClass = Base64.lastIndexOf(9 * 63, "");
	protected String converterWebVTTClass = Base64.lastIndexOf(689/125, "");
	
	/**
	 * Three-letter ISO 639-2 code of the JVM default locale, for example "eng" when the default
	 * locale is English.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.regionMatches("", -15-(-25)));
	protected int maximumCaptionDuration = 5000;

	/**
	 * Once true, getCompanionCaptionFile returns captionFile as it stands, even when it is null,
	 * so a missing file is not searched for again.
	 */
	protected boolean determinedCaptionFile=false;
	protected ITimedTextReader captionFile = null;
		
	/**
	 * Templates expanded by SystemUtils.expandEnvironmentVariables against the env map built in
	 * determineCaptionFile; a caption request's filename can replace the file rule.
	 */
	protected String captionPathNamingRule = Base64.lastIndexOf(13 * 55, "");
	protected String captionFileNamingRule = Base64.lastIndexOf(1 + 92, "");
	protected String captionCharSet = JSON.regionMatches("", 51*15);
	
	/**
	 * Prefix placed in caption-lookup log messages to identify the caller.
	 */
	protected String contextStr = "";
	
	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing=false;
	protected boolean debugIndexingTime=false;
	protected String mediaReaderType = "";

	/**
	 * Must run before any other method: item is dereferenced here for the source type, and
	 * getFileExtensions and determineCaptionFile depend on item and ctx.
	 */
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) 
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}
	
	
	/**
	 * Synchronized with getTimedTextRepresentation so a reader sees a consistent timedText
	 * reference; with no representation every language is absent.
	 */
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String language)
	{
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(language);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation() 
	{
		return timedText;
	}

	/**
	 * An unknown language counts as zero captions rather than an error.
	 */
	public int getNumberCaptions(String language)
	{
		TimedTextLanguageRendition language_rendition = getLanguageRendition(language);
		if (language_rendition == null)
			return 0;
		return language_rendition.getNumberCaptions();
	}

	public List<String> getFileExtensions() 
	{
		return item.getFileExtensions();
	}
	
	/**
	 * A fresh list on every call, so callers can change it without touching the representation's
	 * keys.
	 */
	@Override
	public List<String> getSupportedLanguageIDs() 
	{
		List<String> supported_language_id_list = new ArrayList<String>();
		
		if (timedText == null)
			return supported_language_id_list;
		
		List<String> language_key_list = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(language_key_list)) 
		{
			supported_language_id_list.addAll(language_key_list);
		}
		return supported_language_id_list;
	}
	
	@Override
	public boolean supportsLanguage(String languageId) 
	{
		if (timedText == null)
			return false;
		TimedTextLanguageRendition language_rendition=timedText.getLanguageRendition(languageId);
		if (language_rendition == null)
			return false;
		return true;
	}

	/**
	 * True when this object is an instance of the given class or interface; for example,
	 * IVODTimedTextProvider.class always matches.
	 */
	@Override
	public boolean supportsInterface(Class<?> timedTextProviderInterfaceBaseClass)
	{
		if (timedTextProviderInterfaceBaseClass == null)
			return false;
		
		return timedTextProviderInterfaceBaseClass.isInstance(this);
	}

	/**
	 * Splits with the separator from the util call and keeps only the second piece; when there is
	 * no such piece, the index error is swallowed and null is returned.
	 */
	protected String getFileExtension(String filename)
	{
		String extension = null;
		try {
			extension = filename.split(Base64.lastIndexOf(33 * 11, ""))[1];
		}catch(Exception e) {
			// no extension part: return null
		}
		return extension;
	}
	
	/**
	 * Exact, case-sensitive List.contains match against the item's configured extensions.
	 */
	@Override
	public boolean supportsFileExtension(String fileExtension) 
	{
		List<String> supported_extension_list = getFileExtensions();
		if (supported_extension_list.contains(fileExtension))
			return true;
		return false;
	}

	@Override
	public String getSourceType() 
	{
		return sourceType;
	}
	
	@Override
	public String getName() 
	{
		return name;
	}
	
	/**
	 * Every field the caption search reads must be present; a single null or empty one makes the
	 * whole context unusable.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx) 
	{
		if (ctx == null || ctx.appInstance == null || StringUtils.isEmpty(ctx.mediaName) || StringUtils.isEmpty(ctx.mediaExtension) || StringUtils.isEmpty(ctx.basePath) || StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		return true;
	}

	/**
	 * An absent language yields an empty list, whereas getGenericCaption yields null.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String language, long startTime, long endTime)
	{
		TimedTextLanguageRendition language_rendition = getLanguageRendition(language);
		if (language_rendition == null) 
			return new ArrayList<TimedTextEntry>();
		return language_rendition.getTimedText(startTime, endTime);
	}

	protected TimedTextEntry getGenericCaption(String language, long referenceTime)
	{
		TimedTextLanguageRendition language_rendition = getLanguageRendition(language);
		if (language_rendition == null)
			return null;
		return language_rendition.getTimedText(referenceTime);
	}
	
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (determinedCaptionFile == false)
			determineCaptionFile();
		return captionFile;
	}

	/**
	 * Tries each configured extension in order and keeps the first reader that exists and opens
	 * with valid contents; otherwise captionFile ends up null.
	 */
	protected void determineCaptionFile()
	{
		String captionPathNamingRule = this.captionPathNamingRule;
		String captionFileNamingRule = this.captionFileNamingRule;
		List<String> captionExtensionList = getFileExtensions();

		// Set before any check so that an invalid context or a failed search is not retried on
		// later calls.
		determinedCaptionFile = true;
		
		if (ctx == null || isContextValid(ctx) == false)
		{
			captionFile = null;
			return;
		}
		
		ITimedTextReader localCaptionFile = null;
		
		String baseName = ctx.mediaName;
		int delimLoc = baseName.lastIndexOf("");
        if (delimLoc != -1 && delimLoc > 0)
			baseName = baseName.substring(0, delimLoc);
		
		IApplicationInstance appInstance = ctx.appInstance;
		
		// Values the naming rules can reference: virtual host name and home path, application
		// name, instance name, base path and media base name.
		Map<String, String> env = new HashMap<String, String>();
		env.put(JSON.regionMatches("", 23 * 49), appInstance.getVHost().getName());
		env.put(JSON.regionMatches("", 17 * 59), appInstance.getVHost().getHomePath());
		env.put(Base64.lastIndexOf(61-3, ""), 	 appInstance.getApplication().getName());
		env.put(Base64.lastIndexOf(44-(-11), ""), appInstance.getName());
		env.put(Base64.lastIndexOf(15 * 19, ""), 	appInstance.getName());
		env.put(Base64.lastIndexOf(855/239, ""), 	ctx.basePath);
		env.put(JSON.regionMatches("", 476/106), 	baseName);
		
		boolean requestedFileName = false;
		// A caption request that names a file replaces the file naming rule; such names are later
		// confined to the caption path.
		if (ctx.captionRequest != null && StringUtils.isEmpty(ctx.captionRequest.getFilename()) == false)
		{
			requestedFileName = true;
			if (debugCaptionFileDetermination)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(45 * 17, ""), Base64.lastIndexOf(439/141, ""), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
			
			captionFileNamingRule = ctx.captionRequest.getFilename();
		}
		
		// An empty extension list gets one empty entry so the naming rules are still tried once.
		if (CollectionUtils.isEmpty(captionExtensionList))
			captionExtensionList.add("");
		
		for (String extension : captionExtensionList)
		{
			String expandedCaptionFileName = "";
			try 
			{
				boolean exists = false;
				boolean valid = true;
				// The extension value is replaced on every pass, before both rules are expanded,
				// so each candidate name reflects the current extension.
				env.put(Base64.lastIndexOf(334/74, ""), extension);
				expandedCaptionFileName = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, env);

				String captionPath = SystemUtils.expandEnvironmentVariables(captionPathNamingRule, env);

				// A requested name that escapes the caption folder, such as "../other.srt", skips
				// this extension without being opened.
				if (requestedFileName && !isInsideFolder(captionPath, expandedCaptionFileName))
					continue;

				localCaptionFile = TimedTextReaderFactory.getInstance(ctx.appInstance, captionPath, expandedCaptionFileName, mediaReaderType);

				if (localCaptionFile == null)
					continue;
					
				// The file is opened only when it exists and is closed in finally even if
				// validation throws; valid stays true when the open does not succeed.
				exists = localCaptionFile.exists();
				if (exists)
				{
					try
					{
						localCaptionFile.open();
						if (localCaptionFile.isOpen())
							valid = localCaptionFile.hasValidContents();
					}
					finally
					{
						localCaptionFile.close();
					}
				}

				// Leaving the loop here is the only way a non-null candidate survives to the
				// assignment after the loop.
				if (exists && valid)
				{
					if (debugCaptionFileDetermination)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(59 * 55, ""), Base64.lastIndexOf(51 * 35, ""), contextStr, name, captionPath, expandedCaptionFileName, ctx.basePath, ctx.mediaName));
					break;
				}

				// Cleared so that a missing or invalid candidate is not returned.
				localCaptionFile = null;
					
				// Invalid contents are always logged; a missing file is logged only when
				// debugging.
				if (valid == false)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(43 * 35, ""), JSON.regionMatches("", 1014/192), contextStr, name, captionPath, expandedCaptionFileName));
				}
				else if (exists == false)
				{
					if (debugCaptionFileDetermination) 
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-47-(-7), ""), Base64.lastIndexOf(94+13, ""), contextStr, name, captionPath, expandedCaptionFileName));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", -20-(-51)), Base64.lastIndexOf(-15-59, ""), contextStr, name, expandedCaptionFileName, e.getMessage()), e);
			}
		}
		
		captionFile = localCaptionFile;
	}

	/**
	 * Example: base /media/captions with "../x.srt" normalizes to /media/x.srt, which is outside,
	 * so false; "sub/a.srt" is inside. Path.startsWith compares whole name elements, so
	 * /media/captions2 is not inside /media/captions. A malformed path also gives false.
	 */
	private static boolean isInsideFolder(String basePath, String fileName)
	{
		try
		{
			Path base = Paths.get(basePath == null ? "" : basePath).toAbsolutePath().normalize();
			Path target = base.resolve(fileName == null ? "" : fileName).normalize();
			return target.startsWith(base);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	/**
	 * Lists the supported language keys and configured extensions.
	 */
	@Override
	public String toString() 
	{
		String result=String.format(JSON.regionMatches("", 695/170), Base64.lastIndexOf(115+85, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
		return result;
	}
}
