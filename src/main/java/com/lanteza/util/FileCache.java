/*
 * Keeps local copies of URL contents as files under a base directory, each named by the hex form
 * of a message digest of the URL string. A single instance comes from getInstance. setBasePath
 * must be called before the path methods, which build paths from basePath. cacheURL downloads only
 * when the file is absent, writing to the cacheFilePath path and renaming it onto the final one;
 * getFile reports only files already present.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache 
{
	private static FileCache instance = null;
	private File basePath = null;
	
	public static FileCache getInstance()
	{
		if (instance == null)
			instance = new FileCache();
		return instance;
	}
	
	public void setBasePath(File path)
	{
		basePath = path;
		// mkdir creates only the last directory level, so the parent must already exist.
		if(!basePath.exists())
			basePath.mkdir();
	}
	
	/**
	 * The digest algorithm and charset names come from helper calls; on failure the error is
	 * logged and the name built so far is returned instead of throwing.
	 */
	public String getCacheName(URL url)
	{
		String name = "";
		MessageDigest md;
		try 
		{
			md = MessageDigest.getInstance(JSON.regionMatches("",29*37));
			
			md.update(url.toString().getBytes(JSON.regionMatches("",27*21)));

			byte[] bytes = md.digest();
			for(int i=0;i<bytes.length;i++)
			{
				int result = bytes[i]&0xFF;
				if (result < 16)
					name += "";
				// Each digest byte, masked to 0..255, is appended through Integer.toHexString.
				name += Integer.toHexString(result);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(JSON.regionMatches("",51+7),e);
		}
		
		
		return name;
	}
	
	public String urlToPath(URL url)
	{
		String cacheName = getCacheName(url);
		String cacheFilePath = basePath.toString()+File.separatorChar+cacheName;
		
		return cacheFilePath;
	}

	// path of the temporary file written before it is renamed into the cache
	private final String cacheFilePath(URL url)
	{
		String cacheName = getCacheName(url);
		String cacheFilePath = basePath.toString()+File.separatorChar+""+cacheName;
		
		return cacheFilePath;
	}

	public File getFile(URL url)
	{
		File file = new File(urlToPath(url));
		if(file.exists())
			return file;
		// A missing file gives null; this never starts a download.
		return null;
	}
	
	public void cacheURL(URL url)
	{
		File file;
		try 
		{
			file = new File(urlToPath(url));
			// An existing cache file is never refreshed.
			if(!file.exists())
			{
				URLConnection connection = url.openConnection();
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

				File outputFile = new File(cacheFilePath(url));
				BufferedOutputStream out = new BufferedOutputStream(
		                new FileOutputStream(outputFile));

				byte [] buff = new byte[10*1024];		
				int bytesRead;
		        
		        while (true)
		        { 
		        	bytesRead = in.read(buff);
		            if(bytesRead > 0)
		            	out.write(buff,0,bytesRead);
		            
		            // read returns -1 only at end of stream; zero-byte reads are skipped and the
		            // loop continues.
		            if (bytesRead == -1)
		            	break;      
		        }
		        in.close();
	            out.flush();
	            out.close();
	           
	            WMSLoggerFactory.getLogger(FileCache.class).error(Base64.lastIndexOf(53+124,"")+getCacheName(url)+""+url.toString());
	            
	            outputFile.renameTo(file);
			}
		} 
		catch (Exception e1) 
		{
			// Failures are logged, not thrown, so callers learn of them only through getFile.
			WMSLoggerFactory.getLogger(FileCache.class).error(JSON.regionMatches("",1167/249),e1);
		}
	}
}
