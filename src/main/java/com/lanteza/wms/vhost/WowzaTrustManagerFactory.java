/*
 * Builds the default-algorithm trust managers once, when the class loads. Initializing with a null
 * KeyStore makes the factory use the JVM's default trust store.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers for the server's SSL contexts: those of the JVM's default trust store.
 */
public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("Default trust managers could not be created", e);
		}
		// After a logged failure, the public array stays null.
		return null;
	}
}
