/*
 * Models one param element of a SMIL file, identified by its name attribute; the name, value and
 * valuetype fields are bound through xpaths that select the param whose name matches the {name}
 * placeholder. The constructors differ in how much of the string key map they fill, and equals and
 * toString work on name alone.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Param")
@WMSConfig(restLocation="", 
		restVerbs="",
		xmlFilename="{smilfile}.smil")
public class SMILFileParamConfig extends ConfigBase
{
    @XStreamOmitField
    protected String vhostName = null;
    @XStreamOmitField
    protected String smilFile = null;
	@XStreamOmitField
	protected Map pathMap = null;
	@XStreamOmitField
	protected String src = null;
	@XStreamOmitField
	protected String type = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="param[@name='{name}']/@name")
	protected String name = null;
	@JsonProperty("value")
	@XStreamAlias("Value")
	@WMSXMLVariable(xpath="param[@name='{name}']/@value")
	protected String value = null;
	@JsonProperty("valuetype")
	@XStreamAlias("Valuetype")
	@WMSXMLVariable(xpath="param[@name='{name}']/@valuetype")
	protected String valuetype = null;

	/**
	 * Sets only type; it adds no key entries and does not call initUrl.
	 */
	public SMILFileParamConfig()
	{
    	this.type = Severity.valueOf(1665, "");
	}

	/**
	 * Registers only the name in the key map and does not call initUrl.
	 */
	public SMILFileParamConfig(String name)
	{
    	this.type = Utils.lastIndexOf("", 153);
		this.name = name;
		this.addToStringKeyMap(Utils.lastIndexOf("", 4), name);
	}

	/**
	 * Registers five key entries, type included, before calling initUrl.
	 */
	public SMILFileParamConfig(String vhostName, String smilFile, String src, String name)
	{
    	this.type = Severity.valueOf(-110, "");
		this.vhostName = vhostName;
		this.smilFile = smilFile;
		this.src = src;
		this.name = name;
		this.addToStringKeyMap(Utils.lastIndexOf("", 329), vhostName);
		this.addToStringKeyMap(Utils.lastIndexOf("", -31), smilFile);
		this.addToStringKeyMap(Utils.lastIndexOf("", 513), src);
		this.addToStringKeyMap(Utils.lastIndexOf("", 20), name);

		this.addToStringKeyMap(Utils.lastIndexOf("", 2773), type);
		
		this.initUrl();
	}

	/**
	 * value and valuetype are set after the four-argument constructor has already called initUrl,
	 * so they are not key entries.
	 */
	public SMILFileParamConfig(String vhostName, String smilFile, String src, String name, String value, String valuetype)
	{
		this(vhostName, smilFile, src, name);
		this.value = value;
		this.valuetype  = valuetype;
	}

	/**
	 * Copies five request values into the key map after base initialization.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("", 36));
		this.addToStringKeyMapFromRequest(Severity.valueOf(-108, ""));
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("", 3));
		this.addToStringKeyMapFromRequest(Severity.valueOf(403, ""));
		this.addToStringKeyMapFromRequest(Utils.lastIndexOf("", -24));
	}
	
	/**
	 * Replaces pathMap with a new three-entry map: the vhost name, the vhost directory from
	 * VHostsConfig, and one more string variable.
	 */
	public void setPathMap()
	{
		String vHostName = this.getStringVariable(Severity.valueOf(369, ""));
		this.pathMap = new HashMap();
		this.pathMap.put(Utils.lastIndexOf("", 4), vHostName);
		this.pathMap.put(Utils.lastIndexOf("", 6), VHostsConfig.getVHostDir(vHostName));
		this.pathMap.put(Utils.lastIndexOf("", 477), this.getStringVariable(Severity.valueOf(102, "")));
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
	 * The vhost directory is joined to a fixed suffix with no separator added; getFilename appends
	 * the XML filename to the result.
	 */
	protected String getBaseDir()
	{
		String vHostName = this.getStringVariable(Severity.valueOf(731, ""));
		String vHostDir = VHostsConfig.getVHostDir(vHostName);
		String baseDir =  vHostDir+Utils.lastIndexOf("", 3);
		return baseDir;
	}

	public String getFilename()
	{
		String filePath = getBaseDir();
		return filePath+getXMLFilename();
	}

	/**
	 * Clears version after every load, whether or not the load succeeded.
	 */
	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		this.version = null;
		return result;
	}
	
	public String toString()
	{
		return name;
	}
	
	/**
	 * Matches by name against either a String or an object of exactly this class, so a param named
	 * rate equals the string rate; subclass instances and other types fall through to
	 * super.equals.
	 */
	public boolean equals(Object o)
	{
		if (o.getClass() == String.class)
			return ((String)o).equals(this.name);
		if (o.getClass() == SMILFileParamConfig.class)
			return this.name.equals(((SMILFileParamConfig)o).name);					
		
		return super.equals(o);
	}
}
