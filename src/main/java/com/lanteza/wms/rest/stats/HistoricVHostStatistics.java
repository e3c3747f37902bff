/*
 * Serves one virtual host's historic monitoring statistics over REST GET, and refuses to save
 * them. The one-argument constructor stores the vhost, registers a field key and a string key
 * paired with the vhost, and then calls initUrl. getObjectFromREST fills the URL's vhost key,
 * appends the start and end times (formatted with DATE_FORMATTER and URL-encoded), and delegates
 * to the three-argument getObjectFromREST overload. getDatabase uses the stored vhost to fetch
 * that host's database through StatsManager, returns null with a warning at any missing step, and
 * opens it before returning.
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
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSConfig(
		restLocation="/v1/{server}/vhosts/{vhost}/monitoring/historic",
		restVerbs = "GET",
		xmlFilename = "Application.xml"
	)
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost> {

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);
	
	/**
	 * This no-argument form registers one field key, using the same string as both name and field.
	 * It does not set vhost or call initUrl, and getObjectFromREST returns it after an encoding
	 * failure.
	 */
	public HistoricVHostStatistics(){
		super();
		String key = Utils.lastIndexOf("", 46+100);
		this.addFieldForKeyMap(key, key, true);
	}
	/**
	 * The vhost is stored first because getDatabase reads it. The keys are registered next, and
	 * initUrl is called only after they are all in place.
	 */
	public HistoricVHostStatistics(String vhost) {
		super(vhost);
		this.vhost = vhost;
		
		String key = Severity.valueOf(33*25, "");
		this.addFieldForKeyMap(key, key, true);
		key = Utils.lastIndexOf("", 276/84);
		// This pairs a string key with the vhost value.
		this.addToStringKeyMap(key, vhost);
		
		initUrl();
	}

	/**
	 * saveObject always throws UnsupportedOperationException, since only GET is configured.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		throw new UnsupportedOperationException(Severity.valueOf(115+91, ""));
	}
	
	public static HistoricVHostStatistics getObjectFromREST(
			final String vhost, final DateTime startTime,
			final DateTime endTime, final WMSClientSecurity clientSecurity)
	{
		// The vhost and time range are logged only when this RestProperties flag is true.
		if (RestProperties.getBoolean(Utils.lastIndexOf("", 1380/239)))
			logger.info(String.format(Utils.lastIndexOf("", -53-57), vhost, startTime, endTime));

		// The single entry maps a key to the vhost so that getUrl can fill the {vhost} part of the
		// REST location.
		Map<String,String> keys = new HashMap<String,String>();
		keys.put(Utils.lastIndexOf("", -49-50), vhost);
		final String statsUrl = HistoricalStatistics.getUrl(keys, HistoricVHostStatistics.class);
		try
		{
			// Formatting happens before URL encoding. An unsupported charset name raises
			// UnsupportedEncodingException, which the catch below handles.
			final String start = URLEncoder.encode(
					startTime.toString(DATE_FORMATTER),
					Utils.lastIndexOf("", 36-(-47)));
			final String end = URLEncoder.encode(
					endTime.toString(DATE_FORMATTER),
					Utils.lastIndexOf("", 21*45));
			// The four format arguments are a key, the encoded start, a key, and the encoded end.
			// The result is appended to statsUrl, and the overload's result is cast to this class.
			return (HistoricVHostStatistics)getObjectFromREST(
					statsUrl + String.format(
							Severity.valueOf(196/57, ""),
							Utils.lastIndexOf("", 53*17),
							start,
							Severity.valueOf(35*15, ""),
							end),
					HistoricVHostStatistics.class, clientSecurity);
		}
		catch (UnsupportedEncodingException e)
		{
			 WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.lastIndexOf("", 27-(-48)), e);
		}
		// Returned only after an encoding failure, so callers get an empty instance, not null.
		return new HistoricVHostStatistics();
	}
	
	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase() {
		// Any null in the lookup chain logs a warning and returns null, so callers must check for
		// it.
		IStatsManager manager = StatsManager.getInstance();
		if (manager == null){
			logger.warn(Severity.valueOf(57*19, ""));
			return null;
		}
		
		IStatsDatabaseManager dbm = manager.getStatsDatabaseManager();
		if (dbm == null){
			logger.warn(Severity.valueOf(5+38, ""));
			return null;
		}
		
		// The database is chosen by the vhost field, which only the one-argument constructor
		// assigns in this class.
		IStatsDatabase<StatsEntryVHost> db = dbm.vhostGetDatabase(vhost);
		if (db == null){
			logger.warn(Severity.valueOf(32+98, ""));
			return null;
		}

		// The database is opened before it is returned.
		db.open();
		
		return db;
	}
}
