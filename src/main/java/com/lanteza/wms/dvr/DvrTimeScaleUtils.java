package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to DVR time.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	/**
	 * Returns the request itself when it is already in DVR time (or cannot be converted), else a converted copy.
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null)
			return request;
		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		// A null time scale is treated as DVR time and left unconverted.
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest ret = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		long start = request.getPlaylistStart();
		// A negative (unset) start is copied as is. Only a set start is converted.
		if (start >= 0)
		{
			long dvrStart = timeMap.toDvr(start, timeScale);
			// Converted values below zero are clamped to 0.
			ret.setPlaylistStart(dvrStart < 0 ? 0 : dvrStart);
		}
		else
			ret.setPlaylistStart(start);

		// Without a set end, the copy keeps the default -1 and stays a live request.
		if (request.hasSpecifiedEnd())
		{
			long dvrEnd = timeMap.toDvr(request.getPlaylistEnd(), timeScale);
			// A clamped 0 still counts as a set end, so a fixed request never turns live here.
			ret.setPlaylistEnd(dvrEnd < 0 ? 0 : dvrEnd);
		}
		return ret;
	}
}
