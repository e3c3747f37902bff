package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

// A media sample of a Smooth Streaming fragment (timecode, type, CTTS offset, data fragments).
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
}
