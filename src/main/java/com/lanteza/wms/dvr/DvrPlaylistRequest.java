package com.lanteza.wms.dvr;

/**
 * The playlist range requested by a player, in the given time scale. An unset end (-1) means a live (open ended) request.
 */
public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	/**
	 * -1 marks an unset start. DvrTimeScaleUtils copies a negative start through unchanged instead
	 * of converting it.
	 */
	private long playlistStart = -1;
	private long playlistEnd = -1;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public boolean hasSpecifiedEnd()
	{
		// Any end of 0 or more counts as set, so an end of 0 makes a fixed request, not a live
		// one.
		return playlistEnd > -1;
	}

	public boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public String toString()
	{
		return "DvrPlaylistRequest[" + timeScale + " start:" + playlistStart + " end:" + playlistEnd + "]";
	}
}
