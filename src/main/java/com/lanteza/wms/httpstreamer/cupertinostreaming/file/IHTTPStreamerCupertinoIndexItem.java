/*
 * Declares a segment of a VOD index: its index, start and stop timecodes and its encryption info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();
	public void setIndex(int index);
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	public long getStopTimecode();
	public void setStopTimecode(long stopTimecode);
	public CupertinoEncInfo getEncInfo();
	public void setEncInfo(CupertinoEncInfo encInfo);
}
