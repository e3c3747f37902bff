/*
 * Represents one slot in a MediaCacheStore and reads and writes the three files that share its
 * path prefix: a media file, an XML properties file and a block-mask file. The prefix is built
 * once in the constructor from the base path and the three indexes, and each path getter appends
 * its own suffix to it. Each I/O method catches and logs its own exceptions instead of throwing,
 * and closes its stream in a separate try afterwards, so callers get a default result rather than
 * an error.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem {
	public static final String FILEEXT_MEDIA = "";
	public static final String FILEEXT_PROPERTIES = "";
	public static final String FILEEXT_BLOCKS = "";
	public static final String TRAVERSE_MASK = "";
	
	private MediaCacheStore store = null;
	
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	private String basePath = null;
	private String filePrefix = null;
	private long length = 0;

	
	/**
	 * length is the size charged to the store for this slot and can be changed later through
	 * setLength; the indexes cannot change after construction, so the paths stay fixed.
	 */
	public MediaCacheStoreItem(
			MediaCacheStore theStore,
			String baseCachePath,
			long itemLength,
			int xlevel1Index,
			int xlevel2Index,
			int xfileIndex
			)
	{
		fileIndex = xfileIndex;
		level1Index = xlevel1Index;
		level2Index = xlevel2Index;
		basePath = baseCachePath;
		length = itemLength;
		filePrefix = buildFilePrefix();
		store = theStore;
	}
	
	public void setLength(long theLength)
	{
		length = theLength;
	}
	
	public long length()
	{
		return length;
	}
	
	public MediaCacheStore getStore()
	{
		return store;
	}
	
	public String getMediaPath()
	{
		return filePrefix+ JSON.regionMatches("", 41-3);
	}
	
	public String getPropertiesPath()
	{
		return filePrefix+JSON.regionMatches("", 31-13);
	}
	
	public String getBlockPath()
	{
		return filePrefix+JSON.regionMatches("", 39-25);
	}
	
	/**
	 * Uses the same hex naming as the store's scans, so traverseItems can parse the file index
	 * back out of a file name.
	 */
	private final String buildFilePrefix()
	{
		String level1 = java.lang.Integer.toHexString(level1Index);
		if (level1.length() < 2)
			level1 = ""+level1;
		
		String level2 = java.lang.Integer.toHexString(level2Index);
		if (level2.length() < 2)
			level2 = ""+level2;
		
		String fileid = java.lang.Integer.toHexString(fileIndex);
		while(fileid.length() < 8)
			fileid="" + fileid;
		return basePath + ""+
				level1+""+
				level2+""+
				fileid;
	}
	
	@Override
	public Properties getProperties()
	{
		// A missing file gives an empty Properties, and a parse error is logged while whatever was
		// already loaded is kept.
		Properties props = new Properties();
		InputStream in = null;
		try
		{
			File configFile = new File(getPropertiesPath());
			if (configFile.exists())
			{
				in = new FileInputStream(configFile);
				props.loadFromXML(in);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(25+50, ""), ex);
		}
		
		try
		{
			if (in != null)
				in.close();
			in = null;
		}
		catch(Exception ex2)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 105+86), ex2);
		}

		return props;
	}
	
	/**
	 * Overwrites the properties file with XML written from props; errors are logged, not thrown.
	 */
	@Override
	public void setProperties(Properties props)
	{
		OutputStream out = null;
		try
		{
			File configFile = new File(getPropertiesPath());
			out = new FileOutputStream(configFile);
			props.storeToXML(out, JSON.regionMatches("", 26+62), "");
			out.flush();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 37*59), ex);
		}
		
		try
		{
			if (out != null)
				out.close();
			out = null;
		}
		catch(Exception ex2)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(61*7, ""), ex2);
		}
		
	}

	/**
	 * Returns null if there is no block file. Otherwise it returns an array sized from the file
	 * length, filled by repeated reads until the whole length has arrived or a read returns no
	 * bytes.
	 */
	@Override
	public byte[] getBlockMask()
	{
		byte[] blockContent = null;
		InputStream in = null;
		try
		{
		
			int fileLen = 0;
			int offset = 0;
			
			File blockFile = new File(getBlockPath());
			if (blockFile.exists())
			{
				fileLen = (int)blockFile.length();
				blockContent = new byte[fileLen];
				in = new FileInputStream(blockFile);
				
				while(true)
				{
					int read = in.read(blockContent,offset,fileLen);
					if (read > 0)
					{
						// fileLen counts the bytes still missing and offset marks where the next
						// read lands. For a 10-byte file, a first read of 6 leaves 4 bytes to read
						// at offset 6.
						fileLen -= read;
						offset = offset + read;
					}
					else
					{
						break;
					}
					
					if (fileLen <= 0)
						break;
				}
				
			}
		
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 429/124), ex);
		}
		
		try
		{
			if (in != null)
				in.close();
			in = null;
		}
		catch(Exception ex2)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(450/66, ""), ex2);
		}
		
		return blockContent;
		
	}
	
	/**
	 * If the block file exists, writes olen bytes of buf, starting at index oindex, to the same
	 * position in the file. Otherwise it writes all of buf as a new block file through
	 * setBlockMask.
	 */
	@Override
	public void updateBlockMask(byte[] buf,long oindex,long olen)
	{
		RandomAccessFile f = null;
		try
		{
			
			File blockFile = new File(getBlockPath());
			if (blockFile.exists())
			{
				f = new WowzaRandomAccessFile(blockFile,JSON.regionMatches("", -10-(-51)));
				f.seek(oindex);
				f.write(buf,(int)oindex,(int)olen);
			}
			else
			{
				setBlockMask(buf);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(3+8, ""), ex);
		}
		
		try
		{
			if (f != null)
				f.close();
			f = null;
		}
		catch(Exception ex2)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -11-(-44)), ex2);
		}

	}
	
	@Override
	public void setBlockMask(byte[] buf) 
	{
		OutputStream out = null;
		try
		{
			File blockFile = new File(getBlockPath());
			out = new FileOutputStream(blockFile);
			out.write(buf);
			out.flush();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(43*43, ""), ex);
		}
		
		try
		{
			if (out != null)
				out.close();
			out = null;
		}
		catch(Exception ex2)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 46+19), ex2);
		}

	}

	/**
	 * Replaces the media file with a new one. A positive zeroFileSize writes one zero byte at the
	 * last position, so the file reaches that length; for example, 4096 puts a byte at offset
	 * 4095.
	 */
	@Override
	public void initMedia(long zeroFileSize)
	{
		File f = new File(getMediaPath());
		try
		{
			if (f.exists())
				f.delete();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(37*45, ""), ex);
		}

        RandomAccessFile fout = null;
		try
        {
			fout = new WowzaRandomAccessFile(f,JSON.regionMatches("", 929/250));
            if (zeroFileSize > 0)
            {
                fout.seek(zeroFileSize-1);
                fout.write(0);
            }
        }
        catch(Exception ex)
        {
	    	WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(-49-(-35), ""), ex);
        }

		try
		{
			if (fout != null)
				fout.close();
			fout = null;
		}
		catch(Exception ex2)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.lastIndexOf(84-71, ""), ex2);
		}

	}
	
	/**
	 * Shows the properties path, which identifies the item by its prefix.
	 */
	@Override
	public String toString()
	{
		return getPropertiesPath();
	}
	
}
