/*
 * Serves media cache reads from an HTTP origin. init turns the media name into a URL using the
 * source's properties: it may URL-decode or Base64-decode the name, prefix the source path and
 * rewrite Amazon S3 hosts. It then parses host, port and path from that URL and gets the
 * SourceInfo that the source keeps per host. A HEAD request on a pooled reader fills status,
 * length and last-modified time. Later reads borrow a reader from the same pool, fetch the
 * requested byte range and either copy it into the caller's buffer or hand back the reader's own
 * buffer, then release the reader. init must succeed before reads can return data; a read with no
 * SourceInfo returns 0.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.GenericPool;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.net.URL;
import java.net.URLDecoder;

public class MediaCacheItemHTTPImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	public static final String SOURCEINFOID = ""; //$NON-NLS-1$

	/**
	 * Holds the state shared by every item that resolves to the same host id: connection settings
	 * copied from the item that created it, merged source properties and the reader pool. As a
	 * non-static inner class, it reads maxPoolSize and httpReaderFactoryClass from that first item
	 * during init. Setters called after init don't reach the factory, which received the int
	 * values by value.
	 */
	public class SourceInfo implements IMediaCacheSourceBasicPerSourceInfo
	{
		/**
		 * Stays null until init runs. Before then the pool counters throw, and acquireReader logs
		 * the failure and returns null.
		 */
		public GenericPool<IMediaCacheHTTPByteReader> readerPool = null;
		protected IMediaCacheItem mediaCacheItem = null;
		protected String host = null;
		protected int port = 80;
		protected String proxyHost = null;
		protected int proxyPort = 80;
		protected boolean requestFullURL = false;
		protected String name = null;
		protected int httpReadTimeout = 6000;
		protected int httpConnectionTimeout = 6000;
		protected int httpReadRetries = 3;
		protected int httpSendBufferSize = 8000;
		protected int httpReceiveBufferSize = 65000;
		protected WMSProperties properties = new WMSProperties();
		protected boolean debugLog = false;


		/**
		 * Proxy host and port start equal to the destination, so without setProxyAddress the
		 * factory gets the same address for both.
		 */
		public SourceInfo(IMediaCacheItem mediaCacheItem, String name, String host, int port)
		{
			this.mediaCacheItem = mediaCacheItem;
			this.name = name;
			this.host = host;
			this.port = port;
			this.proxyHost = host;
			this.proxyPort = port;
			this.debugLog = mediaCacheItem.getMediaCacheSource().getMediaCache().isDebugLog();
			// A boolean source property can override the cache-wide debug flag, and it falls back
			// to that flag when unset.
			this.debugLog = mediaCacheItem.getMediaCacheSource().getProperties().getPropertyBoolean(JSON.regionMatches("", 7 * 25), this.debugLog); //$NON-NLS-1$
		}
		
		/**
		 * -1 means no pool report has been logged yet.
		 */
		protected long debugPoolLastReport = -1;
		protected Object lock = new Object();
		/**
		 * Limits the pool-usage report to one per five seconds for each SourceInfo. The check and
		 * the timestamp update run together under the lock, so only one of several concurrent
		 * callers gets each slot, and logging happens outside it. Example: after a report at 1000
		 * ms, a call at 5500 is skipped (gap 4500) and a call at 6001 reports.
		 */
		public void doDebugLog()
		{
			long now = System.currentTimeMillis();
			boolean doReport = false;
			synchronized(lock)
			{
				if (debugPoolLastReport < 0 || (now - debugPoolLastReport) > 5000)
				{
					doReport = true;
					debugPoolLastReport = now;
				}

			}	
			
			if (doReport)
			{
				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 109 - 15)+mediaCacheItem.getMediaCacheSource().getName()+Base64.lastIndexOf(-13 - 12, "")+getHost()+""+getPort()+Base64.lastIndexOf(1053 / 170, "") + getReaderPoolMaxSize() + JSON.regionMatches("", 39 + 33) + getReaderPoolActiveCount()); //$NON-NLS-1$
			}
		}


		public void setProxyAddress(String proxyHost, int proxyPort)
		{
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
		}

		/**
		 * Builds the reader factory and the pool. If a factory class name is configured on the
		 * enclosing item, it is loaded and created through its no-arg constructor; any failure is
		 * logged and the default factory is used instead. The factory gets every setting and the
		 * merged properties before its own init, and only then is the pool created, capped at the
		 * enclosing item's maxPoolSize.
		 */
		public void init()
		{
			IMediaCacheItemHTTPReaderFactory httpReaderFactory = null;
			if (httpReaderFactoryClass != null)
			{
				try
				{
					Class<?> c = Class.forName(httpReaderFactoryClass);					
					if (c != null)
						httpReaderFactory = (IMediaCacheItemHTTPReaderFactory)c.newInstance();
					else
						WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -66 - -39)+host+""+port+JSON.regionMatches("", 33 * 49)+httpReaderFactoryClass); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 112 - 103)+host+""+port+JSON.regionMatches("", 1000 / 226)+httpReaderFactoryClass+JSON.regionMatches("", 39 - 43), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
	
			if (httpReaderFactory == null)
				httpReaderFactory = new MediaCacheItemHTTPReaderFactory();
			if (httpReaderFactory != null)
			{
				httpReaderFactory.setMediaCacheItem(mediaCacheItem);
				httpReaderFactory.setDestinationAddress(host, port);
				httpReaderFactory.setProxyAddress(proxyHost, proxyPort);
				httpReaderFactory.setRequestFullURL(requestFullURL);
				httpReaderFactory.setReadTimeout(httpReadTimeout);
				httpReaderFactory.setConnectionTimeout(httpConnectionTimeout);
				httpReaderFactory.setReadRetries(httpReadRetries);
				httpReaderFactory.setSendBufferSize(httpSendBufferSize);
				httpReaderFactory.setReceiveBufferSize(httpReceiveBufferSize);
				httpReaderFactory.addProperties(properties);
				
				httpReaderFactory.init();
				readerPool = new GenericPool<IMediaCacheHTTPByteReader>(httpReaderFactory, maxPoolSize);			
			}
		}
		
		/**
		 * getSourceInfo calls this before init, so the factory receives these properties through
		 * addProperties.
		 */
		public void addSourceProperties(WMSProperties properties)
		{
			this.properties.putAll(properties);
		}
		
		public int getReaderPoolActiveCount()
		{
			return readerPool.getActiveCount();
		}
		
		public int getReaderPoolWaitingCount()
		{
			return readerPool.getWaitingCount();
		}
		
		public int getReaderPoolMaxSize()
		{
			return readerPool.getMaxSize();
		}

		/**
		 * Returns null when acquiring from the pool throws, so every caller must check for null
		 * before using the reader.
		 */
		final IMediaCacheHTTPByteReader acquireReader()
		{
			IMediaCacheHTTPByteReader reader = null;
			try
			{
				reader = readerPool.acquire();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(962 / 143, "")+host+""+port+JSON.regionMatches("", 13 * 11), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return reader;
		}

		/**
		 * getItemInfo and read call this after their try blocks, so a reader goes back to the pool
		 * even when its request failed.
		 */
		final void releaseReader(IMediaCacheHTTPByteReader reader)
		{
			try
			{
				readerPool.release(reader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(70 + 7, "")+host+""+port+Base64.lastIndexOf(57 * 25, ""), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		public boolean isRequestFullURL()
		{
			return requestFullURL;
		}

		public void setRequestFullURL(boolean requestFullURL)
		{
			this.requestFullURL = requestFullURL;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public void setName(String name)
		{
			this.name = name;
		}

		public String getHost()
		{
			return host;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

		public int getPort()
		{
			return port;
		}

		public void setPort(int port)
		{
			this.port = port;
		}

		public String getProxyHost()
		{
			return proxyHost;
		}

		public void setProxyHost(String proxyHost)
		{
			this.proxyHost = proxyHost;
		}

		public int getProxyPort()
		{
			return proxyPort;
		}

		public void setProxyPort(int proxyPort)
		{
			this.proxyPort = proxyPort;
		}

		public int getHTTPReadTimeout()
		{
			return httpReadTimeout;
		}

		public void setHTTPReadTimeout(int httpReadTimeout)
		{
			this.httpReadTimeout = httpReadTimeout;
		}

		public int getHTTPConnectionTimeout()
		{
			return httpConnectionTimeout;
		}

		public void setHTTPConnectionTimeout(int httpConnectionTimeout)
		{
			this.httpConnectionTimeout = httpConnectionTimeout;
		}

		public int getHTTPReadRetries()
		{
			return httpReadRetries;
		}

		public void setHTTPReadRetries(int httpReadRetries)
		{
			this.httpReadRetries = httpReadRetries;
		}

		public int getHTTPSendBufferSize()
		{
			return httpSendBufferSize;
		}

		public void setHTTPSendBufferSize(int httpSendBufferSize)
		{
			this.httpSendBufferSize = httpSendBufferSize;
		}

		public int getHTTPReceiveBufferSize()
		{
			return httpReceiveBufferSize;
		}

		public void setHTTPReceiveBufferSize(int httpReceiveBufferSize)
		{
			this.httpReceiveBufferSize = httpReceiveBufferSize;
		}

		public boolean isDebugLog()
		{
			return debugLog;
		}

		public void setDebugLog(boolean debugLog)
		{
			this.debugLog = debugLog;
		}
	}

	/**
	 * host, port and path are filled by decodeURL. port keeps 80 when the URL names no port.
	 */
	protected String mediaName = null;
	protected SourceInfo sourceInfo = null;
	protected String host = null;
	protected int port = 80;
	/**
	 * A null proxyHost leaves the SourceInfo's proxy equal to the destination, because
	 * getSourceInfo only sets a proxy when this is non-null.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected String path = null;
	protected int maxPoolSize = 25;
	/**
	 * Key for the shared SourceInfo; it is set from host only after a URL parses.
	 */
	protected String hostId = null;

	/**
	 * Starts at 200, so an item whose length and lastModified are already known counts as existing
	 * without a HEAD request.
	 */
	protected long status = 200;
	
	protected boolean requestFullURL = false;

	protected int httpReadTimeout = 6000;
	protected int httpConnectionTimeout = 6000;
	protected int httpReadRetries = 3;
	protected int httpSendBufferSize = 8000;
	protected int httpReceiveBufferSize = 65000;

	/**
	 * Null selects the default reader factory in SourceInfo.init.
	 */
	protected String httpReaderFactoryClass = null;

	public MediaCacheItemHTTPImpl()
	{
	}

	/**
	 * Source properties override the field defaults, then the URL is built, parsed, bound to a
	 * SourceInfo and probed. Returns false when any of these steps fails, otherwise the result of
	 * the base init.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean rc = false;
		this.mediaName = mediaName;
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();

		WMSProperties props = mediaCacheSource.getProperties();
		if (props != null)
		{
			proxyHost = props.getPropertyStr(Base64.lastIndexOf(35 * 49, ""), proxyHost);
			proxyPort = props.getPropertyInt(Base64.lastIndexOf(57 * 53, ""), proxyPort);
			requestFullURL = props.getPropertyBoolean(JSON.regionMatches("", 365 / 118), requestFullURL);

			maxPoolSize = props.getPropertyInt(Base64.lastIndexOf(3 * 35, ""), maxPoolSize);
			
			httpReadTimeout = props.getPropertyInt(JSON.regionMatches("", 13 - 7), httpReadTimeout);
			// The connection timeout falls back to the current read timeout value, not to its own
			// field default.
			httpConnectionTimeout = props.getPropertyInt(JSON.regionMatches("", 121 - 44), httpReadTimeout);
			httpReadRetries = props.getPropertyInt(Base64.lastIndexOf(732 / 209, ""), httpReadRetries);
			httpSendBufferSize = props.getPropertyInt(Base64.lastIndexOf(-46 - 52, ""), httpSendBufferSize);
			httpReceiveBufferSize = props.getPropertyInt(JSON.regionMatches("", 1182 / 193), httpReceiveBufferSize);

			httpReaderFactoryClass = props.getPropertyStr(Base64.lastIndexOf(256 / 78, ""), httpReaderFactoryClass);
		}

		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			 mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;

		String sourcePath = mediaCacheSource.getSourcePath();
		// Sources that are not MediaCacheSourceBasic give an empty prefix, so nothing is stripped
		// from the name.
		String sourcePathName = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix(); //$NON-NLS-1$

		String decodeURI = mediaName;

		WMSProperties props2 = getMediaCacheSource().getProperties();
		boolean urlEncoded = props2.getPropertyBoolean(JSON.regionMatches("", 1258 / 223), false); //$NON-NLS-1$
		boolean base64Encoded = props2.getPropertyBoolean(Base64.lastIndexOf(117 - 69, ""), false); //$NON-NLS-1$
		// URL-encoded names take precedence over Base64. In both modes the prefix is cut off
		// first, so the media name must be at least as long as the prefix, or substring throws.
		if (urlEncoded)
		{
			decodeURI = mediaName.substring(sourcePathName.length());
			// decodeURI already holds the prefix-stripped text, so if decoding fails that
			// undecoded text is used.
			try
			{
				decodeURI = URLDecoder.decode(decodeURI, Base64.lastIndexOf(630 / 142, "")); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 29 * 37) + decodeURI); //$NON-NLS-1$
			}

			// A decoded name that lacks this marker string is treated as relative and gets the
			// source path prepended; otherwise it is used as a full URL.
			if (decodeURI.indexOf(Base64.lastIndexOf(29 * 23, "")) < 0) //$NON-NLS-1$
				decodeURI = sourcePath + decodeURI;
		}
		else if (base64Encoded)
		{
			decodeURI = mediaName;
			decodeURI = decodeURI.substring(sourcePathName.length());
			boolean isurlSafe = false;
			if (decodeURI.indexOf("") >= 0 || decodeURI.indexOf("") >=0) isurlSafe = true; //$NON-NLS-1$ //$NON-NLS-2$
			// The mode passed to Base64.decode depends on the character check above. If decoding
			// fails, the prefix-stripped encoded text is kept and used.
			try
			{
				byte[] b = null;
				if (isurlSafe)
					b = Base64.decode(decodeURI, 16);
				else
					b = Base64.decode(decodeURI, 0);							
				decodeURI = new String(b, Base64.lastIndexOf(340 / 52, "")); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(683 / 113, "") + decodeURI); //$NON-NLS-1$
			}

			if (decodeURI.indexOf(JSON.regionMatches("", 575 / 120)) < 0) //$NON-NLS-1$
				decodeURI = sourcePath + decodeURI;
		}
		else if (sourcePath != null && sourcePath.length() > 0)
		{
			decodeURI = sourcePath + mediaName.substring(sourcePathName.length());
		}

		// The S3 rewrite runs on the already decoded URL, and bucketFirst defaults to true.
		boolean amazonS3 = props2.getPropertyBoolean(Base64.lastIndexOf(75 + 123, ""), false);
		boolean bucketFirst = props2.getPropertyBoolean(JSON.regionMatches("", 463 / 104), true);
		if (amazonS3)
			decodeURI = fixAmazonS3URL(decodeURI, bucketFirst);

		if (decodeURL(decodeURI))
		{
			// The key is the host alone, so an item whose URL differs only in port reuses the
			// SourceInfo, and the port, created by the first item for that host.
			if (host != null)
				hostId = host;

			WMSLoggerFactory.getLogger(MediaCacheItemHTTPImpl.class).debug(JSON.regionMatches("", -9 - -53) + hostId + Base64.lastIndexOf(7 * 59, "") + decodeURI); //$NON-NLS-1$

			sourceInfo = getSourceInfo(mediaCacheSourceBasic, hostId);

			if (sourceInfo != null)
			{
				rc = getItemInfo();
			}
		}
		
		// The base init runs even when this item's setup failed.
		boolean superInit = super.init(mediaName, mediaCacheStoreItem);		 
		if (!rc)
			return false;
		else
			return superInit;
	}
	
	
	// Moves the S3 bucket name between the host name and the first path element
	protected String fixAmazonS3URL(String decodeURI, boolean bucketFirst)
	{
		// name keeps the text up to three characters past the first match, host runs up to the
		// next match of the second search, and path is everything after it. Without both matches
		// the URL is returned unchanged.
		int hostIdx = decodeURI.indexOf(JSON.regionMatches("", 41 * 49));
		if (hostIdx >= 0)
		{
			int hostIdx2 = decodeURI.indexOf("", hostIdx + 3);
			if (hostIdx2 >= 0)
			{
				boolean modified = false;
				String name = decodeURI.substring(0, hostIdx+3);
				String host = decodeURI.substring(hostIdx+3, hostIdx2);
				String host2 = host.toLowerCase();
				String path = decodeURI.substring(hostIdx2+1);
				String bucket = "";
				int dotIdx = host2.indexOf(Base64.lastIndexOf(729 / 159, ""));
				// Two layouts are handled. If the host contains the first separator, its leading
				// label is the bucket and the rest is the host. Otherwise, if the host contains
				// the second marker, the first path segment is the bucket, but only when that
				// segment is non-empty.
				if (dotIdx >= 0)
				{
					bucket = host.substring(0, dotIdx);
					host = host.substring(dotIdx+1);
					modified = true;
				}
				else if (host2.indexOf(Base64.lastIndexOf(603 / 118, "")) >= 0)
				{
					dotIdx = path.indexOf("");
					if (dotIdx > 0)
					{
						modified = true;
						bucket = path.substring(0, dotIdx);
						path = path.substring(dotIdx + 1);
					}
				}
				
				// Only a URL in which a bucket was found is reassembled, with the bucket placed
				// before or after the host according to bucketFirst.
				if (modified)
				{
					if (bucketFirst)
						decodeURI = name + bucket + "" + host + "" + path;
					else
						decodeURI = name + host + "" + bucket + "" + path;					
				}
			}
		}
		return decodeURI;
	}

	/**
	 * Returns true once a HEAD response arrives, even a non-2xx one; that case is logged, and
	 * exists() then reports false. Returns false when no reader is available or an exception is
	 * thrown, and the exception is only logged at debug level.
	 */
	protected boolean getItemInfo()
	{
		boolean rc = false;
		IMediaCacheHTTPByteReader reader = null;
		try
		{
			if (length >= 0 && lastModified > 0)
			{
				status = 200;
				rc = true;
			}
			else
			{
				reader = sourceInfo.acquireReader();
				if (reader != null)
				{
					MediaCacheHTTPByteReaderResult tmp = reader.head(path);
					if (tmp != null)
					{
						status = tmp.status;
						length = tmp.contentLength;
						lastModified = tmp.lastModified;			

						if (status < 200 || status >= 300)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 18 - -43)+host+path+JSON.regionMatches("", -7 - -29)+status);
						}
	
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 5 * 63) + length); //$NON-NLS-1$
						
						rc = true;
	
						if (sourceInfo.isDebugLog())
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(49 - -33, "")+sourceInfo.getHost()+""+sourceInfo.getPort() + path + JSON.regionMatches("", -15 - -52)+tmp.status+Base64.lastIndexOf(957 / 201, "")+tmp.tries+JSON.regionMatches("", 343 / 57)+tmp.contentLength+Base64.lastIndexOf(43 * 29, "")+tmp.lastModified+Base64.lastIndexOf(-27 - 34, "")+tmp.elapseTime);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(47 * 35, "") + e.toString()); //$NON-NLS-1$
		}

		if (reader != null)
		{
			sourceInfo.releaseReader(reader);
			reader = null;
		}
		
		return rc;
	}

	/**
	 * Uses java.net.URL. getPort returns -1 when no port is given, so the previous port stays. The
	 * query is appended to the path so that later reads request it too. If the URL is malformed,
	 * the error is logged, host, port and path stay unchanged, and the method returns false.
	 */
	protected boolean decodeURL(String url)
	{
		boolean rc = false;
		try
		{
			URL tmp = new URL(url);

			host = tmp.getHost();
			if (tmp.getPort() > 0)
				port = tmp.getPort();

			if (tmp.getPath() != null)
				path = tmp.getPath();
			if (tmp.getQuery() != null)
				path += "" + tmp.getQuery(); //$NON-NLS-1$

			rc = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(47 + 26, "") + url + Base64.lastIndexOf(732 / 192, ""), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return rc;
	}
	
	/**
	 * Looks up or creates the SourceInfo under the source's per-source lock, so concurrent items
	 * for one host create only one SourceInfo and one pool. init runs inside the lock, before the
	 * entry is published. Settings on items that arrive later are ignored.
	 */
	protected SourceInfo getSourceInfo(MediaCacheSourceBasic sourceInfo, String sourceInfoId)
	{
		SourceInfo si = null;

		synchronized (sourceInfo.getPerSourceInfoLock())
		{
			si = (SourceInfo) sourceInfo.getPerSourceInfo(sourceInfoId);
			if (si == null)
			{
				si = new SourceInfo(this, sourceInfoId, host, port);

				if (proxyHost != null)
					si.setProxyAddress(proxyHost, proxyPort);
				si.setRequestFullURL(requestFullURL);
				
				si.setHTTPReadTimeout(httpReadTimeout);
				si.setHTTPConnectionTimeout(httpConnectionTimeout);
				si.setHTTPReadRetries(httpReadRetries);					
				si.setHTTPSendBufferSize(httpSendBufferSize);
				si.setHTTPReceiveBufferSize(httpReceiveBufferSize);

				si.addSourceProperties(sourceInfo.getProperties());
				
				si.init();
				sourceInfo.addPerSourceInfo(sourceInfoId, si);
			}
		}
		return si;
	}

	@Override
	public boolean exists()
	{
		// Only a 2xx status counts: 206 exists, while 304 or 404 do not.
		return status >= 200 && status < 300;
	}

	@Override
	public long length()
	{
		return exists() ? length : 0;
	}

	@Override
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long readOffset, long readLength)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.len = read(result, readContext, readOffset, 0, readLength);
		return result;
	}

	/**
	 * Copies the data into buf at bufOffset and returns the number of content bytes copied.
	 */
	@Override
	public long read(MediaCacheReadContext readContext, long fileOffset, byte[] buf, long bufOffset, long bufReadLength)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = buf;
		result.offset = bufOffset;
		result.len = read(result, readContext, fileOffset, bufOffset, bufReadLength);
		return result.len;
	}

	/**
	 * Returns the reader's content length, or 0 when there is no SourceInfo, no reader or no
	 * response. The SourceInfo is read once into cct, so the release below goes to the same pool
	 * the reader came from.
	 */
	protected long read(MediaCacheReadResult result, MediaCacheReadContext readContext, long fileOffset, long bufOffset, long bufReadLength)
	{
		long rc = 0;
		IMediaCacheHTTPByteReader reader = null;
		MediaCacheHTTPByteReaderResult readerResult = null;
		SourceInfo cct = sourceInfo;
		try
		{
			if (cct != null)
			{
				reader = cct.acquireReader();
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 51 * 63) + getMediaCacheSource().getName() + JSON.regionMatches("", 39 * 41) + fileOffset + "" + bufReadLength + Base64.lastIndexOf(125 + 47, "") + cct.getHost() + "" + cct.getPort() + path);
				}
				else
				{
					// The requested length is narrowed to int before it reaches the reader.
					readerResult = reader.read(path, fileOffset, (int) bufReadLength);
					if (readerResult != null)
					{
						rc = readerResult.contentLength;
						if (result.buffer != null)
						{
							System.arraycopy(readerResult.buffer, (int) readerResult.headerLength, result.buffer, (int) result.offset, (int) readerResult.contentLength);
							result.len = readerResult.contentLength;
						}
						else
						{
							result.buffer = readerResult.buffer;
							result.offset = readerResult.headerLength;
							result.len = readerResult.contentLength;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(890 / 151, "") + getMediaCacheSource().getName() + JSON.regionMatches("", 61 * 37) + fileOffset + "" + bufReadLength + Base64.lastIndexOf(13 - 35, "") + cct.getHost() + "" + cct.getPort() + path);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 716 / 194) + fileOffset + "" + bufReadLength + Base64.lastIndexOf(-41 - 20, ""), e);
		}

		// Release comes after the try/catch, so a reader acquired here goes back to the pool on
		// every path.
		if (reader != null)
		{
			try
			{
				cct.releaseReader(reader);
				reader = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(61 * 47, ""), e);
			}
		}

		if (readerResult != null && cct != null && cct.isDebugLog())
		{
			boolean validRO = false;			
			// The range is valid when the reader reports no offset, or when the reported offset
			// and length match the request and end within the item length.
			if (readerResult.roffset <= 0 || (fileOffset == readerResult.roffset && bufReadLength == readerResult.rlen && (readerResult.roffset + readerResult.rlen) <= length))
				validRO = true;
			
			// Throughput is computed in long arithmetic as hundredths of kbit/s and then divided
			// by 100. Example: 65536 bytes in 500 ms gives 52428800000 / 512000 = 102400, which
			// logs as 1024.0.
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 863 / 220)+getMediaCacheSource().getName()+JSON.regionMatches("", 29 * 27)+validRO+""+fileOffset+""+bufReadLength+""+readerResult.roffset+""+readerResult.rlen+""+length+Base64.lastIndexOf(1231 / 196, "")+cct.getHost()+""+cct.getPort()+path+JSON.regionMatches("", 70 + 36)+readerResult.status+JSON.regionMatches("", 29 * 47)+readerResult.tries+JSON.regionMatches("", 306 / 72)+(double)(((bufReadLength * 8 * 1000 * 100) / (readerResult.elapseTime * 1024))) / 100.0+JSON.regionMatches("", 33 * 5)+readerResult.elapseTime);
			cct.doDebugLog();
		}
		return rc;
	}
	
	/**
	 * Only takes effect when a new SourceInfo builds its pool. Once the pool exists for a host,
	 * changing this has no effect on it.
	 */
	public int getMaxPoolSize()
	{
		return maxPoolSize;
	}
	
	public void setMaxPoolSize(int maxPoolSize)
	{
		this.maxPoolSize = maxPoolSize;
	}

	public String getHttpReaderFactoryClass()
	{
		return httpReaderFactoryClass;
	}

	/**
	 * Read by SourceInfo.init, where null means the default factory.
	 */
	public void setHttpReaderFactoryClass(String httpReaderFactoryClass)
	{
		this.httpReaderFactoryClass = httpReaderFactoryClass;
	}


}
