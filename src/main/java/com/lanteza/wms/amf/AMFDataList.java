/*
 * Holds an ordered list of AMFData values and converts it to and from bytes. Reading pulls one
 * value after another from a ByteBuffer until nothing remains. Writing emits each entry in list
 * order through a shared serialization context: it may emit an AMF3 switch marker before an entry,
 * and it drops the context back to AMF0 after every entry. Convenience add and set overloads wrap
 * plain Java values in AMFDataItem, and typed getters unwrap them, returning null, 0 or false for
 * positions past the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{

	/**
	 * The raw list used by every accessor; getValue hands it out directly, so changes made through
	 * that reference show up here.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		type = 10;
	}

	/**
	 * Each parsing constructor sets the type code before deserializing, and deserialize catches
	 * its own errors, so the object comes back typed even if parsing stops early.
	 */
	public AMFDataList(byte data[])
	{
		type = 10;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte data[], int offset, int size)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(data, offset, size));
	}

	public AMFDataList(ByteBuffer inBuffer)
	{
		type = 10;
		deserialize(inBuffer);
	}

	public AMFDataList(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		type = 10;
		deserialize(inBuffer, contextDeserialize);
	}
	
	/**
	 * Returns null for an index at or past the end instead of throwing; the entries after a
	 * removed one shift down by one.
	 */
	public AMFData remove(int idx)
	{
		if(idx<items.size())
		{
			return (AMFData)items.remove(idx);
		}
		return null;
	}
	
	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		items.add(data);
	}
	
	/**
	 * Each single-argument overload wraps the value in a new AMFDataItem and appends it at the
	 * end.
	 */
	public void add(String data)
	{
		items.add(new AMFDataItem(data));		
	}
	
	public void add(double data)
	{
		items.add(new AMFDataItem(data));		
	}
	
	public void add(int data)
	{
		items.add(new AMFDataItem(data));		
	}

	public void add(long data)
	{
		items.add(new AMFDataItem(data));		
	}

	public void add(Date data)
	{
		items.add(new AMFDataItem(data));		
	}

	public void add(boolean data)
	{
		items.add(new AMFDataItem(data));		
	}
	
	/**
	 * The indexed overloads insert before the given position and shift later entries up; an index
	 * beyond the size makes the list throw.
	 */
	public void add(int idx,AMFData data)
	{
		items.add(idx,data);
	}
	
	public void add(int idx,String data)
	{
		items.add(idx,new AMFDataItem(data));		
	}
	
	public void add(int idx,double data)
	{
		items.add(idx,new AMFDataItem(data));		
	}
	
	public void add(int idx,int data)
	{
		items.add(idx,new AMFDataItem(data));		
	}

	public void add(int idx,long data)
	{
		items.add(idx,new AMFDataItem(data));		
	}

	public void add(int idx,Date data)
	{
		items.add(idx,new AMFDataItem(data));		
	}

	public void add(int idx,boolean data)
	{
		items.add(idx,new AMFDataItem(data));		
	}	

	/**
	 * The set overloads replace an entry in place, so the position must already exist or the list
	 * throws.
	 */
	public void set(int idx, AMFData data)
	{
		items.set(idx,data);
	}
	
	public void set(int idx, String data)
	{
		items.set(idx,new AMFDataItem(data));
	}

	public void set(int idx, double data)
	{
		items.set(idx,new AMFDataItem(data));
	}
	
	public void set(int idx, int data)
	{
		items.set(idx,new AMFDataItem(data));
	}

	public void set(int idx, long data)
	{
		items.set(idx,new AMFDataItem(data));
	}

	public void set(int idx, Date data)
	{
		items.set(idx,new AMFDataItem(data));
	}

	public void set(int idx, boolean data)
	{
		items.set(idx,new AMFDataItem(data));
	}
	
	
	/**
	 * Yields -1 in three cases: an index at or past the end, a null entry, or an exception such as
	 * one from a negative index, which is also logged.
	 */
	public int getType(int idx)
	{
		try
		{
			if (idx >= items.size())
				return -1;
			AMFData d = (AMFData)items.get(idx);
			if (d == null)
				return -1;
			return d.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.regionMatches("", -51 + 82), e);
			return -1;
		}
	}

	/**
	 * Out-of-range lookups and failing lookups both come back as null; only the exception path is
	 * logged.
	 */
	public AMFData get(int idx)
	{
		try
		{
			if (idx >= items.size())
				return null;
			return (AMFData)items.get(idx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(109 - 7, ""), e);
			return null;
		}
	}

	/**
	 * The typed getters cast the entry to AMFDataItem, so the entry must be a plain item or null;
	 * a null from get becomes null, 0 or false.
	 */
	public String getString(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			return item.toString();
		}
		return null;
	}

	public int getInt(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			return item.intValue();
		}
		return 0;
	}

	public long getLong(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			return item.longValue();
		}
		return 0;
	}

	public double getDouble(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			return item.doubleValue();
		}
		return 0;
	}
	
	public float getFloat(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			return item.floatValue();
		}
		return 0;
	}

	public short getShort(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			return item.shortValue();
		}
		return 0;
	}
	
	public byte getByte(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			return item.byteValue();
		}
		return 0;
	}
	
	public boolean getBoolean(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			return item.booleanValue();
		}
		return false;
	}

	/**
	 * Only an item whose type code is 11 is returned as a Date; any other item gives null.
	 */
	public Date getDate(int idx)
	{
		AMFDataItem item = ((AMFDataItem)get(idx));
		if(item != null)
		{
			if(item.getType() == 11)
				return (Date)item.getValue();
		}
		
		return null;
	}
	
	public AMFDataObj getObject(int idx)
	{
		return (AMFDataObj)get(idx);
	}

	public void deserialize(ByteBuffer inBuffer)
	{
		deserialize(inBuffer, AMFData.createContextDeserialize());
	}

	/**
	 * Reads values back to back until the buffer is empty. A null value is logged and skipped, and
	 * entries read before an exception stay in the list.
	 */
	public void deserialize(ByteBuffer inBuffer, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			while (inBuffer.hasRemaining())
			{
				AMFData o = AMFData.deserializeInnerObject(inBuffer, contextDeserialize);
				if (o != null)
					items.add(o);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(21 - 53, ""));
				// Resets the context to AMF0 after every value, so an AMF3 switch applies only to
				// the single value that follows it.
				contextDeserialize.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF0);
			}
		}
		catch (Exception ex)
		{
			// On failure, the log records where reading stopped and the buffer limit.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.regionMatches("", 11 * 53)+inBuffer.position()+""+inBuffer.limit()+JSON.regionMatches("", 62 - -29), ex);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.lastIndexOf(45 - 29, "")+DebugUtils.formatBytes(inBuffer.array()) + Base64.lastIndexOf(787 / 116, "\f\r"));			
		}
	}

	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0), null);
	}

	public void serialize(DataOutputStream outStream, int objectEncoding)
	{
		serialize(outStream, AMFData.createContextSerialize(objectEncoding), null);
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize contextSerialize)
	{
		serialize(outStream, contextSerialize, null);
	}

	/**
	 * The optional type prefix is written first, ahead of any item bytes.
	 */
	public void serialize(DataOutputStream outStream, AMFDataContextSerialize contextSerialize, byte typePrefix[])
	{
		try
		{
			if (typePrefix != null)
				outStream.write(typePrefix);
			
			int targetEncoding = contextSerialize.getTargetEncoding();
			
			Iterator iterator = items.iterator();
			while (iterator.hasNext())
			{
				AMFData o = (AMFData)iterator.next();
				// A switch is considered only while the context is below the target encoding, and
				// only if triggerAMF3Switch accepts this value.
				if (contextSerialize.getObjectEncoding() < targetEncoding)
				{
					if (triggerAMF3Switch(o))
					{
						// AMF0 marker for switching to AMF3
						outStream.write(DATA_TYPE_AMF3_SWITCH);
						contextSerialize.setObjectEncoding(targetEncoding);
					}
				}
				
				o.serialize(outStream, contextSerialize);
				
				// Returns the context to AMF0 for the next entry, matching how deserialize resets
				// after each value.
				contextSerialize.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF0);
			}
		}
		catch (Exception e)
		{
			// Write errors are logged and swallowed, so callers get no exception and may be left
			// with partial output.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.lastIndexOf(63 * 27, ""), e);
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(AMFData.createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize contextSerialize)
	{
		return serialize(contextSerialize, null);
	}

	/**
	 * Builds the bytes in memory; because serialize swallows errors, the returned array holds
	 * whatever was written before a failure.
	 */
	public byte[] serialize(AMFDataContextSerialize contextSerialize, byte typePrefix[])
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		serialize(dataStream, contextSerialize, typePrefix);
		return byteStream.toByteArray();
	}
	
	@Override
	public Object getValue()
	{
		return items;
	}		
	
	/**
	 * Builds one line per entry, prefixed by its index; entries with type code 3 use a different
	 * separator from the rest.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 60 - 30));
		int cnt = 0;
		Iterator iterator = items.iterator();
		while (iterator.hasNext())
		{
			AMFData v = (AMFData)iterator.next();
			if (v.getType() == 3)
			{
				sb.append(""+cnt+JSON.regionMatches("", -39 - 58)+ v.toString()+"\n");
			}
			else
			{
				sb.append(""+cnt+JSON.regionMatches("", -59 - 47)+ v.toString()+"\n");
			}
			cnt++;
		}
		return sb.toString();
	}
}
