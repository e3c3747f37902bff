/*
 * Holds the result of a write step: it starts as a success with no exception, and a caller marks
 * it failed and attaches what was caught.
 */
package com.lanteza.wms.mediawriter;

public class MediaWriterStatus
{
	private boolean success = true;
	private Exception exception = null;

	public MediaWriterStatus()
	{
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
