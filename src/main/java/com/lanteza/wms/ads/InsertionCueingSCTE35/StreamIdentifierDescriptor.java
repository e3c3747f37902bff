/*
 * Models the one-byte stream identifier descriptor, tag 0x52, whose payload is a component tag. It
 * decodes, writes and prints that byte the same way CUEIdentifierDescriptor handles the cue stream
 * type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
    public int componentTag;

    public StreamIdentifierDescriptor()
    {
        super();
        tag = 0x52;
        length = 1;
        // -1 marks the component tag as unset; toBin would write it as 0xFF.
        componentTag = -1;
    }

    public StreamIdentifierDescriptor(ByteBuffer byteBuffer)
    {
        super(byteBuffer);
    }

    public void decodeDescriptorData(ByteBuffer byteBuffer)
    {
        componentTag = byteBuffer.get()&0xFF;
    }

    public void toBin(ByteBuffer byteBuffer)
    {
        byteBuffer.put((byte)0x52);
        byteBuffer.put((byte)1);

        byteBuffer.put((byte)componentTag);
    }

    public int binarySize()
    {
        // Three bytes: tag, length and the single payload byte.
        return 1+1+1;
    }

    @Override
    public String  toString() {
        return String.format(JSON.regionMatches("", 38-20), getShortClassName(), tag, componentTag);
    }
}
