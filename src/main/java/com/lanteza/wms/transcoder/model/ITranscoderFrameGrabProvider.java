package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult result);
	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height);
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
