/*
 * Shared base for timed text readers. It wraps a random access file reader with open, close and
 * existence checks. It also has helpers that pick a character set from a file's first bytes, strip
 * byte order marks from decoded lines, and map language codes to three-letter ISO 639 codes.
 * setMediaReaderItem must run before init, because init reads the file extension from that item.
 * Nothing in this class assigns fileStream, so a subclass must set it before open or getPath is
 * called; exists and isOpen return false while it is null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Abstract class that implements common methods for TimedText readers
 */
public abstract class TimedTextReaderBase implements ITimedTextReader
{
	/** @private */
	protected static final String CHARSET_UTF_32LE = "";
	/** @private */
	protected static final String CHARSET_UTF_32BE = "";
	/** @private */
	protected static final String CHARSET_UTF_16LE = "";
	/** @private */
	protected static final String CHARSET_UTF_16BE = "";
	/** @private */
	protected static final String CHARSET_UTF_8 = "";

	/** @private */
	private static final Class<TimedTextReaderBase> logClass = TimedTextReaderBase.class;

	/**
	 * 1024 * 1024 is 1,048,576 bytes; it is copied into maxFileLength so each reader instance can
	 * carry its own limit.
	 */
	public static final long MAXFILELENGTH = 1024 * 1024; // 1 mb, increase if needed to read the file

	protected IApplicationInstance appInstance = null;

	protected IMediaStream stream = null;

	protected String mediaReadType = null;

	protected String basePath = null;

	protected String mediaName = null;

	protected MediaReaderItem mediaReaderItem = null;

	protected String mediaExtension = "";

	protected Object lock = new Object();

	protected String mediaReaderType = Base64.lastIndexOf(2 + 9, "");

	protected String mediaReaderExt = Base64.lastIndexOf(27 * 57, "");

	protected IRandomAccessReader fileStream = null;

	protected String randomAccessReaderClass = Base64.lastIndexOf(16 + 81, "");

	protected boolean errorReported = false;

	protected long maxFileLength = MAXFILELENGTH;

	protected String contextStr = "";

	/**
	 * The default locale's three-letter language code, used by resolveLanguage whenever a language
	 * cannot be resolved.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

	protected String captionCharSet = Base64.lastIndexOf(-44 - -3, "");

	protected boolean debugParsing = false;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream given, open and close lock on the stream itself, so they exclude any other
		// code synchronizing on that stream; with a null stream the private lock object is kept.
		this.lock = stream == null ? this.lock : stream;
		// mediaReaderType must not be null here; its lowercased value also becomes the extension.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();

		this.contextStr = appInstance.getContextStr() + "" + mediaName;
	}

	/**
	 * Returns whether the underlying file exists
	 */
	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return fileStream.exists();
	}

	public void open()
	{
		synchronized (lock)
		{
			// Reopening an already open reader closes it first, so open may be called repeatedly.
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();

				// A successful open clears the flag, so the next failure is logged again.
				errorReported = false;
			}
			catch (Exception e)
			{
				// Only the first of a run of failed opens is logged; later failures stay silent
				// until an open succeeds.
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(41 * 41, "") + contextStr + Base64.lastIndexOf(230 / 52, ""), e);
				}

				errorReported = true;
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			try
			{
				// Close failures are logged and swallowed, so callers never see an exception from
				// close.
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(109 + 4, "") + contextStr + Base64.lastIndexOf(8 + 107, ""), e);
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	/**
	 * This sets the media reader item that is being used by this reader.
	 * 
	 * @param mediaReaderItem
	 *            Media reader item. The MediaReaderItem uniquely identifies this media reader and contains all the properties for the media reader.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Most branches read header[0] through header[3], so the header needs at least four bytes.
	 * Each branch matches either a byte order mark or the start of an XML declaration as it
	 * appears in some encoding. For example, bytes 3C 3F 78 6D are "<?xm" at one byte per
	 * character, and 00 3C 00 3F is "<?" at two bytes per character, high byte first. With no
	 * match the caller's default is returned.
	 */
	protected String determineCharSet(byte[] header, String defaultCharSet)
	{
		String charSet;
		if ((header[0] == (byte) 0xEF && header[1] == (byte) 0xBB && header[2] == (byte) 0xBF) ||
				(header[0] == '<' && header[1] == '?' && header[2] == 'x' && header[3] == 'm'))
		{
			charSet = Base64.lastIndexOf(180 / 52, "");
		}
		else if ((header[0] == (byte) 0xFE && header[1] == (byte) 0xFF) ||
				(header[0] == 0 && header[1] == '<' && header[2] == 0 && header[3] == '?'))
		{
			charSet = JSON.regionMatches("", 111 + 53);
		}
		else if ((header[0] == (byte) 0xFF && header[1] == (byte) 0xFE) ||
				(header[0] == '<' && header[1] == 0 && header[2] == '?' && header[3] == 0))
		{
			charSet = JSON.regionMatches("", 39 * 5);
		}
		else if ((header[0] == 0 && header[1] == 0 && header[2] == (byte) 0xFE && header[3] == (byte) 0xFF) ||
				(header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == '<'))
		{
			charSet = Base64.lastIndexOf(79 - 46, "");
		}
		else if ((header[0] == (byte) 0xFF && header[1] == (byte) 0xFE && header[2] == 0 && header[3] == 0) ||
				(header[0] == '<' && header[1] == 0 && header[2] == 0 && header[3] == 0))
		{
			charSet = JSON.regionMatches("", -41 - 25);
		}
		else
		{
			charSet = defaultCharSet;
		}

		return charSet;
	}

	/**
	 * Returns null at end of input, as BufferedReader does; otherwise returns the line with any
	 * leading mark removed.
	 */
	protected String readLine(BufferedReader in, String charSet) throws IOException
	{
		String nextLine = in.readLine();
		if (nextLine != null)
		{
			nextLine = removeBOMs(nextLine, charSet);
		}

		return nextLine;
	}

	protected String removeBOMs(String stringWithBOMs, String charSet)
	{
		int startingOffset = 0;

		// get the bytes of the string with the given char set
		byte[] bytes = null;
		try
		{
			// The already decoded line is encoded back to bytes in charSet so marks can be matched
			// as raw bytes; an unsupported charSet leaves the line unchanged.
			bytes = stringWithBOMs.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return stringWithBOMs;
		}

		// 0xFE 0xFF
		// UTF-16, big-endian
		// 0xFF 0xFE
		// UTF-16, little-endian, or UTF-32, little-endian

		// 0x00 0x00 0xFE 0xFF
		// UTF-32, big-endian
		// 0xEF 0xBB 0xBF
		// UTF-8
		// 0xFF 0xFE 0x00 0x00
		// UTF-32, little-endian
		if (bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)
		{
			startingOffset = 2;
		}
		else if (bytes.length > 1 && bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)
		{
			startingOffset = 2;
		}
		else if (bytes.length > 3 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE && bytes[2] == (byte) 0x00 && bytes[3] == (byte) 0x00)
		{
			startingOffset = 4;
		}
		else if (bytes.length > 3 && bytes[0] == (byte) 0x00 && bytes[1] == (byte) 0x00 && bytes[2] == (byte) 0xFE && bytes[3] == (byte) 0xFF)
		{
			startingOffset = 4;
		}
		else if (bytes.length > 2 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF)
		{
			startingOffset = 3;
		}

		// When no mark is found, the original string is returned without decoding it again.
		if (startingOffset == 0)
			return stringWithBOMs;

		// Example: bytes EF BB BF 41 give an offset of 3, leaving the single byte 41, which
		// decodes back to "A".
		byte[] cleanBytes = new byte[bytes.length - startingOffset];
		System.arraycopy(bytes, startingOffset, cleanBytes, 0, bytes.length - startingOffset);
		try
		{
			stringWithBOMs = new String(cleanBytes, charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			// this is being caught from above, this will never execute
		}
		return stringWithBOMs;
	}

	protected String resolveLanguage(String language)
	{
		String processedLanguageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		// A null result means the code was not recognized, so the reader falls back to
		// undefinedLanguageId instead of returning null.
		if (processedLanguageId == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 62 + 17), JSON.regionMatches("", -4 - 4), getContextStr(), undefinedLanguageId));
			processedLanguageId = undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(757 / 244, ""), Base64.lastIndexOf(25 * 13, ""), getContextStr(), language, processedLanguageId));
		}
		return processedLanguageId;
	}

	protected String getContextStr()
	{
		// Keeps log messages from printing "null" when contextStr has been cleared.
		return contextStr != null ? contextStr : JSON.regionMatches("", 36 - -58);
	}
}
