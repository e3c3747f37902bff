package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

// Packet handler of the WebM live stream packetizer; used as the logging category of WebM packetizing.
public class WebMStreamingPacketHandler
{
}
