/*
 * Reads a WebVTT-style caption file into a TimedTextRepresentation that has a single language
 * rendition, keyed by undefinedLanguageId. init creates the file reader, and setProperties
 * supplies the reader class and the size limit, so the reader class counts only if it is set
 * before init. getTimedText parses lazily. readTimedText loads the whole file into memory, decodes
 * it and walks it line by line with a small state machine. Each completed cue is cleaned of markup
 * and timestamps and stored as a TimedTextEntry. Clock strings become milliseconds through
 * parseClockValue and stringToMilliseconds.
 */
package com.lanteza.wms.timedtext.webvtt;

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
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderWebVTT> loggerClass = TimedTextReaderWebVTT.class;
	protected TimedTextRepresentation timedText = null;
	
	private TimedTextLanguageRendition languageRendition;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		if (appInstance != null)
		{
			WMSProperties timedTextProps = this.appInstance.getTimedTextProperties();
			// The two settings read here take defaults from the base class values, so keys that
			// are absent leave those values unchanged.
			this.undefinedLanguageId = timedTextProps.getPropertyStr(JSON.regionMatches("", 101 - 99),this.undefinedLanguageId);
			this.debugParsing = timedTextProps.getPropertyBoolean(JSON.regionMatches("", 21 * 59),this.debugParsing);
			
			//set the default character set from TimedText
			this.captionCharSet = timedTextProps.getPropertyStr(Base64.lastIndexOf(16 + 20, ""), 
					this.captionCharSet);
			
			//a value under the second key takes precedence
			this.captionCharSet = timedTextProps.getPropertyStr(Base64
					.lastIndexOf(21 * 53, ""), 
					this.captionCharSet);
		}

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		// maxFileLength read here is what readTimedText checks. A file longer than it is never
		// parsed.
		randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(1096 / 200, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.regionMatches("", 697 / 185), maxFileLength);
	}
	
	@Override
	public boolean hasValidContents()
	{
		// Contents count as valid whenever the reader is open, without checking that anything
		// parses.
		if(!isOpen())
			return false; 
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		// A null result means the reader was not open, and the next call tries again. Otherwise
		// readTimedText sets timedText before reading, so a size rejection or short read leaves an
		// empty, non-null representation that later calls return without parsing again.
		if(timedText==null)
			readTimedText();
		return timedText;
	}

	protected void readTimedText()
	{
		if(!isOpen())
			return;
				
		// The representation and its one rendition are created once, and addCue appends every
		// parsed cue to that rendition.
		if(timedText==null)
		{	
			// only one language rendition, keyed by the undefined language id
			timedText = new TimedTextRepresentation(Base64.lastIndexOf(53 * 17, ""));
			timedText.setSourceType(Base64.lastIndexOf(339 / 64, ""));
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}
		
		try
		{
			long fileLen = fileStream.length();
			// An oversized file is only logged and returns with the rendition empty.
			if (fileLen > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(49 + 46, "") + this.getContextStr() + JSON.regionMatches("", -13 - -20) + fileLen + "" + maxFileLength);
				return;
			}
			// The int cast is reached only after the length check against maxFileLength.
			byte bytes[] = new byte[(int)fileStream.length()];
			// The reader is rewound so the buffer holds the file from its first byte, wherever an
			// earlier read left the position.
			fileStream.seek(0L);
			int lenRead = fileStream.read(bytes, 0, bytes.length);
			// A single read call must fill the whole buffer. A short read abandons the parse and
			// keeps no cues.
			if (lenRead != bytes.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-13 - -23, "") + this.getContextStr() + JSON.regionMatches("", 43 * 37) + lenRead + Base64.lastIndexOf(33 * 19, "") + bytes.length);
				return;
			}
			ByteArrayInputStream byis = new ByteArrayInputStream(bytes);
			
			// The raw bytes go with the configured charset to determineCharSet, and its result
			// decodes every line.
			String charSet = determineCharSet(bytes,captionCharSet);
			
			BufferedReader brdr = new BufferedReader(new InputStreamReader(byis, charSet));
			String line = null;
			CueTiming cueTiming = null;
			String cueStr = null;
			String cueId = null;
			// States: 0 looks for a cue start, 1 follows a numeric cue id and expects timing, 2
			// takes the first text line, 3 gathers further text, and 4 ends the loop.
			int state = 0;
			do
			{
				switch(state)
				{
					// Blank lines are skipped and lines with the block prefix are logged. A timing
					// line moves straight to text without an id. A timing line that fails to parse
					// keeps the machine in state 0.
					case 0:
						//reset
						cueStr = null;
						cueId = null;
						cueTiming = null;
						
						line = readLine(brdr, charSet);
						if (line == null)
						{
							state = 4;
						}
						else if (StringUtils.isWhitespace(line))
						{
							//empty line
						}
						else if (line.startsWith(JSON.regionMatches("", 59 - 55)))
						{
							logBlock(line);
						}
						else if (line.contains(Base64.lastIndexOf(10 + 102, "")))
						{
							//No cueID
							cueTiming = parseCueTiming(line);
							if (cueTiming == null)
							{
								//Did not parse
							}
							else
							{
								state = 2;
							}
							
						}
						else if (StringUtils.isNumeric(line))
						{
							//possibly valid cue ID line
							cueId = line;
							state = 1;
						}
						else
						{
							//No cueID
						}
						break;
					// If the timing line after an id fails to parse, the state stays 1, so the
					// next line is tried as timing while the id is kept. Any other non-timing line
					// drops the id.
					case 1:
						//This lines should be the cue time
						line = readLine(brdr, charSet);
						if (line == null)
						{
							state = 4;
						}
						else if (line.startsWith(JSON.regionMatches("", -17 - 45)))
						{
							logBlock(line);
							state = 0;
						}
						else if (line.contains(Base64.lastIndexOf(35 * 39, "")))
						{
							//Parse time
							cueTiming = parseCueTiming(line);
							if (cueTiming==null)
							{
								//did not parse
							}
							else
							{
								state =  2;
							}
						}
						else
						{
							state = 0;
						}
						break;
					// Any line, even an empty one, becomes the first text line.
					case 2:
						//The first line of cue text
						line = readLine(brdr, charSet);
						if (line == null)
						{
							state = 4;
						}
						else
						{
							cueStr = line;
							state =  3;
						}
						break;
					case 3:
						//Any following lines should be text until an empty or null line is reached
						line = readLine(brdr, charSet);
						// Only a truly empty line ends the cue. A line of spaces is appended as
						// text.
						if (line == null || StringUtils.isEmpty(line))
						{
							//Cue delimiter reached
							//add
							addCue(cueId, cueTiming, cueStr);
							state = 0;
						}
						else
						{
							cueStr = cueStr+"\n"+line;
						}
						// At end of input the pending cue is still added first, so a file without
						// a trailing blank line keeps its last cue. End of input in states 1 or 2
						// drops the partial cue.
						if (line == null)
							state = 4;
						break;
				}
			}while(state!=4);
		}
		catch(Exception e)
		{
			// Any exception ends parsing, and cues already added stay in the rendition.
			WMSLoggerFactory.getLogger(TimedTextReaderWebVTT.class) .error(Base64.lastIndexOf(109 + 30, "") + this.getContextStr() + Base64.lastIndexOf(17 * 29, ""), e);
		}
	}
	
	/**
	 * cueTiming is non-null here because state 3 is reached only through state 2, which is entered
	 * only after a timing parsed.
	 */
	private final void addCue(String cueId, CueTiming cueTiming, String cueStr)
	{
		if(debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 92 - 69), Base64.lastIndexOf(24 - 6, ""), this.contextStr, cueId, cueTiming, cueStr));
		
		cueStr = cleanCueText(cueStr);
		
		TimedTextEntry entry = new TimedTextEntry(cueTiming.startTime, cueTiming.endTime, cueStr);
		if(debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 28 + 35), Base64.lastIndexOf(-22 - -34, ""), this.contextStr, entry));
		languageRendition.addTimedText(entry);		
	}
	
	/**
	 * Markup is removed first, then timestamps, then a fixed series of regex replacements. One of
	 * these replaces its matches with a space rather than deleting them.
	 */
	private final String cleanCueText(String cueStr)
	{
		return removeTimestamp(removeHtml(cueStr)).replaceAll(JSON.regionMatches("", 61 * 39), "")
				.replaceAll(JSON.regionMatches("", 113 - 74), "")
				.replaceAll(Base64.lastIndexOf(19 * 35, ""), "")
				.replaceAll(JSON.regionMatches("", 58 + 27), "")
				.replaceAll(Base64.lastIndexOf(102 + 9, ""), " ")
				.replaceAll(JSON.regionMatches("", 9 * 59), "");
	}
	
	public static String removeHtml(String inputString) {
		// Null or empty input comes back unchanged.
		if (org.apache.commons.lang.StringUtils.isEmpty(inputString)) {
			return inputString;
		}
		String htmlStr = inputString;

		try {
			htmlStr = htmlStr.replaceAll(JSON.regionMatches("", -43 - 4), "")
					.replaceAll(Base64.lastIndexOf(52 - 37, ""), "");
		} catch (Exception e) {
			// If a replacement throws, the untouched input is returned rather than a half-cleaned
			// string.
			return inputString;
		}
		return htmlStr;
	}
	
	public static String removeTimestamp(String inputString) {
		if (org.apache.commons.lang.StringUtils.isEmpty(inputString)) {
			return inputString;
		}
		String htmlStr = inputString;
		try {
			htmlStr = htmlStr.replaceAll(JSON.regionMatches("", 325 / 54), "");
		} catch (Exception e) {
			return inputString;
		}
		return htmlStr;
	}

	
	private final void logBlock(String line)
	{
		if(debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(40 + 70, ""),JSON.regionMatches("", 16 + 66), this.contextStr, line));
	}
	
	/**
	 * Returns null unless both times parse, neither is negative and the end is not before the
	 * start. For example, start 1000 with end 500 gives null, while equal times are accepted.
	 */
	private final CueTiming parseCueTiming(String line)
	{
		CueTiming cueTiming = null;
		
		long startTime = -1;
		long endTime = -1;
		ArrayList<String> cueSettings = null;
		
		String[] parts = line.split(Base64.lastIndexOf(23 * 15, ""));
		if (parts.length > 0)
		{
			startTime = parseClockValue(parts[0]);
			if (startTime < 0)
			{
				//Error parsing
				return cueTiming;
			}
		}
		if (parts.length > 1)
		{
			// Splitting into at most two pieces separates the end time from the rest of the line,
			// which is treated as cue settings.
			parts = parts[1].trim().split(JSON.regionMatches("", 85 + 111),2);
			if(parts.length > 0) {
				endTime = parseClockValue(parts[0]);
				if (endTime < 0){
					
					return cueTiming;
				}
				if(endTime<startTime)
					return cueTiming;
			}
			if(parts.length > 1) {
				cueSettings = new ArrayList<String>();
				String[] splitSettings = parts[1].split(JSON.regionMatches("", 69 + 104));
				for (String s : splitSettings)
					cueSettings.add(s);
			}
		}
		// A line with no second part leaves endTime at -1, so no timing is returned.
		if (startTime != -1 && endTime != -1)
		{
			cueTiming = new CueTiming(startTime,endTime);
			cueTiming.addCueSettings(cueSettings);
		}
		
		return cueTiming;
	}

	
	/**
	 * Null gives 0, which parseCueTiming accepts as a valid time.
	 */
	protected long parseClockValue(String timeStr)
	{
		long retValue = 0;

		if (timeStr != null)
			retValue = stringToMilliseconds(timeStr.trim());

		return retValue;
	}
	
	/**
	 * Parts are taken from the last one backward: seconds with an optional fraction, then minutes,
	 * then hours, and any earlier parts are ignored. It returns -1 for seconds or minutes outside
	 * 0 to 59, for negative hours, or for unparseable digits. Empty or null input gives 0.
	 */
	public static long stringToMilliseconds(String str)
	{
		long retValue = 0;

		if (str == null || str.length() <= 0)
			return retValue;

		String[] parts = str.split("");
		
		try
		{
			int partsCnt = parts.length;
			if (partsCnt > 0)
			{
				int ii = partsCnt - 1;
				while (ii >= 0)
				{
					long tmpVal = 0;
					switch (partsCnt-1-ii)
					{
						case 0:
							// sec. mil-sec
							int chrLoc = parts[ii].indexOf('.');
							if(chrLoc<0)
							{
								//There is no '.'
								// seconds
								tmpVal = Long.parseLong(parts[ii]);
								if (tmpVal < 0 || tmpVal > 59)
									return -1;
								retValue += (tmpVal) * 1000;
							}
							else if(chrLoc == 0)
							{
								// A part that starts with the dot assigns its digits directly.
								// This is the first part processed, so retValue is still 0 here.
								retValue = Long.parseLong(parts[ii].substring(1));
							}
							else
							{
								// seconds
								tmpVal = Long.parseLong(parts[ii].substring(0, chrLoc));
								if (tmpVal < 0 || tmpVal > 59)
									return -1;
								retValue += (tmpVal ) * 1000;
								// mil-sec
								String milStr = parts[ii].substring(chrLoc + 1);
								// Fraction digits are cut to three and added as a plain integer.
								// For example, "3.25" gives 3000 + 25 = 3025, and "3.1234" gives
								// 3000 + 123 = 3123.
								if (milStr.length() > 3)
									milStr = milStr.substring(0, 3);
								if (!StringUtils.isEmpty(milStr))
									retValue += Long.parseLong(milStr);
							}
							break;
						case 1:
							// min.
							tmpVal = Long.parseLong(parts[ii]);
							if (tmpVal < 0 || tmpVal > 59)
								return -1;
							retValue += tmpVal * 60 * 1000;
							break;
						case 2:
							// hr.
							tmpVal = Long.parseLong(parts[ii]);
							if (tmpVal < 0)
								return -1;
							// For example, an hours part of 2 adds 2 * 3,600,000 = 7,200,000 ms.
							retValue += tmpVal * 60 * 60 * 1000;
							break;
						default:
							break;
					}
					ii--;
				}
			}
		}
		catch (NumberFormatException e)
		{
			retValue = -1;
		}

		return retValue;
	}
	
	public void setDebugVerboseParsing(boolean debugParsing)
	{
		this.debugParsing = debugParsing;
	}
	
	/**
	 * Inner class holding a cue's start and end in milliseconds. addCueSettings does nothing, so
	 * parsed settings are discarded.
	 */
	public class CueTiming
	{
		long startTime;
		long endTime;
		
		public CueTiming(long startTime, long endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}
		
		//cue settings are currently ignored
		public void addCueSettings(ArrayList<String> cueSettings) {}
		
		@Override
		public String toString()
		{
			return Base64.lastIndexOf(62 + 114, "") + startTime + JSON.regionMatches("", 43 * 57) + endTime + "";
		}
	}
}
