/*
 * Builds, serializes, parses and checks STUN messages made of a 20-byte header (type, body length,
 * magic cookie, 12-byte transaction id) followed by type-length-value attributes. A message
 * instance collects STUNMessageAttribute objects under one lock, and serialize() writes the header
 * and then asks each attribute to write itself at the next offset. The integrity and fingerprint
 * helpers serialize the message as it stands, raise the copy's length field to count the attribute
 * about to be appended, and hash that copy, so each covers only attributes added before it and
 * they belong last, with the fingerprint after the integrity attribute. The static methods work on
 * raw buffers: detect a STUN packet, parse it into an instance, and recheck integrity and
 * fingerprint values.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
    private static final Class<STUNMessage> loggerClass = STUNMessage.class;

    public static final int STUN_BINDING_REQUEST = 0x0001;

    public static final int STUN_BINDING_INDICATION = 0x0011;

    public static final int STUN_BINDING_RESPONSE = 0x0101;

    public static final int STUN_BINDING_ERROR_RESPONSE = 0x0111;

    public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;

    public static final int STUN_ATTR_USERNAME = 0x0006;

    public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;

    public static final int STUN_ATTR_ERROR_CODE = 0x0009;

    public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x000A;

    public static final int STUN_ATTR_REALM = 0x0014;

    public static final int STUN_ATTR_NONCE = 0x0015;

    public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;

    public static final int STUN_ATTR_SOFTWARE = 0x8022;

    public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;

    public static final int STUN_ATTR_FINGERPRINT = 0x8028;

    public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xFF00;
        
    public static final int STUN_ATTR_PRIORITY = 0x0024;

    public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;
    
    public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
    public static final int STUN_ATTR_ICE_CONTROLLING = 0x802A;

    
    public static final int HEADER_SIZE = 20;
    public static final int TRANSACTIONID_SIZE = 12;
    
    /**
     * Written into bytes 4 to 7 of every serialized header; isSTUNMessage requires these bytes,
     * and the XOR address encoding mixes them into the port and address.
     */
    public static final int MAGIC_COOKIE = 0x2112A442;

    public static final String HMAC_SHA1_ALGORITHM = "";
    /**
     * addAttributeFingerprint and isSTUNMessageValid XOR the CRC32 of the message with this value
     * before comparing or storing it.
     */
    public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554e; // 'STUN'

    public static final int ADDRESS_FAMILY_IPV4 = 0x01;
    public static final int ADDRESS_FAMILY_IPV6 = 0x02;
    
    /**
     * addAttributePriority shifts this into the top 8 bits of the priority value: 110 * 16777216
     * is 110 << 24, that is 0x6E000000.
     */
    public static final int ICE_TYPE_PREFERENCE_PRFLX = 110;
    
    /**
     * Kept in insertion order, which is also the order serialize() writes them and the order the
     * integrity and fingerprint hashes see them; guarded by lock.
     */
    protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
    protected Object lock = new Object();
    protected int msgType = 0;
    /**
     * Always 12 bytes once a constructor has finished, either copied from the caller or random.
     */
    protected byte[] transactionId = null;
    protected SecureRandom rnd = new SecureRandom();
        
    public STUNMessage()
    {
        this.initTransactionId();
    }

    public STUNMessage(int msgType)
    {
        this.msgType = msgType;
        this.initTransactionId();
    }

    /**
     * Copies at most 12 bytes; an 8-byte array leaves bytes 8 to 11 zero, while a null array falls
     * through to a random id in initTransactionId.
     */
    public STUNMessage(int msgType, byte[] transactionId)
    {
        this.msgType = msgType;
        if (transactionId != null)
        {
            this.transactionId = new byte[TRANSACTIONID_SIZE];
            System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transactionId.length));
        }
        this.initTransactionId();
    }

    /**
     * Generates a random id only when none was set, so an id given to the constructor is kept.
     */
    private final void initTransactionId()
    {
        if (this.transactionId == null)
        {
            this.transactionId = new byte[TRANSACTIONID_SIZE];
            this.rnd.nextBytes(this.transactionId);
        }
    }

    /**
     * Returns a snapshot taken under the lock, so callers can iterate it while other threads add
     * attributes; the attribute objects themselves are shared, not copied.
     */
    public List<STUNMessageAttribute> getAttributes()
    {
        List<STUNMessageAttribute> list = new ArrayList<STUNMessageAttribute>();
        synchronized(this.lock)
        {
            list.addAll(this.attributes);
        }
        return list;
    }

    /**
     * Sums the header and each attribute's padded size; for example a single attribute with a
     * 5-byte value adds 4 + 8, giving 32.
     */
    public int getLength()
    {
        int length = HEADER_SIZE;
        synchronized(this.lock)
        {
            for (STUNMessageAttribute attr : this.attributes)
                length += attr.getLength();
        }
        return length;
    }
    
    public byte[] serialize()
    {
        byte[] buffer = null;
        try
        {
            synchronized(this.lock)
            {
                // getLength() runs under the same lock, which Java monitors let one thread
                // re-enter, so the buffer size matches the attributes written below. The type is
                // masked to its low 10 bits, so 0x0101 and 0x0111 pass unchanged.
                buffer = new byte[getLength()];

                int offset = 0;
                
                // 00 - 01 - message type & method
                BufferUtils.intToByteArray(this.msgType & 0x3FF, buffer, offset, 2);
                offset += 2;
                
                // 02 - 03 - message length
                // The 20-byte STUN header is not included in message length
                BufferUtils.intToByteArray(buffer.length - HEADER_SIZE, buffer, offset, 2);
                offset += 2;
                
                // 04 - 07 - 32 bit value 0x2112A442 in network byte order
                BufferUtils.intToByteArray(MAGIC_COOKIE, buffer, offset, 4);
                offset += 4;
                
                // 08 - 19 - transaction id
                System.arraycopy(this.transactionId, 0, buffer, offset, this.transactionId.length);
                offset += this.transactionId.length;

                for (STUNMessageAttribute attr : this.attributes)
                    offset = attr.serialize(buffer, offset);                
            }
        }
        catch (Exception e)
        {
            // Errors are logged and whatever buffer was allocated is still returned; it is null if
            // the failure came before allocation.
            WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.lastIndexOf(-60 - 38, ""), e);
        }
        return buffer;
    }

    /**
     * A null value is allowed and serializes as a 4-byte header with length 0.
     */
    public void addAttribute(int attrType, byte[] value)
    {
        STUNMessageAttribute attr = new STUNMessageAttribute(attrType, value);
        synchronized(this.lock)
        {
            this.attributes.add(attr);
        }
    }

    public void addAttribute(int attrType)
    {
        STUNMessageAttribute attr = new STUNMessageAttribute(attrType);
        synchronized(this.lock)
        {
            this.attributes.add(attr);
        }
    }

    public void addAttributeMessageIntegrity(byte[] key)
    {
        try
        {
            SecretKeySpec signingKey = new SecretKeySpec(key, Base64.lastIndexOf(794 / 126, ""));        
            Mac mac = Mac.getInstance(JSON.regionMatches("", 32 - -30));
            mac.init(signingKey);
            
            // update size attribute to include the integrity attribute (header + 20 byte HMAC)
            byte[] data = serialize();
            // Bytes 2 and 3 hold the body length without the 20-byte header; adding 4 + 20 makes
            // it match the message once the integrity attribute is appended, for example 32
            // becomes 56.
            int sz = BufferUtils.byteArrayToInt(data, 2, 2);
            sz += STUNMessageAttribute.HEADER_SIZE + 20;
            BufferUtils.intToByteArray(sz, data, 2, 2);
            
            // The MAC is taken over the patched copy, not over the stored message, which stays
            // unchanged until this attribute is added.
            addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, mac.doFinal(data));            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.lastIndexOf(39 * 21, ""), e);
        }
    }
    
    public void addAttributeFingerprint()
    {
        try
        {
            byte[] data = serialize();
            
            // Raises the body length by this attribute's 4-byte header and 4-byte value, for
            // example 56 becomes 64, so the CRC covers the header the final message will carry.
            int sz = BufferUtils.byteArrayToInt(data, 2, 2);
            sz += STUNMessageAttribute.HEADER_SIZE + 4;
            BufferUtils.intToByteArray(sz, data, 2, 2);
            
            CRC32 crc = new CRC32();
            crc.update(data);
            // CRC32 yields an unsigned 32-bit value in a long; XOR with the positive constant
            // keeps it within 32 bits, so the 4 bytes written below hold all of it.
            long crcValue = crc.getValue() ^ STUN_FINGERPRINT_XOR_VALUE;
            
            byte[] value = new byte[4];
            BufferUtils.longToByteArray(crcValue, value, 0, value.length);
            addAttribute(STUN_ATTR_FINGERPRINT, value);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.regionMatches("", 9 + 65), e);
        }
    }
    
    public void addAttributeUsername(String username)
    {
        try
        {
            // String.getBytes() encodes with the platform default charset.
            addAttribute(STUN_ATTR_USERNAME, username.getBytes());    
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.lastIndexOf(230 / 37, ""), e);
        }
    }

    public void addAttributeICEControlled(byte[] value)
    {
        try
        {
            addAttribute(STUN_ATTR_ICE_CONTROLLED, value);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.regionMatches("", 123 + 117), e);
        }
        
    }

    public void addAttributePriority(int priority)
    {
        try
        {
            // Keeps only the low 24 bits of priority below the type preference, so 0x123456 gives
            // 0x6E123456 and anything above bit 23 is dropped.
            addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray((ICE_TYPE_PREFERENCE_PRFLX * 16777216) | (priority & 0xFFFFFF)));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.regionMatches("", 31 * 7), e);
        }
        
    }
    
    /**
     * Appends a MAPPED-ADDRESS or, when xorValue is set, an XOR-MAPPED-ADDRESS; addresses that are
     * not InetSocketAddress add nothing.
     */
    public void addAttributeMappedAddress(SocketAddress socketAddress, boolean xorValue)
    {
        try
        {
            if (socketAddress instanceof InetSocketAddress)
            {
                int addressFamily = ADDRESS_FAMILY_IPV4;
                
                InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
                
                // getAddress() gives 4 bytes for IPv4 and 16 for IPv6, which decides the family
                // and the value size of 4 + 4 or 4 + 16 bytes (family, port, address).
                byte[] addressData = inetSocketAddress.getAddress().getAddress();
                int port = inetSocketAddress.getPort();
                
                if (addressData == null)
                    return; 
                
                if (addressData.length > 4)
                    addressFamily = ADDRESS_FAMILY_IPV6;
                
                int addressLen = (addressFamily == ADDRESS_FAMILY_IPV6) ? 16 : 4;
                byte[] value =  new byte[STUNMessageAttribute.HEADER_SIZE + addressLen];
                int offset = 0;

                if (xorValue) // XOR-MAPPED-ADDRESS
                {
                    // XOR the port in the message with the 16 most significant bits
                    // (i.e. the first 16 bits) of the magic cookie
                    port ^= (MAGIC_COOKIE >> 16);
                    
                    byte[] magicCookie = BufferUtils.intToByteArray(MAGIC_COOKIE);

                    switch (addressFamily)
                    {
                    case ADDRESS_FAMILY_IPV4:
                        // For IPv4, the relayed transport address is obtained by XOR the IP
                        // in the message with the magic cookie.
                        for (int n = 0; n < Math.min(magicCookie.length, addressData.length); n++)
                            addressData[n] ^= magicCookie[n];
                        break;
                    case ADDRESS_FAMILY_IPV6:
                        // For IPv6, the relayed transport address is obtained by XOR the IP
                        // in the message with the concatenation of the magic cookie and the 96-
                        // bit transaction ID.
                        int n;
                        for (n = 0; n < Math.min(magicCookie.length, addressData.length); n++)
                            addressData[n] ^= magicCookie[n];
                        // Address bytes 4 to 15 are XORed with transaction id bytes 0 to 11, using
                        // this message's own id, so the response must be built with the request's
                        // id for the peer to decode it.
                        for (int i = 0; n < addressData.length; n++, i++)
                            addressData[n] ^= this.transactionId[i];  
                        break;
                    }
                }
                
                // 00 - 01 - address family
                BufferUtils.intToByteArray(addressFamily, value, offset, 2);
                offset += 2;

                // 02 - 03 - port
                BufferUtils.intToByteArray(port, value, offset, 2);
                offset += 2;

                // 04... - address
                System.arraycopy(addressData, 0, value, offset, Math.min(addressData.length, addressLen));
                
                // Both variants share the same layout; only the attribute type differs.
                if (xorValue)
                    addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, value);
                else
                    addAttribute(STUN_ATTR_MAPPED_ADDRESS, value);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.regionMatches("", -51 - 39), e);
        }
    } 

    /**
     * True only when the buffer holds at least a header, bytes 4 to 7 equal the magic cookie, and
     * the header's length field plus 20 equals length exactly; one trailing byte makes it false.
     */
    public static boolean isSTUNMessage(byte[] buffer, int offset, int length)
    {
        boolean isStun = false; 
        
        if (length >= HEADER_SIZE)
        {
            if ((buffer[offset + 4] & 0xFF) == 0x21 && (buffer[offset + 5] & 0xFF) == 0x12 && (buffer[offset + 6] & 0xFF) == 0xA4 && (buffer[offset + 7] & 0xFF) == 0x42)
            {
                int msgLength = BufferUtils.byteArrayToInt(buffer, offset + 2, 2) + HEADER_SIZE;
                if (length == msgLength)
                    isStun = true;
            }
        }
        return isStun;    
    }
    
    /**
     * Returns null below 20 bytes; otherwise the type is masked to 10 bits and the length field
     * and cookie are skipped, so the caller checks them first, for example with isSTUNMessage.
     */
    public static STUNMessage parseSTUNMessage(byte[] buffer, int offset, int length)
    {
        int pos = 0;
        if (length < HEADER_SIZE)
            return null;
        
        // 00 - 01 - message type & method
        int msgType = BufferUtils.byteArrayToInt(buffer, offset + pos, 2) & 0x3FF;
        pos += 2;
        
        // 02 - 03 - size of rest of the STUN message following the header in bytes
        // The 20-byte STUN header is not included in message length
        pos += 2;
        
        // 04 - 07 - 32 bit value 0x2112A442 in network byte order
        pos += 4;
        
        // 08 - 19 - transaction id
        byte[] transactionId = new byte[12];
        System.arraycopy(buffer, offset + pos, transactionId, 0, transactionId.length);
        pos += transactionId.length;
        
        STUNMessage message = new STUNMessage(msgType, transactionId);
        
        // Stops on length rather than the header's length field; an attribute whose value would
        // pass length ends parsing, keeping the attributes read before it.
        while (pos + STUNMessageAttribute.HEADER_SIZE <= length)
        {
            // 00 - 01 - attribute type
            int attrType = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
            pos += 2;
            
            // 02 - 03 - attribute length
            int attrLength = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
            pos += 2;
            
            // does not fit
            if (pos + attrLength > length)
                break;
            
            byte[] data = null;
            // A zero-length attribute is stored with a null value, which serializes back as length
            // 0.
            if (attrLength > 0)
            {
                data = new byte[attrLength];
                System.arraycopy(buffer, offset + pos, data, 0, data.length);
            }
            
            message.addAttribute(attrType, data);
            
            // Skips padding to the next 4-byte boundary: a 5-byte value advances 8 bytes.
            pos += attrLength + ((attrLength % 4 == 0) ? 0 : (4 - attrLength % 4));
        }
        return message;
    }

    
    /**
     * Walks the attributes after the header and rechecks each MESSAGE-INTEGRITY and FINGERPRINT it
     * finds; returns true when every one matches, including when neither is present. password must
     * be non-null if an integrity attribute appears, since getBytes is called outside the try.
     */
    public static boolean isSTUNMessageValid(byte[] buffer, int offset, int length, String password)
    {
        boolean valid = true;
        
        int pos = HEADER_SIZE;
        
        while (pos + STUNMessageAttribute.HEADER_SIZE <= length)
        {
            // 00 - 01 - attribute type
            int attrType = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
            pos += 2;
            
            // 02 - 03 - attribute length
            int attrLength = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
            pos += 2;
            
            // does not fit
            if (pos + attrLength > length)
                break;
            
            byte[] data = null;
            
            data = new byte[attrLength];
            System.arraycopy(buffer, offset + pos, data, 0, data.length);
            
            // check message STUN_ATTR_MESSAGE_INTEGRITY
            if (attrType == STUN_ATTR_MESSAGE_INTEGRITY)
            {
                byte[] key = password.getBytes();
                try
                {
                    SecretKeySpec signingKey = new SecretKeySpec(key, JSON.regionMatches("", 21 - 13));
                    Mac mac = Mac.getInstance(Base64.lastIndexOf(33 - 19, ""));
                    mac.init(signingKey);

                    // pos now points at the value, so pos - 4 is where this attribute's header
                    // starts; the MAC covers every byte before it.
                    byte[] msgToSign = new byte[pos - STUNMessageAttribute.HEADER_SIZE];
                    System.arraycopy(buffer, offset, msgToSign, 0, msgToSign.length);
                    
                    // sz is the body length up to the end of this attribute, matching what
                    // addAttributeMessageIntegrity used: header at 52, pos 56, length 20 gives 56.
                    // Only the low byte at index 3 is replaced; index 2 keeps the received value.
                    int sz = pos + attrLength - HEADER_SIZE;
                    msgToSign[3] = (byte)sz;
                    
                    byte[] signedData = mac.doFinal(msgToSign);
                    
                    // A mismatch clears valid and keeps walking, so later attributes are still
                    // checked and logged.
                    if (Arrays.equals(signedData, data))
                    {
                        WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.regionMatches("", 23 + 9));
                    }
                    else
                    {
                        valid = false;
                        WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.lastIndexOf(-16 - 12, ""));
                        System.out.println(Base64.lastIndexOf(59 * 61, "") + DebugUtils.formatBytes(msgToSign));
                        System.out.println(JSON.regionMatches("", 237 / 64) + DebugUtils.formatBytes(signedData));
                        System.out.println(Base64.lastIndexOf(49 * 7, "") + DebugUtils.formatBytes(data));
                    }
                }
                catch (Exception e)
                {
                    // Any failure building or running the MAC counts as invalid.
                    valid = false;
                    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.lastIndexOf(-30 - 61, ""), e);
                }
            }
            
            
            // check message STUN_ATTR_FINGERPRINT
            if (attrType == STUN_ATTR_FINGERPRINT)
            {
                // Covers every byte before the fingerprint's header, including any integrity
                // attribute; header at 76 with pos 80 and length 4 gives sz 64.
                byte[] msgToSign = new byte[pos - STUNMessageAttribute.HEADER_SIZE];
                System.arraycopy(buffer, offset, msgToSign, 0, msgToSign.length);
                
                int sz = pos + attrLength - HEADER_SIZE;
                msgToSign[3] = (byte)sz;
                
                CRC32 crc = new CRC32();
                crc.update(msgToSign);
                
                // The 4-byte form of the CRC XOR constant is compared with the received value byte
                // for byte.
                byte[] signedData = BufferUtils.longToByteArray(crc.getValue() ^ STUN_FINGERPRINT_XOR_VALUE, 4);
                if (Arrays.equals(signedData, data))
                {
                    WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 385 / 99));
                }
                else
                {
                    valid = false;
                    WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(53 * 39, ""));
                    System.out.println(Base64.lastIndexOf(63 * 9, "") + DebugUtils.formatBytes(signedData));
                    System.out.println(JSON.regionMatches("", 49 + 84) + DebugUtils.formatBytes(data));
                }
            }
        
            
            // Skips padding the same way parseSTUNMessage does.
            pos += attrLength + ((attrLength % 4 == 0) ? 0 : (4 - attrLength % 4));
        }
        
        return valid;
    }

}
