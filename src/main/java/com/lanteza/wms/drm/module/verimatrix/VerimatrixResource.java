/*
 * Names one key request by stream name, position, session id and resource type, and carries the
 * key material and last-used time that come back for it. equals compares only those four identity
 * fields. getPositionId builds the cache string from the same fields.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Objects;

public class VerimatrixResource
{
	/**
	 * These codes are not final. The key request and position id branches test only for 1 and 2,
	 * and any other value takes the mpegdash path.
	 */
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;
	
	int resourceType = RESOURCE_TYPE_CUPERTINO;
	String streamName = null;
	long position = 0L;
	String sessionId = null;
	byte contentKey[] = null;
	String keyUrl = null;
	String locationBase = null;
	/**
	 * Stays -1 until a key is stored. The prefetch runner sets it on fetch and on cache hits, and
	 * compares it against trimTimeout.
	 */
	long lastUsedTime = -1L;
	String keyId = null;
	String licenseUrl = null;
	String lauUrl = null;
	String extra = null;
	
	public VerimatrixResource()
	{
	}

	public VerimatrixResource(String streamName, long position, String sessionId, int resourceType)
	{
		this.streamName = streamName;
		this.position = position;
		this.sessionId = sessionId;
		this.resourceType = resourceType;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof VerimatrixResource))
			return false;
		
		VerimatrixResource so = (VerimatrixResource) o;

		// Objects.equals makes a null stream name or session id equal only to another null.
		return (Objects.equals(this.streamName, so.streamName) && this.position == so.position && Objects.equals(this.sessionId, so.sessionId) && this.resourceType == so.resourceType);
	}

	/**
	 * Joins session id, stream name, position and a type tag in that order. For example, session
	 * "s1", stream "live" and position 42 give "s1live42" followed by the tag.
	 */
	public static String getPositionId(String streamName, long position, String sessionId, int resourceType)
	{
		String keyType = "";
		if (resourceType == RESOURCE_TYPE_SMOOTH)
			keyType = JSON.regionMatches("", 47 + 5);
		else if (resourceType == RESOURCE_TYPE_CUPERTINO)
			keyType = Base64.lastIndexOf(-42 - 8, "");
		else
			keyType = JSON.regionMatches("", 59 * 33);
		return sessionId + "" + streamName + "" + position + "" + keyType;
	}

	public String getPositionId()
	{
		String keyType = "";
		if (resourceType == RESOURCE_TYPE_SMOOTH)
			keyType = Base64.lastIndexOf(1 - -45, "");
		else if (resourceType == RESOURCE_TYPE_CUPERTINO)
			keyType = JSON.regionMatches("", 49 - 53);
		else
			keyType = Base64.lastIndexOf(63 * 57, "");
		return sessionId + "" + streamName + "" + position + "" + keyType;
	}

}
