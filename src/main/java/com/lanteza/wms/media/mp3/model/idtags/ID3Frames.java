/*
 * Keeps a set of ID3v2 frames keyed by each frame's map id and turns them into a tag byte array.
 * Every read or change of the map happens while holding one lock object. Outside code can take
 * that same lock through getLock to group several calls together. serialize sizes the buffer with
 * getSize, then writes an optional 10-byte header, every frame through serializeTags, and an
 * optional 10-byte footer. Failures are logged, and the bytes written so far are still returned.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final int ID3HEADER_VERSION = 0x0400;           /* ID3 2.4 */
	public static final int ID3HEADER_SIZE = 10;                  /* header size */
	public static final int ID3FOOTER_SIZE = 10;                  /* footer size */
	
	public static final int ID3HEADERFLAGS_DEFAULT = 0;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;
	
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	/**
	 * This lock guards frames. Because synchronized is reentrant, serialize can call getSize and
	 * serializeTags while already holding it.
	 */
	private Object lock = new Object();
	
	public ID3Frames()
	{
		
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		boolean ret = true;
		synchronized(lock)
		{
			ret = frames.size() <= 0;
		}
		return ret;
	}
	
	/**
	 * Adding a frame whose map id is already present replaces the old frame, so each id keeps only
	 * one entry.
	 */
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frames.remove(frame.getMapIdStr());
		}
	}

	/**
	 * Returns a copy made under the lock, so the caller can walk it while other threads change the
	 * set.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(frames.values());
		}
		return ret;
	}

	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(frames.keySet());
		}
		return ret;
	}
	
	/**
	 * Sums each frame's own size; serialize uses this total as the exact size of the frame area of
	 * its buffer.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : frames.values())
				size += frame.getSize();
		}
		return size;
	}

	/**
	 * Frames are written in HashMap iteration order. If one throws, the offset reached so far is
	 * returned and the remaining frames are skipped.
	 */
	public int serializeTags(byte[] buf, int bufOffset)
	{
		int offset = 0;
		synchronized(lock)
		{
			// write all the frames
	    	try
	    	{
			    for(IID3V2Frame frame : frames.values())
					offset += frame.serialize(buf, bufOffset+offset);			    	
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.regionMatches("", 36 - 19),e);
	    	}
		}
		return offset;			    	
	}
	
	/**
	 * Writes the 3 marker bytes, the 2-byte version, 1 flags byte and the 4-byte size through
	 * ID3V2Utils.intToByteArraySafeSync, which is 10 bytes in all. It returns fewer bytes if an
	 * exception cuts the write short.
	 */
	public static int serializeHeader(byte[] buf, int bufOffset, int flags, int size)
	{
		int offset = 0;
		
		// write the header
    	try
    	{
    		// write the first 3 bytes
			System.arraycopy(JSON.regionMatches("", 11 * 5).getBytes(), 0, buf, bufOffset+offset, 3);    			
			offset += 3;
    		
    		// write the version number (2 bytes) 
    		BufferUtils.intToByteArray(ID3HEADER_VERSION, buf,bufOffset+offset,2);
    		offset += 2;
    		
    		// write the flags (1 byte)
    		buf[bufOffset+offset] = (byte)(flags&0xFF);
    		offset += 1;
    	   		
    		// write the file tag size (4 bytes)
    		ID3V2Utils.intToByteArraySafeSync(size, buf, bufOffset+offset, 4);
    		offset += 4;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.regionMatches("", -46 - -64),e);
    	}			
		return offset;
	}

	/**
	 * Uses the same 10-byte layout as the header; only the 3 marker bytes differ.
	 */
	public static int serializeFooter(byte[] buf, int bufOffset, int flags, int size)
	{
		int offset = 0;
		
		// write the footer
    	try
    	{
    		// write the first 3 bytes
			System.arraycopy(JSON.regionMatches("", 6 + 9).getBytes(), 0, buf, bufOffset+offset, 3);    			
			offset += 3;
    		
    		// write the version number (2 bytes) 
    		BufferUtils.intToByteArray(ID3HEADER_VERSION, buf,bufOffset+offset,2);
    		offset += 2;
    		
    		// write the flags (1 byte)
    		buf[bufOffset+offset] = (byte)(flags&0xFF);
    		offset += 1;
    	   		
    		// write the file tag size (4 bytes)
    		ID3V2Utils.intToByteArraySafeSync(size, buf, bufOffset+offset, 4);
    		offset += 4;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(-48 + 53, ""),e);
    	}			
		return offset;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}
	
	/**
	 * For example, two frames of 20 and 30 bytes with both header and footer give a 70-byte
	 * buffer. The header goes at 0–9, the frames at 10–59 and the footer at 60–69.
	 */
	public byte[] serialize(boolean includeHeader, boolean includeFooter, int headerFlags)
	{
		byte[] buf = null;
		
		synchronized(lock)
		{
			try
			{
				// The footer flag is set before the header is written, so both the header and the
				// footer carry it.
				if (includeFooter)
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;
					
				int bodySize = getSize();
				int headerSize = 0;
				
				int len = bodySize + (includeHeader ? ID3HEADER_SIZE : 0)+(includeFooter ? ID3FOOTER_SIZE : 0);
				buf = new byte[len];
				
				int offset = 0;
				
				if (includeHeader)
				{
					// headerSize is still 0 at this point, so the size field holds only the frame
					// bytes, excluding the header and footer.
					headerSize = serializeHeader(buf, offset, headerFlags, bodySize+headerSize);
					offset += headerSize;
				}
				
				offset += serializeTags(buf, offset);
	
				if (includeFooter)
				{
					offset += serializeFooter(buf, offset, headerFlags, bodySize);
				}
			}		
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(20 + 14, ""),e);
			}		
		}	
		
		return buf;
	}
}
