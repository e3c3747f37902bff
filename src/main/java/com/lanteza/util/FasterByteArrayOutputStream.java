/*
 * Collects written bytes in a list of MINA ByteBuffer blocks instead of one growing array. Plain
 * writes copy into the current block and open a new one when it fills. Wrap-mode writes close the
 * current block and append the caller's array as its own entry. The chunked write splits a payload
 * at chunkSize boundaries and puts a one- to three-byte header before each piece after the first
 * boundary. The current block's end is tracked in currPos and copied into the buffer's position
 * before a block is switched or read, because every reader takes position as the end of data.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference {

	/**
	 * One entry of buffers: either a block the stream fills itself, or, when wrapped is true, a
	 * caller's array whose data lies from offset for length bytes; offset and length are read only
	 * for wrapped entries.
	 */
	class BufferHolder {
		boolean wrapped = false;
		ByteBuffer buffer;
		int offset = 0;
		int length = 0;
		
		public BufferHolder(ByteBuffer buffer) {
			this.buffer = buffer;
		}

		public BufferHolder(ByteBuffer buffer,boolean wrapped, int offset, int length) {
			this.buffer = buffer;
			this.wrapped = wrapped;
			this.offset = offset;
			this.length = length;
		}
	}
	
	/**
	 * Entries in write order; the block being filled, when there is one, is always the last entry,
	 * which releaseCurrentBuffer relies on.
	 */
	protected List<BufferHolder> buffers = new ArrayList<BufferHolder>();
	protected int blockSize = 16384;
	protected int firstBlockSize = 4000;
	/**
	 * Total bytes written across all entries, including chunk headers and wrapped arrays; size()
	 * and the readers size their output from it.
	 */
	protected int count = 0;
	protected ByteBuffer currBuffer = null;
	protected byte[] currBytes = null;
	/**
	 * Write index into currBuffer, kept apart from the buffer's own position and copied into it
	 * whenever the block is left or read.
	 */
	protected int currPos = 0;
	protected int currLimit = 0;
	
	private byte[] header = new byte[3];
	private List<ByteBuffer> pendingBuffers = null;
	private List<ByteBuffer> spareBuffers = null;
	
	private int protocol = 0x01;
	private WOWZSession wowzSession = null;

	public FasterByteArrayOutputStream() {
		this(32768);
	}
	
	public FasterByteArrayOutputStream(int size) {
		
	}
	
	private final ByteBuffer allocateBuffer(boolean first)
	{
		ByteBuffer buffer = ByteBuffer.allocate(first?firstBlockSize:blockSize,false);
		
		buffers.add(new BufferHolder(buffer));
		
		return buffer;
	}
	
	/**
	 * The old block's end is saved into its position before switching; currBytes stays null when
	 * array() throws, and writes then fall back to put().
	 */
	private final void newCurrentBuffer(boolean first)
	{
		if(currBuffer!=null)
			currBuffer.position(currPos);

		currBuffer = allocateBuffer(first);
		currBytes = null;
		
		try {
			currBytes = currBuffer.array();
		}
		catch (Exception e) { }
		
		currPos = 0;
		currLimit = currBuffer.limit();
	}

	/**
	 * A block that received no bytes is removed and released rather than left as an empty entry.
	 */
	private final void releaseCurrentBuffer()
	{
		if(currBuffer!=null)
		{
			if (currPos<=0)
			{
				BufferHolder bufferHolder =buffers.remove(buffers.size()-1);
				ByteBuffer buffer = bufferHolder.buffer;
				buffer.release();
			}
			else
				currBuffer.position(currPos);

			currBuffer = null;
			currBytes = null;
			currPos = 0;
			currLimit = 0;
		}
		

	}

	/**
	 * With wrap false this is a plain copy; with wrap true the current block is closed first so
	 * the wrapped array lands after bytes already written, and ByteBuffer.wrap references the
	 * array without copying, so later changes to it change the output.
	 */
	@Override
	synchronized public void write(byte[] b, int off, int len,boolean wrap) {
		
		if(!wrap)
		{
			write(b,off,len);
			return;
		}
		
		releaseCurrentBuffer();
		
		ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
		buffer.position(off+len);
		
		count+=len;

		buffers.add(new BufferHolder(buffer, wrap, off, len));
	}
		
	/**
	 * pos is how far into the chunk stream the payload starts; returns payload length plus header
	 * bytes. Example: chunkSize 128, pos 0, len 300 gives pieces of 128, 128 and 44, with a header
	 * before the second and third.
	 */
	@Override
	synchronized public int write(byte[] b, int off, int len, int pos, int firstByte, int chunkSize)
	{
		if (currBuffer==null)
			newCurrentBuffer(true);

		int headerLen = 0;
		byte prElem = 0;

		// Values from 64 up are stored minus 64 after a marker byte: 70 gives 0xC0 0x06, and 400
		// gives 336, so headerLen 3 and bytes 0xC1 0x50 0x01; below 64 a single byte 0xC0|value is
		// used, such as 0xC3 for 3.
		if (firstByte >= 64)
		{
			firstByte -= 64;

			headerLen = (firstByte > 255)?3:2;
			header[0] = (byte)(0xC0 + (headerLen - 2));
			header[1] = (byte)(0xFF & firstByte);

			if (headerLen == 3)
				header[2] = (byte)(0xFF & (firstByte>>8));
		}
		else
			prElem =(byte)(0xC0 | (0xFF & firstByte));

		// This local count shadows the field and feeds only the return value; the field is updated
		// by write() or by this.count++ below.
		int count=0,chunkOff=0,remaining=len,nb;

		// A do-while, so even len 0 runs once and can emit a header when pos is already a nonzero
		// multiple of chunkSize.
		do
		{
			int chunkRemain = chunkSize - (pos%chunkSize);
			if (chunkRemain == chunkSize && pos > 0)
			{
				if (headerLen > 0)
				{
					write(header, 0, headerLen);
					count += headerLen;
				}
				else
				{
					// The one-byte header is stored inline, so a full block has to be replaced
					// here directly.
					if (currLimit-currPos == 0)
						newCurrentBuffer(false);
					if (currBytes!=null)
						currBytes[currPos] = prElem;
					else
						currBuffer.put(prElem);
					this.count++;
					currPos++;
					count++;
				}
			}
			
			nb = chunkRemain>remaining?remaining:chunkRemain;
			
			write(b, off+chunkOff, nb);
			chunkOff+=nb;
			pos+=nb;
			remaining-=nb;
			count+=nb;
		}while(remaining!=0);		

		return count;
	}
	
	@Override
	synchronized public void write(byte[] b)
	{
		if (b!=null)
			write(b, 0, b.length);
	}
	
	/**
	 * A new block opens only while bytes remain, so an exactly filled block stays current and the
	 * next write starts with a zero-length copy before switching.
	 */
	@Override
	synchronized public void write(byte[] b, int off, int len) {

		if (currBuffer==null)
			newCurrentBuffer(true);

		int remaining=len,nb;
		int writeOff = 0;
		
		do
		{
			nb = currLimit-currPos;
			if (remaining<nb)
				nb = remaining;
			
			if (currBytes!=null)
				System.arraycopy(b, off+writeOff, currBytes, currPos, nb);
			else
				currBuffer.put(b, off+writeOff, nb);
				
			writeOff+=nb;
			remaining-=nb;
			count+=nb;
			currPos+=nb;
			if(remaining!=0)
				newCurrentBuffer(false);
		}while(remaining!=0);
	}
	
	@Override
	synchronized public void write(int b)
	{
		write(new byte[]{(byte)b}, 0, 1);
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void flush() throws IOException {
	}
	
	@Override
	synchronized public void reset() {
		buffers.clear();
		count = 0;
		currBuffer = null;
		currBytes = null;
		currPos = 0;
		currLimit = 0;
	}

	/**
	 * Non-wrapped blocks contribute bytes from 0 up to their position, which is why currPos is
	 * pushed into the current block first.
	 */
	@Override
	synchronized public byte[] toByteArray() {
		byte b[] = new byte[count];
		if (currBuffer!=null)
			currBuffer.position(currPos);

		int offset = 0;
		ByteBuffer buffer = null;
		BufferHolder bufferHolder = null;
		int remaining = count;
		
		for(int i=0;i<buffers.size();i++)
		{
			bufferHolder = buffers.get(i);
			buffer = bufferHolder.buffer;

			if(bufferHolder.wrapped)
			{
				System.arraycopy(buffer.array(), bufferHolder.offset, b, offset, bufferHolder.length);
				offset += bufferHolder.length;
			}
			else
			{
				System.arraycopy(buffer.array(), 0, b, offset, buffer.position());
				offset += buffer.position();
			}
		}
		
		return b;
	}
	
	@Override
	synchronized public ByteBuffer toByteBuffer() {
		ByteBuffer b = ByteBuffer.allocate(count);
		if (currBuffer!=null)
			currBuffer.position(currPos);

		ByteBuffer buffer;
		BufferHolder bufferHolder;
		for(int i=0;i<buffers.size();i++)
		{
			bufferHolder = buffers.get(i);
			buffer = bufferHolder.buffer;
			if(bufferHolder.wrapped)
				b.put(buffer.array(), bufferHolder.offset, bufferHolder.length);
			else
				b.put(buffer.array(), 0, buffer.position());				
		}
		// Flip leaves position 0 and the limit at the bytes written, ready for reading.
		b.flip();
		return b;
	}
	
	@Override
	public String toString() {
		return "";
	}

	@Override
	public String toString(String enc) throws UnsupportedEncodingException {
		return new String(toByteArray(), enc);
	}

	@Override
	synchronized public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Sets both the first and later block sizes; blocks already allocated keep theirs.
	 */
	@Override
	synchronized public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
		this.firstBlockSize = blockSize;
	}

	/**
	 * Returns the stored buffers themselves set up for reading: wrapped ones are bounded to their
	 * data, the others flipped in place. Afterwards non-wrapped blocks have position 0, so
	 * toByteArray, toByteBuffer and encrypt, which read up to position, see them as empty.
	 */
	@Override
	synchronized public List<ByteBuffer> getBuffers() {
		if (currBuffer!=null)
			currBuffer.position(currPos);
		
		List<ByteBuffer> bufferList = new ArrayList<ByteBuffer>();
		ByteBuffer o;
		for(BufferHolder e : buffers)
		{
			if(e.wrapped)
			{
				e.buffer.position(e.offset);
				e.buffer.limit(e.offset+e.length);
			}
			else
				e.buffer.flip();
				
			o = e.buffer;
			
			bufferList.add(o);
		}
		
		return bufferList;
	}

	/**
	 * Wrapped arrays are encrypted into a new owned block that replaces the entry, leaving the
	 * caller's array unchanged; other blocks are encrypted in place up to their position.
	 * skipFirst leaves byte 0 of the first entry unencrypted, and only when that entry is not
	 * wrapped, because it is cleared after the first iteration.
	 */
	@Override
	public void encrypt(IRTMPEncrypt encrypt,boolean skipFirst)
	{
		
		if (currBuffer!=null)
			currBuffer.position(currPos);
		
		ByteBuffer o;
		int l,bPos;
		BufferHolder bufferHolder = null;
		
		for(int i=0;i<buffers.size();i++)
		{
			bufferHolder = buffers.get(i);
			o = bufferHolder.buffer;

			if(bufferHolder.wrapped)
			{
				ByteBuffer newBuffer = ByteBuffer.allocate(bufferHolder.length,false);
				encrypt.encrypt(o.array(), bufferHolder.offset, newBuffer.array(), 0, bufferHolder.length);
				newBuffer.position(bufferHolder.length);
				bufferHolder.buffer = newBuffer;
				bufferHolder.wrapped = false;
			}
			else
			{
				bPos = 0;
				
				if (skipFirst)
					bPos = 1;
				
				if ((l=o.position()-bPos) > 0)
					encrypt.encrypt(o.array(), bPos, l);
			}
			
			skipFirst = false;
		}
	}

	@Override
	public int getProtocol() {
		return protocol;
	}

	@Override
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@Override
	public WOWZSession getWowzSession() {
		return wowzSession;
	}

	@Override
	public void setWowzSession(WOWZSession wowzSession) {
		this.wowzSession = wowzSession;
	}

}
