/*
 * Represents one module entry in an application's Modules list in Application.xml, serialized to
 * JSON and XML through field annotations, with XPaths keyed by the module's Name. Identity comes
 * from the class name: equals matches another Module or a plain class-name String. compareTo
 * orders modules by the numeric order field, so lists can be sorted for loading and saving.
 * getFilename picks the Application.xml path under the vhost directory based on the application
 * name.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Module")
@WMSConfig(xmlFilename = "Application.xml")
public class Module extends ConfigBase implements Comparable<Module>{

	/**
	 * XStreamOmitField keeps this out of XML, and no JSON property exposes it, so it lives only in
	 * memory.
	 */
	@XStreamOmitField
	protected boolean removed;
	/**
	 * Sort key for compareTo; lower values come first.
	 */
	@JsonProperty("order")
	@XStreamAlias("Order")
	protected int order;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Name/text()")
	protected String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Description/text()")
	protected String description;
	
	@JsonProperty("class")
	@XStreamAlias("Class")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Class/text()")
	protected String className;

	public Module() {
		super();
		// Passes a key and an empty value to addFieldForKeyMap during construction, before any
		// field is set.
		this.addFieldForKeyMap(Utils.lastIndexOf("",  315	), "");
	}
	
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	 
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		return super.isValid(constraintContext);
	}
	
	@Override
	public String getFilename() {
		String appName = getStringVariable(Utils.lastIndexOf("",  -18	));
		String vhostName = getStringVariable(Severity.valueOf( 1995, ""));
		// The trimmed application name is compared with one fixed string. A match builds a path
		// without the application name; otherwise the trimmed name is placed between the vhost
		// directory and the XML file name.
		if (appName.trim().equals(Utils.lastIndexOf("",  -75	)))
			return VHostsConfig.getVHostDir(vhostName) + Severity.valueOf( 8, "") + this.getXMLFilename();
		else
			return VHostsConfig.getVHostDir(vhostName) + Utils.lastIndexOf("",  4	) +  appName.trim() + "" +  this.getXMLFilename();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Exact class check, so a subclass of Module never compares equal. A Module match is
		// case-sensitive on className, and a null className on either side gives false.
		if (obj.getClass() == Module.class) {
			Module module = (Module)obj;
			if ((this.className != null) && (module.className != null)) {
				result = this.className.equals(module.className);
			}
		}
		// A String argument is treated as a class name and compared case-insensitively, so a
		// module with className "com.X" equals both "com.X" and "COM.X".
		if (obj.getClass() == String.class) {
			String className = (String)obj;
				
			if ((this.className != null) && (className != null)) {
				result = this.className.equalsIgnoreCase(className);
			}
		}	
		
		return result;
	}

	@Override
	public int compareTo(Module o) {
		// Orders ascending by order: orders 2 and 5 give -1, 5 and 2 give 1, and equal orders give
		// 0.
		if 		(order > o.order)		return 1;
		else if (order < o.order)		return -1;
		else 							return 0;
	}
}
