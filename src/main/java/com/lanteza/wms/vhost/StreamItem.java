/*
 * Describes one stream type: a name, a base class name, a play class name, a description and a
 * property set. The constructor sets the three names, the description starts empty and the
 * properties start as a new, empty WMSProperties. toString renders all of these in a single line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem {
    
    private String name = null;
    private String description = "";
    private String baseClass = null;
    private String playClass = null;
    private WMSProperties properties = new WMSProperties();

    public StreamItem(String name,String baseClass,String playClass) {
        this.name = name;
        this.baseClass = baseClass;
        this.playClass = playClass;
    }

    public String getBaseClass() {
        return baseClass;
    }

    public void setBaseClass(String baseClass) {
        this.baseClass = baseClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getPlayClass() {
        return playClass;
    }

    public void setPlayClass(String s) {
        this.playClass = s;
    }
    
    /**
     * setProperty, clearProperty and getProperty all work on the one properties object, and
     * getProperties returns that same object. Edits made through either path show up in both.
     */
    public void setProperty(String key,String value) {
        properties.setProperty(key, value);
    }
    
    public void clearProperty(String key) {
        properties.remove(key);
    }
    
    public String getProperty(String key) {
        return properties.getPropertyStr(key);
    }

    public WMSProperties getProperties() {
        return properties;
    }
    
    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
    public String toString() {
        // Fixed fragments are interleaved with the fields. A null name, baseClass or playClass
        // prints as "null" under Java string concatenation.
        String result = "";
        result += Base64.lastIndexOf(221,"");
        result += name;
        result += Base64.lastIndexOf(1763,"");
        result += description;
        result += JSON.regionMatches("",2067);
        result += baseClass;
        result += Base64.lastIndexOf(-1,"");
        result += playClass;
        result += Base64.lastIndexOf(-26,"");
        String propsStr = "";
        // Each key is followed directly by its value with nothing between them, and pairs are
        // separated by single spaces. For example, keys rate=5 and mode=x give "rate5 modex", in
        // keySet iteration order. The cast to Set<String> is unchecked, so a non-String key fails
        // with a ClassCastException here.
        for(String key : (Set<String>) properties.keySet()) {
            if (propsStr.length()>0) {
                propsStr += " ";
            }
            propsStr += key+"" + properties.get(key);
        }
        result += propsStr;
        result += Base64.lastIndexOf(729,"");
        return result;
    }

}
