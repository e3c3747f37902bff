/*
 * Holds the per-client state of an HTTP streaming session: request details taken from the HTTP
 * request, the media stream being played, timeout bookkeeping, redirect settings, extra response
 * headers and VOD transcoder index data. Most mutable state is guarded by the shared lock object,
 * which getLock exposes; the stream-name-parts map and the stream domain set are instead guarded
 * by synchronizing on the collections themselves. Callers keep a session alive with touch and poll
 * isTimeout. At the end, shutdownLocked marks the session inactive and detaches it from its
 * adapter and application instance, while shutdown releases repeater locks, stops the VOD
 * transcoder, logs the play end, and closes and removes the stream. updateLoggingValues and
 * clearLoggingValues bracket log calls with session-specific global log values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract although every method shown has a body, so instances exist only through
 * subclasses that inherit this shared session state and behavior.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession {
    public static final String DATEFORMAT = "";
    /**
     * Each session builds its own formatter, fixed to the GMT time zone and US locale; getHTTPDate
     * is its only user here, and FastDateFormat instances can be shared across threads.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.regionMatches("", -6 - 44), SystemUtils.gmtTimeZone, Locale.US);

    /**
     * Private so that changes go through setValidated, which writes it under the lock.
     */
    private boolean validated = false;
    protected String sessionId = null;
    protected int sessionType = 0;
    protected int sessionProtocol = -1;
    protected IVHost vhost = null;
    protected IApplicationInstance appInstance = null;
    protected boolean timeoutSession = false;
    /**
     * Compared against differences of the ctime values passed to touch and isTimeout, so it is in
     * their units; if they are milliseconds, the default of 20000 means 20 seconds.
     */
    protected int sessionTimeout = 20000;
    /**
     * Stays at -1 until the first touch; while it is negative, isTimeout measures idle time from
     * firstCheck instead.
     */
    protected long lastRequest = -1;
    /**
     * Set by the first isTimeout call, so an untouched session's timeout clock starts when
     * checking begins, not when the object was built.
     */
    protected long firstCheck = -1;
    /**
     * Guards most mutable fields; getLock hands out this same monitor so outside code can
     * synchronize with the session's own accessors.
     */
    protected Object lock = new Object();

    protected boolean isActive = true;

    protected boolean acceptSession = true;

    protected IMediaStream stream = null;

    /**
     * Set through checkAndSetPlayLogged or setPlayLogged; shutdown writes its play-end entry only
     * while this is true and then clears it, so that entry is written at most once per set.
     */
    protected boolean isPlayLogged = false;

    /**
     * Snapshot of the stream's cumulative I/O counter taken at the last addIOPerformance call,
     * used as that method's baseline.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    /**
     * Separate baseline for addIOPerformance2, so using one of the two methods never shifts the
     * other's baseline.
     */
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

    /**
     * Created with a null argument, and the same holder is returned by every getConnectionHolder
     * call.
     */
    protected com.lanteza.wms.client.ConnectionHolder connectionHolder = new ConnectionHolder(null);

    protected IHTTPStreamerAdapter httpStreamerAdapter = null;
    protected String liveStreamingPacketizer = null;
    protected String ipAddress = null;

    /**
     * Guarded by synchronizing on the map itself, not on the session lock.
     */
    protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
    protected String streamName = null;
    protected String streamExt = null;
    protected String serverIp = null;
    protected int serverPort = 80;
    protected String userAgent = null;
    protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;
    protected String userQueryStr = null;

    /**
     * Extra headers written onto responses by addUserHTTPHeaders; every access goes through the
     * session lock.
     */
    protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
    protected String cookieStr = null;
    /**
     * Filled by extractHTTPRequestInfo and read without any lock; the map and name-set accessors
     * hand out copies.
     */
    protected Map<String, String> httpHeaders = new HashMap<String, String>();

    protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

    protected long streamPosition = 0;
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

    /**
     * Guarded by synchronizing on the set itself; entries are the strings built by
     * getStreamDomainStr or passed in directly.
     */
    protected Set<String> streamDomainStrSet = new HashSet<String>();

    protected WMSProperties properties = new WMSProperties();

    protected ElapsedTimer elapsedTime = new ElapsedTimer();

    protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;

    protected String vodTranscodeNGRP = null;

    protected boolean redirectSession = false;
    /**
     * Used by doSessionRedirect(httpResp) unless it is replaced through setRedirectSessionCode or
     * the two-argument redirectSession.
     */
    protected int redirectSessionCode = 302;
    protected String redirectSessionURL = null;
    protected byte[] redirectSessionBody = null;
    protected String redirectSessionContentType = null;

    protected TranscoderVODSession transcoderVODSession = null;
    protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
    /**
     * Read by getTranscoderVODIndex(String) while holding the transcoder session's lock rather
     * than this session's lock.
     */
    protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
    protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;

    private DvrSessionInfo dvrSessionInfo;

    protected boolean isHTTPOrigin = false;

    /**
     * Starts true; getAndClearNotifyCreate flips it atomically, so exactly one caller ever sees
     * true.
     */
    protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

    /**
     * Joins the vhost name, the application context string and the stream name; appInstance and
     * its vhost must be non-null or this throws a NullPointerException.
     */
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) {
        return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
    }

    /**
     * Delegates to the shared lock helper with this session's appInstance; shutdown undoes it
     * through unlockRepeaterStreams.
     */
    public void lockRepeaterStreams(List<String> liveStreamNameList, String userName, String password, String collectSessionInfo) {
        mediaCasterStreamLock.lockRepeaterStreams(liveStreamNameList, appInstance, userName, password, collectSessionInfo);
    }

    private final void unlockRepeaterStreams() {
        mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
    }

    public com.lanteza.wms.client.ConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

    public Object getLock() {
        return lock;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public IVHost getVHost() {
        return vhost;
    }

    public void setVHost(IVHost vhost) {
        this.vhost = vhost;
    }

    /**
     * Written under the lock so that isTimeout, which reads it under the same lock, sees the
     * latest request time.
     */
    public void touch(long ctime) {
        synchronized (lock) {
            lastRequest = ctime;
        }
    }

    public long getLastRequest() {
        return lastRequest;
    }

    /**
     * With timeoutSession true and sessionTimeout 20000, a session last touched at 1000 is still
     * live at ctime 21000 (difference 20000) and times out at 21001, since the test is strictly
     * greater. When timeoutSession is false this never returns true, but the first call still
     * records firstCheck.
     */
    public boolean isTimeout(long ctime) {
        boolean result = false;
        synchronized (lock) {
            if (firstCheck == -1)
                firstCheck = ctime;

            if (timeoutSession) {
                if (lastRequest >= 0) {
                    if (ctime - lastRequest > sessionTimeout)
                        result = true;
                } else {
                    if (ctime - firstCheck > sessionTimeout)
                        result = true;
                }
            }
        }
        return result;
    }

    public void setActive(boolean active) {
        synchronized (lock) {
            isActive = active;
        }
    }

    public boolean isActive() {
        synchronized (lock) {
            return isActive;
        }
    }

    public void setThreadContext(IApplicationInstance appInstance) {
        // Only vhost worker threads carry an application context; on any other thread this call
        // does nothing.
        if (Thread.currentThread() instanceof VHostWorkerThread) {
            VHostWorkerThread thread = (VHostWorkerThread) Thread.currentThread();
            thread.setAppInstance(appInstance);
        }
    }

    /**
     * Copies appInstance under the lock and then calls out without holding it, so the adapter and
     * the application instance are never invoked while the session monitor is held.
     */
    public void shutdownLocked() {
        IApplicationInstance appInstance = null;
        synchronized (lock) {
            appInstance = this.appInstance;
        }
        if (appInstance != null) {
            setThreadContext(appInstance);
        }

        // Marked inactive before teardown starts, so isActive already reports false while the
        // adapter and the application instance are still being notified.
        setActive(false);

        // Each step has its own try block, so a failure in the adapter's shutdown still lets the
        // session be removed from the application instance; the adapter is called even when
        // appInstance is null.
        try {
            if (httpStreamerAdapter != null)
                httpStreamerAdapter.shutdownSession(appInstance, this);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 339 / 96));
        }

        try {
            if (appInstance != null)
                appInstance.removeHTTPStreamerSession(this);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(49 - 9, ""));
        }
    }

    /**
     * Takes the stream and appInstance under the lock once; the stream map and transcoder session
     * are only looked up when appInstance is non-null, so without one the transcoder shutdown and
     * the stream removal are skipped. Every later step catches and logs its own exception and then
     * moves on.
     */
    public void shutdown() {
        IMediaStream stream = null;
        TranscoderVODSession transcoderVODSession = null;
        MediaStreamMap streams = null;
        IApplicationInstance appInstance = null;

        synchronized (lock) {
            stream = this.stream;
            appInstance = this.appInstance;
        }
        if (appInstance != null) {
            streams = appInstance.getStreams();
            transcoderVODSession = getTranscoderVODSession();
            setThreadContext(appInstance);
        }

        // Unlock any repeater streams that
        // are locked by this session
        try {
            unlockRepeaterStreams();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 706 / 165));
        }

        // Shutdown any VOD transcoded sessions
        if (stream != null && transcoderVODSession != null)
            try {
                transcoderVODSession.shutdown(stream);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(-60 - 47, ""));
            }

        // Log play end
        try {
            // The global log values are set just before the info call and removed just after it,
            // so they apply to this entry only. If updateLoggingValues throws, for example on a
            // non-numeric session id, the catch below runs and the play-logged flag stays set.
            if (stream != null && isPlayLogged()) {
                updateLoggingValues();
                WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, JSON.regionMatches("", 3 * 11), "", 200, stream.getName());
                clearLoggingValues();

                setPlayLogged(false);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 93 + 22));
        }

        // The field is cleared before close, so getStream already returns null while the stream is
        // closing.
        synchronized (lock) {
            this.stream = null;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 37 + 11));
            }
        }

        // Removal is keyed by the stream's source, with the logging values set around it; the
        // stream is detached from this session even when there was no stream map to remove it
        // from.
        if (stream != null) {
            if (streams != null) {
                try {
                    updateLoggingValues();
                    streams.removeStream(stream.getSrc());
                    clearLoggingValues();
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 27 * 23));
                }
            }
            stream.setHTTPStreamerSession(null);
        }
    }

    public IMediaStream getStream() {
        return stream;
    }

    public void setStream(IMediaStream stream) {
        this.stream = stream;
    }

    public boolean isTimeoutSession() {
        synchronized (lock) {
            return timeoutSession;
        }
    }

    public void setTimeoutSession(boolean timeoutSession) {
        synchronized (lock) {
            this.timeoutSession = timeoutSession;
        }
    }

    public int getSessionTimeout() {
        synchronized (lock) {
            return sessionTimeout;
        }
    }

    public void setSessionTimeout(int sessionTimeout) {
        synchronized (lock) {
            this.sessionTimeout = sessionTimeout;
        }
    }

    public boolean isValidated() {
        synchronized (lock) {
            return validated;
        }
    }

    protected void setValidated(boolean validated) {
        synchronized (lock) {
            this.validated = validated;
        }
    }

    /**
     * Test-and-set under the lock: the first caller gets false and turns the flag on, and every
     * later caller gets true until setPlayLogged(false) resets it.
     */
    public boolean checkAndSetPlayLogged() {
        boolean oldIsPlayLogged = false;
        synchronized (lock) {
            oldIsPlayLogged = isPlayLogged;
            if (!isPlayLogged)
                isPlayLogged = true;
        }
        return oldIsPlayLogged;
    }

    public boolean isPlayLogged() {
        synchronized (lock) {
            return isPlayLogged;
        }
    }

    public void setPlayLogged(boolean isPlayLogged) {
        synchronized (lock) {
            this.isPlayLogged = isPlayLogged;
        }
    }

    /**
     * The stream field is read once into a local, so a concurrent shutdown that nulls it cannot
     * cause a failure mid-call. The stream's cumulative counter is cloned, passed to addDifference
     * on perf together with the previous snapshot, and then kept as the baseline for the next
     * call.
     */
    public void addIOPerformance(IOPerformanceCounter perf) {
        IMediaStream stream = this.stream;
        if (stream != null) {
            IOPerformanceCounter totalIOPerf = stream.getMediaIOPerformance().clone();
            perf.addDifference(totalIOPerf, totalIOPerformanceLast);
            totalIOPerformanceLast = totalIOPerf;
        }
    }

    /**
     * Same steps as addIOPerformance, but against its own baseline.
     */
    public void addIOPerformance2(IOPerformanceCounter perf) {
        IMediaStream stream = this.stream;
        if (stream != null) {
            IOPerformanceCounter totalIOPerf = stream.getMediaIOPerformance().clone();
            perf.addDifference(totalIOPerf, totalIOPerformance2Last);
            totalIOPerformance2Last = totalIOPerf;
        }
    }

    public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
        return httpStreamerAdapter;
    }

    public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter) {
        this.httpStreamerAdapter = httpStreamerAdapter;
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    public void setAppInstance(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public String getLiveStreamingPacketizer() {
        return liveStreamingPacketizer;
    }

    public void setLiveStreamingPacketizer(String liveStreamingPacketizer) {
        this.liveStreamingPacketizer = liveStreamingPacketizer;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Requires a session id that Integer.parseInt accepts (otherwise NumberFormatException) and a
     * non-null appInstance and vhost. Values stay set in the logger's global map until
     * clearLoggingValues removes them.
     */
    public void updateLoggingValues() {
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 1071 / 177), new Integer(Integer.parseInt(getSessionId())));

        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-55 - -63, ""), getIpAddress());
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 3 * 59), "");
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 299 / 66), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(51 * 25, ""), appInstance.getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(70 + 95, ""), getVHost().getName());

        // The local uri gets the query string appended only when the query string is non-empty;
        // the values built from getUri() below leave the query string out.
        String uri = getUri();
        String queryStr = getQueryStr();
        if (queryStr != null && queryStr.length() > 0)
            uri += "" + queryStr;
        String referrer = getReferrer();
        if (referrer == null)
            referrer = "";
        referrer.replace("", JSON.regionMatches("", 250 / 51));

        // Prefix built from the server address and port recorded by extractHTTPRequestInfo, placed
        // in front of both forms of the URI.
        String hostPrefix = Base64.lastIndexOf(85 - 10, "") + serverIp + "" + serverPort + "";
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(109 - 17, ""), hostPrefix + uri);
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 31 * 43), hostPrefix + getUri());
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 90 - 60), hostPrefix + uri);
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 9 * 55), hostPrefix + getUri());

        // Stream Name
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 155 / 49), streamName);

        // query string
        if (queryStr != null) {
            WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 15 + 110), queryStr);
            WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 481 / 113), queryStr);
            WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 87 + 93), queryStr);
        } else {
            WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -43 - -7));
            WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(56 - 7, ""));
            WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(37 * 51, ""));
        }

        // referrer
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 53 - 58), this.referrer);

        // userAgent
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -21 + 48), userAgent);

        // serverIp
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 733 / 155), serverIp);

        // serverPort
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 34 - -55), serverPort);

        // file info
        HTTPStreamerFileInfo fi = getFileInfo(streamName);
        // File details are looked up by the current stream name and only written when an entry
        // exists.
        if (fi != null) {
            WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(50 + 52, ""), fi.getFileName());
            WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-1 - 49, ""), fi.getFileExt());
            WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -55 - -9), new Long(fi.getFileSize()));
            WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 769 / 178), new Double(fi.getFileLength()));
        }

        // ioPerformanceCounter
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -36 - -11), new Long(ioPerformanceCounter.getMessagesOutBytes()));
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(59 * 15, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));

        // timeRunning
        WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 88 + 18), new Double(elapsedTime.getTime() / 1000.0));

        // streamPosition
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(11 * 63, ""), new Long(streamPosition));
    }

    /**
     * Removes global log values after a log call that followed updateLoggingValues, as shutdown
     * does around its play-end entry and stream removal.
     */
    public void clearLoggingValues() {
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(12 + 90, ""));

        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -15 - -48));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(17 * 29, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(73 + 115, ""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 51 * 13));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 1373 / 251));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 66 - 32));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 50 + 99));

        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 64 - 7));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 5 * 33));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-8 - -7, ""));

        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 39 - 13));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 1405 / 226));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1150 / 216, ""));

        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(74 + 8, ""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 512 / 112));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(33 * 33, ""));

        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(13 * 57, ""));
        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 3 + 46));

        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 61 * 39));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-52 - 32, ""));

        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 37 - 31));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1 + 13, ""));

        WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 27 * 49));
        WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1661 / 245, ""));
    }

    public int getSessionProtocol() {
        return sessionProtocol;
    }

    public void setSessionProtocol(int sessionProtocol) {
        this.sessionProtocol = sessionProtocol;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getQueryStr() {
        return queryStr;
    }

    public void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }

    /**
     * Only flips the acceptSession flag, without the lock; isAcceptSession reports the result.
     */
    public void rejectSession() {
        acceptSession = false;
    }

    public void acceptSession() {
        acceptSession = true;
    }

    public boolean isAcceptSession() {
        return acceptSession;
    }

    public void setAcceptSession(boolean acceptSession) {
        this.acceptSession = acceptSession;
    }

    public String getCookieStr() {
        return cookieStr;
    }

    public void setCookieStr(String cookieStr) {
        this.cookieStr = cookieStr;
    }

    /**
     * Fills the referrer, server host and port, URI, query string, user agent, cookie and client
     * address from the request, and merges all of its headers into httpHeaders.
     */
    public void extractHTTPRequestInfo(IHTTPRequest httpRequest) {
        String referrer = httpRequest.getHeader(Base64.lastIndexOf(117 - 9, ""));
        // Falls back to a second header only when the first is absent, not when it is empty.
        if (referrer == null)
            referrer = httpRequest.getHeader(JSON.regionMatches("", -23 - -4));
        setReferrer(referrer);

        String host = httpRequest.getHeader(Base64.lastIndexOf(90 + 37, ""));
        int port = httpRequest.getServerPort();
        // Without this header, serverIp is set to null and the port stays the request's server
        // port.
        if (host != null) {
            int pos = host.indexOf("");
            if (pos >= 0) {
                try {
                    // If the text after the separator is not a number, the exception is ignored
                    // and the port from getServerPort is kept, but the host is still cut at the
                    // separator.
                    port = Integer.parseInt(host.substring(pos + 1));
                } catch (Exception e) {
                }
                host = host.substring(0, pos);
            }
        }
        setServerIp(host);
        setServerPort(port);

        String uri = httpRequest.getHeader(Base64.lastIndexOf(96 + 116, ""));
        String queryStr = null;
        if (uri != null) {
            // The value is URL-decoded before it is split, so an encoded separator also counts as
            // a split point.
            uri = HTTPStreamerUtils.urlDecode(uri);
            int pos = uri.indexOf("");
            // The test is pos > 0, so a separator in the first character leaves the whole string
            // as the URI and no query string.
            if (pos > 0) {
                queryStr = uri.substring(pos + 1);
                uri = uri.substring(0, pos);
            }
        }
        setUri(uri);
        setQueryStr(queryStr);

        setUserAgent(httpRequest.getHeader(JSON.regionMatches("", 25 * 61)));
        setCookieStr(httpRequest.getHeader(JSON.regionMatches("", 1079 / 182)));
        setIpAddress(httpRequest.getRemoteAddr());

        // putAll merges into the existing map, so headers from an earlier call that this request
        // lacks remain.
        httpHeaders.putAll(httpRequest.getHeaderMap());
    }

    /**
     * Copies headers onto the response under the lock; headers set after this call reach only
     * later responses.
     */
    public void addUserHTTPHeaders(IHTTPResponse httpResp) {
        synchronized (lock) {
            if (userHTTPHeaders.size() > 0) {
                for (String key : userHTTPHeaders.keySet()) {
                    String val = userHTTPHeaders.get(key);
                    httpResp.setHeader(key, val);
                }
            }
        }
    }

    public void setUserHTTPHeader(String header, String value) {
        synchronized (lock) {
            userHTTPHeaders.put(header, value);
        }
    }

    /**
     * Returns a copy taken under the lock, so changes to it do not reach the session.
     */
    public Map<String, String> getUserHTTPHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        synchronized (lock) {
            headers.putAll(userHTTPHeaders);
        }
        return headers;
    }

    public Map<String, String> getHTTPHeaderMap() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(httpHeaders);
        return headers;
    }

    public String getHTTPHeader(String name) {
        return httpHeaders.get(name);
    }

    /**
     * Lowercases the name before lookup, unlike getHTTPHeader, which uses it as given. A missing
     * header, a non-numeric value or a null name (whose NullPointerException is caught) all yield
     * 0, the same result as a header whose value is 0.
     */
    public int getHTTPIntHeader(String name) {
        try {
            String value = httpHeaders.get(name.toLowerCase());
            if (value == null)
                return 0;
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public Set<String> getHTTPHeaderNames() {
        Set<String> headerNames = new HashSet<String>();
        headerNames.addAll(httpHeaders.keySet());
        return headerNames;
    }

    public HTTPStreamerStreamNameParts getStreamNameParts(String restStreamName) {
        synchronized (streamNamePartMap) {
            return streamNamePartMap.get(restStreamName);
        }
    }

    public boolean containsStreamNameParts(String restStreamName) {
        synchronized (streamNamePartMap) {
            return streamNamePartMap.containsKey(restStreamName);
        }
    }

    public void putStreamNameParts(String restStreamName, HTTPStreamerStreamNameParts streamNameParts) {
        synchronized (streamNamePartMap) {
            streamNamePartMap.put(restStreamName, streamNameParts);
        }
    }

    public long getStreamPosition() {
        return streamPosition;
    }

    public void setStreamPosition(long streamPosition) {
        this.streamPosition = streamPosition;
    }

    public IOPerformanceCounter getIOPerformanceCounter() {
        return ioPerformanceCounter;
    }

    /**
     * File info is guarded by the session lock, while stream name parts use their own map's
     * monitor.
     */
    public HTTPStreamerFileInfo getFileInfo(String restStreamName) {
        synchronized (lock) {
            return fileInfoMap.get(restStreamName);
        }
    }

    public void putFileInfo(String restStreamName, HTTPStreamerFileInfo fileInfo) {
        synchronized (lock) {
            fileInfoMap.put(restStreamName, fileInfo);
        }
    }

    public boolean isFileInfo(String restStreamName) {
        synchronized (lock) {
            return fileInfoMap.containsKey(restStreamName);
        }
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamExt() {
        return streamExt;
    }

    public void setStreamExt(String streamExt) {
        this.streamExt = streamExt;
    }

    public boolean isValidStreamDomainStr(String streamDomainStr) {
        synchronized (streamDomainStrSet) {
            return streamDomainStrSet.contains(streamDomainStr);
        }
    }

    /**
     * Copies the set under its monitor and joins the entries outside it, with a separator between
     * entries but none before the first; the order is the set's iteration order, not the order the
     * entries were added.
     */
    public String validStreamDomainToString() {
        List<String> streamDomainStrList = new ArrayList<String>();
        synchronized (streamDomainStrSet) {
            streamDomainStrList.addAll(streamDomainStrSet);
        }
        String str = "";
        for (String streamDomainStr : streamDomainStrList) {
            if (str.length() > 0)
                str += "";
            str += streamDomainStr;
        }
        return str;
    }

    public boolean containsStreamDomainStr(String streamDomainStr) {
        synchronized (streamDomainStrSet) {
            return streamDomainStrSet.contains(streamDomainStr);
        }
    }

    public void removeStreamDomainStr(String streamDomainStr) {
        synchronized (streamDomainStrSet) {
            streamDomainStrSet.remove(streamDomainStr);
        }
    }

    public List<String> getStreamDomainStrList() {
        List<String> streamNameList = new ArrayList<String>();
        synchronized (streamDomainStrSet) {
            streamNameList.addAll(streamDomainStrSet);
        }
        return streamNameList;
    }

    /**
     * Each name is expanded through getStreamDomainStr with the current appInstance, and the set
     * drops duplicates, so adding the same name twice leaves one entry.
     */
    public void addStreamDomainStrs(List<String> streamNameList) {
        synchronized (streamDomainStrSet) {
            for (String streamName : streamNameList) {
                String streamDomainStr = getStreamDomainStr(appInstance, streamName);
                streamDomainStrSet.add(streamDomainStr);
            }
        }
    }

    public void addStreamDomainStr(String streamDomainStr) {
        synchronized (streamDomainStrSet) {
            streamDomainStrSet.add(streamDomainStr);
        }
    }

    public ElapsedTimer getElapsedTime() {
        return elapsedTime;
    }

    public String getTimeRunning() {
        return elapsedTime.getTimeString();
    }

    public double getTimeRunningSeconds() {
        return elapsedTime.getTimeSeconds();
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public String getUserQueryStr() {
        return userQueryStr;
    }

    public void setUserQueryStr(String userQueryStr) {
        this.userQueryStr = userQueryStr;
    }

    public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo) {
        this.dvrSessionInfo = dvrSessionInfo;
    }

    public DvrSessionInfo getDvrSessionInfo() {
        return dvrSessionInfo;
    }

    public long getPlayStart() {
        return playStart;
    }

    public void setPlayStart(long value) {
        playStart = value;
    }

    public long getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(long playDuration) {
        this.playDuration = playDuration;
    }

    public long getPlaySeek() {
        return playSeek;
    }

    public void setPlaySeek(long playSeek) {
        this.playSeek = playSeek;
    }

    public boolean isRedirectSession() {
        return redirectSession;
    }

    public void setRedirectSession(boolean redirectSession) {
        this.redirectSession = redirectSession;
    }

    public int getRedirectSessionCode() {
        return redirectSessionCode;
    }

    public void setRedirectSessionCode(int redirectSessionCode) {
        this.redirectSessionCode = redirectSessionCode;
    }

    public String getRedirectSessionURL() {
        return redirectSessionURL;
    }

    public void setRedirectSessionURL(String redirectSessionUrl) {
        this.redirectSessionURL = redirectSessionUrl;
    }

    /**
     * Sets the flag and URL but keeps the current response code, which is 302 unless changed
     * earlier.
     */
    public void redirectSession(String redirectSessionURL) {
        this.redirectSession = true;
        this.redirectSessionURL = redirectSessionURL;
    }

    public void redirectSession(String redirectSessionURL, int respCode) {
        this.redirectSession = true;
        this.redirectSessionURL = redirectSessionURL;
        this.redirectSessionCode = respCode;
    }

    /**
     * Formats the current time with the GMT formatter and appends a fixed suffix.
     */
    public String getHTTPDate() {
        String d = fastDateFormat.format(new Date()) + JSON.regionMatches("", 68 + 41);
        return d;
    }

    public byte[] getRedirectSessionBody() {
        return redirectSessionBody;
    }

    public void setRedirectSessionBody(byte[] respStr) {
        this.redirectSessionBody = respStr;
    }

    public String getRedirectSessionContentType() {
        return redirectSessionContentType;
    }

    public void setRedirectSessionContentType(String redirectSessionMime) {
        this.redirectSessionContentType = redirectSessionMime;
    }

    /**
     * Sends the redirect using the URL, content type and code stored on the session.
     */
    public void doSessionRedirect(IHTTPResponse httpResp) {
        doSessionRedirect(httpResp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
    }

    /**
     * The URL and content-type headers are skipped when null; user headers come after them and
     * before the date header and response code. The body is always taken from the session field
     * and written only when set. Any exception is logged with its stack trace and not rethrown.
     */
    public void doSessionRedirect(IHTTPResponse httpResp, String redirectSessionURL, String redirectSessionMime, int respCode) {
        try {
            if (redirectSessionURL != null)
                httpResp.setHeader(JSON.regionMatches("", 72 - 21), redirectSessionURL);
            if (redirectSessionMime != null)
                httpResp.setHeader(JSON.regionMatches("", 47 - 30), redirectSessionMime);
            addUserHTTPHeaders(httpResp);
            httpResp.setHeader(JSON.regionMatches("", -8 - 54), getHTTPDate());
            httpResp.setResponseCode(respCode);
            if (redirectSessionBody != null)
                httpResp.getOutputStream().write(redirectSessionBody);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 994 / 210), e);
        }
    }

    public boolean isHTTPOrigin() {
        return isHTTPOrigin;
    }

    public void setHTTPOrigin(boolean isHTTPOrigin) {
        this.isHTTPOrigin = isHTTPOrigin;
    }

    public TranscoderVODSession getTranscoderVODSession() {
        return transcoderVODSession;
    }

    /**
     * getAndSet makes the check and the reset one atomic step, so two threads cannot both get
     * true.
     */
    public boolean getAndClearNotifyCreate() {
        final boolean val = notifyCreate.getAndSet(false);
        return val;
    }

    public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession) {
        this.transcoderVODSession = transcoderVODSession;
    }

    public String getVODTranscodeNGRP() {
        return vodTranscodeNGRP;
    }

    public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
        this.vodTranscodeNGRP = vodTranscodeNGRP;
    }

    public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex() {
        return transcoderVODIndex;
    }

    public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex) {
        this.transcoderVODIndex = transcoderVODIndex;
    }

    /**
     * Returns the live list, not a copy, so callers change the session's own ordering.
     */
    public List<String> getTranscoderVODIndexDestinationsOrder() {
        return transcoderVODIndexDestinationsOrder;
    }

    /**
     * Returns the live map, not a copy, without taking the transcoder session's lock used by
     * getTranscoderVODIndex(String).
     */
    public Map getTranscoderVODIndexDestinationsMap() {
        return transcoderVODIndexDestinationsMap;
    }

    public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String transcoderVODLivePrefix) {
    }

    /**
     * Returns null when no transcoder session is attached; otherwise the map is read while holding
     * that transcoder session's lock.
     */
    public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String streamName) {
        TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
        if (transcoderVODSession == null)
            return null;
        synchronized (transcoderVODSession.getLock()) {
            return transcoderVODIndexDestinationsMap.get(streamName);
        }
    }

}
