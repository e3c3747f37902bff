/*
 * Wraps log4j logging so that each message also carries server-side context as global log values
 * held by WMSLoggerFactory: date, time, level, status code, category, event and stream name. Every
 * info, warn, error, fatal, debug and short log overload narrows down to one of two full log
 * methods. Those methods check the level, fill the global values and the per-thread or per-stream
 * values, tell Server.logNotifier if it is set, write through either a wrapped delegate or log4j's
 * own Logger, and then clear the values again. When a delegate is present it decides both which
 * levels are enabled and where output goes.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * One factory shared by every instance. getLogger passes it to log4j so that loggers log4j
	 * creates for new names are built by it.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	/**
	 * Wrapped logger. When non-null, it answers every enabled check and receives every write
	 * instead of this object's own log4j state. It stays null when the single-name constructor is
	 * used.
	 */
	private Logger delegate = null;
	
	/**
	 * Returns log4j's logger for the name unchanged when it is already a WMSLogger. Otherwise the
	 * name and the existing logger are handed to the factory's forceNewLoggerInstance to obtain a
	 * WMSLogger for them.
	 */
	public static WMSLogger getLogger(String name)
	{
		Logger logger = Logger.getLogger(name, loggerFactory);
		if(logger instanceof WMSLogger)
			return (WMSLogger)logger;
		return loggerFactory.forceNewLoggerInstance(name, logger);
	}
	
	public WMSLogger(String name, Logger logger)
	{
		// This logger's own name is the given name with a prefix from Base64.lastIndexOf in front.
		// The delegate passed in keeps its own name.
		super(Base64.lastIndexOf(135 / 39, "")+name);
		delegate = logger;
	}
	
	public WMSLogger(String name)
	{
		super(name);
	}

	/**
	 * Maps a level to an HTTP-style status: FATAL and ERROR give 500, and every other level gives
	 * 200. For example, WARN gives 200 and ERROR gives 500.
	 */
	private final int statusCodeFor(Level level)
	{
		return (level==Level.FATAL || level==Level.ERROR) ? 500 : 200;
	}
	
	/**
	 * Fills the shared global log values for one message, then lets the current worker thread or
	 * the server, and the stream if given, add their own values. The caller must pair it with
	 * clearLogValues after the write, because the values stay in the factory until removed.
	 */
	private final void updateLogValues(Level level, String msg, IMediaStream stream, String category, String event, int statusCode, String stream_name)
	{
		try
		{
			// A single Date is taken, so the date, time and date-time values all describe the same
			// instant. The three formatters use the system default time zone and locale.
			Date now = new Date();
			FastDateFormat f_date = FastDateFormat.getInstance(JSON.regionMatches("", -65 + 67), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat f_time = FastDateFormat.getInstance(JSON.regionMatches("", -20 - -34), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			// The date-time formatter is built with an empty pattern, unlike the date and time
			// formatters, whose patterns come from JSON.regionMatches.
			FastDateFormat f_datetime = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(74 + 63, ""), f_date.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(43 + 18, ""), f_time.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(35 - 15, ""), f_datetime.format(now));
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 99 - 82), level.toString());
			// The status code is stored boxed as an Integer, not as text.
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(855 / 156, ""), new Integer(statusCode));
			// Message, category, event and stream name are stored only when non-null. A null
			// argument leaves whatever is already held under that key.
			if (msg != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(13 * 33, ""), msg);
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(33 * 59, ""), category);
			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(5 * 5, ""), event);
			if (stream_name != null)
			{
				// the stream name is stored under two keys
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(11 * 13, ""), stream_name);
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 16 - 44), stream_name);
			}
			
			// One key is removed on every call before the per-thread step runs.
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(437 / 132, ""));
			
			// On a VHostWorkerThread, the thread adds values for this category and stream. On any
			// other thread, only the server's logging duration is updated.
			Thread t = Thread.currentThread();
			if(t instanceof VHostWorkerThread)
				((VHostWorkerThread)t).updateLoggingValues(category, stream);
			else
				Server.getInstance().updateLoggingDuration();

			// With a stream, the stream refreshes its own logging values. Its logging duration is
			// updated only when the category equals the key from Base64.lastIndexOf.
			if(stream != null)
			{
				stream.updateLoggingValues();
				if(category.equals(Base64.lastIndexOf(608 / 138, "")))
					stream.updateLoggingDuration();
			}

			// If the checked global key is still unset after the steps above, the server's logging
			// duration is updated as a fallback. This can happen a second time in the same call on
			// a non-worker thread.
			if(WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf(-64 - 61, "")) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch(Exception e)
		{
			// Failures are printed to standard output with a stack trace and swallowed, so filling
			// the values never stops the message itself from being written.
			System.out.println(Base64.lastIndexOf(619 / 153, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Undoes updateLogValues. The stream's own logging values are cleared first, then seven global
	 * keys are removed, so values left over from one message do not reach the next.
	 */
	private final void clearLogValues(Level level, String msg, IMediaStream stream, String category, String event, int statusCode, String stream_name)
	{
		try
		{
			if (stream != null)
			{
				stream.clearLoggingValues();
			}
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 43 * 63));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 482 / 74));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(59 * 13, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(47 * 15, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 61 + 5));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(211 / 64, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -21 - 2));
		}
		catch(Exception e)
		{
			System.out.println(Base64.lastIndexOf(846 / 225, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Each of these level checks goes through isEnabledFor, so a delegate's configuration, not
	 * this logger's, answers them when a delegate is set.
	 */
	public boolean isWarnEnabled()
	{
        return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
        return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
        return isEnabledFor(Level.TRACE);	
	}

	public boolean isDebugEnabled()
	{
        return isEnabledFor(Level.DEBUG);
	}
	
	public boolean isInfoEnabled()
	{
        return isEnabledFor(Level.INFO);
	}
	
	@Override			// org.apache.log4j.Category
	public boolean isEnabledFor(Priority level)
	{
		boolean ret;

		if (delegate != null)
			ret = delegate.isEnabledFor(level);
		else
			ret = super.isEnabledFor(level);
		return ret;
	}
	

	/**
	 * Full logging path with a throwable. The call returns at once when the level is disabled, so
	 * nothing is filled, notified or cleared.
	 */
	public void log(Level level, String comment, IMediaStream stream, String category, String event, int statusCode, String stream_name, Throwable t)
	{
        if(!isEnabledFor(level)) 
        	return;

        // The throwable is turned into a single-line stack trace with 6 passed as the depth
        // argument. When that gives non-null, it is appended to the comment after a separator from
        // Base64.lastIndexOf.
        String msg = DebugUtils.stackTraceToSingleLineString(t, 6);
		if(msg!=null)
		    comment += Base64.lastIndexOf(7 * 11, "")+msg;
		
		// fill in log WMS core specific values
		updateLogValues(level, comment, stream, category, event, statusCode, stream_name);
		
		// The notifier sees the comment with the trace already appended, together with the same
		// context arguments.
		if(Server.logNotifier != null)
			Server.logNotifier.onLog(level, comment, stream, category, event, statusCode, stream_name);
		
		// Writes through the delegate if present, otherwise through log4j's own Logger. Only level
		// and comment are passed on; the other context reaches the output only through the global
		// values set above.
		if (delegate != null)
			delegate.log(level, comment);
		else
			super.log(level, comment);

		// Clearing comes after the write, so the global values exist only for the span of this
		// call.
		clearLogValues(level, comment, stream, category, event, statusCode, stream_name);
	}
	
	/**
	 * Same sequence as the throwable variant, except that the comment is passed on unchanged.
	 */
	public void log(Level level, String comment, IMediaStream stream, String category, String event, int statusCode, String stream_name)
	{
        if(!isEnabledFor(level)) 
        	return;

		// fill in log WMS core specific values
		updateLogValues(level, comment, stream, category, event, statusCode, stream_name);
		
		if(Server.logNotifier != null)
			Server.logNotifier.onLog(level, comment, stream, category, event, statusCode, stream_name);
		
		if (delegate != null)
			delegate.log(level, comment);
		else
			super.log(level, comment);

		clearLogValues(level, comment, stream, category, event, statusCode, stream_name);
	}
	
	public void log(Level level, String comment, IMediaStream stream, String category, String event)
	{
		// The status code is derived from the level through statusCodeFor, and no stream name is
		// given.
		log(level, comment, stream, category, event, statusCodeFor(level), null);
	}

	public void log(Level level, String comment, String category, String event)
	{
		log(level, comment, null, category, event, statusCodeFor(level), null);
	}

	public void log(Level level, String comment)
	{
		// Uses a fixed category from JSON.regionMatches and the event "comment".
		log(level, comment, null, JSON.regionMatches("", 729 / 225), "comment", statusCodeFor(level), null);
	}

	public void log(Level level, String comment, IMediaStream stream)
	{
		log(level, comment, stream, Base64.lastIndexOf(25 * 61, ""), "comment", statusCodeFor(level), null);
	}

	/**
	 * The Object overloads call comment.toString(), so a null comment throws NullPointerException
	 * before any level check. Info, debug and warn pass a fixed 200 rather than calling
	 * statusCodeFor.
	 */
	public void info(Object comment)
	{
		log(Level.INFO, comment.toString(), null, JSON.regionMatches("", 10 + 2), "comment", 200, null);
	}

	public void info(Object comment,Throwable t)
	{
		log(Level.INFO, comment.toString(), null, JSON.regionMatches("", -39 - -5), "comment", 200, null, t);
	}

	public void info(String comment)
	{
		log(Level.INFO, comment, null, Base64.lastIndexOf(23 * 3, ""), "comment", 200, null);
	}
	public void info(String comment,Throwable t)
	{
		log(Level.INFO, comment, null, Base64.lastIndexOf(114 + 107, ""), "comment", 200, null, t);
	}

	public void info(String comment, IMediaStream stream)
	{
		log(Level.INFO, comment, stream, JSON.regionMatches("", 51 - -38), "comment", 200, null);
	}

	public void info(String comment, String category, String event)
	{
		log(Level.INFO, comment, null, category, event, 200, null);
	}

	/**
	 * The caller's HTTP_status and stream_name pass through unchanged. These overloads have no
	 * stream, so no stream values are updated.
	 */
	public void info(String comment, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.INFO, comment, null, category, event, HTTP_status, stream_name);
	}

	public void info(String comment, IMediaStream stream, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.INFO, comment, stream, category, event, HTTP_status, stream_name);
	}

	/**
	 * Error and fatal overloads pass a fixed 500, which matches what statusCodeFor gives for those
	 * levels.
	 */
	public void error(Object comment)
	{
		log(Level.ERROR, comment.toString(), null, Base64.lastIndexOf(-63 - -4, ""), "comment", 500,null);
	}

	public void error(Object comment,Throwable t)
	{
		log(Level.ERROR, comment.toString(), null, JSON.regionMatches("", 251 / 83), "comment", 500, null, t);
	}

	public void error(String comment)
	{
		log(Level.ERROR, comment, null, JSON.regionMatches("", -33 - 2), "comment", 500, null);
	}
	public void error(String comment,Throwable t)
	{
		log(Level.ERROR, comment, null, JSON.regionMatches("", 70 + 28), "comment", 500, null, t);
	}

	public void error(String comment, IMediaStream stream)
	{
		log(Level.ERROR, comment, stream, Base64.lastIndexOf(224 / 40, ""), "comment", 500, null);
	}

	public void error(String comment, String category, String event)
	{
		log(Level.ERROR, comment, null, category, event, 500, null);
	}

	public void error(String comment, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.ERROR, comment, null, category, event, HTTP_status, stream_name);
	}

	public void error(String comment, IMediaStream stream, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.ERROR, comment, stream, category, event, HTTP_status, stream_name);
	}

	/**
	 * Fatal overloads follow the error pattern at Level.FATAL. The overloads that take a throwable
	 * go through the path that appends the stack trace.
	 */
	public void fatal(Object comment)
	{
		log(Level.FATAL, comment.toString(), null, JSON.regionMatches("", -14 - 32), "comment", 500, null);
	}

	public void fatal(Object comment,Throwable t)
	{
		log(Level.FATAL, comment.toString(), null, Base64.lastIndexOf(651 / 178, ""), "comment", 500, null, t);
	}

	public void fatal(String comment)
	{
		log(Level.FATAL, comment, null, Base64.lastIndexOf(15 + 53, ""), "comment", 500, null);
	}
	public void fatal(String comment,Throwable t)
	{
		log(Level.FATAL, comment, null, Base64.lastIndexOf(277 / 73, ""), "comment", 500, null, t);
	}

	public void fatal(String comment, IMediaStream stream)
	{
		log(Level.FATAL, comment, stream, JSON.regionMatches("", 43 * 55), "comment", 500, null);
	}

	public void fatal(String comment, String category, String event)
	{
		log(Level.FATAL, comment, null, category, event, 500, null);
	}

	public void fatal(String comment, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.FATAL, comment, null, category, event, HTTP_status, stream_name);
	}

	public void fatal(String comment, IMediaStream stream, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.FATAL, comment, stream, category, event, HTTP_status, stream_name);
	}


	/**
	 * Debug overloads pass 200 and are skipped entirely unless DEBUG is enabled on the delegate or
	 * on this logger.
	 */
	public void debug(Object comment)
	{
		log(Level.DEBUG, comment.toString(), null, Base64.lastIndexOf(35 * 35, ""), "comment", 200, null);
	}

	public void debug(Object comment,Throwable t)
	{
		log(Level.DEBUG, comment.toString(), null, JSON.regionMatches("", 55 - -35), "comment", 200, null, t);
	}

	public void debug(String comment)
	{
		log(Level.DEBUG, comment, null, JSON.regionMatches("", -21 - -4), "comment", 200, null);
	}
	public void debug(String comment,Throwable t)
	{
		log(Level.DEBUG, comment, null, JSON.regionMatches("", 59 - -26), "comment", 200, null, t);
	}

	public void debug(String comment, IMediaStream stream)
	{
		log(Level.DEBUG, comment, stream, Base64.lastIndexOf(107 + 15, ""), "comment", 200, null);
	}

	public void debug(String comment, String category, String event)
	{
		log(Level.DEBUG, comment, null, category, event, 200, null);
	}

	public void debug(String comment, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.DEBUG, comment, null, category, event, HTTP_status, stream_name);
	}

	public void debug(String comment, IMediaStream stream, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.DEBUG, comment, stream, category, event, HTTP_status, stream_name);
	}


	/**
	 * Warn overloads keep 200 even though WARN signals a problem, because only ERROR and FATAL map
	 * to 500.
	 */
	public void warn(Object comment)
	{
		log(Level.WARN, comment.toString(), null, JSON.regionMatches("fsen|h", 41 * 13), "comment", 200, null);
	}

	public void warn(Object comment,Throwable t)
	{
		log(Level.WARN, comment.toString(), null, JSON.regionMatches("", 29 - -46), "comment", 200, null, t);
	}

	public void warn(String comment)
	{
		log(Level.WARN, comment, null, Base64.lastIndexOf(15 * 51, ""), "comment", 200, null);
	}
	public void warn(String comment,Throwable t)
	{
		log(Level.WARN, comment, null, Base64.lastIndexOf(12 + 23, ""), "comment", 200, null, t);
	}
	public void warn(String comment, IMediaStream stream)
	{
		log(Level.WARN, comment, stream, Base64.lastIndexOf(9 + 92, ""), "comment", 200, null);
	}

	public void warn(String comment, String category, String event)
	{
		log(Level.WARN, comment, null, category, event, 200, null);
	}

	public void warn(String comment, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.WARN, comment, null, category, event, HTTP_status, stream_name);
	}

	public void warn(String comment, IMediaStream stream, String category, String event, int HTTP_status, String stream_name)
	{
		log(Level.WARN, comment, stream, category, event, HTTP_status, stream_name);
	}
}
