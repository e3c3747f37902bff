/*
 * Parses one splice information section (table ID 0xFC) from an MPEG-2 section in its constructor.
 * Fields are read in a fixed order: protocol version, encryption flag and algorithm, a 33-bit PTS
 * adjustment, control word index, the splice command, then the descriptor loop. The command type
 * code selects a SpliceCommand subclass, and descriptors are collected by tag. toString summarises
 * the result.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceInformationTable {

	public static final int INVALID = -1;
	public static final int SIT_TABLE_ID = 0xFC;
	
	public int protocolVersion = INVALID;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = INVALID;
	public long ptsAdjustment = INVALID;
	
	public int cwIndex = INVALID;
	
	public SpliceCommand command = null;
	
	/**
	 * Keyed by descriptor tag, so a later descriptor with the same tag replaces the earlier one.
	 */
	public Map<Integer,Descriptor> spliceDescriptors = new HashMap<Integer,Descriptor>();
	
	public int encryptedCRC = INVALID;

	public SpliceInformationTable(MPEG2Section section) {
		// A wrong table ID throws IllegalArgumentException, which SITAssembler catches and logs.
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(Base64.lastIndexOf(-47 - 6, "")+section.getTableID()+Base64.lastIndexOf(125+62, "")+SIT_TABLE_ID);
		
		if (section.getTableID() != SIT_TABLE_ID) {
            throw new IllegalArgumentException(JSON.regionMatches("", -17- -54) + section.getTableID());
		}

    	// TODO: private_indicator		/* 1 bits */
    	// TODO: sap_flag				/* 2 bits */
		
        // 3 bytes consumed
		
    	section.skip(3);
    	int spliceDataIndex = 4;
    	
    	protocolVersion = section.read();
    	spliceDataIndex++;
    	int tmp_encrypted_packet = section.read();
    	spliceDataIndex++;
    	
    	// Example: byte 0x83 gives encryptedPacket true and encryptionAlgorithm (0x02>>1)=1, and
    	// bit 0 becomes bit 32 of ptsAdjustment.
    	encryptedPacket = (tmp_encrypted_packet&0x80) == 0x80;
    	encryptionAlgorithm = (tmp_encrypted_packet&0x7E) >> 1;
    	ptsAdjustment = ((long)(tmp_encrypted_packet&0x01)) << 32;
    	// The & 0xffffffffL widens the four bytes as unsigned. Otherwise a value such as
    	// 0x80000000 would sign-extend and overwrite bit 32, set just above.
    	ptsAdjustment = ptsAdjustment | (section.readInt(4, 0xffffffff) & 0xffffffffL);
    	spliceDataIndex+=4;
    	
    	cwIndex = section.read(); // Control word
    	spliceDataIndex++;
    	
    	int spliceCommandLength = section.readInt(2, 0xffff);
    	spliceDataIndex+=2;
    	
    	int spliceCommandType = section.read();
    	spliceDataIndex++;
    	
    	// With a zero length no command object is made, so command stays null and toString leaves
    	// it out.
    	if (spliceCommandLength > 0) {
    		byte scData[] = new byte[spliceCommandLength]; 
        	ByteBuffer scBuffer = ByteBuffer.wrap(scData);    		
    		switch (spliceCommandType) {
    			case SpliceCommand.SPLICE_COMMAND_NULL: {
    				command = new SpliceNullCommand();
    				break;
    			}
    			case SpliceCommand.SPLICE_COMMAND_SCHEDULE: {
    				command = new SpliceScheduleCommand(scBuffer);
    				break;
    			}
    			case SpliceCommand.SPLICE_COMMAND_INSERT: {
    				command = new SpliceInsertCommand(scBuffer);
    				break;
    			}
    			case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL: {
    				command = new SpliceTimeSignalCommand(scBuffer);
    				break;
    			}
    			case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES: {
    				command = new SpliceBandwidthReservationCommand();
    				break;
    			}
    			// An unknown type code is kept as its number in a plain SpliceCommand.
    			default: {
    				command = new SpliceCommand();
    				command.type = spliceCommandType;
    				break;
    			}
    		}
    	}
    	spliceDataIndex += spliceCommandLength;
    	
    	int descriptorLoopLength = section.readInt(2, 0xffff);
    	spliceDataIndex+=2;
    	if (descriptorLoopLength > 0) {
    		byte d[] = new byte[descriptorLoopLength];
    		section.readBytes(d, 0, descriptorLoopLength);

    		ByteBuffer descriptorsBB = ByteBuffer.wrap(d);
    		// Descriptors are decoded one after another until the copied loop bytes are used up.
    		while(descriptorsBB.hasRemaining()) {
    			Descriptor descriptor = Descriptor.decodeDescriptor(descriptorsBB);
    			spliceDescriptors.put(descriptor.tag,descriptor);
    		}
    	}
    	spliceDataIndex += descriptorLoopLength;
    	
    	
    	// Reserved...
    	// Accounting for alignment stuffing bytes
    	if (encryptedPacket)
    		spliceDataIndex += 4;
    	if (section.getSectionLength() > spliceDataIndex)
    		section.skip(spliceDataIndex);
    	
    	// encryptedCRC holds the next four bytes only for encrypted packets; otherwise it stays
    	// -1.
    	if (encryptedPacket) {
    		encryptedCRC = section.readInt(4, 0xffffffff);    		
    		// TODO: decrypt splice information from here to encrypted CRC
    	}
    	
	}
	
	/**
	 * Encryption details appear only for encrypted packets. The PTS adjustment, the command and
	 * every descriptor follow, with descriptors in the map's iteration order.
	 */
	public String toString()
	{
        StringBuilder spliceDesc = new StringBuilder();
        
        spliceDesc.append(getClass().toString());
        if (encryptedPacket) {
        	spliceDesc.append(Base64.lastIndexOf(9*15, ""));
        	spliceDesc.append(encryptionAlgorithm);
        	spliceDesc.append(JSON.regionMatches("", 116-60)+cwIndex);
        }
        spliceDesc.append(String.format(Base64.lastIndexOf(76+123, ""),ptsAdjustment));
        if (command != null)
        	spliceDesc.append(" "+command.toString());
        for (Descriptor d : spliceDescriptors.values()) {
        	spliceDesc.append(" "+d.toString());
        }

        return spliceDesc.toString();
	}

}
