/*
 * Holds media cache settings exposed over REST and stored in an XML file, mapping each field to
 * JSON, XStream and an XPath. Four tunables each have a companion AutoValue field with no XPath.
 * loadObject fills those from the server's tuning handler before the base class loads the
 * XML-bound fields. Store and source lists are keyed by name, and getObjectFromREST fetches a
 * filled instance.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Mediacache")
@WMSConfig(restLocation="/v1/{server}/mediacache",
			restVerbs="GET,PUT",
			xmlFilename="MediaCache.xml"
			)
public class MediaCacheConfig extends ConfigBase
{
	/**
	 * Kept as a String, so the XML element's text is carried as is rather than parsed to a number.
	 */
	@JsonProperty("writerThreadPoolSize")
	@XStreamAlias("WriterThreadPoolSize")	
	@WMSXMLVariable(xpath="/Root/MediaCache/WriterThreadPool/PoolSize/text()")
	protected String writerThreadPoolSize;

	/**
	 * Has a getter but no setter and no XPath, so only loadObject assigns it.
	 */
	@JsonProperty("writerThreadPoolSizeAutoValue")
	@XStreamAlias("WriterThreadPoolSize")	
	protected String writerThreadPoolSizeAutoValue;

	@JsonProperty("readAheadThreadPoolSize")
	@XStreamAlias("ReadAheadThreadPoolSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/ReadAheadThreadPool/PoolSize/text()")
	protected String readAheadThreadPoolSize;

	@JsonProperty("readAheadThreadPoolSizeAutoValue")
	@XStreamAlias("ReadAheadThreadPoolSize")	
	protected String readAheadThreadPoolSizeAutoValue;

	@JsonProperty("maxPendingWriteRequestSize")
	@XStreamAlias("MaxPendingWriteRequestSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/MaxPendingWriteRequestSize/text()")
	protected String maxPendingWriteRequestSize;

	@JsonProperty("maxPendingWriteRequestSizeAutoValue")
	@XStreamAlias("MaxPendingWriteRequestSizeAutoValue")
	protected String maxPendingWriteRequestSizeAutoValue;

	@JsonProperty("maxPendingReadAheadRequestSize")
	@XStreamAlias("MaxPendingReadAheadRequestSize")
	@WMSXMLVariable(xpath="/Root/MediaCache/MaxPendingReadAheadRequestSize/text()")
	protected String maxPendingReadAheadRequestSize;

	@JsonProperty("maxPendingReadAheadRequestSizeAutoValue")
	@XStreamAlias("MaxPendingReadAheadRequestSizeAutoValue")
	protected String maxPendingReadAheadRequestSizeAutoValue;

	/**
	 * Entries are keyed by the Name element in XML and by the name property in the objects.
	 */
	@JsonProperty("stores")
	@XStreamAlias("Stores")
	@WMSXMLList(xpath="/Root/MediaCacheStores", keyxpath="/MediaCacheStore/Name", keyName="name")
	protected List<MediaCacheStoreConfig> mediaCacheStores;

	@JsonProperty("sources")
	@XStreamAlias("Sources")
	@WMSXMLList(xpath="/Root/MediaCacheSources", keyxpath="/MediaCacheSource/Name", keyName="name")	
	protected List<MediaCacheSourceConfig> mediaCacheSources;
	
	public MediaCacheConfig()
	{
		super();
		initUrl();
	}

	public String getWriterThreadPoolSize() {
		return writerThreadPoolSize;
	}

	public void setWriterThreadPoolSize(String writerThreadPoolSize) {
		this.writerThreadPoolSize = writerThreadPoolSize;
	}

	public String getReadAheadThreadPoolSize() {
		return readAheadThreadPoolSize;
	}

	public void setReadAheadThreadPoolSize(String readAheadThreadPoolSize) {
		this.readAheadThreadPoolSize = readAheadThreadPoolSize;
	}

	public List<MediaCacheSourceConfig> getMediaCacheSources() {
		return mediaCacheSources;
	}

	public void setMediaCacheSources(List<MediaCacheSourceConfig> mediaCacheSources) {
		this.mediaCacheSources = mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores() {
		return mediaCacheStores;
	}

	public void setMediaCacheStores(List<MediaCacheStoreConfig> mediaCacheStores) {
		this.mediaCacheStores = mediaCacheStores;
	}

	public String getMaxPendingWriteRequestSize() {
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(String maxPendingWriteRequestSize) {
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public String getMaxPendingReadAheadRequestSize() {
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(
			String maxPendingReadAheadRequestSize) {
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}	
	
	public String getWriterThreadPoolSizeAutoValue()
	{
		return writerThreadPoolSizeAutoValue;
	}
	
	public String getReadAheadThreadPoolSizeAutoValue()
	{
		return readAheadThreadPoolSizeAutoValue;
	}

	public String getMaxPendingWriteRequestSizeAutoValue()
	{
		return maxPendingWriteRequestSizeAutoValue;
	}
	
	public String getMaxPendingReadAheadRequestSizeAutoValue()
	{
		return maxPendingReadAheadRequestSizeAutoValue;
	}
	
    @Override
	public boolean isValid(ConstraintValidatorContext context) 
    {
		return super.isValid(context);
	}
	
    /**
     * Always false, whatever the field values.
     */
    @Override
	public boolean hasWarnings()
    {
    	return false;
    }

    @Override
	public boolean loadObject() {
    	
		try
		{
			// If the named class cannot be loaded, ClassNotFoundException is swallowed, the
			// AutoValue fields keep their current values, and loading still continues.
			Class.forName(Utils.lastIndexOf("r}~:by`bx4lqn0lestfv+Ubz\u007foyXx`f~vZrzqzrj", 59*35));
			ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
			
			// Each suggested number becomes text by string concatenation, so 4 becomes "4".
			writerThreadPoolSizeAutoValue="" + tuningHandler.getSuggestedMediaCacheThreadsWriterCount();
			readAheadThreadPoolSizeAutoValue="" + tuningHandler.getSuggestedMediaCacheThreadsWriterCount();
			maxPendingWriteRequestSizeAutoValue="" + tuningHandler.getSuggestedMediaCacheMaxPendingWriterRequestSize();
			maxPendingReadAheadRequestSizeAutoValue="" + tuningHandler.getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
		}
		catch(ClassNotFoundException e) {}	
    	// Base loading runs whatever the outcome of the check above, and its result is this
    	// method's result.
    	return super.loadObject();
    }
    
    /**
     * Fetches from this class's own REST location through the base helper and casts the result to
     * MediaCacheConfig.
     */
    public static MediaCacheConfig getObjectFromREST(WMSClientSecurity security)
    {
		return (MediaCacheConfig) getObjectFromREST(getUrl(MediaCacheConfig.class), MediaCacheConfig.class, security);
    }
}
