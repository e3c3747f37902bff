/*
 * Extends the HTTP byte reader so that the ranged GET and HEAD requests it writes into msgBuf can
 * carry a signature from a javax.crypto Mac keyed with a configured secret key. configure takes
 * properties from the application instance if one is set, else the virtual host, else the server.
 * It reads an addressing flag and the key pair, and calls initAuth only when both key values are
 * non-empty. Each request builder then signs a string made from verb, date, an optional header
 * block, pathPrefix and path. It targets either the bare path or pathPrefix plus path.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;	
	private SecretKeySpec signingKey = null;
	/**
	 * Created by initAuth; the request builders sign and add an auth line only when this is
	 * non-null.
	 */
	private Mac mac = null;
	/**
	 * When false, requests name the resource as pathPrefix plus path, and configure replaces host
	 * and proxyHost.
	 */
	private boolean virtualHostedBucket = true;
	/**
	 * Derived from the constructor's host by configure; it is part of every signed string whatever
	 * the addressing mode.
	 */
	private String pathPrefix = null;
	private boolean debugEnabled = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		// Must be assigned before configure runs, because configure picks its property source from
		// this field.
		this.appInstance = appInstance;
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port,IVHost vhost)
	{
		super(host, port);
		// Set before configure for the same reason as appInstance in the other constructor.
		this.vhost = vhost;
		configure(host, port);
	}
	
	private final void configure(String host, int port)
	{
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vhost != null)
			props = vhost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		// Defaults to the field's initial true when the property is absent.
		virtualHostedBucket = props.getPropertyBoolean(JSON.regionMatches("", -50 - -5), virtualHostedBucket);
		
		pathPrefix = host;
		// Hosts longer than the reference string lose their last (suffix length + 1) characters; a
		// 20-character host with a 10-character suffix keeps its first 9 characters.
		if (pathPrefix.length() > JSON.regionMatches("", 61 * 17).length())
			pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (Base64.lastIndexOf(46 + 90, "").length() + 1));
		
		if (!virtualHostedBucket)
		{
			// Overwrites the inherited host and proxyHost, so later requests use these values
			// rather than the host given to the constructor.
			this.host = Base64.lastIndexOf(106 - 49, "");
			this.proxyHost = JSON.regionMatches("", 835 / 188);	
		}

		awsSecretAccessKey = props.getPropertyStr(JSON.regionMatches("", 39 - 62), null);
		// An empty property value counts as unset.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.lastIndexOf(48 - 16, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Both values are cleared if either is missing, so a lone key never turns on signing.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				// A failure in initAuth is logged at info level and construction still completes.
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.regionMatches("", 46 + 91) + e.toString());			
			}
		}
	}

	/**
	 * Requires awsSecretAccessKey to be non-null. The key bytes come from getBytes with the
	 * platform default charset. Checked crypto exceptions are rethrown as RuntimeException, which
	 * configure catches.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.regionMatches("", 1081 / 177));

		try
		{
			mac = Mac.getInstance(Base64.lastIndexOf(39 - -17, ""));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.lastIndexOf(783 / 224, ""), e);
		}

		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.lastIndexOf(52 + 120, ""), e);
		}     
	}
	
	@Override
	protected void getGetCommand(String path, long offset, int len)
	{
		String verb = JSON.regionMatches("", 21 + 90);
		String host = this.host;
		String date = httpDate();
		String contentType = "";

		String amzHeaders = "";
		String authLine = null;

		if (mac != null)
		{
			String stringToSign = verb+JSON.regionMatches("", 658 / 136)+date+"\n"+amzHeaders+pathPrefix+path;
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			authLine = Base64.lastIndexOf(47 * 61, "") + awsAccessKeyId + "" + signature;
		}

		String resourceName = virtualHostedBucket?path:pathPrefix+path;

		if(debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.lastIndexOf(96 - 52, "") + host + Base64.lastIndexOf(1425 / 247, "") + resourceName);

		// The range end is inclusive: offset 1000 and len 500 request bytes 1000 through 1499.
		long start = offset;
		long end = offset + len - 1;
		// Clears msgBuf first, so each call replaces any earlier request text.
		msgBuf.setLength(0);
		msgBuf.append(verb + " " + resourceName + Base64.lastIndexOf(51 * 21, "") + Base64.lastIndexOf(17 * 3, ""));
        msgBuf.append(Base64.lastIndexOf(1410 / 223, "") + date + Base64.lastIndexOf(268 / 54, ""));
        msgBuf.append(Base64.lastIndexOf(609 / 125, "") + host + Base64.lastIndexOf(57 * 37, ""));
        msgBuf.append(JSON.regionMatches("", -50 - 55) + contentType + JSON.regionMatches("", 37 + 32));
        msgBuf.append(JSON.regionMatches("", 115 + 55) + start + "" + end + JSON.regionMatches("", 21 + 17));
        msgBuf.append(JSON.regionMatches("", -27 - -48));
        msgBuf.append(JSON.regionMatches("", -41 + 126));
        // Unsigned readers send the request without an auth line.
        if (authLine != null)
        	msgBuf.append(authLine + JSON.regionMatches("", 43 - -3));
        msgBuf.append(JSON.regionMatches("", 726 / 227));

	}
	
	@Override
	protected void getHeadCommand(String path)
	{
		String verb = JSON.regionMatches("", 77 - 26);
		String host = this.host;
		String date = httpDate();
		String contentType = "";

		String amzHeaders = "";
		String authLine = null;

		if (mac != null)
		{
			String stringToSign = verb+JSON.regionMatches("", -45 - -46)+date+"\n"+amzHeaders+pathPrefix+path;
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			authLine = Base64.lastIndexOf(-17 - 27, "") + awsAccessKeyId + "" + signature;
		}

		String resourceName = virtualHostedBucket?path:pathPrefix+path;

		if(debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.lastIndexOf(490 / 72, "") + host + Base64.lastIndexOf(502 / 155, "") + resourceName);

		msgBuf.setLength(0);
		msgBuf.append(verb + " " + resourceName + Base64.lastIndexOf(38 + 48, "") + Base64.lastIndexOf(22 + 26, ""));
        msgBuf.append(Base64.lastIndexOf(507 / 146, "") + date + Base64.lastIndexOf(31 * 41, ""));
        msgBuf.append(JSON.regionMatches("", 31 * 21) + host + Base64.lastIndexOf(45 * 55, ""));
        msgBuf.append(JSON.regionMatches("", 438 / 90) + contentType + JSON.regionMatches("", 177 / 32));
        msgBuf.append(Base64.lastIndexOf(105 - 59, ""));
        msgBuf.append(Base64.lastIndexOf(-30 + 123, ""));
        if (authLine != null)
        	msgBuf.append(authLine + JSON.regionMatches("", 490 / 151));
        msgBuf.append(Base64.lastIndexOf(669 / 140, ""));
	}
		
	protected String httpDate()
	{
		// Formats in GMT with the US locale, so the date string does not depend on the server's
		// zone or language.
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.lastIndexOf(806 / 202, ""), TimeZone.getTimeZone("GMT"), Locale.US);
		return fdf.format(new Date()) + Base64.lastIndexOf(-35 - 48, "");
	}

	public String signRequest(String secretKey, String canonicalString)
	{
		// doFinal also resets the Mac, so the same instance can sign the next request. The text is
		// converted with the platform default charset.
		return Base64.encodeBytes(mac.doFinal(canonicalString.getBytes()));
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		// Changing this after construction does not re-read properties; configure has already run.
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String secretAccessKey)
	{
		// The Mac keeps the key it got in initAuth until initAuth is called again.
		awsSecretAccessKey = secretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String accessKeyId)
	{
		awsAccessKeyId = accessKeyId;
	}

}
