/*
 * Turns MP4 box bytes into an atom tree under a container atom with id "root". Boxes whose type is
 * in CONTAINER_TYPES are parsed recursively into nested atoms, and any other box keeps a copy of
 * its payload. Parsing of a level stops silently at the first truncated or malformed box and keeps
 * the boxes read so far.
 */
package com.lanteza.wms.parsers.atom;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses MP4 box bytes into a tree of atoms.
 */
public class AtomBytesToTree
{
	public static final String ROOT_ID = "root";
	public static final Set<String> CONTAINER_TYPES = new HashSet<String>(Arrays.asList(new String[]{
		"moov", "trak", "mdia", "minf", "stbl", "dinf", "edts", "mvex", "moof", "traf", "mfra", "udta", "sinf", "schi", "meco"}));

	public AtomBytesToTree()
	{
	}

	/**
	 * Parses all top level boxes into the children of an unnamed root atom.
	 */
	public IAtom bytesToAtoms(byte[] bytes)
	{
		Atom root = new Atom(ROOT_ID, true);
		if (bytes != null)
			parseChildren(root, bytes, 0, bytes.length);
		return root;
	}

	/**
	 * Parses the first box of the bytes.
	 */
	public IAtom bytesToAtom(byte[] bytes)
	{
		if (bytes == null || bytes.length < 8)
			return null;
		Atom root = new Atom(ROOT_ID, true);
		parseChildren(root, bytes, 0, bytes.length);
		if (root.getAtoms().size() == 0)
			return null;
		return root.getAtoms().get(0);
	}

	private void parseChildren(Atom parent, byte[] bytes, int offset, int end)
	{
		int pos = offset;
		while (pos + 8 <= end)
		{
			long size = readUInt32(bytes, pos);
			String type = new String(bytes, pos + 4, 4);
			int headerSize = 8;
			// Size 1 means a 64-bit size follows the type, which makes the header 16 bytes; size 0
			// means the box runs to the end of the enclosing range.
			if (size == 1)
			{
				if (pos + 16 > end)
					break;
				size = (readUInt32(bytes, pos + 8) << 32) | readUInt32(bytes, pos + 12);
				headerSize = 16;
			}
			else if (size == 0)
				size = end - pos;
			// Example: the header 00 00 00 10 'free' gives size 16, an 8 byte payload, and the
			// next box at pos + 16.
			if (size < headerSize || pos + size > end)
				break;
			int dataStart = pos + headerSize;
			int dataEnd = (int)(pos + size);
			if (CONTAINER_TYPES.contains(type))
			{
				Atom atom = new Atom(type, true);
				parseChildren(atom, bytes, dataStart, dataEnd);
				parent.addAtom(atom);
			}
			else
			{
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(bytes, dataStart, data, 0, data.length);
				parent.addAtom(new Atom(type, data));
			}
			pos = dataEnd;
		}
	}

	private static long readUInt32(byte[] bytes, int pos)
	{
		// Big-endian unsigned read; the first byte is widened to long so values from 2^31 up stay
		// positive.
		return ((long)(bytes[pos] & 0xff) << 24) | ((bytes[pos + 1] & 0xff) << 16) | ((bytes[pos + 2] & 0xff) << 8) | (bytes[pos + 3] & 0xff);
	}
}
