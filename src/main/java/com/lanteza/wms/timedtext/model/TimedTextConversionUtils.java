/*
 * Static text helpers for caption conversion: splitting and replacing html line breaks, stripping
 * tags and entities, word-wrapping to a width, and formatting WebVTT timecodes and cues. Null text
 * yields null or an empty list instead of an exception.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

public class TimedTextConversionUtils
{
	private static final Pattern HTML_BREAK = Pattern.compile("<\\s*br\\s*/?\\s*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	/**
	 * Splits the text at html line breaks (and new lines).
	 */
	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> lines = new ArrayList<String>();
		if (text == null)
			return lines;
		// A limit of -1 keeps trailing empty strings; for example "a<br>b\n" gives a, b and an
		// empty last line.
		for (String part : HTML_BREAK.split(text, -1))
		{
			for (String line : part.split("\r?\n", -1))
				lines.add(line);
		}
		return lines;
	}

	public static String replaceHtmlBreaks(String text, String replacement)
	{
		if (text == null)
			return null;
		// quoteReplacement makes $ and \ in the replacement literal rather than group references.
		return HTML_BREAK.matcher(text).replaceAll(java.util.regex.Matcher.quoteReplacement(replacement));
	}

	/**
	 * Removes html tags and decodes the basic character entities.
	 */
	public static String removeHtml(String text)
	{
		if (text == null)
			return null;
		String ret = HTML_TAG.matcher(text).replaceAll("");
		// &amp; is decoded last so that "&amp;lt;" becomes "&lt;", not "<".
		ret = ret.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
		return ret;
	}

	/**
	 * Word wraps the text into lines of at most charsPerLine characters.
	 */
	public static List<String> breakTextIntoLines(String text, int charsPerLine)
	{
		List<String> lines = new ArrayList<String>();
		if (text == null)
			return lines;
		text = text.trim();
		// A non-positive width skips wrapping and returns the trimmed text as one line, even when
		// that text is empty.
		if (charsPerLine <= 0)
		{
			lines.add(text);
			return lines;
		}
		while (text.length() > charsPerLine)
		{
			// The search starts at index charsPerLine, so a space there still breaks; with no
			// space the text is cut at charsPerLine. For example, "hello world" at width 5 gives
			// "hello" and "world".
			int breakPos = text.lastIndexOf(' ', charsPerLine);
			if (breakPos <= 0)
				breakPos = charsPerLine;
			lines.add(text.substring(0, breakPos).trim());
			text = text.substring(breakPos).trim();
		}
		if (text.length() > 0)
			lines.add(text);
		return lines;
	}

	public static String formatWebVTTTimecode(long millis)
	{
		// Negative times clamp to zero, and hours do not wrap; for example, 3723004 ms gives
		// 01:02:03.004.
		if (millis < 0)
			millis = 0;
		long hours = millis / 3600000L;
		long minutes = (millis / 60000L) % 60;
		long seconds = (millis / 1000L) % 60;
		long ms = millis % 1000L;
		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
	}

	/**
	 * A WebVTT cue: timing line, text and a blank line.
	 */
	public static String formatWebVTTCaption(TimedTextWebVTT cue)
	{
		if (cue == null || cue.getText() == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append(formatWebVTTTimecode(cue.getStartTime())).append(" --> ").append(formatWebVTTTimecode(cue.getEndTime()));
		sb.append("\n").append(cue.getText()).append("\n\n");
		return sb.toString();
	}
}
