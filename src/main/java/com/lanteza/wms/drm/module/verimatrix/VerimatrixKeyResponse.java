package com.lanteza.wms.drm.module.verimatrix;

// Result of a request to the Verimatrix key server: HTTP status, key and key locations.
public class VerimatrixKeyResponse
{
	/**
	 * -1 until a status is set, so isGoodKey() stays false for a response that never received one.
	 */
	public int code = -1;
	public byte[] key = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;
	public String location = null;
	public String locationBase = null;

	// the server answered with success and a key came with it
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null;
	}
}
