/*
 * Declares a reader that serves Smooth Streaming fragments. It has setters for the smooth flags,
 * media version numbers and session, and init and open to bind it to an application instance,
 * stream and file. indexEntry fills an index entry, and audio and video fragments are read per
 * entry by timecode and sample offset.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderSmoothStreamer
{
	public void setSmoothVideo(boolean smoothVideo);
	public void setSmoothAudio(boolean smoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String type, String basePath, String mediaName);
	public void open(String path, String name);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int sampleOffset);
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode, int sampleOffset);
}
