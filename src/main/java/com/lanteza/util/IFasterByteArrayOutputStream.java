/*
 * Abstract base for block based output streams that carry a protocol number and a WOWZSession for
 * their connection, besides the bytes written. The static helpers let code holding any
 * OutputStream read or set those values. A subclass instance gets the call passed on; any other
 * stream reads as DEFAULT_PROTOCOL and a null session, and the setters silently do nothing to it.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Block based byte output stream that also carries the wire protocol of its connection.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/** protocol assumed for plain output streams (same default as FasterByteArrayOutputStream) */
	public static final int DEFAULT_PROTOCOL = 0x01;

	/**
	 * Returns an int, unlike OutputStream.write; what it returns and how pos, firstByte and
	 * chunkSize are used is set by each subclass.
	 */
	public abstract int write(byte[] b, int off, int len, int pos, int firstByte, int chunkSize);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract String toString(String enc) throws UnsupportedEncodingException;

	public abstract int getBlockSize();

	public abstract void setBlockSize(int blockSize);

	public abstract List<ByteBuffer> getBuffers();

	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirst);

	public abstract int getProtocol();

	public abstract void setProtocol(int protocol);

	public abstract WOWZSession getWowzSession();

	public abstract void setWowzSession(WOWZSession wowzSession);

	public static int getProtocol(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).getProtocol();
		// Plain streams have no protocol field, so the constant is reported instead.
		return DEFAULT_PROTOCOL;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)out).getWowzSession();
		return null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWowzSession(wowzSession);
	}
}
