/*
 * Carries the state of one decode pass. It holds the current encoding and three lists (objects,
 * strings and traits) indexed in the order items were added, which is the order reference indexes
 * on the wire count from. The intData slot passes an already-read U29 header from one decoder to
 * the next: setIntData fills it and clearIntData takes it once.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one deserialize pass: current encoding and the AMF3 reference tables.
 */
public class AMFDataContextDeserialize
{
	/**
	 * A pass starts in AMF0; an AMF3 switch marker changes this for a single value.
	 */
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();
	private boolean intDataSet = false;
	private int intData = 0;

	public AMFDataContextDeserialize()
	{
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == AMFData.OBJECT_ENCODING_AMF0;
	}

	public void addObject(AMFData obj)
	{
		objects.add(obj);
	}

	public AMFData getObject(int idx)
	{
		// A reference past the end of the table yields null rather than an exception.
		if (idx < 0 || idx >= objects.size())
			return null;
		return objects.get(idx);
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int idx)
	{
		// A missing string index yields "" rather than null.
		if (idx < 0 || idx >= strings.size())
			return "";
		return strings.get(idx);
	}

	/**
	 * Traits entry: [0] class name, [1] Boolean dynamic, [2] String[] sealed member names.
	 */
	public void addTraits(Object[] trait)
	{
		traits.add(trait);
	}

	public Object[] getTraits(int idx)
	{
		if (idx < 0 || idx >= traits.size())
			return null;
		return traits.get(idx);
	}

	/**
	 * The AMF3 array decoder sets this after consuming the array header so the mixed-array decoder
	 * can read it.
	 */
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * This returns the stored header and resets both the value and the flag, so a stale header
	 * cannot be read twice.
	 */
	public int clearIntData()
	{
		intDataSet = false;
		int ret = intData;
		intData = 0;
		return ret;
	}
}
