/*
 * Holds one STUN attribute, a type and an optional value array, and writes it as a 4-byte header
 * (type, unpadded value length) followed by the value padded to a multiple of 4. STUNMessage sizes
 * its buffer from getLength() and then calls serialize at successive offsets, each call returning
 * where the next attribute starts.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;

public class STUNMessageAttribute 
{
    private static final Class<STUNMessageAttribute> loggerClass = STUNMessageAttribute.class;

    public static final int HEADER_SIZE = 4;

    protected int attrType = 0;
    /**
     * Stored as given, not copied; null means no value and counts as length 0.
     */
    protected byte[] value = null;

    public STUNMessageAttribute()
    {
    }
    
    public STUNMessageAttribute(int attrType)
    {
        this.attrType = attrType;
    }

    public STUNMessageAttribute(int attrType, byte[] value)
    {
        this.attrType = attrType;
        this.value = value;
    }

    public int getType()
    {
        return this.attrType;
    }

    public void setType(int attrType)
    {
        this.attrType = attrType;
    }

    public byte[] getValue()
    {
        return this.value;
    }

    public void setValue(byte[] value)
    {
        this.value = value;
    }
    
    /**
     * A 5-byte value gives 5 without padding and 8 with it; null gives 0 either way.
     */
    public int getValueLength(boolean addPadding)
    {
        int length = 0;
        if (this.value == null)
            return length;
        
        length = value.length;
        
        if (addPadding)
            length += (length % 4 == 0) ? 0 : (4 - length % 4);            
        
        return length;
    }

    public int getLength()
    {
        return HEADER_SIZE + getValueLength(true);
    }
    
    /**
     * The header carries the unpadded length; padding bytes are skipped, not written, so they keep
     * whatever the buffer holds.
     */
    public int serialize(byte[] buffer, int offset)
    {
        // 00 - 01 - attribute type
        BufferUtils.intToByteArray(this.attrType, buffer, offset, 2);
        offset += 2;
        
        // 02 - 03 - size
        BufferUtils.intToByteArray(getValueLength(false), buffer, offset, 2);
        offset += 2;
        
        if (this.value != null)
        {
            System.arraycopy(this.value, 0, buffer, offset, this.value.length);
            offset += getValueLength(true);
        }
        
        return offset;
    }

}
