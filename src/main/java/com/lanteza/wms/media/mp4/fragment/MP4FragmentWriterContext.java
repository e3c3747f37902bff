/*
 * Last-in, first-out stack of start offsets for nested writes; popStartLoc on an empty stack
 * returns 0 rather than throwing.
 */
package com.lanteza.wms.media.mp4.fragment;

import java.util.Stack;

public class MP4FragmentWriterContext
{
	private Stack<Integer> startLocs = new Stack<Integer>();

	public MP4FragmentWriterContext()
	{
	}

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(Integer.valueOf(startLoc));
	}

	public int popStartLoc()
	{
		if (startLocs.isEmpty())
			return 0;
		return startLocs.pop().intValue();
	}
}
