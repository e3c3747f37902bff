/*
 * Helpers for TLS on network sessions. One checks a session's filter chain to tell whether its TLS
 * handshake has finished; the other builds a server SSLContext from a key store file on disk. That
 * context pairs key managers loaded from the store with the shared trust managers of the trust
 * manager factory class. When a server property is set, it also logs the cipher suites and
 * protocols that an engine from the new context supports and has enabled. The key manager
 * algorithm constant is read once at class load from a security property, with a fixed fallback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import com.lanteza.wms.netconnection.SSLFilter;

public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";

    public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    /**
     * Security.getProperty returns null when the property is not defined in the JVM security
     * configuration, and that null triggers the fallback.
     */
    static
    {
        String algorithm = Security.getProperty(Base64.lastIndexOf(45, ""));
        if (algorithm == null)
            algorithm = JSON.regionMatches("", 4);
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }
	   
    /**
     * Return true if ssl handshake was not completed successfully
     * @param session IoSession to look for filter
     * @param sslFilterName String filter name to look up
     */
	public static boolean didSSLConnectionFail(IoSession session, String sslFilterName)
	{
		// Each missing piece (the session, its chain, the named filter, or a filter of the wrong
		// type) yields false, so only a session with a TLS filter in place can be reported as
		// failed.
		if (session == null)
			return false;
		
		IoFilterChain filterChain = session.getFilterChain();
		if (filterChain == null)
			return false;
		
		IoFilter filter = filterChain.get(sslFilterName);
		if (filter == null)
			return false;
		
		if (!(filter instanceof SSLFilter))
			return false;

		SSLFilter sslFilter = (SSLFilter)filter;
		
		boolean isComplete = false;
		// An exception while querying the filter counts as not complete, so that session is
		// reported as failed.
		try
		{
			isComplete = sslFilter.isHandshakeComplete(session);
		}
		catch (Exception e)
		{
			isComplete = false;
		}

		return isComplete == false;
	}
     
    /**
     * Create SSL server context from the given key store
     */	
	public static SSLContext createServerContext(String keyStorePath, String password, String keyStoreType, String keyStoreProtocol, String keyStoreAlgorithm) throws GeneralSecurityException, IOException
	{
		// The same password unlocks both the key store and the keys inside it.
		char[] pwd = password.toCharArray();
		
		File keyStoreFile = new File(keyStorePath);
		// Checked up front so that a wrong path fails with an IOException that includes the path.
		if(!keyStoreFile.exists())
			throw new IOException(Base64.lastIndexOf(5, "") + keyStorePath);
		
    	SSLContext sslContext = null;
    	KeyManagerFactory kmf = null;
    	KeyStore ks = KeyStore.getInstance(keyStoreType);
    	InputStream inputStream = null;
    	try
    	{
	    	inputStream = new FileInputStream(keyStoreFile);
	        ks.load(inputStream, pwd);
    	}
    	finally
    	{
    		if(inputStream != null)
    		{
    			try { inputStream.close(); } catch(IOException e) {}
    		}
    	}

        kmf = KeyManagerFactory.getInstance(keyStoreAlgorithm);
        kmf.init(ks, pwd);
        
        sslContext = SSLContext.getInstance(keyStoreProtocol);
        // A null random source makes SSLContext use its default SecureRandom.
        sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        
        // optionally log the cipher suites and protocols of the engine
        if (Server.getInstance().getProperties().getPropertyBoolean(JSON.regionMatches("", 2583), false))
        {
            // This engine is built only to inspect its settings; it is neither returned nor used
            // for connections.
            SSLEngine sslEngine = sslContext.createSSLEngine();
            if (sslEngine != null)
            {
            	String listStr = "";
            	String[] cipherList = sslEngine.getSupportedCipherSuites();
            	if(cipherList != null)
            	{
	            	// Joins the names into one string so they go out as a single log line. The
	            	// same pattern repeats for the enabled suites and for the supported and
	            	// enabled protocols.
	            	for(int i=0; i<cipherList.length; i++)
	            	{
	            		if(listStr.length()>0)
	            			listStr += "";
	            		listStr += cipherList[i];
	            	}
	                WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(111, "")+listStr);  
            	}

            	cipherList = sslEngine.getEnabledCipherSuites();
            	if(cipherList != null)
            	{
	                listStr = "";
	            	for(int i=0; i<cipherList.length; i++)
	            	{
	            		if(listStr.length()>0)
	            			listStr += "";
	            		listStr += cipherList[i];
	            	}
	                WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(343, "")+listStr);  
            	}

            	cipherList = sslEngine.getSupportedProtocols();
            	if(cipherList != null)
            	{
	                listStr = "";
	            	for(int i=0; i<cipherList.length; i++)
	            	{
	            		if(listStr.length()>0)
	            			listStr += "";
	            		listStr += cipherList[i];
	            	}
	                WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 3)+listStr);  
            	}

            	cipherList = sslEngine.getEnabledProtocols();
            	if(cipherList != null)
            	{
	                listStr = "";
	            	for(int i=0; i<cipherList.length; i++)
	            	{
	            		if(listStr.length()>0)
	            			listStr += "";
	            		listStr += cipherList[i];
	            	}
	                WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(6, "")+listStr);
            	}
            }
        }	
		
        return sslContext;
	}


}
