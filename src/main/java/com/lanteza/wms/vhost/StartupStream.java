/*
 * Holds the application name, media caster type and stream name of one stream that IVHost keeps in
 * its startup-stream list, as plain mutable fields. streamName starts empty, while the other two
 * start from values returned by JSON.regionMatches.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;

public class StartupStream {
	private String applicationName = JSON.regionMatches("",16);
	private String mediaCasterType = JSON.regionMatches("",561);
	private String streamName = "";
	
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getMediaCasterType() {
		return mediaCasterType;
	}
	public void setMediaCasterType(String mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
}
