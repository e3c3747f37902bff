/*
 * Forwards MPEG-DASH repeater items from a local live packetizer to a downstream receiver over the
 * client's connection. Each play call looks up the named LiveStreamPacketizerMPEGDash, collects
 * the items after lastSequence, serializes each holder and writes it through packetOutput as one
 * message. That message is either wrapped by a WOWZ session or framed as chunks built in
 * workBuffer. lastSequence, lastPacketizerId and workBuffer carry state between calls. The first
 * play takes a repeater stream lock when the repeater packetizer exists, and close releases it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<MPEGDashStreamerLiveRepeaterPlayer> logClass = MPEGDashStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String       packetizerName = null;
	private String		 repeaterName = null;
	/**
	 * Next sequence to request from the packetizer, where -1 asks from the start; it resets
	 * whenever the packetizer id changes.
	 */
	private long		 lastSequence = -1;
	/**
	 * Scratch space for message and chunk headers; checkWorkBuffer grows it to the send chunk size
	 * and never shrinks it.
	 */
	private byte[]       workBuffer = null;
	private int			 sendChunkSize=0;
	/**
	 * Id of the packetizer read on the previous call; a different id means the packetizer was
	 * replaced.
	 */
	private int			 lastPacketizerId=-1;
	private boolean		 packetizerFound=true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set once in init from whether the application instance holds a packetizer under
	 * repeaterName; it decides whether the first play takes the stream lock.
	 */
	private boolean		 hasPacketizer = false;
	
	private IApplicationInstance appInstance = null;
	/**
	 * Makes the lock step in play run only on the first call.
	 */
	private boolean              firstPlay = true;
	private String contextStr = "";
	
	public void init(IMediaStream stream,MediaStreamMap streams)
	{
		super.init(stream, streams);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		hasPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);

		// Built once here, so later changes to the names are not reflected in log messages.
		contextStr = buildContextStr();
	}
	
	public void close()
	{
		// Releases the repeater stream lock taken in the first play, before the superclass closes.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Reallocates only when the buffer is null or shorter than asked, and old contents are
	 * dropped; e.g. at length 4096 a request for 128 keeps it, while a request for 8192 replaces
	 * it.
	 */
	protected void checkWorkBuffer(int workBufLen)
	{
		boolean flag=false;
		if (workBuffer == null)
		{
			flag = true;
		}
		else
		{
			if (workBuffer.length < workBufLen)
			{
				flag = true;
			}
		}
		if (flag)
		{
			workBuffer = new byte[workBufLen];
		}
	}
	
    /**
     * This overload sends nothing and reports 0 bytes.
     */
    public int play(IMediaStream stream, OutputStream okStr, AMFObj cfg, AMFObj cmd, AMFObj status, long[] lastOutputTimecode)
    {
    	return 0;
    }
    
	/**
	 * Polls the packetizer once and sends any new items, returning the bytes written; an exception
	 * is logged and the count so far is returned.
	 */
	public int play(OutputStream outStr,AMFObj cfg,AMFObj cmd,AMFObj status, long[] lastOutputTimecode)
	{
		if (firstPlay)
		{
			if (hasPacketizer)
			{
				String streamName = mediaStream.getName();
				String repeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String id = JSON.regionMatches("",114+69);
				streamLock.lockRepeaterStreams(repeaterStreamName,appInstance, packetizerName, repeaterName, id);
			}
			firstPlay = false;
		}
		
		// The chunk size is read again on every call so that a change on the client applies to the
		// next batch, and the buffer is resized to match.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		
		
		int bytesSent=0;
		checkWorkBuffer(sendChunkSize);
		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap streams = mediaStream.getStreams();
			ILiveStreamPacketizer livePacketizer =streams.getLiveStreamPacketizer(streamName, packetizerName, false);
			if (livePacketizer == null)
			{
				if (packetizerFound == true)
				{
					packetizerFound = false;
				}
			}
			else
			if (livePacketizer instanceof LiveStreamPacketizerMPEGDash)
			{
				packetizerFound = true;
				List<MPEGDashRepeaterHolder> holders = new ArrayList<MPEGDashRepeaterHolder>();
				
				int packetizerId = livePacketizer.getLiveStreamPacketizerId();
				// When the packetizer changes (e.g. id 3 then 4), sequencing restarts at -1 and a
				// repeater message is queued ahead of the items. The message depends on whether an
				// earlier id above 0 was seen, so the first packetizer seen (-1) gets a different
				// text from a replacement.
				if (lastPacketizerId != packetizerId)
				{
					lastSequence = -1;
					String msg = lastPacketizerId>0 ? JSON.regionMatches("",47*37):Base64.lastIndexOf(59*35,"");  
					holders.add(MPEGDashRepeaterHolder.createRepeaterMessage(msg));
				}
				lastPacketizerId = packetizerId;
				
				LiveStreamPacketizerMPEGDash dashPacketizer = (LiveStreamPacketizerMPEGDash)livePacketizer;
				// Appends the items after lastSequence to the same list, behind any queued
				// message.
				dashPacketizer.getRepeaterItemsMPEGDash(holders, lastSequence);
				
				int cnt = holders.size();
				
				if (cnt > 0)
				{
					
					bytesSent+=sendHolders(holders, outStr, cfg, cmd, status, lastOutputTimecode);
					
					// The next poll starts just past the last holder sent; e.g. if the last has
					// sequence 41, the next call asks from 42.
					lastSequence = holders.get(cnt-1).getSequence()+1;
					
					// The packetizer is told of a flush only when at least one holder was sent.
					dashPacketizer.repeaterItemsMPEGDashflushed();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",23*7) + getContextStr() + JSON.regionMatches("",534/79),e);
		}
		
		return bytesSent;
	}
	
	/**
	 * Serializes each holder in order, skips any that serialize to null and writes the rest as
	 * single messages, passing cmd as the per-channel status object. An exception stops the loop,
	 * and the bytes counted so far are returned.
	 */
	private final int sendHolders(List<MPEGDashRepeaterHolder> holders, OutputStream outStr,AMFObj cfg,AMFObj cmd,AMFObj status, long[] lastOutputTimecode)
	{
		int bytesSent=0;
		try
		{
			
			int cnt = holders.size();
			for(int i=0;i<cnt;i++)
			{
				MPEGDashRepeaterHolder holder = holders.get(i);
				MPEGDashRepeaterHolderSerialized item = holder.serialize();
				if (item == null)
					continue;
				
				bytesSent += packetOutput(
						outStr, 
						item.getHeader(), item.getHoffset(), item.getHlen(), 
						item.getData(), item.getDoffset(), item.getDlen(), 
						item.getTimecode(), 
						item.getType(), 
						cmd, 
						workBuffer, 
						sendChunkSize
					);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",123+23)+getContextStr()+Base64.lastIndexOf(-57 -(-14),""),e);
		}
		return bytesSent;
	}
	
	/**
	 * Writes one message whose payload is the header slice followed by the data slice (mlen = hlen
	 * + dlen). Afterwards status holds this message's timecode, size, type and src, so the next
	 * call can send a relative timecode.
	 */
	public int packetOutput(
			OutputStream outStr, 
			byte[] header, int hoffset, int hlen, 
			byte[] data, int doffset, int dlen, 
			long timecode, 
			int type, 
			AMFObj status, 
			byte[] workBuffer, 
			int sendChunkSize)
	{
		int bytesSent=0;
		try
		{
			final long mask24bitsLong = 0x00FFFFFFL;
			final int cidbase=64;

			int protocol = IFasterByteArrayOutputStream.getProtocol(outStr);
			int cid = status.getId();
			int src = 1;

			int mlen = hlen+dlen;
			
			boolean newStatus = status.isNew();
			
			IFasterByteArrayWriteReference writer = null;
			if (outStr instanceof IFasterByteArrayWriteReference)
				writer = (IFasterByteArrayWriteReference)outStr;
			
			boolean isTimestampAbsolute = false;
			// The timecode is absolute for the first message on the channel or when time went
			// backwards, and otherwise relative; e.g. with 1000 stored, 1040 writes 40 while 900
			// writes 900 as absolute.
			if (newStatus || timecode<status.getAbsTimecode())
			{
				isTimestampAbsolute=true;
			}
			
			long timecodeToWrite = isTimestampAbsolute ? timecode : timecode-status.getAbsTimecode();
			
			boolean isAboluteTimecode = isTimestampAbsolute;
			
			// The stored timecode moves to this message before anything is written, so the next
			// delta is measured from it.
			status.setAbsTimecodeLong(timecode);
			
			status.setNew(false);
			
			boolean extendedTimestamp = false;
			// Keeps the low 24 bits, e.g. 0x01000010 becomes 0x000010, and a value of all ones
			// becomes 0.
			long timecode24 = timecodeToWrite&mask24bitsLong;
			if (timecode24 == mask24bitsLong)
			{
				timecode24 = 0;
			}
			int csidLen=0;
			
			// protocol 4 is the WOWZ transport
			if (protocol == 4)
			{
				WOWZSession wowzsession = IFasterByteArrayOutputStream.getWOWZSession(outStr);
		
				// The WOWZ header carries the channel, timecode, absolute flag, size, type and
				// src, and the payload is sent between sendStart and sendStop.
				WOWZHeader reply = new WOWZHeader();
				
				reply.cid = cid;
				reply.timecode = timecodeToWrite;
				reply.isTimecodeAbs = isTimestampAbsolute;
				reply.size = mlen;
				reply.type = type;
				reply.src = src;
				reply.updateFlags();
				
				status.setSize(mlen);
				status.setType(type);
				status.setTimecode(isTimestampAbsolute?0:timecodeToWrite);
				status.setLastSentAbsTimecode(isAboluteTimecode);
				status.setSrc(src);
		
				bytesSent+=wowzsession.sendStart(outStr);
				bytesSent+=wowzsession.writeHeader(outStr, reply);
				if (mlen > 0)
				{
					// Streams that expose IFasterByteArrayWriteReference take the slices through
					// that interface; other streams get plain OutputStream writes.
					if (writer != null)
					{
						if (hlen > 0)
							writer.write(header, hoffset, hlen, true);
						if (dlen > 0)
							writer.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							outStr.write(header, hoffset, hlen);
						if (dlen > 0)
							outStr.write(data, doffset,dlen);
					}
					bytesSent+=mlen;
				}
				
				bytesSent+=wowzsession.sendStop(outStr);
				
				
			}
			else
			{

				// Builds the message header in workBuffer: a channel byte, 3 timecode bytes, a
				// 3-byte big-endian length and a type byte, giving 8 bytes; e.g. mlen 70000
				// (0x011170) is written as 01 11 70.
				int index=0;
				workBuffer[index++] = (byte)(cid&0xFF);
				if (timecode24 >= mask24bitsLong)
				{
					extendedTimestamp = true;
					workBuffer[index++] = (byte)0xFF;
					workBuffer[index++] = (byte)0xFF;
					workBuffer[index++] = (byte)0xFF;
				}
				else
				{
					// send only 24 bits of the timecode
					workBuffer[index++] = (byte)((timecode24 >> 16)&0xFF);
					workBuffer[index++] = (byte)((timecode24 >> 8)&0xFF);
					workBuffer[index++] = (byte)(timecode24&0xFF);
				}
				
				workBuffer[index++] = (byte)((mlen >> 16)&0xFF);
				workBuffer[index++] = (byte)((mlen >> 8)&0xFF);
				workBuffer[index++] = (byte)(mlen&0xFF);
				
				workBuffer[index++] = (byte)type;
				
				status.setSize(mlen);
				status.setType(type);
				status.setTimecode(isTimestampAbsolute?0:timecodeToWrite);
				
				// The 4-byte little-endian src goes in only for an absolute timecode or a changed
				// src, which makes the header 12 bytes. The later test index < 12 then tells the
				// 8-byte relative form apart from the 12-byte full form.
				if (isTimestampAbsolute || status.getSrc() != src)
				{
					workBuffer[index++] = (byte)(src&0xFF);
					workBuffer[index++] = (byte)((src >> 8)&0xFF);
					workBuffer[index++] = (byte)((src >> 16)&0xFF);
					workBuffer[index++] = (byte)((src >> 24)&0xFF);
					status.setSrc(src);
				}
				
				status.setLastSentAbsTimecode(isTimestampAbsolute);
				// Channels of 64 and up need a separate 2- or 3-byte id that replaces byte 0. csid
				// = cid - 64, with low byte first; e.g. cid 100 gives csid 36 in 2 bytes, and cid
				// 400 gives csid 336, which needs 3 bytes. Its first byte is 64 plus 0 or 1 only
				// for the 8-byte header and stays zero for the 12-byte header.
				if (cid >= cidbase)
				{
					csidLen=0;
					int csid = cid-cidbase;
					csidLen = csid > 255 ? 3 : 2;
					byte[] cidbuffer = new byte[csidLen]; 
					
					if (index < 12)
						cidbuffer[0] = (byte)(cidbase+(csidLen-2));
					cidbuffer[1] = (byte)(csid&0xFF);
					if (csidLen == 3)
						cidbuffer[2] = (byte)((csid >> 8)&0xFF);

					if (writer != null)
					{
						writer.write(cidbuffer, 0, cidbuffer.length, true);
						byte[] newbuf = new byte[index-1];
						System.arraycopy(workBuffer, 1, newbuf, 0, index-1);
						writer.write(newbuf, 0, newbuf.length, true);
					}
					else
					{
						outStr.write(cidbuffer, 0, cidbuffer.length);
						outStr.write(workBuffer, 1, index-1);
					}
					// Counts the id bytes plus the header without its original byte 0.
					bytesSent+=index+csidLen-1;
				}
				else
				{
					if (index < 12)
					{
						// Below channel 64 the id fits in byte 0, and the 64 bit marks the 8-byte
						// header form.
						workBuffer[0] |= (byte)cidbase;
					}
					if (writer != null)
					{
						byte[] newbuf = new byte[index];
						System.arraycopy(workBuffer, 0, newbuf, 0, index);
						writer.write(newbuf, 0, newbuf.length, true);
					}
					else
						outStr.write(workBuffer, 0, index);
					bytesSent+=index;
				}
				
				if (extendedTimestamp)
				{
					index=0;
					workBuffer[index++] = (byte)((timecodeToWrite >> 24) & 0xFF);
					workBuffer[index++] = (byte)((timecodeToWrite >> 16) & 0xFF);
					workBuffer[index++] = (byte)((timecodeToWrite >> 8) & 0xFF);
					workBuffer[index++] = (byte)(timecodeToWrite & 0xFF);
					if (writer != null)
					{
						byte[] newbuf = new byte[index];
						System.arraycopy(workBuffer, 0, newbuf, 0, index);
						writer.write(newbuf, 0, newbuf.length, true);
					}
					else
						outStr.write(workBuffer, 0, index);
					bytesSent=index;
				}
				
				// The payload goes out in pieces of at most sendChunkSize, and every piece after
				// the first gets a continuation header. For example, with size 4096, hlen 10 and
				// dlen 9000, the pieces are 4096 (10 header bytes plus 4086 data bytes), 4096 and
				// 818, with two continuation headers.
				if (mlen > 0)
				{

					int maxCount = sendChunkSize;
					int readCount = maxCount;
					
					int hcurPos = 0;
					int dcurPos = 0;
					
					int totalLen = hlen+dlen;
					
					do
					{
						if (hcurPos+dcurPos > 0)
						{
							// The continuation header is 0xC0 combined with the id: one byte below
							// channel 64, otherwise 0xC0 plus 0 or 1 followed by the csid bytes.
							if (cid >= cidbase)
							{
								csidLen=0;
								int csid = cid-cidbase;
								csidLen = csid > 255 ? 3 : 2;
								workBuffer[0] = (byte)(0xC0+(csidLen-2));
								workBuffer[1] = (byte)(csid&0xFF);
								if (csidLen == 3)
									workBuffer[2] = (byte)((csid >> 8)&0xFF);
								if (writer != null)
								{
									byte[] newbuf = new byte[csidLen];
									System.arraycopy(workBuffer, 0, newbuf, 0, csidLen);
									writer.write(newbuf, 0, newbuf.length, true);
								}
								else
									outStr.write(workBuffer, 0, csidLen);
								
								bytesSent+=csidLen;
							}
							else
							{
								workBuffer[0] = (byte)((0xFF&cid)|0xC0);
								if (writer != null)
								{
									byte[] newbuf = new byte[1];
									System.arraycopy(workBuffer, 0, newbuf, 0, 1);
									writer.write(newbuf, 0, newbuf.length, true);
								}
								else
									outStr.write(workBuffer, 0, 1);
								
								bytesSent++;
							}
							if (extendedTimestamp)
							{
								workBuffer[0] = (byte)((timecodeToWrite >> 24) & 0xFF);
								workBuffer[1] = (byte)((timecodeToWrite >> 16) & 0xFF);
								workBuffer[2] = (byte)((timecodeToWrite >> 8) & 0xFF);
								workBuffer[3] = (byte)(timecodeToWrite & 0xFF);
								if (writer != null)
								{
									byte[] newbuf = new byte[4];
									System.arraycopy(workBuffer, 0, newbuf, 0, 4);
									writer.write(newbuf, 0, newbuf.length, true);
								}
								else
									outStr.write(workBuffer, 0, 4);
								bytesSent=4;
							}
						}
			
						readCount=maxCount;
						// The last piece is clipped to what remains of the payload.
						if (readCount > (totalLen - (hcurPos+dcurPos)))
							readCount = totalLen - (hcurPos+dcurPos);
						if (readCount > 0)
						{
							
							// Header bytes are drained before data bytes, so a single piece can
							// cover the end of the header and the start of the data.
							if (readCount > 0 && hcurPos < hlen)
							{
								int readFromHead = readCount;
								if (readFromHead > (hlen-hcurPos))
									readFromHead = (hlen-hcurPos);
								if (readFromHead > 0)
								{
									if (writer != null)
									{
										writer.write(header, hoffset+hcurPos, readFromHead, true);
									}
									else
										outStr.write(header, hoffset+hcurPos, readFromHead);
									readCount -= readFromHead;
									hcurPos += readFromHead;
									bytesSent+=readFromHead;
								}
							}
							if (readCount > 0 && dcurPos < dlen)
							{
								int readFromData = readCount;
								if (readFromData > (dlen-dcurPos))
									readFromData = (dlen-dcurPos);
								if (readFromData > 0)
								{
									if (writer != null)
										writer.write(data, doffset+dcurPos, readFromData, true);
									else 
										outStr.write(data, doffset+dcurPos, readFromData); 
									readCount -= readFromData;
									dcurPos += readFromData;
									bytesSent+=readFromData;
								}
							}
						}
				
					} while ((hcurPos + dcurPos) < totalLen);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",842/132)+getContextStr()+Base64.lastIndexOf(40+71,""),e);
		}

		return bytesSent;
	}
	
	/**
	 * Accepts the play request and does nothing further.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Joins the application name, instance name and stream name, each in its own try so that a
	 * failing part is just left out; the result is empty when both sources are null.
	 */
	private final String buildContextStr()
	{
		String ctx="";
		try
		{
			if (appInstance != null)
				ctx += appInstance.getApplication().getName()+""+appInstance.getName();
		}
		catch(Exception e) {}
		try
		{
			if (mediaStream != null)
				ctx += ""+mediaStream.getName();
		}
		catch(Exception e) {}
		return ctx;
	}
}
