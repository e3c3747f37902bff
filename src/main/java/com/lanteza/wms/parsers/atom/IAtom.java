/*
 * Node of an MP4 box tree: a type id, a payload or child nodes, and depth-first search and removal
 * by type with an optional GUID prefix.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();

	public byte[] getData();

	public void setData(byte[] data);

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] uuid);

	public IAtom removeAtom(String id, byte[] uuid);

	public boolean isContainer();
}
