/*
 * Reads and writes the stream settings of one application, mapped to paths under
 * /Root/Application/Streams and to LiveStreamPacketizer properties in Application.xml.
 * storageDirExists is worked out after each XML load by expanding the storage directory and
 * checking the filesystem. Option lists for stream types and packetizers come from the running
 * vhost when a class probed by name can be loaded. isValid checks values against those lists,
 * trims them, and deduplicates and sorts the packetizers. saveObject refreshes the application
 * info cache before the base save, and getObjectFromREST fetches an instance by vhost and app
 * name.
 */
package com.lanteza.wms.rest.application.stream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streams", restVerbs="GET,PUT", xmlFilename="Application.xml")
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Streams")
public class StreamConfig extends ApplicationConfigBase {
		
	@JsonProperty("streamType")
	@WMSXMLVariable(xpath="/Root/Application/Streams/StreamType/text()")
	@XStreamAlias("StreamType")
	protected String streamType;

	@JsonProperty("storageDir")
	@WMSXMLVariable(xpath="/Root/Application/Streams/StorageDir/text()")
	@XStreamAlias("StorageDir")
	protected String storageDir;
	
	/**
	 * Has no XML path of its own; loadXMLNode recomputes it after each load.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;

	@JsonProperty("keyDir")
	@WMSXMLVariable(xpath="/Root/Application/Streams/KeyDir/text()")
	@XStreamAlias("KeyDir")
	protected String keyDir;

	@JsonProperty("liveStreamPacketizer")
	@WMSXMLVariable(xpath="/Root/Application/Streams/LiveStreamPacketizers/text()")
	@XStreamAlias("LiveStreamPacketizers")
	protected List<String> liveStreamPacketizer;

	/**
	 * Read as a named property under LiveStreamPacketizer, falling back to false when the property
	 * is absent.
	 */
	@JsonProperty("httpRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/LiveStreamPacketizer", name="httpRandomizeMediaName", defaultValue="false")
	@XStreamAlias("HTTPRandomizeMediaName")
	boolean httpRandomizeMediaName;
	
	/**
	 * Both option lists stay null until loadOptions finds a vhost. While null, isValid skips the
	 * matching membership check.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;

	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;

	public StreamConfig() {
		
	}

	public StreamConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public boolean isStorageDirExists() {
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists) {
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir() {
		return keyDir;
	}

	public void setKeyDir(String keyDir) {
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public List<String> getLiveStreamPacketizerOptions() {
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions) {
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions() {
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions) {
		this.streamTypeOptions = streamTypeOptions;
	}
	
	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	// Fills the option lists from the running vhost, if the server classes are present
	@SuppressWarnings("unchecked")
	private final void loadOptions() {
		try {
			// Class.forName probes for a class by name. If it is absent, the exception is
			// swallowed and the option lists keep whatever they held before.
			Class.forName(Utils.lastIndexOf("",497/155));
			IVHost vhost = VHostSingleton.getInstance(Severity.valueOf(-7-(-52),"")); 
			// A null vhost likewise leaves both option lists untouched.
			if (vhost != null) {
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();
				// The option names are the key sets of the vhost's definition maps, sorted so
				// their order does not depend on map iteration.
				for(String name : (Set<String>)vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet()) {
					liveStreamPacketizerOptions.add(name);
				}
				Collections.sort(liveStreamPacketizerOptions);
				for(String name : (Set<String>)vhost.getStreamTypes().getStreamDefs().keySet()) {
					streamTypeOptions.add(name);
				}				
				Collections.sort(streamTypeOptions);
			}
		} catch (ClassNotFoundException e) {
		}
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The vhost and app names are taken from the key map's string variables, so the cache
		// entry matches the keys this object was addressed by.
		vhost = getStringVariable(Severity.valueOf(16-(-23),""));
		appName = getStringVariable(Utils.lastIndexOf("",77-33));
		// The cache is updated before super.saveObject, so the update has already happened even if
		// the save then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhost,appName,this);
		return super.saveObject();
	}
	
	@Override
	public boolean loadObject() {
		loadOptions();
		return super.loadObject();
	};
	
	@Override
	public boolean loadXMLNode(Node node, String path) {
		boolean res = super.loadXMLNode(node, path);
		// Reset first, so a failed load or a missing storageDir always leaves the flag false.
		storageDirExists = false;
		if(res && storageDir!=null) {
			setPathMap();
			// The path map is refreshed before expansion, so both environment variables and
			// path-map entries are resolved before File.exists is checked.
			String dir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
			File file = new File(dir);
			storageDirExists = file.exists();
		}
		return res;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = super.isValid(context);
		
		loadOptions();
		
		// A null saveFieldList means every field is in scope; otherwise the stream type check runs
		// only when its field is listed. The trimmed value is written back even when it then fails
		// the check.
		if((saveFieldList == null || saveFieldList.contains(Severity.valueOf(1026/180,""))) && (streamType!=null)) {
			streamType = streamType.trim();
			if(streamTypeOptions != null && !streamTypeOptions.contains(streamType)) {
				addErrorMessage(context, Severity.valueOf(111+9,""), Utils.lastIndexOf("", -54-38)+streamType);
				isValid = false;
			}
		}
		
		// Blank entries are dropped, unknown ones add an error but are kept, and duplicates
		// collapse after trimming. For example, [" b", "a", "b", ""] becomes ["a", "b"].
		if((saveFieldList == null || saveFieldList.contains(Utils.lastIndexOf("",358/119))) && (liveStreamPacketizer!=null && liveStreamPacketizerOptions!=null)) {
			List<String> values = new ArrayList<String>();
			for(String value : liveStreamPacketizer) {
				if(value.trim().length() > 0 && liveStreamPacketizerOptions!=null) {
					if(!liveStreamPacketizerOptions.contains(value.trim())) {
						addErrorMessage(context, Utils.lastIndexOf("", 497/94), Utils.lastIndexOf("", -24-(-14))+value);
						isValid = false;
					}
					if (!values.contains(value.trim())) {
						values.add(value.trim());
					}
				}
			}
			// The list is rewritten in place, so it must be mutable, or clear would throw.
			liveStreamPacketizer.clear();
			liveStreamPacketizer.addAll(values);
			Collections.sort(liveStreamPacketizer);
		}

		return isValid;
		
	};
	
	@Override
	public boolean hasWarnings() {
		boolean hasWarnings = super.hasWarnings();
		// An in-scope stream type starting with the prefix from Severity.valueOf raises a warning
		// rather than a validation error.
		if((saveFieldList == null || saveFieldList.contains(Severity.valueOf(41*31,""))) && (streamType!=null) && (streamType.startsWith(Severity.valueOf(496/112,"")))) {
			this.addWarningMessage(Utils.lastIndexOf("",63*31), "");
			hasWarnings = true;
		}
		return hasWarnings;
	};
	
    public static StreamConfig getObjectFromREST(String vhostName, String appName,WMSClientSecurity security) {
    	HashMap<String,String> lookupMap = new HashMap<String,String>();
    	lookupMap.put(Severity.valueOf(55+120,""),vhostName);
    	lookupMap.put(Utils.lastIndexOf("",1006/190),appName);
        // Fills the restLocation template with the vhost and app name, then fetches and casts the
        // result.
        StreamConfig obj = (StreamConfig)getObjectFromREST(getUrl(lookupMap,StreamConfig.class),StreamConfig.class,security);
        return obj;    	
    }

}
