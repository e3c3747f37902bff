/*
 * Manages publisher credentials kept in a text file under wowzaBasePath, where add and update
 * write each entry as a name and password joined by a single space. Parsed entries are cached in
 * the static staticPublishers list, and staticVersion holds the file's modification time so the
 * list is rebuilt only after the file changes. Removal and update read every line and rewrite the
 * whole file, while addition appends, so callers see their changes through the next cache refresh.
 * The class is also the REST collection at /v1/{server}/publishers, and POST is handed to a fresh
 * PublisherConfig.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers") 
@WMSConfig(
		restLocation="/v1/{server}/publishers",
		restVerbs="GET,POST",
		xmlFilename=""
		)
public class PublishersConfig extends ConfigBase {
	/**
	 * Per-instance copy filled from the static cache in loadObject, so serialization shows the
	 * current file contents.
	 */
	@JsonProperty("publishers")
	@XStreamImplicit(itemFieldName="Publisher")
	public List<PublisherConfig> publishers = new ArrayList<PublisherConfig>();
	/**
	 * Shared cache across all instances; it stays null until the first load.
	 */
	@XStreamOmitField
	public static List<PublisherConfig> staticPublishers = null;
	@XStreamOmitField
	protected static long staticVersion = 0;
	
	public List<PublisherConfig> getPublishers() {
		return publishers;
	}

	public void setPublishers(List<PublisherConfig> publishers) {
		this.publishers = publishers;
	}
	

    /**
     * Refreshes the cache first, then replaces this instance's list with its entries.
     */
    public boolean loadObject()
	{
    	loadPublishPassword();

		publishers.clear();
		publishers.addAll(staticPublishers);
		
		return true;
	}
    
    private static String getFilePath()
	{
		return wowzaBasePath + Utils.lastIndexOf("", 600/178);
	}

    /**
     * The first call creates the list and forces a parse, and staticVersion is not set on that
     * path. Later calls compare the file's modification time with staticVersion. Example: the
     * first call parses and staticVersion stays 0; the second sees a time of 1000, which differs
     * from 0, so it parses again; a third call that sees 1000 again skips parsing. A missing file
     * causes no reload and keeps the old list. The return value is always true.
     */
    public static boolean loadPublishPassword()
	{
		boolean ret = true;
		String filePassword = getFilePath();
		
		boolean needReload = false;
		
		if(staticPublishers == null)
		{
			needReload = true;
			staticPublishers = new ArrayList<PublisherConfig>();
		}
		else if(filePassword != null && !filePassword.isEmpty())
		{
			File file = new File(filePassword);
			if (file.exists())
			{
				long lastModified = staticVersion;
				staticVersion = file.lastModified();
				if (staticVersion != lastModified)
					needReload = true;
			}
		}
		
		if(needReload)
		{
			// The list is cleared before parsing, so entries that were deleted from the file
			// disappear from the cache.
			staticPublishers.clear();
			
			FileInputStream fstream;
			try
			{
				fstream = new FileInputStream(filePassword);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				while ((strLine = br.readLine()) != null)
					if(!strLine.startsWith("")) 
					{
						String[] items = strLine.split(Utils.lastIndexOf("", 101+102));
						// Lines with fewer than two fields are skipped; fields after the second
						// are ignored.
						if(items.length >= 2)
						{
							PublisherConfig pub = new PublisherConfig();
							pub.setName(items[0]);
							pub.setPrivatePassword(items[1]);
							
							staticPublishers.add(pub);
						}
					}
				fstream.close();
			} 
			catch (FileNotFoundException e)
			{
				log.warn(Severity.valueOf(-39-(-58), "")+filePassword, e);
			} 
			catch (IOException e)
			{
				log.warn(Utils.lastIndexOf("", 1000/232)+filePassword, e);
			}
		}
		
		return ret;
	}

	/**
	 * Keeps every line except those whose first field equals appName, so all duplicates of that
	 * name are dropped, then rewrites the file.
	 */
	public static WMSResponse removePublisher(String appName)
	{
		WMSResponse ret = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.lastIndexOf("", 90-49));
			ret.success = true;
			ret.message = Utils.lastIndexOf("", 394/85);
			return ret;
		}
		
		FileInputStream fstream;
		try
		{
			fstream = new FileInputStream(getFilePath());
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			List<String> swp = new ArrayList<String>();
			while ((strLine = br.readLine()) != null)
			{
				boolean add = true;
				if(!strLine.startsWith("")) 
				{
					String[] items = strLine.split(Severity.valueOf(46-33, ""));
					if(items.length >= 2)
					{
						if (items[0].equals(appName))
						{
							add = false;
						}
					}
				}
				
				if(add)
				{
					swp.add(strLine);
				}
			}
			fstream.close();

			// The append flag is false, so the file is truncated and replaced by the kept lines,
			// with no trailing newline.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilePath()), false));
			boolean first = true;	// separate check for the first line
			for (String s : swp)
			{
				if (!first)
				{
					out.newLine();	// terminate each line except the last
				}
				else
					first = false;
				out.write(s);
			}
			out.close();

			ret.success = true;
			ret.message = Severity.valueOf(1664/240, "");
		} 
		catch (Exception e)
		{
			ret.message = e.getMessage();
			log.warn(Utils.lastIndexOf("", 671/169), e);
		}
		
		return ret;
	}
	
	/**
	 * Replaces each line whose first field matches the name with the name, a space and the new
	 * password. If no line matches, the file is rewritten unchanged and success is still reported.
	 */
	public static WMSResponse updatePublisher(PublisherConfig publisher)
	{
		WMSResponse ret = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.lastIndexOf("", 8+53));
			ret.success = true;
			ret.message = Utils.lastIndexOf("", 1570/240);
			return ret;
		}
		
		// A line break would split one entry into two lines in the file; null values pass this
		// check.
		if (!isSingleLine(publisher.getName()) || !isSingleLine(publisher.getPassword()))
		{
			ret.message = "Publisher name and password must not contain line breaks";
			return ret;
		}
		
		FileInputStream fstream;
		try
		{
			fstream = new FileInputStream(getFilePath());
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			List<String> swp = new ArrayList<String>();
			while ((strLine = br.readLine()) != null)
			{
				if(!strLine.startsWith("")) 
				{
					String[] items = strLine.split(Utils.lastIndexOf("", 24+8));
					if(items.length >= 2)
					{
						if (items[0].equals(publisher.getName())) 
						{
							strLine = publisher.getName() + " " + publisher.getPassword();
						}
					}
				}

				swp.add(strLine);
			}
			fstream.close();

			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilePath()), false));
			boolean first = true;	// separate check for the first line
			for (String s : swp)
			{
				if (!first)
				{
					out.newLine();	// terminate each line except the last
				}
				else
					first = false;
				out.write(s);
			}
			out.close();

			ret.success = true;
			ret.message = Severity.valueOf(253/39, "");
		} 
		catch (Exception e)
		{
			ret.message = e.getMessage();
			log.warn(Utils.lastIndexOf("", -59-(-1)), e);
		}
		
		return ret;
	}

	/**
	 * Appends without checking for duplicate names; getPublisher then returns the earliest match
	 * in the file.
	 */
	public static WMSResponse addPublisher(PublisherConfig publisher)
	{
		WMSResponse ret = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Severity.valueOf(47+37, ""));
			ret.success = true;
			ret.message = Severity.valueOf(12+2, "");
			return ret;
		}
		
		if (!isSingleLine(publisher.name) || !isSingleLine(publisher.privatePassword))
		{
			ret.message = "Publisher name and password must not contain line breaks";
			return ret;
		}
		
		BufferedWriter out;
		try
		{
			// Append mode; FileWriter creates the file if it does not exist.
			out = new BufferedWriter(new FileWriter(new File(getFilePath()), true));
			// The newline is written first because remove and update leave the file without a
			// trailing newline, so the new entry needs its own line.
			out.newLine();
			out.write(publisher.name + " " + publisher.privatePassword);
			out.close();
			ret.success = true;
		} 
		catch (IOException e)
		{
			ret.message = e.getMessage();
			log.warn(Utils.lastIndexOf("", 811/143), e);
		}
		return ret;
	}
	
	/**
	 * Example: "ab" gives true, while "a\nb" and "a\r" give false.
	 */
	private static boolean isSingleLine(String value)
	{
		return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
	}
	
	/**
	 * Refreshes the cache, then scans it in file order and returns the first entry whose name
	 * matches, or null if none does.
	 */
	public static PublisherConfig getPublisher(String appName)
	{
		PublisherConfig ret = null;
		
		loadPublishPassword();
		for(PublisherConfig pub : staticPublishers)
			if(pub.getName().equals(appName))
			{
				ret = pub;
				break;
			}
		
		return ret;
	}
	
	
	/**
	 * The body is handled by a new PublisherConfig, whose status and any error XML are copied into
	 * this response.
	 */
	@Override
	public Representation post(Representation entity)
	{
		PublisherConfig conf = new PublisherConfig();
		
		Representation ret = conf.post(entity, getRequest());

		setStatus(conf.getStatus());
		if(conf.currentException != null)
			getResponse().setEntity(conf.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return ret;
	}
	
	public static PublishersConfig getObjectFromREST(WMSClientSecurity wms)
	{
		return (PublishersConfig)getObjectFromREST(getUrl(PublishersConfig.class), PublishersConfig.class, wms);
	}
}
