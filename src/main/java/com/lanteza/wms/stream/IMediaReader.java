/*
 * Contract for a reader of a media file that feeds playback. A reader is given its definition and
 * properties, initialized for an application instance, stream, type, base path and media name,
 * then opened by path and name, and finally closed. It reports duration, length, extension,
 * metadata and path. It can rewind, seek to a timecode, and save and restore its stream position.
 * Packets go either to an output stream, with per-type stats objects, or to a packet list, guided
 * by a playlist cursor, write control, results and fast-play settings.
 */
package com.lanteza.wms.stream;

import java.io.OutputStream;
import java.util.List;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

public interface IMediaReader
{
	/**
	 * MediaReaderFactory calls this and then setProperties right after it creates the reader.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	/**
	 * From the factory this is a new property set: the definition's properties, then the
	 * application instance's media reader properties copied in after them.
	 */
	public void setProperties(WMSProperties properties);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String type, String basePath, String mediaName);
	public void open(String path, String name);
	public void close();
	public boolean isOpen();
	public long getDuration();
	public long getLength();
	public String getMediaExtension();
	public List getMetadata();
	public String getPath();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int seekType);
	public void startPlayback();
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition position);
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioStatsObj, AMFObj videoStatsObj, AMFObj dataStatsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBasedTimestamps);
	public int sendZeroLengthPacket(int packetType, int timeMS, boolean forceAbsTimecode, IMediaStream stream, OutputStream out, AMFObj statsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results, long[] stats, boolean zeroBasedTimestamps);
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioStatsObj, AMFObj videoStatsObj, AMFObj dataStatsObj, PlaylistCursor playlistCursor, PlaylistWriteControl parameters, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings, boolean zeroBasedTimestamps);
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] stats, FastPlaySettings fastPlaySettings);
}
