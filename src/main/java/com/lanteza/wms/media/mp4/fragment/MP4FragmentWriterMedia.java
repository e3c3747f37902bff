/*
 * Holds the settings and running state for writing one fragmented MP4 track as public mutable
 * fields that writer code reads and updates directly. The groups cover the fragment level
 * (packets, sequence number, sample flags, timecodes, tfhd values), the file level (box versions,
 * brands, component name, creation time), the sidx and trak boxes, CENC and PlayReady data,
 * read-ahead timing, and per-sample auxiliary data. Only the creation time is computed at
 * construction; every other field starts at its declared default until a caller assigns it.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	/**
	 * Starts null, so a list must be assigned before the packets are walked.
	 */
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xc0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust=10000;
	public long timescale=90000;
	public long startTimecode=0;
	public long duration=0;
	public int trunFlags = 0xb00;
	public int tfhdFlags = 0;
	public long tfhdBaseDataOffset = 0;
	public int tfhdSampleDescriptionIndex = 0;
	public int tfhdSampleBaseDataOffset = 0;
	public int tfhdDefaultSampleDuration = 0;
	public int tfhdDefaultSampleSize = 0;
	public int tfhdDefaultSampleFlags = 0;
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	public String majorBrand = JSON.regionMatches("",70+79);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = {
			Base64.lastIndexOf(41+41,""),
			Base64.lastIndexOf(21*53,""),
			Base64.lastIndexOf(7*45,"")
	};
	public String componentName = JSON.regionMatches("",-32-(-43));

	public long createTime = 0;
	public int mediaSize = 0;

	// sidx atom 
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;

	// trak atom
	public int trackId = 2;
	public int trackType = 9; 
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;	// hertz
	public byte[] trackAVCCBytes = null;	// h.264 AVCC bytes
	public byte[] trackHVCCBytes = null;	// h.265 HVCC bytes
	public byte[] trackAudioCodecConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;

	// CENC data
	public CencInfo cencInfo = null;

	// read ahead chunk data
	public long[] readAheadStartTimes=new long[0];
	/**
	 * Both read-ahead arrays start empty rather than null, so
	 * MP4TextTrackFragmentWriter.getFragmentSize can read readAheadDurations.length and add zero
	 * sgpd entries when nothing was set.
	 */
	public long[] readAheadDurations=new long[0];
	
	// per-sample auxiliary data
	public List<MPEGDashSampleAuxiliaryData> sampleAuxData = null;
	
	public MP4FragmentWriterMedia()
	{
		super();
		// creation time in seconds since 1904-01-01, the MP4 epoch
		createTime = new Date().getTime();
		// Milliseconds become whole seconds, then 2082844800 seconds (1904-01-01 to 1970-01-01)
		// are added to move from the Java epoch to the 1904 base.
		createTime = (int)(createTime/1000L) + 2082844800L;
	}
}
