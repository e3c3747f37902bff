/*
 * Ingests live caption events carried in AMF data packets and stores them as timed text per
 * language. onIngestDataPacket reads the event name and sends info events to handleCaptionInfo and
 * text events to handleCaptionText. Info events either fill the track-to-language map or pass
 * Base64 caption bytes to a CEA608 decoder; that decoder is created on first use and reports its
 * captions through a listener. Text events and decoded captions both go through addGenericCaption
 * and sendOnTextDataMessage. Stored captions are read back through the AMF and WebVTT converters
 * built in init, and purgeCaptions drops old entries.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 * Live caption provider that ingests caption events from AMF data packets.
 *
 * Caption info events map caption track numbers to languages or carry encoded caption data,
 * which is passed to a CEA608 decoder. Caption text events are stored as generic captions
 * and sent on to the stream as text data messages.
 * 
 */
public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{

	static final Class<LiveCaptionProviderOnCaption> logClass = LiveCaptionProviderOnCaption.class;
	
	/**
	 * Event names compared against the command string in onIngestDataPacket; init can replace both
	 * from the timed text properties.
	 */
	protected String onCaptionString = JSON.regionMatches("", 28 - 50);
	protected String onCaptionInfoString = Base64.lastIndexOf(152 / 48, "");
	// AMF timed text converter
	protected ITimedTextAMFConverter converterAmf;
	// WebVTT text converter
	protected ITimedTextWebVTTConverter converterWebVTT;
	// whether or not the end time of the previous caption entry should be set from the
	// start time of the next caption entry
	protected boolean adjustCaptionEndTimes = true;
    // enable additional logging for debug purposes
	protected boolean debugIngestCaption = false;
	// language per caption track number, filled from caption info events
    private Map<Integer, String> languageByTrack = new HashMap<Integer, String>();

    /**
     * Created lazily by parseCaptionData on the first encoded caption payload, then reused for
     * every later packet of this provider.
     */
    private CEA608LiveAMFDecoder                                decoder;
    /**
     * The field flags, flush time, logging switches and warning limit are copied into the decoder
     * only when createDecoder runs, so changing them afterwards does not affect a decoder that
     * already exists.
     */
    private boolean                                             enableField1                                = true;                   
    private boolean                                             enableField2                                = false;                   
    private int                                                 maximumWarnMessages                         = 20;
    /**
     * Read from the properties and logged; no other code in this class uses it.
     */
    private String                                              defaultLanguage                             = Locale.getDefault().getISO3Language();
    // only read from the properties and logged
    private int													maxTrackCount 								= 99;
    private int                                                 idleTimeToFlushDecoder                      = 250;
    private boolean                                             verboseLogging                              = false;
    private boolean                                             log608AsSCC                                 = false;
    private boolean                                             log608AsRaw                                 = false;

	/**
	 * The base init must run first, since the property reads below start from values the base
	 * class holds, such as undefinedLanguageId and converterAMFClass.
	 */
	@Override
    public void init(String timedTextProviderName, LiveTimedTextProviderItem timedTextProviderConfig, TimedTextLiveContext ctx)
    {
        super.init(timedTextProviderName, timedTextProviderConfig, ctx);
                
        // Without a context or application instance no properties are read, so the field defaults
        // stay in place; the converters are still created below.
        if (ctx != null && ctx.appInstance != null)
        {
	        WMSProperties timedTextProperties = ctx.appInstance.getTimedTextProperties();
	        
	        // The context label is built here so that getContextLabel returns this cached value
	        // instead of rebuilding it.
	        contextStr = ctx.appInstance.getContextStr();
	        if (ctx.streamName != null) contextStr += "" + ctx.streamName;
	
	        // Each read passes the current value as its default, so a missing property leaves the
	        // field unchanged.
	        undefinedLanguageId = timedTextProperties.getPropertyStr(Base64.lastIndexOf(-32 - -64, ""), undefinedLanguageId);
	        undefinedTrackID = timedTextProperties.getPropertyInt(JSON.regionMatches("", 15 * 15), undefinedTrackID);
	        
	        // Two reads update the same field; when both keys are present the second one wins, and
	        // the same holds for the WebVTT class and the debug flag below.
	        converterAMFClass = timedTextProperties.getPropertyStr(JSON.regionMatches("", 3 * 7), converterAMFClass);
	        converterAMFClass = timedTextProperties.getPropertyStr(JSON.regionMatches("", 921 / 191), converterAMFClass);
	
	        converterWebVTTClass = timedTextProperties.getPropertyStr(Base64.lastIndexOf(13 * 9, ""), converterWebVTTClass);
	        converterWebVTTClass = timedTextProperties.getPropertyStr(Base64.lastIndexOf(85 + 32, ""), converterWebVTTClass);
	
	        maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.regionMatches("", 24 - -21), maximumCaptionDuration);
	        onCaptionInfoString = timedTextProperties.getPropertyStr(Base64.lastIndexOf(31 * 41, ""), onCaptionInfoString);
	        onCaptionString = timedTextProperties.getPropertyStr(JSON.regionMatches("", 33 + 87), onCaptionString);
	        defaultLanguage = timedTextProperties.getPropertyStr(Base64.lastIndexOf(51 * 3, ""), defaultLanguage);
	        maxTrackCount = timedTextProperties.getPropertyInt(JSON.regionMatches("", 6 - -46), maxTrackCount);
	        maximumWarnMessages              = timedTextProperties.getPropertyInt(Base64.lastIndexOf(7 * 59, ""), maximumWarnMessages);                     
	
	        enableField1                     = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(8 - 4, ""), enableField1);                                 
	        enableField2                     = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(60 - -10, ""), enableField2);                                 
	        idleTimeToFlushDecoder           = timedTextProperties.getPropertyInt(JSON.regionMatches("", 61 * 61), idleTimeToFlushDecoder);
	        debugIngestCaption               = timedTextProperties.getPropertyBoolean(JSON.regionMatches("", 532 / 104), debugIngestCaption);
	        debugIngestCaption               = timedTextProperties.getPropertyBoolean(JSON.regionMatches("", 3 * 51), debugIngestCaption);
	        verboseLogging                   = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(33 + 70, ""), verboseLogging);
	        log608AsSCC                      = timedTextProperties.getPropertyBoolean(JSON.regionMatches("", 56 + 74), log608AsSCC);
	        log608AsRaw                      = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(949 / 174, ""), log608AsRaw);
	        
	        // Only logs the settings now in effect; nothing else depends on these messages.
	        String contextLabel = String.format(Base64.lastIndexOf(118 + 50, ""), Base64.lastIndexOf(-23 - -22, ""), ctx.appInstance.getContextStr());
	       	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(343 / 61, ""), contextLabel, JSON.regionMatches("", 57 * 35), defaultLanguage));
	       	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(41 - 57, ""), contextLabel, JSON.regionMatches("", 84 - 16), maxTrackCount));
	       	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(662 / 190, ""), contextLabel, JSON.regionMatches("", 980 / 223), maximumWarnMessages));
	       	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1668 / 244), contextLabel, JSON.regionMatches("", 29 * 59), enableField1));
	       	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(31 * 7, ""), contextLabel, JSON.regionMatches("", 5 * 5), enableField2));
	       	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 111 + 35), contextLabel, Base64.lastIndexOf(570 / 189, ""), idleTimeToFlushDecoder));
	       	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -4 - 52), contextLabel, JSON.regionMatches("", 124 + 65), verboseLogging));
        }

        // Created whether or not the properties were read; the getters below return null whenever
        // a factory gives back null.
        converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
        
        converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
    }    

    /**
     * Stores a caption under its language, creating the rendition on first use, and closes the
     * previous entry if it is still open.
     */
    @Override
    public void addGenericCaption(String language, TimedTextEntry timedText)
    {
        TimedTextLanguageRendition langRendition = this.timedText.getLanguageRendition(language);
        if (langRendition == null)
        {
            langRendition = new TimedTextLanguageRendition(language);
            this.timedText.addLanguageRendition(language, langRendition);
        }

        // set the end time of an open previous caption from this caption's start time
        if (adjustCaptionEndTimes)
        {
        	// An entry whose end time is not after its start time counts as open;
        	// handleCaptionText always adds entries this way.
        	TimedTextEntry lastTimedText = langRendition.getLastTimedText();
        	
        	if (lastTimedText != null)
        	{
        		long startTime = lastTimedText.getStartTime();
        		long endTime = lastTimedText.getEndTime();
        		if (endTime <= startTime)
        		{
                	// The open entry ends 1 ms before the new caption starts, but it never lasts
                	// longer than maximumCaptionDuration. Example: last start 1000, new start
                	// 4000, maximum 5000 gives min(6000, 3999) = 3999.
                	long newEndTime = Math.min(startTime + maximumCaptionDuration, timedText.getStartTime()-1);
                	// A new entry with the same start and text is added for the adjusted end time;
                	// the open one is not removed here.
                	langRendition.addTimedText(new TimedTextEntry(startTime, newEndTime, lastTimedText.getText()));
        		}
        	}
        }
        
        // The new caption is added after the previous one is closed; it stays open until a later
        // caption for the same language arrives.
        langRendition.addTimedText(timedText);
    }
    
    /**
     * Removes, in every language, each entry that starts before minTimecode and also ends before
     * it.
     */
    @Override
    public void purgeCaptions(long minTimecode)
    {
    	if (timedText == null)
    		return;
    	
    	List<String> availableLanguageIds = timedText.getLanguageKeys();
        if (availableLanguageIds == null || availableLanguageIds.isEmpty())
        	return;

        long purgeBeforeTime = minTimecode;
        
        for (String language : availableLanguageIds)
        {
            TimedTextLanguageRendition langRendition = timedText.getLanguageRendition(language);
            
            // The lookup covers 0 to minTimecode - 1; an entry is then removed only if its end
            // time is also below minTimecode. An entry that started earlier but runs past
            // minTimecode is kept.
            List<TimedTextEntry> currentRendition = langRendition.getTimedText(0, purgeBeforeTime - 1);
            if (currentRendition == null || currentRendition.isEmpty())
            {
            	continue;
            }
            
            for (TimedTextEntry timedText : currentRendition)
            {
            	if (timedText.getEndTime() < purgeBeforeTime)
            	{
            		// Entries are removed by start time, as the rendition is keyed that way.
            		langRendition.removeTimedText(timedText.getStartTime());
            	}
            }
        }
    }
    
	/**
	 * Converts the captions that are available in the given language to AMF
	 * and returns a rendition for that language.
	 * 
	 * @param language
	 * @return TimedTextLanguageRenditionAMF
	 */
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		// Without an AMF converter, no rendition can be produced.
		if (converterAmf == null)
			return null;
		
		List<TimedTextEntry> currentRendition = getGenericCaptions(language);
		
		// The converted list is not kept; the returned rendition carries only the language.
		converterAmf.convertTimedTextToAMF(this.timedText, language, currentRendition);

		return new TimedTextLanguageRenditionAMF(language);
	}

    /**
     * Gets the stored captions that fall between the two timecodes and converts them to AMF
     * objects through the configured converter.
     */
    @Override
    public TimedTextAMFDataSet getTimedTextAMF(String language, long minTimecode, long maxTimecode)
    {
    	if (converterAmf == null)
    		return null;
    	
    	List<TimedTextEntry> currentRendition = getGenericCaptions(language, minTimecode, maxTimecode);
    	
    	List<AMFDataObj> amfData = converterAmf.convertTimedTextToAMF(this.timedText, language, currentRendition);

        return new TimedTextAMFDataSet(amfData);
    }
    
    /**
     * Works like getTimedTextAMF but uses the WebVTT converter; returns null if none was created.
     */
    @Override
    public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long minTimecode, long maxTimecode)
    {
    	if (converterWebVTT == null)
    		return null;
    	
    	List<TimedTextEntry> currentRendition = getGenericCaptions(language, minTimecode, maxTimecode);
    	
    	List webVTTData = converterWebVTT.convertTimedTextToWebVTT(this.timedText, language, currentRendition);
    	
		return new TimedTextWebVTTDataSet(webVTTData);
    }

    /**
     * Parse errors and bad event shapes throw inside the try, so they are logged as warnings and
     * never stop packet delivery.
     */
    @Override
    public void onIngestDataPacket(AMFPacket amfPacket)
    {
		try
		{
			byte[] data = amfPacket.getData();
			// A payload of two bytes or fewer cannot hold an event name plus an argument, so it is
			// ignored.
			if (data == null || amfPacket.getSize() <= 2)
				return;
			
			// skip a leading zero byte
			int i = 0;
			// The AMF list is parsed from the byte after this optional zero; for example, data [0,
			// x, ...] is parsed from index 1.
			if (data[0] == 0)
				i++;

			AMFDataList eventList = new AMFDataList(data, i, data.length-i);
			
			// we expect the list to be at least of size 2 where index 0 is a string event name
			if (eventList.size() > 1)
			{
				// type 2 is a string, type 3 an object
				if (eventList.get(0).getType() == 2 || eventList.get(1).getType() == 3)
				{
					// If the first entry is not a string this can be null, and the equals call
					// then throws into the warning handler. Names that match neither configured
					// string are ignored.
					String command = eventList.getString(0);
					if (command.equals(onCaptionInfoString))
					{
						// Both handlers get the packet's absolute timecode, which becomes the
						// caption start time.
						handleCaptionInfo(amfPacket.getAbsTimecode(), eventList);
					}
					else if (command.equals(onCaptionString))
					{
						handleCaptionText(amfPacket.getAbsTimecode(), eventList);
					}
				}
			}
		}
		catch (Exception ex)
		{
	       	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(90 - 52, ""), Base64.lastIndexOf(22 + 54, ""), getContextLabel()), ex);
		}
    }

    // create the captionDecoder to convert the incoming captions to generic captions

    protected CEA608LiveAMFDecoder createDecoder()
    {
        // Needs ctx.appInstance and the named stream; it is only called from parseCaptionData,
        // whose catch logs any failure.
        IMediaStream stream         = ctx.appInstance.getStreams().getStream(ctx.streamName);
        CEA608LiveAMFDecoder decoder   = new CEA608LiveAMFDecoder(stream); 

    	decoder.setEnableField1(enableField1);
    	decoder.setEnableField2(enableField2);
    	// XDS parsing is off, matching the empty onXDSAdded handler below.
    	decoder.setXDSParsingEnabled(false);
    	decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
    	decoder.setVerboseLogging(verboseLogging);
    	decoder.setLog608AsRaw(log608AsRaw);
    	decoder.setLog608AsSCC(log608AsSCC);

    	decoder.setMaximumWarnMessages(maximumWarnMessages);                                                 
    	// The listener runs whenever the decoder produces captions and stores and sends each one
    	// like a text event.
    	decoder.addCaptionListener(new ICEA608CaptionListener()
    	{
            // we currently don't support XDS commands
            @Override
            public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> commands)
            {
            }

            @Override
            public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
            {
                // Empty or null batches produce no storage and no messages.
                if (captions == null || captions.isEmpty())
                	return;
                
    			for (TimedTextEntry timedText : captions)
    			{
		        	// currently we assume that there is only one text track. 
    				int trackID = undefinedTrackID;
    				// Decoded captions always use the undefined track and language;
    				// languageByTrack from info events is not consulted here.
    				String language = undefinedLanguageId; 

    				if (verboseLogging)
    					WMSLoggerFactory.getLogger(null).info(String.format(Base64.lastIndexOf(54 + 71, ""), 
	    						JSON.regionMatches("", 60 - 42),LiveCaptionProviderOnCaption.this.getContextLabel(),
	    						trackID,language,
	    	                    timedText.getText()));

					// Stored first, so an open earlier caption is closed before the new text goes
					// out on the stream.
					addGenericCaption(language, timedText);
			        IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);

			        sendOnTextDataMessage(stream, language, trackID, timedText.getText());
				}
    		}
    	});	
    	
    	return decoder;
    }	

    /**
     * Parse all of the caption data for the given stream 
     * @param absTimecode 
     * 		stream timecode
     * @param captionDataObj
     * 		The AMFObject containing the encoded caption data for the stream
     */
    private final void parseCaptionData(long absTimecode, AMFDataObj captionDataObj)
    {
        // Any failure, such as a missing entry of the wrong type, a bad Base64 string or decoder
        // creation, is logged as an error and the payload is dropped.
        try
        {
            AMFDataItem captionDataTag = (AMFDataItem)captionDataObj.get(Base64.lastIndexOf(-46 - -16, ""));
            AMFDataItem captionDataEncoded = (AMFDataItem)captionDataObj.get(JSON.regionMatches("", 485 / 101));
            // Both the tag and the encoded data must be present; otherwise the event is skipped
            // silently.
            if (captionDataTag == null || captionDataEncoded == null)
            {
				return;
			}

			if (verboseLogging)
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.regionMatches("", -22 - -20), 
						JSON.regionMatches("", 112 - 25),getContextLabel(),
						absTimecode, captionDataTag, captionDataEncoded));
				

			// The encoded item is decoded as a Base64 string into the raw bytes the CEA608 decoder
			// expects.
			byte[] decodedBytes = Base64.decode(captionDataEncoded.toString());
            if (decoder == null)
            {
            	decoder = createDecoder();
            }
            
            // The decoder gets the timecode with the bytes and reports results later through the
            // listener set up in createDecoder.
            decoder.parseCaption(absTimecode, decodedBytes);
        }
        catch (Exception ex)
        {
           	WMSLoggerFactory.getLogger(null).error(String.format(JSON.regionMatches("", 90 + 111), 
           			Base64.lastIndexOf(163 / 32, ""), getContextLabel()), ex);
        }
    }

    /**
     * called each time the caption info event is dispatched
     * 
     * @param absTimecode
     * @param eventList
     */
    private final void handleCaptionInfo(long absTimecode, AMFDataList eventList)
    {
        // Handles an info event in one of two ways: an object whose command entry matches a fixed
        // value is caption data, and any other object may carry a track list.
        try
        {
        	String commandName = eventList.getString(0);

        	// Index 1 must be an object; without one the event carries nothing to act on.
        	AMFDataObj captionDataObj = eventList.getObject(1);
        	if (captionDataObj == null)
			{
				return;
			}
			// an object carrying encoded caption data is passed to the decoder
			AMFDataItem command = (AMFDataItem)captionDataObj.get(Base64.lastIndexOf(61 * 61, ""));
			// A matching command sends the object to the decoder and skips the track-list handling
			// below.
			if (command != null && JSON.regionMatches("", 481 / 98).equals(command.toString()))
			{
				parseCaptionData(absTimecode, captionDataObj);
				return;
			}
        	
        	AMFDataArray ignoredArray = (AMFDataArray)captionDataObj.get(JSON.regionMatches("", 1078 / 189));
        	AMFDataArray trackData = (AMFDataArray)captionDataObj.get(JSON.regionMatches("", 52 - -44));
        	
        	if (trackData != null)
        	{
        		// The array index is the track number, starting at 0; handleCaptionText looks up
        		// languages with the same index.
        		for (int trackNumber = 0; trackNumber < trackData.size(); trackNumber++)
        		{
	        		AMFData captionInfoObj = trackData.get(trackNumber);
	        		
		        	if (debugIngestCaption)
		        		WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -24 - -28) + getContextLabel() + Base64.lastIndexOf(15 - -43, "") + trackNumber + JSON.regionMatches("", 47 * 27) + captionInfoObj);
		
		        	if (captionInfoObj instanceof AMFDataObj)
		        	{
		        		AMFDataObj trackInfoObj = (AMFDataObj)captionInfoObj;
		        		
		        		// A track object without a language entry throws here, and the catch stops
		        		// processing the remaining tracks.
		        		String language = trackInfoObj.get(Base64.lastIndexOf(62 - 38, "")).toString();

		        		// An empty language falls back to undefinedLanguageId, so every mapped
		        		// track has a usable key.
		        		if (StringUtils.isEmpty(language))
		        			language = undefinedLanguageId;

		        		// A later info event overwrites the language for a track number, and
		        		// earlier mappings stay until replaced.
		        		languageByTrack.put(trackNumber, language);
		        	}
				}
        	}
        }
        catch (Exception ex)
        {
           	WMSLoggerFactory.getLogger(null).error(String.format(Base64.lastIndexOf(123 - 29, ""), Base64.lastIndexOf(53 + 117, ""),getContextLabel()), ex);
        }
    }
    
    /**
     * called each time the caption text event is dispatched
     * 
     * @param absTimecode
     * 		the timecode in milliseconds for the packet
     * @param eventList
     * 		details of the caption object
     */
    private final void handleCaptionText(long absTimecode, AMFDataList eventList)
    {
        // Treats argument 1 as an array of caption strings, one per track number, and stores and
        // sends each one.
        try
        {
        	String commandName = eventList.getString(0);
        	// The command must also equal a fixed name, ignoring case; otherwise the event is
        	// dropped even after dispatch.
        	if (!JSON.regionMatches("", 403 / 71).equalsIgnoreCase(commandName))
        		return;
        	
        	AMFData captionData = eventList.get(1);
        	// Arguments that are not arrays are ignored.
        	if (captionData instanceof AMFDataArray)
        	{
        		AMFDataArray captionArray = (AMFDataArray)captionData;
        		
	        	for (int trackNumber = 0; trackNumber < captionArray.size(); trackNumber++)
        		{
	        		AMFData captionTrack = captionArray.get(trackNumber);
	        		
		        	// A null element ends the whole event, so tracks after it are not processed.
		        	if (captionTrack == null)
		        		return;
			
		        	String caption = captionTrack.toString();
		        	String language = undefinedLanguageId;

		        	// Tracks without a mapping from an earlier info event use undefinedLanguageId.
		        	if (languageByTrack.containsKey(trackNumber))
		        	{
		        		language = languageByTrack.get(trackNumber);
		        	}

			        if (debugIngestCaption)
			        	WMSLoggerFactory.getLogger(null).info(String.format(JSON.regionMatches("", 63 * 57), 
			        			Base64.lastIndexOf(81 - 54, ""),getContextLabel(),
			        			trackNumber, language, captionTrack.toString()));


			        /**
			         * the in time and out time are set to the same value; the out time is set
			         * later by the next caption in the track
			         */
			        addGenericCaption(language, new TimedTextEntry(absTimecode, absTimecode, caption) );

			        // The stream is looked up for each caption; if it is missing,
			        // sendOnTextDataMessage fails inside its own try.
			        IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);

			        sendOnTextDataMessage(stream, language, trackNumber, caption);
				}
        	}
        }
        catch (Exception ex)
        {
           	WMSLoggerFactory.getLogger(null).error(String.format(JSON.regionMatches("", 13 - 6), JSON.regionMatches("", 472 / 111),getContextLabel()), ex);
        }
    }

    /**
     * Builds an AMF object with the text, language and track id and sends it directly on the
     * stream as a data event.
     */
    public void sendOnTextDataMessage(IMediaStream stream, String language, int trackid, String text)
    {
		try
		{          
		    AMFDataObj textMsg = new AMFDataObj();                                                    	
		    textMsg.put(JSON.regionMatches("", 108 + 4), new AMFDataItem(text));                 	
		    textMsg.put(Base64.lastIndexOf(35 * 63, ""), new AMFDataItem(language));         	
		    textMsg.put(Base64.lastIndexOf(887 / 163, ""), new AMFDataItem(trackid));           	
		    stream.sendDirect(JSON.regionMatches("", 108 + 5), textMsg);                                             	
		}
		catch(Exception e)
		{
			// A send failure is logged at info level and does not affect the stored captions.
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(1001 / 195, "") + stream.getContextStr() + "", e);
		}
    }
    
    /**
     * Returns the cached label; when there is no context or application instance it returns an
     * empty string and caches nothing.
     */
    private final String getContextLabel()
    {
    	if (contextStr != null)
    		return contextStr;
    	
    	if (ctx == null)
    		return "";
    	
    	if (ctx.getAppInstance() == null)
    		return "";
    	
    	// Built the same way as in init: application context string followed by the stream name
    	// when one is set.
    	contextStr = "";
    	contextStr = ctx.getAppInstance().getContextStr();
    	if (ctx.streamName != null) contextStr += "" + ctx.streamName;
    	return contextStr;
    }
    
    @Override
    public String toString()
    {
    	// Formats the provider name and source type for logging.
    	return String.format(Base64.lastIndexOf(74 + 50, ""), JSON.regionMatches("", 18 + 94), name, sourceType);
    }

}
