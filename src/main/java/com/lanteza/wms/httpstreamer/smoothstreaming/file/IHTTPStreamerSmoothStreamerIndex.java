/*
 * Declares what an index over a Smooth Streaming source provides. It covers setup from a session
 * and application context, open and indexFile, and playlist and title text. It also covers stream
 * names, fragment lookup by type, bitrate and timecode, PlayReady key info with separate audio and
 * video encryptors, and a settable video start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void close();
	/**
	 * Returns a SmoothStreamerFileFragmentList, which pairs the fragment data with a
	 * fillSuccessful flag.
	 */
	public SmoothStreamerFileFragmentList getFragment(int fragType, int bitrate, long timecode, boolean isLastFrag);
	public String getPlaylistStr();
	public List<String> getStreamNames();
	public void indexFile();
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP);
	public boolean isReloadMediaList();
	public void open();
	public String getTitleStr();
	public void setTitleStr(String titleStr);
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long videoStartTimecode);
	public IHTTPStreamerApplicationContext getAppContext();
}
