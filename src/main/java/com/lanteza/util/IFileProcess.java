package com.lanteza.util;

import java.io.File;

/**
 * Called for each file found while walking a folder.
 */
public interface IFileProcess
{
	public void onFile(File file);
}
