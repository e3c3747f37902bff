/*
 * Contract for one San Jose streaming index. init supplies the application context, session,
 * stream source, extension, name, play start, duration and seek, a caption request and a VOD
 * transcode value; open, indexFile and close manage the index's lifetime. Callers read renditions
 * as bitrates or stream names (raw or not), map a bitrate string to a stream name, and fetch
 * per-bitrate ABST data, a playlist string and a chunk by bitrate and chunk number. The play
 * window, captions and transcode value can also be changed later.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public String bitrateStrToStreamName(String bitrateStr);
	public void close();
	public byte[] getABSTData(String bitrateStr);
	public List<Long> getBitrates();
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkTotal);
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getPlaylistStr();
	public List<String> getStreamNames();
	public void indexFile(IHTTPStreamerSession httpSession);
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamSource, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	public boolean isReloadMediaList();
	public void open();
	public List<String> getStreamNamesRaw();
	public IHTTPStreamerApplicationContext getApplicationContext();
	public String getStreamName();
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public long getPlaySeek();
	public void setPlaySeek(long playSeek);
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest timedTextRequest);
	public String getVODTranscodeNGRP();
	public void setVODTranscodeNGRP(String vodTranscodeNGRP);
}
