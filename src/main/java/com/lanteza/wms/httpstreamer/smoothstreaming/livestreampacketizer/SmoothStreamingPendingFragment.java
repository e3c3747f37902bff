/*
 * Mutable, unsynchronized state of one fragment while its samples are gathered: id, timing, byte
 * size, the collected packets and the media info and PlayReady data that go with them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

// A Smooth Streaming fragment that is still collecting media samples.
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	public long startTime = 0;
	public long duration = 0;
	public long durationAccum = 0;
	public int size = 0;
	/**
	 * Packets are kept in the order they are added.
	 */
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
