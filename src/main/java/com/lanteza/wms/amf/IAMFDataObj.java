package com.lanteza.wms.amf;

/**
 * Keyed AMF container (object and mixed array).
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	/**
	 * AMFDataObj stores an AMF null for a null value.
	 */
	public void put(String key, AMFData data);

	public void put(String key, String data);

	public AMFData remove(String key);

	public boolean containsKey(String key);
}
