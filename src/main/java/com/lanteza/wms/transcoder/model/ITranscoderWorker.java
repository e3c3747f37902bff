package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public String getContextStr();
	public boolean isRunning();
	public void destroy();
	public long getFrameCount();
	public void setFrameCount(long frameCount);
	public boolean isEncoderInUse();
}
