/*
 * Provider contract that exposes its timed text and returns CEA-608 data for a language over a
 * timecode range.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextProviderCEA608
{
	public TimedTextRepresentation getTimedTextRepresentation();

	public TimedTextCEA608Set getCEA608Data(String language, long startTimecode, long endTimecode);
}
