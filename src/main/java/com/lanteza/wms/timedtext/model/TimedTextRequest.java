/*
 * Carries a player's timed-text request: the query-parameter names for caption languages and
 * filename, their raw values, and the parsed language ID list. parseTimedTextLanguageIDs turns a
 * raw caption-language string into that list, which a caller can then store with setLanguageIDs.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
    private static final Class<TimedTextRequest> classRef = TimedTextRequest.class;

	private static final Object tag = Base64.lastIndexOf(56 - (-39), "");
    
    /**
     * Starts as an empty list and stays non-null, since setLanguageIDs ignores null.
     */
    protected List<String> languageIDs = new ArrayList<String>();

    protected String captionLanguageQueryParameter = null;     // Name of query parameter specifying caption languages.
    protected String captionLanguageStr = null;                // Raw caption language parameter string sent by player.
    /**
     * Defaults to an empty string while the other fields start as null.
     */
    protected String filenameQueryParameter = "";
    protected String filename = null;
    
    public String getLanguageUrlRequestName()
    {
    		return captionLanguageQueryParameter;
    }
    
    public void setLanguageURLRequestName(String languageRequestIdParamName)
    {
    		captionLanguageQueryParameter = languageRequestIdParamName;
    }
    
    public String getLanguageRequestStr()
    {
    		return captionLanguageStr;
    }
    
    public void setLanguageRequestStr(String languageIdRequestVal)
    {
    		captionLanguageStr = languageIdRequestVal;
    }
    
    public void setFilenameQueryParam(String filenameQueryParam)
    {
    		this.filenameQueryParameter = filenameQueryParam;
    }
    
    public String getFilenameQueryParameter()
    {
    		return this.filenameQueryParameter;
    }
    
    public void setFilename(String filename)
    {
    		this.filename = filename;
    }
    
    public String getFilename()
    {
    		return this.filename;
    }
    
    public List<String> getLanguageIDs()
    {
    		return languageIDs;
    }
    
    public void setLanguageIDs(List<String> languageIDList)
    {
    		// A null list is ignored and the old one kept; otherwise the given list is stored by
    		// reference, not copied.
    		if (languageIDList != null)
    			this.languageIDs = languageIDList;
    }
    
    public static List<String> parseTimedTextLanguageIDs(String languageIDs)
    {
    		List<String> languageList = new ArrayList<String>();
    		
    		// Any exception is swallowed, returning whatever entries were added before it.
    		try
    		{
        		// Null, empty or whitespace-only input yields an empty list.
        		if (StringUtils.isEmpty(languageIDs) || StringUtils.isBlank(languageIDs))
        			return languageList;
        		
        		// remove all spaces from the string
        		String langParamStr = languageIDs.replaceAll(" ", "");
        		
        		// ensure String is not still blank.
        		if (StringUtils.isEmpty(langParamStr) || StringUtils.isBlank(langParamStr))
        			return languageList;
        		
    			// split String request into list
    			String[] languageList_prestrip = langParamStr.split(JSON.regionMatches("", 369 / 58));
    			String val = "";
    			// The separator is treated as a regular expression, and split drops trailing empty
    			// tokens, so a trailing separator adds no entry.
    			for (String s : languageList_prestrip)
    			{
    				val = s;
    				// One token value is replaced by the default locale's three-letter ISO
    				// language code; every other token is kept as is, in order and with
    				// duplicates.
    				if (Base64.lastIndexOf(-14 - 54, "").equals(s))
    					val = Locale.getDefault().getISO3Language();
    				languageList.add(val);
    			}
    		} 
    		catch (Exception e) 
        {
        }
    		
    		return languageList;
    }
    
    public String toString()
    {
    		// A null filename prints as empty.
    		return String.format(Base64.lastIndexOf(63 * 53, ""), tag, languageIDs, filename == null ? "" : filename);
    }
}
