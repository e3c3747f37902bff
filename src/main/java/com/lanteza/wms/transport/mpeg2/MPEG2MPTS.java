/*
 * Splits a buffer of MPEG-2 transport stream bytes into fixed 188-byte packets and hands each
 * packet to the processor registered for its PID. processNewBuffer wraps the bytes in an
 * MPEG2MPTSBuffer. Its readPacket reuses one MPEG2Packet, parses the 4-byte header and exposes the
 * other 184 bytes as a payload view over the same array. Processors live in a PID-keyed map. The
 * PAT assembler registers its section assembler there through startStream, and video and audio
 * processors are added by startStreamVideo and startStreamAudio, while PMT and SCTE-35 SIT
 * assemblers are tracked in their own maps and given this object when monitoring starts. listen
 * must be called first, because startStream, stopStream and the error paths log through the
 * listener.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	/**
	 * Incremented once for each packet whose header loads successfully, across every buffer
	 * processed by this object, and never reset.
	 */
	public long packetCount = 0;
	
    /**
     * Every packet is this many bytes: a 4-byte header followed by a 184-byte payload.
     */
    public static final int TS_PACKETLEN = 188;
    public static final int INVALID = -1;

    private IMPEG2StreamListener listener = null; 
	
	/**
	 * At most one processor per 13-bit PID; startStream replaces any earlier entry for the same
	 * PID.
	 */
	private Map<Integer,IMPEG2PacketProcessor> processors = new HashMap<Integer,IMPEG2PacketProcessor>();

    // The PAT monitor
    private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
    
    // PMT monitors
    private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
    
    // SIT monitors: Map<pid,SITAssembler>
    private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();

    // PCR PID
    private int pcrPid = INVALID;

	/**
	 * Inner (non-static) class, so the parsing code can update packetCount and log through the
	 * enclosing object's listener.
	 */
	public class MPEG2MPTSBuffer {

        public class MPEG2Packet {
            public static final byte TS_SYNCBYTE = 0x47;

            /**
             * View over the same backing array as buffer, covering the 184 bytes after the header;
             * clear sets it to null between packets.
             */
            private ByteBuffer payload = null;

            public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY        = 0x01;
            public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY      = 0x02;
            public static final byte ADAPTATION_CONTROL_BOTH                = 0x03;

            public static final byte ADAPTATION_FIELD_PRESENT_MASK          = 0x02;
            public static final byte PAYLOAD_PRESENT_MASK                   = 0x01;

            /**
             * Reused for every packet and printed by toString(String).
             */
            byte[] header = new byte[4];

            public boolean transportError;
            public boolean PUSI;
            public boolean transportPriorty;
            public int PID;
            public byte transportScrambling;
            public byte adaptationFieldControl;
            public byte continuityCounter;
          
            public void clear()
            {
                payload = null;
                transportError = false;
                PUSI = false;
                transportPriorty = false;
                PID = INVALID;
                // INVALID (-1) narrowed to a byte, so the byte fields read as -1 until a header is
                // parsed.
                transportScrambling = INVALID;
                adaptationFieldControl = INVALID;
                continuityCounter = INVALID;
            }

            /**
             * Returns false when fewer than 188 bytes remain, so a trailing partial packet is
             * never consumed.
             */
            public boolean LoadPacketData() throws IllegalArgumentException {
               
            	// if we don't have the next packet end here.
                if ((buffer.position() + TS_PACKETLEN) > buffer.limit()) {
                	return false;
                }
               
              // The mark lets dumpPacket rewind to the first byte of this packet.
              buffer.mark(); // Save packet index for later
              buffer.get(header,0,4);

            if (header[0] != TS_SYNCBYTE)
            {
                clear();
                // A bad sync byte throws; processNewBuffer catches it, so the remaining packets of
                // that buffer are not processed.
                throw new IllegalArgumentException(Base64.lastIndexOf(-39 - -24, "") + Integer.toHexString(0xFF & header[0]));
            }
            transportError = (header[1] & 0x80) == 0x80;
            PUSI = (header[1] & 0x40) == 0x40;
            transportPriorty = (header[1] & 0x20) == 0x20;
            // PID is the low 5 bits of header byte 1 followed by all of byte 2, e.g. bytes 0x41
            // 0x00 give PUSI set and PID 0x100 (256).
            PID = header[1] & 0x1F;
            PID <<= 8;
            PID += (header[2] & 0xFF);

            transportScrambling = (byte)((header[3] & 0xC0) >> 6);
            adaptationFieldControl = (byte)((header[3] & 0x30) >> 4);
            continuityCounter = (byte)(header[3] & 0x0F);
            // The wrap offset is an absolute index into the backing array, so payload.position()
            // is also absolute, which payloadReadFragment relies on.
            payload = ByteBuffer.wrap(buffer.array(),buffer.position(),TS_PACKETLEN-4);
            buffer.position(buffer.position() + TS_PACKETLEN-4);
            packetCount++;
            return true;
        }

        /**
         * Returns null when the leading adaptation_field_length byte is 0. Otherwise it copies
         * that many bytes out, which leaves the payload positioned at the data after the
         * adaptation field.
         */
        public AdaptationField adaptationFieldRead() {
            AdaptationField af = new AdaptationField();
            int afLen = payloadRead();
            if (afLen <= 0)
                return null;
            
            byte[] pdata = new byte[afLen];
            payloadRead(pdata,0,afLen);

            
            ByteArrayInputStream bis = new ByteArrayInputStream(pdata);
            
            int i1 = bis.read();
            af.discontinuity = (i1 & 0x80) == 0x80;
            af.randomAccess = (i1 & 0x40) == 0x40;
            af.streamPriority = (i1 & 0x20) == 0x20;
            af.pcrFlag = (i1 & 0x10) == 0x10;
            af.opcrFlag = (i1 & 0x08) == 0x08;
            af.splicingPoint = (i1 & 0x04) == 0x04;
            af.privateDataFlag = (i1 & 0x02) == 0x02;
            af.extension = (i1 & 0x01) == 0x01;
            
            byte[] buffer = new byte[6];
            if (af.pcrFlag)
            {
            	bis.read(buffer,0,6);
                // Follows the PCR layout of a 33-bit base and a 9-bit extension in 6 bytes. The
                // base is taken from the first five bytes shifted right by 7, and the extension
                // from the last two bytes masked to 9 bits.
                af.pcrClock90 = BufferUtils.byteArrayToLong(buffer, 0, 5);
                af.pcrClock90 >>= 7;
                af.pcrClock27 = BufferUtils.byteArrayToLong(buffer, 4, 2);
                af.pcrClock27 &= 0x1FF;
            }
            if (af.opcrFlag)
            {
            	bis.read(buffer,0,6);
                af.opcrClock90 = BufferUtils.byteArrayToLong(buffer, 0, 5);
                af.opcrClock90 >>= 7;
                af.opcrClock27 = BufferUtils.byteArrayToLong(buffer, 4, 2);
                af.opcrClock27 &= 0x1FF;
            }
            if (af.splicingPoint)
                af.splicCountdown = bis.read();
            if (af.privateDataFlag)
            {
                af.privateDataLength = bis.read();
                af.privateData = new byte[af.privateDataLength];
                bis.read(af.privateData, 0, af.privateDataLength);
            }
            if (af.extension)
            {
            	// Skips the adaptation field extension length byte.
            	bis.read();
            	
            	i1 = bis.read();
                af.ltwFlag = (i1 & 0x80) == 0x80;
                af.piecewiseRateFlag = (i1 & 0x40) == 0x40;
                af.seemlessSpliceFlag = (i1 & 0x20) == 0x20;
                if (af.ltwFlag)
                {
                	i1 = bis.read();
                    af.ltwValidFlag = (i1 & 0x80) == 0x80;
                    af.ltwOffset = (i1 & 0x7F) << 8;
                    i1 = bis.read();
                    af.ltwOffset |= i1;
                }
                if (af.piecewiseRateFlag)
                {
                	i1 = bis.read();

                	// Piecewise rate is 22 bits: the low 6 bits of this byte, then two full bytes.
                	af.piecewiseRate = (i1 & 0x3F) << 16;

                	i1 = bis.read();
                	
                    af.piecewiseRate |= i1 << 8;
                    
                    i1 = bis.read();
                    
                    af.piecewiseRate |= i1;
                    
                }
                if (af.seemlessSpliceFlag)
                {
                    i1 = bis.read();
                    
                    af.spliceType = (i1 & 0xF0) >> 4;
                    // DTS_next_AU is 33 bits spread over 5 bytes as 3, 15 and 15 bits, each group
                    // followed by a marker bit that the masks and shifts drop.
                    af.dtsNextAU = (long)(i1 & 0x0E) << 29;
                    
                    i1 = bis.read();
                    af.dtsNextAU |= i1 << 22;
                    
                    i1 = bis.read();
                    af.dtsNextAU |= (i1 & 0xFE) << 14;
                    
                    i1 = bis.read();
                    af.dtsNextAU |= i1 << 7;
                    
                    i1 = bis.read();
                    af.dtsNextAU |= (i1 & 0xFE) >> 1;
                }
            }
            return af;

        }

        /**
         * Returns the next payload byte as 0 to 255; ByteBuffer.get throws
         * BufferUnderflowException once the payload is exhausted.
         */
        public int payloadRead() {
            return payload.get() & 0xFF;
        }
        /**
         * A short read is logged rather than thrown; ByteBuffer's bulk get then copies no bytes
         * and leaves the position unchanged.
         */
        public void payloadRead(byte[] bytes_,int start,int sz)
        {
        	try
        	{
        		payload.get(bytes_,start,sz);
        	}
        	catch(Exception e)
        	{
        		listener.logError(JSON.regionMatches("", 6 - 15) + sz + Base64.lastIndexOf(-7 - 19, "") + payloadAvailable());
        	}
        }
        
        /**
         * Advances past size bytes; a size beyond the payload limit throws
         * IllegalArgumentException from position(), which is not caught here.
         */
        public PacketFragment payloadReadFragment(int size)
        {
        	PacketFragment packetFragment = new PacketFragment(payload.array(),payload.position(),size);
        	payload.position(payload.position() + size);
            return packetFragment;
        }
        
 
        /**
         * Reads size bytes big-endian and masks the result, e.g. size 2, bytes 0xE1 0x00, mask
         * 0x1FFF gives 0x0100; with size above 4 the high bytes shift out of the int.
         */
        public int payloadReadInt(int size, int mask) {
            int retval = 0;
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    retval <<= 8;
                }
                retval |= payloadRead();
            }
            
            retval &= mask;
            return retval;
        }

        /**
         * Skipping past the limit is logged instead of thrown, and the position stays where it
         * was.
         */
        public void payloadSkip(int size) {
        	try {
        		payload.position(payload.position() + size);
        	}
        	catch(Exception e)
        	{
        		// illegal argument exception
        		listener.logError(Base64.lastIndexOf(63 - -19, "") + PID + Base64.lastIndexOf(303/76, "")+ size + Base64.lastIndexOf(51*57, "") + payloadAvailable());
        	}
        }

        public int payloadAvailable() {
            return payload.remaining();
        }

        /**
         * Paired with payloadReset so a caller can peek at payload bytes and rewind.
         */
        public void payloadMark() {
            payload.mark();
        }

        public void payloadReset() {
            payload.reset();
        }

        @Override
        public String toString() {
            return toString("");
        }

        public String toString(String prefix) {
            StringBuilder strbuf = new StringBuilder();
            strbuf.append(String.format(JSON.regionMatches("", 47 * 61), prefix, PID));
            if (PUSI)
                strbuf.append(Base64.lastIndexOf(39 * 19, ""));
            if ((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK) {
                strbuf.append(JSON.regionMatches("", 55 * 43));
            }
            strbuf.append(String.format(Base64.lastIndexOf(58 - 60, ""), continuityCounter));
            for (int i = 0; i < header.length; i++) {
                strbuf.append(String.format(Base64.lastIndexOf(101 - 19, ""), header[i]));
            }
            return strbuf.toString();
        }

        public String toString(int payloadbytes) {
            return toString(payloadbytes, "");
        }

        /**
         * Consumes payloadbytes bytes and then calls payload.reset(), so payloadMark must have
         * been called on this packet first or an InvalidMarkException is thrown.
         */
        public String toString(int payloadbytes, String prefix) {
            StringBuilder strbuf = new StringBuilder();
            strbuf.append(toString(prefix));
            int i;
            for (i = 0; i < payloadbytes; i++) {
                byte b = payload.get();
                strbuf.append(String.format(Base64.lastIndexOf(1037 / 157, ""), b));
            }
            payload.reset();
            return strbuf.toString();
        }

        /**
         * Rewinds to the mark set in LoadPacketData and prints all 188 bytes, 16 per line, each
         * line prefixed with its buffer position. It then restores the saved position so packet
         * reading can continue.
         */
        public String dumpPacket(String prefix) {
            int savepos = buffer.position();
            buffer.reset(); // Rewind back to packet start
            int bytesread = 0;
            StringBuilder strbuf = new StringBuilder();
            while (bytesread < TS_PACKETLEN) {
                strbuf.append(String.format(JSON.regionMatches("", 1008 / 212), prefix, buffer.position()));
                int i;
                for (i = 0; i < 0x10; i++) {
                    strbuf.append(String.format(JSON.regionMatches("", 1331 / 216), buffer.get()));
                    bytesread++;
                    if (bytesread >= TS_PACKETLEN) {
                        break;
                    }
                }
                strbuf.append("\n");
            }
            strbuf.append("\n");
            buffer.position(savepos); // Restore buffer in case its used again
            return strbuf.toString();
        }
    }
    /**
     * One packet object is shared by all readPacket calls, so a returned packet is overwritten by
     * the next call and must not be kept.
     */
    private MPEG2Packet packet = null;
	private ByteBuffer buffer = null;
	
    public MPEG2MPTSBuffer(byte[] buf, int offset, int len) {
        buffer = ByteBuffer.wrap(buf,offset,len);
    }

    
    /**
     * Returns null at the end of the buffer; a bad sync byte propagates as
     * IllegalArgumentException.
     */
    public MPEG2Packet readPacket() throws IllegalArgumentException {
        if (packet == null) {
            packet = new MPEG2Packet();
        }
        packet.clear();
        if (packet.LoadPacketData())
            return packet;
        return null; // eof
    }

}



    public void listen(IMPEG2StreamListener l) {
		listener = l;
	}

    public void startStreamPAT()
    {
    	patAssembler.monitorStart(listener, this);
    }
    
    /**
     * Only one assembler per program entry; a repeated call for an entry already monitored does
     * nothing.
     */
    public void startStreamPMT(ProgramAssociationTable.ProgramEntry network)
    {
    	MPEG2PMTAssembler assembler = pmtAssemblers.get(network);
    	if (assembler == null) {
            assembler = new MPEG2PMTAssembler();
            pmtAssemblers.put(network, assembler);
            assembler.monitorStart(network, listener, this);
        }
    }
    
    /**
     * Removes the assembler before stopping it, so a later startStreamPMT for the same entry
     * creates a fresh one.
     */
    public void stopStreamPMT(ProgramAssociationTable.ProgramEntry network)
    {
    	MPEG2PMTAssembler assembler = pmtAssemblers.remove(network);
    	if(assembler != null)
    	{
    		assembler.monitorStop();
    	}
    }
    
    /**
     * Replaces any processor already registered on this PID, because startStream stops the old one
     * first.
     */
    public void startStreamVideo(int pid, int codec) {
        MPEG2VideoPacketProcessor video = new MPEG2VideoPacketProcessor(pid, listener);
        video.setCodec(codec);
    	startStream(pid,video);
	}

    public void startStreamAudio(int pid, int codec) {
        MPEG2AudioPacketProcessor audio = new MPEG2AudioPacketProcessor(pid, listener);
        audio.setCodec(codec);
        startStream(pid,audio);
	}

    public void setPCRPid(int pid)
    {
        if(pid != INVALID && pid != 0x1FFF)
        {
            if(pcrPid != INVALID)
            {
            }
            else
            {
            }
        }
    }
    
    public int getPCRPid() {
        return pcrPid;
    }
    
    /**
     * Repeated calls for the same PID keep the first assembler and do not restart it.
     */
    public void startStreamSCTE(int pid)
    {
    	if(!sitAssemblers.containsKey(pid))
    	{
    		SITAssembler sit = new SITAssembler();
    		sitAssemblers.put(pid,sit);
    		
    		sit.monitorStart(pid, this.listener, this);
    	}
    }
    
    public void stopStreamSCTE(int pid)
    {
    	if(sitAssemblers.containsKey(pid))
    	{
    		SITAssembler sit = sitAssemblers.remove(pid);
    		sit.monitorStop();
    	}
    }
    
    
	/**
	 * Logs through listener, so listen must have been called first or this throws
	 * NullPointerException.
	 */
	public void startStream(int pid,IMPEG2PacketProcessor processor) {
        if(processors.containsKey(pid))
        	stopStream(pid);
		processors.put(pid, processor);
		listener.logInfo(String.format(JSON.regionMatches("", 1644 / 244), getShortClassName(),pid));
	}
	
	/**
	 * Logs even when nothing was registered for the PID.
	 */
	public void stopStream(int pid) {
		if(processors.containsKey(pid))
			processors.remove(pid);
		listener.logInfo(String.format(Base64.lastIndexOf(21 * 51, ""), getShortClassName(),pid));
	}

	/**
	 * Each call wraps a new buffer, so nothing is carried between calls. Any exception ends the
	 * loop for this buffer, and the warning is logged only when the listener's throttle allows it.
	 */
	public void processNewBuffer(byte[] buf, int offset, int len) throws IOException {
		// hand each packet to the processor registered for its PID
		MPEG2MPTSBuffer mpeg2buffer = new MPEG2MPTSBuffer(buf, offset, len);
		try
		{
			MPEG2MPTSBuffer.MPEG2Packet packet;
			while((packet = mpeg2buffer.readPacket()) != null)
			{
				// The null check covers a PID registered with a null processor, which containsKey
				// alone still reports as present.
				if(processors.containsKey(packet.PID))
				{
					IMPEG2PacketProcessor processor = processors.get(packet.PID);
					if(processor != null)
					{
						processor.processMpeg2Packet(packet);
					}
				}
			}
		}
		catch(Exception e)
		{
			if(listener.logThrottleDoLog())
				listener.logWarn(String.format(Base64.lastIndexOf(78 + 39, ""), getShortClassName(), e.toString()));
		}
	}


	/**
	 * Returns the last element after splitting the fully qualified class name, used as a short
	 * prefix in log messages.
	 */
	public String getShortClassName() {
		String name = this.getClass().getName();
		String[] nameParts = name.split(Base64.lastIndexOf(79 + 8, ""));
		return nameParts[nameParts.length - 1];
	}
}
