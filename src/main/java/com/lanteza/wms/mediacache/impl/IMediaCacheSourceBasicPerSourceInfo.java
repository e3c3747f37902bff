package com.lanteza.wms.mediacache.impl;

/**
 * Information kept by a basic cache source for each origin it reads from.
 */
public interface IMediaCacheSourceBasicPerSourceInfo
{
	/**
	 * The name this per origin entry is kept under.
	 */
	public String getName();

	public void setName(String name);
}
