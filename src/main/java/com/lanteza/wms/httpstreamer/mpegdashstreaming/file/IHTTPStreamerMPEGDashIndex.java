/*
 * Contract for an MPEG-DASH index that is set up from an application context, a session and the
 * requested stream names. The index is then indexed and queried for chunks by MPEGDashChunkId and
 * for a manifest by video and audio stream ids. It also exposes the stream names and the bitrate
 * lists, converts a bitrate string back to a stream name, and holds a readable and writable play
 * range, caption request and transcode group value.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerMPEGDashIndex
{
    /**
     * Receives every input the index is built from: contexts, the stream names string and
     * extension, the audio string, the play start, duration and seek values, the caption request
     * and the transcode group.
     */
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamNamesStr,
                     String streamNamesExt, String regExpAudioArr, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

    /**
     * Returns a boolean that tells the caller whether indexing succeeded.
     */
    public boolean indexFile(IHTTPStreamerSession httpSession, String moduleName);

    public void close();

    public void open();

    /**
     * Resolves one chunk request, described by a single MPEGDashChunkId, to its chunk data.
     */
    public MPEGDashDashChunk getChunk(MPEGDashChunkId dashChunkId);

    /**
     * Returns the application context
     */
    public IHTTPStreamerApplicationContext getApplicationContext();

    /**
     * Returns the HTTP streamer session
     */
    public IHTTPStreamerSession getHttpStreamerSession();

    public String getStreamName();
    
    public List<String> getStreamNames();

    /**
     * Raw counterpart of getStreamNames.
     */
    public List<String> getStreamNamesRaw();

    /**
     * The same bitrates in two forms, as numbers and as strings.
     */
    public List<Long> getBitratesLongs();

    public List<String> getBitratesStrings();

    public List<String> getBitratesAudio();

    public List<String> getBitratesVideo();

    /**
     * Builds the manifest for one chosen pair of video and audio streams.
     */
    public MPEGDashProfileManifest getManifest(int videoStreamId, int audioStreamId);
    
    /**
     * Three reverse lookups that map a bitrate string to a stream name: over all bitrates, audio
     * bitrates or video bitrates.
     */
    public String bitrateStrToStreamName(String bitrate);

    public String bitrateAudioStrToStreamName(String bitrate);

    public String bitrateVideoStrToStreamName(String bitrate);
    
    public long getPlayStart();

    public void setPlayStart(long timecode);

    public long getPlayDuration();

    public void setPlayDuration(long duration);

    public long getPlaySeek();

    public void setPlaySeek(long timecode);
    
    public TimedTextRequest getCaptionRequest();
    
    public void setCaptionRequest(TimedTextRequest timedTextRequest);

    public String getVODTranscodeNGRP();
    
    public void setVODTranscodeNGRP(String ngrp);

    public boolean isReloadMediaList();
    
    public WMSProperties getProperties();
}
