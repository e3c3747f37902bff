package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an MP4 box tree: container boxes hold child boxes, other boxes hold their payload
 * (the bytes after the 8 byte header; for uuid boxes this starts with the 16 byte GUID).
 */
public class Atom implements IAtom
{
	public static final String UUID_TYPE = "uuid";

	private String id = null;
	private byte[] data = null;
	private List<IAtom> atoms = new ArrayList<IAtom>();
	private boolean container = false;

	public Atom(String id, boolean container)
	{
		this.id = id;
		this.container = container;
	}

	public Atom(String id, byte[] data)
	{
		this.id = id;
		this.data = data;
	}

	public String getId()
	{
		return id;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public List<IAtom> getAtoms()
	{
		return atoms;
	}

	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}

	public boolean isContainer()
	{
		return container;
	}

	/**
	 * A null uuid matches any atom; otherwise the atom's data must start with the uuid bytes,
	 * since uuid boxes carry their GUID first.
	 */
	private static boolean matchesUUID(IAtom atom, byte[] uuid)
	{
		if (uuid == null)
			return true;
		byte[] atomData = atom.getData();
		if (atomData == null || atomData.length < uuid.length)
			return false;
		for (int i = 0; i < uuid.length; i++)
		{
			if (atomData[i] != uuid[i])
				return false;
		}
		return true;
	}

	/**
	 * Depth first search below this atom for the first atom of the type.
	 */
	public IAtom getAtom(String id)
	{
		return getAtom(id, null);
	}

	/**
	 * Pre-order search: an atom is checked before its children, and a whole subtree before the
	 * next sibling. This atom itself is never matched.
	 */
	public IAtom getAtom(String id, byte[] uuid)
	{
		for (IAtom atom : atoms)
		{
			if (atom.getId().equals(id) && matchesUUID(atom, uuid))
				return atom;
			IAtom found = atom.getAtom(id, uuid);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Removes the first match in getAtom's order from whichever parent holds it.
	 */
	public IAtom removeAtom(String id, byte[] uuid)
	{
		for (int i = 0; i < atoms.size(); i++)
		{
			IAtom atom = atoms.get(i);
			if (atom.getId().equals(id) && matchesUUID(atom, uuid))
				return atoms.remove(i);
			IAtom removed = atom.removeAtom(id, uuid);
			if (removed != null)
				return removed;
		}
		return null;
	}

	/**
	 * Counts an 8 byte header for every box; e.g. a container with children of 4 and 12 payload
	 * bytes gives 8 + 12 + 20 = 40.
	 */
	public int getSize()
	{
		if (!container)
			return 8 + (data == null ? 0 : data.length);
		int size = 8;
		for (IAtom atom : atoms)
		{
			if (atom instanceof Atom)
				size += ((Atom)atom).getSize();
		}
		return size;
	}

	public String toString()
	{
		return "[" + id + "] size:" + getSize() + (container ? " children:" + atoms.size() : "");
	}
}
