/*
 * Carries the response code and message for a request.
 */
package com.lanteza.wms.rtp.model;

/**
 * Result of an RTSP/SIP request: the response code and message to send back
 */
public class RTPRequestStatus
{
	public static final int RESPONSECODE_OK = 200;

	/**
	 * Starts as 200, so a default instance counts as good.
	 */
	private int responseCode = RESPONSECODE_OK;
	private String responseMessage = null;

	public RTPRequestStatus()
	{
	}

	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	/**
	 * True for any 2xx code; 204 is good, while 302 and 404 are not.
	 */
	public boolean isGood()
	{
		return responseCode >= 200 && responseCode < 300;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
}
