/*
 * Exposes the advanced settings of one media cache source in MediaCache.xml as a REST resource
 * that supports GET, PUT and POST. Each setting field is bound either by a direct XPath or by a
 * property root plus name, and both forms select the MediaCacheSource entry whose Name matches the
 * {sourceName} placeholder. The name-taking constructor and doInit fill the key maps so that the
 * entry and the URL can be resolved. getDefaultConfigBaseAdv picks a reference instance by
 * comparing sourceName and then type against lookup strings. The static getObjectFromREST
 * overloads build a URL with getUrl and fetch an instance through the inherited REST call.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

//// sources/SourceName/adv

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSourceAdv")
@WMSConfig (
        restLocation        = "/v1/{server}/mediacache/sources/{sourceName}/adv",
        restVerbs           = "GET,PUT,POST",
        xmlFilename         = "MediaCache.xml"
        )
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv
{
    // Every binding below filters on Name='{sourceName}', so reads and writes for all settings
    // land on the same source entry.
    @XStreamOmitField
    @WMSXMLVariable   (xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
    public String sourceName;

    // Read from the XML entry and compared in getDefaultConfigBaseAdv to decide which default
    // instance to build.
    @XStreamOmitField
    @WMSXMLVariable   (xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
    public String type;

    // Kept as a String, so this class passes the stored text through without numeric parsing,
    // unlike the int settings below.
    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "MediaCacheSource", name = "defaultBlockSize")
    @WMSXMLVariable   (xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
    public String defaultBlockSize;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "MediaCacheSource", name = "readAhead")
    @WMSXMLVariable   (xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
    public boolean readAhead;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "MediaCacheSource", name = "readAheadThreshold")
    @WMSXMLVariable   (xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
    public int readAheadThreshold;

    // From here on, settings are bound with WMSXMLProperty (root plus property name) instead of a
    // direct text() XPath, and their advanced sections are FileSource or HTTPSource rather than
    // MediaCacheSource.
    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "FileSource", name = "fileReadRetries")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "fileReadRetries")
    public int fileReadRetries;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "httpReadTimeout")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadTimeout")
    public int httpReadTimeout;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "maxPoolSize")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "maxPoolSize")
    public int maxPoolSize;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "httpConnectionTimeout")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpConnectionTimeout")
    public int httpConnectionTimeout;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "httpReadRetries")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadRetries")
    public int httpReadRetries;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "httpSendBufferSize")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpSendBufferSize")
    public int httpSendBufferSize;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "httpReceiveBufferSize")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReceiveBufferSize")
    public int httpReceiveBufferSize;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "closeConnectOnBadContentLength")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "closeConnectOnBadContentLength")
    public boolean closeConnectOnBadContentLength;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "proxyHost")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyHost")
    public String proxyHost;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "proxyPort")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyPort")
    public int proxyPort;

    @XStreamOmitField
    @WMSXMLAdvSetting (sectionName = "HTTPSource", name = "requestFullURL")
    @WMSXMLProperty   (root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "requestFullURL")
    public boolean requestFullURL;

    // Leaves sourceName null and registers no key-map entries; an instance built this way gets its
    // key only when doInit reads it from the request.
    public MediaCacheSourceConfigAdv()
    {

    }

    public MediaCacheSourceConfigAdv(String sourceName)
    {
    	this.sourceName = sourceName;

    	// The same lookup key is registered as both field and key name, and a second lookup key is
    	// then mapped to this source's name in the string key map.
    	String key = Severity.valueOf(-34 - -22, "");
    	addFieldForKeyMap(key, key);

        addToStringKeyMap(Utils.lastIndexOf("", 30 - -44), this.sourceName);

        // initUrl is called only after both key maps are filled, so anything it derives from them
        // sees this source's name.
        initUrl();
    }

	@Override
    protected void doInit() throws ResourceException
    {
    	super.doInit();
        // The superclass initialisation runs first, then the lookup key's value is copied from the
        // incoming request into the string key map.
        addToStringKeyMapFromRequest(Utils.lastIndexOf("", 33 * 35));

    }

	public String getSourceName()
	{
		return sourceName;
	}

	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}

	@Override
    protected void subConstructor(boolean b)
    {
        super.subConstructor(b);

        // used to allow certain xml elements that do not translate to rest fields to be ignored
        super.pathsForUndocumentedProperties = new ArrayList<String>();
        // The list is replaced rather than appended to, so whatever super.subConstructor put there
        // is discarded and exactly one path is left.
        super.pathsForUndocumentedProperties.add(Severity.valueOf(3 * 5, ""));
    }

	@Override
    public boolean hasWarnings()
    {
        return super.hasWarnings();
    }

    @Override
    public boolean isValid(final ConstraintValidatorContext context)
    {
        return super.isValid(context);
    }

    @Override
    protected ConfigBaseAdv getDefaultConfigBaseAdv()
    {
        ConfigBaseAdv configBaseAdv = super.getDefaultConfigBaseAdv();
        // Starts from the superclass default. The branches are tried in order and the first match
        // wins: sourceName is tested first, then type against three values. Each match builds a
        // fresh instance whose constructor registers keys and a URL. If nothing matches, the
        // superclass default is returned unchanged.
        if (sourceName.equals(Utils.lastIndexOf("", 33 * 9)))
        {
            configBaseAdv = new MediaCacheSourceConfigAdv(Severity.valueOf(1260 / 238, ""));
        }
        else if (type.equals(Severity.valueOf(-58 - -64, "")))
        {
            configBaseAdv = new MediaCacheSourceConfigAdv(Severity.valueOf(1292 / 204, ""));
        }
        else if (type.equals(Utils.lastIndexOf("", -60 - 24)))
        {
            configBaseAdv = new MediaCacheSourceConfigAdv(Severity.valueOf(460 / 105, ""));
        }
        else if (type.equals(Severity.valueOf(93 + 119, "")))
        {
            configBaseAdv = new MediaCacheSourceConfigAdv(Severity.valueOf(-46 - 57, ""));
        }

        return configBaseAdv;
    }

    @Override
    protected String getDefalutXMLFilename() {

        // Returns a fixed filename unless sourceName equals one specific value, in which case the
        // superclass filename is used instead.
        String retString = Utils.lastIndexOf("", -20 - 23);
        if (sourceName.equals(Severity.valueOf(27 * 37, "")))
        {
            retString = super.getDefalutXMLFilename();
        }

        return retString;
    }

    public static MediaCacheSourceConfigAdv getObjectFromREST(String server, WMSClientSecurity clientSecurity)
    {
        // Fetches from the URL that getUrl builds for this class, without adding any source name.
        return (MediaCacheSourceConfigAdv)getObjectFromREST(getUrl(Utils.lastIndexOf("", 61 + 76), server, MediaCacheSourceConfigAdv.class), MediaCacheSourceConfigAdv.class, clientSecurity);
    }

    public static MediaCacheSourceConfigAdv getObjectFromREST(String server, String sourceName, WMSClientSecurity clientSecurity)
    {
        String url = getUrl(Severity.valueOf(44 - 5, ""), server, MediaCacheSourceConfigAdv.class);
        // The name is appended directly to the base URL only when it is non-null and non-empty;
        // for null or "" the base URL is requested as is.
        if (sourceName != null && !sourceName.isEmpty())
            url += "" + sourceName;
        return (MediaCacheSourceConfigAdv)getObjectFromREST(url, MediaCacheSourceConfigAdv.class, clientSecurity);
    }

}
