/*
 * Represents a destination's data track, which keeps only its owning destination and prints as
 * fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination dest)
	{
		this.destination = dest;
	}
	
	public String toString()
	{
		return Base64.lastIndexOf(3 * 55, "");
	}
}
