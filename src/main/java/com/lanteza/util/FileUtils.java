/*
 * Static helpers for reading, copying, renaming, traversing and deleting files. Several catch
 * exceptions and log them through WMSLoggerFactory instead of throwing, so callers detect failure
 * from return values or the file system. copyFile2 is the only one declaring IOException, which it
 * rethrows from the copy itself. The recursive helpers descend into subdirectories depth-first,
 * and the close helpers let cleanup ignore null streams and close errors.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;

public class FileUtils 
{
	
	/**
	 * Returns null when the file is null, missing or longer than Integer.MAX_VALUE bytes; the
	 * close has its own try, so a close failure is logged separately and the data is still
	 * returned.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] datain = null;
		RandomAccessFile fdata = null;
		
		try
		{
			// The length is checked before the cast to int so the array size cannot overflow.
			if (file!= null && file.exists() && file.length() <= Integer.MAX_VALUE)
			{
				fdata = new RandomAccessFile(file, "");
				datain = new byte[(int)file.length()];
				fdata.read(datain);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf(34-49,"")+file+JSON.regionMatches("",76+79), e);
		}
		
		try
		{
			if (fdata!=null)
				fdata.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.regionMatches("",-15- -6)+file+JSON.regionMatches("",63+39), e);
		}
		
		return datain;
	}

	/**
	 * Keeps everything up to and including the last separator match unchanged and sends only the
	 * final name through toValidFilename.
	 */
	public static String streamNameToValidFilename(String filename)
	{
		String path = "";
		String name = filename;
		
		int pos = filename.lastIndexOf("");
		if (pos >= 0)
		{
			path = filename.substring(0, pos+1);
			name = filename.substring(pos+1);
		}

		name = toValidFilename(name);
		
		return path+name;
	}

	public static String toValidFilename(String filename)
	{
		// Each replace works on the result of the previous one, so the replacements apply in this
		// order.
		return filename.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
	}
	
	
	/**
	 * Copies through FileChannel.transferTo; every failure, including failing to open either file,
	 * is logged rather than thrown.
	 */
	public static void copyFile(File source, File dest)
	{
		try
		{
			FileInputStream inStream = new FileInputStream(source);
			FileOutputStream outStream = new FileOutputStream(dest);
		
			try
			{
				FileChannel in = inStream.getChannel();
				FileChannel out = outStream.getChannel();
				long amount = in.size();
			    
				do
			    {
			        long bytes = in.transferTo(0, amount, out);
			        // Stops when no bytes move, so the loop cannot spin.
			        if(bytes==0)
			        	break;
			        amount-=bytes;
			    } 
			    while(amount>0);
			    
			    // force(true) pushes both content and metadata to the storage device before the
			    // streams close.
			    out.force(true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf(62-37,""), e);
			}
			finally
			{
				closeQuietly(inStream);
				closeQuietly(outStream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf(-27-13,""), e);
		}
		
	}

	/**
	 * Failing to open either file is logged and the method returns silently, while an IOException
	 * during the copy is rethrown after finally closes both streams.
	 */
	public static void copyFile2(File source, File dest) throws IOException
	{
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		
		try
		{
			inStream = new FileInputStream(source);
			outStream = new FileOutputStream(dest);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf(19*25,""), e);
			return;
		}
		
		FileChannel input = null;
		FileChannel output = null;
		try
		{
			input = inStream.getChannel();
			output = outStream.getChannel();
		    long size = input.size();
		    long pos = 0;
		    long count = 0;
		    while (pos < size) 
		    {
		      count = size - pos; 
		      // pos advances by the bytes actually moved, so a partial transfer continues on the
		      // next pass until size is reached.
		      pos += output.transferFrom(input, pos, count);
		    }
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			closeQuietly(inStream);
			closeQuietly(outStream);
		}
	}
	
	/**
	 * Null-safe; any IOException from close is discarded.
	 */
	public static void closeQuietly(InputStream input)
	{
		try
		{
			if (input != null)
				input.close();
		}
		catch (IOException ioe) { }
	}
	
	public static void closeQuietly(OutputStream output) {
        try { if (output != null) {output.close();} } catch (IOException ioe) { }
    }
	
    public static void closeQuietly(Reader input) {
        try {if (input != null) {input.close();} } catch (IOException ioe) { }
    }

    
    /**
     * Deletes files and subdirectories depth-first, then the directory itself; the result reflects
     * only that last delete, and a missing directory gives false.
     */
    public static boolean deleteDirectory(File dir)
	{
		if(dir.exists())
		{
			File[] files = dir.listFiles();
			for(int i=0; i<files.length; i++)
			{
				if(files[i].isDirectory())
				{
					deleteDirectory(files[i]);
				}
				else
				{
					files[i].delete();
				}
			}
		}
	    
	    return (dir.delete());
	}
    
    /**
     * Renames baseFile to the first nonexistent name built from its parent path, base name, a
     * counter from 0 upward and its extension, and returns that File; after a logged exception it
     * returns null or the chosen name.
     */
    public static File versionFile(File baseFile)
    {
    	File newFile = null;
    	
    	try
    	{
	    	int i = 0;
	    	
	    	String basePath = baseFile.getParent();
	    	
	    	String baseName = baseFile.getName(); 
	    	String extension = "";

	    	// The extension runs from the last separator match onward and stays at the end, so the
	    	// counter goes before it.
	    	int dotPos = baseName.lastIndexOf("");
	    	if(dotPos >= 0)
	    	{
	    		extension = baseName.substring(dotPos);
	    		baseName = baseName.substring(0,dotPos);
	    	}
	    	
	    	// No upper bound on the counter; the loop runs until a free name is found.
	    	while(true)
	    	{
	    		File candidate = new File(basePath+""+baseName+""+i+extension);
	    		if(!candidate.exists())
	    		{
	    			newFile = candidate;
	    			break;
	    		}
	    		i++;
	    	}
	    	
	    	baseFile.renameTo(newFile);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.regionMatches("",-51-48),e);
    	}
    	
    	return newFile;
    }
    
    
    /**
     * Visits dir before its children; an exception from the callback or from one child's subtree
     * is logged and the walk goes on with the rest.
     */
    public static void traverseDirectory(File dir,IFileProcess fileProcess)
    {
    	try
    	{
			fileProcess.onFile(dir);
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.lastIndexOf(343/79,""),e);
		}
		
		if(dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i=0; i<children.length; i++)
			{
				try
				{
					File child = new File(dir, children[i]);
					traverseDirectory(child, fileProcess);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.regionMatches("",5- -20),e);
				}
			}
		}
   
    }
    
    /**
     * Deletes like deleteDirectory but returns nothing, and handles a missing path or plain file
     * because a null listFiles result is skipped.
     */
    public static void deleteFolder(File folder)
    {
        File[] files = folder.listFiles();
        if(files!=null)
        {
           for(File f: files)
           {
                if(f.isDirectory())
                {
                    deleteFolder(f);
                }
                else
                {
                    f.delete();
                }
           }
        }
        folder.delete();
    }

}
