/*
 * Keeps the language entries in a LinkedHashMap keyed by the three-character code, so they are
 * written back in the order first read, 4 bytes per entry.
 */
package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ISO_639_language_descriptor (ISO 13818-1 2.6.18).
 */
public class LanguageDescriptor extends Descriptor
{
	public static class LanguageCode
	{
		public String code = null;
		public int audioType = 0;

		public LanguageCode(String code, int audioType)
		{
			this.code = code;
			this.audioType = audioType;
		}

		public String toString()
		{
			return code + "(" + audioType + ")";
		}
	}

	public Map<String, LanguageCode> codes = new LinkedHashMap<String, LanguageCode>();

	public LanguageDescriptor()
	{
		super();
		tag = TAG_ISO_639_LANGUAGE;
		length = 0;
	}

	public LanguageDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public void DecodeDescriptorData(ByteBuffer buffer)
	{
		// Each entry takes 3 code bytes and 1 audio type byte, and 1 to 3 trailing bytes are
		// skipped. A code seen twice keeps its first position but takes the later audio type. The
		// raw data field is not filled.
		while (buffer.remaining() >= 4)
		{
			byte[] codeBytes = new byte[3];
			buffer.get(codeBytes);
			int audioType = buffer.get() & 0xff;
			// Decoded with the platform default charset, matching getBytes in toBin.
			String code = new String(codeBytes);
			codes.put(code, new LanguageCode(code, audioType));
		}
	}

	@Override
	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte)tag);
		buffer.put((byte)(binarySize() - 2));
		for (LanguageCode code : codes.values())
		{
			byte[] codeBytes = code.code.getBytes();
			// Each code must encode to at least 3 bytes, or put throws. Only the first 3 are
			// written.
			buffer.put(codeBytes, 0, 3);
			buffer.put((byte)code.audioType);
		}
	}

	@Override
	public int binarySize()
	{
		return 2 + 4 * codes.size();
	}

	public String toString()
	{
		return getShortClassName() + " tag:" + tag + " codes:" + codes.values();
	}
}
