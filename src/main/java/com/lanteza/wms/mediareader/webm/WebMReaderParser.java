/*
 * Reads WebM track metadata from a buffer and reports it to the listener in the context.
 * parseTracks walks elements within a size limit, descends into Tracks elements and hands each
 * TrackEntry to parseTrackEntry. parseTrackEntry collects the entry's fields and calls parseVideo
 * or parseAudio for nested Video and Audio elements before it reports the track. At every level
 * the code reads an ID and size, clamps the element end to its parent's end and then jumps there,
 * so unknown elements are skipped.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/**
 * Parses the WebM (Matroska) track elements.
 */
public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654ae6bL;
	public static final long ID_TRACKENTRY = 0xaeL;
	public static final long ID_TRACKNUMBER = 0xd7L;
	public static final long ID_TRACKUID = 0x73c5L;
	public static final long ID_DEFAULTDURATION = 0x23e383L;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECPRIVATE = 0x63a2L;
	public static final long ID_CODECNAME = 0x258688L;
	public static final long ID_VIDEO = 0xe0L;
	public static final long ID_PIXELWIDTH = 0xb0L;
	public static final long ID_PIXELHEIGHT = 0xbaL;
	public static final long ID_FLAGINTERLACED = 0x9aL;
	public static final long ID_FRAMERATE = 0x2383e3L;
	public static final long ID_COLOURSPACE = 0x2eb524L;
	public static final long ID_AUDIO = 0xe1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xb5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78b5L;
	public static final long ID_CHANNELS = 0x9fL;
	public static final long ID_BITDEPTH = 0x6264L;

	/**
	 * Parses Tracks or TrackEntry elements found in the next size bytes.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int size)
	{
		// The limit is the smaller of the buffer end and size bytes from the current position.
		int end = Math.min(buffer.getEnd(), buffer.getPosition() + size);
		while (buffer.getPosition() < end)
		{
			long id = buffer.readID();
			long elementSize = buffer.readSize();
			// A negative size runs the element to the parent end; any other size is clamped to it.
			int elementEnd = elementSize < 0 ? end : (int)Math.min(end, buffer.getPosition() + elementSize);
			if (id == ID_TRACKS)
				parseTracks(buffer, context, elementEnd - buffer.getPosition());
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(buffer, context, elementEnd);
			// Jumping to the element end skips unknown elements and any bytes a child left unread.
			buffer.setPosition(elementEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int end)
	{
		WebMReaderParserNotifyBase listener = context.getParserListener();
		long trackNumber = 0;
		long trackUID = 0;
		long frameDuration = 0;
		byte[] codecPrivate = null;
		String codecName = null;
		String codecId = null;
		while (buffer.getPosition() < end)
		{
			long id = buffer.readID();
			long elementSize = buffer.readSize();
			int elementEnd = elementSize < 0 ? end : (int)Math.min(end, buffer.getPosition() + elementSize);
			int len = elementEnd - buffer.getPosition();
			// The Video element is reported with the track number and UID read so far, so only
			// values that come before Video in the entry reach onTrackVideo. The UID read is
			// capped at 8 bytes.
			if (id == ID_TRACKNUMBER)
				trackNumber = buffer.readUnsigned(len);
			else if (id == ID_TRACKUID)
				trackUID = buffer.readUnsigned(Math.min(len, 8));
			else if (id == ID_DEFAULTDURATION)
				frameDuration = buffer.readUnsigned(len);
			else if (id == ID_CODECID)
				codecId = buffer.readString(len);
			else if (id == ID_CODECNAME)
				codecName = buffer.readString(len);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = buffer.readBytes(len);
			else if (id == ID_VIDEO)
				parseVideo(buffer, listener, trackNumber, trackUID, elementEnd);
			else if (id == ID_AUDIO)
				parseAudio(buffer, listener, elementEnd);
			buffer.setPosition(elementEnd);
		}
		// The track is reported after all its children, so onTrackVideo and onTrackAudio for an
		// entry come before its onTrack.
		if (listener != null)
			listener.onTrack(trackNumber, trackUID, codecPrivate, frameDuration, codecName, codecId, codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer buffer, WebMReaderParserNotifyBase listener, long trackNumber, long trackUID, int end)
	{
		long pixelWidth = 0;
		long pixelHeight = 0;
		long[] colourSpace = null;
		double frameRate = 0.0;
		boolean interlaced = false;
		while (buffer.getPosition() < end)
		{
			long id = buffer.readID();
			long elementSize = buffer.readSize();
			int elementEnd = elementSize < 0 ? end : (int)Math.min(end, buffer.getPosition() + elementSize);
			int len = elementEnd - buffer.getPosition();
			if (id == ID_PIXELWIDTH)
				pixelWidth = buffer.readUnsigned(len);
			else if (id == ID_PIXELHEIGHT)
				pixelHeight = buffer.readUnsigned(len);
			else if (id == ID_FLAGINTERLACED)
				interlaced = buffer.readUnsigned(len) == 1;
			else if (id == ID_FRAMERATE)
				frameRate = buffer.readFloat(len);
			else if (id == ID_COLOURSPACE)
			{
				// Each byte of the colour space element becomes one array entry.
				colourSpace = new long[len];
				for (int i = 0; i < len; i++)
					colourSpace[i] = buffer.readByte();
			}
			buffer.setPosition(elementEnd);
		}
		// A Video element with no known children still reports zero sizes and a null colour space.
		if (listener != null)
			listener.onTrackVideo(trackNumber, trackUID, pixelWidth, pixelHeight, colourSpace, frameRate, interlaced);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer buffer, WebMReaderParserNotifyBase listener, int end)
	{
		// Defaults used when the element leaves them out: 8000.0 Hz, one channel and bit depth 0.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0.0;
		long channels = 1;
		long bitDepth = 0;
		while (buffer.getPosition() < end)
		{
			long id = buffer.readID();
			long elementSize = buffer.readSize();
			int elementEnd = elementSize < 0 ? end : (int)Math.min(end, buffer.getPosition() + elementSize);
			int len = elementEnd - buffer.getPosition();
			if (id == ID_SAMPLINGFREQUENCY)
				samplingFrequency = buffer.readFloat(len);
			else if (id == ID_OUTPUTSAMPLINGFREQUENCY)
				outputSamplingFrequency = buffer.readFloat(len);
			else if (id == ID_CHANNELS)
				channels = buffer.readUnsigned(len);
			else if (id == ID_BITDEPTH)
				bitDepth = buffer.readUnsigned(len);
			buffer.setPosition(elementEnd);
		}
		// A missing or non-positive output sampling frequency falls back to the sampling
		// frequency.
		if (outputSamplingFrequency <= 0.0)
			outputSamplingFrequency = samplingFrequency;
		if (listener != null)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
	}
}
