// Small stand-in for the Restlet XStream extension (org.restlet.ext.xstream), which is not served:
// only the members this project calls; reading and writing hand on to XStream.
package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.Writer;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.WriterRepresentation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class XstreamRepresentation<T> extends WriterRepresentation
{
	private T object = null;
	private Class<T> targetClass = null;
	private Representation representation = null;
	private XStream xstream = null;

	public XstreamRepresentation(T object)
	{
		this(MediaType.APPLICATION_XML, object);
	}

	@SuppressWarnings("unchecked")
	public XstreamRepresentation(MediaType mediaType, T object)
	{
		super(mediaType);
		this.object = object;
		this.targetClass = (object == null) ? null : (Class<T>)object.getClass();
	}

	public XstreamRepresentation(Representation representation, Class<T> targetClass)
	{
		super(representation.getMediaType());
		this.representation = representation;
		this.targetClass = targetClass;
	}

	protected XStream createXstream(MediaType mediaType)
	{
		// This stub always builds XStream over a DomDriver, whatever the media type, unlike
		// Restlet's XstreamRepresentation, which picks a JSON driver for JSON media types.
		XStream xs = new XStream(new DomDriver());
		if (this.targetClass != null)
			xs.processAnnotations(this.targetClass);
		return xs;
	}

	public XStream getXstream() throws IOException
	{
		if (this.xstream == null)
			this.xstream = createXstream(getMediaType());
		return this.xstream;
	}

	public void setXstream(XStream xstream)
	{
		this.xstream = xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (this.object == null && this.representation != null && this.representation.isAvailable())
			this.object = (T)getXstream().fromXML(this.representation.getStream());
		return this.object;
	}

	@Override
	public void write(Writer writer) throws IOException
	{
		if (this.representation != null)
			this.representation.write(writer);
		else if (this.object != null)
			getXstream().toXML(this.object, writer);
	}
}
