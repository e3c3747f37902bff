/*
 * Marker interface with no methods, implemented by the San Jose transcoded VOD index.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerTranscoderVODIndex
{
}
