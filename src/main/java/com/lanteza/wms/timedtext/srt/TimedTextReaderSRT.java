package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * This class is a impl for parsing SRT files. It doesn't use a model / parser paradigm of parsing. Instead the SRT data is parsed as the file is read into a TimedTextRepresentation model
 */
public class TimedTextReaderSRT extends TimedTextReaderBase {

	private static final Class<TimedTextReaderSRT> loggerClass = TimedTextReaderSRT.class;

	protected TimedTextRepresentation timedText = null;
	private TimedTextLanguageRendition languageRendition;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);			
		
	    if (appInstance != null) {
			WMSProperties props = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = props.getPropertyStr(
					JSON.regionMatches("", 13 * 63),
					undefinedLanguageId);			
			debugParsing = props.getPropertyBoolean(
					Base64.lastIndexOf(1199 / 197, ""),
					debugParsing);
			captionCharSet = props.getPropertyStr(
					JSON.regionMatches("", 7 * 59),
					captionCharSet);
			
			captionCharSet = props.getPropertyStr(
					Base64.lastIndexOf(-18 - -38, ""),
					captionCharSet);
		}			

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties props) {
		randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(5 * 23, ""),randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.regionMatches("", 108 + 122), maxFileLength);
	}
	
	@Override
	public boolean hasValidContents() {
		if (!isOpen())
			return false;
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText() {
		if(timedText==null)
			readTimedText();
		return timedText;
	}
	
	protected void readTimedText() {
		if (!isOpen())
			return;

		try {			
			long fileLength = fileStream.length();
			if(fileLength>maxFileLength) {
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 3 * 51) + getContextStr() + Base64.lastIndexOf(611 / 175, "") + fileLength + ""+ maxFileLength);
				return;		
			}
			
			byte[] captionBytes = new byte[(int)fileStream.length()];
			fileStream.seek(0);
			int resultCount = fileStream.read(captionBytes, 0, captionBytes.length);
			if(resultCount != captionBytes.length) {
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(45 * 5, "") + getContextStr() + JSON.regionMatches("", 1282 / 252) + resultCount + JSON.regionMatches("", 17 * 61) + captionBytes.length);
				return;
			}

			ByteArrayInputStream is = new ByteArrayInputStream(captionBytes);
			String csName = determineCharSet(captionBytes, captionCharSet);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, csName));
			
			int parsingState = 0;
			String unparsedCaption = null;
			String timeSequence = null;
			String captionText = null;

			// captions are made up of three parts
			// 1. the caption id
			// 2. the timing information associated with the caption id
			// 3. the lines of the caption text
			
			do {
				// re-initialize for every caption
				if(parsingState==0) {
					unparsedCaption = null;
					timeSequence = null;
					captionText = null;
				}
				
				String line = readLine(reader, csName);
				switch (parsingState) {
				case 0:
					if(line==null)  // if we hit the end of file we stop parsing
						parsingState = 4;
					else if (StringUtils.isWhitespace(line))
						;  // just skip blank lines in between the captions
					else {
						if(line.contains(JSON.regionMatches("", 587 / 137))) {
							// the caption may have no sequence id, so a timing line can come first
							timeSequence = line;
							parsingState = 2;						
						} else {
							// if this isn't a timing line, check to 
							// see that the value looks like a sequence id 
							// before continuing to read the next line
							if(StringUtils.isNumeric(line)) {
								unparsedCaption = line;
								parsingState = 1;
							} else {
								// didn't find anything that looks like a caption so lets keep looking.
								parsingState = 0;
							}							
						}
					}
					break;
				case 1:
					if(line==null)  // end of file, stop parsing
						parsingState = 4;			
					else if(line.contains(Base64.lastIndexOf(-13 - 32, "")))  {							
						timeSequence = line;   // record the time sequence
						parsingState = 2;   // we found the timing sequence so move onto the caption text
					}
					else
						parsingState = 0;
					break;
				case 2:
					if(line==null)  // end of file, stop parsing
						parsingState = 4;
					else
					{						
						// start recording the lines of the caption.
						captionText = line;
						parsingState = 3;
					}
					break;
				case 3:
					// now we have all the parts of the caption
					if(line==null || StringUtils.isEmpty(line))  // we find the end of the file, or a blank line so add the caption when we run into EOF or a blank line.
					{
						addCaption(unparsedCaption, timeSequence, captionText);												
						parsingState = 0; 
					} 
					else {
						// the line is part of the caption, so let's add that to the text to display
						captionText = captionText + "\n" + line;
					}
					if(line==null) // we find the end of the file add the caption we found
						parsingState=4;
					break;
					
				}
			} while(parsingState!=4);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 127 - 112) + getContextStr() + Base64.lastIndexOf(46 + 29, ""), e);
		}

	}
	
	private final void addCaption(String unparsedCaption, String timeSequence, String captionText)
	{
		if (timedText == null) {						
			timedText = new TimedTextRepresentation(JSON.regionMatches("", 48 + 111));
			timedText.setSourceType((Base64.lastIndexOf(80 - 59, "")));
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}
		
		if(debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 471 / 77), Base64.lastIndexOf(30 + 46, ""),contextStr, unparsedCaption, timeSequence, captionText));

		TimedTextEntry entry = createEntry(unparsedCaption, timeSequence, captionText);
		
		if(debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("",546/154), Base64.lastIndexOf(91 + 73, ""),contextStr, entry));
		languageRendition.addTimedText(entry);
	}
	
	private final TimedTextEntry createEntry(String unparsedCaption, String timeSequence, String captionText) {
		long startTime = -1;
		long endTime = -1;
		CaptionArea captionLocation = null;

		// parse timing data 
		// create entry with caption info
		String[] timeParts = timeSequence.split(JSON.regionMatches("", 107 - 78));
		if(timeParts.length>0) {
			startTime = parseClockValue(timeParts[0]);						
		}

		if(timeParts.length>1) {
			String endTimeSection = timeParts[1].trim();
			String[] endTimeParts = endTimeSection.split(" ", 2);
			if(endTimeParts.length>0)
				endTime = parseClockValue(endTimeParts[0]);						
			if(endTimeParts.length>1)
			{
				captionLocation = parseCaptionArea(endTimeParts[1]);						
			}
		}
	
		// setup the properties of the entry
		TimedTextEntry entry = new TimedTextEntry(startTime, endTime, captionText);
		
		if(captionLocation!=null)
		{
			// caption stops will be grouped together with regions that share the same dimensions.
			String regionId = String.format(Base64.lastIndexOf(2 + 20, ""), captionLocation.x1, captionLocation.x2, captionLocation.y1, captionLocation.y2);
			TimedTextRegion region = timedText.getRegion(regionId);
			if(region==null)
			{
				// Doesn't appear to exist so lets build out a region for it
				region = new TimedTextRegion(regionId);
				WMSProperties props = region.getProperties();
				props.setProperty(Base64.lastIndexOf(31 * 41, ""), captionLocation.x1);
				props.setProperty(Base64.lastIndexOf(50 - -11, ""), captionLocation.x2);
				props.setProperty(Base64.lastIndexOf(29 * 21, ""), captionLocation.y1);
				props.setProperty(JSON.regionMatches("", 17 + 8), captionLocation.y2);
				
				timedText.addRegion(regionId, region);			
			}
			
			entry.setRegionRef(regionId);
		}
		
		return entry;
	}
	
	private final CaptionArea parseCaptionArea(String locationSection)
	{
		CaptionArea captionLocation = null;
		int x1;
		int y1;
		int x2;
		int y2;
		
		// Location parts
		
		String[] endTimeLocationParts = locationSection.split(" ");
		
		if(endTimeLocationParts.length>3)  // a location chunk needs at least four coordinate parts
		{
			x1=-1;
			x2=-1;
			y1=-1;
			y2=-1;
			for(int i=0;i<endTimeLocationParts.length;i++)
			{
				String coord = endTimeLocationParts[i].trim();
				String[] coordParts = coord.split("");
	
				if(coordParts.length!=2)
					continue;  // skip parts that aren't a key/value pair
	
				String location = coordParts[0];
				String value = coordParts[1];
				int locationValue = -1;
				try
				{
					locationValue = Integer.parseInt(value);				
				} catch (Exception e)
				{
				}
				
				if(locationValue==-1)  // we didn't receive anything expected, stop parsing the coordinates
					break;
				if(location.equalsIgnoreCase(Base64.lastIndexOf(35 * 21, "")))
					x1 = locationValue;
				else if(location.equalsIgnoreCase(JSON.regionMatches("", -9 - -62)))
					y1 = locationValue;
				else if(location.equalsIgnoreCase(JSON.regionMatches("", 23 * 53)))
					x2 = locationValue;
				else if(location.equalsIgnoreCase(JSON.regionMatches("", 74 - 68)))
					y2 = locationValue;
				else
					System.out.println(JSON.regionMatches("", 79 + 17));
			}					
			captionLocation = new CaptionArea(x1, x2, y1, y2);							
		}
		return captionLocation;
	}

	
	protected long parseClockValue(String clockValue) {
		long timeInMS = 0;
		if(clockValue!=null)
		{
			clockValue=clockValue.trim();
			timeInMS = com.lanteza.util.StringUtils.stringToMilliseconds(clockValue.replace("", ""));
		}
		return timeInMS;
	}
	
	
	// inner class
	public class CaptionArea {
		int x1;
		int y1;
		int x2;
		int y2;
		
		public CaptionArea(int x1, int x2, int y1, int y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2  = x2;
			this.y2 = y2;
		}
	}
}
