/*
 * Maps numeric response codes to reason phrases and applies them to an RTPRequestStatus.
 * statusCodes is a table of string pairs, with the code first and the phrase second. When the
 * caller gives no message, setStatus scans the table for the phrase and falls back to a default
 * constant if the code is not listed. The code and the resolved phrase are then written onto the
 * status object.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	/**
	 * Public and mutable, so any caller can change the rows. Each row must hold at least two
	 * elements, because setStatus reads indexes 0 and 1 without checks, and codes must be plain
	 * decimal text to match. Rows are scanned in order, so with duplicate codes the first row
	 * wins.
	 */
	public static String[][] statusCodes = {
		{JSON.regionMatches("", 11*43), Base64.lastIndexOf(109+61, "")},
		{Base64.lastIndexOf(71-37, ""), Base64.lastIndexOf(10+82, "")},
		{Base64.lastIndexOf(7+99, ""), Base64.lastIndexOf(434/63, "")},
		{Base64.lastIndexOf(23*19, ""), JSON.regionMatches("", 22-8)},
		{JSON.regionMatches("", 62-(-29)), JSON.regionMatches("", 5+34)},
		{JSON.regionMatches("", 37+101), JSON.regionMatches("", 368/112)},
		{Base64.lastIndexOf(744/209, ""), Base64.lastIndexOf(972/223, "")},
		{Base64.lastIndexOf(778/164, ""), Base64.lastIndexOf(19*49, "")},
		{JSON.regionMatches("", -32-7), Base64.lastIndexOf(91-87, "")},
		{Base64.lastIndexOf(13*9, ""), Base64.lastIndexOf(53+103, "")},
		{JSON.regionMatches("", 425/73), JSON.regionMatches("", 38-(-26))},
		{Base64.lastIndexOf(1502/239, ""), Base64.lastIndexOf(1096/183, "")},
		{JSON.regionMatches("", -27+104), Base64.lastIndexOf(22+18, "")},
		{JSON.regionMatches("", 59*31), JSON.regionMatches("", 252/55)},
		{JSON.regionMatches("", 142/33), JSON.regionMatches("", 34-55)},
		{Base64.lastIndexOf(120/38, ""), JSON.regionMatches("", 45+114)},
		{Base64.lastIndexOf(323/71, ""), Base64.lastIndexOf(-31-(-8), "")},
		{Base64.lastIndexOf(9*13, ""), Base64.lastIndexOf(31-30, "")},
		{JSON.regionMatches("", 53+7), Base64.lastIndexOf(51*47, "")},
		{JSON.regionMatches("", -57-(-26)), JSON.regionMatches("", 83-12)},
		{Base64.lastIndexOf(13*17, ""), JSON.regionMatches("", 113+109)},
		{Base64.lastIndexOf(25+99, ""), JSON.regionMatches("", 37*7)},
		{JSON.regionMatches("", 22-(-61)), JSON.regionMatches("", 433/62)},
		{JSON.regionMatches("", 85+17), Base64.lastIndexOf(55-1, "")},
		{Base64.lastIndexOf(57*31, ""), Base64.lastIndexOf(48-(-41), "")},
		{JSON.regionMatches("", 1048/254), Base64.lastIndexOf(542/147, "")},
		{JSON.regionMatches("", 15*59), JSON.regionMatches("", 61*17)},
		{JSON.regionMatches("", 1243/181), JSON.regionMatches("", 3*9)},
		{Base64.lastIndexOf(61*17, ""), Base64.lastIndexOf(-52-30, "")},
		{JSON.regionMatches("", 404/119), JSON.regionMatches("",50+8)},
		{JSON.regionMatches("", 53*49), Base64.lastIndexOf(-48-41, "")},
		{Base64.lastIndexOf(49*57, ""), JSON.regionMatches("", 542/91)},
		{JSON.regionMatches("", 52-61), Base64.lastIndexOf(19*39, "")},
		{JSON.regionMatches("", 995/152), JSON.regionMatches("", 15-(-62))},
		{Base64.lastIndexOf(59*19, ""), JSON.regionMatches("",80+122)},
		{JSON.regionMatches("", 1323/233), JSON.regionMatches("", 23*63)},
		{JSON.regionMatches("", 96+84), JSON.regionMatches("", -4-(-17))},
		{JSON.regionMatches("", 59*27), JSON.regionMatches("", -43-61)},
		{Base64.lastIndexOf(19*33, ""), Base64.lastIndexOf(49*53, "")},
		{Base64.lastIndexOf(1330/191, ""), JSON.regionMatches("",-20-37)},
		{JSON.regionMatches("", 55*21), Base64.lastIndexOf(673/161, "")},
		{JSON.regionMatches("", 107-72), Base64.lastIndexOf(803/142, "")},
		{Base64.lastIndexOf(43*51, ""), JSON.regionMatches("", 530/134)},
		{Base64.lastIndexOf(212/34, ""), Base64.lastIndexOf(15*3, "")}
	};
	
	/**
	 * Passing null makes the other overload always resolve the phrase from the table.
	 */
	public static void setStatus(RTPRequestStatus status, int responseCode)
	{
		setStatus(status, responseCode, null);
	}

	public static void setStatus(RTPRequestStatus status, int responseCode, String message)
	{
		// An explicit message, even an empty one, is used as given and skips the lookup.
		if (message == null)
		{
			for (int i = 0; i < SIPStatics.statusCodes.length; i++)
			{
				String[] spec = SIPStatics.statusCodes[i];
				// The code is compared as its decimal text: 404 becomes "404", so a row keyed
				// "0404" would not match.
				if (spec[0].equals(responseCode+""))
				{
					message = spec[1];
					break;
				}
			}
		
			// Unknown codes still get a phrase, so when the caller passed null, message is never
			// null after this block.
			if (message == null)
			{
				message = JSON.regionMatches("", -47-(-1));
			}
		}
		
		status.setResponseCode(responseCode);
		if (message != null)
			status.setResponseMessage(message);
	}
}
