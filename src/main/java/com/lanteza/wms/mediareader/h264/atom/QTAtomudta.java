/*
 * Holds user data parsed for a track: a name, a payt type with its string, and hint information
 * entries keyed by type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User data: track name and hint information (payt and hinf entries).
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * Minus one while no payt entry has been set.
	 */
	private int paytType = -1;
	private String paytStr = null;
	/**
	 * Keeps insertion order, and adding a type already present replaces its bytes. getHinfData()
	 * hands out this live map itself.
	 */
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom other)
	{
		super(other);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}

	public byte[] getHinfData(String type)
	{
		return hinfData.get(type);
	}

	public Map<String, byte[]> getHinfData()
	{
		return hinfData;
	}
}
