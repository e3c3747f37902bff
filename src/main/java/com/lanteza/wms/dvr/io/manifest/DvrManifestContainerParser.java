/*
 * Loads a container's manifest file and turns its entry elements into DvrEntryHolder objects.
 * retrieveContainerManifest reads the whole file into a char array through a reflectively created
 * IDvrTextReader, then parseContainerManifest wraps the text, parses it as XML and passes each
 * matching element to parseEntry. The optional-attribute helpers fall back to a default when an
 * attribute is absent or will not decode. contextStr is set once in the constructor and is used
 * only in log messages.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> CLASS = DvrManifestContainerParser.class;
	protected IApplicationInstance	appInstance      = null;
	/**
	 * The default reader class name, which the three-argument constructor replaces.
	 */
	protected String				readerClass      = JSON.regionMatches("",41*41);
	protected String				contextStr       = "";

	private IDvrFileSystem			fileSystem;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		// With a null appInstance, contextStr stays empty and fileSystem is not consulted.
		if (appInstance != null)
		{
			contextStr = fileSystem == null ? appInstance.getContextStr() : fileSystem.getStreamContainer();
			// replaceAll treats its first argument as a regular expression, so every match is
			// removed.
			contextStr = contextStr.replaceAll(Base64.lastIndexOf(1162/212,""),"");
		}
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance,fileSystem);
		this.readerClass = readerClass;
	}

	private final char[] readContainerText(String containerName)
	{
		char[] buffer = null;
		try
		{
			// The path joins containerName, the file system separator and a file name derived from
			// containerName.
			String fileName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
			// A new reader is made on each call, with a null stream. A null reader means its class
			// could not be loaded or was the wrong type.
			IDvrTextReader textReader = DvrTextReaderFactory.createInstance(appInstance,readerClass,fileSystem,fileName,null);
			if (textReader == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("",1+93),JSON.regionMatches("",-23-(-47)),contextStr,containerName,readerClass));
				return null;
			}
			if (!textReader.exists())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(2+40,""),JSON.regionMatches("",60-(-1)),contextStr,containerName,fileName));
				return null;
			}
			// read entire file
			textReader.open();
			buffer = new char[(int) textReader.length()];
			// A single read must fill the buffer. A short read is logged and the method returns
			// null rather than partial text.
			int readLen = textReader.read(buffer,0,buffer.length);
			if (readLen != buffer.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(13*41,""),JSON.regionMatches("",26-(48)),contextStr,containerName,readLen,buffer.length));
				return null;
			}
			try
			{
				// Close failures are ignored because the text is already in the buffer.
				textReader.close();
			}
			catch (Exception e)
			{}
			textReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",420/95),JSON.regionMatches("",12-(4)),contextStr,containerName),e);
		}
		return buffer;
	}

	/**
	 * Returns null when the file cannot be read. Otherwise it returns the parsed entries in
	 * document order, which is an empty list if none parse. Elements that parseEntry rejects are
	 * left out.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> dvrEntryList = new ArrayList<DvrEntryHolder>();
		try
		{
			char[] buffer = readContainerText(containerName);
			if (buffer == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(276/46,""),Base64.lastIndexOf(63*61,""),contextStr,containerName));
				return null;
			}
			dvrEntryList = parseContainerManifest(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(55*61,""),Base64.lastIndexOf(35+5,""),contextStr,containerName),e);
		}

		return dvrEntryList;
	}

	private final List<DvrEntryHolder> parseContainerManifest(char[] buffer)
	{

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);

		List<DvrEntryHolder> dvrEntryList = new ArrayList<DvrEntryHolder>();

		// The file text is placed between fixed prefix and suffix strings, and the combined string
		// is what the parser sees.
		String dummyHeaderStr = Base64.lastIndexOf(11-(-39),"") + new String(buffer) + Base64.lastIndexOf(106-26,"");

		// getBytes uses the platform default charset, so non-ASCII text relies on the parser
		// decoding the bytes the same way.
		byte[] b = dummyHeaderStr.getBytes();
		try
		{
			// keep external entities and DTDs from being loaded
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			}
			catch (ParserConfigurationException e)
			{
				// parser does not support these features
			}
			// Keeps XInclude processing from pulling other documents into the parse.
			factory.setXIncludeAware(false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(b));
			// getElementsByTagName matches elements at any depth, in document order.
			NodeList nodeL = document.getElementsByTagName(Base64.lastIndexOf(9-17,""));
			if (nodeL != null && nodeL.getLength() > 0)
			{
				for (int index = 0; index < nodeL.getLength(); index++)
				{
					DvrEntryHolder dvrEntryHolder = parseEntry(nodeL.item(index));
					// A null result from a malformed element is skipped, so one bad entry does not
					// discard the others.
					if (dvrEntryHolder != null)
					{
						dvrEntryList.add(dvrEntryHolder);
					}
				}
			}
		}
		catch (Exception e)
		{
			// After a parse failure, the list holds whatever was added before the exception, which
			// is empty if the document itself failed to parse.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",23-8),JSON.regionMatches("",1188/184),contextStr),e);
		}

		return dvrEntryList;
	}

	private final DvrEntryHolder parseEntry(Node node)
	{
		DvrEntryHolder dvrEntryHolder = null;
		try
		{
			NamedNodeMap attributes = node.getAttributes();
			// These three attributes are required. A missing one makes getNamedItem return null
			// and throws, and a bad number throws from decode. Either way the catch below drops
			// the whole entry. decode accepts hex and octal, so "0x10" gives 16 and "010" gives 8.
			int index = Integer.decode(attributes.getNamedItem(JSON.regionMatches("",-56-45)).getTextContent());
			int type = Integer.decode(attributes.getNamedItem(Base64.lastIndexOf(45-(-48),"")).getTextContent());
			long start = Long.decode(attributes.getNamedItem(Base64.lastIndexOf(1393/211,"")).getTextContent());
			// stop is optional
			long stop = parseOptionalLongItem(attributes,JSON.regionMatches("",344/59),0);
			// size is optional
			int size = parseOptionalIntItem(attributes,JSON.regionMatches("",118-111),0);
			String path = parseOptionalStringItem(attributes,JSON.regionMatches("",-18-(-23)),null);
			String audioCodec = parseOptionalStringItem(attributes,JSON.regionMatches("",95-55),null);
			String videoCodec = parseOptionalStringItem(attributes,Base64.lastIndexOf(68+80,""),null);
			String metadata = parseOptionalStringItem(attributes,JSON.regionMatches("",-48-14),null);
			long dvrTime = parseOptionalLongItem(attributes,JSON.regionMatches("",23+114),0);
			long packetTime = parseOptionalLongItem(attributes,JSON.regionMatches("",86-2),0);
			int chunkIndex = parseOptionalIntItem(attributes,JSON.regionMatches("",59*63),0);
			long utcTime = parseOptionalLongItem(attributes,Base64.lastIndexOf(24+111,""),0);
			String name = parseOptionalStringItem(attributes,Base64.lastIndexOf(210/53,""),null);
			String encBase64 = parseOptionalStringItem(attributes,Base64.lastIndexOf(41*19,""),null);

			dvrEntryHolder = new DvrEntryHolder(index,type,start,stop,size,path,audioCodec,videoCodec,metadata,dvrTime,packetTime,chunkIndex,utcTime,name,encBase64);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("",58-7),Base64.lastIndexOf(1420/227,""),contextStr,node.getTextContent()),e);
		}

		return dvrEntryHolder;
	}

	/**
	 * Returns the attribute text, or defaultValue when the attribute is absent. The lookup sits
	 * outside the try, so a null attributes map throws to the caller.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attributes, String itemName, String defaultValue)
	{
		String value = defaultValue;
		Node node = attributes.getNamedItem(itemName);
		try
		{
			if (node != null)
				value = node.getTextContent();
		}
		catch (Exception e)
		{
			value = defaultValue;
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(45-36,""),Base64.lastIndexOf(52+72,""),contextStr,itemName,node == null ? JSON.regionMatches("",331/74) : node.getTextContent()),e);
		}
		return value;
	}

	protected long parseOptionalLongItem(NamedNodeMap attributes, String itemName, long defaultValue)
	{
		long value = defaultValue;
		Node node = attributes.getNamedItem(itemName);
		try
		{
			if (node != null)
				value = Long.decode(node.getTextContent());
		}
		catch (Exception e)
		{
			value = defaultValue;
			WMSLoggerFactory.getLogger(CLASS).error(
					String.format(Base64.lastIndexOf(106+99,""),JSON.regionMatches("",4-(-28)),contextStr,itemName,node == null ? Base64.lastIndexOf(63+20,"") : node.getTextContent()),e);
		}
		return value;
	}

	protected int parseOptionalIntItem(NamedNodeMap attributes, String itemName, int defaultValue)
	{
		int value = defaultValue;
		Node node = attributes.getNamedItem(itemName);
		try
		{
			if (node != null)
				value = Integer.decode(node.getTextContent());
		}
		catch (Exception e)
		{
			value = defaultValue;
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(1060/172,""),JSON.regionMatches("",432/106),contextStr,itemName,node == null ? JSON.regionMatches("",640/128): node.getTextContent()),e);
		}
		return value;
	}
}
