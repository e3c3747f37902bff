/*
 * Rebuilds a stored DVR stream from its file system. loadManifestFromFileSystem reads the main
 * manifest's XML elements into a flat property holder. It then parses the manifest of each
 * container that has one, and turns each parsed holder into a chunk, codec, onMetadata or time-map
 * entry by its type code. The entries go into a new in-memory manifest, which getManifest returns,
 * while getMainManifestInfo returns the properties. The reader class and the artifact check are
 * read during loading, so they must be set before it.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Loads a persisted DVR stream from its file system: the main manifest properties and the entries of the
 * manifests of all chunk containers.
 */
public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * When true, chunk entries whose artifact file is missing are dropped with a warning.
	 */
	private boolean verifyArtifactExistenceOnLoad = false;
	/**
	 * Text reader class used for both the main manifest reader and the container parser; null
	 * selects the two-argument parser constructor.
	 */
	private String readerClass = null;
	/**
	 * Keys from parsed main manifests accumulate here; nothing in this class clears it.
	 */
	private DvrManifestHolder mainManifestInfo = new DvrManifestHolder();
	/**
	 * Stays null until loadManifestFromFileSystem gets past its file system check.
	 */
	private DvrInternalManifest manifest = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistenceOnLoad)
	{
		this.verifyArtifactExistenceOnLoad = verifyArtifactExistenceOnLoad;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	/**
	 * Returns true when a main manifest or any container manifest entries were found.
	 */
	public boolean loadManifestFromFileSystem()
	{
		// With no file system, or one that does not exist, this returns false and the manifest is
		// left as it was.
		if (fileSystem == null || !fileSystem.doesFileSystemExist())
			return false;

		// The main manifest is optional; container entries are still loaded without it.
		boolean found = loadMainManifest();

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		String[] containers = fileSystem.listContainers();
		if (containers != null)
		{
			DvrManifestContainerParser parser = readerClass == null ? new DvrManifestContainerParser(appInstance, fileSystem) : new DvrManifestContainerParser(appInstance, fileSystem, readerClass);
			for (int i = 0; i < containers.length; i++)
			{
				String container = containers[i];
				// Containers without their own manifest file are skipped and add nothing.
				if (!fileSystem.exists(container, DvrManifestUtils.createContainerManifestName(container)))
					continue;
				List<DvrEntryHolder> holders = parser.retrieveContainerManifest(container);
				if (holders == null)
					continue;
				for (DvrEntryHolder holder : holders)
				{
					DvrManifestEntry entry = toManifestEntry(container, holder);
					// Unknown type codes, and entries that fail to convert, come back null and are
					// left out.
					if (entry != null)
						entries.add(entry);
				}
			}
		}

		// Each call builds a fresh manifest that replaces the previous one, even when no entries
		// were found.
		manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);
		// True if the main manifest parsed or at least one entry was loaded.
		return found || !entries.isEmpty();
	}

	private final boolean loadMainManifest()
	{
		String mainManifestName = JSON.regionMatches("", 87 + 119);
		// A missing main manifest is not an error; the method just reports nothing found.
		if (!fileSystem.exists(mainManifestName))
			return false;

		IDvrTextReader textReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, mainManifestName, null);
		if (textReader == null)
			return false;
		try
		{
			textReader.open();
			// The buffer is sized from the reported length and filled by a single read; len is
			// whatever that read returned.
			char[] buffer = new char[(int)textReader.length()];
			int len = textReader.read(buffer, 0, buffer.length);
			// An empty result, or a negative end-of-stream result, counts as not found.
			if (len <= 0)
				return false;
			parseMainManifest(new String(buffer, 0, len));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestReader.loadMainManifest: " + fileSystem.getBasePath(), e);
		}
		finally
		{
			// close runs on every path, and its own exceptions are swallowed so they cannot
			// replace the result.
			try
			{
				textReader.close();
			}
			catch (Exception e)
			{
			}
		}
		// Reached only after the exception above was logged.
		return false;
	}

	/**
	 * The main manifest holds one element per property; the element name is the key.
	 */
	private final void parseMainManifest(String text) throws Exception
	{
		String xml = text.trim();
		// Drops the XML declaration, which is only allowed at the very start of a document. The
		// text is then wrapped in <root> so several top-level property elements parse as one
		// document.
		if (xml.startsWith("<?"))
			xml = xml.substring(xml.indexOf("?>") + 2);
		xml = "<root>" + xml + "</root>";

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace handling, XInclude and entity reference expansion are all off for this parse.
		factory.setNamespaceAware(false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// Collection starts below the wrapper element, so root itself never becomes a key.
		collectProperties(document.getDocumentElement());
	}

	private final void collectProperties(Node node)
	{
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// An element counts as a leaf when none of its children are elements; text and comment
			// children do not count.
			boolean hasElements = false;
			NodeList grandChildren = child.getChildNodes();
			for (int j = 0; j < grandChildren.getLength(); j++)
			{
				if (grandChildren.item(j).getNodeType() == Node.ELEMENT_NODE)
				{
					hasElements = true;
					break;
				}
			}
			// Elements that have element children are descended into and their own names dropped.
			// For example, <a><b>1</b><c> 2 </c></a> yields b=1 and c=2.
			if (hasElements)
				collectProperties(child);
			else
				mainManifestInfo.put(child.getNodeName(), child.getTextContent().trim());
		}
	}

	private final DvrManifestEntry toManifestEntry(String container, DvrEntryHolder holder)
	{
		try
		{
			// Type codes 8, 9 and 18 give chunk entries, 999 codec entries, 0 onMetadata entries
			// and 998 time-map entries. Any other code falls out of the switch to null.
			switch (holder.type)
			{
			case 8:
			case 9:
			case 18:
			{
				DvrChunkArtifact artifact = null;
				// A holder without a path still gives a chunk entry, only without an artifact.
				if (holder.path != null)
				{
					if (verifyArtifactExistenceOnLoad && !fileSystem.exists(container, holder.path))
					{
						WMSLoggerFactory.getLogger(logClass).warn("DvrManifestReader: missing artifact: " + container + IDvrFileSystem.separator + holder.path);
						return null;
					}
					artifact = new DvrChunkArtifact(container, holder.path, holder.size);
				}
				DvrEncryptionInfoHolder encryptions = null;
				// Encryption info is built only from a non-empty base64 string.
				if (holder.encBase64 != null && holder.encBase64.length() > 0)
				{
					encryptions = new DvrEncryptionInfoHolder();
					encryptions.deserializeBase64(holder.encBase64);
				}
				return new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, artifact, encryptions);
			}
			case 999:
			{
				MediaCodecInfoAudio audioCodec = null;
				MediaCodecInfoVideo videoCodec = null;
				// Each codec is optional; a missing or empty value leaves that codec null in the
				// entry.
				byte[] bytes = decode(holder.audioCodec);
				if (bytes != null)
				{
					audioCodec = new MediaCodecInfoAudio();
					audioCodec.deserialize(bytes, 0, bytes.length);
				}
				bytes = decode(holder.videoCodec);
				if (bytes != null)
				{
					videoCodec = new MediaCodecInfoVideo();
					videoCodec.deserialize(bytes, 0, bytes.length);
				}
				return new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, audioCodec, videoCodec);
			}
			case 0:
			{
				byte[] data = decode(holder.metadata);
				// onMetadata without decodable data yields no entry; its artifact path is
				// optional.
				if (data == null)
					return null;
				DvrChunkArtifact artifact = holder.path == null ? null : new DvrChunkArtifact(container, holder.path, holder.size);
				return new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, artifact, data);
			}
			case 998:
			{
				// The same packetTime and utcTime go into both the time-map record and the entry.
				TimeMapRecord record = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
				return new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, record);
			}
			}
		}
		catch (Exception e)
		{
			// A deserialization failure drops only this entry and is logged with the holder.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestReader.toManifestEntry: " + holder, e);
		}
		return null;
	}

	private static byte[] decode(String base64)
	{
		if (base64 == null || base64.length() == 0)
			return null;
		byte[] ret = Base64.decode(base64);
		// Empty input and an empty decode result both become null, which callers treat as absent.
		return (ret == null || ret.length == 0) ? null : ret;
	}
}
