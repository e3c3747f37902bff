/*
 * Reads and writes MPEG-2 descriptors. decodeDescriptor peeks the tag, builds the matching
 * subclass, and that subclass's constructor consumes the tag and length. It then hands
 * DecodeDescriptorData a view limited to the body and moves the source past the body. Subclasses
 * either override DecodeDescriptorData or keep the base behaviour of copying the body raw into
 * data. toBin and binarySize write back from the decoded content, not from length.
 */
package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;

import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;

/**
 * MPEG-2 systems descriptor: tag(8) length(8) data. Subclasses decode the data of known tags.
 */
public class Descriptor
{
	public static final int TAG_VIDEO_STREAM = 2;
	public static final int TAG_REGISTRATION = 5;
	public static final int TAG_ISO_639_LANGUAGE = 10;
	public static final int TAG_STREAM_IDENTIFIER = 0x52;
	public static final int TAG_CUE_IDENTIFIER = 0x8A;

	public int tag = 0;
	public int length = 0;
	public byte[] data = null;
	private String shortName = null;

	public Descriptor()
	{
	}

	/**
	 * Reads the tag and length; decodeDescriptor decodes the body once the subclass fields are initialized.
	 */
	public Descriptor(ByteBuffer buffer)
	{
		tag = buffer.get() & 0xff;
		length = buffer.get() & 0xff;
	}

	public static Descriptor decodeDescriptor(ByteBuffer buffer)
	{
		if (buffer.remaining() < 2)
			return null;
		// Absolute get: the tag is peeked without moving the position, because the chosen
		// constructor reads it again.
		int tag = buffer.get(buffer.position()) & 0xff;
		Descriptor descriptor = null;
		switch (tag)
		{
			case TAG_VIDEO_STREAM:
				descriptor = new VideoStreamDescriptor(buffer);
				break;
			case TAG_REGISTRATION:
				descriptor = new RegistrationDescriptor(buffer);
				break;
			case TAG_ISO_639_LANGUAGE:
				descriptor = new LanguageDescriptor(buffer);
				break;
			case TAG_STREAM_IDENTIFIER:
				descriptor = new StreamIdentifierDescriptor(buffer);
				break;
			case TAG_CUE_IDENTIFIER:
				descriptor = new CUEIdentifierDescriptor(buffer);
				break;
			default:
				descriptor = new Descriptor(buffer);
				break;
		}
		int start = buffer.position();
		// A length past the limit is clipped to the bytes present. Example: tag 10 with length 8
		// at position 0 of a 10-byte buffer gives a body of bytes 2 to 10, read as two language
		// codes, and leaves the position at 10.
		int end = Math.min(start + descriptor.length, buffer.limit());
		// The duplicate shares content but has its own limit, so a subclass cannot read into the
		// next descriptor.
		ByteBuffer body = buffer.duplicate();
		body.limit(end);
		descriptor.DecodeDescriptorData(body);
		buffer.position(end);
		return descriptor;
	}

	/**
	 * Decodes the descriptor body; by default hands over to decodeDescriptorData.
	 */
	public void DecodeDescriptorData(ByteBuffer buffer)
	{
		decodeDescriptorData(buffer);
	}

	/**
	 * Keeps the raw descriptor body.
	 */
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		data = new byte[buffer.remaining()];
		buffer.get(data);
	}

	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte)tag);
		// The length byte comes from binarySize, not from the length field, so it matches the
		// bytes actually written.
		buffer.put((byte)(binarySize() - 2));
		if (data != null)
			buffer.put(data);
	}

	public int binarySize()
	{
		return 2 + (data != null ? data.length : 0);
	}

	public String getShortClassName()
	{
		if (shortName == null)
		{
			String name = getClass().getName();
			shortName = name.substring(name.lastIndexOf('.') + 1);
		}
		return shortName;
	}

	public String toString()
	{
		return getShortClassName() + " tag:" + tag + " length:" + length;
	}
}
