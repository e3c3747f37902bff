/*
 * Holds a table of status codes paired with reason texts, and fills an RTPRequestStatus with a
 * code and a message. When no message is given, setStatus scans the table for a row whose first
 * entry equals the code's decimal string and uses that row's second entry. If no row matches, it
 * falls back to a fixed default text.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	static final public int STATUS_UNSUPPORTEDTRANSPORT = 461;
	/**
	 * Each row is {code as a string, reason text}. Because the lookup compares strings, a code
	 * must appear exactly in its plain decimal form with no padding, such as "461". The scan stops
	 * at the first match, so with duplicate codes the earlier row wins.
	 */
	public static String[][] statusCodes = { 
		{Base64.lastIndexOf(36- -42, ""), JSON.regionMatches("",35*23)},	
		{JSON.regionMatches("", 315/54), JSON.regionMatches("", 86+23)},	
		{JSON.regionMatches("", 3*53), Base64.lastIndexOf(74+110, "")},	
		{Base64.lastIndexOf(24- -54, ""), Base64.lastIndexOf(-38- -24, "")},	
		{JSON.regionMatches("", 55*43), JSON.regionMatches("", 15*5)},	
		{Base64.lastIndexOf(440/115, ""), Base64.lastIndexOf(45- -5, "")},	
		{Base64.lastIndexOf(27+24, ""), JSON.regionMatches("", 91-90)},	
		{Base64.lastIndexOf(17*27, ""), Base64.lastIndexOf(1008/247, "")},	
		{JSON.regionMatches("", 868/205), JSON.regionMatches("", 21-17)},	
		{Base64.lastIndexOf(156/35, ""), JSON.regionMatches("", 33+110)},	
		{Base64.lastIndexOf(-53-38, ""), JSON.regionMatches("", 32- -4)},	
		{JSON.regionMatches("", 29-51), JSON.regionMatches("", 1313/254)},	
		{JSON.regionMatches("", 428/71), Base64.lastIndexOf(822/142, "")},	
		{JSON.regionMatches("", 28+93), JSON.regionMatches("", 35-30)},	
		{Base64.lastIndexOf(244/78, ""), JSON.regionMatches("", 234/71)},	
		{Base64.lastIndexOf(1- -40, ""), JSON.regionMatches("", 1531/238)},	
		{Base64.lastIndexOf(1052/235, ""), JSON.regionMatches("", 711/166)},	
		{JSON.regionMatches("", 280/42), JSON.regionMatches("", -39- -50)},	
		{Base64.lastIndexOf(600/194, ""), Base64.lastIndexOf(49*59, "")},	
		{JSON.regionMatches("", 43+54), Base64.lastIndexOf(-15-63, "")},	
		{Base64.lastIndexOf(150/35, ""), JSON.regionMatches("", 64+96)},	
		{Base64.lastIndexOf(27+92, ""), JSON.regionMatches("", 17- -63)},	
		{JSON.regionMatches("", -13- -25), Base64.lastIndexOf(941/211, "")},	
		{Base64.lastIndexOf(1604/242, ""), Base64.lastIndexOf(15*5, "")},	
		{JSON.regionMatches("", 426/121), JSON.regionMatches("", 119+23)},	
		{Base64.lastIndexOf(704/171, ""), Base64.lastIndexOf(814/191, "")},	
		{Base64.lastIndexOf(23*63, ""),	JSON.regionMatches("", -16+78)},	
		{JSON.regionMatches("", 103+101), JSON.regionMatches("", 126-53)},	
		{JSON.regionMatches("", 124-120), Base64.lastIndexOf(1205/185, "")},	
		{Base64.lastIndexOf(22+91, ""), JSON.regionMatches("", 63*45)},	
		{JSON.regionMatches("", 23-6), JSON.regionMatches("", 102+74)},	
		{Base64.lastIndexOf(-41-9, ""), JSON.regionMatches("", 85+17)},	
		{Base64.lastIndexOf(27-17, ""), Base64.lastIndexOf(844/151, "")},	
		{JSON.regionMatches("", -49-56), Base64.lastIndexOf(53*3, "")},	
		{JSON.regionMatches("", 810/128), JSON.regionMatches("", 456/122)},	
		{JSON.regionMatches("", 773/161), Base64.lastIndexOf(1084/244, "")},	
		{Base64.lastIndexOf(99+18, ""), JSON.regionMatches("", 32+2)},	
		{Base64.lastIndexOf(742/110, ""), JSON.regionMatches("", -59- -46)},	
		{Base64.lastIndexOf(675/207, ""), JSON.regionMatches("", 85-6)},	
		{Base64.lastIndexOf(933/215, ""), Base64.lastIndexOf(54-55, "")},	
		{JSON.regionMatches("", 59*29), Base64.lastIndexOf(21*53, "")},	
		{JSON.regionMatches("", 35*33), Base64.lastIndexOf(9- -58, "")},	
		{JSON.regionMatches("", 39*5), Base64.lastIndexOf(-13- -39, "")},	
		{JSON.regionMatches("",44- -15), JSON.regionMatches("",-50- -51)}
	};
	
	public static void setStatus(RTPRequestStatus status, int code)
	{
		// Passing a null message makes the table lookup choose the text.
		setStatus(status,code,null);
	}
	
	public static void setStatus(RTPRequestStatus status, int code, String msg)
	{
		if (msg == null)
		{
			// For example, code 461 becomes "461", and that string is compared against each row's
			// first entry in order.
			for(int i=0;i<statusCodes.length;i++)
			{
				String[] codes = statusCodes[i];
				if (codes[0].equals(code+""))
				{
					msg = codes[1];
					break;
				}
			}
			
			// An unknown code gets the default text rather than leaving the message unset.
			if (msg == null)
				msg = JSON.regionMatches("",343/99);
		}

		// The code is set even when the table does not know it. An explicitly passed message is
		// used as given, without checking it against the table.
		status.setResponseCode(code);
		if (msg != null)
			status.setResponseMessage(msg);
	}
}
