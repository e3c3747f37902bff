/*
 * Reads the HeapSize and GarbageCollector element texts from an XML file into two strings. These
 * stay null when the element is absent or blank. load returns false when the file is missing or
 * cannot be parsed. The setters let code override the values after load.
 */
package com.lanteza.wms.bootstrap;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Tuning settings from conf/Tune.xml: HeapSize (e.g. 2000M, 4G or 50% of physical memory) and GarbageCollector (VM options).
 */
public class BootstrapTuningConfig
{
	public static final String ELEMENT_HEAPSIZE = "HeapSize";
	public static final String ELEMENT_GARBAGECOLLECTOR = "GarbageCollector";

	private String heapSize = null;
	private String garbageCollector = null;

	public BootstrapTuningConfig()
	{
	}

	/**
	 * Uses the first element with that tag anywhere in the document and trims its text; blank text
	 * counts as missing.
	 */
	private static String getElementText(Document doc, String name)
	{
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes == null || nodes.getLength() == 0)
			return null;
		String value = nodes.item(0).getTextContent();
		if (value == null)
			return null;
		value = value.trim();
		return value.length() == 0 ? null : value;
	}

	public boolean load(String path)
	{
		File file = new File(path);
		// A missing file returns false and keeps whatever values the object already holds.
		if (!file.exists())
			return false;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are turned off, so
			// parsing reads only this file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);
			heapSize = getElementText(doc, ELEMENT_HEAPSIZE);
			garbageCollector = getElementText(doc, ELEMENT_GARBAGECOLLECTOR);
			return true;
		}
		catch (Exception e)
		{
			// Parse errors also return false and leave the earlier values as they were.
			return false;
		}
	}

	public String getHeapSize()
	{
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}
}
