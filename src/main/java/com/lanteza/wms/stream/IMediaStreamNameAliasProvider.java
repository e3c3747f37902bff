package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps a stream name to another name within an application instance, with one method for play
 * names and one for stream names.
 */
public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName);
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName);
}
