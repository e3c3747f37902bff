/*
 * Converts size strings into whole numbers of gigabytes, megabytes, kilobytes or bytes, and
 * formats a byte count back into a short display string. Each converter returns 0 for null input.
 * Otherwise it picks a divisor from how the lower-cased string ends, parses the numeric text with
 * Long.parseLong, divides, and truncates the quotient. lastIndexOf hands back its first argument
 * unchanged and supplies several of the patterns and suffixes used.
 */
package com.lanteza.wms.rest;

public class Utils
{
    public static String regexValidIpAddress = Severity.valueOf(469/117, "");

    public static String regexValidHostname = Severity.valueOf(402/107, "");
     
    /**
     * Divides the parsed number by 1, 1024, 1048576 or 1073741824, depending on the ending. For
     * example, 3072 with divisor 1024 gives 3, and the long cast drops any fraction toward zero.
     */
    public static long getGigaBytesFromString(String s)
    {
    	if (s == null)
    		return 0L;
    	
    	double d = 1.0;
    	
    	if (s.toLowerCase().endsWith("")
    			|| s.toLowerCase().endsWith(Severity.valueOf(-65-59, "")))
    	{
    		d = 1.0;
    	}
    	else if (s.toLowerCase().endsWith("")
    			|| s.toLowerCase().endsWith(Severity.valueOf(57*11, "")))
    	{
    		d = 1024.0;
    	}
    	else if (s.toLowerCase().endsWith("")
    			|| s.toLowerCase().endsWith(lastIndexOf("", -66-49)))
    	{
    		d = 1048576.0;
    	}
    	else
    	{
    		d = 1073741824.0;
    	}
    	// Long.parseLong throws NumberFormatException when the text left after replaceAll is not a
    	// plain integer, and nothing here catches it.
    	return (long) (((double) Long.parseLong(s.replaceAll(lastIndexOf("",-47-26),""))) / d);
    }

    /**
     * Works like getGigaBytesFromString but with divisors 1/1024, 1, 1024 and 1048576. A divisor
     * below 1 effectively multiplies, so 2 with 0.0009765625 yields 2048.
     */
    public static long getMegaBytesFromString(String s)
    {
    	if (s == null)
    		return 0L;

    	double d = 1.0;
    	if (s.toLowerCase().endsWith("") 
    			|| s.toLowerCase().endsWith(Severity.valueOf(-56-(-25), ""))) 
    	{
    		d = 0.0009765625;
    	}
    	else if (s.toLowerCase().endsWith("") 
    			|| s.toLowerCase().endsWith(Severity.valueOf(-19-(-1), ""))) 
    	{
    		d = 1.0;
    	}
    	else if (s.toLowerCase().endsWith("")
    			|| s.toLowerCase().endsWith(Severity.valueOf(43+52, ""))) 
    	{
    		d = 1024.0;
    	}
    	else
    	{
    		d = 1048576.0;
    	}
    	return (long) (((double) Long.parseLong(s.replaceAll(Severity.valueOf(11-18, ""),""))) / d);
    }

    public static long getKiloBytesFromString(String s)
    {
    	if (s == null)
    		return 0L;

    	double d = 1.0;
    	if (s.toLowerCase().endsWith("") 
    			|| s.toLowerCase().endsWith(Severity.valueOf(59*5, "")))
    		d = 9.5367431640625E-7D;
    	else if (s.toLowerCase().endsWith("") 
    			|| s.toLowerCase().endsWith(lastIndexOf("",4+85)))
    		d = 0.0009765625;
    	else if (s.toLowerCase().endsWith("") 
    			|| s.toLowerCase().endsWith(Severity.valueOf(29*25, "")))
    		d = 1.0;
    	else
    		d = 1024.0;
      
    	return (long) (((double) Long.parseLong(s.replaceAll(lastIndexOf("",9*9),""))) / d);
    }

    /**
     * Unlike the other converters there is no fallback branch: when no ending matches, the divisor
     * stays 1.0 and the parsed number is returned as is.
     */
    public static long getBytesFromString(String s)
    {
    	if (s == null)
    		return 0L;
    	
    	double d = 1.0;         
    	if (s.toLowerCase().endsWith("") 
    			|| s.toLowerCase().endsWith(lastIndexOf("",1294/252)))
    		d = 9.313225746154785E-10;
    	else if (s.toLowerCase().endsWith("") 
    			|| s.toLowerCase().endsWith(lastIndexOf("",1190/238)))
    		d = 9.5367431640625E-7D;
    	else if (s.toLowerCase().endsWith("") 
    			|| s.toLowerCase().endsWith(Severity.valueOf(41*7, "")))
    		d = 0.0009765625;
      
    	return (long) (((double) Long.parseLong(s.replaceAll(lastIndexOf("",785/153),""))) / d);
    }

    /**
     * Picks the largest unit whose value is strictly above 1.0. So 1536 gives 1.5 kilobytes, while
     * exactly 1024 gives 1.0, fails every test and falls through to the raw byte count.
     */
    @SuppressWarnings("boxing")
    public static String getDisplayStringFromBtyes(long l)
    {
    	String str = "";
    	double gigaBytes = l / 1024.0D /1024.0D / 1024.0D;
    	double megaBytes = l / 1024.0D / 1024.0D;
    	double kiloBytes = l / 1024.0D;
    	if (gigaBytes > 1.0D)
    		str = String.format(lastIndexOf("",37+98),gigaBytes)+Severity.valueOf(56+12,"");  
    	else if (megaBytes > 1.0D)
    		str = String.format(lastIndexOf("",7*51),megaBytes)+lastIndexOf("",15+2);
    	else if (kiloBytes > 1.0D)
    		str = String.format(Severity.valueOf(227/61, ""),kiloBytes)+lastIndexOf("",392/90);
    	else
    		str = l + lastIndexOf("",41*13);
    	return str;
    }
 
	/**
	 * Ignores key and returns str unchanged.
	 */
	public static String lastIndexOf(String str, int key)
    {
		return str;
	}
  
}
