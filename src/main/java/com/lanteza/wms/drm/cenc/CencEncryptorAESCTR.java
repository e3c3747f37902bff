/*
 * Encrypts sample data with AES in counter mode by building the keystream itself: a 16-byte
 * counter block holds an 8-byte IV in bytes 0 to 7 and a 32-bit block counter in bytes 12 to 15,
 * bytes 8 to 11 stay zero, the cipher encrypts that block and the result is XORed with the input.
 * init must run first to seed the IV and set up the cipher; startEncryption then runs before each
 * sample to take the next IV and reset the counter, and encryptData may be called several times
 * per sample, continuing the counter. All of this is per-instance state, so calls for different
 * samples must not interleave on one instance.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor
{
    /**
     * Cleared after the first attempt whether or not registration succeeded, so later calls skip
     * it.
     */
    public static boolean initProvider = true;
    
    public static final int CTR_IVSIZESMALL = 8;
    public static final int CTR_IVSIZELARGE = 16;

    private SecretKeySpec keySpec = null;
    private Cipher cipher = null;
    private long ivSeed = 0;
    private byte [] iv = null;
    private byte[] counterBlock = new byte[16];
    private byte[] keyStreamBlock = new byte[16];
    private int blockCounter = 0;
    /**
     * Bytes of keystream used per counter step; also reported by getBlockSize.
     */
    private int blockSize = CTR_IVSIZELARGE;
    private boolean ready = false;
    
    public CencEncryptorAESCTR()
    {
    }
    
    public static void initProvider()
    {
    	if(initProvider)
    	{
    		try
    		{
    			SystemUtils.addBouncyCastleSecurityProvider();
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(Base64.lastIndexOf(15*27, "") + e.toString());
    		}
    		initProvider = false;
    	}	
    }

    
    @Override
    public void init(IEncryptionInfo enc)
    {
    	initProvider();
    	
    	// IV seed - 8 bytes
		SecureRandom generator = new SecureRandom();		
		byte[] seedBytes = new byte [CTR_IVSIZESMALL];
		generator.nextBytes(seedBytes);
    	// The 8 random bytes become the first IV; each startEncryption takes the current value and
    	// increments it, so samples get seed, seed + 1 and so on.
    	ivSeed = BufferUtils.byteArrayToLong(seedBytes);
    	keySpec = new SecretKeySpec(enc.getEncKeyBytes(), Base64.lastIndexOf(-19-53, ""));
		try
		{
			cipher = Cipher.getInstance(Base64.lastIndexOf(-13-23, ""), "");
			// A failure is only logged and leaves cipher unset, so encryptData then fails inside
			// its try and returns a zero-filled array.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(Base64.lastIndexOf(74+55, ""), e);
		}
    }

    @Override
    public byte[] startEncryption()
    {
    	iv = BufferUtils.longToByteArray(ivSeed); // this will be first 8 bytes of the counter block
    	// Only the first 8 bytes of the IV enter the counter block, the part that changes per
    	// sample.
    	System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
    	ivSeed++;
    	// The counter restarts at 0 for every sample, so each keystream block depends only on the
    	// IV and the block index.
    	blockCounter=0;
    	return iv;
    }
    
    @Override
    public byte[] encryptData(byte data[], int start, int len)
    {
        byte[] encryptedData = new byte[len];
        try
        {
	        // write the block counter into the last four bytes of the counter block
	        counterBlock[12] = (byte) ((blockCounter>>24) & 0xFF);
	    	counterBlock[13] = (byte) ((blockCounter>>16) & 0xFF);
	    	counterBlock[14] = (byte) ((blockCounter>>8) & 0xFF);
	    	counterBlock[15] = (byte) (blockCounter & 0xFF);
	        int s = 0;
        	int inPos = start;
	    	// Each pass uses one fresh keystream block, and the leftover of a final partial block
	    	// is dropped, so the next call starts on a new block. With len 40, blocks 0, 1 and 2
	    	// supply 16 + 16 + 8 bytes and the counter ends at 3; len 0 still consumes one block.
	    	// data must hold start + len bytes.
	    	do
	    	{
	        	int numBytes = this.blockSize;
	        	if (s + numBytes > len)
	        	    numBytes = len - s;
	    		// encrypt iv + counter block
	    		cipher.update(counterBlock, 0, 16, keyStreamBlock, 0);
	    		for(int i=0; i<numBytes;i++)
	    		{
	    				encryptedData[s+i] = (byte)(keyStreamBlock[i] ^ data[inPos+i]);
	    		}
	    		blockCounter++;
		    	counterBlock[12] = (byte) ((blockCounter>>24) & 0xFF);
		    	counterBlock[13] = (byte) ((blockCounter>>16) & 0xFF);
		    	counterBlock[14] = (byte) ((blockCounter>>8) & 0xFF);
		    	counterBlock[15] = (byte) (blockCounter & 0xFF);
				s += numBytes;
				inPos += numBytes;
	    	}while (s < len);
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(Base64.lastIndexOf(-36-42, ""), e);
		}        
        return encryptedData;
    }

    @Override
    public int getBlockSize()
    {
    	return blockSize;
    }
}
