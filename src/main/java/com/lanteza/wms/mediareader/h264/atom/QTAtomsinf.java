/*
 * Atom carrying the PlayReady track info attached to it, null until set; QTAtomstbl reads it
 * through its own getter.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

public class QTAtomsinf extends QTAtom
{
	private PlayReadyTrackInfo playReadyTrackInfo = null;

	public QTAtomsinf(QTAtom other)
	{
		super(other);
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return playReadyTrackInfo;
	}

	public void setPlayReadyTrackInfo(PlayReadyTrackInfo playReadyTrackInfo)
	{
		this.playReadyTrackInfo = playReadyTrackInfo;
	}
}
