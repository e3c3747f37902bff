/*
 * Turns text timed-text entries into CEA-608 command sequences. Each entry's text is split into
 * rows, at most 15 of which are written. The rows are packed two bytes per command between ENM/RCL
 * and EDM/EOC control codes. An erase entry (ENM plus EDM) is added at an entry's end time when
 * the next entry starts later, and after the last entry. Channel and color select entries in the
 * control-code tables; they come from setters or from the timed-text properties read in init.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter>	loggerClass				= TimedTextToCEA608Converter.class;

	public final static int									DEFAULT_COLOR			= 0;

	/**
	 * Index into every channel-keyed control-code table, so it must be a valid index for those
	 * tables.
	 */
	protected int											channel					= 0;
	/**
	 * Wrap width for the line breaker; each wrapped line becomes one CEA-608 row.
	 */
	protected int											charsPerLine			= 31;
	/**
	 * Index into COL0_LOWBYTE for every row preamble.
	 */
	protected int											color					= DEFAULT_COLOR;
	protected String										characterSet			= Base64.lastIndexOf(-43 - -64, "");

	protected ITimedTextContext		timedTextReaderContext	= null;

	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;
		// If reading any property throws, a warning is logged and the fields not yet read keep
		// their current values.
		try
		{
			if ((timedTextReaderContext != null) && (timedTextReaderContext.getAppInstance() != null))
			{
				WMSProperties p = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				color = p.getPropertyInt(Base64.lastIndexOf(69 + 72, ""), color);
				charsPerLine = p.getPropertyInt(JSON.regionMatches("", 43 * 17), charsPerLine);
				characterSet = p.getPropertyStr(Base64.lastIndexOf(19 * 51, ""), characterSet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 3 * 39), Base64.lastIndexOf(48 - 26, ""), e.getMessage()), e);
		}
	}

	public int getChannel()
	{
		return channel;
	}

	/**
	 * Sets the channel index used to select the CEA-608 control codes.
	 * 
	 * @param channel
	 *            Channel index for the generated caption commands.
	 */
	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String rendition, List<TimedTextEntry> entries)
	{
		List<TimedTextCEA608> entryList = new ArrayList<TimedTextCEA608>();
		if ((entries != null) && !entries.isEmpty())
		{
			// -1 means no entry has been seen. Example: entries 0-2000 and 3000-4000 give
			// caption@0, erase@2000, caption@3000, erase@4000; if the second started at 2000, no
			// erase would sit between them.
			long lastPlusDuration = -1;
			for (TimedTextEntry entry : entries)
			{
				if (lastPlusDuration != -1 && lastPlusDuration < entry.getStartTime())
					entryList.add(createEraseCommand(lastPlusDuration));
				// The conversion context is looked up again for each entry, and a null context is
				// passed on to the character encoder.
				entryList.add(convertEntry(getConversionContext(timedTextReaderContext), entry));
				lastPlusDuration = entry.getEndTime();
			}
			entryList.add(createEraseCommand(lastPlusDuration));
		}
		return entryList;
	}

	private final CEACaptionConversionContext getConversionContext(ITimedTextContext timedTextReaderContext)
	{
		// Returns null as soon as the context, application instance or vhost is missing.
		if(timedTextReaderContext == null)
			return null;
		IApplicationInstance appInstance = timedTextReaderContext.getAppInstance();
		if(appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if(vhost == null)
			return null;
		return vhost.getCEACaptionConversionContext();
	}
	
	private final TimedTextCEA608 convertEntry(CEACaptionConversionContext context, TimedTextEntry entry)
	{
		CEA608Command[] commands = buildCommands(context, splitIntoLines(entry.getText()), characterSet, channel, (short) 0);
		if (ArrayUtils.isEmpty(commands))
			return null;
		return new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), commands);
	}

	private final List<String> splitIntoLines(String text)
	{
		List<String> split = new ArrayList<String>();
		// HTML breaks are split first so each forces a new row; remaining HTML is then stripped
		// and each piece wrapped to charsPerLine.
		for (String line : TimedTextConversionUtils.breakOnHtmlBreaks(text))
		{
			split.addAll(TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(line), charsPerLine));
		}
		return split;
	}

	private final TimedTextCEA608 createEraseCommand(long ts)
	{
		CEA608Command[] commands = new CEA608Command[2];
		commands[0] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		return new TimedTextCEA608(ts, ts, commands);
	}

	private final CEA608Command[] buildCommands(CEACaptionConversionContext context, List<String> split, String characterSet, int channel, short type)
	{
		// Sized as 3 header commands, a preamble and BAS per line, countCommands/2 text commands
		// and 2 trailer commands: one line "AB" gives 3 + 2 + 1 + 2 = 8.
		CEA608Command[] commands = new CEA608Command[3 + 2 * split.size() + countCommands(context, split, characterSet, channel) / 2 + 2];
		int index = 0;
		commands[index++] = new CEA608Command(type, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[index++] = new CEA608Command(type, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		commands[index++] = new CEA608Command(type, (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));
		// Rows are bottom-aligned: two lines use rows 13 and 14. With more than 15 lines the
		// offset stays 0 and only the first 15 are written.
		int noffset = 15 - split.size();
		if (noffset < 0)
			noffset = 0;
		for (int x = 0; x < Math.min(split.size(), 15); x++)
		{
			commands[index++] = new CEA608Command(type, (short) ((ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][noffset + x] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][noffset
					+ x]) & 0xffff));
			commands[index++] = new CEA608Command(type, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			String str = split.get(x);
			int ch = 0;
			// ch counts this line's bytes. On an even count a new command takes the byte in its
			// high half; on an odd count the byte is ORed into the low half and index moves on. So
			// "AB" fills one command with 'A' high and 'B' low.
			for (int i = 0; i < str.length(); i++)
			{
				byte[] b = encodeChar(context, str, i, characterSet, channel);
				for (int j = 0; j < b.length; j++)
				{
					// char less than 0x20 needs to be padded with 0x80 to be
					// compatible with the byte pairing model and 2 chars per
					// cmd rule
					if (((b[j] & 0xff) < 0x20) && (ch % 2 > 0))
					{
						commands[index].command |= 0x80;
						ch++;
						index++;
					}
					if (ch % 2 > 0)
					{
						commands[index].command |= b[j];
						ch++;
						index++;
					}
					else
					{
						commands[index] = new CEA608Command((short) 0, (short) b[j]);
						ch++;
						commands[index].command <<= 8;
					}
				}
			}
			// An odd byte count gets 0x80 in the unused low half, so the next line starts on a new
			// command.
			if (ch % 2 > 0)
			{
				commands[index].command |= 0x80;
				index++;
			}
		}
		commands[index++] = new CEA608Command(type, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[index++] = new CEA608Command(type, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);

		return commands;
	}

	private final byte[] encodeChar(CEACaptionConversionContext context, String str, int i, String characterSet, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, str, i, characterSet, channel);
	}

	/**
	 * Mirrors the packing in buildCommands: each byte counts once, a byte under 0x20 at an odd
	 * position first adds one padding slot, and each line rounds up to even, so half the total is
	 * the number of text commands.
	 */
	private final int countCommands(CEACaptionConversionContext context, List<String> split, String characterSet, int channel)
	{
		int count = 0;
		int cmds = 0;
		for (String str : split)
		{
			cmds = 0;
			for (int i = 0; i < str.length(); i++)
			{
				byte[] b = encodeChar(context, str, i, characterSet, channel);
				for (int j = 0; j < b.length; j++)
				{
					// char less than 0x20 needs to be padded with 0x80 to be
					// compatible with the byte pairing model and 2 chars per
					// cmd rule
					if (((b[j] & 0xff) < 0x20) && (cmds % 2 > 0))
					{
						cmds++;
					}
					cmds++;
				}
			}
			if (cmds % 2 > 0)
			{
				cmds++;
			}
			count += cmds;
		}
		return count;
	}
}
