/*
 * Channel manifest that also exposes its time-map records, tests whether a time in a given time
 * scale is covered, and maps such a time to a DVR time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
