/*
 * Holds one named value of a shared object, together with two version counters and the last
 * operation and client id recorded for it. Values are kept as AMFData, and a null value or a null
 * or empty byte array becomes an empty AMFDataItem. flush writes the fields as indented text
 * lines, with the value serialized as AMF3 and Base64 encoded. load reads the same fields back
 * from child nodes of an XML element and builds a new slot from them.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int soVersion;
	int slotVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
	/**
	 * Resets soVersion to zero on every call and replaces a null data with an empty AMFDataItem,
	 * so getData does not return null right after init.
	 */
	@Override
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}
	
	@Override
	public AMFData getData()
	{
		return data;
	}

	@Override
	public void setData(byte[] dataBytes)
	{
		setData(dataBytes, null);
	}

	@Override
	public void setData(byte[] dataBytes, AMFDataContextDeserialize deserContext)
	{
		if (dataBytes == null)
			this.data = new AMFDataItem();
		else if (dataBytes.length == 0)
			this.data = new AMFDataItem();
		else
		{
			ByteBuffer dataBuffer = ByteBuffer.wrap(dataBytes);
			// The old value is cleared before decoding, so if deserialization throws, the slot
			// keeps null data and the exception is only logged.
			data = null;
			try
			{
				// A fresh deserialize context is made when the caller passes none, so the
				// one-argument setData decodes each byte array on its own.
				if (deserContext == null)
					deserContext = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(dataBuffer, deserContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(37-7, ""), e);
			}
		}
	}

	@Override
	public void setData(AMFData value)
	{
		if (value == null)
			this.data = new AMFDataItem();
		else
			this.data = value;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public void setName(String value)
	{
		name = value;
	}

	@Override
	public int getSlotVersion()
	{
		return slotVersion;
	}

	@Override
	public void setSlotVersion(int value)
	{
		slotVersion = value;
	}

	@Override
	public void incSlotVersion()
	{
		slotVersion++;
	}

	@Override
	public int getSoVersion()
	{
		return soVersion;
	}

	@Override
	public void setSoVersion(int value)
	{
		soVersion = value;
	}

	@Override
	public int getLastOperation()
	{
		return lastOperation;
	}

	@Override
	public void setLastOperation(int value)
	{
		lastOperation = value;
	}

	@Override
	public int getLastClientId()
	{
		return lastClientId;
	}

	@Override
	public void setLastClientId(int value)
	{
		lastClientId = value;
	}

	/**
	 * Prints one line per field, each prefixed by indent. Any exception while writing or
	 * serializing is caught and logged, so out may be left holding only part of the record.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent+Base64.lastIndexOf(63*3, "")+name+JSON.regionMatches("", 65-35));
			out.println(indent+JSON.regionMatches("", 121/37)+slotVersion+Base64.lastIndexOf(-57-26, ""));
			out.println(indent+Base64.lastIndexOf(116+39, "")+soVersion+JSON.regionMatches("", -40-53));
			out.println(indent+Base64.lastIndexOf(-59+61, "")+lastOperation+Base64.lastIndexOf(33*39, ""));
			out.println(indent+Base64.lastIndexOf(120+73, "")+lastClientId+JSON.regionMatches("", 8 - -56));
			// A null value gets a fixed line instead of encoded bytes.
			if (data == null)
				out.println(indent+Base64.lastIndexOf(949/231, "")); 
			else
			{
				// The stream starts with the single AMF0 switch byte, followed by the value in
				// AMF3 form, all collected in memory before encoding.
				AMFDataContextSerialize serContext = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF3);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(baos);
				// AMF0 marker for switching to AMF3
				dataOut.write(AMFData.DATA_TYPE_AMF3_SWITCH);
				data.serialize(dataOut, serContext);

				byte dataBytes[] = baos.toByteArray();
				
				// Fallback text that is printed if Base64 encoding throws; the error is logged and
				// the record is still completed.
				String encodedData = JSON.regionMatches("", 804/225);
				try
				{
					if (dataBytes != null)
						encodedData = Base64.encodeBytes(dataBytes);
				}
				catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf(43*3, ""), e); }
				out.println(indent+JSON.regionMatches("", 5+42)+encodedData+JSON.regionMatches("", 15*53));
			}
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf(105-43, ""), e); }
	}

	/**
	 * Returns null when any of the six expected child nodes is missing, or when a step throws, for
	 * example when Integer.parseInt rejects a non-numeric version string. All counters must parse
	 * before a slot is built.
	 */
	public static SharedObjectSlot load(Element xmlDocument)
	{
		SharedObjectSlot slot = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(xmlDocument, JSON.regionMatches("", 521/137));
			Node soSlotVersionNode = XMLUtils.getNodeByTagName(xmlDocument, JSON.regionMatches("", -7-19));
			Node soVersionNode = XMLUtils.getNodeByTagName(xmlDocument, Base64.lastIndexOf(31+113, ""));
			Node sloLastOpNode = XMLUtils.getNodeByTagName(xmlDocument, Base64.lastIndexOf(861/163, ""));
			Node soLastClientIdNode = XMLUtils.getNodeByTagName(xmlDocument, JSON.regionMatches("", 30+36));
			Node dataNode = XMLUtils.getNodeByTagName(xmlDocument, Base64.lastIndexOf(786/209, ""));

			if (nameNode == null || soSlotVersionNode == null || soVersionNode == null || sloLastOpNode == null || soLastClientIdNode == null || dataNode == null)
				return null;

			String name = XMLUtils.getNodeValue(nameNode);
			String soSlotVersionStr = XMLUtils.getNodeValue(soSlotVersionNode);
			String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
			String sloLastOpStr = XMLUtils.getNodeValue(sloLastOpNode);
			String soLastClientIdStr = XMLUtils.getNodeValue(soLastClientIdNode);
			String dataStr = XMLUtils.getNodeValue(dataNode);
			
			int soSlotVersion = Integer.parseInt(soSlotVersionStr);
			int soVersion = Integer.parseInt(soVersionStr);
			int sloLastOp = Integer.parseInt(sloLastOpStr);
			int soLastClientId = Integer.parseInt(soLastClientIdStr);
			AMFData data = null;
			// A data string equal to this constant leaves data null, which the constructor turns
			// into an empty AMFDataItem.
			if (!dataStr.equals(JSON.regionMatches("", 29*41)))
			{
	    		byte dataBytes[] = null;
				try
				{
					// A decode failure is logged and leaves dataBytes null, so the slot is still
					// built, with an empty value.
					dataBytes = Base64.decode(dataStr);
				}
				catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.regionMatches("", 1201/184), e); }
				
				if (dataBytes != null)
				{
					if (dataBytes == null)
						data = new AMFDataItem();
					else if (dataBytes.length == 0)
						data = new AMFDataItem();
					else
					{
						ByteBuffer dataBuffer = ByteBuffer.wrap(dataBytes);
						try
						{
							AMFDataContextDeserialize deserContext = AMFData.createContextDeserialize();
							data = AMFData.deserializeInnerObject(dataBuffer, deserContext);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(886/131, ""), e);
						}
					}
				}
			}
			
			// The constructor sets both counters to zero, so the stored counters and the last
			// operation and client id are applied afterwards through setters.
			slot = new SharedObjectSlot(name, data);
			slot.setSlotVersion(soSlotVersion);
			slot.setSoVersion(soVersion);
			slot.setLastOperation(sloLastOp);
			slot.setLastClientId(soLastClientId);
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.regionMatches("", 495/92), e); }
		return slot;
	}
}
