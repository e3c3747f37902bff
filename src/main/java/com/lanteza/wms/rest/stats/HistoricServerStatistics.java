/*
 * Serves the server's historic monitoring statistics through a GET-only REST location, and refuses
 * to save them. getObjectFromREST gets the base URL from getUrl using the class alone, appends the
 * start and end times (formatted with DATE_FORMATTER and URL-encoded), and delegates to the
 * three-argument getObjectFromREST overload. getDatabase follows StatsManager to its database
 * manager to the server database, returns null with a warning wherever a step is missing, and
 * opens the database before returning it.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSConfig(
		restLocation="/v1/{server}/monitoring/historic",
		restVerbs = "GET",
		xmlFilename = "Application.xml"
	)
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);
	
	/**
	 * saveObject always throws UnsupportedOperationException, matching restVerbs GET.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Utils.lastIndexOf("", 37*31));
	}
	
	public static HistoricServerStatistics getObjectFromREST(
			final DateTime startTime, final DateTime endTime, final WMSClientSecurity clientSecurity){
		// The requested time range is logged only when this RestProperties flag is true.
		if (RestProperties.getBoolean(Severity.valueOf(77-23, "")))
			logger.info(String.format(Severity.valueOf(34-(-24), ""), startTime, endTime));

		// getUrl is called without a keys map, even though the REST location contains a {server}
		// placeholder.
		final String statsUrl = HistoricalStatistics.getUrl(HistoricServerStatistics.class);
		try{
			// Each time is formatted with DATE_FORMATTER and then URL-encoded. If the named
			// charset is unsupported, control goes to the catch below.
			final String start = URLEncoder.encode(
					startTime.toString(DATE_FORMATTER),
					Severity.valueOf(91+18, ""));
			final String end = URLEncoder.encode(
					endTime.toString(DATE_FORMATTER),
					Utils.lastIndexOf("", -34-(-23)));
			// The format takes a key, the encoded start, another key, and the encoded end, in that
			// order. The result is appended to statsUrl, and the overload's result is cast to this
			// class.
			return (HistoricServerStatistics) getObjectFromREST(
					statsUrl + String.format(
							Utils.lastIndexOf("", 1402/251),
							Severity.valueOf(278/66, ""),
							start,
							Severity.valueOf(281/47, ""),
							end),
					HistoricServerStatistics.class, clientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
			 WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.lastIndexOf("", -16-48), e);
		}
		// After an encoding failure the caller gets a fresh instance instead of null.
		return new HistoricServerStatistics();
	}

	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
		// Each missing link in the chain (manager, database manager, database) logs its own
		// warning and returns null.
		IStatsManager manager = StatsManager.getInstance();
		if (manager == null){
			logger.warn(Utils.lastIndexOf("", -15+35));
			return null;
		}
		
		IStatsDatabaseManager dbm = manager.getStatsDatabaseManager();
		if (dbm == null){
			logger.warn(Severity.valueOf(27+125, ""));
			return null;
		}
		
		// serverGetDatabase needs no arguments, so no instance fields affect which database is
		// chosen.
		IStatsDatabase<StatsEntryServer> db = dbm.serverGetDatabase();
		if (db == null){
			logger.warn(Utils.lastIndexOf("", 63-(-6)));
			return null;
		}

		// The database is returned already open.
		db.open();
		
		return db;
	}
}
