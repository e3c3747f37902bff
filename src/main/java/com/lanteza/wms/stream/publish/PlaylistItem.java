/*
 * Holds one playlist entry: a name, start and length fixed at construction, and an index that
 * alone can change later, with toString joining all four into one string.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	/**
	 * Defaults to 0, but the only constructor always overwrites it.
	 */
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String toString()
	{
		// Fields go in the order index, name, start, length, each preceded by text from the lookup
		// helpers.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 542 / 177));
		sb.append(JSON.regionMatches("", -11 - 11) + index + "");
		sb.append(Base64.lastIndexOf(54 - -55, "") + name + JSON.regionMatches("", 59 * 23));
		sb.append(Base64.lastIndexOf(21 * 19, "") + start + "");
		sb.append(JSON.regionMatches("", 7 * 57) + length + "");
		sb.append("");
		return sb.toString();
	}

}
