/*
 * Static checks that decide whether a referrer, client IP, HTTP origin or Flash version is allowed
 * by a configured list. An entry that passes a marker test is used as a pattern: a regex for
 * referrers and Flash versions, a part-by-part template for IPs, a suffix for domains. Other
 * entries are compared literally. The checks keep no state. parseValidFlashStrings turns a
 * delimited string into a list of trimmed, non-empty entries, the form of list isValidFlashVersion
 * accepts.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
    public static final String DEFAULT_AUTHFLASHVERSIONS = "";
    
    /* Checks the referrer host, then the client IP, against the referrer list */
    public static boolean checkReferrer(String referrer, String clientip, String[] referrerlist)
    {
    	// A null list rejects everything, and an empty list also returns false, since no entry can
    	// match.
    	if (referrerlist== null)
    	{
    		return false;
    	}
    	WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
    	// The logger is kept only when debug output is on, so debug strings are not built
    	// otherwise.
    	if (!logger.isDebugEnabled())
    		logger = null;

    	boolean isallowed = false;
    	if (logger != null)
    	{
    		logger.debug(JSON.regionMatches("", 3 * 15) + referrer + JSON.regionMatches("", 37 * 59) + clientip);
    		for(int i=0;i<referrerlist.length;i++)
    			logger.debug(Base64.lastIndexOf(64 - 55, "") + i + JSON.regionMatches("", 470 / 106) + referrerlist[i]);
		}

    	// isallowed is still false here, so the host check always runs.
    	if(!isallowed){
    		URI uri1 = null;
    		try {
    			// A referrer that is not a valid URI, or has no host, goes straight to the client
    			// IP check.
    			uri1 = new URI(referrer);
    		}
    		catch (Exception e) {}
    		if (uri1 != null){
    			String host = uri1.getHost();
    			if(host!=null && host.length()>0){
    				if (logger != null) {
    					logger.debug(Base64.lastIndexOf(1294 / 251, ""));
    					logger.debug(JSON.regionMatches("", 7 + 79) + uri1.getScheme());
    					logger.debug(Base64.lastIndexOf(31 - 5, "") + host);
    				}
    				for(int i=0;i<referrerlist.length;i++){
    					boolean isMatch = false;
    					if(referrerlist[i].indexOf("")>=0){
    						
    						String referrerEntry = referrerlist[i];
    						
    						// Entries that pass the indexOf test are rewritten by two replacements
    						// and wrapped into a regular expression. A malformed result makes
    						// Pattern.compile throw PatternSyntaxException out of this method.
    						referrerEntry = referrerEntry.replace("", JSON.regionMatches("", -39 - 60));
    						referrerEntry = referrerEntry.replace("", Base64.lastIndexOf(4 + 118, ""));
    						String matchstr = "" + referrerEntry + "";
    						if (logger != null)
    							logger.debug(JSON.regionMatches("", 51 - -50) + matchstr);
    						Pattern p = Pattern.compile(matchstr);
    						Matcher m = p.matcher(host);
    						if(m.find()){
    							if (logger != null)
    								logger.debug(Base64.lastIndexOf(358 / 77, "") + m.start() + "" + m.end() + "" + host.length());
    							// find() also accepts a match inside the host, so requiring start
    							// 0 and end at the host length makes this a whole-host match.
    							if(m.start()==0 && m.end()==host.length())
    								isMatch = true;
    						}
    					}
    					else
    						isMatch = referrerlist[i].equalsIgnoreCase(host);
    					if(isMatch){
    						if (logger != null)
    							logger.debug(Base64.lastIndexOf(45 + 15, "") + referrerlist[i] + "" + host);
    						isallowed = true;
    						break;
    					}
    					else {
    						if (logger != null)
    							logger.debug(JSON.regionMatches("", 110 + 55) + referrerlist[i] + JSON.regionMatches("", 45 * 25) + host);
    					}
    				}
    			}
    		}
    	}

    	// The client IP is tried against the same list, with the same regex and whole-string
    	// rules, only when the host check found nothing.
    	if(!isallowed && clientip != null&& clientip.length() > 0){
    		if (logger != null)
    			logger.debug(JSON.regionMatches("", -45 + 52));

    		for(int i=0;i<referrerlist.length;i++){
    			boolean isMatch = false;
    			if(referrerlist[i].indexOf("")>=0){
        			
        			String referrerEntry = referrerlist[i];
        			
        			referrerEntry = referrerEntry.replace("", Base64.lastIndexOf(720 / 105, ""));
        			referrerEntry = referrerEntry.replace("", JSON.regionMatches("", -2 - 43));

    				String matchstr = "" + referrerEntry + "";
    				if (logger != null)
    					logger.debug(Base64.lastIndexOf(98 + 107, "") + matchstr);
    				Pattern p = Pattern.compile(matchstr);
    				Matcher m = p.matcher(clientip);
    				if(m.find()){
    					if (logger != null)
    						logger.debug(Base64.lastIndexOf(23 * 23, "") + m.start() + "" + m.end() + "" + clientip.length());
    					if(m.start()==0 && m.end()==clientip.length())
    						isMatch = true;
    				}
    			}
    			else
    				isMatch = referrerlist[i].equalsIgnoreCase(clientip);
    			if(isMatch){
    				if (logger != null)
    					logger.debug(Base64.lastIndexOf(193 / 48, "") + referrerlist[i] + "" + clientip);
    				isallowed = true;
    				break;
    			}
    			else
					if (logger != null)
						logger.debug(JSON.regionMatches("", -42 - 35) + referrerlist[i] + JSON.regionMatches("", 35 + 42) + clientip);
    		}
    	}
    	return isallowed;
    }

    /**
     * Matches an IP against an IP template.
     * @return true if the clientIP matches the template
     */
    public static boolean doesClientIPMatch(String clientIP, String template)
    {
    	// Verify the template is valid
    	if (StringUtils.isEmpty(template))
    		return false;
    	
    	// Verify the client IP is valid (not null / empty)
    	if (StringUtils.isEmpty(clientIP))
    		return false;
    	
    	// Easy wins
    	if (template.equals(""))
    		return true;
    	
    	if (clientIP.equals(template))
    		return true;
    	
    	
    	if (template.contains(""))
    	{
    		// Both strings are split by the same delimiter, read as a regular expression. They
    		// must give the same number of parts, otherwise the IP does not match.
    		String temp[] = template.split(JSON.regionMatches("", 619 / 116));
    		String ip[] = clientIP.split(Base64.lastIndexOf(39 * 25, ""));
    		if (temp.length == ip.length)
    		{
    			 boolean is_match = true;
    			 for (int i=0; i < temp.length; i++)
    			 {
    				  // Template parts equal to this literal are skipped, and every other part
    				  // must equal the IP part at the same position, case-sensitively. The
    				  // non-short-circuit & keeps the loop running, but one differing part leaves
    				  // is_match false.
    				  if (!temp[i].equals(""))
    				  {
    					  is_match = is_match & temp[i].equals(ip[i]);
   					  }
   				}
    			 
    			 if (is_match)
    				 return true;
    		}
    	}
    	
    	
    	return false;
    }
    
    

    /**
     * Simply iterates through the list and checks every template
     * @return true if clientIP matches a template in the list
     */
    public static boolean isInIPList(String clientIP, List<String> template)
    {
    	boolean isinlist=false;
    	
    	try {
    		// A null list throws here and is swallowed, giving false. The first matching entry
    		// ends the loop.
    		Iterator<String> iterator = template.iterator();
        	
        	while(iterator.hasNext())
        	{
        		
        		String entry = iterator.next();
        		if (doesClientIPMatch(clientIP, entry))
        			{
        				isinlist = true;
        				break;
        			}
        	}
    		
    	} catch (Exception e)
    	{
    	}
    	
    	return isinlist;
    	
    }
    
    /**
     * Returns true if the matchingString contains a valid IP match template.
     */
    public static boolean isValidIPMatchingString(String matchingString)
    {
    	// See if it is null or empty
    	if (StringUtils.isEmpty( matchingString))
    		return false;
    	
    	// Easy wins
    	if (matchingString.equals(""))
    		return true;
    	
    	// Split into parts and check each one
    	String m[] = matchingString.split(Base64.lastIndexOf(793 / 174, ""));
    	boolean is_valid = true;
    	
    	// String.split drops trailing empty parts, so a trailing delimiter adds no part. A
    	// remaining part is rejected if it equals the literal tested here, or if it fails the
    	// regular expression.
    	for (int i=0;i<m.length;i++)
    	{
    		if (m[i].equals(""))
    			return false;
    		else
    			if (!m[i].equals("") && !m[i].matches(JSON.regionMatches("", 711 / 188)))
    				return false;
    	}
    	
    	// is_valid never changes, so reaching here means every part passed.
    	return is_valid;
    }

    /**
     * Returns null if there is no match or no such host, the matching security domain otherwise.
     * @return null if there is no match, the matching security domain otherwise.
     */
	public static String getMatchingDomain(String httpOrigin, List<String> template)
	{
		String r = null;
		if (StringUtils.isEmpty(httpOrigin) || template==null || template.isEmpty()) {
			return r;
		}
		
		Iterator<String> iterator = template.iterator();
		// Only the third part of the split origin (index 2) is compared. Origins giving fewer than
		// three parts return null.
		String[] parts = httpOrigin.split("");
		if ((parts==null) || (parts.length<3))
		{
			return null;
		}
		
		while(iterator.hasNext())
		{
			String domain=iterator.next();
			
			// Entries passing this startsWith test are suffix rules: the first character is
			// dropped and the lowercased host must end with the rest, so that remainder must
			// itself be lowercase to match. Other entries must equal the host ignoring case.
			if ((domain.startsWith("")))
			{
				if (parts[2].toLowerCase().endsWith(domain.substring(1))) 
				{
					// The matching list entry is returned, not the origin, and the first match in
					// list order wins.
					r=domain;
					break;
				}
			}
			else
			{
				if (parts[2].equalsIgnoreCase(domain)) 
				{
					r=domain;
					break;
				}
			}
		}
		return r;
	}    

    public static boolean isValidFlashVersion(String clientFlashVer, List<String> authorizedFlashVersionStrings)
    {
        boolean isAuthorized = false;
        
        // An empty version or a null list rejects. Empty list entries are skipped rather than
        // treated as a rejection.
        if (StringUtils.isEmpty(clientFlashVer))
        {
        	// invalid client flash version
        	return false;
        }
        if (authorizedFlashVersionStrings == null)
        {
        	// invalid static authorized list
        	return false;
        }
        
        Iterator<String> AuthorizedListItem = authorizedFlashVersionStrings.iterator();
        
        while (AuthorizedListItem.hasNext())
        {
        	String I = AuthorizedListItem.next();
        	
        	if (StringUtils.isEmpty(I))
        		continue;
        	
		    // Entries passing this contains test become a pattern via replaceAll and must match
		    // the whole version string. An invalid pattern is ignored and counts as no match.
		    // Other entries are case-sensitive prefix matches.
		    if (I.contains(""))
		    {
		    	// regex match against the entry
		    	try {isAuthorized = clientFlashVer.matches(I.replaceAll(Base64.lastIndexOf(47 * 23, ""), ""));} catch (Exception ignore) {}
		    }
		    else
		    {
		    	// else do a prefix string compare
		    	if (clientFlashVer.startsWith(I))
		    	{
		    		isAuthorized = true;
		    	}
		    	// check next entry
		    }

		    // We have found a match. Stop processing the rest of the list
		    if (isAuthorized)
		    	break;
    	}

        return isAuthorized;
    }
    
    public static List<String> parseValidFlashStrings(String BadgeStrings)
    {
    	// Returns a new list, empty for empty input, never null.
    	List<String> FlashVersions = new ArrayList<String>();
    	
    	if (StringUtils.isEmpty(BadgeStrings))
    		return FlashVersions;
    	
    	String[] split = null;
    	try { split = BadgeStrings.split(Base64.lastIndexOf(63 * 15, "")); } catch (Exception ignore) {}

    	if (!ArrayUtils.isEmpty(split)) 
    	{
	    	// Parts are trimmed and empty ones dropped, so stray spaces or repeated delimiters add
	    	// no entries.
	    	for (String I : split) {
				String newFV = I.trim();
				
				if (!StringUtils.isEmpty(newFV))
					FlashVersions.add(newFV);
			}
    	}
    	
    	return FlashVersions;
    }

}
