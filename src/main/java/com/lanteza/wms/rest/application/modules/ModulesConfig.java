/*
 * Holds an application's ordered list of modules for GET and PUT at
 * .../applications/{appName}/modules, backed by the Modules element of Application.xml. Membership
 * checks rely on Module.equals, so modules are identified by class name. After XML loading each
 * module is numbered in file order. Before saving, the list is sorted by those numbers and the
 * cached application info is refreshed, so changing a module's order value changes where it is
 * written.
 */
package com.lanteza.wms.rest.application.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Modules")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/modules", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class ModulesConfig extends ApplicationConfigBase {

	
	/**
	 * Each Module element under the Modules XPath becomes one entry, keyed by its Name as
	 * modulename.
	 */
	@JsonProperty("moduleList")
	@XStreamImplicit(itemFieldName = "Module")
	@WMSXMLList(xpath="/Root/Application/Modules", keyxpath="/Module/Name", keyName="modulename")
	protected List<Module> modulesList = new ArrayList<Module>();

	public ModulesConfig() {
		super();
	}
	
	public ModulesConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}
	
	public List<Module> getModulesList() {
		return modulesList;
	}

	public void setModulesList(List<Module> modulesList) {
		this.modulesList = modulesList;
	}
	
	/**
	 * List.contains calls Module.equals, so this matches any module with the same className,
	 * case-sensitively.
	 */
	public boolean contains(Module module) {
		return modulesList.contains(module);
	}
	
	/**
	 * A case-insensitive scan that skips modules without a class name; a null list gives false.
	 */
	public boolean contains(String clazz) {
		boolean result = false;
		if (modulesList != null){
			for (Module module : modulesList) {
				if (module.className != null)	result |= module.className.equalsIgnoreCase(clazz);
			}
		}
		return result;
	}
	
	public boolean remove(Module module) {
		return modulesList.remove(module);	
	}

	/**
	 * A module whose className is already present is not added again, yet true is still returned,
	 * so the result does not tell whether the list changed.
	 */
	public boolean add(Module module) {
		if (modulesList.contains(module))	return true;
		else								return modulesList.add(module);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) {
		return super.isValid(constraintContext);
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	 
	@Override
	public boolean loadXMLNode(Node n, String xmlFilename) {
		boolean result = super.loadXMLNode(n, xmlFilename);
		
		if (result) {
			// Number the entries in the order they were loaded
			int count=0;
			for (Module module : modulesList) {
				module.setOrder(count++);
			}
			
			// Sort the list according to order
			Collections.sort(modulesList);
		}
		
		return result;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		Collections.sort(modulesList);			// Sort the module list before saving
		// vhost and appName are re-read from the string variables so the cache update below uses
		// the current names.
		vhost = getStringVariable(Severity.valueOf( 5, ""));
		appName = getStringVariable(Severity.valueOf( 403, ""));
		// Refresh the cached application info
		ApplicationsConfig.updateAppplicationInfoCache(vhost,appName,this);
		// The cache is updated before this call, so it already holds this list even if saving then
		// throws ConfigBaseException.
		return super.saveObject();
	}

	public static ModulesConfig getObjectFromREST (String vhost, String appName, WMSClientSecurity clientObj){
		HashMap<String, String> vars = new HashMap<String, String>();
		// These keys are the placeholders that getUrl substitutes into the restLocation template.
		vars.put(Utils.lastIndexOf("",  2499	), vhost);
		vars.put(Utils.lastIndexOf("",  43	), appName);
		
		String uri = getUrl(vars, ModulesConfig.class);
		return (ModulesConfig) getObjectFromREST(uri, ModulesConfig.class, clientObj);
	}
}
