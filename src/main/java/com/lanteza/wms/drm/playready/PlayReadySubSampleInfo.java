package com.lanteza.wms.drm.playready;

// One sub-sample entry of PlayReady sample encryption: clear bytes followed by encrypted bytes.
public class PlayReadySubSampleInfo
{
	/**
	 * Written as 2 bytes by PlayReadySampleData, so kept within 0..65535.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
