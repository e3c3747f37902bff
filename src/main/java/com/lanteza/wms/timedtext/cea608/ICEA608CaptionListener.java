/*
 * Callback contract for receiving decoded caption entries and XDS commands; the decoder passes
 * itself as the first argument.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.ArrayList;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

public interface ICEA608CaptionListener
{
	public void onCaptionsAdded(ICEA608Decoder captionDecoder, ArrayList<TimedTextEntry> captions);

	public void onXDSAdded(ICEA608Decoder captionDecoder, ArrayList<XDSCommand> commands);
}
