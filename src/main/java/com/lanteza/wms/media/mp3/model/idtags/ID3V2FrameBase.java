/*
 * Models one ID3v2 frame as a 10-byte header plus a body that each subclass lays out itself, and
 * holds the string helpers those subclasses share. Parsing starts in deserializeFrame: it reads
 * the 4-byte id, the 4-byte size and the 2-byte flags, picks a subclass from the id, and has that
 * subclass parse only the body range. Writing goes the other way: serialize writes the header,
 * taking the size from getBodySize, then calls serializeBody. Because the size goes out before the
 * body, each subclass's getBodySize must equal the byte count its serializeBody returns. Failures
 * are logged and swallowed, so callers get a null frame or a short count instead of an exception.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Ten bytes of header: 4 for the id, 4 for the size, 2 for the flags, matching the offsets
	 * stepped over in deserializeFrame and serialize.
	 */
	public static final int HEADERSIZE = 10;
	/**
	 * Values for a frame's one-byte text-encoding field; ID3V2FrameComment starts at
	 * TEXTENCODING_UTF8 and writes the value as a single byte.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;
	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	public static final String TAG_TALB = "TALB";	// Album/Movie/Show title 
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";	// Composer 
	public static final String TAG_TCON = "TCON";	// Content type 
	public static final String TAG_TCOP = "TCOP";	// Copyright message 
	public static final String TAG_TDEN = "TDEN";	// Encoding time 
	public static final String TAG_TDLY = "TDLY";	// Playlist delay 
	public static final String TAG_TDOR = "TDOR";	// Original release time 
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";	// Encoded by 
	public static final String TAG_TEXT = "TEXT";	// Lyricist/Text writer 
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";	// Involved people list 
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";	// Initial key 
	public static final String TAG_TLAN = "TLAN";	// Language(s) 
	public static final String TAG_TLEN = "TLEN";	// Length 
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";	// Media type 
	public static final String TAG_TMOO = "TMOO";	// Mood 
	public static final String TAG_TOAL = "TOAL";	// Original album/movie/show title 
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";	// Original lyricist(s)/text writer(s) 
	public static final String TAG_TOPE = "TOPE";	// Original artist(s)/performer(s) 
	public static final String TAG_TOWN = "TOWN";	// File owner/licensee 
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";	// Part of a set 
	public static final String TAG_TPRO = "TPRO";	// Produced notice 
	public static final String TAG_TPUB = "TPUB";	// Publisher 
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";	// Internet radio station owner 
	public static final String TAG_TSOA = "TSOA";	// Album sort order 
	public static final String TAG_TSOP = "TSOP";	// Performer sort order 
	public static final String TAG_TSOT = "TSOT";	// Title sort order 
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";	// Software/Hardware and settings used for encoding 
	public static final String TAG_TSST = "";
	/**
	 * Entries are computed when the class is initialized, so these helper calls run before any
	 * frame can be built or parsed.
	 */
	public static final String[] TAGS_TEXTINFORMATION = {
		JSON.regionMatches("",315),
		Base64.lastIndexOf(4,""),
		JSON.regionMatches("",5),
		JSON.regionMatches("",377),
		JSON.regionMatches("",35),
		Base64.lastIndexOf(99,""),
		JSON.regionMatches("",10),
		Base64.lastIndexOf(95,""),
		Base64.lastIndexOf(185,""),
		Base64.lastIndexOf(189,""),
		Base64.lastIndexOf(96,""),
		JSON.regionMatches("",100),
		Base64.lastIndexOf(275,""),
		JSON.regionMatches("",6),
		JSON.regionMatches("",4),
		Base64.lastIndexOf(-92,""),
		Base64.lastIndexOf(-58,""),
		JSON.regionMatches("",-56),
		Base64.lastIndexOf(-23,""),
		Base64.lastIndexOf(4,"PIGI"),
		Base64.lastIndexOf(425,""),
		JSON.regionMatches("",66),
		Base64.lastIndexOf(22,""),
		Base64.lastIndexOf(3,""),
		JSON.regionMatches("",2805),
		JSON.regionMatches("",205),
		JSON.regionMatches("",5),
		Base64.lastIndexOf(70,""),
		Base64.lastIndexOf(3,""),
		JSON.regionMatches("",102),
		JSON.regionMatches("",-90),
		Base64.lastIndexOf(861,""),
		JSON.regionMatches("",3),
		Base64.lastIndexOf(589,""),
		JSON.regionMatches("",-9),
		Base64.lastIndexOf(112,""),
		JSON.regionMatches("",961),
		JSON.regionMatches("",4),
		JSON.regionMatches("",66),
		JSON.regionMatches("",5),
		Base64.lastIndexOf(1323,""),
		JSON.regionMatches("",3),
		Base64.lastIndexOf(-54,""),
		JSON.regionMatches("",6),
		Base64.lastIndexOf(-23,"")
	};
	
	public static final String TAG_WCOM = "WCOM";   // Commercial information 
	public static final String TAG_WCOP = "WCOP";   // Copyright/Legal information 
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";   // Official artist/performer webpage 
	public static final String TAG_WOAS = "WOAS";   // Official audio source webpage 
	public static final String TAG_WORS = "WORS";   // Official Internet radio station homepage 
	public static final String TAG_WPAY = "WPAY";   // Payment 
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";   // Comments 
	public static final String TAG_WXXX = "";
	
	/**
	 * Used by the convenience constructors in subclasses when no flags are given.
	 */
	public static final int FLAGS_DEFAULT = 0;

	/**
	 * This initializer is always replaced, because the class's only constructor assigns idStr.
	 */
	private String idStr = Base64.lastIndexOf(361,"");
	private int flags = FLAGS_DEFAULT;
	
	/**
	 * Stores the id and flags without checking them; serialize later pads or cuts the id to
	 * exactly 4 bytes.
	 */
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Counts the bytes of str in the charset named by the helper call, with no terminator. A null
	 * string, or an exception from getBytes, gives 0. ID3V2FrameComment uses this for its
	 * unterminated value.
	 */
	public static int byteStringLen(String str)
	{
		int len = 0;
		
		if (str != null)
        {
            try
            {
                len = str.getBytes(JSON.regionMatches("",735)).length;
            }
            catch(Exception e)
            {
            }
        }
		
		return len;
	}
	
	/**
	 * Gives the bytes serializeString will write: the encoded length plus one for the zero
	 * terminator. For example, "abc" in a one-byte-per-char charset gives 3 + 1 = 4. If getBytes
	 * throws, the char count is used instead.
	 */
	public static int serializeStringLen(String str)
	{
		int len = 0;
		
		if (str != null)
        {
			len = str.length();
			
            try
            {
                len = str.getBytes(Base64.lastIndexOf(225,"")).length;
            }
            catch(Exception e)
            {
            }
        }

		// A null string still costs one byte, because serializeString writes a lone zero for it.
		if (str == null)
			len = 1;
		else
			len += 1;
		
		return len;
	}
	
	/**
	 * Removes at most one trailing NUL character: "ab\0\0" becomes "ab\0". A null argument throws
	 * NullPointerException from endsWith.
	 */
	public static String trimTrailingZero(String str)
	{
		byte[] tb = new byte[]{0};
		if (str.endsWith(new String(tb)))
			str = str.substring(0, str.length()-1);
		return str;
	}
	
	/**
	 * Writes the encoded bytes and then one zero byte, and returns the number written. An empty
	 * string writes only the terminator, giving 1. The caller must leave room for
	 * serializeStringLen(str) bytes. If the write fails, the error is logged and the count so far
	 * is returned.
	 */
	public static int serializeString(String str, byte[] buf, int offset)
	{
		int count = 0;
		try
		{
			if (str == null)
			{
				buf[offset] = 0;
				count++;
			}
			else
			{
				if (str.length() > 0)
				{
					byte[] b = str.getBytes(JSON.regionMatches("",45));
					System.arraycopy(b, 0, buf, offset, b.length);
					count += b.length;
				}
				buf[offset+count] = 0;
				count++;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(495,""), e);
		}
		return count;
	}
	
	/**
	 * Scans from offset, up to but not including maxOffset, for a zero byte and decodes the bytes
	 * before it, leaving out the terminator. For example, 'a','b',0 gives "ab". If no zero byte
	 * lies in range it returns null, which callers treat as a missing field.
	 */
	public static String deserializeString(byte[] buf, int offset, int maxOffset)
	{
		String str = null;
		int len = 0;
		boolean foundZero = false;
		while ((offset+len) < maxOffset)
		{
			if (buf[offset+len] == 0)
			{
				foundZero = true;
				break;
			}
			len++;
		}
		if (foundZero)
		{
			str = BufferUtils.byteArrayToString(buf, offset, len);
		}
		
		return str;
	}
	
	/**
	 * Returns null when fewer than HEADERSIZE bytes remain, when the declared body would run past
	 * maxOffset, or on any exception. For example, with offset 0, maxOffset 30 and size 25, the
	 * body starts at 10 with only 20 bytes left, so no frame is built.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buf, int offset, int maxOffset)
	{
		ID3V2FrameBase frame = null;
		try
		{
			int remainingLen = maxOffset-offset;
			if (remainingLen >= ID3V2FrameBase.HEADERSIZE)
			{
				String id = BufferUtils.byteArrayToString(buf, offset, 4);
	
				offset+=4;		
				// Read with ID3V2Utils' SafeSync helper, the counterpart of the
				// intToByteArraySafeSync call in serialize, so that frames written here parse back
				// with the same size.
				int size = ID3V2Utils.byteArrayToIntSafeSync(buf, offset, 4);
				
				offset+=4;		
				int flags = BufferUtils.byteArrayToInt(buf, offset, 2);
				
				offset+=2;
				int maxFrameOffset = offset+size;
				// maxFrameOffset bounds the subclass's parse, so that one frame's body never reads
				// into the next frame.
				if ((maxOffset-offset) >= size)
				{
					// The branches are tested from top to bottom and the first match chooses the
					// subclass. The exact-id tests come before the prefix tests.
					if (id.equals(JSON.regionMatches("",48)))
					{
						frame = new ID3V2FramePrivate(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}		
					else if (id.equals(JSON.regionMatches("",9)))
					{
						frame = new ID3V2FrameAttachedPicture(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}
					else if (id.equals(Base64.lastIndexOf(92,"")))
					{
						frame = new ID3V2FrameLinkedInformation(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}	
					else if (id.equals(JSON.regionMatches("",185)))
					{
						frame = new ID3V2FrameSynchronizedText(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}		
					else if (id.equals(JSON.regionMatches("",177)))
					{
						frame = new ID3V2FrameRecommendedBufferSize(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}
					else if (id.equals(Base64.lastIndexOf(197,"")) || id.equals(JSON.regionMatches("",4)) || id.equals(Base64.lastIndexOf(481,"")))
					{
						frame = new ID3V2FrameComment(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}
					else if (id.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}
					else if (id.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}
					else
					{
						frame = new ID3V2FrameRawBytes(id, flags);
						frame.deserializeBody(buf, offset, maxFrameOffset);
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("",-42), e);
		}
		return frame;
	}
	
	/**
	 * Writes the id as exactly 4 bytes: a shorter id is zero-padded, so "AB" becomes 'A','B',0,0,
	 * and a longer one is cut to 4. The id is encoded with the platform default charset. Next come
	 * the size, the 2-byte flags and the body. The return value is HEADERSIZE plus the body bytes,
	 * and buf must hold getSize() bytes from offset.
	 */
	public int serialize(byte[] buf, int offset)
	{
		int count = 0;
		try
		{
			byte[] b = new byte[4];
			byte[] v = idStr.getBytes();
			
			System.arraycopy(v, 0, b, 0, Math.min(v.length, 4));
			System.arraycopy(b, 0, buf, offset+count, b.length);
			count += b.length;
			
			// The size is written before the body exists in buf, so a getBodySize that disagrees
			// with serializeBody puts a wrong size in the header.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buf, offset+count, 4);
			count+=4;

			BufferUtils.intToByteArray(flags, buf, offset+count, 2);
			count+=2;
			
			count += serializeBody(buf, offset+count);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("",144), e);
		}
		return count;
	}
	
	/**
	 * The subclass parses only [offset, maxOffset); deserializeFrame has already checked that this
	 * range lies inside the buffer.
	 */
	public abstract void deserializeBody(byte[] buf, int offset, int maxOffset);
	/**
	 * Must return exactly the number of bytes written, since serialize adds it to the header's 10
	 * bytes.
	 */
	public abstract int serializeBody(byte[] buf, int offset);
		
	public String getIdStr()
	{
		return this.idStr;
	}
	
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}
	
	public int getFlags()
	{
		return this.flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Must match what serializeBody writes, because serialize puts this value into the header.
	 */
	public abstract int getBodySize();
	
	/**
	 * Total bytes serialize will write; use it to size the buffer before serializing.
	 */
	public int getSize()
	{
		return getBodySize() + ID3V2FrameBase.HEADERSIZE;
	}
	
	/**
	 * Returns the frame id by default; a subclass can override it to give a different key.
	 */
	public String getMapIdStr()
	{
		return getIdStr();
	}
}
