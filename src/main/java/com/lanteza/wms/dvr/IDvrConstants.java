/*
 * Time scales of a DvrPlaylistRequest; DvrTimeScaleUtils converts PACKET_TIME and UTC_TIME
 * requests to DVR_TIME.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		PACKET_TIME, DVR_TIME, UTC_TIME
	}
}
