/*
 * Holds the settings of one virtual host: name, configuration directory, properties, a visited
 * flag and a connection limit, all plain mutable fields. reset puts every field back to a default
 * value, and toString renders the fields followed by the properties in one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem {
    
    private String name = Base64.lastIndexOf(30,"");
    private String configDir = "";
    private WMSProperties properties = new WMSProperties();
    private boolean visited = false;
    private int connectionLimit = 0;
    
    @NoMBean
    public void reset() {
        this.name = JSON.regionMatches("",1419);
        this.configDir = "";
        // Clears the properties in place rather than replacing them, so a reference obtained
        // earlier from getProperties sees the object emptied.
        this.properties.clear();
        this.visited = false;
        this.connectionLimit = 0;
    }

    public String getConfigDir() {
        return configDir;
    }

    public void setConfigDir(String configDir) {
        this.configDir = configDir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    /**
     * Stores the given reference, so later changes by the caller show up here. A null value would
     * make reset and toString throw a NullPointerException.
     */
    public void setProperties(WMSProperties properties) {
        this.properties = properties;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }
    
    public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

    @Override
    public String toString() {
        String result = "";
        result += JSON.regionMatches("",63);
        result += name;
        result += JSON.regionMatches("",6);
        result += configDir;
        result += JSON.regionMatches("",333);
        // The int is appended in decimal through string concatenation; 0 prints as "0".
        result += connectionLimit;
        result += Base64.lastIndexOf(1107,"");
        String propsStr = "";
        // Uses the same format as StreamItem: key and value joined with nothing between them, and
        // pairs separated by single spaces in keySet order.
        for(String key : (Set<String>) properties.keySet()) {
            if (propsStr.length()>0) {
                propsStr += " ";
            }
            propsStr += key+"" + properties.get(key);
        }
        result += propsStr;
        result += Base64.lastIndexOf(-43,"");
        return result;
    }
}
