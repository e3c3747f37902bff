package com.lanteza.util;

/**
 * Table of big endian int fields held in memory: the data is given with setData().
 */
public class FastIntDirect extends FastIntBuffer
{
	/**
	 * Does nothing, so the table keeps reading the array given to setData.
	 */
	public void allocateBuffer()
	{
	}
}
