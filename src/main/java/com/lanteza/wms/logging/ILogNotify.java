/*
 * Callback that receives the level, category, media stream, cat and evt ids, session id and
 * message of each log event.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Listener of log events.
 */
public interface ILogNotify
{
	public void onLog(Level level, String category, IMediaStream stream, String cat, String evt, int sessionID, String message);
}
