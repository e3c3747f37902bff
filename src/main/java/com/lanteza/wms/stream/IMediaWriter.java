package com.lanteza.wms.stream;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFData;

/**
 * Contract for a writer that stores a stream's packets to a file. Packets and their timecodes
 * arrive in separate audio, video and data lists, with flags to start a new file or to close. It
 * also carries extra metadata, a file-versioning setting and a setting to wait for a video key
 * frame.
 */
public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List additionalLists, boolean newFile, boolean close);
	public Map getExtraMetadata();
	public void setExtraMetadata(Map extraMetadata);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String name, AMFData param);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
