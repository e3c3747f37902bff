/*
 * Result of an operation, written by XStream as WMSResponse: a success flag that starts out true,
 * an optional message and any data object. The public fields and the accessors reach the same
 * values.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("WMSResponse")
public class WMSResponse
{
	public boolean success = true;
	public String message = null;
	public Object data = null;

	public WMSResponse()
	{
	}

	public boolean isSuccess()
	{
		return this.success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return this.message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public Object getData()
	{
		return this.data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}
}
