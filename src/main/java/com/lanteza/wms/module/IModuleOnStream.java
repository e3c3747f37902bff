/*
 * Hooks handed a media stream on creation and on destruction.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

public interface IModuleOnStream
{
	public void onStreamCreate(IMediaStream stream);
	public void onStreamDestroy(IMediaStream stream);
}
