/*
 * REST config object for a single stream file of a virtual host, whose whole content is one stream
 * URI rather than XML. It locates the file through the vhost and streamfile keys: the two-argument
 * constructor sets these directly, while doInit reads them from the request. The folder comes from
 * a StreamFilesConfig for the same vhost and is joined with getXMLFilename. loadObject takes the
 * first non-blank line as the URI, and saveObjectToFile writes the URI back as the entire file.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

/**
 * One stream file ({name}.stream) of a virtual host: the file holds the URI of the stream.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfile}.stream")
public class StreamFileConfig extends ConfigBase
{
	/**
	 * These three fields are kept out of the XStream output and, because auto-detection is NONE
	 * and they have no JsonProperty, out of JSON too.
	 */
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	protected String streamFile;

	/**
	 * Shared with the StreamFilesConfig that setPathMap builds, not copied from it.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("uri")
	@XStreamAlias("Uri")
	protected String uri;

	/**
	 * Used for request handling; the keys are filled in later by doInit.
	 */
	public StreamFileConfig()
	{
		super();
	}

	/**
	 * Sets the name to the stream file key and registers vhost and streamfile as string keys
	 * before calling initUrl.
	 */
	public StreamFileConfig(String vhostName, String streamFile)
	{
		super();
		this.vhostName = vhostName;
		this.streamFile = streamFile;
		this.name = streamFile;
		addToStringKeyMap("vhost", vhostName);
		addToStringKeyMap("streamfile", streamFile);
		initUrl();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The keys must be read from the request before setPathMap, because setPathMap looks both
		// of them up with getStringVariable.
		super.doInit();
		addToStringKeyMapFromRequest("vhost");
		addToStringKeyMapFromRequest("streamfile");
		setPathMap();
	}

	public void setPathMap()
	{
		// Builds a StreamFilesConfig for the same vhost and stream file, has it work out its path
		// map, and then keeps a reference to that map.
		StreamFilesConfig streamFilesConfig = new StreamFilesConfig(getStringVariable("vhost"));
		streamFilesConfig.addToStringKeyMap("streamfile", getStringVariable("streamfile"));
		streamFilesConfig.setPathMap();
		pathMap = streamFilesConfig.pathMap;
	}

	/**
	 * The folder holding the stream files, ending with a separator.
	 */
	protected String getBaseDir()
	{
		// A fresh StreamFilesConfig is built on each call; the folder is whatever it reports for
		// this vhost.
		StreamFilesConfig streamFilesConfig = new StreamFilesConfig(getStringVariable("vhost"));
		return streamFilesConfig.getBaseDir();
	}

	@Override
	public String getFilename()
	{
		// Returns null when the folder or the file name is missing or empty. Otherwise it is a
		// plain concatenation, so "/content/" and "cam1.stream" give "/content/cam1.stream".
		String baseDir = getBaseDir();
		String xmlFilename = getXMLFilename();
		if (baseDir == null || xmlFilename == null || xmlFilename.isEmpty())
			return null;
		return baseDir + xmlFilename;
	}

	@Override
	protected boolean exists()
	{
		// Reports false when no file name can be formed.
		String fileName = getFilename();
		return fileName != null && (new File(fileName)).exists();
	}

	@Override
	public boolean loadObject()
	{
		String path = getFilename();
		// A missing file returns false and leaves name and uri untouched.
		if (path == null || !(new File(path)).exists())
			return false;
		// The name follows the key, not the file content, and is set before reading, so it is
		// changed even if the read fails.
		this.name = getStringVariable("streamfile");
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			// The first non-blank line, trimmed, becomes the URI and later lines are ignored; a
			// file with only blank lines keeps the previous uri.
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() > 0)
				{
					this.uri = line;
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Read errors are logged and reported as false, and the extra options hook is skipped.
			logException("StreamFileConfig.loadObject", e);
			return false;
		}
		finally
		{
			try
			{
				// Errors on close are ignored.
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		// Runs only after a successful read.
		loadExtraOptions(path);
		return true;
	}

	/**
	 * Hook for sub classes that read settings beside the stream file at the given path.
	 */
	protected void loadExtraOptions(String path)
	{
	}

	@Override
	protected WMSResponse saveObjectToFile(String fileName)
	{
		WMSResponse response = new WMSResponse();
		Writer writer = null;
		try
		{
			File file = new File(fileName);
			// Creates missing parent folders first; if that fails, the error appears when the
			// stream is opened and is reported through the response.
			if (file.getParentFile() != null && !file.getParentFile().exists())
				file.getParentFile().mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			// Writes the URI alone, with no line break; a null URI produces an empty file.
			writer.write(this.uri == null ? "" : this.uri);
			response.success = true;
		}
		catch (Exception e)
		{
			logException("StreamFileConfig.saveObjectToFile", e);
			response.success = false;
			// On failure the response carries the exception message.
			response.message = e.getMessage();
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
		return response;
	}
}
