/*
 * Writes an atom tree as MP4 boxes, the reverse of AtomBytesToTree. A container's children are
 * serialized first so that its size is known, and the root atom contributes only its children. A
 * null atom gives an empty array.
 */
package com.lanteza.wms.parsers.atom;

import java.io.ByteArrayOutputStream;

/**
 * Serializes an atom tree back to MP4 box bytes. The unnamed root atom writes only its children.
 */
public class AtomTreeToBytes
{
	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom atom)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (atom == null)
			return out.toByteArray();
		if (AtomBytesToTree.ROOT_ID.equals(atom.getId()))
		{
			for (IAtom child : atom.getAtoms())
				write(out, child);
		}
		else
			write(out, atom);
		return out.toByteArray();
	}

	private void write(ByteArrayOutputStream out, IAtom atom)
	{
		byte[] body = null;
		if (atom.isContainer())
		{
			ByteArrayOutputStream childOut = new ByteArrayOutputStream();
			for (IAtom child : atom.getAtoms())
				write(childOut, child);
			body = childOut.toByteArray();
		}
		else
			body = atom.getData() == null ? new byte[0] : atom.getData();
		// The size covers the 8 byte header plus the body. Above the 32-bit range the size field
		// becomes 1 and a 64-bit size follows, which adds 8 header bytes.
		long size = 8L + body.length;
		if (size > 0xffffffffL)
		{
			writeUInt32(out, 1);
			out.write(atom.getId().getBytes(), 0, 4);
			size += 8;
			writeUInt32(out, size >>> 32);
			writeUInt32(out, size & 0xffffffffL);
		}
		else
		{
			writeUInt32(out, size);
			out.write(atom.getId().getBytes(), 0, 4);
		}
		out.write(body, 0, body.length);
	}

	private static void writeUInt32(ByteArrayOutputStream out, long value)
	{
		out.write((int)((value >> 24) & 0xff));
		out.write((int)((value >> 16) & 0xff));
		out.write((int)((value >> 8) & 0xff));
		out.write((int)(value & 0xff));
	}
}
