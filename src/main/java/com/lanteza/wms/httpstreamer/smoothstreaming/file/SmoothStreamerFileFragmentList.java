package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

// Fragment data read from a file for one Smooth Streaming fragment request.
public class SmoothStreamerFileFragmentList
{
	/**
	 * When fillSuccessful is false the list is partial, and the adapter may answer with a
	 * configured error code instead.
	 */
	public PacketFragmentList fragmentList = null;
	public boolean fillSuccessful = true;
}
