/*
 * Hands out one AuthenticationPasswordFile per absolute path from a lazily created singleton, so
 * every caller of a path shares the same cache and reload state.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared password files by path.
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keyed by absolute path, so relative and absolute names of the same file share one entry;
		// entries are only ever added.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}

	public AuthenticationPasswordFile getPasswordFile(String path)
	{
		return getPasswordFile(new File(path));
	}
}
