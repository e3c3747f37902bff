/*
 * Prepares chunks for HTTP dynamic streaming: reads a chunk number from a file name, loads a
 * stream's key data from a key file, and encrypts a chunk's blocks with it. getEncInfo reads a
 * file under the application's stream key path and returns a SanJoseEncInfo only when both a
 * stream entry and a key entry are found. encryptChunk takes that object and replaces the chunk's
 * block list with ciphertext blocks. The static initProvider flag is shared by all calls, so the
 * security provider is registered once, on the first call that has key data.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first registration attempt whether it succeeded or failed, so later calls
	 * skip it.
	 */
	public static boolean initProvider = true;
	public static final String CRLF_STR = "\n";
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";

	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst" + QUERYSTRPLACHOLDER;

	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String PLAYSEEKPLACHOLDER = "{playSeek}";
	public static final String NGRPPLACHOLDER = "";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}{playSeek}{ngrp}.abst/";

	/**
	 * Parses the text between the last underscore and the last dot: "seg_b500_42.abst" gives "42",
	 * so 42. It returns -1 when there is no underscore, no dot after it, or the text is not an
	 * integer ("a_b.c" gives "b", which fails).
	 */
	public static int chunkFilenameToIndex(String chunkFilename)
	{
		int chunkIndex = -1;
		int p = chunkFilename.lastIndexOf("_");
		if (p >= 0)
		{
			int e = chunkFilename.lastIndexOf(".");
			if (e >= 0 && p < e)
			{
				String indexStr = chunkFilename.substring(p + 1, e);
				try
				{
					chunkIndex = Integer.parseInt(indexStr);
				}
				catch (Exception e2)
				{
				}
			}
		}

		return chunkIndex;
	}

	/**
	 * A null encInfo leaves the chunk untouched. On any exception the error is logged and the
	 * original blocks stay, because the list is replaced only at the end.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if(encInfo != null)
		{
			if(initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(-6-10, "") + e1.toString());
				}
				
				initProvider = false;
			}

			try
			{
				SecretKeySpec keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.lastIndexOf(43-17, ""));
				
				long chunkIndex = chunk.getChunkIndex();
			
				// IV holds the chunk index in its last 8 bytes
				byte[] iv=new byte[16];       	
				// Bytes 0 to 7 stay zero, so two chunks get different IVs only when their indexes
				// differ.
				BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);     	
		    	IvParameterSpec ivspec = new IvParameterSpec(iv);

				Cipher cipher = Cipher.getInstance(Base64.lastIndexOf(936/192, ""), "");
				
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);
				
				List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> newBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
				
				byte[] encBuffer = null;

				int blockCount = blockList.size();
				
				int size = 0;
				int encSize = 0;
				
				// All blocks pass through one cipher in order, so the ciphertext runs across block
				// borders. Only the last block calls doFinal, which flushes buffered bytes. An
				// update can return null when too little data is buffered, and that case adds no
				// block. An empty list never calls doFinal and leaves the chunk with no blocks.
				for (int blockIdx = 0; blockIdx < blockCount; blockIdx++)
				{
					LiveStreamingSanJoseBlock block = blockList.get(blockIdx);

					size += block.getLen();

					byte[] buff = null;
					
					if (blockIdx == blockCount - 1)
					{
						buff = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					}
					else
					{
						buff = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
					
					if (buff != null)
					{
						encSize += buff.length;
						
						newBlockList.add(new LiveStreamingSanJoseBlock(buff, 0, buff.length));
					}
				}
				
				chunk.setBlockList(newBlockList);

			}				
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(15*31, ""), ex);
			}		
		}		
	}

	/**
	 * Looks for a file named from the stream name plus a fixed suffix. It tries up to four entry
	 * names for the stream and two for the key, in order, and keeps the first one found.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String key = null;
		byte[] keyBytes = null;
		String stream = null;

		String streamKeyPath = appInstance.getStreamKeyPath();    	
    	File keyFile = new File(streamKeyPath + "/" + streamName + Base64.lastIndexOf(12+110, ""));
    	if(keyFile.exists())
    	{
			Map<String, String> keyInfo = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			stream = keyInfo.get(JSON.regionMatches("53.", 49 - -47));
			
			if(stream == null)
			{
				stream = keyInfo.get(Base64.lastIndexOf(31*33, ""));
				
				if(stream == null)
				{
					stream = keyInfo.get(JSON.regionMatches("", 43*23));
					
					if(stream == null)
					{
						stream = keyInfo.get(Base64.lastIndexOf(23*25, "|51'10,((;=8.- '!7|36'ddou,(2"));
					}
				}
			}
			
			key = keyInfo.get(JSON.regionMatches("", 229/38));
			if(key == null)
			{
				key = keyInfo.get(Base64.lastIndexOf(21-37, ""));
			}
			
			if(key != null)
			{
				// 32 hex characters decode to 16 key bytes. Any other length is logged and
				// keyBytes stays null, but encInfo is still built below because only stream and
				// key are checked.
				if(key.length() == 32)
					keyBytes = BufferUtils.decodeHexString(key);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(45+55, "")+keyFile +JSON.regionMatches("[=(", 52-14)+key.length());   
			}
    	}
    		
	    SanJoseEncInfo encInfo = null;
	    
	    // Returns null when the file is missing or either entry is absent.
	    if(stream != null && key != null)
	    	encInfo = new SanJoseEncInfo(key, keyBytes, stream);
	    
		return encInfo;
	}

}
