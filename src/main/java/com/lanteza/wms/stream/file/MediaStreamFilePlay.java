/*
 * Plays media files from the application's stream storage folder. It builds a Playlist of nodes
 * and hands playback control to a PlaylistPlayer. init must run first, because it creates the
 * playlist and the player together. Until then, and after shutdown sets both to null, nearly every
 * method does nothing or returns 0 or false. setName is the only place nodes enter the playlist.
 * It resolves each name against the storage folder and rejects names that resolve outside that
 * folder.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay 
{
	/**
	 * Shared with playlistPlayer, which is constructed over this same instance in init; setName
	 * fills it while the player reads it.
	 */
	private Playlist			playlist = null;
	private PlaylistPlayer		playlistPlayer = null;
    /**
     * Only stored and returned by the accessors below; nothing else in this class reads it.
     */
    private boolean 			throttled = true;

    public Playlist getPlaylist()
    {
    	return playlist;
    }
    
	public MediaStreamFilePlay()
	{
		super();
	}

	public void init(IMediaStream stream,MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		playlist = new Playlist();
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String streamName, String changeListName, String streamExt, String qstr, double playStart, double playLen,int playReset)
	{
    	if(playlistPlayer != null)
    		playlistPlayer.switchName(streamName, changeListName, streamExt, qstr, playStart, playLen,playReset);
	}

	public void stopName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen,int playReset)
	{
	}

	public void setName(String name, String changeListName, String streamExt, String qstr, double playStart, double playLen,int playReset)
	{
		if (playlist == null)
			return;

		try
		{
			// Reset values 1 and 3 reset the player and empty the playlist, so the new node
			// replaces earlier ones; any other value appends to the existing list.
			if (playReset == 1 || playReset == 3)
			{
				reset(true);
				playlist.clear();
			}

			PlaylistNode pNode = new PlaylistNode();
			pNode.setName(name);
			pNode.setPlayStart(playStart);
			pNode.setPlayLen(playLen);
			pNode.setPlayReset(playReset);
			pNode.setStreamExt(streamExt);
			pNode.setQueryStr(qstr);
			
			String storagePath = super.parent.getStreams().getAppInstance().getStreamStoragePath();
			// Canonical-path check: a name like "../x" with extension ".flv" resolves above the
			// storage folder, so the IOException is thrown, logged by the catch below, and no node
			// is added.
			if (!isInsideFolder(storagePath, name + "" + pNode.getStreamExt()))
				throw new IOException("Stream path is outside of storage folder: " + name);
			String filespec = URLUtils.pathToFileURL(storagePath) + "" + name + "" + pNode.getStreamExt();
			pNode.setURL(new URL(filespec));

			// Because this runs before add, playStart fires only for the first node of an empty
			// playlist, including right after a reset cleared it.
			if (playlist.size() == 0)
				playlistPlayer.playStart();

			playlist.add(pNode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(JSON.regionMatches("", -38 - 17),e);
		}

	}

	/**
	 * Canonicalizing both paths resolves "." and ".." segments and symbolic links. Path.startsWith
	 * compares whole name elements, so "/media2/a" is not inside "/media". A null base becomes "",
	 * which canonicalizes to the working directory.
	 */
	private static boolean isInsideFolder(String basePath, String relPath) throws IOException
	{
		File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
		File target = new File(base, relPath).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	public void seek(int timecode)
	{
    	if(playlistPlayer != null)
    		playlistPlayer.seek(timecode);
	}

	public void pause(int doPause, long timecode)
	{
    	if(playlistPlayer != null)
    		playlistPlayer.pause(doPause,timecode);
	}

	public void pauseRaw(int doPause, long timecode)
	{
    	if(playlistPlayer != null)
    		playlistPlayer.pauseRaw(doPause,timecode);
	}

	public int play(OutputStream outStream, AMFObj item, AMFObj nextItem, AMFObj prevItem, long[] seekRange)
	{
		// Nothing is written while the parent stream is closed; 0 is returned.
		if (!super.parent.isOpen())
			return 0;

		if (playlistPlayer != null)
			return playlistPlayer.play(super.parent, outStream, item, nextItem, prevItem, seekRange);
		return 0;
	}

	/**
	 * Only reports whether playback is possible (parent open and player present); it starts
	 * nothing.
	 */
	public boolean play()
	{
		if (!super.parent.isOpen())
			return false;
		if (playlistPlayer != null)
			return true;

		return false;
	}

    public void setBufferTime(int bufferTime) 
    {
    	super.setBufferTime(bufferTime);
    	if (playlistPlayer != null)
    		playlistPlayer.setBufferTime(bufferTime);
    }

    public void resetNoLookup()
    {
    	reset(true);
    }
    
    public void reset(boolean reset)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(reset);
	}

	/**
	 * The player is shut down before the playlist it reads is cleared. Both references are then
	 * nulled so later calls become no-ops.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}
	
	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}
	
	/**
	 * Returns 0 when no player exists, either before init or after shutdown.
	 */
	public double length()
	{
		double length = 0;
		if (playlistPlayer != null)
			length = playlistPlayer.length();
		return length;
	}

	public long size()
	{
		long size = 0;
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		return size;
	}
	
	
}
