/*
 * Keeps the users of one password file in memory, with each user's password and group list, and
 * reloads them when the file's modification time or length differs from the last values seen.
 * Every public reader and writer is synchronized and calls checkLoad first, so lookups pick up
 * edits made to the file on disk. addUser, updateUser and deleteUser change the maps and then
 * rewrite the whole file through save. save records the new time and length, so the program's own
 * write does not trigger a reload. The session setters do nothing.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A password file: one user per line, "name password [group,group...]" separated by single spaces (an empty password
 * stands as nothing between two spaces); lines starting with # are comments.
 * The file is read again when it changed on disk.
 */
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	public static final String COMMENT = "#";
	public static final String GROUP_SEPARATOR = ",";

	private File file = null;
	/**
	 * -1 stands for nothing read yet or a failed read, so the next checkLoad sees a difference and
	 * reads the file.
	 */
	private long lastModified = -1;
	private long lastLength = -1;
	/**
	 * Insertion order is kept so that save writes users back in the order they were read or added.
	 */
	private Map<String, String> passwordVals = new LinkedHashMap<String, String>();
	private Map<String, List<String>> groupVals = new LinkedHashMap<String, List<String>>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	private synchronized void checkLoad()
	{
		// A missing file counts as time and length 0. Because the fields start at -1, the first
		// call never returns early; it clears the maps and then stays quiet until the file
		// appears.
		long modified = file.exists() ? file.lastModified() : 0;
		long length = file.exists() ? file.length() : 0;
		if (modified == lastModified && length == lastLength)
			return;
		lastModified = modified;
		lastLength = length;
		if (!file.exists())
		{
			passwordVals.clear();
			groupVals.clear();
			return;
		}

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			// Lines are parsed into new maps that are swapped in only after the loop, so a read
			// error leaves the previous users in place.
			Map<String, String> readPasswords = new LinkedHashMap<String, String>();
			Map<String, List<String>> readGroups = new LinkedHashMap<String, List<String>>();
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith(COMMENT))
					continue;
				// The limit of 3 keeps the rest of the line as the group part. "ann secret a, b"
				// gives name ann, password secret and groups [a, b] after trimming. "ann  g1" (two
				// spaces) gives an empty password, stored as null, with groups [g1].
				String[] parts = line.split(" ", 3);
				String name = parts[0];
				String password = parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
				List<String> groups = new ArrayList<String>();
				if (parts.length > 2)
				{
					for(String group : parts[2].split(GROUP_SEPARATOR))
					{
						if (group.trim().length() > 0)
							groups.add(group.trim());
					}
				}
				// A repeated name keeps its first position in the map but takes the values from
				// its last line.
				readPasswords.put(name, password);
				readGroups.put(name, groups);
			}
			passwordVals.clear();
			passwordVals.putAll(readPasswords);
			groupVals.clear();
			groupVals.putAll(readGroups);
		}
		catch (Exception e)
		{
			// Resetting to -1 makes the next call try the read again instead of treating the
			// failed file as loaded.
			lastModified = -1;
			lastLength = -1;
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("Password file could not be read: " + file.getPath(), e);
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Writes every user as "name password groups". A null password becomes an empty field between
	 * two spaces, which checkLoad reads back as null. Returns false and logs when writing fails.
	 */
	private synchronized boolean save()
	{
		Writer writer = null;
		try
		{
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			for(Map.Entry<String, String> entry : passwordVals.entrySet())
			{
				StringBuffer line = new StringBuffer(entry.getKey());
				line.append(' ').append(entry.getValue() == null ? "" : entry.getValue());
				List<String> groups = groupVals.get(entry.getKey());
				if (groups != null && groups.size() > 0)
				{
					line.append(' ');
					for(int i=0;i<groups.size();i++)
					{
						if (i > 0)
							line.append(GROUP_SEPARATOR);
						line.append(groups.get(i));
					}
				}
				line.append('\n');
				writer.write(line.toString());
			}
			writer.close();
			writer = null;
			// Storing the written file's time and length stops the next checkLoad from re-reading
			// what was just saved.
			lastModified = file.lastModified();
			lastLength = file.length();
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("Password file could not be written: " + file.getPath(), e);
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	public synchronized Map<String, String> getPasswordVals()
	{
		checkLoad();
		// Only the map is copied, so callers cannot add or remove cached users through it.
		return new LinkedHashMap<String, String>(passwordVals);
	}

	public synchronized Map<String, List<String>> getGroupVals()
	{
		checkLoad();
		// Only the map is copied; the group lists inside are the same objects as in the cache.
		return new LinkedHashMap<String, List<String>>(groupVals);
	}

	public synchronized String getPassword(String username)
	{
		checkLoad();
		// Returns null both for an unknown user and for a user with an empty password; userExists
		// tells the two apart.
		return passwordVals.get(username);
	}

	public synchronized boolean userExists(String username)
	{
		checkLoad();
		return passwordVals.containsKey(username);
	}

	/**
	 * Fails for a null or already known name. A null groups list becomes empty, and the given list
	 * is copied. The result is save's result.
	 */
	public synchronized boolean addUser(String username, String password, List<String> groups)
	{
		checkLoad();
		if (username == null || passwordVals.containsKey(username))
			return false;
		passwordVals.put(username, password);
		groupVals.put(username, groups == null ? new ArrayList<String>() : new ArrayList<String>(groups));
		return save();
	}

	/**
	 * A null password or null groups leaves that value unchanged, so this method cannot clear a
	 * password.
	 */
	public synchronized boolean updateUser(String username, String password, List<String> groups)
	{
		checkLoad();
		if (username == null || !passwordVals.containsKey(username))
			return false;
		if (password != null)
			passwordVals.put(username, password);
		if (groups != null)
			groupVals.put(username, new ArrayList<String>(groups));
		return save();
	}

	/**
	 * Removes both entries and rewrites the file; returns false for a null or unknown name.
	 */
	public synchronized boolean deleteUser(String username)
	{
		checkLoad();
		if (username == null || !passwordVals.containsKey(username))
			return false;
		passwordVals.remove(username);
		groupVals.remove(username);
		return save();
	}

	// a file based provider does not depend on the session
	public void setClient(IClient client)
	{
	}

	public void setRTPSession(RTPSession rtpSession)
	{
	}

	public void setVHost(IVHost vhost)
	{
	}
}
