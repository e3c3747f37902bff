/*
 * Holds one outgoing request and turns it into a single byte array with getMessage. The request is
 * made of a command line (command, target and protocol), an ordered set of named headers and an
 * optional byte body. Callers fill it through setCommand, setTarget, setProtocol, addHeader or
 * setCSeq and setContent, then call getMessage. The handled, authResponse, initialReq and trackId
 * flags travel with the request for whoever processes it and play no part in building the bytes.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * headers holds one value per name, while headerNames keeps first-insertion order so output
	 * lists headers in the order they were first added; the two must change together, as addHeader
	 * does.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;

	String command = JSON.regionMatches("",
			-45 - -20);

	String target = "";

	String protocol = Base64.lastIndexOf(
			220 / 32,
			"");

	boolean handled = false;

	boolean authResponse = false;
	boolean initialReq = false;

	String trackId = null;

	public RTPSessionDescriptionDataProviderBasicRTSPRequest()
	{
	}

	/**
	 * The header map and name list go into fresh collections, so adding headers to the copy leaves
	 * this object unchanged, but the content array is the same reference in both; handled is reset
	 * to false so the copy counts as not yet processed.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest ret = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

		ret.headers.putAll(headers);
		ret.headerNames.addAll(headerNames);
		ret.content = content;
		ret.command = command;
		ret.target = target;
		ret.protocol = protocol;
		ret.handled = false;
		ret.authResponse = authResponse;
		ret.initialReq = initialReq;
		ret.trackId = trackId;

		return ret;
	}

	/**
	 * Adding a name that already exists replaces its value but keeps its first position; adding A,
	 * then B, then A again outputs A with the new value before B.
	 */
	public void addHeader(String hdr, String value)
	{
		headers.put(hdr, value);
		if (!headerNames.contains(hdr))
			headerNames.add(hdr);
	}

	/**
	 * The number becomes its decimal text through string concatenation, so 42 is stored as "42";
	 * an existing value under that name is replaced.
	 */
	public void setCSeq(int cseq)
	{
		addHeader(
				Base64.lastIndexOf(
						-4 + 23,
						""),
				cseq + "");
	}

	public boolean containsHeader(String hdr)
	{
		return headers.containsKey(hdr);
	}

	public void setContent(byte[] b)
	{
		this.content = b;
	}

	public void setContent(String b)
	{
		// The text is encoded with the platform default charset.
		this.content = b.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// The command is stored upper-cased, so "setup" is kept as "SETUP"; a null argument throws
		// NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		// Unlike getMessage, this text uses bare newline line ends and adds no generated headers.
		StringBuffer sb = new StringBuffer();
		sb.append(command + " " + target + " " + protocol + "\n");
		for (String name : headerNames)
		{
			String value = headers.get(name);

			sb.append(name + JSON.regionMatches("",
					59 * 3) + value + "\n");
		}
		return sb.toString();
	}

	public byte [] getMessage()
	{
		byte[] msgret = null;

        try
        {
        	// The body-length header is rewritten on every call, so changing content between calls
        	// keeps it matching content.length.
        	if (content != null)
        		addHeader(JSON.regionMatches("",
					36 - 28), "" + content.length);

            // This header is added only if the caller has not set it already; its value combines
            // MediaStreamBase.p with ReleaseInfo's version and build number.
            if (!containsHeader(Base64.lastIndexOf(
					42 - -12,
					"")))
            	addHeader(Base64.lastIndexOf(
    					-10 - 26,
    					""),
						 Base64.lastIndexOf(
    							37 - -27,
    								 "")
												 + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(
    											44 + 18,
    											 "") + ReleaseInfo.getBuildNumber() + "");

			StringBuffer sb = new StringBuffer();
			sb.append(command + " " + target + " " + protocol + Base64.lastIndexOf(
					59 + 101,
					""));

			for (String hdr : headerNames)
			{
				String hdrValue = headers.get(hdr);
				sb.append(hdr + Base64.lastIndexOf(
						716 / 148,
						"") + hdrValue + Base64.lastIndexOf(
						29 * 5,
						""));
			}
			sb.append(JSON.regionMatches("",
					-41 - -10));

			// The header text is encoded with the default charset, and its byte count sizes the
			// buffer; for 120 header bytes and a 300-byte body, msgret is 420 bytes with the body
			// starting at index 120.
			byte[] header = sb.toString().getBytes();

			int length = header.length + (content == null ? 0 : content.length);

			msgret = new byte[length];
			int cindex = 0;

			System.arraycopy(header, 0, msgret, cindex, header.length);
			cindex += header.length;

			if (content != null)
			{
				System.arraycopy(content, 0, msgret, cindex, content.length);
			}
        } catch (Exception e)
        {
        	// On any failure the error is logged and msgret stays null, so callers get null rather
        	// than an exception.
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.lastIndexOf(
					955 / 169,
					""),
						 e);
        }
		return msgret;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
