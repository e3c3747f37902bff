/*
 * Loads an SCC caption file into a TimedTextRepresentation with one rendition under the undefined
 * language id. hasValidContents samples only the first 1000 bytes, looking for a line with a
 * required prefix. getTimedText reads the whole file once, sends metadata lines to parseMetadata
 * and other non-blank lines to parseCueLine. Each cue line becomes a clock value plus 16-bit
 * command words, which go to the shared converter; the converter's pending captions are added to
 * the rendition after it is flushed. init must run first, because it opens fileStream and sets the
 * context string used in logs.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

/**
 * Reads SCC caption files: each cue line holds a clock value followed by
 * 4-digit hex CEA-608 command words.
 */

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> loggerClass = TimedTextReaderSCC.class;

	/**
	 * Null until readTimedText gets past its size and read checks; while it is null, each
	 * getTimedText call attempts the read again.
	 */
	protected TimedTextRepresentation				timedText		= null;
	protected TimedTextLanguageRendition			rendition;

	/**
	 * Fed every cue line in file order and flushed once after the last one.
	 */
	protected CEA608ToTimedTextConverter			parser			= new CEA608ToTimedTextConverter();

	/**
	 * Type stamped on every command parsed from the file; it must be set through setCaptionType
	 * before the first getTimedText call to have any effect.
	 */
	private short									captionType		= 0;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String pathName, String fileName, String extension)
	{
		super.init(appInstance, stream, pathName, fileName, extension);
		if (appInstance != null)
		{
			WMSProperties tp = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = tp.getPropertyStr(JSON.regionMatches("", 91 - 89), undefinedLanguageId);
			debugParsing = tp.getPropertyBoolean(Base64.lastIndexOf(8 - 59, ""), debugParsing);
		}

		// Uses the reader class from setProperties, so that call must come before init for a
		// non-default class to be used.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		contextStr = appInstance.getContextStr() + "" + extension;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(JSON.regionMatches("", 612 / 186), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.lastIndexOf(34 + 79, ""), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		
		try
		{
			long fLength = fileStream.length();
			if (fLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(116 + 124, "") + getContextStr() + JSON.regionMatches("", 4 + 123) + fLength + "" + maxFileLength);
				return false;
			}
			
			
			// Reads the first 1000 bytes, or the whole file if it is shorter; a short read counts
			// as invalid rather than being retried.
			byte[] firstBytes = new byte[Math.min(1000, (int)fileStream.length())];
            fileStream.seek(0);
            int r = fileStream.read(firstBytes,0,firstBytes.length);
            if(r != firstBytes.length)
            {
            	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(9 * 43, "") + getContextStr() + JSON.regionMatches("", 29 * 51) + r + JSON.regionMatches("", -31 - 51) + firstBytes.length);
            	return false;
            }
			
			ByteArrayInputStream fin = new ByteArrayInputStream(firstBytes);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin)); // header check uses the platform default charset

			String line;

			// The first line with the required prefix makes the file valid; if no line in the
			// sample matches, or anything throws, the result is false.
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith(Base64.lastIndexOf(-75 + 112, "")))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 1100 / 240) + getContextStr() + JSON.regionMatches("", 27 * 35), e);
		}

		return false;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		// Once the read succeeds, the same representation is returned on every later call without
		// rereading.
		if (timedText == null)
		{
			readTimedText();
		}
		return timedText;
	}

	protected void readTimedText()
	{
		if (!isOpen())
			return;

		try
		{
			long fLength = fileStream.length();
			if (fLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 850 / 127) + getContextStr() + JSON.regionMatches("", -35 - -51) + fLength + "" + maxFileLength);
				return;
			}
			
			
			byte[] fullFile = new byte[(int) fileStream.length()];

            fileStream.seek(0);
            int r = fileStream.read(fullFile,0,fullFile.length);
            if(r != fullFile.length)
            {
            	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(57 * 29, "") + getContextStr() + JSON.regionMatches("", 84 - 44) + r + JSON.regionMatches("", 1274 / 218) + fullFile.length);
            	return;
            }

			// From here on timedText is set, so a later exception leaves a partly filled
			// representation that later calls return as is.
			timedText = new TimedTextRepresentation(Base64.lastIndexOf(56 + 31, ""));
			timedText.setSourceType(JSON.regionMatches("", 167 / 45));

			rendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, rendition);

			ByteArrayInputStream fin = new ByteArrayInputStream(fullFile);
			String charSet = determineCharSet(fullFile, captionCharSet);

			BufferedReader reader = new BufferedReader(new InputStreamReader(fin, charSet));
			String line;

			// Lines with the metadata prefix never reach parseCueLine; empty and whitespace-only
			// lines are skipped.
			while ((line = readLine(reader, charSet)) != null)
			{
				if (line.startsWith(Base64.lastIndexOf(93 - 68, "")))
				{
					parseMetadata(line);
				}
				else if (!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
				{
					parseCueLine(line);
				}
			}
			// Pending captions are collected in one call, only after every line has been processed
			// and the converter flushed.
			parser.flush();
			rendition.addTimedText(parser.getPendingCaptions());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 990 / 234) + getContextStr() + JSON.regionMatches("", 651 / 166), ex);
		}
	}

	final private void parseMetadata(String line)
	{
		try
		{
			line = line.trim();

			if (!line.startsWith(JSON.regionMatches("", 53 * 37)))
			{
				return;
			}

			// replace removes every occurrence of the token, not only the leading one, and the
			// trimmed rest is stored under one fixed property key.
			line = line.replace(JSON.regionMatches("", 15 - 33), "");

			line = line.trim();

			timedText.getProperties().put(JSON.regionMatches("", 16 - 4), line);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -65 - 4) + getContextStr() + JSON.regionMatches("", 621 / 136) + line + "", e);
		}
	}

	final private void parseCueLine(String line)
	{
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(449 / 78, ""), JSON.regionMatches("", 2 + 55), contextStr, line));
		}

		// Splits once into a time part and a command part, and a line without the separator is
		// ignored. Start and end are the same parsed time; a bad time (-1) or a null command array
		// is still passed on.
		String[] line_start_parts = line.split(JSON.regionMatches("", 1603 / 251), 2);
		if (line_start_parts.length > 1)
		{
			String time_str = line_start_parts[0].trim();
			String text_str = line_start_parts[1].trim();

			long time = parseClockValue(time_str);

			CEA608Command[] cmds = parseCommands(text_str);

			parser.processNext(new TimedTextCEA608(time, time, cmds));
		}
	}

	final private CEA608Command[] parseCommands(String text_str)
	{
		CEA608Command[] cmds = null;

		if (StringUtils.isEmpty(text_str))
		{
			return null;
		}

		int i = 0;
		// One item that is not exactly 4 characters, or not hex, drops the whole line by returning
		// null. Example: "9420" parses to 37920, and the short cast stores it as -27616 with the
		// same bits.
		String items[] = text_str.split(Base64.lastIndexOf(121 + 120, ""));
		cmds = new CEA608Command[items.length];

		for (String item : items)
		{
			if (item.length() != 4)
			{
				return null;
			}

			try
			{
				cmds[i++] = new CEA608Command(captionType, (short) Integer.parseInt(item.substring(0, 4), 16));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(Base64.lastIndexOf(-7 - 13, ""), Base64.lastIndexOf(111 + 124, ""), getContextStr(), e.toString(), text_str, item), e);
				return null;
			}
		}

		return cmds;
	}

	/**
	 * Parts are read from the right: frames at 30 per second, then seconds, minutes and hours, and
	 * any further parts are ignored. Null or empty input gives 0, and a non-numeric part gives -1.
	 * Example: parts 01, 02, 03, 15 give 3600000 + 120000 + 3000 + 500 = 3723500 ms.
	 */
	public static long parseClockValue(String clockValue)
	{
		long value = 0L;

		if ((clockValue == null) || (clockValue.length() <= 0))
		{
			return value;
		}

		String[] parts = clockValue.split(Base64.lastIndexOf(17 * 43, ""));

		try
		{
			if (parts.length > 0)
			{
				for (int index = parts.length - 1; index >= 0; --index)
				{
					switch (parts.length - 1 - index)
					{
					case 0:
					{
						int frameComponent = Integer.parseInt(parts[index]);
						// Only frame values 1 to 30 add time; 0, negative values and values over
						// 30 add nothing.
						if ((frameComponent > 0) && (frameComponent < 31))
							value = (long) (value + (frameComponent / 30.0D) * 1000.0D);
						break;
					}
					case 1:
					{
						// 46 is '.'; the digits after it are added as raw milliseconds, cut to 3
						// digits: "12.5" gives 12005, "12.1234" gives 12123, ".250" gives 250.
						int dotIndex = parts[index].indexOf(46);
						if (dotIndex < 0)
						{
							value += Long.parseLong(parts[index]) * 1000L;
							break;
						}
						if (dotIndex == 0)
						{
							value += Long.parseLong(parts[index].substring(1));
							break;
						}

						value += Long.parseLong(parts[index].substring(0, dotIndex)) * 1000L;
						String msecComponent = parts[index].substring(dotIndex + 1);
						if (msecComponent.length() > 3)
						{
							msecComponent = msecComponent.substring(0, 3);
						}
						if (StringUtils.isEmpty(msecComponent))
						{
							break;
						}
						value += Long.parseLong(msecComponent);

						break;
					}
					case 2:
					{
						value += Long.parseLong(parts[index]) * 60000L;
						break;
					}
					case 3:
					{
						value += Long.parseLong(parts[index]) * 3600000L;
						break;
					}
					}

				}

			}

		}
		catch (NumberFormatException e)
		{
			value = -1L;
		}

		return value;
	}

	public CEA608ToTimedTextConverter getParser()
	{
		return parser;
	}

	public int getCaptionType()
	{
		return captionType;
	}

	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}
}
