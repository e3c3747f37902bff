/*
 * Typed encryption record that serializes either to a new array or into a given array at an
 * offset.
 */
package com.lanteza.wms.dvr;


public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] b,int offset);
}
