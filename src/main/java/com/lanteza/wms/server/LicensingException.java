package com.lanteza.wms.server;

/**
 * Thrown when a feature is used without the licence for it.
 */
public class LicensingException extends Exception
{
	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public LicensingException()
	{
		super();
	}

	public LicensingException(String message)
	{
		super(message);
	}

	public LicensingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
