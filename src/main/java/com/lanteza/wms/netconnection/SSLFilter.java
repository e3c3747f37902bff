package com.lanteza.wms.netconnection;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoSession;

/**
 * MINA's SSL filter with a check whether a session's handshake has completed.
 */
public class SSLFilter extends org.apache.mina.filter.SSLFilter
{
	public SSLFilter(SSLContext sslContext)
	{
		super(sslContext);
	}

	/**
	 * The handshake is complete once the filter has stored the SSL session on the IoSession.
	 */
	public boolean isHandshakeComplete(IoSession session)
	{
		return getSSLSession(session) != null;
	}
}
