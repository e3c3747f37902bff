/*
 * Contract for a source that feeds a Publisher: play starts feeding it, seek moves within the
 * source, and the setters adjust duration, real-time start and onMetadata sending.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public void close();
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int flags);
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
	public void setSendOnMetadata(boolean sendOnMetadata);
	public long getDuration();
}
