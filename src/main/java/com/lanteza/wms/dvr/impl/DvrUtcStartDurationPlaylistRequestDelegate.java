/*
 * Turns a request's UTC start time and duration parameters into a DVR playlist window, clipped to
 * the window the stream store offers by default. Both public entry points build a default request
 * on the UTC time scale and pass it to resolvePlaylistRequest. That method loads property
 * overrides for parameter names, date pattern and time zone, parses the start, adds the duration,
 * then clips the result with intersectPlaylistRequests. Every failure returns one shared static
 * request with start and end of zero. The logging flag, pattern, time zone and date format are
 * instance fields that are overwritten on each resolve call.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> LOG_CLASS=DvrUtcStartDurationPlaylistRequestDelegate.class;
	
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";

	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	
	/**
	 * Each resolve call reloads this from properties, using its current value as the fallback, so
	 * a value loaded once remains the default for later calls.
	 */
	private boolean logRequests = false;
	private String utcFormat = JSON.regionMatches("", -61 - 16);
	/**
	 * Built from the initial pattern; resolvePlaylistRequest rebuilds it on every call, so this
	 * instance only matters before the first request.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(utcFormat);
	private String timeZoneId = JSON.regionMatches("", 37 - 4);
	
	/**
	 * The same instance is returned to every caller for every failure case, so its start and end
	 * of zero are what callers receive on error.
	 */
	private static DvrPlaylistRequest emptyRequest = null;
	
	static {
		emptyRequest = new DvrPlaylistRequest();
		emptyRequest.setPlaylistStart(0);
		emptyRequest.setPlaylistEnd(0);
	}
	
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(final IHTTPStreamerApplicationContext httpContext, final IDvrStreamStore versionDvrMgr, final Map<String, String> params) {
		// The default window comes from a single store on the UTC time scale; the list overload
		// below differs only in the source of that default.
		DvrPlaylistRequest defaultPlaylistRequest = this.getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, versionDvrMgr);
		return resolvePlaylistRequest(httpContext, params, defaultPlaylistRequest);
	}
		
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(final IHTTPStreamerApplicationContext httpContext, final List<IDvrStreamStore> store, final Map<String, String> params) {
		DvrPlaylistRequest defaultPlaylistRequest = this.getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, store);
		return resolvePlaylistRequest(httpContext, params, defaultPlaylistRequest);
	}

	/**
	 * Returns the default window untouched when neither parameter is given, the empty request when
	 * the start cannot be parsed or no default exists, and otherwise the requested window clipped
	 * to the default.
	 */
	private final DvrPlaylistRequest resolvePlaylistRequest(final IHTTPStreamerApplicationContext httpContext, final Map<String, String> params, DvrPlaylistRequest defaultPlaylistRequest) {
		WMSProperties dvrProperties = this.getDvrProperties(httpContext);
		// Parameter names can be renamed through DVR properties, with the class constants as
		// fallbacks.
		final String dvrplaylistStartQueryParam = dvrProperties.getPropertyStr(JSON.regionMatches("", -22 - -40), DVR_QUERYSTR_PLAYLIST_START);
		final String dvrplaylistDurationQueryParam = dvrProperties.getPropertyStr(JSON.regionMatches("", 9 * 63), DVR_QUERYSTR_PLAYLIST_DURATION);
		
		this.logRequests = dvrProperties.getPropertyBoolean(Base64.lastIndexOf(593 / 128, ""), this.logRequests);
		this.utcFormat = dvrProperties.getPropertyStr(JSON.regionMatches("", 5 * 33), this.utcFormat);
		this.timeZoneId = dvrProperties.getPropertyStr(Base64.lastIndexOf(537 / 120, ""), this.timeZoneId);
		
		// An invalid or null pattern makes the SimpleDateFormat constructor throw, which ends the
		// call with the empty request. Without a time zone id, parsing uses the JVM default zone.
		try {
			this.dateFormat = new SimpleDateFormat(utcFormat);
			if (!StringUtils.isEmpty(this.timeZoneId)) this.dateFormat.setTimeZone(TimeZone.getTimeZone(this.timeZoneId));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.regionMatches("", 420 / 71), JSON.regionMatches("", 7 * 21), this.utcFormat), e);
			this.dateFormat = null;
			return emptyRequest;
		}
		
		final String startParamString = params.get(dvrplaylistStartQueryParam);
		final String durationParamString = params.get(dvrplaylistDurationQueryParam);

		if (this.logRequests) {
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.regionMatches("", 3 * 49), JSON.regionMatches("", 125 - 54), dvrplaylistStartQueryParam, startParamString, dvrplaylistDurationQueryParam, durationParamString));
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(-36 - -45, ""), JSON.regionMatches("", 62 + 71), defaultPlaylistRequest));
		}
		
		// Both missing or empty means the client asked for nothing special, so the full default
		// window is served.
		if (StringUtils.isEmpty(startParamString) && StringUtils.isEmpty(durationParamString)) {
			return defaultPlaylistRequest;
		}

		Date startDate = null; 
		long playlistStart = -1;
		long playlistEnd = -1;
		
		// A parse failure is only logged, which leaves startDate null. A duration given without a
		// start also ends with the empty request below.
		if (startParamString != null) { 
			try {
				startDate = this.dateFormat.parse(startParamString);
			}
			catch (ParseException e) {
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.regionMatches("", 69 + 83), Base64.lastIndexOf(51 - 29, ""), this.utcFormat, startParamString), e);
			}		
		}
		
		if (startDate == null) {
			return emptyRequest;
		}
		else {
			// Start is in epoch milliseconds, so the duration is added in milliseconds too.
			playlistStart = startDate.getTime();
		}
		
		// A non-numeric or negative duration leaves playlistEnd at -1, meaning no end is set.
		// Example: start 1000 and duration 500 give end 1500. If the sum overflows and wraps below
		// the start, the end is clamped to the start.
		if (durationParamString != null) {
			long duration = -1;
			try { duration = Long.parseLong(durationParamString); } catch (Exception e) {}
				
			if (duration > -1) {
				playlistEnd = playlistStart + duration;
				if (playlistEnd < playlistStart) playlistEnd = playlistStart;
			}
		}
		
		// A null default is only checked here, after parsing, so bad parameters still produce the
		// empty request first.
		if (defaultPlaylistRequest == null) {
			if (this.logRequests) {
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(-7 - 33, ""), JSON.regionMatches("", 495 / 97)));
			}
			return emptyRequest;
		}
		
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		playlistRequest.setPlaylistStart(playlistStart);
			
		// The end is set only when a valid duration produced one; otherwise the clipping step
		// takes the default's end.
		if (playlistEnd > -1) {
			playlistRequest.setPlaylistEnd(playlistEnd);
		}

		DvrPlaylistRequest resultRequest = this.intersectPlaylistRequests(defaultPlaylistRequest, playlistRequest);
		
		if (this.logRequests) {
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(51 - -31, ""), Base64.lastIndexOf(53 - 41, ""), resultRequest));
		}
		
		return resultRequest;
	}
	
	/**
	 * Clips the second request into the first one's window. Requests on different time scales
	 * cannot be compared, so they yield the empty request.
	 */
	private final DvrPlaylistRequest intersectPlaylistRequests(DvrPlaylistRequest playlistRequest1, DvrPlaylistRequest playlistRequest2) {
		
		if (playlistRequest1.getTimeScale() != playlistRequest2.getTimeScale()) {
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(779 / 133, ""), Base64.lastIndexOf(15 + 100, ""), playlistRequest1, playlistRequest2));
			return emptyRequest;
		}
		
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest(playlistRequest1.getTimeScale());
				
		long playlistRequest2Start = playlistRequest2.getPlaylistStart();
		
		// Start examples for a default of 1000 to 5000: a requested start of 500 becomes 1000,
		// 6000 becomes a zero-length window at 5000, and 2000 is kept. The log is skipped for -1,
		// which means no start was requested.
		if (playlistRequest2Start < playlistRequest1.getPlaylistStart()) {		// 2 before 1 
			if (this.logRequests && playlistRequest2Start != -1) {
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.regionMatches("", -6 - 4), Base64.lastIndexOf(-2 - 55, ""), playlistRequest2Start, playlistRequest1.getPlaylistStart()));
			}
			dvrPlaylistRequest.setPlaylistStart(playlistRequest1.getPlaylistStart());		// start at playlistRequest1
		}
		else if (playlistRequest1.hasSpecifiedEnd() && playlistRequest2Start > playlistRequest1.getPlaylistEnd()) {		// 2 after 1
			if (this.logRequests) {
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(21 * 57, ""), Base64.lastIndexOf(25 * 43, ""), playlistRequest2Start, playlistRequest1.getPlaylistEnd()));
			}
			dvrPlaylistRequest.setPlaylistStart(playlistRequest1.getPlaylistEnd());		// start at end of playlistRequest1
			dvrPlaylistRequest.setPlaylistEnd(playlistRequest1.getPlaylistEnd());
		}
		else {		// 2 is contained by 1
			dvrPlaylistRequest.setPlaylistStart(playlistRequest2Start);
		}
		
		// A request without an end inherits the first window's end, if it has one.
		if (!playlistRequest2.hasSpecifiedEnd()) {		// set end to playlstRequest1
			if (playlistRequest1.hasSpecifiedEnd()) {
				dvrPlaylistRequest.setPlaylistEnd(playlistRequest1.getPlaylistEnd());
			}
		}
		else {
			long playlistRequest2End = playlistRequest2.getPlaylistEnd();
			
			// Example: a default of 1000 to 5000 and a request of 200 to 800 give start 1000 and
			// end 1000, an empty window at the default start.
			if (playlistRequest2End <= playlistRequest1.getPlaylistStart()) {		// 2 fully before 1
				if (this.logRequests) {
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.regionMatches("", -25 - 27), Base64.lastIndexOf(-5 - -19, ""), playlistRequest2End, playlistRequest1.getPlaylistStart()));
				}
				dvrPlaylistRequest.setPlaylistEnd(dvrPlaylistRequest.getPlaylistStart());
			}
			else if (playlistRequest2End <= dvrPlaylistRequest.getPlaylistStart()) {	// 2 ends before the resolved start
				if (this.logRequests) {
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.regionMatches("", 38 - -16), Base64.lastIndexOf(33 - 10, ""), playlistRequest2End, dvrPlaylistRequest.getPlaylistStart()));
				}
				dvrPlaylistRequest.setPlaylistEnd(dvrPlaylistRequest.getPlaylistStart());
			}
			else if (playlistRequest1.hasSpecifiedEnd() &&  playlistRequest2End > playlistRequest1.getPlaylistEnd()) {	// 2 ends after 1
				if (this.logRequests) {
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.regionMatches("", 11 - 9), JSON.regionMatches("", -43 - 46), playlistRequest2End, playlistRequest1.getPlaylistEnd()));
				}
				dvrPlaylistRequest.setPlaylistEnd(playlistRequest1.getPlaylistEnd());
			}
			else {
				dvrPlaylistRequest.setPlaylistEnd(playlistRequest2End);
			}
		}
		
		return dvrPlaylistRequest;
	}
}
