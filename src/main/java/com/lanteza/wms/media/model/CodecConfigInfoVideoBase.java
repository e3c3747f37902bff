/*
 * Supplies a default NAL unit length of 0; subclasses implement the other getters.
 */
package com.lanteza.wms.media.model;

public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	@Override
	public int getNALUnitLen()
	{
		return 0;
	}

}
