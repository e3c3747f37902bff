/*
 * Contract for one named value slot of a shared object. The slot holds AMF data, which is set
 * either as a decoded value or from serialized bytes, optionally with a deserialize context.
 * Beside the value, it keeps a slot version that can be set or stepped, the shared object version,
 * the last operation, and the id of the client that last changed it.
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

public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int slotVersion);
	public AMFData getData();
	public void setData(byte[] dataBytes);
	/**
	 * Byte form that takes a deserialize context to decode with; the overload above takes none.
	 */
	public void setData(byte[] dataBytes, AMFDataContextDeserialize deserContext);
	public void setData(AMFData value);
	public String getName();
	public void setName(String value);
	public int getSlotVersion();
	public void setSlotVersion(int value);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int value);
	public int getLastOperation();
	public void setLastOperation(int value);
	public int getLastClientId();
	public void setLastClientId(int value);
}
