/*
 * Loads media cache settings from an XML configuration file into a MediaCacheConfig and its source
 * and store lists. loadConfigFile parses the file and passes the root element, in order, to
 * loadConfigMediaCache for cache-wide settings, then to loadConfigMediaCacheSources and
 * loadConfigMediaCacheStores. Those two turn each matched element into an item through
 * loadSourceItem or loadStoreItem. Every value read uses the target object's current value as its
 * default, so an absent element leaves that default untouched. Each loader catches and logs its
 * own exceptions, so a failure in one section does not stop the sections after it.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helper with no fields; each method that evaluates XPath builds its own XPath object, so
 * calls share no state.
 */
public class MediaCacheUtils
{
    // Reads a numeric property that may carry a size-unit suffix
    private static int getXMLPropertyWithUnit(XPath xPath, String strValue, Element xmlElement, int defaultValue) {
        // Starts at the default so that an empty or unparsable value falls back to it.
        int value = defaultValue;

        try {
            // XPath string evaluation returns an empty string, not null, when nothing matches, so
            // the length test below is how an absent element is detected.
            String tmpValue = xPath.evaluate(strValue, xmlElement);
            // A value of only whitespace passes this test, trims to empty, then fails parseInt and
            // lands in the catch with the default kept.
            if (tmpValue.length() > 0) {
                tmpValue = tmpValue.trim();

                // Suffix tests run on a lowercased copy so they match regardless of case, while
                // tmpValue keeps the original text to parse.
                String lc = tmpValue.toLowerCase();

                // Strips one trailing character when it matches and refreshes the lowercased copy,
                // so a unit suffix in front of that character can still be detected below.
                if (lc.endsWith(""))
                {
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                    lc = tmpValue.toLowerCase();
                }
                // At most one of the four unit branches applies, and each removes exactly one
                // character before parsing.
                int mul = 1;
                if (lc.endsWith(""))
                {
                    mul = 1024;
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                }
                else if (lc.endsWith(""))
                {
                    mul = 1024 * 1024;
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                }
                else if (lc.endsWith(""))
                {
                    mul = 1024 * 1024 * 1024;
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                }
                else if (lc.endsWith(""))
                {
                    mul = 1024 * 1024 * 1024 * 1024;
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                }
                // Example: digits 3 followed by the second unit suffix give 3 * 1024 * 1024 =
                // 3145728. A non-numeric remainder throws NumberFormatException, which is caught
                // below.
                value = Integer.parseInt(tmpValue) * mul;
            } 
        } catch (Exception e) {
            WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
            logger.error(JSON.regionMatches("", 469 / 90), e);
        }

        return value;
    }

    // Reads a numeric property that may carry a size-unit suffix
    private static long getXMLPropertyWithUnit(XPath xPath, String strValue, Element xmlElement, long defaultValue) {
        long value = defaultValue;

        try {
            String tmpValue = xPath.evaluate(strValue, xmlElement);
            if (tmpValue.length() > 0) {
                tmpValue = tmpValue.trim();

                String lc = tmpValue.toLowerCase();

                if (lc.endsWith(""))
                {
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                    lc = tmpValue.toLowerCase();
                }
                // The L on 1024L makes every product below long, so 1024L * 1024 * 1024 * 1024 =
                // 1099511627776 fits without wrapping.
                long mul = 1L;
                if (lc.endsWith(""))
                {
                    mul = 1024L;
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                }
                else if (lc.endsWith(""))
                {
                    mul = 1024L * 1024;
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                }
                else if (lc.endsWith(""))
                {
                    mul = 1024L * 1024 * 1024;
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                }
                else if (lc.endsWith(""))
                {
                    mul = 1024L * 1024 * 1024 * 1024;
                    tmpValue = tmpValue.substring(0, tmpValue.length() - 1).trim();
                }
                // Example: digits 5 with the third suffix give 5 * 1073741824 = 5368709120, which
                // is beyond the int range.
                value = Long.parseLong(tmpValue) * mul;
            } 
        } catch (Exception e) {
            WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
            logger.error(Base64.lastIndexOf(57 * 17, ""), e);
        }

        return value;
    }


    /**
     * Builds one store item from a store element, starting from a fresh MediaCacheConfigStoreItem
     * so that each missing child keeps the item's own default. It returns the item even after an
     * exception, holding whatever setters ran before the failure.
     */
    private static MediaCacheConfigStoreItem loadStoreItem(Element storeElem)
    {
    	MediaCacheConfigStoreItem item = new MediaCacheConfigStoreItem();

        try
        {
            // A new XPath per call; JAXP XPath objects are not required to be thread-safe, so none
            // is shared between calls.
            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();

            item.setPath(XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(15 * 15, ""), storeElem, item.getPath()));

            // Max size and the two write-rate values go through the unit-aware reader; the folder
            // counts, file count and fill frequency are read as plain integers.
            item.setMaxSize(getXMLPropertyWithUnit(xPath, JSON.regionMatches("", -63 - -43), storeElem, item.getMaxSize()));
            item.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 1068 / 170), storeElem, item.getLevel1FolderCount()));
            item.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 41 * 23), storeElem, item.getLevel2FolderCount()));
            item.setFileCount(XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 5 - 10), storeElem, item.getFileCount()));

            item.setWriteRate(getXMLPropertyWithUnit(xPath, Base64.lastIndexOf(59 - 8, ""), storeElem, item.getWriteRate()));
            item.setWriteRateMaxBucketSize(getXMLPropertyWithUnit(xPath, Base64.lastIndexOf(37 + 98, ""), storeElem, item.getWriteRateMaxBucketSize()));
            item.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 35 * 53), storeElem, item.getWriteRateFillFrequency()));

            // Nested property elements are collected as a node set and merged into the object
            // returned by getProperties.
            XPathExpression propExpr = xPath.compile(Base64.lastIndexOf(-7 - -9, ""));
            WMSProperties props = item.getProperties();
        	NodeList propList = (NodeList)propExpr.evaluate(storeElem, XPathConstants.NODESET);
     		if (propList != null)
    			XMLUtils.loadConfigProperies(propList, props);
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
            logger.error(JSON.regionMatches("", 29 + 39), e);
        }

        return item;
    }

    
    /**
     * Finds every store element under docElem, converts each with loadStoreItem and appends it to
     * storeCfg in document order. An exception abandons the remaining elements but keeps those
     * already added.
     */
    public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList storeCfg, Element docElem)
    {
        try
        {
            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();
            XPathExpression sourceExpr = xPath.compile(Base64.lastIndexOf(76 + 78, ""));
            NodeList storeList = (NodeList)sourceExpr.evaluate(docElem, XPathConstants.NODESET);
            if (storeList != null) {
                // The cast to Element assumes the expression selects only elements; any other node
                // type would throw ClassCastException and end the loop.
                for (int i = 0; i < storeList.getLength(); i++) {
                	MediaCacheConfigStoreItem storeItem = loadStoreItem((Element)storeList.item(i));
                    if (storeItem != null)
                    	storeCfg.addItem(storeItem);
                }
            }
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
            logger.error(JSON.regionMatches("", 1 - -48), e);
        }
    }
    
    
    /**
     * Source counterpart of loadStoreItem. It reads string fields, a unit-aware block size, long
     * time-to-live bounds, read-ahead and pass-through settings, then nested properties. Like
     * loadStoreItem, it always returns the new item, which may be only partly filled after an
     * error.
     */
    private static MediaCacheConfigSourceItem loadSourceItem(Element sourceElem)
    {
    	MediaCacheConfigSourceItem item = new MediaCacheConfigSourceItem();

        try
        {
            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();

            item.setName(XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 734 / 123), sourceElem, item.getName()));
            item.setBasePath(XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 7 + 90), sourceElem, item.getBasePath()));
            item.setPrefix(XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 122 + 121), sourceElem, item.getPrefix()));
            item.setBaseClass(XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(36 + 64, ""), sourceElem, item.getBaseClass()));

            item.setReaderClass(XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 27 * 47), sourceElem, item.getReaderClass()));

            // Which getXMLPropertyWithUnit overload runs depends on the type that
            // getDefaultBlockSize returns.
            item.setDefaultBlockSize(getXMLPropertyWithUnit(xPath, Base64.lastIndexOf(985 / 221, ""), sourceElem, item.getDefaultBlockSize()));
            item.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xPath, Base64.lastIndexOf(106 - 51, ""), sourceElem, item.getMaxTimeToLive()));
            item.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xPath, Base64.lastIndexOf(35 - 32, ""), sourceElem, item.getMinTimeToLive()));
            item.setReadAhead(XMLUtils.getXMLPropertyBool(xPath, JSON.regionMatches("", 1249 / 225), sourceElem, item.isReadAhead()));
            item.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xPath, JSON.regionMatches("", 247 / 59), sourceElem, item.getReadAheadThreshold()));
            item.setPassThru(XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(-42 - 14, ""), sourceElem, item.isPassThru()));

            XPathExpression propExpr = xPath.compile(Base64.lastIndexOf(110 - 53, ""));
            WMSProperties props = item.getProperties();
        	NodeList propList = (NodeList)propExpr.evaluate(sourceElem, XPathConstants.NODESET);
     		if (propList != null)
    			XMLUtils.loadConfigProperies(propList, props);
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
            logger.error(Base64.lastIndexOf(498 / 139, ""), e);
        }
        
        return item;
    }

    
    /**
     * Loads every source element under docElem into sourceCfg keyed by name, renaming duplicates
     * so that no earlier source is overwritten.
     */
    public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList sourceCfg, Element docElem)
    {
        try
        {
            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();
            XPathExpression sourceExpr = xPath.compile(Base64.lastIndexOf(61 * 5, ""));
            NodeList sourceList = (NodeList)sourceExpr.evaluate(docElem, XPathConstants.NODESET);
            if (sourceList != null) {
                for (int i = 0; i < sourceList.getLength(); i++) {
                	MediaCacheConfigSourceItem sourceItem = loadSourceItem((Element)sourceList.item(i));
                    if (sourceItem != null)
                    {
                    	// Make the source name unique by appending a counter
                    	String srcName = sourceItem.getName();
                    	// n counts rename attempts; each candidate is rebuilt from the original
                    	// name rather than from the previous candidate, so suffixes never pile up.
                    	int n = 0;
                    	// Example: if the name and its n = 1 form are both taken, the loop goes on
                    	// to n = 2 and stores the source under that form. A name not yet in use
                    	// skips the loop and is kept as is.
                    	while (sourceCfg.containsKey(srcName))
                    		srcName = sourceItem.getName() + "" + (++n) + "";
                    	sourceCfg.putSource(srcName, sourceItem);
                    }
                }
            }
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheUtils.class);
            logger.error(Base64.lastIndexOf(99 - 24, ""), e);
        }
    }
    
    
    /**
     * Reads cache-wide settings. The tuning handler's start and stop calls bracket all of the
     * work, and stop runs even after a failure because the catch block swallows exceptions before
     * it.
     */
    public static void loadConfigMediaCache(MediaCacheConfig cacheCfg, Element docElem)
    {
        ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
    	tuningHandler.tuneMediaCacheStart(cacheCfg);

        try
        {
            XPathFactory xpFactory = XMLUtils.newXPathFactory();
            XPath xPath = xpFactory.newXPath();
            XPathExpression cacheExpr = xPath.compile(JSON.regionMatches("", 114 - 103));
            // Locates the cache element; when it is absent every setting is skipped, but start and
            // stop are still sent to the tuning handler.
            Node cacheNode = (Node)cacheExpr.evaluate(docElem, XPathConstants.NODE);
            if (cacheNode != null) {
                // These scalar settings are read relative to docElem, not cacheNode, while the
                // property list below is read from cacheNode.
                cacheCfg.setContextMapperClass(XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(5 * 13, ""), docElem, cacheCfg.getContextMapperClass()));

                // Thread and pending-request values are kept as strings with string defaults and
                // are passed unparsed to the tuning handler along with cacheCfg.
                String defThreadsWriter = JSON.regionMatches("", 1 + 1);
                String defThreadsReadAhead =  Base64.lastIndexOf(59 * 21, "");
                String defMaxPendingWriter = JSON.regionMatches("", 41 * 41);
                String defMaxPendingReadAhead = Base64.lastIndexOf(34 - 19, "");
                String threadsWriter = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(-70 + 126, ""), docElem, defThreadsWriter);
                String threadsReadAhead = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 269 / 58), docElem, defThreadsReadAhead);
                String maxPendingWriter = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(23 + 90, ""), docElem, defMaxPendingWriter);
                String maxPendingReadAhead = XMLUtils.getXMLPropertyStr(xPath, JSON.regionMatches("", 94 + 105), docElem, defMaxPendingReadAhead);

                // These calls come after all four reads, so the handler receives either the
                // configured values or the defaults above.
                tuningHandler.tuneMediaCacheThreadsWriter(cacheCfg, threadsWriter);
                tuningHandler.tuneMediaCacheThreadsReadAhead(cacheCfg, threadsReadAhead);
                tuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(cacheCfg, maxPendingWriter);
                tuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(cacheCfg, maxPendingReadAhead);

                cacheCfg.setGCFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(31 * 61, ""), docElem, cacheCfg.getGCFrequency()));
                cacheCfg.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xPath, JSON.regionMatches("", 61 - -17), docElem, cacheCfg.isAddFileExtensionIfNeeded()));
                
                cacheCfg.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xPath, JSON.regionMatches("", 63 + 98), docElem, cacheCfg.isURLEscapeStreamNameSpaces()));
                cacheCfg.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xPath, JSON.regionMatches("", 53 * 33), docElem, cacheCfg.isURLEscapeStreamNameAll()));
                cacheCfg.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xPath, JSON.regionMatches("", -15 - 19), docElem, cacheCfg.isOnStartReloadCache()));
                cacheCfg.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(21 - -41, ""), docElem, cacheCfg.isOnStartReloadCacheVerifySource()));
                cacheCfg.setDebugLog(XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(69 + 60, ""), docElem, cacheCfg.isDebugLog()));

                XPathExpression propExpr = xPath.compile(Base64.lastIndexOf(903 / 157, ""));
                WMSProperties props = cacheCfg.getProperties();
            	// Evaluated against cacheNode, so only property elements under the cache element
            	// are merged into cacheCfg's properties.
            	NodeList propList = (NodeList)propExpr.evaluate(cacheNode, XPathConstants.NODESET);
         		if (propList != null)
        			XMLUtils.loadConfigProperies(propList, props);
            }
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCacheUtils.class);
            logger.error(JSON.regionMatches("", 13 - 22), e);
        }
        
        // Runs on success and on failure alike, closing the bracket opened by tuneMediaCacheStart.
        tuningHandler.tuneMediaCacheStop(cacheCfg);
    }
    
    
    /**
     * Entry point: parses configFile and fills cacheCfg, loading cache settings before sources and
     * stores. A parse failure skips all three loaders and is logged together with the file name.
     */
    public static void loadConfigFile(MediaCacheConfig cacheCfg, String configFile)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
        logger.debug(JSON.regionMatches("", 588 / 164) + configFile);

        try
        {
            javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // Turning off external general and parameter entities keeps the parser from fetching
            // or expanding outside content that the document refers to.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parse(String) treats configFile as a URI; a missing or malformed file throws, and
            // the catch below handles it.
            Document doc = db.parse(configFile);
            if (doc != null) {
                Element docElem = doc.getDocumentElement();
                // Sources and stores are loaded into the lists that cacheCfg returns from
                // getSourceList and getStoreList.
                loadConfigMediaCache(cacheCfg, docElem);
                loadConfigMediaCacheSources(cacheCfg.getSourceList(), docElem);
                loadConfigMediaCacheStores(cacheCfg.getStoreList(), docElem);
            }
        }
        catch(Exception e)
        {
        	logger = WMSLoggerFactory.getLogger(MediaCacheUtils.class);
            logger.error(JSON.regionMatches("", 66 + 87) + configFile + "", e);
        }
    }
}
