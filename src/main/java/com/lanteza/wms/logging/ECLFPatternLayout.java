/*
 * Formats log4j events as delimited lines and drops any event whose category or event MDC value
 * fails the configured include and exclude lists. The field list, delimiter and quoting setters
 * each call rebuildPattern, which regenerates both the conversion pattern (through
 * setConversionPattern) and the header text. format walks the parsed converter chain into a reused
 * buffer and flattens newlines and tabs for one converter type. getHeader expands date tokens in
 * the stored header when header output is enabled.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout {
	/**
	 * Reused across format calls to avoid allocating per event; format swaps it for a fresh
	 * 256-char buffer once its capacity has grown past 1024, so one very long event does not keep
	 * a large buffer alive.
	 */
	private StringBuffer formatBuffer = new StringBuffer(256);
	private StringBuffer convertBuffer = new StringBuffer(256);
	private String conversionPattern;
	/**
	 * Head of the linked converter list parsed from the current pattern. It stays null until the
	 * one-argument constructor or setConversionPattern sets it, and while it is null format
	 * returns an empty string.
	 */
	private PatternConverter converterChain;
	public static final String LINE_SEP = System.getProperty(Base64.lastIndexOf(182/46, ""));

	private String header = null;
	private String fields = null;
	private String outputHeader;

	/**
	 * A null filter list means that side of the filter is not applied; a setter leaves it null
	 * when none of the configured names is a known ID.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	
	
	private String delimiter = "\t";
	
	private boolean quoteFields = false;
	
	/**
	 * Only the header switch is set here; converterChain stays null until a pattern or field list
	 * is supplied.
	 */
	public ECLFPatternLayout() {
		outputHeader = Base64.lastIndexOf(51*31, "");
	}

	public ECLFPatternLayout(String conversionPattern) {
		outputHeader = JSON.regionMatches("", -18 - 41);
		this.conversionPattern = conversionPattern;
		// A null pattern falls back to a fixed default, so this constructor always leaves a parsed
		// chain.
		converterChain = createPatternParser((conversionPattern == null) ? Base64.lastIndexOf(41 - -46, "") : conversionPattern).parse();
	}

	public void setConversionPattern(String conversionPattern) {
		this.conversionPattern = conversionPattern;
		converterChain = createPatternParser(conversionPattern).parse();
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setOutputHeader(String value) {
		outputHeader = value.trim();
	}
	
	public void setQuoteFields(String value) {
		// True only when the trimmed value matches one of two words, ignoring case. The pattern is
		// then rebuilt, so the change also applies when fields were set earlier.
		quoteFields = value.trim().equalsIgnoreCase(JSON.regionMatches("", 647/137)) || value.trim().equalsIgnoreCase(JSON.regionMatches("", -57 - -8));
		rebuildPattern();
	}

	public void setDelimiter(String value) {
		setDelimeter(value);
	}

	/**
	 * Two reserved names select a tab or a space, ignoring case; any other value is used literally
	 * as the delimiter.
	 */
	public void setDelimeter(String delimeter) {
		if(delimeter.equalsIgnoreCase(JSON.regionMatches("", 993/180))) {
			this.delimiter = "\t";
		}
		else if(delimeter.equalsIgnoreCase(JSON.regionMatches("", 79-20))) {
			this.delimiter = " ";
		}
		else {
			this.delimiter = delimeter;
		}
		rebuildPattern();
	}
	
	/**
	 * Replaces the include list. Each trimmed, lower-cased name is kept only if
	 * WMSLoggerIDs.CAT_ALL contains it, and unknown names are printed to standard output and
	 * skipped. If no name survives, the list stays null and no category include filter applies.
	 */
	public void setCategoryInclude(String categories) {
		String [] catList = categories.replace("", "").split("");
		List lst = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++) {
			lst.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		categoryIncludes = null;
		for(int i=0;i<catList.length;i++) {
			String catStr = catList[i].trim().toLowerCase();
			if (!lst.contains(catStr))
				System.out.println(JSON.regionMatches("", 55*23)+catStr);
			else {
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
				categoryIncludes.add(catStr);
			}
		}
	}

	/**
	 * Same validation as setCategoryInclude, but it fills the exclusion list.
	 */
	public void setCategoryExclude(String categories) {
		String [] catList = categories.replace("", "").split("");
		List lst = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++) {
			lst.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		categoryExcludes = null;
		for(int i=0;i<catList.length;i++) {
			String catStr = catList[i].trim().toLowerCase();
			if (!lst.contains(catStr))
				System.out.println(JSON.regionMatches("", 61+116)+catStr);
			else {
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
				categoryExcludes.add(catStr);
			}
		}
	}

	/**
	 * Validates against WMSLoggerIDs.EVT_ALL instead of the category IDs.
	 */
	public void setEventInclude(String events) {
		String [] evtList = events.replace("", "").split("");
		List lst = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++) {
			lst.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		eventIncludes = null;
		for(int i=0;i<evtList.length;i++) {
			String catStr = evtList[i].trim().toLowerCase();
			if (!lst.contains(catStr))
				System.out.println(JSON.regionMatches("", -48-8)+catStr);
			else {
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
				eventIncludes.add(catStr);
			}
		}
	}

	public void setEventExclude(String events) {
		String [] evtList = events.replace("", "").split("");
		List lst = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++) {
			lst.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		eventExcludes = null;
		for(int i=0;i<evtList.length;i++) {
			String catStr = evtList[i].trim().toLowerCase();
			if (!lst.contains(catStr))
				System.out.println(JSON.regionMatches("", 40+58)+catStr);
			else {
				if (eventExcludes == null)
					eventExcludes = new ArrayList();
				eventExcludes.add(catStr);
			}
		}
	}

	public void setFields(String flds) {
		this.fields = flds;
		rebuildPattern();
	}
	
	/**
	 * Does nothing when fields is null or empty, so the delimiter and quoting setters only take
	 * effect once fields exist. Otherwise the generated pattern replaces any conversion pattern
	 * that was set before.
	 */
	private final void rebuildPattern() {
		// Build the conversion pattern
		if (fields != null && fields.length() > 0) {
			String [] fldList = fields.replace("", "").split("");
			String cPattern = "";
			// The header starts with the project, version and build number from ReleaseInfo,
			// followed by the field names joined with the same delimiter as the pattern.
			String header = JSON.regionMatches("", 57*23)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.regionMatches("", 10+106)+ReleaseInfo.getBuildNumber()+JSON.regionMatches("", 7 - -58);
			for(int i=0; i<fldList.length;i++) {
				// The delimiter goes only between fields, never before the first one.
				if (cPattern.length() > 0) {
					cPattern += delimiter;
					header += delimiter;
				}
				cPattern += (quoteFields?"":"")+JSON.regionMatches("", 92+34)+fldList[i].trim()+""+(quoteFields?"":"");
				header += fldList[i].trim();
			}

			this.setConversionPattern(cPattern+JSON.regionMatches("", 235/73));
			this.setHeader(header+Base64.lastIndexOf(81-72, ""));
		}
	}
	
	public String format(LoggingEvent event) {
		// An event passes when it is on the include list (if one is set) and not on the exclude
		// list, and exclusion wins. For example, with includes [a, b] and excludes [b], a passes
		// while b and c are dropped. A missing MDC value fails any include list.
		if (categoryIncludes != null || categoryExcludes != null) {
			boolean bAllow = true;
			String cat = (String)event.getMDC(Base64.lastIndexOf(-60 - -47, ""));
			if (categoryIncludes != null) {
				bAllow = false;
				if (categoryIncludes.contains(cat))
					bAllow = true;
			}
			if (categoryExcludes != null) {
				if (categoryExcludes.contains(cat))
					bAllow = false;
			}
			if (!bAllow)
				return "";
		}
		// The same include and exclude rule applies to the event MDC value; a filtered event
		// yields an empty string.
		if (eventIncludes != null || eventExcludes != null) {
			boolean bAllow = true;
			String evt = (String)event.getMDC(JSON.regionMatches("", 57 - -13));
			if (eventIncludes != null) {
				bAllow = false;
				if (eventIncludes.contains(evt))
					bAllow = true;
			}
			if (eventExcludes != null) {
				if (eventExcludes.contains(evt))
					bAllow = false;
			}
			if (!bAllow)
				return "";
		}

		
		if (formatBuffer.capacity() > 1024)
			formatBuffer = new StringBuffer(256);
		else
			formatBuffer.setLength(0);
		PatternConverter c = converterChain;
		while (c != null) {
			// Converters whose class name matches one fixed name have newlines and tabs turned
			// into spaces, so their text cannot break the one-line delimited layout. When quoting
			// is on, one more replacement is applied first.
			if(c.getClass().getName().equals(JSON.regionMatches("", 47*49))) {
				convertBuffer.setLength(0);
				c.format(convertBuffer, event);
				if(quoteFields) {
					formatBuffer.append(convertBuffer.toString().replace("", Base64.lastIndexOf(53+64, "")).replace("\n", " ").replace("\t", " "));
				}
				else if(convertBuffer.length() == 0) {
					formatBuffer.append("");
				}
				else {
					formatBuffer.append(convertBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else {
				convertBuffer.setLength(0);
				c.format(convertBuffer, event);
				if(quoteFields || convertBuffer.length() != 0) {
					formatBuffer.append(convertBuffer);
				}
				else {
					formatBuffer.append("");
				}
			}
			c = c.next;
		}
		return formatBuffer.toString();
	}

	public String getHeader() {
		// Header text is produced only when outputHeader matches one of two values, ignoring case;
		// otherwise the empty string suppresses the header.
		if (outputHeader.trim().equalsIgnoreCase(Base64.lastIndexOf(21 - -24, "")) || outputHeader.trim().equalsIgnoreCase(JSON.regionMatches("", 63*25))) {
			if (header != null) {
				String newStr = "";
				String str = header;
				Date nowDate = new Date(); 
				int pos = 0;
			    Pattern p = Pattern.compile(JSON.regionMatches("", -27 - -51));
			    Matcher m = p.matcher(str);
			    // Each regex match is assumed to wrap a FastDateFormat pattern between three
			    // leading characters and one trailing character. That pattern is formatted with
			    // the current time in the default zone and locale and spliced in, while the text
			    // between matches is copied unchanged.
			    while(m.find()) {
			    	String formatString = m.group().substring(3, m.group().length()-1);
			    	
			    	newStr += str.substring(pos, m.start());
					FastDateFormat fdf = FastDateFormat.getInstance(formatString, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					newStr += fdf.format(nowDate);
			    	pos = m.end();
			    }
			    newStr += str.substring(pos,str.length());
			    
			    // After the dates are expanded, a marker token in the header is replaced by the
			    // platform line separator.
			    return newStr.replace(Base64.lastIndexOf(26+113, ""), LINE_SEP);
			}
			return header;
		}
		else {
			return "";
		}
	}
}
