/*
 * Pairs an id with an href, written as attributes by XStream and as the id and href properties by
 * Jackson. Two objects are equal when both fields match, with null matching null.
 */
package com.lanteza.wms.rest;

import org.codehaus.jackson.annotate.JsonProperty;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class ShortObject
{
	@JsonProperty("id")
	@XStreamAsAttribute
	protected String id;
	@JsonProperty("href")
	@XStreamAsAttribute
	protected String href;

	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof ShortObject))
			return false;
		ShortObject other = (ShortObject)o;
		return (id == null ? other.id == null : id.equals(other.id)) && (href == null ? other.href == null : href.equals(other.href));
	}

	@Override
	public int hashCode()
	{
		// Hashes only the id; objects that are equal share an id, so the hash stays consistent
		// with equals.
		return (id == null ? 0 : id.hashCode());
	}
}
