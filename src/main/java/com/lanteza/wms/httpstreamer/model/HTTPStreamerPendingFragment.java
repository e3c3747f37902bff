/*
 * MP4 media packets of one fragment being built, with byte size, start time (-1 at first) and
 * duration.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

public class HTTPStreamerPendingFragment
{
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public int size = 0;
	public long startTime = -1;
	public long duration = 0;
}
