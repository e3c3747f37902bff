/*
 * Contract for a live caption source. init gives it a name, a config item and a context. It
 * collects captions per language into a TimedTextRepresentation and takes ingest data packets. It
 * can be told to purge captions against a minimum timecode, and supportsInterface lets callers
 * test it for optional capability interfaces.
 */
package com.lanteza.wms.timedtext.live.model;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public interface ILiveTimedTextProvider
{
	public void init(String timedTextProviderName, LiveTimedTextProviderItem timedTextProviderConfig, TimedTextLiveContext ctx);

	public String getName();

	public String getSourceType();

	public boolean supportsInterface(Class<?> timedTextProviderInterfaceBaseClass);

	public List<String> getExpectedLanguages();

	public TimedTextRepresentation getTimedTextRepresentation();

	public void addGenericCaption(String language, TimedTextEntry timedText);

	public void purgeCaptions(long minTimecode);

	public void onIngestDataPacket(AMFPacket amfPacket);
}
