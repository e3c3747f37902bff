/*
 * Relays items from a Smooth Streaming live packetizer to a client output stream. init records the
 * stream, the packetizer and repeater names, the app instance and a context string for log
 * messages. The first play call locks the repeater streams when the app instance has a packetizer
 * under the repeater name, and close unlocks them. Each play call looks up the packetizer and
 * resets the sequence counters when its id changes. It then queues a repeater message and
 * PlayReady key info at most once, fetches audio and video items from the tracked sequences and
 * passes them to sendRepeaterItems. That method writes them in timecode order through
 * packetOutput, which frames each item as a WOWZ packet or as size-limited chunks.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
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
import java.util.Iterator;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> logClass = SmoothStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * The next sequence to request from the packetizer: -1 after a packetizer change, otherwise
	 * the last received sequence plus one.
	 */
	private long audioSequence = -1;
	private long videoSequence = -1;
	/**
	 * A scratch buffer for chunk headers, reused across calls and only ever grown.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starting at -1 makes the first packetizer look like a change, which resets the sequences and
	 * queues a repeater message.
	 */
	private int packetizerId = -1;
	private boolean hasPacketizer = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * Key info is looked up once per player, even when the packetizer has none.
	 */
	private boolean sendKeyInfo = true;
	private String contextStr = ""; 
	
	public SmoothStreamerLiveRepeaterPlayer()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreams)
	{
		super.init(stream, mediaStreams);
		this.mediaStream = stream;
    	this.packetizerName = mediaStream.getLiveStreamPacketizer();
    	this.repeaterName = mediaStream.getLiveStreamRepeater();
    	this.appInstance = mediaStreams.getAppInstance();
		// This is decided once at init; it controls whether play takes the repeater stream lock.
		this.hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		this.contextStr = buildContextStr();
	}
	
	@Override
	public void close()
	{
		// The repeater lock taken on the first play is released before the base class closes.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	protected void checkWorkBuffer(int size)
	{
		// The buffer is reallocated only when missing or smaller than size; old contents are not
		// kept.
		boolean resetBuffer = false;
	    if(workBuffer == null)
	    	resetBuffer = true;
	    else if(workBuffer.length < size)
	    	resetBuffer = true;
	    
	    if(resetBuffer)
	    	workBuffer = new byte[size];
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * This overload sends nothing and reports zero bytes.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioAMF, AMFObj videoAMF, AMFObj dataAMF, long[] timecodeAVD)
	{
		return 0;
	}

	/**
	 * Returns the bytes written in this call; an exception is logged and the count reached so far
	 * is returned.
	 */
	public int play(OutputStream out, AMFObj audioAMF, AMFObj videoAMF, AMFObj dataAMF, long[] timecodeAVD)
	{
		int sendCount = 0;

		if(firstPlay)
		{
			if(hasLivePacketizer)
			{
				String streamName = mediaStream.getName();
				String translatedName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String userAgent = JSON.regionMatches("", 19 - 6);
				streamLock.lockRepeaterStreams(translatedName, appInstance, packetizerName, repeaterName, userAgent);
			}
			firstPlay = false;
		}
		
		Client client = (Client)mediaStream.getClient();
		// The chunk size is read on every call, so a change on the client takes effect at once and
		// the work buffer grows to match.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap mediaStreams = mediaStream.getStreams();
			ILiveStreamPacketizer livePacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, false);
	
			// Without a packetizer nothing is sent; a packetizer of any other type is also
			// ignored.
			if (livePacketizer == null)
			{
				if (hasPacketizer)
					hasPacketizer = false;
			}
			else if (livePacketizer instanceof LiveStreamPacketizerSmoothStreaming)
			{
				hasPacketizer = true;
				List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

				int newPacketizerId = livePacketizer.getLiveStreamPacketizerId();
				if (packetizerId != newPacketizerId)
				{
					audioSequence = -1;
					videoSequence = -1;
					// Which message is queued depends on packetizerId: a positive value means an
					// earlier packetizer was in use, while the initial -1 selects the other
					// message.
					items.add(SmoothStreamingRepeaterHolder.createRepeaterMessage(packetizerId > 0 ? Base64.lastIndexOf(-3 - 54, "") : Base64.lastIndexOf(6 - -3, "")));
				}
				packetizerId = newPacketizerId;

				LiveStreamPacketizerSmoothStreaming packetizerSS = (LiveStreamPacketizerSmoothStreaming)livePacketizer;
				
				if (sendKeyInfo)
				{
					PlayReadyKeyInfo pki = packetizerSS.getPlayReadKeyInfo();
					if (pki != null)
					{
						SmoothStreamingRepeaterHolder item = new SmoothStreamingRepeaterHolder();
						item.setRepeaterType(6);
						item.setPlayReadyKeyInfo(pki);
						items.add(item);
					}
					sendKeyInfo = false;
				}
			
				List<SmoothStreamingRepeaterHolder> audioItems = new ArrayList<SmoothStreamingRepeaterHolder>();
				List<SmoothStreamingRepeaterHolder> videoItems = new ArrayList<SmoothStreamingRepeaterHolder>();

				packetizerSS .getRepeaterAudioItems(audioItems, audioSequence);
				packetizerSS.getRepeaterVideoItems(videoItems, videoSequence);

				// Trace: if the last audio item has sequence 41, the next call asks for items from
				// 42.
				if (audioItems.size() > 0)
					audioSequence = audioItems.get(audioItems.size()-1).getSequence() + 1;
				if (videoItems.size() > 0)
					videoSequence = videoItems.get(videoItems.size()-1).getSequence() + 1;

				// Queued repeater messages and key info are sent only together with at least one
				// media item.
				if (audioItems.size() + videoItems.size() > 0)
					sendCount += sendRepeaterItems(items, audioItems, videoItems, out, audioAMF, videoAMF, dataAMF, timecodeAVD);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 35 - 19) + getContextStr() + JSON.regionMatches("", 90 + 48), e);
		}

		return sendCount;
	}

	private final int sendRepeaterItems(List<SmoothStreamingRepeaterHolder> items, List<SmoothStreamingRepeaterHolder> audioItems, List<SmoothStreamingRepeaterHolder> videoItems, OutputStream out, AMFObj audioAMF, AMFObj videoAMF, AMFObj dataAMF, long[] timecodeAVD)
	{
		int sendCount = 0;
		
		try
		{
			// Control items go first, ahead of any media. Every item uses videoAMF for its channel
			// and timecode state.
			Iterator<SmoothStreamingRepeaterHolder> iterator = items.iterator();
			while (iterator.hasNext())
			{
				SmoothStreamingRepeaterHolder holder = iterator.next();
	        	SmoothStreamingRepeaterHolderSerialized holderSerialized = holder.serialize();
	        	sendCount += packetOutput(out, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), videoAMF, workBuffer, sendChunkSize);
			}
			
			int audioCount = audioItems.size();
			int videoCount = videoItems.size();

			// Send audio and video items interleaved in timecode order
			do
			{			
				SmoothStreamingRepeaterHolder holder = null; 
				
				long audioTimecode = Long.MAX_VALUE;
				if (audioCount > 0)
					audioTimecode = audioItems.get(0).getTimecode();
				
				long videoTimecode = Long.MAX_VALUE;
				if (videoCount > 0)
					videoTimecode = videoItems.get(0).getTimecode();

				// An empty list reports Long.MAX_VALUE, so the other list drains, and ties go to
				// video. Trace: audio [100, 300] and video [200] are sent as 100, 200, 300.
				if (audioTimecode < videoTimecode)
				{
					holder = audioItems.remove(0);
					audioCount--;
				}
				else
				{
					holder = videoItems.remove(0);
					videoCount--;
				}

				if (holder == null)
					break;
				
				SmoothStreamingRepeaterHolderSerialized holderSerialized = holder.serialize();
	        	sendCount += packetOutput(out, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), videoAMF, workBuffer, sendChunkSize);

			}
			while (audioCount > 0 || videoCount > 0); 
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(19 * 19, "") + getContextStr() + Base64.lastIndexOf(1287 / 193, ""), e);
		}
		
		return sendCount;
	}
	
	/*
	 * Writes a packet either as a WOWZ frame or as RTMP chunks of at most chunkSize bytes.
	 */
    public int packetOutput(OutputStream os, byte[] hBuf, int hBufOffset, int hLen, byte[] dBuf, int dBufOffset, int dLen, long absoluteTimecode, int type, AMFObj amf, byte[] b, int chunkSize)
    {
        int cnt = 0;
        
        try
        {
	        // A protocol value of 4 takes the WOWZ branch; any other value takes the chunked
	        // branch.
	        int protocol=IFasterByteArrayOutputStream.getProtocol(os);
	            
	        int cid=amf.getId();
	        int src=1;
	        
	        int size=hLen+dLen;
	        
	        long timecode=0;
	        boolean newTimebase=false;
			
			IFasterByteArrayWriteReference fastOS=null;
			if(os instanceof IFasterByteArrayWriteReference)
				fastOS=(IFasterByteArrayWriteReference)os;
	        
	        // A new channel state or a timecode that goes backwards sends the absolute time and
	        // marks a new timebase; otherwise only the delta is sent. Trace: with a stored 1000, a
	        // timecode of 1040 sends 40, while 900 sends 900 as absolute.
	        if(amf.isNew())
	        {
	        	newTimebase=true;
	        	timecode=absoluteTimecode;
	        }
	        else
	        {
	        	if(absoluteTimecode<amf.getAbsTimecode())
	        	{
	        		newTimebase=true;
	        		timecode=absoluteTimecode;
	        	}
	        	else
	        		timecode=absoluteTimecode-amf.getAbsTimecode();
	        }
	        
	        // The channel state is updated before writing, so the next packet's delta is measured
	        // from this one.
	        amf.setAbsTimecodeLong(absoluteTimecode);
	        amf.setNew(false);
	        
	        boolean timeStampExtended=false;
	        int ix=0;
	        
			// Only the low 24 bits fit the header field; for example 0x1000010 becomes 0x000010.
			long tc24=timecode & 0xFFFFFFL;
	        if(tc24==0xFFFFFFL)
	        	tc24=0;
			    
	        if(protocol==4)
	        {
				WOWZSession wowzSession=IFasterByteArrayOutputStream.getWOWZSession(os);
				
				WOWZHeader hdr=new WOWZHeader();
				hdr.cid=cid;
				hdr.timecode=timecode;
				hdr.isTimecodeAbs=newTimebase;
				hdr.size=size;
				hdr.type=type;
				hdr.src=src;
				// updateFlags runs after every header field is set, so the flags match the final
				// values.
				hdr.updateFlags();
				
	    		amf.setSize(size);
	    		amf.setType(type);
	            amf.setTimecode(newTimebase ? 0 : timecode);
	            amf.setLastSentAbsTimecode(newTimebase);
	    		amf.setSrc(src);
	    		
	    		// The frame is bracketed by sendStart and sendStop, with the header, then the
	    		// header bytes, then the data in between.
	    		cnt+=wowzSession.sendStart(os);
	    		
	    		cnt+=wowzSession.writeHeader(os,hdr);
				
	    		if(size>0)
	    		{
					if(fastOS!=null)
					{
						if(hLen>0) 
							fastOS.write(hBuf,hBufOffset,hLen, true);
				        if(dLen>0) 
				        	fastOS.write(dBuf,dBufOffset,dLen, true);
					}
					else
					{
						if(hLen>0) 
					        os.write(hBuf,hBufOffset,hLen);
				        if(dLen>0) 
				            os.write(dBuf,dBufOffset,dLen);
					}
						
	    			cnt+=size;
	    		}
	    		
	    		cnt+=wowzSession.sendStop(os);
	        }
	        else
	        {
		        // Header layout in b: the channel byte, three timecode bytes, three size bytes
		        // (big-endian) and one type byte, giving 8 bytes. Trace: size 70000 is 0x011170
		        // and is written as 01 11 70.
		        b[ix++]=(byte)((cid)&0xFF);
		        
		        if(tc24<0xFFFFFFL)
		        {
		        	b[ix++]=(byte)((tc24>>16)&0xFF);
		        	b[ix++]=(byte)((tc24>>8)&0xFF);
		        	b[ix++]=(byte)((tc24>>0)&0xFF);
		        }
		        else
		        {
		    		timeStampExtended=true;
		        	
		        	b[ix++]=(byte)0xFF;
		        	b[ix++]=(byte)0xFF;
		        	b[ix++]=(byte)0xFF;
		        }
		        
		        b[ix++]=(byte)((size>>16)&0xFF);
		        b[ix++]=(byte)((size>>8)&0xFF);
		        b[ix++]=(byte)((size)&0xFF);
		
		        b[ix++]=(byte)(type);
		        
		    	amf.setSize(size);
		    	amf.setType(type);
		        amf.setTimecode(newTimebase ? 0 : timecode);
		
		        // The four-byte source field, written little-endian, is added only on a new
		        // timebase or a changed source, which brings ix to 12.
		        if(newTimebase || amf.getSrc()!=src )
		        {
		            b[ix++]=(byte)((src)&0xFF);
		            b[ix++]=(byte)((src>>8)&0xFF);
		            b[ix++]=(byte)((src>>16)&0xFF);
		            b[ix++]=(byte)((src>>24)&0xFF);
		            amf.setSrc(src);
		        }
		        
		        amf.setLastSentAbsTimecode(newTimebase);
		
		        // For ids of 64 and above, x = cid - 64 is written in one byte, or in two bytes
		        // low-first when over 255, and the lead byte gains 1 in the two-byte case. b is
		        // written from index 1 because b[0] held the raw id. Trace: cid 70 gives x 6 and
		        // id {0x40, 6}.
		        if(cid>=64)
		        {
					int x=cid-64;
		        	int fmt=64;
		        	
		        	byte[] id=null;
		        	if(x>0xFF)
		        	{
		        		id=new byte[3];
		        		fmt+=id.length-2;
		        		id[1]=(byte)((x)&0xFF);
		        		id[2]=(byte)((x>>8)&0xFF);
		        	}
		        	else
		        	{
		        		id=new byte[2];
		        		fmt+=id.length-2;
		        		id[1]=(byte)((x)&0xFF);
		        	}
		        	
		        	// The 0x40 flag goes on the lead byte only when the source field was left out;
		        	// otherwise the lead byte keeps no format bits.
		        	if(ix<12)
		        		id[0]=(byte)fmt;
		        	
			    	if(fastOS!=null)
			    	{
				        fastOS.write(id,0,id.length, true);
				        // Only the header bytes actually filled are copied and written, not the
				        // whole work buffer.
				        byte[] updatedB = new byte[ix -1];
				        System.arraycopy(b, 1, updatedB, 0, ix-1);
				        fastOS.write(updatedB,0 ,updatedB.length , true);
			    	}
			    	else
			    	{
				        os.write(id,0,id.length);
				        os.write(b,1, ix -1);
			    	}
		        	
		            cnt=ix+id.length-1;
		        }
		        else
		        {
		        	if(ix<12)
		        		b[0]|=(byte)0x40;
		        	
			    	if(fastOS!=null)
					{
			    		byte[] updatedB = new byte[ix];
					    System.arraycopy(b, 0, updatedB, 0, ix);
						fastOS.write(updatedB, 0,updatedB.length , true);
					}
			    	else
			    		os.write(b, 0, ix);
		            
		            cnt=ix;
		        }
		        
		        if(timeStampExtended)
		        {
		            b[0]=(byte)((timecode>>24)&0xFF);
		            b[1]=(byte)((timecode>>16)&0xFF);
		            b[2]=(byte)((timecode>>8)&0xFF);
		            b[3]=(byte)((timecode>>0)&0xFF);
		            if(fastOS!=null)
					{
		            	byte[] updatedB = new byte[4];
					    System.arraycopy(b, 0, updatedB, 0, 4);
						fastOS.write(updatedB, 0,updatedB.length , true);
					}
		            else
		            	os.write(b, 0, 4);
		            
		            cnt=4;
		        }
		        
		        // The payload goes out in pieces of at most chunkSize bytes, header bytes before
		        // data. Each piece after the first gets a continuation marker. Trace: hLen 10,
		        // dLen 300 and chunkSize 128 give pieces of 128 (10 header + 118 data), 128 and
		        // 54.
		        if(size>0)
		        {
					int pkt=hLen+dLen;
					int oCnt=0;
					int hPos=0;
					int dPos=0;
					
					while(oCnt+hPos+dPos < pkt)
					{
						if(oCnt+hPos+dPos > 0)
						{
				        	if(cid>=64)
				        	{
				        		// The continuation marker for large ids is 192 plus the extra id
				        		// length, followed by the same little-endian id bytes as in the
				        		// first header.
				        		int x=cid-64;
				        		int fmt=192;
				        		
				        		int idSize=x>0xFF ? 3 : 2;
				        		
				        		fmt+=idSize-2;
				        		b[0]=(byte)fmt;
				        		b[1]=(byte)((x)&0xFF);
				        		if(idSize==3)
				        			b[2]=(byte)((x>>8)&0xFF);
				        		
				    			if(fastOS!=null)
				    			{
				    				byte[] updatedB = new byte[idSize];
								    System.arraycopy(b, 0, updatedB, 0, idSize);
									fastOS.write(updatedB, 0,updatedB.length , true);
				    			}
				    			else
				    				os.write(b,0,idSize);
				        		
				        		cnt+=idSize;
				        	}
				        	else
				        	{
				        		// For small ids the marker is a single byte: the channel id with
				        		// the top two bits set.
				        		b[0]=(byte)(((0xFF&cid)|0xC0));
				    			if(fastOS!=null)
				    			{
				    				byte[] updatedB = new byte[1];
								    System.arraycopy(b, 0, updatedB, 0, 1);
									fastOS.write(updatedB, 0,updatedB.length , true);
				    			}
				    			else
				    				os.write(b,0,1);
				        		
				    			cnt++;
				        	}
				        	
					        if(timeStampExtended)
					        {
					            b[0]=(byte)((timecode>>24)&0xFF);
					            b[1]=(byte)((timecode>>16)&0xFF);
					            b[2]=(byte)((timecode>>8)&0xFF);
					            b[3]=(byte)((timecode>>0)&0xFF);
					            if(fastOS!=null)
								{
					            	byte[] updatedB = new byte[4];
								    System.arraycopy(b, 0, updatedB, 0, 4);
									fastOS.write(updatedB, 0,updatedB.length , true);
								}
					            else
					            	os.write(b, 0, 4);
					            
					            cnt=4;
					        }
						}
						
						int chunkLength=chunkSize;
						// The last piece is clipped to the bytes still left, so no piece goes past
						// the end of the packet.
						if(chunkLength>pkt-oCnt-hPos-dPos)
							chunkLength=pkt-oCnt-hPos-dPos;
						
						if(chunkLength>0)
						{
							if(hPos<hLen)
							{
								int hOut=chunkLength;
								if(hOut>hLen-hPos)
									hOut=hLen-hPos;
								
				    			if(fastOS!=null)
				    				fastOS.write(hBuf, hBufOffset+hPos, hOut, true);
				    			else
				    				os.write(hBuf,hBufOffset+hPos,hOut);
								
								hPos+=hOut;
								cnt+=hOut;
								chunkLength-=hOut;
							}

							if(chunkLength>0)
							{
								if(dPos<dLen)
								{
									int dOut=chunkLength;
									if(dOut>dLen-dPos)
										dOut=dLen-dPos;
									
				    				if(fastOS!=null)
				    					fastOS.write(dBuf, dBufOffset+dPos, dOut, true);
				    				else
				    					os.write(dBuf, dBufOffset+dPos, dOut);
	
									dPos+=dOut;
									cnt+=dOut;
									chunkLength-=dOut;
								}
							}
						}
					}
		        }
	        }
        }
        catch (Exception e)
        {
			// On failure the error is logged with the context string and cnt is returned as it
			// stands.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(25 * 43, "") + getContextStr() + Base64.lastIndexOf(96 - 64, ""), e);
        }

        return cnt;
    }
    
    public String getContextStr()
    {
    	return contextStr;
    }
    
    private final String buildContextStr()
    {
    	// The app name, instance name and stream name are joined, each part in its own try block
    	// so that a failure on one still keeps the others.
    	String result = "";
    	try
    	{

    		if (appInstance != null)
    		{
    			result = appInstance.getApplication().getName() + "" + appInstance.getName();
    		}
    	}
    	catch (Exception e) {}

		try
		{
			if (mediaStream != null)
			{
    			result += "" + mediaStream.getName();
    		}
		}
		catch (Exception e) {}

    	return result;
    }

}
