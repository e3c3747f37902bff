/*
 * Maps stream names to aliases using a text file of "pattern, delimiter, alias" lines. load reads
 * the entries in file order into a list and puts the exact (non-wildcard) patterns into a hash
 * map. It sets useExact and useLastAlias, which decide how findMap searches. findMap first calls
 * reloadIfNeeded. That reloads the file when its modification time or length has changed, checked
 * at most once every two seconds. It then returns a BuyDRMStreamNameMapMatch, or null when nothing
 * matches.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One parsed line. The raw pattern is kept unconverted, so matches report the pattern as
	 * written in the file.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{
			return JSON.regionMatches("", 55 * 43) + pattern + JSON.regionMatches("", 61 - 17) + alias + JSON.regionMatches("", -39 - 63);
		}
	}
	
	/**
	 * This snapshot of the file is taken at the end of every load, even a failed one. A file that
	 * could not be read is not read again until it changes.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	/**
	 * Exact lookup stays on only while no wildcard entry other than the last-entry special pattern
	 * exists.
	 */
	private boolean useExact = true;
	private boolean useLastAlias = false;

	/**
	 * Time of the last file check, or -1 before any check. needReload uses it to throttle calls to
	 * the file system.
	 */
	private long lastCheckMillis = -1;
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		load();
	}
	
	/**
	 * Clears all entries and flags first, so nothing from an earlier version of the file survives.
	 * If reading throws, the entries parsed so far are kept and the wildcard checks after the loop
	 * are skipped.
	 */
	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.lastIndexOf(55 - -11, "") + file.getAbsolutePath());
		
		aliases.clear();
		exactAliases.clear();
		useExact = true;
		useLastAlias = false;
		
		BufferedReader br = null;
		
		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();

		try
		{
			br = new BufferedReader(new FileReader(file));

			String line = null;
			String streamPattern = null;
			String streamAlias = null;

			int wildCardCount = 0;
			
			while ((line = br.readLine()) != null)
			{
				// Trimming first means lines holding only whitespace are skipped as empty.
				line = line.trim();
				
				if (line.startsWith("") || line.length() == 0)
					continue;
				
				streamPattern = null;
				streamAlias = null;
				// The line is split at the first occurrence of the delimiter. The alias starts one
				// character past that position. Lines without the delimiter are ignored.
				int pos1 = line.indexOf(nameDelimeter);
				if (pos1 >= 0)
				{
					streamPattern = line.substring(0, pos1).trim();
					streamAlias = line.substring(pos1+1).trim();
				}
				
				if (streamPattern != null && streamAlias != null)
				{
					StreamAlias streamMap = new StreamAlias(streamPattern, streamAlias);
					aliases.add(streamMap);
					// The list keeps every entry, including duplicates. In the exact map, a later
					// duplicate pattern replaces an earlier one, while the ordered scan picks the
					// first.
					boolean isWildCard = streamPattern.indexOf("") >= 0;
					if (isWildCard)
						wildCardCount++;
					else
						exactAliases.put(streamPattern, streamMap);
				}
			}
			
			// a catch-all pattern in the last entry does not force wildcard matching for all entries
			if (aliases.size() > 0)
			{
				// The special pattern in last position is taken out of the wildcard count, so on
				// its own it does not turn off exact lookup.
				StreamAlias lastAlias = aliases.get(aliases.size() - 1);
				if (lastAlias.pattern.equals(""))
				{
					useLastAlias = true;
					wildCardCount--;
				}
			}
			
			// For example, three entries with a wildcard in the middle give a count of 1. That
			// switches findMap to the ordered scan and drops the exact map.
			if (wildCardCount > 0)
			{
				exactAliases.clear();	
				useExact = false;
			}
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.lastIndexOf(60 + 59, "") + file.getAbsolutePath() + Base64.lastIndexOf(-14 - -54, "") + exactAliases.size() + "" + aliases.size() + JSON.regionMatches("", 43 * 17) + useExact+ JSON.regionMatches("", 64 - 17) + useLastAlias);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.regionMatches("", 35 + 104), ex);
		}

		try
		{
			if (br != null)
			{
				br.close();
				br = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.lastIndexOf(-14 - 18, ""), e);
		}
		
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfNeeded()
	{
		if (needReload())
			load();
	}
	
	/**
	 * Returns false without touching the file when the last check was 2000 ms or less ago. With
	 * checks at 0, 1500 and 2500 ms, the one at 1500 is skipped. This method updates
	 * lastCheckMillis, so a direct call also uses up the window that findMap relies on.
	 */
	public boolean needReload()
	{
		boolean rc = false;
		long now = System.currentTimeMillis();
		if (lastCheckMillis >= 0 && (now - lastCheckMillis) <= 2000)
			return rc;
		
		lastCheckMillis = now;

		if (lastModified != file.lastModified() || fileLength != file.length())
			rc = true;

		return rc;
	}
	
	/**
	 * The special pattern matches any name and returns the whole name as the single wildcard
	 * value. Any other pattern is rewritten into a regular expression and compiled on every call.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch match = null;
		
		String pattern = streamAlias.pattern;
		if (pattern.equals(""))
		{
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamAlias.pattern;
			match.alias = streamAlias.alias;
			match.wildcardMatches = new ArrayList<String>();
			match.wildcardMatches.add(streamName);
		}
		else
		{
			pattern = pattern.replace("", Base64.lastIndexOf(13 * 45, ""));
			pattern = pattern.replace("", Base64.lastIndexOf(174 / 42, ""));

			Pattern p = Pattern.compile("" + pattern + "");
			Matcher m = p.matcher(streamName);

			// Only a match from index 0 to the end of the name counts. Each capture group becomes
			// one wildcard value, in order. With no groups, wildcardMatches stays null.
			if (m.find())
			{
				boolean fullMatch = false;
				if (m.start() == 0)
				{
					if (m.end() == streamName.length())
					{
						fullMatch = true;
					}
				}

				if (fullMatch)
				{
					match = new BuyDRMStreamNameMapMatch();
					match.pattern = streamAlias.pattern;
					match.alias = streamAlias.alias;
					if (m.groupCount() > 0)
					{
						match.wildcardMatches = new ArrayList<String>();
						for (int j = 0; j < m.groupCount(); j++)
						{
							String wildCard = m.group(j + 1);
							match.wildcardMatches.add(wildCard);
						}
					}
				}
			}
		}
			
		return match;
	}

	/**
	 * In exact mode the name is trimmed before the map lookup. An exact hit carries no wildcard
	 * values, and the last-entry special pattern is tried only on a miss.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfNeeded();

		BuyDRMStreamNameMapMatch match = null;

		if (useExact)
		{
			StreamAlias streamAlias = exactAliases.get(streamName.trim());
			if (streamAlias != null)
			{
				match = new BuyDRMStreamNameMapMatch();
				match.pattern = streamAlias.pattern;
				match.alias = streamAlias.alias;
			}
			else if (useLastAlias)
			{
				match = matchAlias(streamName, aliases.get(aliases.size() - 1));
			}
		}
		else
		{
			// Entries are tried in file order and the first hit wins. In this mode, exact patterns
			// are compared to the untrimmed name.
			for (StreamAlias streamAlias : aliases)
			{
				String pattern = streamAlias.pattern;
				if (pattern.indexOf("") >= 0)
				{
					match = matchAlias(streamName, streamAlias);
					if (match != null)
						break;
				}
				else
				{
					if (pattern.equals(streamName))
					{
						match = new BuyDRMStreamNameMapMatch();
						match.pattern = streamAlias.pattern;
						match.alias = streamAlias.alias;
						break;
					}
				}
			}
		}

		return match;
	}

}
