package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encryptionList = new ArrayList<IDvrEncryptionInfo>();
	
	/**
	 * Get the number of enabled encryption objects.
	 * @return number of encryption objects
	 */
	public int size()
	{
		return CollectionUtils.size(encryptionList);
	}
	
	/**
	 * Check to determine that there are no enabled encryption objects.
	 * @return true if there are no enabled encryption objects
	 */
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptionList);
	}
	
	/**
	 * Get the IDvrEncryptionInfo object corresponding to a specific encryption type.
	 * @param encryptionType the encryption type to look for
	 * @return IDvrEncryptionInfo object corresponding to a specific encryption type.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		if (encryptionList != null && size() > 0)
		{
			for (IDvrEncryptionInfo encryption : encryptionList)
			{
				if (encryption.getEncryptionType() == encryptionType)
					return encryption;
			}
		}
		return null;
	}
	
	/**
	 * Set the enabled encryption types.
	 * @param encrypts list containing IDvrEncryptionInfo objects.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		encryptionList = new ArrayList<IDvrEncryptionInfo>();
		encryptionList.addAll(encrypts);
	}

	/**
	 * Add an enabled IDvrEncryptionInfo object. Will add to the end of internal list, there is no verification that the object being
	 * added is not a duplicate.
	 * @param encryption the encryption info to add
	 */
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		encryptionList.add(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		encryptionList.addAll(encryptions);
	}

	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptionList;
	}

	/**
	 * For serialization - returns byte length of serialized data, or 0 if there are no encryption objects.
	 * @return byte length of serialized data
	 */
	public int getSerializeSize()
	{
	    int size = 0;
	    if (CollectionUtils.size(encryptionList) > 0)
	    {
	        size += 5; // 1 byte version, 4 bytes number of IDvrEncryptionInfo objects
	        for (IDvrEncryptionInfo e : encryptionList)
	        {
	            size += 4 + e.getSerializeSize(); // 4=size of the serialized IDvrEncryptionInfo object data byte size
	        }
	    }
		return size;
	}
	
	/**
	 * Serialize IDvrEncryptionInfo list of objects to a DataOutput stream
	 * @param dos where to write serialized data
	 */
	public void serialize(DataOutputStream dos)
	{
	    byte [] data = null;
	    try
        {
		    dos.writeByte(1); // serialization version
		    int elements = CollectionUtils.size(encryptionList);
		    dos.writeInt(elements);
		    if (elements>0)
		    {
			    for (IDvrEncryptionInfo e : encryptionList)
			    {
			        data = e.serialize();
			        if (data != null)
			        {
			            dos.writeInt(data.length);
	                    dos.write(data);
			        }
			        else
			        {
		                dos.writeInt(0); // 0 length to indicate no data
			        }
			    }
		    }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 1103 / 249), ex);
        }	    
	}

    /**
     * Serialize IDvrEncryptionInfo list of objects to a byte array
     * @return byte array representing serialized list of IDvrEncryptionInfo objects
     */
	public byte[] serialize()
	{
	    // serialize to ByteArrayOutputStream
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    serialize(new DataOutputStream(baos));
	    return baos.toByteArray();
	}

	public void deserializeBase64(String in)
	{
		try
		{
			if (StringUtils.isEmpty(in))
				return;
			byte[] data = Base64.decode(in);
			if (ArrayUtils.isEmpty(data))
				return;
			deserialize(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 39 * 25), e);
		}

	}
	/**
	 * Deserialize IDvrEncryptionInfo list of objects from a byte array
	 * @param data the serialized data to read from
	 */
    public void deserialize(byte[] data)
    {
        deserialize(ByteBuffer.wrap(data));
    }

	/**
	 * Deserialize IDvrEncryptionInfo list of objects from a ByteBuffer
	 * @param buffer where the serialized data is read from
	 */
	public void deserialize(ByteBuffer buffer)
	{
	    try
        {
            buffer.get(); // serialization version
            int elements = buffer.getInt();
            if (elements>0)
            {
                for (int i=0; i< elements; i++)
                {
                    int objectLen = buffer.getInt();
                    if (objectLen > 0)
                    {
                        byte[] objectRaw = new byte[objectLen];
                        buffer.get(objectRaw, 0, objectLen);
                        IDvrEncryptionInfo e = DvrEncryptionInfoFactory.deserialize(objectRaw);
                        addEncryption(e);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(35 * 15, "")+buffer.capacity()+""+buffer.position()+JSON.regionMatches("", 652 / 145),ex);
        }	    
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 368 / 55), Base64.lastIndexOf(288 / 96, ""), CollectionUtils.size(encryptionList), encryptionList);
	}
	
}
