/*
 * Holds one cron-style schedule: six CrontabField slots indexed by the MINUTE to WEEKDAY
 * constants, a target string, a handler, and last and next run times. start hands the event to
 * CrontabTimer only when a handler is set, and stop takes it back out. isMatch tests one minute
 * against the fields and suppresses a second check within the same minute by comparing against
 * lastRun. compareTo orders events by nextRun with unset times last, and diagnostic logging is
 * gated on the debug flag.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(Base64.lastIndexOf(170/48,""));
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int MONTH = 3;
	public static final int YEAR = 4;
	public static final int WEEKDAY = 5;
	private static CrontabTimer timer = null;
	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;
	/**
	 * Indexed by the MINUTE..WEEKDAY constants above. isMatch reads all six slots, so each must be
	 * set before it is called.
	 */
	private CrontabField fields[] = new CrontabField[6];
	private ICrontabEventHandler eventHandler;
	private boolean debugOn = false;
	private String error = null;
	private int errorField = -1;
	
	public CrontabEvent()
	{
		// The timer is static, so only the first event constructed creates it and later events
		// share it.
		if(timer == null)
			timer = new CrontabTimer();
	}
	
	public boolean start()
	{
		if(eventHandler==null)
		{
			logDebug(logClass,Base64.lastIndexOf(336/95,""));
			return false;
		}
			
		return CrontabTimer.add(this);
	}
	
	public void stop()
	{
		CrontabTimer.remove(this);
	}
	
	public boolean isMatch(MutableDateTime dt)
	{
		boolean match = false;
		// Day of month and weekday are OR-ed: with DAY restricted to 1 and WEEKDAY to one weekday,
		// a date passes if either holds. If either field allows all values, every day passes this
		// test.
		if(	fields[YEAR].isMatch(dt.getYear()) &&
			fields[MONTH].isMatch(dt.getMonthOfYear()) &&
			(fields[DAY].isMatch(dt.getDayOfMonth()) || fields[WEEKDAY].isMatch(dt.getDayOfWeek())) &&					
			fields[HOUR].isMatch(dt.getHourOfDay()) &&
			fields[MINUTE].isMatch(dt.getMinuteOfHour()))
		{
			match = true;
		}

		if(lastRun != null) 
		{
			// Times are compared as whole minutes since the epoch. 12:05:10 and 12:05:50 give the
			// same quotient, so the second call returns false whatever the fields say.
			if(dt.getMillis() / 60000L == lastRun.getMillis() / 60000L)
			{
				logDebug(logClass,JSON.regionMatches("",1240/211)+lastRun.toString(DT_FORMAT)+Base64.lastIndexOf(124/35,"")+dt.toString(DT_FORMAT));	// only run once per minute
				return false;
			}
		}
		
		// lastRun is updated on every call that reaches here, matched or not. It holds a reference
		// to the caller's mutable dt rather than a copy.
		lastRun = dt;
		logDebug(logClass,JSON.regionMatches("",83+108)+lastRun.toString(DT_FORMAT));
		return match;
	}
	
	public void setField(int field, CrontabField cronField)
	{
		fields[field] = cronField;
	}
	
	public CrontabField getField(int field)
	{
		return fields[field];
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setEventStr(String event)
	{
		this.eventStr = event;
	}
	
	public String getEventStr()
	{
		return eventStr;
	}
	
	public MutableDateTime getNextRun()
	{
		return nextRun;
	}

	public MutableDateTime getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(MutableDateTime lastRun)
	{
		this.lastRun = lastRun;
	}
	
	public String getError()
	{
		return error;
	}
	
	public void setError(String error)
	{
		this.error = error;
	}
	
	public int getErrorField()
	{
		return errorField;
	}
	
	public void setErrorField(int field)
	{
		errorField = field;
	}
	
	public void setLastRun()
	{
		lastRun = MutableDateTime.now();
	}
	
	public void setDebug(boolean debugOn)
	{
		this.debugOn = debugOn;
	}
	
	public boolean isDebugOn()
	{
		return this.debugOn;
	}
	
	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
	
	public ICrontabEventHandler getEventHandler()
	{
		return this.eventHandler;
	}
	
	public boolean isExpired()
	{
		return expired;
	}
	
	@Override
	public int compareTo(CrontabEvent t)
	{
		// Events with a nextRun sort before those without, and two events with no nextRun compare
		// equal.
		if(nextRun == null && t.getNextRun() == null)
			return 0;
		else if(nextRun != null && t.getNextRun() == null)
			return -1;
		else if(nextRun == null && t.getNextRun() != null)
			return 1;
		
		return nextRun.compareTo(t.getNextRun());
	}
	
	public void dump()
	{		
		if(debugOn)
		{
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("",-54-(-14)));
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(92+31,"")+eventStr);
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-65-10,"")+(lastRun!=null ? lastRun.toString():lastRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("",106+56)+(nextRun!=null ? nextRun.toString():nextRun));
			WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("",212/59)+target);
			
			// Unset slots are skipped, so a partly configured event can still be dumped.
			for(Iterator iter=Arrays.asList(fields).listIterator(); iter.hasNext();)
			{
				CrontabField field = (CrontabField)iter.next();
				if(field != null)
					field.dump();
			}			
		}
	}	
	
	/**
	 * Every debug line of this class goes through here and is dropped unless setDebug(true) was
	 * called.
	 */
	private final void logDebug(Class clazz, String s)
	{
		if(debugOn)
			WMSLoggerFactory.getLogger(clazz).info(JSON.regionMatches("",235/59)+s);
	}	
}
