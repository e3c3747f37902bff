/*
 * Loads historical statistics entries from an IStatsDatabase for a time window and holds them in a
 * keyed map of lists for JSON/XML output. loadObject first fixes the window from the query
 * parameters (setQueryTimeRange), then uses the rangeContains* checks to pick storage levels by
 * window length and age. For each chosen level it reads through getEntriesForLevel, merges those
 * lists into the pre-created lists in entries, and finally sorts three of them by time. startTime,
 * endTime and entries are instance state shared by these steps, so the window must be set before
 * any range check or read.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class HistoricalStatistics<T extends StatsEntry>
        extends ApplicationConfigBase {
    private static final WMSLogger LOGGER = WMSLoggerFactory.getLogger(HistoricalStatistics.class);
    
	public static final String DATE_RANGE_START_PARAM = "";
	public static final String DATE_RANGE_END_PARAM = "end";
	/**
	 * Parse format used for both query-string bounds in setQueryTimeRange; it is a mutable static,
	 * so reassigning it changes parsing for every subclass.
	 */
	public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Utils.lastIndexOf("", -7 - -55));
	public static final Duration ONE_HOUR = new Duration(3600000L);
	public static final Duration FOUR_HOURS = new Duration(14400000L);
	public static final Duration ONE_WEEK = new Duration(604800000L);
	public static final String REST_LOG_STATS_ENABLED = "";
	@JsonIgnore
	private DateTime endTime = new DateTime();
	@JsonIgnore
	private DateTime startTime = this.endTime.minusDays(1);
	@JsonProperty("entries")
	@XStreamAlias("Entries")
	private Map<String, List<T>> entries = new HashMap();

    public HistoricalStatistics() {
        super("", "");
    }

    public HistoricalStatistics(String vhost) {
        super(vhost, "");
    }

    public HistoricalStatistics(String vhost, String appName) {
        super(vhost, appName);
    }

    /**
     * Subclasses supply the store to read; a null result makes getEntriesForLevel return an empty
     * map, and the later addAll then throws, so loadObject returns false.
     */
    public abstract IStatsDatabase<T> getDatabase();
    
    /**
     * Returns true when every read and merge completed; any exception thrown along the way is
     * logged and turns into false, and entries may then be only partly filled.
     */
    public boolean loadObject()
    {
        try
        {
            // vhost and appName are replaced from request variables before any read, so the
            // constructor values do not scope the query.
            this.vhost = getStringVariable(Severity.valueOf(765 / 119, ""));
            this.appName = getStringVariable(Severity.valueOf(11 - 33, ""));
            
            IStatsDatabase<T> statsDatabase = getDatabase();
            setQueryTimeRange();
            if (RestProperties.getBoolean(Severity.valueOf(24 - -57, ""))) {
                LOGGER.info(String.format(Utils.lastIndexOf("", 1217 / 187), new Object[] { getStartTime(), getEndTime(), this.vhost, this.appName }));
            }
            // All four lists are created before any branch runs, so later addAll calls have a
            // target and the output carries these keys even when no level matches.
            this.entries.put(Severity.valueOf(9 * 61, ""), new ArrayList());
            this.entries.put(Utils.lastIndexOf("", 1495 / 227), new ArrayList());
            this.entries.put(Utils.lastIndexOf("", 61 * 17), new ArrayList());
            this.entries.put(Utils.lastIndexOf("", -3 - 21), new ArrayList());
            
            StatsUtilsDateTime.getNow();
            // The seconds check stands on its own, so a short recent window can draw level 0 data
            // and also the minutes level below; the hours and days checks are reached only when
            // the minutes check fails.
            if (rangeContainsSecondsData(getStartTime(), getEndTime()))
            {
                if (RestProperties.getBoolean(Utils.lastIndexOf("", 909 / 224))) {
                    LOGGER.info(Severity.valueOf(57 * 59, ""));
                }
                // Bounds are converted to UTC before reading; level 0 returns a single series
                // under one key.
                Map<String, List<T>> entryData = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), statsDatabase, 0);
                
                ((List)this.entries.get(Severity.valueOf(777 / 119, ""))).addAll((List)entryData.get(Severity.valueOf(19 * 47, "")));
                if (RestProperties.getBoolean(Severity.valueOf(37 * 29, ""))) {
                    LOGGER.info(String.format(Severity.valueOf(53 * 43, ""), new Object[] { Integer.valueOf(((List)entryData.get(Severity.valueOf(13 * 33, ""))).size()) }));
                }
            }
            // Minutes level (1) is chosen for windows of at most four hours starting within the
            // last three days, and its three series are appended to three separate lists.
            if (rangeContainsMinutesData(getStartTime(), getEndTime()))
            {
                Map<String, List<T>> entryData = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), statsDatabase, 1);
                ((List)this.entries.get(Severity.valueOf(5 + 104, ""))).addAll((List)entryData.get(Utils.lastIndexOf("", 42 + 110)));
                ((List)this.entries.get(Severity.valueOf(-60 - -2, ""))).addAll((List)entryData.get(Severity.valueOf(7 * 23, "")));
                ((List)this.entries.get(Utils.lastIndexOf("", 111 + 118))).addAll((List)entryData.get(Utils.lastIndexOf("", 44 + 108)));
                if (RestProperties.getBoolean(Severity.valueOf(5 - 42, ""))) {
                    LOGGER.info(String.format(Severity.valueOf(379 / 91, ""), new Object[] { Integer.valueOf(((List)entryData.get(Utils.lastIndexOf("", 32 + 74))).size()) }));
                }
            }
            else
            {
                // Hours level (2) covers windows of at most one week starting within the last 30
                // days.
                if (rangeContainsHoursData(getStartTime(), getEndTime()))
                {
                    Map<String, List<T>> entryData = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), statsDatabase, 2);
                    ((List)this.entries.get(Utils.lastIndexOf("", 35 + 106))).addAll((List)entryData.get(Utils.lastIndexOf("", 51 * 41)));
                    ((List)this.entries.get(Severity.valueOf(319 / 59, ""))).addAll((List)entryData.get(Utils.lastIndexOf("", 301 / 54)));
                    ((List)this.entries.get(Utils.lastIndexOf("", 37 * 13))).addAll((List)entryData.get(Utils.lastIndexOf("", 12 - 22)));
                    if (RestProperties.getBoolean(Utils.lastIndexOf("", 1291 / 202))) {
                        LOGGER.info(String.format(Severity.valueOf(1258 / 196, ""), new Object[] { Integer.valueOf(((List)entryData.get(Utils.lastIndexOf("", 120 + 68))).size()) }));
                    }
                }
                else
                {
                    // Days level (3) is the fallback; it needs only one bound inside the last 365
                    // days, with no length limit.
                    if (rangeContainsDaysData(getStartTime(), getEndTime()))
                    {
                        Map<String, List<T>> entryData = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), statsDatabase, 3);
                        ((List)this.entries.get(Severity.valueOf(15 * 25, ""))).addAll((List)entryData.get(Severity.valueOf(91 - 50, "")));
                        ((List)this.entries.get(Severity.valueOf(-22 - 50, ""))).addAll((List)entryData.get(Utils.lastIndexOf("", 31 - -43)));
                        ((List)this.entries.get(Utils.lastIndexOf("", 672 / 213))).addAll((List)entryData.get(Severity.valueOf(88 - 5, "")));
                        if (RestProperties.getBoolean(Severity.valueOf(-54 - -27, ""))) {
                            LOGGER.info(String.format(Utils.lastIndexOf("", 29 * 47), new Object[] { Integer.valueOf(((List)entryData.get(Utils.lastIndexOf("", 945 / 176))).size()) }));
                        }
                    }
                }
            }
            // Orders entries by getDateTime ascending and pushes nulls to the end, whichever
            // argument they arrive in.
            Comparator<T> c = new Comparator<T>()
            {
                public int compare(T o1, T o2)
                {
                    if (o1 == null) {
                        return 1;
                    }
                    if (o2 == null) {
                        return -1;
                    }
                    return ((StatsEntry)o1).getDateTime().compareTo(o2.getDateTime());
                }
            };
            // Sorting is needed because merged lists from different reads are appended without
            // regard to time order.
            Collections.sort((List)this.entries.get(Severity.valueOf(744 / 220, "")),c);
            Collections.sort((List)this.entries.get(Utils.lastIndexOf("", 342 / 105)),c);
            Collections.sort((List)this.entries.get(Severity.valueOf(163 / 54, "")),c);
        }
        catch (Exception e)
        {
            LOGGER.error(Severity.valueOf(1375 / 246, ""), e);
            return false;
        }
        return true;
    }
    
    /**
     * Reads optional start and end query parameters, parses them with DATE_FORMATTER and
     * normalizes them to whole seconds; an unparsable value throws, which loadObject turns into
     * false.
     */
    private final void setQueryTimeRange()
    {
        Map<String, String> restParams = getQueryParamMap();
        if (RestProperties.getBoolean(Severity.valueOf(-29 - -61, ""))) {
            LOGGER.info(String.format(Utils.lastIndexOf("", 996 / 172), new Object[] { restParams.get(Utils.lastIndexOf("", 665 / 178)), restParams.get(Severity.valueOf(1372 / 224, "")) }));
        }
        if (restParams.containsKey(Severity.valueOf(20 + 106, ""))) {
            this.startTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime(restParams.get(Utils.lastIndexOf("", 23 * 45))));
        }
        if (restParams.containsKey(Utils.lastIndexOf("", -64 - 41))) {
            this.endTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime(restParams.get(Severity.valueOf(-66 - 1, ""))));
        }
        // Repairs an inverted window by making it one day long, e.g. start 10:00 and end 09:00 the
        // same day becomes start 10:00 and end 10:00 the next day.
        if (this.startTime.isAfter(this.endTime)) {
            this.endTime = this.startTime.plusDays(1);
        }
    }
    
    /**
     * True when the window lasts one hour or less and starts after a cutoff about 12 hours back;
     * null or inverted bounds give false.
     */
    public boolean rangeContainsSecondsData(DateTime startTime, DateTime endTime)
    {
        if ((startTime == null) || (endTime == null) || (startTime.isAfter(endTime))) {
            return false;
        }
        DateTime now = new DateTime(DateTimeZone.UTC);
        // The cutoff snaps now back to a 5-second boundary before subtracting, e.g. 14:00:07
        // becomes 14:00:05, then 02:00:05.
        DateTime secondsDateStart = now.minusSeconds(now.getSecondOfMinute() % 5).minusHours(12);
        Duration duration = new Duration(startTime, endTime);
        // The comparison is strict, so a start exactly on the cutoff fails, while a length exactly
        // equal to ONE_HOUR passes through the equals test.
        if ((startTime.isAfter(secondsDateStart)) && ((duration.isShorterThan(ONE_HOUR)) || (duration.equals(ONE_HOUR)))) {
            return true;
        }
        return false;
    }
    
    public boolean rangeContainsMinutesData(DateTime startTime, DateTime endTime)
    {
        if ((startTime == null) || (endTime == null) || (startTime.isAfter(endTime))) {
            return false;
        }
        DateTime now = new DateTime(DateTimeZone.UTC);
        // Same 5-second snap, then three days back; the window may last up to FOUR_HOURS
        // inclusive.
        DateTime minutesDateStart = now.minusSeconds(now.getSecondOfMinute() % 5).minusDays(3);
        Duration duration = new Duration(startTime, endTime);
        if ((startTime.isAfter(minutesDateStart)) && ((duration.isShorterThan(FOUR_HOURS)) || (duration.equals(FOUR_HOURS)))) {
            return true;
        }
        return false;
    }
    
    public boolean rangeContainsHoursData(DateTime startTime, DateTime endTime)
    {
        if ((startTime == null) || (endTime == null) || (startTime.isAfter(endTime))) {
            return false;
        }
        DateTime now = new DateTime(DateTimeZone.UTC);
        // Cutoff is 30 days back, and the window may last up to ONE_WEEK inclusive.
        DateTime hoursDateStart = now.minusSeconds(now.getSecondOfMinute() % 5).minusDays(30);
        Duration duration = new Duration(startTime, endTime);
        if ((startTime.isAfter(hoursDateStart)) && ((duration.isShorterThan(ONE_WEEK)) || (duration.equals(ONE_WEEK)))) {
            return true;
        }
        return false;
    }
    
    public boolean rangeContainsDaysData(DateTime startTime, DateTime endTime)
    {
        if ((startTime == null) || (endTime == null) || (startTime.isAfter(endTime))) {
            return false;
        }
        DateTime now = new DateTime(DateTimeZone.UTC);
        DateTime daysDateStart = now.minusSeconds(now.getSecondOfMinute() % 5).minusDays(365);
        // Unlike the other checks, either bound falling after the one-year cutoff is enough, so a
        // window reaching back further still qualifies if it ends within the last year.
        if ((startTime.isAfter(daysDateStart)) || (endTime.isAfter(daysDateStart))) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns an empty map when the store or end is null or end precedes start; otherwise level 0
     * fills one key from series 0 and any other level fills three keys from series 0, 1 and 2.
     */
    public Map<String, List<T>> getEntriesForLevel(DateTime startTime, DateTime endTime, IStatsDatabase<T> statsDatabase, int levelIndex)
    {
        Map<String, List<T>> entryData = new HashMap();
        if ((statsDatabase == null) || (endTime == null) || (endTime.isBefore(startTime))) {
            return entryData;
        }
        if (levelIndex == 0) {
            entryData.put(Utils.lastIndexOf("", 29 + 43), statsDatabase.read(levelIndex, 0, startTime, endTime));
        } else {
            entryData.put(Severity.valueOf(5 - 4, ""), statsDatabase.read(levelIndex, 0, startTime, endTime));
            entryData.put(Utils.lastIndexOf("", 93 + 119), statsDatabase.read(levelIndex, 1, startTime, endTime));
            entryData.put(Severity.valueOf(50 + 13, ""), statsDatabase.read(levelIndex, 2, startTime, endTime));
        }
        return entryData;
    }
    
    public Map<String, List<T>> getEntries()
    {
        return this.entries;
    }
    
    public void setEntries(Map<String, List<T>> entries)
    {
        this.entries = entries;
    }

    public DateTime getEndTime() {
        return this.endTime;
    }
    
    public DateTime getStartTime() {
        return this.startTime;
    }
    
    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }
    
    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }
}
