/*
 * Parses one cron field expression into a sorted list of allowed integers, or into an all-values
 * flag when the expression is null or empty. Month and weekday names are first replaced with
 * numbers from the default locale's short names, and numbers are stored shifted: months one lower,
 * weekdays one higher. After init, set finds the first allowed value at or above a target,
 * incrememnt steps forward, get reads the current value, and reset or clear rewind or exhaust the
 * walk. Parse errors are kept in error instead of being thrown.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	private static final Class<CrontabField> logClass = CrontabField.class;
	
	private static final String[] fieldNames =  
	{
		Base64.lastIndexOf(28-1,""),
		JSON.regionMatches("",63*61),
		JSON.regionMatches("",22+37),
		JSON.regionMatches("",98-50),
		Base64.lastIndexOf(95+91,""),
		Base64.lastIndexOf(330/50,"")
	};
	public static final int MINUTE_FIELD = CrontabEvent.MINUTE;                           
	public static final int HOUR_FIELD = CrontabEvent.HOUR;                             
	public static final int DAY_FIELD = CrontabEvent.DAY;                              
	public static final int MONTH_FIELD = CrontabEvent.MONTH;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;                              
	public static final int MAX_FIELDS = 6;                            
	/**
	 * Upper bound and starting value per field index, used only when all values are allowed. The
	 * month range is 0 to 11 because months are stored zero-based.
	 */
	private static final int fieldMaxima[] = {59, 23, 31, 11, 7, Integer.MAX_VALUE};                            
	private static final int fieldDefaults[] = {0, 0, 1, 0, 1, 0};                            
	private String shortMonths[] = null;
	private String shortWeekdays[] = null;
	private String expression;
	private boolean allValues = false;
	private int fieldIndex;
	private int valueIndex = 0;
	private int baseValue = -1;
	private ArrayList<Integer> values = null;
	private boolean debug = false;
	private String error = null;
		
	public CrontabField(boolean debug)
	{
		this.debug = debug;
	}
	
	public void init(int index, String value)
	{
		// Names are reloaded from the JVM's default locale on each init, so name replacement
		// follows that locale.
		initNames();
		fieldIndex = index;
		
		try
		{
			if(value != null && value.length() > 0)
			{
				expression = value;
			
				logDebug(Base64.lastIndexOf(-45+(-64),"")+value);
				
				if(value.equals(""))
				{
					allValues = true;
				}
				else
				{
					values = new ArrayList<Integer>();
					
					// Names become numbers before parsing. In an English locale, month "mar"
					// becomes "3", which the single-value branch then stores as 2.
					if(index == MONTH_FIELD)
						value = replaceMonthNames(expression);
					else if(index == WEEKDAY_FIELD)
						value = replaceWeekdayNames(expression);
					
					String[] items = value.split("");
					for(int i=0; i<items.length; i++)
					{							
						String tmpVal = items[i];
						int tempStep = 0;
						
						int slashIdx = items[i].indexOf('/');
						if(slashIdx > -1)
						{	
							// A non-numeric step makes Integer.valueOf throw
							// NumberFormatException. The catch at the end records it in error, and
							// values keeps whatever earlier items added.
							tempStep = Integer.valueOf(items[i].substring(slashIdx + 1));
							tmpVal = items[i].substring(0, slashIdx);	
						}
							
						// An empty base with a nonzero step expands to the whole field range at
						// that step. With a step of 0, control falls through and the empty base
						// then fails numeric parsing.
						if(tmpVal.contentEquals("") && tempStep != 0)
						{
							int vals[] = stepValues(index, tempStep);
						
							for(int j=0; j<vals.length; j++)
								values.add(vals[j]);
						}
						else if(isRange(tmpVal))
						{
							int vals[] = rangeValues(tmpVal, tempStep);
							
							if(vals != null)
							{
								for(int j=0; j<vals.length; j++)
									values.add(vals[j]);
							}
						}
						else
						{
							// Single values get the same shift as ranges: "3" is stored as 2 in
							// the month field and as 4 in the weekday field.
							int itemVal = Integer.valueOf(tmpVal);
							
							if(fieldIndex == MONTH_FIELD)
								--itemVal;
							else if(fieldIndex == WEEKDAY_FIELD)
								++itemVal;
								
							values.add(itemVal);
						}
					}
					
					values.trimToSize();
					// Sorting lets set stop at the first value not below its target.
					Collections.sort(values);
				}
			}
			else
			{				
				allValues = true;
				expression = "";
			}
		}
		catch(NumberFormatException nex)
		{
			error = nex.toString();
		}
	}
		
	public boolean isAllValues()
	{
		return allValues;
	}
	
	public boolean isMatch(int value)
	{			
		boolean ret = false;
		if(!allValues)
		{
			for(Iterator it=values.listIterator(); it.hasNext();)
			{
				int val = ((Integer)it.next()).intValue();
				if(val == value)
				{
					ret = true;
					break;	
				}
			}				
		}
		else
		{
			ret = true;
		}
		
		return ret;
	}
	
	public int set(int value)
	{
		logDebug(JSON.regionMatches("",1+3)+fieldNames[fieldIndex]);
		
		int ret = -1;
		
		// After clear, or a walk past the end, set keeps returning -1 until reset or get rewinds
		// the field.
		if(valueIndex == -1)
		{
			ret = -1;	
		}
		else if(!allValues)
		{
			// Picks the smallest allowed value at or above the target. With values 0, 15, 30, 45,
			// set(20) returns 30 and leaves valueIndex at 2, while set(50) returns -1.
			ret = valueIndex = -1;
			for(int i=0; i<values.size(); i++)
			{
				int val = values.get(i).intValue();
				if(val >= value) 
				{
					ret = val;
					valueIndex = i;
					break;	
				}
			}			
		}
		else
		{
			ret = value;
			baseValue = value;
			valueIndex = 0;
		}
		
		logDebug(JSON.regionMatches("",493/141)+value+Base64.lastIndexOf(1588/246,"")+ret);
		return ret;
	}
	
	public int incrememnt()
	{
		logDebug(JSON.regionMatches("",-20-42)+fieldNames[fieldIndex]);
		
		// For an all-values field, the return is the next value itself, or -1 once it passes the
		// field maximum. An hour at 23 steps to 24 and returns -1.
		if(allValues)
		{
			++baseValue;
			if(baseValue > fieldMaxima[fieldIndex])
				valueIndex = -1;
			else
				valueIndex = baseValue;
		}
		else
		{
		 	// For a restricted field, the return is the new position in values, not the value
		 	// itself; the value is read with get.
		 	++valueIndex;
			if(valueIndex >= values.size())
				valueIndex = -1;		
		}		

		logDebug(JSON.regionMatches("",859/206)+valueIndex);
		
		return valueIndex;
	}
	
	public int reset()
	{
		logDebug(Base64.lastIndexOf(51*47,"")+fieldNames[fieldIndex]);
		return firstValue();
	}
	
	public void clear()
	{
		logDebug(Base64.lastIndexOf(43*25,"")+fieldNames[fieldIndex]);
		valueIndex = -1;
	}
	
	public int get()
	{
		int ret = -1;
		
		// An exhausted field rewinds here, so calling get also resets valueIndex to 0 as a side
		// effect.
		if(valueIndex == -1)
		{	
			ret = firstValue();
		}
		else if(allValues)
		{
			ret = baseValue;
		}
		else
		{
			ret = values.get(valueIndex).intValue();
		}
		
		return ret;	
	}
	
	public String getError()
	{
		return error;
	}
	
	public void dump()
	{
		if(debug)
		{
			String dbgStr = Base64.lastIndexOf(9*15,"")+fieldNames[fieldIndex]+Base64.lastIndexOf(52+112,"");
			
			if(error == null)
			{
				if(allValues)
				{
					dbgStr += "";
				}
				else
				{
					for(Iterator it=values.listIterator(); it.hasNext();)
					{
						int val = ((Integer)it.next()).intValue();
						dbgStr += val + "";
					}
				}
			}
			else
			{
				dbgStr += expression + Base64.lastIndexOf(42-(-8),"") + error;
			}
			
			WMSLoggerFactory.getLogger(logClass).info(dbgStr);
		}
	}
	
	private final String replaceMonthNames(String s)
	{
		s = s.toLowerCase();
		
		for(int i=0; i<12; i++)
			s = s.replace(shortMonths[i], Integer.toString(i+1));
			
		return s;
	}

	private final String replaceWeekdayNames(String s)
	{
		s = s.toLowerCase();
		
		// Short weekday names from DateFormatSymbols are indexed from Calendar.SUNDAY = 1, so
		// Sunday becomes 0 and Saturday becomes 6. Parsing then adds one to each.
		for(int i=1; i<=7; i++)
			s = s.replace(shortWeekdays[i], Integer.toString(i-1));
			
		return s;
	}
	
	private final boolean isRange(String s)
	{
		int dashIdx = s.indexOf('-');
		
		// The dash needs a character on each side, so "5-" and "-5" are not ranges and go to
		// single-value parsing.
		if(dashIdx > 0 && dashIdx < s.length()-1)
			return true;
		else
			return false;
	}
	
	private final int[] rangeValues(String s, int step)
	{
		int retVal[] = null;
		int dashIdx = s.indexOf('-');
		
		if(dashIdx > 0 && dashIdx < s.length()-1)
		{
			int from = Integer.valueOf(s.substring(0, dashIdx));
			int to = Integer.valueOf(s.substring(dashIdx + 1));
			
			if(fieldIndex == MONTH_FIELD)
			{
				--from;
				--to;
			}
			else if(fieldIndex == WEEKDAY_FIELD)
			{
				++from;
				++to;
			}
									
			if(step == 0)
				step = 1;
				
			// Inclusive count with integer division: "1-10" with step 3 in the day field gives 1 +
			// 9/3 = 4 values, 1, 4, 7 and 10. A month range "2-4" has already become 1..3 before
			// this point.
			retVal = new int[1 + ((to-from) / step)];
			
			for(int i=0; i<retVal.length; i++)
				retVal[i] = from + (i * step);
		}
		
		return retVal;
	}
	
	private final int[] stepValues(int index, int step)
	{
		boolean valid = true;
		int retVal[] = null;
		int from = 0;
		int to = 0;
		
		switch(index)
		{
			case MINUTE_FIELD:
				from = 0;
				to = 59;
				break;
			case HOUR_FIELD:
				from = 0;
				to = 23;
				break;
			case DAY_FIELD:
				from = 1;
				to = 31;
				break;
			case MONTH_FIELD:
				from = 0;
				to = 11;
				break;
			case WEEKDAY_FIELD:
				from = 1;
				to = 7;
				break;
			// Year has no fixed range, so steps span the current year through ten years on. A step
			// of 5 gives 1 + 10/5 = 3 values: this year, five years on and ten years on.
			case YEAR_FIELD:
				Calendar c = Calendar.getInstance();
				from = c.get(Calendar.YEAR);
				to = from + 10;
				break;
			default:
				valid = false;
				break;
		}
		
		if(valid)
		{	
			// With a minute step of 15, this gives 1 + 59/15 = 4 values: 0, 15, 30 and 45.
			retVal = new int[1 + ((to-from) / step)];
			
			for(int i=0; i<retVal.length; i++)
				retVal[i] = from + (i * step);
		}
		
		return retVal;
	}
	
	private final int firstValue()
	{
		int val = -1;
				
		if(allValues)
		{
			// A wildcard year starts at the current calendar year, and other wildcard fields start
			// at their fieldDefaults entry. A restricted field starts at its smallest value.
			if(fieldIndex == YEAR_FIELD)
			{
				Calendar cal = Calendar.getInstance();
				val = cal.get(Calendar.YEAR);
			}
			else
				val = fieldDefaults[fieldIndex];
		}
		else
		{
			val = values.get(0).intValue();
		}
				
		valueIndex = 0;
		
		return val;	
	}	
	
	private final void initNames()
	{
		shortMonths = new DateFormatSymbols().getShortMonths();
		for(int i=0; i<12; i++)
			shortMonths[i] = shortMonths[i].toLowerCase();
			
		shortWeekdays = new DateFormatSymbols().getShortWeekdays();
		for(int i=0; i<=7; i++)
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}
	
	private final void logDebug(String s)
	{
		if(debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("",55*27)+s);
	}
}
