/*
 * Extends IEncryptionInfo with one more accessor, which returns a PlayReadyKeyInfo object.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfoPlayReady extends IEncryptionInfo
{
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
