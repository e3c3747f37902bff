package com.lanteza.util;

/**
 * Table of big endian long fields held in memory: the data is given with setData().
 */
public class FastLongDirect extends FastLongBuffer
{
	/**
	 * Does nothing, so the table keeps reading the array given to setData.
	 */
	public void allocateBuffer()
	{
	}
}
