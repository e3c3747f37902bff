/*
 * Holds the parts a stream name is split into; all start null.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String resolvedName = null;
	public String streamExt = null;
	public String repeaterName = null;
}
