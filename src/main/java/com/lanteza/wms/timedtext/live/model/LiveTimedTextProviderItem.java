/*
 * Holds one live timed text provider's configuration: name, class to load, ingest element and
 * family, description, output types and a property set. The name, class and ingest fields are
 * fixed at construction. The description and output types can be replaced afterwards, and the
 * property set is returned as the same object. toString joins the output types with commas.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.WMSProperties;

public class LiveTimedTextProviderItem
{
	private String name = null;
	private String baseClass = null;
	private String ingestElement = null;
	private String ingestFamily = null;
	private String description = "";
	private String[] outputTypes = new String[0];
	private WMSProperties properties = new WMSProperties();

	public LiveTimedTextProviderItem(String name, String baseClass, String ingestElement, String ingestFamily)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.ingestElement = ingestElement;
		this.ingestFamily = ingestFamily;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getIngestElement()
	{
		return ingestElement;
	}

	public String getIngestFamily()
	{
		return ingestFamily;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String[] getOutputTypes()
	{
		return outputTypes;
	}

	public void setOutputTypes(String[] outputTypes)
	{
		// The array is stored as given; toString reads its length, so it must not be null.
		this.outputTypes = outputTypes;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("LiveTimedTextProviderItem[name:").append(name).append(", baseClass:").append(baseClass);
		sb.append(", ingestElement:").append(ingestElement).append(", ingestFamily:").append(ingestFamily);
		sb.append(", outputTypes:");
		// For example, {"a","b"} prints as outputTypes:a,b.
		for (int i = 0; i < outputTypes.length; i++)
			sb.append(i > 0 ? "," : "").append(outputTypes[i]);
		return sb.append("]").toString();
	}
}
