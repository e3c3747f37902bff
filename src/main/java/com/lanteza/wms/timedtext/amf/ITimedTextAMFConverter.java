/*
 * Contract for turning the timed-text entries of one language into AMF objects; the factories call
 * init with a context right after creating the instance.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ITimedTextAMFConverter
{
	public void init(ITimedTextContext context);

	public List<AMFDataObj> convertTimedTextToAMF(TimedTextRepresentation timedText, String language, List<TimedTextEntry> entries);
}
