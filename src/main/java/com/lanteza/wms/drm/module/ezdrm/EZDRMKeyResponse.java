package com.lanteza.wms.drm.module.ezdrm;

// Values returned by the EZDRM key service for one key request.
public class EZDRMKeyResponse
{
	/**
	 * A field is null when the response had no element with that tag.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
