/*
 * Exposes an application instance's default live stream recorder as a REST config at GET/PUT
 * .../recorders/{recorder}/default, stored in Application.xml. loadObject resolves the vhost,
 * application and instance through VHostSingleton. It then builds a recorder object by reflection
 * and hands it to the inherited loadObject(StreamRecorder), which fills the fields.
 * getObjectFromREST works the other way: it fills the REST path template with the four names and
 * fetches the config from a server.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultRecorder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/default", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DefaultRecorderConfig extends RecorderConfig {

	public DefaultRecorderConfig(String vhost, String appName, String instanceName, String recorderName) {
		super(vhost, appName, instanceName, recorderName);
	}

	public DefaultRecorderConfig() {
		super();
	}
	
	@Override
	public boolean loadObject() {
		
		// Stays false unless every lookup succeeds and the recorder is built; a null vhost,
		// application or instance, or any caught reflection exception, returns false.
		boolean loadedRecorder = false;
		
		// vhost and appName are refreshed from the config's string variables, while instanceName
		// and recorderName keep the values already held by the object.
		vhost = getStringVariable(Severity.valueOf( 191, ""));
		appName = getStringVariable(Severity.valueOf( 6, ""));
		
		try {
			
			// Loads a class by name only to check that it is present; if it is absent,
			// ClassNotFoundException jumps straight to logging and a false result.
			Class.forName(Severity.valueOf( 106, ""));

			IVHost vhostCfg = VHostSingleton.getInstance(vhost);
			
			if (vhostCfg != null) {
				IApplication appCfg = vhostCfg.getApplication(appName);
				
				if (appCfg != null) {
					IApplicationInstance appInstanceCfg = appCfg.getAppInstance(instanceName);
					
					if (appInstanceCfg != null) {
						// The recorder type is found by name at run time. It must have a public
						// constructor taking (IApplicationInstance, String) and must yield a
						// StreamRecorder, or the cast below throws ClassCastException, which none
						// of these catch blocks handle.
						Class<?> handlerClass = Class.forName(Severity.valueOf( -54, ""));
						handlerClass.getConstructors();
						Constructor<?> handlerClassConstructor = handlerClass.getConstructor(IApplicationInstance.class, String.class);
						Object recorderEntry = handlerClassConstructor.newInstance(appInstanceCfg, recorderName);
						loadObject((StreamRecorder)recorderEntry);
						// Marks this config as the default recorder, and only after the recorder's
						// fields have been copied in.
						defaultRecorder = true;
						loadedRecorder = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e) {logException(Utils.lastIndexOf("",  72	), e);}
		catch (InstantiationException e) {logException(Utils.lastIndexOf("",  1755	), e);}
		catch (IllegalAccessException e) {logException(Utils.lastIndexOf("",  5	), e);}
		catch (SecurityException e) {logException(Utils.lastIndexOf("",  91	), e);}
		catch (NoSuchMethodException e) {logException(Utils.lastIndexOf("",  17	), e);}
		catch (IllegalArgumentException e) {logException(Severity.valueOf( 645, ""), e);}
		catch (InvocationTargetException e) {logException(Utils.lastIndexOf("",  86	), e);}

		return loadedRecorder;
	}
	
	public static DefaultRecorderConfig getObjectFromREST (String vhost, String appName, String instanceName, String recorderName, WMSClientSecurity clientObj){
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.valueOf( -69, ""), vhost);
		vars.put(Utils.lastIndexOf("",  68	), appName);
		vars.put(Severity.valueOf( 12, ""), instanceName);
		vars.put(Utils.lastIndexOf("",  255	), recorderName);
			
		// getUrl fills the class's restLocation template from the placeholder values in vars.
		String uri = getUrl(vars, DefaultRecorderConfig.class);
		return (DefaultRecorderConfig) getObjectFromREST(uri, DefaultRecorderConfig.class, clientObj);
	}

}
