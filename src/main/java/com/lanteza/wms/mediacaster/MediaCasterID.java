/*
 * Hands out sequential int ids under the instance lock.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int startID)
	{
		this.mediaCasterID = startID;
	}

	public synchronized int incMediaCasterID()
	{
		int id = mediaCasterID;
		mediaCasterID++;
		// Past Integer.MAX_VALUE the counter wraps to 0, not negative.
		if (mediaCasterID < 0)
			mediaCasterID = 0;
		return id;
	}

	public synchronized int getMediaCasterID()
	{
		return mediaCasterID;
	}
}
