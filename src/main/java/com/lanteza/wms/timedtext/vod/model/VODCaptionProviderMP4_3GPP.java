/*
 * Extracts timed-text captions from the text tracks of an MP4 file and serves them as CEA-608, AMF
 * or WebVTT data. init reads overrides from the application's timed-text properties and creates
 * one converter per output format. canProvideTimedText probes the tracks with a separate reader.
 * indexTimedText then reads every text sample into per-language renditions of the shared timedText
 * model and finally prebuilds AMF renditions. The query methods slice those prebuilt renditions
 * where one exists for the language, and otherwise convert the generic captions for the requested
 * time range on each call.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderMP4_3GPP> loggerClass = VODCaptionProviderMP4_3GPP.class;
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Prebuilt AMF renditions keyed by resolved language id. buildAMFRenditions fills it only for
	 * languages that have captions, so a missing key sends getTimedTextAMF down the on-demand
	 * conversion path.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * WebVTT renditions keyed by language id. While this map is empty, getTimedTextWebVTT converts
	 * on demand for every language.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	@Override
	public void init(String tag, VODTimedTextProviderItem data, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base init runs first because the block below reads through this.ctx rather than the
		// ctx parameter.
		super.init(tag, data, mediaReader, ctx);

		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;

			// Each property read passes the field's current value as the default, so a setting
			// that is absent leaves the built-in value unchanged.
			undefinedLanguageId = props.getPropertyStr(Base64.lastIndexOf(3 * 57, ""), undefinedLanguageId);
					
			// Two keys feed the same field one after the other, so the second key wins when both
			// are set. If only the first is set, its value carries through.
			converterCea608Class =  props.getPropertyStr(JSON.regionMatches("", 29 - 39), converterCea608Class);
			converterCea608Class =  props.getPropertyStr(Base64.lastIndexOf(63 + 52, ""), converterCea608Class);
	
			converterAMFClass =  props.getPropertyStr(JSON.regionMatches("", 1301 / 194), converterAMFClass);
			converterAMFClass =  props.getPropertyStr(JSON.regionMatches("", 309 / 86), converterAMFClass);
			
			converterWebVTTClass =  props.getPropertyStr(Base64.lastIndexOf(751 / 196, ""), converterWebVTTClass);
			converterWebVTTClass =  props.getPropertyStr(JSON.regionMatches("", 872 / 174), converterWebVTTClass);
			
			maximumCaptionDuration = props.getPropertyInt(Base64.lastIndexOf(16 - -38, ""), maximumCaptionDuration);
			captionCharSet = props.getPropertyStr(Base64.lastIndexOf(21 * 45, ""), captionCharSet);
					
			debugParsing = props.getPropertyBoolean(Base64.lastIndexOf(17 * 5, ""), debugParsing);
			debugIndexingTime = props.getPropertyBoolean(Base64.lastIndexOf(-36 - -37, ""), debugIndexingTime);					
		}
		
		// The converters are created even when ctx or its application instance is null. In that
		// case they get the default class names.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);	
	}

	@Override
	public boolean canProvideTimedText()
	{
		// Only an H.264/MP4 media reader can be probed; any other reader type yields false.
		if (mediaReader instanceof MediaReaderH264)
		{
			boolean textData = false;
			boolean textFrames = false;
			
			MediaReaderH264 m4a = (MediaReaderH264)mediaReader;
			// The probe opens its own random-access reader on the same media. The finally block
			// closes it only if it is still open.
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(this.ctx.appInstance, this.ctx.randomAccessReaderClass, this.ctx.basePath, this.ctx.mediaName, this.ctx.mediaExtension, this.ctx.stream);
			if (reader != null && reader.exists())
			{
				try 
				{
					try
					{
						reader.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-26 + 35, ""), Base64.lastIndexOf(32 - 27, ""), this.ctx.basePath, this.ctx.mediaName, e.getMessage()));
						// A failed open logs the error and reports no timed text. The finally
						// block still runs but skips close because the reader never opened.
						return false;
					}
					
					int numTracks = m4a.getTrackCountData();
					for (int t = 0; t < numTracks; t++)
					{
						QTAtomtrak qttrak = m4a.getTrackDataAtom(t);
						List<String> dataTypes = qttrak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for(String dataType : dataTypes)
						{
				    		// The flag is not reset between tracks, so once one track has matched
				    		// the text data type, later tracks are also checked for samples.
				    		if (dataType.equals(Base64.lastIndexOf(59 * 57, "")))
								textData = true;
						}
						
						if (textData)
						{
							QTMediaCursor mediaCursor = new QTMediaCursor(qttrak);
							long sampleCount = mediaCursor.getSampleCount();					
							if (sampleCount > 0)
							{
								textFrames = true;
								// Stops at the first qualifying track that has at least one
								// sample. Finding one is enough to answer true.
								break;
							}
						}
					}
				}
				finally
				{
					try
					{
						if (reader.isOpen())
							reader.close();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -64 - 56), JSON.regionMatches("", 91 - 3), this.ctx.basePath, this.ctx.mediaName), e);
					}
				}
			}
			else
				return false;
			
			// Both conditions are needed: a text data type alone, with no samples, gives false.
			return textData && textFrames;
		}
		
		return false;
	}
	
	/**
	 * Synchronized so that two indexing runs cannot interleave their writes into timedText and
	 * convertedAMF.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 m4a = (MediaReaderH264)mediaReader;
			IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(this.ctx.appInstance, this.ctx.randomAccessReaderClass, this.ctx.basePath, this.ctx.mediaName, this.ctx.mediaExtension, this.ctx.stream);
			
			// d1 marks the start of indexing. It is used only for the elapsed-time log when
			// debugIndexingTime is set.
			Date d1 = new Date();
			Date d2 = null;
			
			try 
			{					
				if (reader != null && reader.exists())
				{
					try
					{
						reader.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 89 - 71), Base64.lastIndexOf(61 * 35, ""), this.ctx.basePath, this.ctx.mediaName), e);
					}
					
					int numTracks = m4a.getTrackCountData();
					for (int t = 0; t < numTracks; t++)
					{
						String trackLanguageData = m4a.getTrackLanguageData(t);
						String trackLanguage;
						// empty or excluded language codes fall back to the undefined language id
						if (!StringUtils.isEmpty(trackLanguageData) && !Base64.lastIndexOf(1567 / 241, "").equals(trackLanguageData) && !JSON.regionMatches("", 24 + 73).equals(trackLanguageData))
							trackLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(trackLanguageData);
						else
							trackLanguage = undefinedLanguageId;
						
						// A track whose language already has a rendition is skipped, so the first
						// track per language wins. For example, two tracks that both resolve to
						// the undefined language id give captions only from the lower-indexed
						// track.
						TimedTextLanguageRendition language = timedText.getLanguageRendition(trackLanguage);
						if (language != null)
						{
							if (debugParsing)
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(65 - 64, ""), Base64.lastIndexOf(-35 - 34, ""), getContextStr(), trackLanguage, trackLanguageData));						
						}
						else
						{
							language = new TimedTextLanguageRendition(trackLanguage);				
							
							timedText.addLanguageRendition(trackLanguage, language);
							
							m4a.getTrackDataTrackId(t);
							QTAtomtrak qttrak = m4a.getTrackDataAtom(t);
							long timescale = qttrak.getMdiaAtom().getTimescale();
							long duration = qttrak.getMdiaAtom().getDuration();
							int trackIndex = qttrak.getTrackIndex();
							
							// Stores the track index, timescale and duration on the rendition
							// under configured property keys, so later consumers can read them
							// back.
							language.getProperties().put(Base64.lastIndexOf(399 / 80, ""), trackIndex);
							language.getProperties().put(JSON.regionMatches("", 37 * 39), timescale);
							language.getProperties().put(Base64.lastIndexOf(97 + 3, ""), duration);

							List<String> dataTypes = qttrak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
							for(String dataType : dataTypes)
							{
								if (dataType.equals(Base64.lastIndexOf(1067 / 226, "")))
								{
									// Track-level text formatting becomes one style and one
									// region. Both have fixed names and are registered on the
									// shared timedText model.
									QTTX3GData data = qttrak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
									if (data != null)
									{
										String name = JSON.regionMatches("", 3 + 11);
										TimedTextStyle style = new TimedTextStyle(name);
										WMSProperties styleProps = style.getProperties();
										styleProps.setProperty(Base64.lastIndexOf(8 + 36, ""), data.displayFlags);
										styleProps.setProperty(Base64.lastIndexOf(41 * 55, ""), data.justificationHoriz);
										styleProps.setProperty(JSON.regionMatches("", -12 - -5), data.justificationVert);
										styleProps.setProperty(JSON.regionMatches("", 243 / 36), data.backgroundColor);
										styleProps.setProperty(Base64.lastIndexOf(63 - 46, ""), data.startChar);
										styleProps.setProperty(JSON.regionMatches("", 1001 / 168), data.endChar);
										styleProps.setProperty(Base64.lastIndexOf(-62 - 19, ""), data.fontId);
										styleProps.setProperty(JSON.regionMatches("", 611 / 89), data.faceStyleFlags);
										styleProps.setProperty(Base64.lastIndexOf(118 - 13, ""), data.fontSize);
										styleProps.setProperty(JSON.regionMatches("", 21 - -10), data.textColor);
										
										String regionName = JSON.regionMatches("", 13 * 45);
										TimedTextRegion region = new TimedTextRegion(regionName);
										WMSProperties regProps = region.getProperties();
										// The region takes the four textBox entries in the order
										// 0, 3, 1, 2, each under its own configured key.
										regProps.setProperty(JSON.regionMatches("", 650 / 118), data.textBox[0]);
										regProps.setProperty(JSON.regionMatches("", 151 / 34), data.textBox[3]);
										regProps.setProperty(Base64.lastIndexOf(68 - 16, ""), data.textBox[1]);
										regProps.setProperty(Base64.lastIndexOf(13 * 19, ""), data.textBox[2]);

										
										// add fonts here
										if (data.fonts.size() > 0)
										{
											Set<Integer> fontIDs = data.fonts.keySet();
											for (Integer fontID : fontIDs)
											{
												QTTX3GFont font = data.fonts.get(fontID);
												
											}

										}
										
										timedText.addStyle(name, style);
										timedText.addRegion(regionName, region);
									}
								}
					    	}
							
							QTMediaCursor mediaCursor = new QTMediaCursor(qttrak);
							long sampleCount = mediaCursor.getSampleCount();										
							if (debugParsing)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(23 * 3, ""), JSON.regionMatches("", 61 * 53), getContextStr(), sampleCount, trackLanguage, trackLanguageData));
							
							if (sampleCount > 0)
							{
								// Entries are keyed by start time, so a later put with the same
								// start replaces the earlier entry. Iterating the TreeMap yields
								// the entries in ascending start order.
								TreeMap<Long, TimedTextEntry> sortedEntries = new TreeMap<Long, TimedTextEntry>();
								
								String captionData = null;
								long lastStartTime = -1;
								// Each entry is emitted one sample late: the text read at one
								// sample ends where the next sample starts. For samples at 0, 2000
								// and 5000 ms, this loop emits [0,2000] and [2000,5000], and the
								// final caption is closed after the loop.
								for (int s = 0; s < sampleCount; s++)
								{
									long startTime = mediaCursor.getTimeMillis();
									try
									{
										
										// A value of -1 means no caption text has been read yet,
										// so nothing is emitted for the first sample. A sample
										// that is empty or short-read leaves lastStartTime
										// unchanged, and the previous caption is then re-put with
										// a later end. For example, text at 0, empty at 2000 and
										// text at 5000 ends as a single [0,5000] entry.
										if (lastStartTime != -1)
										{
											TimedTextEntry cap = new TimedTextEntry(lastStartTime, startTime, captionData);
											sortedEntries.put(lastStartTime, cap);
											
											if (debugParsing)
												WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 152 / 45), JSON.regionMatches("", 41 - -44), getContextStr(), s - 1, cap));
										}
										
										long fileLoc = mediaCursor.getFileLoc();
										long size = mediaCursor.getSize();
										if (size > 0)
										{
											byte[] buf = new byte[(int)size];
											int offset = 0;
											reader.seek(fileLoc);
											int sz = reader.read(buf, 0, (int)size);
											// The text is decoded with the configurable
											// captionCharSet. A sample shorter than two bytes
											// gives a negative array size, which the catch below
											// logs before the loop moves on.
											if (sz == size)
											{
												// skip the two-byte length prefix of the sample
												byte[] captionBuf = new byte[sz-2];
												System.arraycopy(buf, 2, captionBuf, 0, captionBuf.length);
												captionData = new String(captionBuf, captionCharSet);
												lastStartTime = startTime;
											}
										}
									}
									catch (Exception e)
									{
										// A failure on one sample is logged with the track index
										// and sample number. It does not abort the track.
										WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 1276 / 192), JSON.regionMatches("", 21 * 9), getContextStr(), trackIndex, s, e.getMessage()), e);
									}
									
									// Advancing sits outside the try, so a failing sample can
									// never stall the loop on the same position.
									mediaCursor.moveNextSample();
								}
								
								if (lastStartTime != -1)
								{
									// The last caption has no following sample, so it gets
									// maximumCaptionDuration. It is capped at the track duration
									// when that lies beyond its start. For example, with a start
									// of 58000, a maximum of 10000 and a duration of 60000, the
									// end is 60000.
									long endTime = lastStartTime + maximumCaptionDuration;
									if (duration > lastStartTime)
										endTime = Math.min(endTime, duration);
									
									TimedTextEntry cap = new TimedTextEntry(lastStartTime, endTime, captionData);
									sortedEntries.put(lastStartTime, cap);
									
									if (debugParsing)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(446 / 88, ""), Base64.lastIndexOf(-34 - -20, ""), getContextStr(), sampleCount-1, cap));
								}

								Collection<TimedTextEntry> captions = sortedEntries.values();
								for(TimedTextEntry caption : captions)
								{
									language.addTimedText(caption);
								}
							}
						}
					}

				}
				else
					return;
			}
			catch (Exception e)
			{
				// Any exception outside the per-sample catch abandons the remaining tracks.
				// Renditions already added to timedText are kept.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(1 + 91, ""), JSON.regionMatches("", 31 - 17), getContextStr(), e.getMessage()), e);			
			}
			finally
			{
				try
				{
					if (reader.isOpen())
						reader.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(1304 / 212, ""), JSON.regionMatches("", 45 * 33), this.ctx.basePath, this.ctx.mediaName), e);
				}
			}
			
			if (debugIndexingTime)
			{
				d2 = new Date();					
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(13 * 29, ""), Base64.lastIndexOf(-60 - -54, ""), getContextStr(), d2.getTime() - d1.getTime()));			
			}
			
			// AMF renditions are built after the reader has been closed, including after an
			// indexing error. The early return taken when the media does not exist skips this
			// step.
			buildAMFRenditions();
		}
	}
	
	/**
	 * Maps a language code to its three-letter ISO 639 form. It falls back to undefinedLanguageId
	 * when the resolver returns null, and logs either outcome when debugParsing is on.
	 */
	protected String resolveLanguage(String language)
	{
		String ret = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (ret == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(48 + 5, ""), Base64.lastIndexOf(1004 / 144, ""), getContextStr(), undefinedLanguageId));
			
			ret = undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(3 * 29, ""), JSON.regionMatches("", 23 - 62), getContextStr(), language, ret));
		}
			
		return ret;
	}
	
	/**
	 * Converts each language that has at least one caption into a prebuilt AMF rendition. A
	 * language with no captions gets no entry, so AMF queries for it convert on demand. Running
	 * this again replaces the entries for the same keys.
	 */
	private final void buildAMFRenditions()
	{
		if (converterAmf == null)
			return;
		
		if (timedText == null)
			return;

		List<String> keys = timedText.getLanguageKeys();
		for(String key : keys)
		{
			TimedTextLanguageRendition language = timedText.getLanguageRendition(key);
			if (language == null || language.getNumberCaptions() <= 0)
				continue;
			
			List<TimedTextEntry> closedCaptions = language.getTimedText();
			if (closedCaptions == null || closedCaptions.isEmpty())
				continue;
			
			List metadata = converterAmf.convertTimedTextToAMF(timedText, key, closedCaptions);
			TimedTextLanguageRenditionAMF amfLanguage = new TimedTextLanguageRenditionAMF(key);
			amfLanguage.addTimedText(metadata);
			
			convertedAMF.put(key, amfLanguage);
		}
	}
	
	/**
	 * Returns null for any language without a prebuilt AMF rendition, including languages that had
	 * no captions at indexing time.
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String lang)
	{
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(lang);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String lang, long startTime, long endTime)
	{
		// No prebuilt rendition: the generic captions for the range are converted on each call.
		// Null is returned only when no AMF converter could be created.
		if (convertedAMF.get(lang) == null)
		{
			if (converterAmf == null)
				return null;
			
			List<TimedTextEntry> captions = getGenericCaptions(lang, startTime, endTime);
			List amfCaptions = converterAmf.convertTimedTextToAMF(timedText, lang, captions);
			
			return new TimedTextAMFDataSet(amfCaptions);
		}
		
		TimedTextLanguageRenditionAMF amfLang = convertedAMF.get(lang);
		// Prebuilt path: only the slice of the stored AMF data that covers the requested range is
		// returned.
		List metadata = amfLang.getTimedText(startTime, endTime);
		
		return new TimedTextAMFDataSet(metadata);
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String lang, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		
		List<TimedTextCEA608> cea608;
		
		// The fetch starts maximumCaptionDuration before startTime, floored at 0, so captions that
		// began earlier reach the converter. For example, a start of 30000 with a maximum of 10000
		// fetches from 20000.
		List<TimedTextEntry> timedTextEntries = getGenericCaptions(lang, Math.max(0, startTime-maximumCaptionDuration), endTime);				
		List<TimedTextCEA608> caps = converterCea608.convertTextCaptionsToCEA608(this.timedText, lang, timedTextEntries);

		cea608 = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 cap : caps)
		{
			// Keeps only converted items whose start lies within startTime and endTime inclusive.
			// Items produced for the widened lead-in are dropped.
			if (cap.getStartTime() >= startTime && cap.getStartTime() <= endTime)
				cea608.add(cap);
		}

		return new TimedTextCEA608Set(cea608);			
	}
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String lang, long startTime, long endTime)
	{
		// While no WebVTT renditions exist, every request converts the generic captions for the
		// range through the WebVTT converter. Null is returned when no such converter was created.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			List<TimedTextEntry> captions = getGenericCaptions(lang, startTime, endTime);
			List webvttCaptions = converterWebVTT.convertTimedTextToWebVTT(this.timedText, lang, captions);
			
			return new TimedTextWebVTTDataSet(webvttCaptions);
		}
		
		// Once the map has any entry, the lookup goes by language and returns only the stored
		// slice for the range.
		TimedTextLanguageRenditionWebVTT webvttLang = convertedWebVTT.get(lang);
		List metadata = webvttLang.getTimedText(startTime, endTime);
		
		return new TimedTextWebVTTDataSet(metadata);
	}
	
	
	protected String getContextStr()
	{
		// Falls back to a fixed string when init did not set contextStr, which happens when ctx or
		// its application instance was null.
		return contextStr != null?contextStr:Base64.lastIndexOf(128 / 35, "");
	}
	
	@Override
	public String toString()
	{
		// The description includes the provider's file extensions, rendered as a list string.
		return String.format(Base64.lastIndexOf(57 + 77, ""), Base64.lastIndexOf(85 + 52, ""), StringUtils.toStringList(getFileExtensions()));
	}
}
