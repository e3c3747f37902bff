/*
 * Holds the HLS playlist tag strings, the filename and URL templates with brace placeholders, and
 * static helpers that a Cupertino live packetizer calls while building chunks and playlists. Chunk
 * helpers map between streaming modes, file extensions and chunk indexes. They also encrypt a
 * chunk's block list, either through a pluggable ICupertinoEncryptor or through a javax.crypto
 * Cipher keyed from a CupertinoEncInfo. getEncInfo builds that CupertinoEncInfo from a per-stream
 * key file. Other helpers turn durations and codec metadata into playlist values. The only mutable
 * shared state is the public initProvider flag, which encryptChunk2 reads and clears.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Read and cleared by encryptChunk2: the first call that has an encInfo tries to register the
	 * BouncyCastle provider, then sets this to false whether or not registration succeeded, so
	 * later calls skip the attempt.
	 */
	public static boolean initProvider = true;  
	
	public final static String CODEC_H264_ID = "";
	
	public final static String CRLF_STR = "\n";
	public final static String EMPTYPLAYLISTSTR = "";

	public final static String PLAYLISTSTARTSTR = "";
	
	public final static String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The {ext-x-version} placeholder inside this tag is meant to be replaced with the playlist
	 * version number when the header is written.
	 */
	public final static String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTIFRAMESONLY = "#EXT-X-I-FRAMES-ONLY";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR = "";

	public static final String PLAYLISTPLAYLISTTYPESTR = "#EXT-X-PLAYLIST-TYPE";
	public final static String PLAYLISTSTART = "";
	public static final String PLAYLISTBYTERANGE = "#EXT-X-BYTERANGE";

	public final static String PLAYLISTSTREAMINF = "";
	public final static String PLAYLISTIFRAMESTREAMINF = "#EXT-X-I-FRAME-STREAM-INF";
	public final static String PLAYLISTMEDIA = "";
	public final static String PLAYLIST_GROUPID_AUDIO = "audioGroup";
	public final static String PLAYLIST_GROUPID_VIDEO = "videoGroup";
	
	public final static String DOMAINPLACHOLDER = "{domain}";
	public final static String APPLICATIONPLACHOLDER = "{application}";
	public final static String APPINSTANCEPLACHOLDER = "{appInstance}";
	public final static String STREAMPLACHOLDER = "{stream}";
	public final static String FILENAMEPLACHOLDER = "{filename}";
	public final static String INDEXPLACHOLDER = "{index}";
	public final static String EXTPLACEHOLDER = "";
	public final static String QUERYSTRPLACHOLDER = "{query}";
	public final static String RESOLUTIONPLACEHOLDER = "{resolution}";
	public final static String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public final static String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public final static String RENDITIONPLACHOLDER = "{rendition}";
	public final static String LANGUAGEPLACHOLDER = "{language}";
	public final static String TITLEPLACHOLDER = "{title}";
	
	public final static String PLAYSTARTPLACEHOLDER = "{playStart}";  
	public final static String PLAYDURATIONPLACEHOLDER = "{playDuration}"; 
	public final static String PLAYSEEKPLACEHOLDER = "{playSeek}"; 
	public final static String NGRPEPLACHOLDER = ""; 

	public final static String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public final static String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public final static String ENCIVPLACEHOLDER = "";
	public final static String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	
	public final static String SESSIONIDPLACEHOLDER = "{sessionid}";
	public final static String DVRPLACEHOLDER = ""; 

	public final static String PARAMETERDELIMITERKEY = "_";
	public final static String DVRKEY = "";
	public final static String PLAYSTARTKEY = "";
	public final static String PLAYDURATIONKEY = "";
	public final static String PLAYSEEKKEY = "";
	public final static String SESSIONIDKEY = "";	
	public final static String BITRATEKEY = "";	
	public final static String NGRPKEY = "";	

	public static final String AUDIOONLYKEY = "";	
	public static final String VIDEOONLYKEY = "";	
	public static final String KEYFRAMEONLYKEY = "";

	public static final String LANGUAGEIDKEY = "";	
	public static final String SYSTEMLANGUAGEIDKEY = "";
	public static final String TITLEKEY = "";	
	
	/**
	 * Key tag template: {encmethod} and {enckeyurl} are replaced by the method name and the key
	 * URL, and the URL stays inside the quotes.
	 */
	public final static String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	/**
	 * Same key tag with an IV attribute whose value is the literal {encIV} placeholder, which is
	 * not one of the constants above.
	 */
	public final static String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public final static String ENCKEYONLYSTR = "";
	public final static String ENCKEYURLSESSIONIDPLACEHOLDER = "{encKeySessionid}";
	public final static String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;

	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;

	public final static String CHUNKLISTNAMEPLACEHOLDER = "{chunklistName}"; 
	public final static String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public final static String BITRATEPLACEHOLDER = "{bitrate}";

	/**
	 * Shared stem of chunklist and media names: session, bitrate, play start, duration, seek, dvr,
	 * rendition, language, title and ngrp placeholders in this fixed order, so callers filling it
	 * must substitute every one.
	 */
	public final static String FILENAMEBASEPATTERN = SESSIONIDPLACEHOLDER+BITRATEPLACEHOLDER+PLAYSTARTPLACEHOLDER+PLAYDURATIONPLACEHOLDER+PLAYSEEKPLACEHOLDER+"{dvr}"+RENDITIONPLACHOLDER+LANGUAGEPLACHOLDER+TITLEPLACHOLDER+"{ngrp}";
	/**
	 * Media names end in "_" + index + extension, which is exactly the shape chunkFilenameToIndex
	 * and chunkFilenameToStreamMode parse back.
	 */
	public final static String MEDIAFILENAMEPATTERN = MEDIANAMEPLACEHOLDER+FILENAMEBASEPATTERN+PARAMETERDELIMITERKEY+INDEXPLACHOLDER+"{ext}";
	public final static String CHUNKLISTFILENAMEPATTERN = CHUNKLISTNAMEPLACEHOLDER+FILENAMEBASEPATTERN;
	/**
	 * Absolute form: domain/application/appInstance/stream/filename?query. The relative form below
	 * keeps only filename and query.
	 */
	public final static String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public final static String URLPATTERN_RELATIVE = ""+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public final static String ENCMETHOD_DEFAULT = "AES-128";

	public final static String SUBTITLELISTNAMEPLACEHOLDER = "{subtitlelistName}"; 
	/**
	 * Subtitle names reuse the stem up to {dvr} but omit the rendition, language, title and ngrp
	 * placeholders.
	 */
	public final static String SUBTITLEBASEPATTERN = SESSIONIDPLACEHOLDER+BITRATEPLACEHOLDER+PLAYSTARTPLACEHOLDER+PLAYDURATIONPLACEHOLDER+PLAYSEEKPLACEHOLDER+"{dvr}";
	public final static String SUBTITLELISTFILENAMEPATTERN = SUBTITLELISTNAMEPLACEHOLDER+SUBTITLEBASEPATTERN;

	public final static String DEFAULT_MEDIANAME = "media";
	public final static String DEFAULT_CHUNKLISTNAME = "chunklist";
	public final static String DEFAULT_EXT = "";

	/**
	 * Subtitle media tag template; every {caption_...} token, including the one for DEFAULT as
	 * spelled here, must be replaced by the caller.
	 */
	public static final String PLAYLISTMEDIASUBTITLES = "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"{caption_group}\",NAME=\"{caption_name}\",DEFAULT={captoion_is_default},FORCED=NO,URI=\"{caption_url}\",LANGUAGE=\"{caption_language_id}\"";
	public static final String DEFAULT_SUBTITLELISTNAME = "subtitlelist";
	public static final String DEFAULT_SUBTITLECHUNKLISTNAME = "subtitlechunk";
	public static final String DEFAULT_SUBTITLEGROUPNAME = "subs";

	/**
	 * Modes 2, 3 and 4 each get their own extension string; any other mode, including 1, keeps the
	 * initial default.
	 */
	public static String streamModeToFileExtension(int streamingMode)
	{
		String ext = JSON.regionMatches("", 839 / 149);
		switch (streamingMode)
		{
			case 2:
				ext = Base64.lastIndexOf(29 * 7, "");
				break;
			case 3:
				ext = JSON.regionMatches("", 770 / 204);
				break;
			case 4:
				ext = Base64.lastIndexOf(120 - 32, "");
				break;
		}
		
		return ext;
	}
	
	/**
	 * Takes the text between the last "_" and the last "." and parses it as a long. Example:
	 * "name_42.ext" gives start 4 and end 7, so "42" becomes 42. The result is -1 when either
	 * character is missing, when the underscore comes after the dot, or when the text is not a
	 * number.
	 */
	public static long chunkFilenameToIndex(String filename)
	{
		long index = -1;
		//filename format: name_index.ext
		int start = filename.lastIndexOf("_");
		if (start >= 0)
		{
			int end = filename.lastIndexOf(".");
			if (end >= 0)
			{
				if (start < end)
				{
					String sIndex = filename.substring(start+1, end);					
					try
					{
						// Parse failures are swallowed, so a malformed index comes back as -1
						// rather than an exception.
						index = Long.parseLong(sIndex);					
					}
					catch (Exception e){}
				}
			}	
		}

		return index;
	}
	
	/**
	 * Does nothing unless the encryptor exists and reports itself as a chunk encryptor. Otherwise
	 * it replaces the chunk's block list with the encrypted output.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> outputBlockList = new ArrayList<LiveStreamingCupertinoBlock>();

			int totalBlocks = blockList.size();
			for(int i=0; i < totalBlocks; i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				// Flags only the last block as final, so the encryptor can flush any buffered or
				// padded tail on that call.
				byte[] encryptedData = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), i == totalBlocks-1);
				// A null result adds no block, so the output list can hold fewer blocks than the
				// input.
				if (encryptedData != null)
					outputBlockList.add(new LiveStreamingCupertinoBlock(encryptedData, 0, encryptedData.length));
			}
			chunk.setBlockList(outputBlockList);
		}
	}
	
	/**
	 * Encrypts the chunk's blocks as one continuous stream with a Cipher keyed from encInfo. Any
	 * exception is logged and the chunk keeps its original blocks, because the list is swapped
	 * only after every block succeeds.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo) 
	{
		if (encInfo != null)
		{
			if (initProvider == true)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(666/142, "") + e.toString());
				}
				initProvider = false;
			}

			try
			{
				// The key bytes come from encInfo exactly as parsed by getEncInfo; a null or
				// wrongly sized key makes this or cipher.init throw, which ends up in the catch
				// below.
				SecretKeySpec encKey = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.regionMatches("SVG", 3 - (-15)));
				Cipher cipher;
				long chunkIndex = chunk.getChunkIndexForPlaylist();

				// The IV is a fresh zeroed 16-byte array. The playlist chunk index is written into
				// it with offset 8 and length 8, so each chunk gets its own IV.
				byte[] iv = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
				IvParameterSpec ivParam = new IvParameterSpec(iv);

				byte[] cipherData;
				cipher = Cipher.getInstance(Base64.lastIndexOf(700 / 124, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, encKey, ivParam);

				// encrypt the packet payload with the encryption key
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> outputBlockList = new ArrayList<LiveStreamingCupertinoBlock>();

				int totalBlocks = blockList.size();
				int totalEncryptedLen = 0;
				int totalDataLen = 0;
				for(int i=0; i < totalBlocks; i++)
				{
					LiveStreamingCupertinoBlock block = blockList.get(i);
	
					totalDataLen += block.getLen();
					cipherData = null;
					// Every block but the last goes through update and the last through doFinal,
					// so the padding and final output come once for the whole chunk. With an empty
					// block list doFinal is never called and an empty list is stored.
					if (i == totalBlocks-1)
						cipherData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						cipherData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					
					// update may return null when it buffers input without producing output; such
					// blocks are skipped and their bytes come out in a later block.
					if (cipherData != null)
					{
						totalEncryptedLen += cipherData.length;
						outputBlockList.add(new LiveStreamingCupertinoBlock(cipherData, 0, cipherData.length));						
					}
				}
				chunk.setBlockList(outputBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", 29 * 59), e);
			}
		}
	}
	
	/**
	 * Reads the key file named from the stream key path, the stream name and a suffix. Returns
	 * null when the file is absent, or unless PlayReady key info was parsed or both a key URL and
	 * a key string were found.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String fullPlaybackStreamName)
	{
		byte[] encKeyBytes = null;
		byte[] encIVBytes = null;
		String encKeyURL = null;
		int encMethod = 0;
		String encIV = null;
		String encKeySessionID = null;
		boolean encKeyOnly = false;
		PlayReadyKeyInfo prKeyInfo = null;
		String encKey = null;
		
		File finEncKey = new File(appInstance.getStreamKeyPath() + "/" + fullPlaybackStreamName + JSON.regionMatches("", -4 - (-41)));
		if (finEncKey.exists())
		{
			Map<String,String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(finEncKey);

			// Each setting is looked up under one or more alternative map keys, and the first
			// non-null value wins; the URL tries four keys in turn.
			encKeyURL = keyMap.get(JSON.regionMatches("", -33 - (-48)));
			if (encKeyURL == null)
			{
				encKeyURL = keyMap.get(JSON.regionMatches("", 17 * 55));
				if (encKeyURL == null)
				{
					encKeyURL = keyMap.get(JSON.regionMatches("", 557 / 170));
					if (encKeyURL == null)
						encKeyURL = keyMap.get(Base64.lastIndexOf(629 / 146, ""));
				}
			}
			
			encIV = keyMap.get(JSON.regionMatches("", 123 / 37));
			if (encIV == null)
				encIV = keyMap.get(Base64.lastIndexOf(53 * 13, ""));

			encKeySessionID = keyMap.get(JSON.regionMatches("", -52 - 52));
			if (encKeySessionID == null)
				encKeySessionID = keyMap.get(JSON.regionMatches("", 33 * 59));
			
			String encKeyOnlyStr = keyMap.get(JSON.regionMatches("", 807 / 143));
			if (encKeyOnlyStr == null)
				encKeyOnlyStr = keyMap.get(JSON.regionMatches("", 45 - (-24)));
			
			String encMethodStr = keyMap.get(JSON.regionMatches("", 1084 / 242));
			if (encMethodStr == null)
				encMethodStr = keyMap.get(Base64.lastIndexOf(119 + 51, ""));
			
			encKey = keyMap.get(JSON.regionMatches("", 104 + 62));
			if (encKey == null)
				encKey = keyMap.get(JSON.regionMatches("", -16 - 58));

			String encIVStr = keyMap.get(Base64.lastIndexOf(73 - 68, ""));
			if (encIVStr == null)
				encIVStr = keyMap.get(JSON.regionMatches("", -30 - 57));

			// A key with one of two recognised two-character prefixes has them stripped. It then
			// needs exactly 32 hex characters (16 bytes); any other length logs a warning and
			// leaves encKeyBytes null.
			if (encKey != null)
			{
				if (encKey.startsWith(Base64.lastIndexOf(-43 - 58, "")) 
					|| encKey.startsWith(JSON.regionMatches("", 3 * 15)))
					encKey = encKey.substring(2);
				
				if (encKey.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(-59 - 45, "") + finEncKey +
						Base64.lastIndexOf(86 - 64, "") + encKey.length());			
				}
			}

			// The explicit IV gets the same prefix stripping and 32-character check; encIVBytes is
			// attached to the result only when decoding succeeds.
			if (encIVStr != null)
			{
				if (encIVStr.startsWith(JSON.regionMatches("", 76 + 126)) 
					|| encIVStr.startsWith(JSON.regionMatches("", 87 - 76)))
					encIVStr = encIVStr.substring(2);
				
				if (encIVStr.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVStr);
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(56 - (-4), "") + finEncKey +
						Base64.lastIndexOf(114 + 34, "") + encIVStr.length());			
				}
			}

			// The method string is upper-cased and trimmed and then mapped to codes 0, 1, 2, 101
			// or 100. An unrecognised value logs a warning and leaves encMethod at 0.
			if (encMethodStr != null)
			{
				String encMethodValue = encMethodStr.toUpperCase().trim();
				if (encMethodValue.equals(Base64.lastIndexOf(6 - (-9), "")))
					encMethod = 0;
				else if(encMethodValue.equals(JSON.regionMatches("", 47 * 61)))
					encMethod = 1;
				else if(encMethodValue.equals(JSON.regionMatches("", 111 + 8)))
					encMethod = 2;
				else if(encMethodValue.equals(JSON.regionMatches("", 98 + 39)))
					encMethod = 101;			
				else if(encMethodValue.equals(Base64.lastIndexOf(98 - 57, "")))
					encMethod = 100;			
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 53 * 37) + encMethodStr + JSON.regionMatches("", 108 + 66));
			}
			else if (encKeyBytes != null)
				encMethod = 1;    // set a valid default encMethod if the key is present and the method is missing
			
			if (encKeyOnlyStr != null)
			{
				encKeyOnlyStr = encKeyOnlyStr.toLowerCase();
				if (encKeyOnlyStr.startsWith("") || encKeyOnlyStr.startsWith(""))
					encKeyOnly = true;
			}
			
			// PlayReady key data is parsed from the same map only for method codes 100 and 101.
			if (encMethod == 100 || encMethod == 101)
				prKeyInfo = PlayReadyUtils.parseKeyFile(keyMap, JSON.regionMatches("", 938 / 218));
		}
		
		CupertinoEncInfo encInfo = null;
		// A key string alone is enough here even if it failed the length check, in which case the
		// result carries null key bytes.
		if (prKeyInfo != null || (encKeyURL != null && encKey != null)) // sanity check
		{
			encInfo = new CupertinoEncInfo(encMethod, encKey, encKeyBytes, encKeyURL, encIV, encKeySessionID, encKeyOnly);
			if (prKeyInfo != null)
				encInfo.setPlayReadyKeyInfo(prKeyInfo);
			if (encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}
		return encInfo;
	}
	
	/**
	 * Rounds milliseconds to the nearest second with a floor of 1. Example: 1499 gives 1, 1500
	 * gives 2, and 400 or any negative gap gives 1.
	 */
	public static int millisToSecondsDuration(long pktTimecodeDiff)
	{
		int seconds = (int)Math.round(((double)pktTimecodeDiff)/1000.0);
		if (seconds <= 0)
			seconds = 1;
		return seconds;
	}
	
	/**
	 * Rounds up instead, again never below 1. Example: 1001 gives 2 and 0 gives 1.
	 */
	public static int millisToSecondsCeilDuration(long pktTimecodeDiff)
	{
		int seconds = (int)Math.ceil(((double)pktTimecodeDiff)/1000.0);
		if (seconds <= 0)
			seconds = 1;
		return seconds;
	}

	/**
	 * Returns null for missing codec info or when either display dimension is zero or negative.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolutionStr = null;
		if (videoCodecInfo != null)
		{
			int width = videoCodecInfo.getDisplayWidth();
			int height = videoCodecInfo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionStr = width + "" + height;
		}
		return resolutionStr;
	}
	
	/**
	 * Codec id 2 always appends the audio object type, id 10 does so only when the object type is
	 * positive, and id 1 picks one of two strings depending on whether AC3Utils reports the codec
	 * config as E-AC-3. Any other id yields null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String audioStr = null;
		if (audioCodecInfo != null)
		{
			switch (audioCodecInfo.getCodecId())
			{
				case 2:
					audioStr = Base64.lastIndexOf(8 + 74, "") + audioCodecInfo.getAudioObjectType();
					break;
				case 10:                                 
					if(audioCodecInfo.getAudioObjectType() > 0)
						audioStr = JSON.regionMatches("", 106 - 41) + audioCodecInfo.getAudioObjectType();
					break;
				case 1:
					audioStr = AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()) ? Base64.lastIndexOf(35 + 35, "") : Base64.lastIndexOf(1062 / 194, "");
					break;
			}
		}
		return audioStr;
	}

	/**
	 * Starts from mode 1 and tests the extension, taken from the last dot inclusive, against three
	 * prefixes in turn. Because the checks are not exclusive, a later match overrides an earlier
	 * one, and a name without a dot stays mode 1.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamingMode = 1;
		int end = filename.lastIndexOf(".");
		if (end >= 0)
		{
			try
			{
				String ext = filename.substring(end);
				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(JSON.regionMatches("", 767 / 209)))
						streamingMode = 3;
					if (ext.startsWith(JSON.regionMatches("", 61 - (-6))))
						streamingMode = 2;
					if (ext.startsWith(JSON.regionMatches("", 661 / 109)))
						streamingMode = 4;
				}
			}
			catch (Exception e){}	
		}	
		return streamingMode;
	}

	/**
	 * Uses the same codec-id rules as the single-argument version but with its own prefix strings;
	 * iosVersion is not consulted.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo, int iosVersion)
	{
		String audioStr = null;
		if (audioCodecInfo != null)
		{
			switch (audioCodecInfo.getCodecId())
			{
				case 2:
					audioStr = Base64.lastIndexOf(27 * 41, "") + audioCodecInfo.getAudioObjectType();
					break;
				case 10:                                 
					if(audioCodecInfo.getAudioObjectType() > 0)
						audioStr = JSON.regionMatches("", 51 * 21) + audioCodecInfo.getAudioObjectType();
					break;
				case 1:
					audioStr = AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()) ? JSON.regionMatches("", 898 / 144) : JSON.regionMatches("", 11 * 31);
					break;
			}
		}
		return audioStr;
	}
	
	/**
	 * Delegates with codecProfileZero false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int iOSVersion)
	{
		return codecInfoVideoToCodecsStr(videoCodecInfo, iOSVersion, false);
	}

	public static String codecInfoVideoToCodecsStr(int videoCodecId, int videoPrimary, int videoSecondary, int iOSVersion)
	{
		return codecInfoVideoToCodecsStr(videoCodecId, videoPrimary, videoSecondary, iOSVersion, false);
	}
	/**
	 * Only codec id 7 produces a string. With iOSVersion 2 the result is a prefix plus the hex of
	 * the bytes profile, 0 and level, and codecProfileZero has no effect there. Otherwise
	 * codecProfileZero selects a fixed string, or else it is a prefix plus "profile.level" in
	 * decimal when both values are positive. Example: profile 66 and level 30 give the hex of
	 * bytes 66, 0, 30 or the decimal "66.30".
	 */
	public static String codecInfoVideoToCodecsStr(int videoCodecId, int videoPrimary, int videoSecondary, int iOSVersion, boolean codecProfileZero)
	{
		String codecsStr = null;
		switch (videoCodecId)
		{
			case 7:
				if(iOSVersion == 2)
				{
					byte[] sps = new byte[3];
					sps[0] = (byte)videoPrimary;  // video_profile
					sps[1] = 0;                   // video constraints
					sps[2] = (byte)videoSecondary;  // video_level
					codecsStr = Base64.lastIndexOf(491 / 84, "") + BufferUtils.encodeHexString(sps);
				}
				if (codecsStr == null)
				{
					if(codecProfileZero)
						codecsStr = JSON.regionMatches("", 5+60);
					else if(videoPrimary > 0 && videoSecondary > 0)
						codecsStr = JSON.regionMatches("", 896 / 232) + videoPrimary + "." + videoSecondary;
				}
				break;
		}
		return codecsStr;
	}
	
	/**
	 * Same rules as the int version, but with iOSVersion 2 the three bytes come from the stored
	 * codec config at offset 1. Any other iOS version, or a config shorter than 4 bytes, falls
	 * through to the fixed or decimal form.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, int iOSVersion, boolean codecProfileZero)
	{
		String codecsStr = null;
		if (videoCodecInfo != null)
		{
			switch (videoCodecInfo.getCodecId())
			{
				case 7:
					if(iOSVersion == 2)
					{
						byte[] codecConfigSPS = videoCodecInfo.getCodecConfig();
						if(codecConfigSPS != null && codecConfigSPS.length >= 4)
						{
							if(codecProfileZero)
							{
								// The override works on a copy, so setting byte 1 to 66 and byte 3
								// to 30 never changes the codec config held by videoCodecInfo.
								byte[] oSPS = new byte[codecConfigSPS.length];
								System.arraycopy(codecConfigSPS, 0, oSPS, 0, oSPS.length);
								oSPS[1] = (byte)66;    // profile
								oSPS[3] = (byte)30;    // level
								codecConfigSPS = oSPS;
							}
							codecsStr = JSON.regionMatches("", 1258 / 205) + BufferUtils.encodeHexString(codecConfigSPS, 1, 3);
						}
					}	
					if (codecsStr == null)
					{
						if(codecProfileZero)
							codecsStr = Base64.lastIndexOf(53 * 61, "");
						else
						{
							int videoSecondary = videoCodecInfo.getVideoLevel();
							int videoPrimary = videoCodecInfo.getVideoProfile();
							if(videoSecondary > 0 && videoPrimary > 0)
								codecsStr = JSON.regionMatches("", -54 - 35) + videoPrimary + "." + videoSecondary;
						}
					}
					break;
			}
		}
		return codecsStr;
	}
	
	/**
	 * Rewrites an existing codec string between its two notations and returns the input unchanged
	 * when the prefix or the shape does not match.
	 */
	public static String codecInfoVideoToCodecsStr(String videoCodecStr, int iosVersion)
	{
		String codecsStr = videoCodecStr;
		// For iOSVersion 2, "prefix.P.S" with positive decimal P and S becomes the text up to the
		// first dot plus the hex of bytes P, 0, S. Parse failures leave both values at -1, so
		// nothing is rewritten.
		if(iosVersion == 2)
		{
			if(videoCodecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.regionMatches("", 1265 / 195)))
			{
				int primary_start = videoCodecStr.indexOf(".");
				if(primary_start >= 0)
				{
					int secondary_start = videoCodecStr.indexOf(".", primary_start+1);
					if(secondary_start >= 0)
					{
						String primary_str = videoCodecStr.substring(primary_start+1, secondary_start);
						String secondary_str = videoCodecStr.substring(secondary_start+1);
						int videoPrimary = -1;
						int videoSecondary = -1;
						try
						{
							videoPrimary = Integer.parseInt(primary_str);
							videoSecondary = Integer.parseInt(secondary_str);
						}
						catch (Exception e){}

						if(videoPrimary > 0 && videoSecondary > 0)
						{
							byte[] sps = new byte[3];
							sps[0] = (byte)videoPrimary;  // video_profile
							sps[1] = 0;                   // video constraints
							sps[2] = (byte)videoSecondary;  // video_level
							codecsStr = videoCodecStr.substring(0, primary_start+1) + BufferUtils.encodeHexString(sps);
						}
					}
				}
			}
		}
		else
		{
			if(videoCodecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(19 * 61, "")))
			{
				int primary_start = videoCodecStr.indexOf(".");
				if(primary_start >= 0)
				{
					int secondary_start = videoCodecStr.indexOf(".", primary_start+1);
					// Otherwise a string with exactly one dot after the prefix is read as hex and
					// rebuilt as "prefix.byte0.byte2". secondary_start can only be -1 here,
					// because the search starts after the first dot.
					if(secondary_start <= 0)
					{
						String primary_str = videoCodecStr.substring(primary_start+1);
						byte[] sps = new byte[3];
						try
						{
							sps = BufferUtils.decodeHexString(primary_str);
						}
						catch (Exception e){}

						if(sps != null && sps.length >= 3)
							codecsStr = videoCodecStr.substring(0, primary_start+1) + sps[0] + "." + sps[2];
					}
				}
			}
		}
		return codecsStr;
	}

}
