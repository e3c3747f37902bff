/*
 * Maps a stream store onto the local disk: init joins a base path and a stream container name into
 * one root directory, and each artifact path passed to the other methods is resolved relative to
 * that root. Container-level methods create, check, delete or move the root itself, while artifact
 * methods delete, rename, test, size or list files and subdirectories beneath it. init must be
 * called first, since the root and base path are only set there. Most failures come back as a
 * false return, often with an error log, rather than as exceptions.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	
	/**
	 * Guards each debug log call, so debug messages are only built and written when true.
	 */
	private boolean debugEnabled = false;
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Root directory, basePath joined with streamContainer; fixed by init and used as the parent
	 * for every artifact path.
	 */
	protected File streamDir;
	
	public String getStreamContainer()
	{
		return this.streamContainer;
	}
	
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		
		// For example, basePath "/data" and container "cam1" give a root of /data/cam1.
		streamDir = resolveBaseFile(streamContainer);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(60-16,""),Base64.lastIndexOf(92+37,""),streamDir.getAbsolutePath()));
	}
	
	public boolean doesFileSystemExist()
	{	
		boolean streamDirExists = streamDir.exists(); 
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(471/100,""),Base64.lastIndexOf(90+84,""), Boolean.valueOf(streamDirExists)));

		return streamDirExists;	
	}
	
	public boolean createFileSystem()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("",90-47),Base64.lastIndexOf(53*37,""),streamDir.getAbsolutePath()));
		
		if (!streamDir.exists())
		{
			// mkdirs also creates missing parent directories; an already existing root skips
			// straight to the write check.
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(11+24,""),streamDir.getAbsolutePath()));
				return false;
			}
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(61*51,""),streamDir.getAbsolutePath()));
		}
		
		// Reached both for a new and an existing root, so an existing but read-only directory
		// still counts as failure.
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("",-35-20),streamDir.getAbsolutePath()));
			return false;
		}
		
		return true;
	}
	
	public boolean deleteFileSystem()
	{
		boolean success = FileUtils.deleteDirectory(streamDir);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(25*13,""), Base64.lastIndexOf(103+123,""), Boolean.valueOf(success)));
		
	    return success;    	
	}
	
	public boolean moveFileSystem(String newContainerBasePath)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.regionMatches("",-20-59),Base64.lastIndexOf(47*33,""),streamDir, newContainerBasePath));
		
		// Resolved against basePath, not the current root, so the target is a sibling of the
		// current container.
		File newStreamDir = resolveBaseFile(newContainerBasePath);
		
		// The streamDir field is not updated here, so later calls still resolve paths against the
		// old location.
		boolean success = streamDir.renameTo(newStreamDir);
		if (!success)
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",1033/172) + newStreamDir);
		
		return success;
	}
	
	public boolean delete(String artifactPath)
	{
		boolean success = false;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("",14-9) +artifactPath+ "");

		File streamFile = resolveStreamFile(artifactPath);
		// A missing file is never passed to delete, so false means either absent or not deletable.
		if (streamFile.exists())
			success = streamFile.delete();

		if (debugEnabled)
		{
			if (!success)
				WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("",-58-(-44))+streamFile.getAbsolutePath()+JSON.regionMatches("",1020/166));
			else
				WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("",342/70)+streamFile.getAbsolutePath());
		}

		return success;
	}
	
	public boolean delete(String artifactContainer, String artifactName)
	{
		return delete(joinPath(artifactContainer,artifactName));
	}
		
    public String[] listContainerArtifacts(String artifactContainer)
    {
    	File directory = resolveStreamFile(artifactContainer);
    	// File.list returns null when the path is not a directory or cannot be read, so callers
    	// must handle null.
    	return directory.list();    	
    }

    public String[] listContainers()
    {
    	File files[] = streamDir.listFiles();
    	
    	List<String> streamNames = new ArrayList<String>(); 
    	
    	// listFiles returns null when the root is missing or unreadable; an empty array is
    	// returned in that case.
    	if (files != null)
    	{
    		for(int i = 0; i < files.length; i++)
    		{
    			// Plain files in the root are skipped; only subdirectories are reported as
    			// containers.
    			if (files[i].isDirectory())
    				streamNames.add(files[i].getName());
    		}
    	}

    	return streamNames.toArray(new String[streamNames.size()]);
    }
	
	public boolean createContainer(String artifactContainer)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("",40+6) +artifactContainer+ "");

		// Local variable that shadows the root field; it is the container subdirectory beneath the
		// root.
		File streamDir = resolveStreamFile(artifactContainer);
		
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(70+35,""),streamDir.getAbsolutePath()));
				return false;
			}
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(259/54,""),streamDir.getAbsolutePath()));
		}
		
		// Unlike createFileSystem, no write check is made, and an existing plain file at this path
		// also yields true.
		return true;
	}
	
	public boolean rename(String oldArtifactPath, String newArtifactPath)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.regionMatches("",137/41) +oldArtifactPath+ "" +newArtifactPath+ "");

		File oldFile = resolveStreamFile(oldArtifactPath);
		// A missing source returns false before any rename is attempted.
		if (!oldFile.exists())
			return false;
		
		File newFile = resolveStreamFile(newArtifactPath);
		return oldFile.renameTo(newFile);
	}
	
    public boolean exists(String artifactPath)
    {
    	boolean exists = resolveStreamFile(artifactPath).exists();
    	if (debugEnabled)
    		WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(17-(-23),"")+artifactPath+Base64.lastIndexOf(52+50,"")+exists);
    	
    	return exists;
    }
	
	public boolean exists(String artifactContainer, String artifactName)
	{
		return exists(joinPath(artifactContainer,artifactName));
	}
    
    public boolean doesStreamContainerExist(String streamContainer)
    {
    	// Resolved against basePath, so this checks any container beside the current one, not an
    	// artifact.
    	return resolveBaseFile(streamContainer).exists();
    }

 	public String getAbsolutePath(String artifactPath)
 	{
 		return resolveStreamFile(artifactPath).getAbsolutePath();
 	}
 	
 	public String getBasePath()
 	{
 		// Returns the root directory's absolute path, not the raw basePath field.
 		return streamDir.getAbsolutePath();
 	}
 	
 	public long getSize(String artifactPath)
 	{
 		// File.length gives 0 for a missing file, so 0 does not tell an empty artifact from an
 		// absent one.
 		return resolveStreamFile(artifactPath).length();
 	}
    
    /*
     * Private API
     */
    
	private final File resolveStreamFile(String artifactPath)
	{
		File artifactFile = new File(streamDir, artifactPath);
		return artifactFile;
	}
    
	private final File resolveBaseFile(String artifactPath)
	{
		File artifactFile = new File(basePath, artifactPath);
		return artifactFile;
	}
	
	private final String joinPath(String artifactContainer, String artifactName)
	{
		// Examples: ("", "a.mp4") gives "a.mp4"; ("seg", null) gives "seg"; ("seg", "a.mp4") gives
		// "seg", the interface separator, then "a.mp4".
		if (artifactContainer == null || "".equals(artifactContainer))
			return artifactName;
		
		if (artifactName == null)
			return artifactContainer;
		
		return artifactContainer + IDvrFileSystem.separator + artifactName;
    }
		
 	public String toString()
 	{
 		return String.format(JSON.regionMatches("",377/119),basePath,streamContainer,streamDir.getAbsolutePath());
 	}
}
