/*
 * Models one publisher entry (name, description, password) as a REST resource at
 * /v1/{server}/publishers/{publisher}. Loading, saving, creating and deleting are passed to static
 * methods of PublishersConfig, which read and rewrite the shared credentials file. The password
 * sent by the client lives in password, while privatePassword holds the value that goes to and
 * comes from the file, and saveNewObject copies one into the other before adding.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher") 
@WMSConfig(
		restLocation="/v1/{server}/publishers/{publisher}",
		restVerbs="GET,PUT,POST,DELETE",
		xmlFilename=""
		)
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>{
	@JsonProperty("name")
	@XStreamAlias("Name")
    protected String name;
	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	@JsonProperty("password")
	@XStreamAlias("Password")
    protected String password;
	@XStreamOmitField
    protected String privatePassword;
	
	public PublisherConfig() {
    	addFieldForKeyMap(Severity.valueOf(935/217, ""),"");
	}
	
    /**
     * The name is set before initUrl runs, so the URL is built from this publisher's name.
     */
    public PublisherConfig(String publisherName) {
    	addFieldForKeyMap(Utils.lastIndexOf("", 46+22),"");
    	this.name = publisherName;
    	addToStringKeyMap(Utils.lastIndexOf("", 1503/229), publisherName);
    	initUrl();
    }
    
    /**
     * The base setup has to finish first; then the key value is taken from the incoming request
     * into the key map.
     */
    protected void doInit() throws ResourceException
    {
    	super.doInit();
      	addToStringKeyMapFromRequest(Utils.lastIndexOf("", -66-63));
    }
    

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivatePassword() {
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword) {
		this.privatePassword = privatePassword;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * The result is the base load's outcome; when that succeeds, the name is read back from the
	 * key map and looked up in the shared file cache.
	 */
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		if (ret)
		{
			fillStringKeyMap();
			this.name = getStringVariable(Utils.lastIndexOf("", 611/93));
			PublisherConfig conf = PublishersConfig.getPublisher(name);
			if(conf != null)
			{
				ret = true;
			}
		}		
		return ret;
	}
	
	/**
	 * Goes through getPublisher, so the file is reloaded first if its modification time has
	 * changed.
	 */
	public boolean exists()
	{
		PublisherConfig conf = PublishersConfig.getPublisher(name);
		return conf != null;

	}
	
	/**
	 * In trade-show mode it reports success without writing anything. Otherwise the requesting
	 * user must belong to the checked group, or the response comes back with only a message.
	 */
	public WMSResponse saveObject()
	{
		WMSResponse ret = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Utils.lastIndexOf("", 55+9));
			ret.success = true;
			ret.message = Utils.lastIndexOf("", 1067/174);
			return ret;
		}
		
		if(!UsersConfig.isMemberOf(user.getName(), Severity.valueOf(61-(-29), "")))
		{
			ret.message = Utils.lastIndexOf("", 60+59);
			return ret;
		}
		
		ret = PublishersConfig.updatePublisher(this);

		return ret;		
	}
	
	public WMSResponse saveNewObject()
	{
		WMSResponse ret = new WMSResponse();
		
		if(inTradeShowMode)
		{
			log.warn(Severity.valueOf(7*3, "") + name + Utils.lastIndexOf("", -5+91));
			ret.success = true;
			ret.message = Severity.valueOf(37*11, "");
			return ret;
		}
		
		// addPublisher writes privatePassword, so the client's password is copied there first.
		privatePassword = password;
		ret = PublishersConfig.addPublisher(this);
		
		return ret;		
	}
	
	public WMSResponse deleteObject()
	{
		return PublishersConfig.removePublisher(name);
	}
	
	public static PublisherConfig getObjectFromREST(String appName, WMSClientSecurity wms)
	{
		return (PublisherConfig)getObjectFromREST(getUrl(Utils.lastIndexOf("", 213/34), appName, PublisherConfig.class), PublisherConfig.class, wms);
	}

	/**
	 * Orders by name; a null name on this object throws NullPointerException.
	 */
	@Override
	public int compareTo(PublisherConfig o)
	{
		return this.name.compareTo(o.getName());
	}
}
