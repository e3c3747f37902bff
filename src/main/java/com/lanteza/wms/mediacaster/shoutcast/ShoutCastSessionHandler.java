/*
 * Builds a text request header when a MINA session opens and writes it to the remote peer. The
 * setters have to be called before the session opens, because sessionOpened reads path, authority
 * and icyMetadata once to assemble the header. The header joins fixed text pieces with the path
 * and the peer's IP address. It adds a Base64-encoded authority piece only when authority is set,
 * and one more piece when icyMetadata is true.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * The empty default keeps the concatenation from inserting the text "null" when no path has
	 * been set.
	 */
	protected String path = "";
	/**
	 * Null means the header carries no credential piece and the raw header bytes may be dumped to
	 * the debug log.
	 */
	protected String authority = null;
	protected boolean icyMetadata = true;
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver) 
	{
		super(mediaCaster, dataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public void setAuthority(String authority)
	{
		this.authority = authority;
	}
	
	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		
		// This fallback text stays in the header when the remote address is not an
		// InetSocketAddress.
		String remoteIP = Base64.lastIndexOf(48 + 42, "");
		SocketAddress socketAddr = session.getRemoteAddress();
		if (socketAddr instanceof InetSocketAddress)
			remoteIP = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();
		
		String reqHeader = Base64.lastIndexOf(688 / 131, "") + 
		path + 
		Base64.lastIndexOf(53 * 49, "") + 
		JSON.regionMatches("", -27 - -31) + 
		remoteIP +
		Base64.lastIndexOf(-21 - -53, "");  
		
		if (authority != null)
		{
			reqHeader += Base64.lastIndexOf(1041 / 249, "") + 
					 Base64.encodeBytes(authority.getBytes(), 8) +
					 JSON.regionMatches("", 73 - 71);
		}
		
		reqHeader += JSON.regionMatches("", 9 * 37);
		reqHeader +=  Base64.lastIndexOf(33 * 27, "");

		if (icyMetadata)
			reqHeader +=  JSON.regionMatches("", 107 - 51); 
		
		reqHeader +=  Base64.lastIndexOf(-88 + 121, ""); 
		reqHeader += JSON.regionMatches("", 29 * 11);
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf(41 * 43, ""));
		ByteBuffer buf = ByteBuffer.wrap(reqHeader.getBytes());
		// The bytes are copied only for the debug dump. get consumes buf, which is why the write
		// below wraps a fresh buffer instead of reusing buf.
		byte[] dst = new byte[buf.remaining()];
		buf.get(dst);
		// the header carries encoded credentials when an authority is set
		if (authority == null)
			WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(dst));
		
		// The idle limit covers both read and write inactivity and is taken from the caster
		// definition's connection timeout.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE,  mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(reqHeader.getBytes()));	
	}
}
