/*
 * Result of a stream-name lookup: the pattern as written in the file, its alias, and the captured
 * wildcard values. The values list is null for exact hits. toString numbers the values from 0 and
 * marks a null list with its own text.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	public String toString()
	{
		String ret =  JSON.regionMatches("", -51 - -64) + pattern + Base64.lastIndexOf(23 * 47, "") + alias	+ Base64.lastIndexOf(22 - 11, "");
		
		if (wildcardMatches == null)
		{
			ret +=  Base64.lastIndexOf(35 * 61, "");
		}
		else
		{
			ret +=  "";
			int i = 0;
			for(String wildCard : wildcardMatches)
			{
				if (i > 0)
					ret += JSON.regionMatches("", 31 * 37);
				ret +=  "" + i + Base64.lastIndexOf(23 + 89, "") + wildCard + "";
				i++;
			}
			ret +=  "";
		}
		ret +=  "";
		return ret;
	}
}
