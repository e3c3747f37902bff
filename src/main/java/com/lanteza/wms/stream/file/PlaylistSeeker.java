/*
 * Runs a media seek as a Runnable, then hands the result to the shared PlaylistCursor. seek
 * records the target timecode and type and marks the cursor as seeking. run then performs
 * reader.seek and either loops on a restart or publishes the outcome. The seeker's own monitor
 * guards the request fields. Cursor updates take the stream's lock while still holding the
 * seeker's lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean seekPending = false;
	private long seekTimecode;
	private boolean seekRestart = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader,PlaylistCursor cursor)
	{
		super();
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	
	public void run()
	{
		long seekTimecode = 0;
		synchronized(this)
		{
			running  = true;
			// run takes the requested timecode once, under the lock, so seek must be called before
			// the thread starts.
			seekTimecode = this.seekTimecode;
			seekRestart = false;
		}

		while(true)
		{
			long resultTimecode = 0;
			long requestTimecode = seekTimecode;
			
			// seekType 2 selects reader mode 1; every other type selects mode 3.
			PlaylistSeekResult seekResult = reader.seek(seekTimecode, seekType==2 ? 1 : 3);
			if(seekResult == null)
			{
				// A failed seek rewinds the reader, and 0 is reported as the landed location.
				resultTimecode = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.lastIndexOf(24 + 31, ""));
			}
			else
			{
				resultTimecode = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.lastIndexOf(33 + 72, "")+seekResult.getResultTimecode());
			}
			
			synchronized(this)
			{
				// a new seek request arrived while seeking: seek again
				if(seekRestart)
				{
					seekTimecode = this.seekTimecode;
					seekRestart = false;
				}
				else
				{
					running = false;
					seekPending = false;
					
					// All cursor fields are set inside one lock on the stream, so code
					// synchronizing on the stream sees the complete seek outcome together.
					synchronized(stream)
					{
						this.cursor.setSeeking(false);
						this.cursor.setInterruptPlay();
						this.cursor.setSeekType(seekType);
						this.cursor.addSeekType(seekType);
						// Both the requested timecode and where the reader actually landed are
						// stored, since the two can differ.
						this.cursor.setSeekReqLocation(seekTimecode);
						this.cursor.setSeekResLocation(resultTimecode);
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Only records the request and flags the cursor as seeking; the seek itself happens in run.
	 */
	public synchronized void seek(long timecode,int seekType)
	{
		this.cursor.setSeeking(true);
		this.seekTimecode = timecode;
		this.seekType = seekType;
	}

}
