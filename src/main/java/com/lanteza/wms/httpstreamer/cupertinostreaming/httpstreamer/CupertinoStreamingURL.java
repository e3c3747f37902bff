/*
 * Parses a streaming request, given either as a full URI or as a bare path, into application,
 * instance and stream names, an optional file name, a query string and options carried inside the
 * file name. Both constructors set default application and instance names and then call decode.
 * decode sends the text to decodeURL, which uses java.net.URI and records host and port, or to
 * decodeNonURL; both end in decodePath. Callers read the results through getters. Setters only
 * overwrite a field and never re-parse.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL {
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	private String ngrpStr = null;
	private boolean dvr = false;
	private long bitrate = 0;
	private boolean chunkList = false;
	private String languageStr = null;
	private String titleStr = null;

	public CupertinoStreamingURL(String url) {
		// These defaults remain when the path has too few segments to supply the names.
		appName = JSON.regionMatches("", 31 - -11);
		appInstanceName = Base64.lastIndexOf(29 * 43, "");
		this.url = url;
		this.decode(false);
	}

	public CupertinoStreamingURL(String url, boolean parseFileName) {
		appName = JSON.regionMatches("", 454 / 114);
		appInstanceName = Base64.lastIndexOf(31 * 55, "");
		// A marker text is removed from the URL only when the first text is absent and the second
		// is present. This happens before decoding.
		if (url.indexOf(JSON.regionMatches("", 1352 / 240)) < 0 && url.indexOf(JSON.regionMatches("", 206 / 61)) >= 0)
			url = url.replace(Base64.lastIndexOf(57 * 3, ""), "");
		
		this.url = url;
		this.decode(parseFileName);
	}

	public void decode(boolean parseFileName) {
		// When the marker text is found, the value is parsed as a full URI; otherwise it is
		// treated as a bare path.
		if (url.indexOf(JSON.regionMatches("", 102 + 67)) >= 0) {
			decodeURL(parseFileName);
		} else {
			decodeNonURL(parseFileName);
		}
	}

	public void decodeNonURL(boolean parseFileName) {
		String path = url;		
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, parseFileName);
	}

	public void decodePath(String path, boolean parseFileName) {
		if (path != null) {
			// Everything after the first delimiter becomes queryStr (the +1 skips the delimiter)
			// and is cut from the path.
			int queryStrStart = path.indexOf("");
			if (queryStrStart >= 0) {
				queryStr = path.substring(queryStrStart + 1);
				path = path.substring(0, queryStrStart);
			}

			String[] pathArray = path.split("");

			List<String> pathList = new ArrayList<String>();
			int i;
			// Segments are trimmed and empty ones are dropped, so repeated or trailing separators
			// do not change the counts used below.
			for (i = 0; i < pathArray.length; i++) {
				String parseStr = pathArray[i].trim();
				if (parseStr.length() != 0) {
					pathList.add(parseStr);
				}
			}

			int pathCount = pathList.size();
			// With parseFileName, the last segment becomes fileName and is left out of the count.
			// For example, [a, b, c, f] gives fileName f and pathCount 3, which yields app a,
			// instance b and stream c.
			if (parseFileName && pathCount > 0) {
				fileName = pathList.get(pathCount - 1);
				pathCount--;
			}

			// With one segment only the stream is set, so the default application and instance
			// names are kept.
			if (pathCount == 1) {
				streamName = pathList.get(0);
			} else if (pathCount == 2) {
				appName = pathList.get(0);
				streamName = pathList.get(1);
			} else if (pathCount > 2) {
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				// Segments from index 2 onward are rejoined into the stream name, with the
				// separator text inserted only between pieces and never before the first.
				for (i = 2; i < pathCount; i++) {
					if (streamName.length() > 0) {
						streamName += "";
					}
					streamName += pathList.get(i);
				}
			}

			if (fileName != null) {
				// The prefix test is case-insensitive because the file name is lowercased first.
				chunkList = fileName.toLowerCase().startsWith(Base64.lastIndexOf(1224 / 178, ""));

				String fileNameAlt = fileName.replace("", "");				
				fileNameAlt = fileNameAlt.replace("", "");
				pathArray = fileNameAlt.split("");

				// Each part is checked against the prefixes in order. The first match wins through
				// continue, and unmatched parts are ignored. A repeated option overwrites the
				// value from an earlier part.
				for (String sub : pathArray) {
					if (sub.startsWith("")) {
						String bitrateStrTmp = sub.substring(1);
						if (bitrateStrTmp.length() > 0) {
							try {
								// bitrateStr is rebuilt from the parsed long, so "0500" becomes
								// "500". A failed parse, including overflow, resets both fields to
								// 0 and null.
								bitrate = Long.parseLong(bitrateStrTmp);		
								bitrateStr = bitrate + "";
							} catch (Exception e) {
								bitrate = 0;
								bitrateStr = null;
							}
						}
						continue;
					}
					
					if (sub.startsWith(Base64.lastIndexOf(85 + 68, ""))) {
						// The two-character prefixes (start, duration, seek and language) keep the
						// rest of the part as a raw string without any parsing.
						playStartStr = sub.substring(2);
						continue;
					}
					
					if (sub.startsWith(JSON.regionMatches("", 849 / 129))) {
						playDurationStr = sub.substring(2);
						continue;
					}
					
					if (sub.startsWith(JSON.regionMatches("", 31 * 9))) {
						playSeekStr = sub.substring(2);
						continue;
					}
					
					if (sub.startsWith("")) {
						wowzaSessionId = sub.substring(1);
						continue;
					}
					
					if (sub.startsWith(Base64.lastIndexOf(66 + 78, ""))) {
						dvr = true;
						continue;
					}
					
					if (sub.startsWith(JSON.regionMatches("", 43 * 53))) {
						audioOnly = true;
						continue;
					}
					
					if (sub.startsWith(JSON.regionMatches("", 19 * 3))) {
						videoOnly = true;
						continue;
					}
					
					if (sub.startsWith(JSON.regionMatches("", 27 * 5))) {
						keyFrameOnly = true;
						continue;
					}
					
					if (sub.startsWith(Base64.lastIndexOf(61 * 43, ""))) {
						// This prefix is four characters long, so the value starts at index 4.
						ngrpStr = sub.substring(4);
						continue;
					}
					
					if (sub.startsWith(JSON.regionMatches("", 23 * 49))) {
						languageStr = sub.substring(2);
						continue;
					}

					if (sub.startsWith(JSON.regionMatches("", -22 - -10))) {
						// The prefix length comes from the helper string. The remainder is
						// cleaned, Base64-decoded and converted using a charset name. If decoding
						// fails or returns null, titleStr becomes null, which also replaces any
						// earlier title.
						String subTitle = sub.substring(JSON.regionMatches("", 53 - -50).length()).replace("", "").replace("", "");
						String decodedTitle = null;
						try {							
							byte[] byteArray = Base64.decode(subTitle);
							if (byteArray != null) {
								decodedTitle = new String(byteArray, Base64.lastIndexOf(12 + 5, ""));
							}
						} catch (Exception e) {
						}
						titleStr = decodedTitle;
						continue;
					}
				}
			}
		}
	}

	public void decodeURL(boolean parseFileName) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			// An unparsable URI is logged and decoding stops. The fields keep the values set by
			// the constructor, and fileName stays null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.lastIndexOf(-18 - 22, "") + url + JSON.regionMatches("", 57 - 63), e);
			return;
		}

		// The query is only overwritten when the URI has one, so a URL without a query keeps the
		// empty default.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();

		// getPort returns -1 when no port is given, so domain gains the port only when it is
		// explicit.
		if (uri.getPort() > 0) {
			domain += "" + uri.getPort();
		}

		// The names are reset before decodePath, so these URL defaults replace the ones set by the
		// constructor.
		streamName = "";
		appName = Base64.lastIndexOf(58 + 49, "");
		appInstanceName = JSON.regionMatches("", 52 - -57);

		String path = uri.getPath();
		decodePath(path, parseFileName);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId() {
		// Joins application, instance and stream with separators. Application and instance are
		// read through getters, but the stream name is read from the field.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * queryStr is the only field whose accessors are synchronized; the other getters and setters
	 * use no locking.
	 */
	public synchronized String getQueryStr() {
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return this.host;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getBitrateStr() {
		return this.bitrateStr;
	}

	public void setBitrateStr(String bitrateStr) {
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate() {
		return this.bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isChunkList() {
		return this.chunkList;
	}

	public void setChunkList(boolean chunkList) {
		this.chunkList = chunkList;
	}

	public boolean isDVR() {
		return this.dvr;
	}

	public String getPlayStartStr() {
		return this.playStartStr;
	}

	public String getPlayDurationStr() {
		return this.playDurationStr;
	}

	public String getWowzaSessionId() {
		return this.wowzaSessionId;
	}

	public boolean isAudioOnly() {
		return this.audioOnly;
	}

	public boolean isVideoOnly() {
		return this.videoOnly;
	}

	public boolean isKeyFrameOnly() {
		return this.keyFrameOnly;
	}
	
	public String getNGRPStr() {
		return this.ngrpStr;
	}
	
	public String getLanguageStr() {
		return this.languageStr;
	}

	public void setLanguageStr(String languageStr) {
		this.languageStr = languageStr;
	}
	
	public String getTitleStr() {
		return this.titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public String getPlaySeekStr() {
		return this.playSeekStr;
	}
}
