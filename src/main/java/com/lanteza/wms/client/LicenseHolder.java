package com.lanteza.wms.client;

/**
 * State of one counted session: taken once (accepted or rejected) and released once.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;
	private boolean released = false;

	public LicenseHolder()
	{
	}

	/**
	 * Takes the holder for a counter; only the first call succeeds.
	 * @param accepted true when the session is counted as current
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab fails, so one session is never counted twice.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * @return [0] a release took place, [1] the session was counted as current
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[2];
		// Releases only once and only after a grab; in any other case both result flags stay
		// false.
		if (grabbed && !released)
		{
			released = true;
			ret[0] = true;
			ret[1] = accepted;
		}
		return ret;
	}

	public synchronized boolean isValid()
	{
		// A holder that was rejected or already released is never valid.
		return grabbed && accepted && !released;
	}

	public synchronized boolean isGrabbed()
	{
		return grabbed;
	}

	public synchronized boolean isReleased()
	{
		return released;
	}
}
