/*
 * Accepts names ending with a dot followed by the given extension, compared case-sensitively; the
 * directory argument is ignored.
 */
package com.lanteza.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileExtensionFilenameFilter implements FilenameFilter {

	private String extension=null;
	
	public FileExtensionFilenameFilter(String extension) 
	{
		this.extension = extension;
	}
	
	@Override
	public boolean accept(File file, String filename) 
	{
		if(filename.endsWith("."+extension)) return true;
		return false;
	}

}
