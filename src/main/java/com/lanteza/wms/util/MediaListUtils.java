/*
 * Resolves a stream name to a SMIL file under the application's stream storage path and turns it
 * into a MediaList. getMediaListFile builds and checks the path that doesMediaListExist and
 * parseMediaList both use. parseMediaList reads the XML with the JDK DOM parser, and parseSMIL
 * flattens the body into segments whose renditions parseRendition fills from attributes and param
 * children. A malformed number falls back to a default, so a bad attribute leaves that setting
 * unset instead of failing the parse.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads media lists (SMIL files in the stream storage folder of the application).
 */
public class MediaListUtils
{
	/**
	 * SMIL file of a stream name: storage path + name (the extension added when missing).
	 */
	public static File getMediaListFile(IApplicationInstance appInstance, String streamName, String streamExt)
	{
		if (appInstance == null || streamName == null)
			return null;
		String name = streamName;
		// The query string is dropped first, so the extension test sees the bare name: with ext
		// smil, sample?x=1 becomes sample.smil, while sample.SMIL is kept because the comparison
		// ignores case.
		int qpos = name.indexOf('?');
		if (qpos >= 0)
			name = name.substring(0, qpos);
		if (streamExt != null && streamExt.length() > 0 && !name.toLowerCase().endsWith("." + streamExt.toLowerCase()))
			name = name + "." + streamExt;
		File file = new File(name);
		// An absolute name is refused. With no storage path, a relative name is returned as is and
		// resolves against the working directory.
		if (file.isAbsolute())
			return null;
		String storagePath = appInstance.getStreamStoragePath();
		if (storagePath == null)
			return file;
		File mediaFile = new File(storagePath, name);
		// The storage folder itself is refused, and a name such as ../other.smil that normalizes
		// outside the folder yields null.
		return isInsideFolder(new File(storagePath), mediaFile) ? mediaFile : null;
	}

	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			Path folderPath = folder.toPath().toAbsolutePath().normalize();
			Path filePath = file.toPath().toAbsolutePath().normalize();
			// Path.startsWith compares whole name elements, so /media2/a.smil is not inside
			// /media. Any failure while building the paths counts as outside.
			return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		File file = getMediaListFile(appInstance, streamName, streamExt);
		return file != null && file.exists() && file.isFile();
	}

	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		File file = getMediaListFile(appInstance, streamName, streamExt);
		// A missing file, or any parse error (logged with the path), gives null. The list is named
		// with the stream name as passed, query string included.
		if (file == null || !file.exists())
			return null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			MediaList mediaList = parseSMIL(document.getDocumentElement());
			if (mediaList != null)
				mediaList.setName(streamName);
			return mediaList;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList: " + file.getPath(), e);
			return null;
		}
	}

	/**
	 * SMIL body: each switch (or lone media element) becomes a segment, each media element a rendition.
	 */
	public static MediaList parseSMIL(Element root)
	{
		MediaList mediaList = new MediaList();
		NodeList bodies = root.getElementsByTagName("body");
		// The first body element anywhere in the document is used; without one, the root's own
		// children are scanned.
		Element body = bodies.getLength() > 0 ? (Element)bodies.item(0) : root;
		addSegments(mediaList, body);
		return mediaList;
	}

	private static void addSegments(MediaList mediaList, Element parent)
	{
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (!(node instanceof Element))
				continue;
			Element elem = (Element)node;
			String tag = elem.getTagName().toLowerCase();
			// Tags match ignoring case and non-element nodes are skipped. A switch becomes one
			// segment of alternative renditions and a lone media element a segment of one. seq and
			// par are descended into, so nested items join one flat list in document order, and
			// any other tag adds nothing.
			if (tag.equals("switch"))
			{
				MediaListSegment segment = new MediaListSegment();
				addRenditions(segment, elem);
				mediaList.addSegment(segment);
			}
			else if (isMediaElement(tag))
			{
				MediaListSegment segment = new MediaListSegment();
				segment.addRendition(parseRendition(elem));
				mediaList.addSegment(segment);
			}
			else if (tag.equals("seq") || tag.equals("par"))
				addSegments(mediaList, elem);
		}
	}

	private static void addRenditions(MediaListSegment segment, Element switchElem)
	{
		NodeList children = switchElem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (!(node instanceof Element))
				continue;
			Element elem = (Element)node;
			// Only direct media children count, so a switch with none still adds an empty segment.
			if (isMediaElement(elem.getTagName().toLowerCase()))
				segment.addRendition(parseRendition(elem));
		}
	}

	private static boolean isMediaElement(String tag)
	{
		return tag.equals("video") || tag.equals("audio") || tag.equals("ref") || tag.equals("textstream");
	}

	private static int parseInt(String value, int defaultValue)
	{
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		try
		{
			// The value is parsed as a double and truncated, so 1500.9 gives 1500, and a value
			// beyond int range saturates at the int limit.
			return (int)Double.parseDouble(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * SMIL clock value (seconds, or hh:mm:ss[.f]) to milliseconds.
	 */
	private static long parseTime(String value, long defaultValue)
	{
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		try
		{
			// One trailing s is dropped and each colon part multiplies the running total by 60:
			// 12s gives 12000, 1:30 gives 90000 and 00:01:30.5 gives 90500.
			String str = value.trim();
			if (str.endsWith("s"))
				str = str.substring(0, str.length() - 1);
			double seconds = 0;
			for (String part : str.split(":"))
				seconds = seconds * 60 + Double.parseDouble(part);
			return (long)(seconds * 1000);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	private static MediaListRendition parseRendition(Element elem)
	{
		MediaListRendition rendition = new MediaListRendition();
		String tag = elem.getTagName().toLowerCase();
		// audio gets type 8, textstream gets 18, and video and ref get 9.
		if (tag.equals("audio"))
			rendition.setType(8);
		else if (tag.equals("textstream"))
			rendition.setType(18);
		else
			rendition.setType(9);

		String src = elem.getAttribute("src");
		if (src != null && src.length() > 0)
			rendition.setName(src);

		// DOM getAttribute returns an empty string for a missing attribute, so the camel-case
		// spelling is tried only when the hyphenated one is absent or empty. Only positive
		// bitrates are stored.
		String bitrate = elem.getAttribute("system-bitrate");
		if (bitrate == null || bitrate.length() == 0)
			bitrate = elem.getAttribute("systemBitrate");
		int bitrateTotal = parseInt(bitrate, -1);
		if (bitrateTotal > 0)
			rendition.setBitrateTotal(bitrateTotal);

		int width = parseInt(elem.getAttribute("width"), 0);
		int height = parseInt(elem.getAttribute("height"), 0);
		if (width > 0 && height > 0)
			rendition.setSize(width, height);

		// A zero, negative or unparseable start or dur leaves the rendition's default.
		long start = parseTime(elem.getAttribute("start"), -1);
		if (start > 0)
			rendition.setPlayStart(start);
		long duration = parseTime(elem.getAttribute("dur"), -1);
		if (duration > 0)
			rendition.setPlayDuration(duration);

		String language = elem.getAttribute("system-language");
		if (language != null && language.length() > 0)
			rendition.setLanguage(language);

		// param elements are found at any depth below the media element. Known names match
		// ignoring case, and an unparseable audio or video bitrate is stored as -1. Any other name
		// goes into the properties as written.
		NodeList params = elem.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++)
		{
			Element param = (Element)params.item(i);
			String name = param.getAttribute("name");
			String value = param.getAttribute("value");
			if (name == null || name.length() == 0)
				continue;
			if (name.equalsIgnoreCase("audioBitrate"))
				rendition.setBitrateAudio(parseInt(value, -1));
			else if (name.equalsIgnoreCase("videoBitrate"))
				rendition.setBitrateVideo(parseInt(value, -1));
			else if (name.equalsIgnoreCase("videoCodecId"))
				rendition.setVideoCodecId(value);
			else if (name.equalsIgnoreCase("audioCodecId"))
				rendition.setAudioCodecId(value);
			else if (name.equalsIgnoreCase("audioOnly"))
				rendition.setWowzaAudioOnly(value != null && value.trim().equalsIgnoreCase("true"));
			else
				rendition.getProperties(true).setProperty(name, value);
		}
		return rendition;
	}
}
