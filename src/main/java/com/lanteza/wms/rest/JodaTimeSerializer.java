/*
 * Jackson serializer that writes a Joda DateTime as a JSON string formatted with a single fixed
 * pattern.
 */
package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime> {

	/**
	 * Joda formatters are immutable and thread-safe, so this one static instance serves concurrent
	 * serializations.
	 */
	private static DateTimeFormatter formatter = DateTimeFormat.forPattern((Utils.lastIndexOf("", 115 - 78))); 
	
	@Override
	public void serialize(DateTime dateTime, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		jgen.writeObject(formatter.print(dateTime));
	}

	
}
