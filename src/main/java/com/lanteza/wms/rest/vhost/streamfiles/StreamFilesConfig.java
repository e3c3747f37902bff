/*
 * Serves the REST listing of stream files for one virtual host, as a collection resource answering
 * GET and POST. On GET, loadObject lists the host's stream-file directory from getBaseDir() and
 * adds one ShortObject per matching file, holding the stream name and a URL built from restURI. On
 * POST, a fresh StreamFileConfig does the work, and its status and any error XML are copied into
 * this resource's response. getObjectFromREST is the client-side way to fetch the same listing
 * through its REST URL.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/streamfiles", restVerbs="GET,POST", xmlFilename="")
public class StreamFilesConfig extends ConfigBase
{	
	@XStreamOmitField
	protected String vhostName;
    
    @JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName="StreamFile")
    private List<ShortObject> streamFiles = new ArrayList<ShortObject>();
    
    /**
     * Raw map that only setPathMap fills; it stays null until that method runs.
     */
    @XStreamOmitField
    protected Map pathMap;

    public StreamFilesConfig()
    {
    	
    }
    
    /**
     * Registers vhostName in the string key map and only then calls initUrl(); the other
     * constructors in these classes follow the same order.
     */
    public StreamFilesConfig(String vhostName)
    {
    	this.vhostName = vhostName;
		addToStringKeyMap(Severity.valueOf(137, ""), vhostName);
		initUrl();
    }
    
    public List<ShortObject> getStreamFiles()
    {
    	return streamFiles;
    }
    
    public void setStreamFiles(List<ShortObject> streamFiles)
    {
    	this.streamFiles = streamFiles;
    }
    
    public void setPathMap()
    {
    	// The local vhostName hides the field, so the field is left unchanged here.
    	String vhostName = getStringVariable(Utils.lastIndexOf("", 275));
    	pathMap = new HashMap();
    	pathMap.put(Utils.lastIndexOf("", 153), vhostName);
    	// This entry holds the host directory that VHostsConfig resolves for the name read above.
    	pathMap.put(Severity.valueOf(1537, ""), VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Utils.lastIndexOf("", -46), getStringVariable(Severity.valueOf(151, "")));
    }

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(48, ""));
	}
    
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Builds the directory by adding a fixed suffix to the host directory that VHostsConfig gives
	 * for the request's host variable.
	 */
	protected String getBaseDir()
	{
    	String vhostName = getStringVariable(Utils.lastIndexOf("", 4));
    	String vhostDir = VHostsConfig.getVHostDir(vhostName);
    	return vhostDir + Utils.lastIndexOf("", 6);
	}
    
    @Override
	public boolean loadObject()
	{
    	String streamFilesDir = getBaseDir();
    	if (streamFilesDir == null)
    		return false;
		File d = new File(streamFilesDir);
		// File.list returns null when the directory is missing or cannot be read; the filter keeps
		// only names ending in the given suffix.
		String[] filenames = d.list( new FilenameFilter() 
		    { 
				public boolean accept(File dir, String name) 
					{ 
						return name.endsWith(Utils.lastIndexOf("", 85));
					}
		    } ); 
		// A missing directory leaves the list unchanged, and the method still returns true.
		if (filenames != null)
		{
			for (String filename : filenames)
			{
				// drop the 7-character file suffix to get the stream name
				String sname = filename.substring(0, filename.length() - 7);
				// streamFiles is never cleared, so a second call to loadObject adds every name
				// again.
				streamFiles.add(new ShortObject(sname, restURI + "" + sname));
			}				
		}
		
		return true;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		StreamFileConfig thisObj = new StreamFileConfig();
		Representation representation = thisObj.post(entity, getRequest());
		setStatus(thisObj.getStatus());
		// On failure, the delegate's exception XML becomes the response entity, and the delegate's
		// status has already been copied.
		if (thisObj.currentException != null)
		{
			getResponse().setEntity(thisObj.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}
    /**
     * Builds this class's REST URL from the host name and fetches and deserializes it with the
     * given client security.
     */
    public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{   
		String url = ConfigBase.getUrl(Severity.valueOf(83, ""), vhostName, StreamFilesConfig.class);
		return (StreamFilesConfig)getObjectFromREST(url, StreamFilesConfig.class, wmsClientSecurity);
	}
}
