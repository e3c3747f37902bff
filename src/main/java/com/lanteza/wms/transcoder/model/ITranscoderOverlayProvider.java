package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame);
	public void clearOverlay(int id);
	public boolean isOverlayAvailable();
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
