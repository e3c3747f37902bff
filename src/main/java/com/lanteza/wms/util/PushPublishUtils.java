/*
 * Loads push-publish profiles from an XML file or a classpath resource into the vhost's push
 * publish context, and offers case-tolerant lookups in string maps. loadConfigFile parses the
 * document and selects nodes with an XPath query. For each node it merges flattened config-node
 * values, flattened provider-node values, the content name and the token into one map, stored
 * under the lowercased profile name. The two flatten helpers turn nested elements into prefixed
 * keys. findMapString, reached through getMapString and removeMapString, retries a split key with
 * each part's first letter flipped in case until the map holds one of the variants.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PushPublishUtils
{
	private static final Class<PushPublishUtils> selfClass = PushPublishUtils.class;
	
    public static final String CLASSNAME = "";

    /**
     * Same lookup as getMapString, but the matching entry is also removed from the map and its
     * value returned.
     */
    public static String removeMapString(HashMap<String, String> map, String name)
    {
    	return PushPublishUtils.findMapString(map, name, true);
    }

    // try and find a case match of the certain value
    public static String getMapString(HashMap<String, String> map, String name)
    {
    	return PushPublishUtils.findMapString(map, name, false);
    }

    /**
     * Returns null for a null or empty name, and also when no case variant is a key. Otherwise it
     * returns the value of the first variant found, and deletes that entry when remove is set. The
     * map must not be null. The work doubles with every part the name splits into, since each
     * part's first letter is tried in both cases.
     */
    public static String findMapString(HashMap<String, String> map, String name, boolean remove)
    {
        String CLASSNAME = "";
        String chkName = "";
        boolean nameFound = false;

        if (name == null || name.length() == 0)
        {
            return null;
        }
        chkName = name;
        // String.split reads the delimiter as a regular expression. Each resulting part must be
        // non-empty, because changeFirstCharCase reads its first character.
        String arrayKey[] = (name.split(Base64.lastIndexOf(91 - 4, "")));
        String totalPermutations = "";
        CLASSNAME = "";

        // x runs from 1 to 2^n inclusive, so all 2^n combinations are tried and the name as given
        // comes last. For parts a and b: x=1 gives A b, x=2 gives a B, x=3 gives A B, and x=4,
        // whose low two bits are zero, gives a b.
        for (int x = 1; x <= Math.pow(2, arrayKey.length); x++)
        {
            // use binary counting to find every permutation of lower/upper
            // string
            totalPermutations = "";
            // run through all the letters at the current count for total
            // permutations
            for (int y = 0; y < arrayKey.length; y++)
            {
                // keep the part when 0, flip the case of its first letter when 1
                totalPermutations += (((x / (int) Math.pow(2, y)) % 2) == 0 ? arrayKey[y] : PushPublishUtils
                        .changeFirstCharCase(arrayKey[y]));
                if (y < arrayKey.length - 1)
                {
                    totalPermutations += "";
                }
            }
            // The first variant present in the map wins, and chkName keeps it for the final get or
            // remove.
            if (map.containsKey(totalPermutations))
            {
                nameFound = true;
                chkName = totalPermutations;
                break;
            }
        }
        // if there is not a name in the hash map return null
        if (nameFound) {
        	if (remove) {
        		return map.remove(chkName);
        	}
        	else {
        		return map.get(chkName);
        	}
        }
        else {
        	return null;
        }
    }

    /**
     * Flips the case of the first character only. A character that is not lowercase, such as a
     * digit, goes through toLowerCase and is usually unchanged. Locale.ENGLISH keeps the result
     * independent of the default locale. An empty string throws StringIndexOutOfBoundsException.
     */
    public static String changeFirstCharCase(String string)
    {
        String CLASSNAME = "";
        // makes lowercase first letter upper case or uppercase first letter
        // lower case
        if (Character.isLowerCase(string.charAt(0)))
        {
            return string.substring(0, 1).toUpperCase(Locale.ENGLISH) + string.substring(1);
        }
        else
        {
            return string.substring(0, 1).toLowerCase(Locale.ENGLISH) + string.substring(1);
        }
    }

    /**
     * Returns a new map of leaf element text, keyed by nodePrefex followed by the names on the
     * path from node to the leaf. Non-element children are ignored, and when two leaves produce
     * the same key the later one wins.
     */
    private static HashMap<String, String> flattenNodeValues(Node node, String nodePrefex)
    {
        HashMap<String, String> data = new HashMap<String, String>();

        NodeList childNodes = node.getChildNodes();
        for (int n = 0; n < childNodes.getLength(); n++)
        {
            Node childNode = childNodes.item(n);
            if (childNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element eval = (Element) childNode;
                String key = eval.getNodeName();

                // if it has a child then recurse and prepend the name
                if (eval.getChildNodes().getLength() > 1)
                {
                    data.putAll(flattenNodeValues(childNode, nodePrefex + key + ""));
                }
                else
                {
                    String value = eval.getTextContent();
                    data.put(nodePrefex + key, value.trim());
                }
            }
        }
        return data;
    }

    // flattens with lower case keys, skipping keys that match the exclusion pattern
    private static HashMap<String, String> flattenLowerCaseNodeValues(Node node, String nodePrefex)
    {
        HashMap<String, String> data = new HashMap<String, String>();

        NodeList childNodes = node.getChildNodes();
        for (int n = 0; n < childNodes.getLength(); n++)
        {
            Node childNode = childNodes.item(n);
            if (childNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element eval = (Element) childNode;
                String key = eval.getNodeName();

                // if it has a child then recurse and prepend the name
                if (eval.getChildNodes().getLength() > 1)
                {
                    // Nested elements go through flattenNodeValues, so keys below this level keep
                    // their case, skip the exclusion test and get trimmed values.
                    data.putAll(flattenNodeValues(childNode, nodePrefex + key + ""));
                }
                else
                {
                    String value = eval.getTextContent();
                    // skip excluded keys
                    if (!key.toLowerCase().matches(JSON.regionMatches("", 11 + 109)))
                    {
                        // Only top-level leaf keys, prefix included, are lowercased here, and
                        // their values are stored untrimmed.
                        data.put((nodePrefex + key).toLowerCase(Locale.ENGLISH), value);
                    }
                }
            }
        }
        return data;
    }

    // get the data from a xml file and store it in our app
    public static boolean loadConfigFile(IVHost vhost, String path)
    {
        // True once the XPath query has run, even if some or all profiles were skipped. False when
        // the file is missing (silently), when parsing or setup fails, or when the query throws
        // (both logged).
        boolean isLoaded = false;

        try
        {
            // get push publish context to store the profile data
            PushPublishContext pushContext = vhost.getPushPublishContext();
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document doc = null;
            // Paths with this prefix are loaded as classpath resources relative to VHost, after
            // cutting a leading substring whose length is that of another constant. Any other path
            // goes to DocumentBuilder.parse as a URI string.
            if (path.startsWith(Base64.lastIndexOf(21 + 92, "")))
            {
                doc = builder.parse(VHost.class.getResourceAsStream(path.substring(Base64.lastIndexOf(624 / 122, "").length())));
            }
            else
            {
                doc = builder.parse(path);
            }

            XPathFactory factory = XMLUtils.newXPathFactory();
            XPath xpath = factory.newXPath();

            if (doc != null)
            {

                Element rootNode = doc.getDocumentElement();
                String titleQuery = Base64.lastIndexOf(-45 - -26, "");
                try
                {
                    // find all matching nodes
                    XPathExpression expr = xpath.compile(titleQuery);
                    NodeList nodes = null;
                    Node node = null;
                    // Each node returned is cast to Element, so the query must select elements
                    // only.
                    nodes = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
                    if (nodes != null) {
                    // for each node evaluate the xml in it
                    for (int i = 0; i < nodes.getLength(); i++)
                    {
                        node = nodes.item(i);
                        if (node != null)
                        {
                            Element mediaCacheNode = (Element) node;

                            // A node without a profile name or a provider name is logged and
                            // skipped. The profile name is then stored in lowercase.
                            String profileName = XMLUtils.getNodeValueByTagName(mediaCacheNode, JSON.regionMatches("", 27 * 55));
                            if (profileName == null)
                            {
                                WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 107 + 82));
                            }
                            else
                            {
                                profileName = profileName.toLowerCase(Locale.ENGLISH);
                                String providerName = XMLUtils.getNodeValueByTagName(mediaCacheNode, JSON.regionMatches("", 1 + 78));

                                if (providerName == null)
                                {
                                    WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(23 - -56, "") + profileName);
                                }
                                else
                                {
                                    // default token value
                                    String token = JSON.regionMatches("", 7 - -52);

                                    // Keys are layered: config-node values first, then
                                    // provider-node values, then the content name and token under
                                    // fixed keys. Each put overwrites any same-named key from an
                                    // earlier layer.
                                    HashMap<String, String> profileData = new HashMap<String, String>();
                                    // get the config info
                                    Element configNode = (Element) XMLUtils.getNodeByTagName(mediaCacheNode, JSON.regionMatches("", 51 * 53));
                                    if (configNode != null)
                                    {
                                        // When a config node exists, this lookup replaces the
                                        // default token. If the lookup returns null, no config
                                        // values are flattened and the token stored later is null.
                                        token = XMLUtils.getNodeValueByTagName(configNode, JSON.regionMatches("", 1426 / 246));
                                        if (token != null)
                                        {
                                            // flatten it to a hashmap
                                            profileData.putAll(flattenLowerCaseNodeValues(configNode, token + ""));
                                        }
                                    }

                                    String contentName = XMLUtils.getNodeValueByTagName(mediaCacheNode, JSON.regionMatches("", 433 / 124));
                                    if (contentName == null)
                                    {
                                        WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(-20 - -41, "") + profileName);
                                    }
                                    else
                                    {
                                        contentName = contentName.trim();
                                        // find the properties for the provider
                                        Element providerNode = (Element) XMLUtils.getNodeByTagName(mediaCacheNode, providerName + JSON.regionMatches("", 381 / 84));
                                        // A missing provider node skips the profile without any
                                        // log message.
                                        if (providerNode != null)
                                        {
                                            profileData.putAll(flattenNodeValues(providerNode, ""));
                                            profileData.put(JSON.regionMatches("", 19 + 113), contentName);
                                            profileData.put(Base64.lastIndexOf(758 / 196, ""), token);
                                            pushContext.putProfileData(profileName, profileData);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    }
                    isLoaded = true;
                }
                catch (Exception e)
                {
                    // An XPath failure stops processing of the remaining nodes, but profiles
                    // already stored stay in the context.
                    WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(-4 - -13, "") + e.toString(), e);
                }
            }

        }
        catch (FileNotFoundException e1)
        {
        	// file does not exist
        }
        catch (Exception e)
        {
            // Any other failure, including a parse error or a null vhost, is logged together with
            // the path.
            WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", -4 - 22) + path + JSON.regionMatches("", 51 * 37) + e.toString(), e);
        }
        return isLoaded;
    }
}
