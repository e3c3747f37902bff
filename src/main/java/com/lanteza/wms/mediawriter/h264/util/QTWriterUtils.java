/*
 * Writes MP4-style atom trees into a RandomAccessFile and reopens an existing file for appending.
 * Each atom starts with startAtom, which reserves an 8-byte header, and ends with stopAtom, which
 * seeks back to fill in size and type. Container atoms keep their start on the context's stack
 * through pushStartLoc and popStartLoc, so their start and stop calls must nest. loadForAppend
 * copies the old movie atom into a temp file and runs the PARSETEMP_OPEN pass over it;
 * flushForAppend later runs PARSETEMP_CLOSE for each track, and the write methods emit the old
 * table blocks together with the new ones.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * MP4 producer helper functions<br>
 */
public class QTWriterUtils {

	/**
	 * Pass selector for the open pass, run from loadForAppend through loadForAppendParseMOOV. It
	 * reads the movie and media headers, the handler type, width and height, and the tables held
	 * by the track's STTS, STSC and sample description configs.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Pass selector for the close pass, run for each loaded track from flushForAppend. It
	 * registers the old tables held by the track's STSS, STSZ, CTTS and STCO objects.
	 */
	public static final int PARSETEMP_CLOSE = 1;

	/**
	 * Slice size in bytes (48 KiB) for the loop in loadForAppend that copies the old movie atom
	 * into the temp file.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 48 * 1024;

	/**
	 * Closes an atom opened by startAtom. startLoc must be the position just after that atom's
	 * 8-byte placeholder, and the file pointer must sit at the end of its payload. The header is
	 * written in place and the pointer is returned to the payload end, so writing simply continues
	 * after the atom. Errors are logged, not thrown, and may leave the pointer anywhere.
	 */
	public static void stopAtom(RandomAccessFile outFile, QTWriterContext context, String type, long startLoc)
	{
		try
		{
			// Payload size only; the header is added below. Example: placeholder at 92, startLoc
			// 100 and pointer 150 give length 50.
			long length = outFile.getFilePointer() - startLoc;
			// Shared scratch array taken from the context; up to 16 header bytes are built in it
			// before each write.
			byte[] b = context.getWorkBuffer();
			// A 32-bit size field holds at most 4294967295, so a payload plus its 8-byte header
			// beyond that needs the 16-byte header form with a 64-bit size.
			if (length + 8 > 4294967295L)
			{
				// large atom: the 16 byte header takes over the preceding 8 byte atom
				outFile.seek(outFile.getFilePointer() - length - 16 + 4);
				// The seek above landed 12 bytes before startLoc, on the type field of the 8-byte
				// atom that directly precedes this atom's placeholder. Its 4 bytes are read to
				// check whether that atom may be overwritten.
				byte[] byteType = new byte[4];
				outFile.read(byteType, 0, 4);
				// Fallback value, replaced when decoding the four bytes with the charset below
				// succeeds; a decoding failure is ignored.
				String strType = JSON.regionMatches("", 192 / 36);
				try
				{
					strType = new String(byteType, Base64.lastIndexOf(419 / 66, ""));
				}
				catch (Exception e)
				{
				}
				// After the 4-byte read the pointer is at startLoc - 8; stepping back 8 more puts
				// it at startLoc - 16, where the 16-byte header will start.
				outFile.seek(outFile.getFilePointer() - 8);
				// Only a preceding atom whose type matches one of the two accepted strings is
				// consumed. Otherwise nothing is rewritten, the placeholder keeps its zero size
				// and a warning is logged.
				if (!strType.equals(Base64.lastIndexOf(25 - 21, ""))
						&& !strType.equals(JSON.regionMatches("", 27 * 49)))
				{
					// Restores the pointer to the payload end: startLoc - 16 + 16 + length.
					outFile.seek(outFile.getFilePointer() + length + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
							Base64.lastIndexOf(57 - 51, "")
									+ context.getOutPath()
									+ JSON.regionMatches("", 255 / 61) + strType);
					return;
				}

				// A size field of 1 means the real size follows as a 64-bit value in bytes 8 to
				// 15.
				BufferUtils.intToByteArray(1, b, 0, 4);
				System.arraycopy(type.getBytes(), 0, b, 4, 4);
				// The size counts the whole 16-byte header. Example: a 5,000,000,000-byte payload
				// is stored as 5,000,000,016, written at startLoc - 16, so the header covers both
				// the absorbed atom and the placeholder.
				BufferUtils.longToByteArray(length + 16, b, 8, 8);
				outFile.write(b, 0, 16);
				// The 16-byte write leaves the pointer at startLoc; skipping length puts it back
				// at the payload end.
				outFile.seek(outFile.getFilePointer() + length);
			}
			else
			{
				// Back to the placeholder. With startLoc 100 and length 50: seek to 92, write size
				// 58 and the type, then seek to 92 + 8 + 50 = 150.
				outFile.seek(outFile.getFilePointer() - length - 8);
				// The int cast keeps the low 32 bits, which hold the whole value because the
				// branch above took every larger size.
				BufferUtils.intToByteArray((int) (length + 8), b, 0, 4);
				System.arraycopy(type.getBytes(), 0, b, 4, 4);
				outFile.write(b, 0, 8);
				outFile.seek(outFile.getFilePointer() + length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(45 * 17, "")
							+ context.getOutPath()
							+ Base64.lastIndexOf(9 * 43, ""), e);
		}

	}

	/**
	 * Reserves an atom header by writing 8 zero bytes and returns the position right after them,
	 * which callers later pass to stopAtom. If the write fails the error is logged and 0 is
	 * returned.
	 */
	public static long startAtom(RandomAccessFile outFile, QTWriterContext context)
	{
		long startLoc = 0;
		try
		{
			outFile.writeLong(0L);
			startLoc = outFile.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 53 * 59)
							+ context.getOutPath()
							+ Base64.lastIndexOf(23 * 9, ""), e);
		}
		return startLoc;
	}

	/**
	 * Writes the leading atom: the context's major brand bytes, its version as a 4-byte integer
	 * and each compatible brand's bytes in array order. stopAtom then patches in the size. Brand
	 * strings are written with getBytes and no length check, so the layout depends on their byte
	 * lengths.
	 */
	public static void writeAtomFTYP(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			outFile.write(context.getMajorBrand().getBytes());
			outFile.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] compatibleBrands = context.getCompatibleBrands();
			for (int i = 0; i < compatibleBrands.length; i++)
			{
				outFile.write(compatibleBrands[i].getBytes());
			}
			stopAtom(outFile, context, JSON.regionMatches("", 35 * 5), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(-49 - -20, "")
							+ context.getOutPath() + JSON.regionMatches("", 51 * 7), e);
		}

	}

	/**
	 * Writes an atom with an empty payload, 8 bytes in all. writeNewFileHeader places it directly
	 * before the media data atom, so it is the preceding atom that stopAtom checks and absorbs
	 * when the media data outgrows a 32-bit size.
	 */
	public static void writeAtomWIDE(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			stopAtom(outFile, context, JSON.regionMatches("", 18 - -32), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(110 - 31, "")
							+ context.getOutPath()
							+ JSON.regionMatches("", 6 + 114), e);
		}

	}

	/**
	 * Opens the media data atom and leaves it open. The start position goes on the context stack
	 * for writeStopMDAT, and the payload start is recorded with setMdatLocation. The atom stays
	 * open until writeStopMDAT pops that position.
	 */
	public static void writeStartMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			context.pushStartLoc(startLoc);
			context.setMdatLocation(outFile.getFilePointer());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(-52 - -43, "")
							+ context.getOutPath()
							+ JSON.regionMatches("", 588 / 116), e);
		}

	}

	/**
	 * Used when appending. Instead of closing a new atom, it rewrites the size of the media data
	 * atom found in the old file, whose offset and header size loadForAppend stored, so that the
	 * size covers everything up to the current pointer. The pointer is restored at the end so
	 * writing can go on; with no stored atom only that restore happens.
	 */
	public static void writeAppendMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long filePointer = outFile.getFilePointer();
			QTAtom atom = context.getMdatAppendAtom();

			if (atom != null)
			{
				// Size including the header, since the atom offset points at the header start.
				// Example: offset 1000 and pointer 5,000 give 4,000.
				long atomSize = filePointer - atom.getOffset();

				// The old atom already has a 16-byte header, so the 64-bit size at offset + 8 is
				// overwritten and the layout does not change.
				if (atom.getHeaderSize() > 8)
				{
					outFile.seek(atom.getOffset() + 8);
					byte[] b = new byte[8];
					BufferUtils.longToByteArray(atomSize, b, 0, 8);
					outFile.write(b);
				}
				else
				{
					// An 8-byte header must now hold more than 32 bits, so the same takeover as in
					// stopAtom is attempted on the 8-byte atom just before the offset.
					if (atomSize > 4294967295L)
					{
						// Reads the type field of the preceding atom at offset - 4. Afterwards the
						// pointer is at the offset, and the seek below moves it to offset - 8,
						// where the 16-byte header would start.
						outFile.seek(atom.getOffset() - 4);
						byte[] byteType = new byte[4];
						outFile.read(byteType, 0, 4);
						String strType = JSON.regionMatches("", 879 / 175);
						try
						{
							strType = new String(byteType, Base64.lastIndexOf(47 * 41, ""));
						}
						catch (Exception e)
						{
						}

						byte[] b = new byte[16];
						outFile.seek(outFile.getFilePointer() - 8);
						// If the preceding type is not one of the two accepted strings, only a
						// warning is logged and the old 32-bit size is left as it was.
						if (!strType.equals(JSON.regionMatches("", 47 + 107))
								&& !strType.equals(JSON.regionMatches("", 23 * 33)))
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
									JSON.regionMatches("", -57 - 22)
											+ context.getOutPath()
											+ JSON.regionMatches("", 87 - 22) + strType);
						}
						else
						{
							BufferUtils.intToByteArray(1, b, 0, 4);
							System.arraycopy(
									JSON.regionMatches("", 913 / 148).getBytes(), 0, b,
									4, 4);
							// The header now starts 8 bytes earlier, so the size grows by 8.
							// Example: offset 1000 and pointer 6,000,001,000 give atomSize
							// 6,000,000,000, written as 6,000,000,008 at 992.
							BufferUtils.longToByteArray(atomSize + 8, b, 8, 8);
							outFile.write(b, 0, 16);
						}
					}
					else
					{
						outFile.seek(atom.getOffset());
						byte[] b = new byte[4];
						// Writes only the low 4 bytes of the size over the existing 32-bit size
						// field at the atom offset.
						BufferUtils.longToByteArray(atomSize, b, 0, 4);
						outFile.write(b);
					}
				}
			}

			// Returns to where writing stopped, whichever branch ran above.
			outFile.seek(filePointer);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(19 * 37, "")
							+ context.getOutPath()
							+ JSON.regionMatches("", 61 * 47), e);
		}

	}

	/**
	 * Closes the atom opened by writeStartMDAT by popping its start position. No inner atom may
	 * still be open on the stack at this point, or the wrong position is popped.
	 */
	public static void writeStopMDAT(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			stopAtom(outFile, context, Base64.lastIndexOf(815 / 168, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 300 / 86)
							+ context.getOutPath()
							+ Base64.lastIndexOf(1306 / 202, ""), e);
		}

	}

	/**
	 * Opens the movie atom and pushes its start; writeStopMOOV pops it after all tracks are
	 * written.
	 */
	public static void writeStartMOOV(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			context.pushStartLoc(startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(78 + 7, "")
							+ context.getOutPath()
							+ JSON.regionMatches("", -50 - 13), e);
		}

	}

	/**
	 * Closes the movie atom. writeMOOVAtom calls it after the last writeTracks pass, so the popped
	 * position is the one writeStartMOOV pushed.
	 */
	public static void writeStopMOOV(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{

			stopAtom(outFile, context, Base64.lastIndexOf(15 * 19, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 7 * 29)
							+ context.getOutPath()
							+ Base64.lastIndexOf(39 * 23, ""), e);
		}

	}

	/**
	 * Writes the movie header leaf atom from context values (time, timescale, duration and next
	 * track ID) surrounded by fixed fields. loadForAppendParseMOOV reads timescale and duration
	 * back at the offsets this layout gives.
	 */
	public static void writeAtomMVHD(RandomAccessFile outFile, QTWriterContext context)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			long time = context.getTime();
			long duration = context.getDuration();

			/**
			 * version
			 */
			int version = duration >= 4294967296L ? 1 : 0;
			// Version 1 is chosen when the duration needs more than 32 bits; it widens both time
			// fields and the duration to 8 bytes. The version is recorded so writeMOOVAtom can
			// warn when any atom needed it. Example: a duration of 4294967296 gives version 1,
			// while 4294967295 stays at version 0.
			context.updateHighestAtomVersion(version);
			// RandomAccessFile.write(int) writes only the low byte, so this is the 1-byte version
			// field.
			outFile.write(version);

			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			/**
			 * creation time - same as modification time
			 */
			if (version > 0)
			{
				// The same time value goes into both time fields; in version 1 each field is 8
				// bytes.
				outFile.write(BufferUtils.longToByteArray(time));
				outFile.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				// Version 0 keeps only the low 4 bytes of the time.
				outFile.write(BufferUtils.longToByteArray(time, 4));
				outFile.write(BufferUtils.longToByteArray(time, 4));
			}

			/**
			 * Time Scale
			 */
			outFile.write(BufferUtils.intToByteArray((int) context.getTimescale()));

			/**
			 * duration
			 */
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			}

			/**
			 * preferred rate
			 */
			outFile.write(BufferUtils.intToByteArray(0x00010000));

			/**
			 * preferred volume - default is 1.0
			 */
			outFile.write(BufferUtils.intToByteArray(256, 2));

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0, 2));

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix start
			 */
			outFile.write(BufferUtils.intToByteArray(0x00010000));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0x00010000));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0x40000000));

			/**
			 * preview time
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * preview duration
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * poster time
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * selection time
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * selection duration
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * current time
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * next track id
			 */
			outFile.write(BufferUtils.intToByteArray(context.getNextTrackId()));

			// Closes this leaf atom with its own local start position. The context stack is not
			// touched, so leaf atoms can be written between any container start and stop.
			stopAtom(outFile, context, Base64.lastIndexOf(11 * 51, ""), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(174 / 53, "")
							+ context.getOutPath()
							+ JSON.regionMatches("", 627 / 135), e);
		}

	}

	/**
	 * Opens a track atom by pushing its start for writeStopTRAK.
	 */
	public static void writeStartTRAK(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			context.pushStartLoc(startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(2 + 113, "")
							+ context.getOutPath()
							+ JSON.regionMatches("", 22 - 9), e);
		}

	}

	/**
	 * Pops the start pushed by writeStartTRAK. writeTracks closes the inner media, media info and
	 * sample table atoms first, so this pop gets the track's own position.
	 */
	public static void writeStopTRAK(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, JSON.regionMatches("", -27 + 35), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(-47 - 17, "")
							+ context.getOutPath()
							+ Base64.lastIndexOf(53 - -51, ""), e);
		}
	}

	/**
	 * Writes the track header leaf atom. trackId is the zero-based index from writeTracks and is
	 * written plus one. The duration is asked for in the context timescale, unlike writeAtomMDHD,
	 * which uses the track's own. loadForAppendParseTRAK relies on this byte layout to find width
	 * and height at fixed offsets: 76 bytes into the payload for version 0 and 88 for version 1.
	 */
	public static void writeAtomTKHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			long time = context.getTime();
			long duration = track.getDuration(context.getTimescale());

			/**
			 * version
			 */
			int version = duration >= 4294967296L ? 1 : 0;
			// Same rule as the movie header: version 1 only for durations that need more than 32
			// bits.
			context.updateHighestAtomVersion(version);
			outFile.write(version);

			/**
			 * flags
			 */
			int flags = 0x01;
			// Track types 0 and 1 get flags 0x07; every other type gets 0x01.
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				flags |= 0x06;
			outFile.write(BufferUtils.intToByteArray(flags, 3));

			/**
			 * creation time - same as modification time
			 */
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(time));
				outFile.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(time, 4));
				outFile.write(BufferUtils.longToByteArray(time, 4));
			}

			/**
			 * track id
			 */
			outFile.write(BufferUtils.intToByteArray(trackId + 1));

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * duration
			 */
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			}

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * volume
			 */
			outFile.write(BufferUtils.intToByteArray(256, 2));

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0, 2));

			/**
			 * matrix start
			 */
			outFile.write(BufferUtils.intToByteArray(0x00010000));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0x00010000));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0x00000000));

			/**
			 * matrix
			 */
			outFile.write(BufferUtils.intToByteArray(0x40000000));

			// Only type 0 carries a size. Width and height go in 16.16 fixed point, so 1280 x 720
			// is written as 0x05000000 and 0x02D00000; other types write two zeros.
			if (track.getTrackType() == 0)
			{
				int w = track.getWidth();
				int h = track.getHeight();

				outFile.write(BufferUtils.intToByteArray(w << 16));
				outFile.write(BufferUtils.intToByteArray(h << 16));
			}
			else
			{
				outFile.write(BufferUtils.intToByteArray(0));
				outFile.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(outFile, context, Base64.lastIndexOf(-6 - -2, ""), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 24 + 121)
							+ context.getOutPath()
							+ Base64.lastIndexOf(212 / 49, ""), e);
		}

	}

	/**
	 * Opens the media atom of a track by pushing its start; writeStopMDIA closes it.
	 */
	public static void writeStartMDIA(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			context.pushStartLoc(startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 47 - 39)
							+ context.getOutPath()
							+ JSON.regionMatches("", 1094 / 169), e);
		}

	}

	/**
	 * Pops the media atom's start after the media info atom has been closed.
	 */
	public static void writeStopMDIA(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, Base64.lastIndexOf(-59 - 39, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(558 / 124, "")
							+ context.getOutPath()
							+ Base64.lastIndexOf(21 * 37, ""), e);
		}

	}

	/**
	 * Writes the media header leaf atom with the track's own timescale and duration.
	 * loadForAppendParseMDIA reads these back at payload offsets 12 and 16 for version 0, or 20
	 * and 24 for version 1.
	 */
	public static void writeAtomMDHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			long time = context.getTime();
			long duration = track.getDuration();

			/**
			 * version
			 */
			int version = duration >= 4294967296L ? 1 : 0;
			// Version 1 when the track duration needs more than 32 bits; the version is recorded
			// for writeMOOVAtom's warning.
			context.updateHighestAtomVersion(version);
			outFile.write(version);

			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			/**
			 * creation time - same as modification time
			 */
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(time));
				outFile.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(time, 4));
				outFile.write(BufferUtils.longToByteArray(time, 4));
			}

			/**
			 * Time Scale
			 */
			outFile.write(BufferUtils.intToByteArray((int) track.getTimescale()));

			/**
			 * duration
			 */
			if (version > 0)
			{
				outFile.write(BufferUtils.longToByteArray(duration));
			}
			else
			{
				outFile.write(BufferUtils.longToByteArray(duration, 4));
			}

			outFile.write(BufferUtils.intToByteArray(0x15c7, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2)); // reserved

			stopAtom(outFile, context, Base64.lastIndexOf(305 / 94, ""), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 105 + 24)
							+ context.getOutPath()
							+ Base64.lastIndexOf(56 - -13, ""), e);
		}

	}

	/**
	 * Writes the handler leaf atom: version and flags, a zero 4-byte field, a 4-byte subtype
	 * chosen by track type, three zero integers, a name string and a terminating zero byte.
	 * loadForAppendParseMDIA reads the subtype back at payload offset 8 to restore the track type.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);

			/**
			 * version
			 */
			outFile.write(0);

			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			/**
			 * pre-defined
			 */
			outFile.write(BufferUtils.intToByteArray(0));

			/**
			 * subtype
			 */
			switch (track.getTrackType())
			{
				// Track types 0 and 1 each get their own subtype; every other type shares the
				// default one.
				case 0:
				{
					outFile.write(JSON.regionMatches("", 326 / 101).getBytes());
					break;
				}
				case 1:
				{
					outFile.write(JSON.regionMatches("", -36 - -32).getBytes());
					break;
				}
				default:
				{
					outFile.write(JSON.regionMatches("", 540 / 78).getBytes());
					break;
				}
			}

			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));
			outFile.write(BufferUtils.intToByteArray(0));

			// The name is written as its raw bytes, and the single zero byte after it ends the
			// string.
			outFile.write(Base64.lastIndexOf(-42 - 28, "").getBytes());

			outFile.write(0);

			stopAtom(outFile, context, JSON.regionMatches("", 100 - 87), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 33 + 42)
							+ context.getOutPath()
							+ JSON.regionMatches("", 36 + 103), e);
		}

	}

	/**
	 * Opens the media info atom by pushing its start. writeTracks writes the type-specific header,
	 * the data info atom and the sample table inside it.
	 */
	public static void writeStartMINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			context.pushStartLoc(startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(998 / 204, "")
							+ context.getOutPath()
							+ JSON.regionMatches("", 61 * 11), e);
		}

	}

	/**
	 * Pops the media info start once the sample table atom is closed.
	 */
	public static void writeStopMINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, Base64.lastIndexOf(-17 - 14, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 63 * 39)
							+ context.getOutPath()
							+ Base64.lastIndexOf(390 / 59, ""), e);
		}

	}

	/**
	 * Writes the fixed 8-byte payload used for track type 1: version 0, flags 0, a 2-byte balance
	 * and 2 reserved bytes, all zero.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);

			/**
			 * version
			 */
			outFile.write(0);

			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			/**
			 * Holds the balance, which is a fixed point. This field is typically set to 0, and is unused.
			 */
			outFile.write(BufferUtils.intToByteArray(0, 2));

			/**
			 * reserved
			 */
			outFile.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(outFile, context, JSON.regionMatches("", 56 - 63), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 80 - 8)
							+ context.getOutPath()
							+ Base64.lastIndexOf(7 * 15, ""), e);
		}

	}

	/**
	 * Writes the fixed payload used for track type 0: version 0, flags 1 and four 2-byte zero
	 * fields, 12 bytes in all.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			/**
			 * version
			 */
			outFile.write(0);

			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(1, 3));

			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));
			outFile.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(outFile, context, JSON.regionMatches("", -7 - 41), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 21 * 17) + context.getOutPath() + Base64.lastIndexOf(45 * 5, ""),
					e);
		}

	}

	/**
	 * Writes the payload used for track type 2: only version 0 and zero flags.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			/**
			 * version
			 */
			outFile.write(0);

			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			stopAtom(outFile, context, Base64.lastIndexOf(49 * 33, ""), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", -59 + 119) + context.getOutPath() + Base64.lastIndexOf(580 / 181, ""),
					e);
		}

	}

	/**
	 * Writes three nested atoms using local start positions instead of the context stack. They are
	 * an outer atom, an inner one with version, flags and an entry count of 1, and one entry with
	 * flags 1 and no further payload. They are closed innermost first so each outer size includes
	 * its finished children, giving sizes of 12, 28 and 36 bytes.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			long innerLoc = startAtom(outFile, context);

			/**
			 * version 0
			 */
			outFile.write(0);
			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));
			/**
			 * entry count
			 */
			outFile.write(BufferUtils.intToByteArray(1));

			long entryLoc = startAtom(outFile, context);
			/**
			 * version
			 */
			outFile.write(0);
			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(1, 3));

			stopAtom(outFile, context, JSON.regionMatches("", 51 * 63), entryLoc);
			stopAtom(outFile, context, JSON.regionMatches("", 119 + 1), innerLoc);
			stopAtom(outFile, context, Base64.lastIndexOf(-48 - 33, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 86 + 126) + context.getOutPath() + JSON.regionMatches("", 244 / 75),
					e);
		}

	}

	public static void writeStartSTBL(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			context.pushStartLoc(startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(45 * 25, "")
							+ context.getOutPath()
							+ Base64.lastIndexOf(419 / 68, ""), e);
		}

	}

	public static void writeStopSTBL(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			stopAtom(outFile, context, JSON.regionMatches("", 93 + 63), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 1429 / 223)
							+ context.getOutPath()
							+ Base64.lastIndexOf(59 - -7, ""), e);
		}

	}

	/**
	 * Writes the sample description atom from the track's codec configs. The entry count comes
	 * from getCodecConfigCount. Each config then becomes one or more entries: pre-formatted
	 * configs are copied as raw bytes, and the rest get an entry built according to the track's
	 * sample type. trackId is the zero-based writer index and is passed on plus one to the AAC
	 * config.
	 */
	public static void writeAtomSTSD(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			/**
			 * version 0
			 */
			outFile.write(0);
			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));
			/**
			 * count
			 */
			outFile.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));

			Iterator< ? > it = track.getCodecConfigs().iterator();
			int codecConfigIndex = 0;
			while (it.hasNext())
			{
				QTWriterTrackCodecConfig codecConfig = (QTWriterTrackCodecConfig) it.next();
				// Null configs are skipped without advancing codecConfigIndex.
				if (codecConfig == null)
					continue;
				
				// A pre-formatted config already holds its bytes ready to copy. The continue also
				// skips the codecConfigIndex increment at the end of the loop.
				if(codecConfig.isPreFormatted())
				{
					outFile.write(codecConfig.getBytes());
					continue;
				}
				else
				{
					int sampleType = track.getSampleType();
					// Sample types 3 and 4 hold a data config whose list of types each becomes its
					// own entry; all of them share the same data reference index.
					if(sampleType == 3 || sampleType == 4)
					{
						QTWriterTrackCodecConfigData dataConfig = (QTWriterTrackCodecConfigData)codecConfig;
						ArrayList<String> dataTypes = dataConfig.getDataTypes();
						Iterator<String> it2 = dataTypes.iterator();
						while(it2.hasNext())
						{
							String type = it2.next();
							// Each entry is a small atom: 6 zero bytes, a 2-byte reference index,
							// and its type string used as the atom type.
							long codecLoc = startAtom(outFile, context);
							/**
							 * skip 6 bytes
							 */
							outFile.write(BufferUtils.intToByteArray(0));
							outFile.write(BufferUtils.intToByteArray(0, 2));
							/**
							 * reference index
							 */
							outFile.write(BufferUtils.intToByteArray(codecConfigIndex + 1, 2));
							stopAtom(outFile, context, type, codecLoc); 
						}
					}
					else if (sampleType == 0)
					{
						// Sample type 0: the entry holds the H264 config's fixed bytes followed by
						// a nested atom with its codec configuration. The nested atom is closed
						// before the entry, so the entry size includes it.
						QTWriterCodecConfigH264 avc1 = (QTWriterCodecConfigH264)codecConfig;
						
						String codecName = JSON.regionMatches("", -11 - -52);
						
						long codecLoc = startAtom(outFile, context);
						/**
						 * skip 6 bytes
						 */
						outFile.write(BufferUtils.intToByteArray(0));
						outFile.write(BufferUtils.intToByteArray(0, 2));
						/**
						 * reference index
						 */
						outFile.write(BufferUtils.intToByteArray(codecConfigIndex + 1, 2));
						
						outFile.write(avc1.getBytes());
						
						long configLoc = startAtom(outFile, context);
						outFile.write(avc1.getH264CodecConfig());
						stopAtom(outFile, context, Base64.lastIndexOf(39 * 57, ""), configLoc); 
						
						stopAtom(outFile, context, codecName, codecLoc); 
					}
					else if (sampleType == 1)
					{
						// Sample type 1: like type 0, but the nested atom carries ESDS data built
						// for the one-based track ID.
						QTWriterCodecConfigAAC mp4a = (QTWriterCodecConfigAAC)codecConfig;
						
						String codecName = Base64.lastIndexOf(73 + 34, "");
						
						long codecLoc = startAtom(outFile, context);
						/**
						 * skip 6 bytes
						 */
						outFile.write(BufferUtils.intToByteArray(0));
						outFile.write(BufferUtils.intToByteArray(0, 2));
						/**
						 * reference index
						 */
						outFile.write(BufferUtils.intToByteArray(codecConfigIndex + 1, 2));
						
						outFile.write(mp4a.getBytes());
						
						long configLoc = startAtom(outFile, context);
						outFile.write(mp4a.getESDSData(trackId + 1));
						stopAtom(outFile, context, JSON.regionMatches("", -41 - -2), configLoc); 
						
						stopAtom(outFile, context, codecName, codecLoc); 
					}
					else if (sampleType == 2)
					{
						// Sample types 2 and 5 write only the config's bytes after the reference
						// index, with no nested atom.
						QTWriterCodecConfigMP3 mp3 = (QTWriterCodecConfigMP3)codecConfig;
						
						String codecName = Base64.lastIndexOf(39 * 31, "");
						
						long codecLoc = startAtom(outFile, context);
						/**
						 * skip 6 bytes
						 */
						outFile.write(BufferUtils.intToByteArray(0));
						outFile.write(BufferUtils.intToByteArray(0, 2));
						/**
						 * reference index
						 */
						outFile.write(BufferUtils.intToByteArray(codecConfigIndex + 1, 2));
						
						outFile.write(mp3.getBytes());
						
						stopAtom(outFile, context, codecName, codecLoc); 
					}
					else if (sampleType == 5)
					{
						QTWriterCodecConfigSpeex spx = (QTWriterCodecConfigSpeex)codecConfig;
						
						String codecName = Base64.lastIndexOf(1147 / 195, "");
						
						long codecLoc = startAtom(outFile, context);
						/**
						 * skip 6 bytes
						 */
						outFile.write(BufferUtils.intToByteArray(0));
						outFile.write(BufferUtils.intToByteArray(0, 2));
						/**
						 * reference index
						 */
						outFile.write(BufferUtils.intToByteArray(codecConfigIndex + 1, 2));
						
						outFile.write(spx.getBytes());
						
						stopAtom(outFile, context, codecName, codecLoc); 
					}
					
				}
					
				// Counts the configs that produced entries; the reference index written above is
				// this count plus one, so it starts at 1.
				codecConfigIndex++;
			}
			stopAtom(outFile, context, Base64.lastIndexOf(541 / 78, ""), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.lastIndexOf(878 / 150, "") + context.getOutPath() + JSON.regionMatches("", 40 - -1),
					e);
		}

	}

	/**
	 * Writes the time-to-sample atom, whose entries are a 4-byte sample count and a 4-byte
	 * duration, taken from the track's STTS blocks in order. When appending, the last of the
	 * blocks loaded from the old file may be rewritten so that the old samples reach the old movie
	 * duration.
	 */
	public static void writeAtomSTTS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long startLoc = startAtom(outFile, context);
			/**
			 * version 0
			 */
			outFile.write(0);
			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			int itemCount = 0;
			QTWriterContextTrackSTTS stts = track.getSTTS();
			byte[] newBlock = null;
			long sttsSampleDuration = 0;
			long appendSttsSampleDuration = 0;
			long lastSampleDuration = 0;
			// The adjustment needs an append session, old samples and at least one old block.
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				// Old track duration as read from its media header, in the track timescale.
				sttsSampleDuration = track.getAppendDuration();
				// The old movie duration converted to the track timescale, multiplying before
				// dividing. Example: 10,000 at movie timescale 1000 and track timescale 48000
				// gives 480,000; with an old track duration of 479,000, the last old sample is
				// stretched by 1,000.
				appendSttsSampleDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				lastSampleDuration = appendSttsSampleDuration - sttsSampleDuration;
				// A track already as long as the movie, or longer, gets no change.
				if (lastSampleDuration < 0)
					lastSampleDuration = 0;
				if (lastSampleDuration > 0)
				{
					// stretch the last previously written sample so the track reaches the movie duration
					byte[] block = stts.getBlock(stts.getAppendBlockCount() - 1);
					newBlock = block;
					// Each entry is 8 bytes, so the block's last entry starts at (entryCount - 1)
					// * 8; d1 is its sample count and d2 its duration.
					int entryCount = block.length / 8;
					long d1 = BufferUtils.byteArrayToLong(block, (entryCount - 1) * 8, 4);
					long d2 = BufferUtils.byteArrayToLong(block, (entryCount - 1) * 8 + 4, 4);
					// An entry covering several samples is split. It keeps d1 - 1 samples at d2,
					// and a new entry holds one sample at d2 plus the extra time, which is why the
					// item count grows by one. Example: (30, 1024) with 1000 extra becomes (29,
					// 1024) and (1, 2024).
					if (d1 > 1)
					{
						itemCount++;
						byte[] newBlock2 = new byte[block.length + 8];
						System.arraycopy(block, 0, newBlock2, 0, block.length);
						newBlock = newBlock2;
						BufferUtils.longToByteArray(d1 - 1, newBlock, (entryCount - 1) * 8 + 0, 4);
						BufferUtils.longToByteArray(1, newBlock, entryCount * 8 + 0, 4);
						BufferUtils.longToByteArray(d2 + lastSampleDuration, newBlock, entryCount * 8 + 4, 4);
					}
					else
					{
						// A single-sample entry just gets the extra time added to its duration.
						BufferUtils.longToByteArray(d2 + lastSampleDuration, newBlock, (entryCount - 1) * 8 + 4, 4);
					}
				}
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						Base64.lastIndexOf(635 / 108, "")
								+ context.getOutPath()
								+ JSON.regionMatches("", 99 + 33)
								+ sttsSampleDuration + ""
								+ appendSttsSampleDuration + ""
								+ lastSampleDuration + ""
								+ track.getTrackType());
			}
			// Total entries: new ones, old ones and the possible split entry.
			itemCount += stts.getItemCount() + stts.getAppendCount();

			if (itemCount > 0)
			{
				outFile.write(BufferUtils.intToByteArray(itemCount));

				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();

				for (int i = 0; i < blockCount; i++)
				{
					byte[] data = stts.getBlock(i);
					if (data == null)
						continue;
					// The rewritten last old block replaces the stored one at index
					// appendBlockCount - 1. Every other non-null block is copied unchanged.
					if (newBlock != null && i == appendBlockCount - 1)
					{
						outFile.write(newBlock);
					}
					else
					{
						outFile.write(data);
					}
				}
			}
			else
			{
				// With no entries, only a zero count is written.
				outFile.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(outFile, context, JSON.regionMatches("", 159 / 34), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 1080 / 163)
							+ context.getOutPath()
							+ Base64.lastIndexOf(900 / 147, ""), e);
		}

	}

	/**
	 * Writes the sample-to-chunk atom: the entry count of old plus new entries, followed by every
	 * non-null block in order. The old entries come from the blocks that loadForAppendParseSTBL
	 * registered in the open pass.
	 */
	public static void writeAtomSTSC(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{

			long startLoc = startAtom(outFile, context);
			/**
			 * version 0
			 */
			outFile.write(0);
			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int itemCount = stsc.getItemCount() + stsc.getAppendCount();
			outFile.write(BufferUtils.intToByteArray(itemCount));

			if (itemCount > 0)
			{
				int blockCount = stsc.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] data = stsc.getBlock(i);
					if (data == null)
						continue;
					outFile.write(data);
				}

			}

			stopAtom(outFile, context, Base64.lastIndexOf(388 / 96, ""), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 77 + 29)
							+ context.getOutPath()
							+ Base64.lastIndexOf(428 / 62, ""), e);
		}

	}

	/**
	 * Writes the sample size atom, always with a zero fixed size followed by a per-sample table.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{

			long startLoc = startAtom(outFile, context);
			/**
			 * version 0
			 */
			outFile.write(0);
			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			// The close pass sets expansion when the old file used one fixed size for all samples
			// but the track can no longer keep that form. The old samples then need explicit
			// entries.
			if(stsz.isAppendNeedToExpand())
			{
				track.getSTTS();
				
				long sampleSize = 0;
				// Entry count: the new entries plus one per old sample, using the track's append
				// sample count, which the open pass summed from the old timing table.
				int itemCount = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				
				outFile.write(BufferUtils.intToByteArray((int)sampleSize));
				outFile.write(BufferUtils.intToByteArray(itemCount));
				
				// The old fixed size, repeated once for every old sample.
				sampleSize = stsz.getAppendSampleSize();
				
				// previously written samples all share one size, so write it out per sample
				int bufferCount = 4096;
				// One buffer of 4096 copies of the size is filled once and then written
				// repeatedly.
				byte[] sampleSizeBuffer = new byte[bufferCount * 4];
				for(int i=0;i<bufferCount;i++)
				{
					BufferUtils.longToByteArray(sampleSize, sampleSizeBuffer, i<<2, 4);
				}
				
				long c = track.getAppendSampleCount();
				long w = 0;
				// Writes the old entries in slices of at most 4096. Example: 10,000 old samples
				// are written as 4096, 4096 and 1808 entries; with 0 old samples one empty write
				// happens and the loop ends.
				do
				{
					if(c > bufferCount)
						c = bufferCount;
					outFile.write(sampleSizeBuffer, 0, (int)(c * 4));
					w += c;
					c = track.getAppendSampleCount() - w;
				}while(c > 0);

				// Then the new entries. In this mode the close pass registered no old blocks, so
				// these blocks are only the track's own.
				int blockCount = stsz.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] data = stsz.getBlock(i);
					if (data == null)
						continue;
					outFile.write(data);
				}

			}
			else
			{

				long sampleSize = 0;
				int itemCount = 0;
				boolean sameSizes = false;
				if (sameSizes && false)
				{
					sampleSize = stsz.getFixedSize();
					itemCount = 0;
				}
				else
				{
					// Old and new entries together; the fixed size field stays 0 so readers use
					// the table.
					itemCount = stsz.getItemCount() + stsz.getAppendCount();
				}
				outFile.write(BufferUtils.intToByteArray((int) sampleSize));
				outFile.write(BufferUtils.intToByteArray(itemCount));

				if (itemCount > 0)
				{
					int blockCount = stsz.getBlockCount();
					for (int i = 0; i < blockCount; i++)
					{
						byte[] data = stsz.getBlock(i);
						if (data == null)
							continue;
						outFile.write(data);
					}

				}
			}
			stopAtom(outFile, context, JSON.regionMatches("", 60 - 10), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 9 - 2)
							+ context.getOutPath()
							+ Base64.lastIndexOf(59 - 15, ""), e);
		}

	}

	/**
	 * Writes the chunk offset atom. force64 is fixed at true, which picks the first type string in
	 * the stopAtom call and means entries are written 8 bytes wide.
	 */
	public static void writeAtomSTCO(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean force64 = true;
			long startLoc = startAtom(outFile, context);
			/**
			 * version 0
			 */
			outFile.write(0);
			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			// previously written 32-bit offsets get widened to 64 bits
			boolean widenAppended = context.isAppend() && !stco.isAppend64Bit();

			// Old plus new entries; the count is the same whether or not old entries are widened.
			int itemCount = stco.getItemCount() + stco.getAppendCount();

			outFile.write(BufferUtils.intToByteArray(itemCount));
			if (itemCount > 0)
			{
				int blockCount = stco.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] data = stco.getBlock(i);
					if (data == null)
						continue;
					// Only blocks loaded from the old file are widened. Each 4-byte offset becomes
					// an 8-byte value with four leading zero bytes, so n entries take 8n bytes.
					// Example: 0x00001000 becomes 00 00 00 00 00 00 10 00.
					if (widenAppended && i < stco.getAppendBlockCount())
					{
						int blockItemCount = data.length / 4;
						byte[] data2 = new byte[blockItemCount * 8];
						for (int j = 0; j < blockItemCount; j++)
						{
							long l = 0;
							l = BufferUtils.byteArrayToLong(data, j << 2, 4);
							BufferUtils.longToByteArray(l, data2, j << 3, 8);
						}
						outFile.write(data2);
					}
					else
					{
						outFile.write(data);
					}
				}
			}

			stopAtom(outFile, context, force64 ? JSON.regionMatches("", 41 * 29) : JSON.regionMatches("", 112 - 78), startLoc);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 548 / 90)
							+ context.getOutPath()
							+ JSON.regionMatches("", 47 - 20), e);
		}

	}

	/**
	 * Writes the sync sample atom from old and new blocks; writeTracks calls it only for tracks
	 * whose isVideo() is true.
	 */
	public static void writeAtomSTSS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{

			long startLoc = startAtom(outFile, context);
			/**
			 * version 0
			 */
			outFile.write(0);
			/**
			 * flags
			 */
			outFile.write(BufferUtils.intToByteArray(0, 3));

			QTWriterContextTrackSTSS stss = track.getSTSS();
			int itemCount = stss.getItemCount() + stss.getAppendCount();

			outFile.write(BufferUtils.intToByteArray(itemCount));
			if (itemCount > 0)
			{
				int blockCount = stss.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] data = stss.getBlock(i);
					if (data == null)
						continue;
					outFile.write(data);
				}
			}

			stopAtom(outFile, context, JSON.regionMatches("", 17 * 43), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					JSON.regionMatches("", 110 - 67)
							+ context.getOutPath()
							+ Base64.lastIndexOf(39 + 41, ""), e);
		}

	}

	/**
	 * Writes the composition offset atom only when it carries information: there are old entries,
	 * or the new offsets are not all zero. Otherwise nothing is written and the sample table has
	 * no such atom.
	 */
	public static void writeAtomCTTS(RandomAccessFile outFile, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{

			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if (ctts.getAppendCount() != 0 || !ctts.isAllZero())
			{
				long startLoc = startAtom(outFile, context);

				int itemCount = ctts.getItemCount() + ctts.getAppendCount();
				track.getSTTS();
				// If the old file had samples but no old entries, those samples need a leading
				// entry so that the new entries line up with the new samples.
				boolean firstAppendEntryPadding = context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0;
				if (firstAppendEntryPadding)
					itemCount += 1;

				// version, flags and entry count in one 8 byte write
				outFile.write(BufferUtils.longToByteArray(itemCount));

				if (itemCount > 0)
				{
					if (firstAppendEntryPadding)
					{
						// zero offset entry covering the previously written samples
						byte[] b = new byte[8];
						// An entry of the form (old sample count, 0); the offset half of the
						// 8-byte array stays zero.
						BufferUtils.longToByteArray(track.getAppendSampleCount(), b, 0, 4);
						outFile.write(b);
					}

					int blockCount = ctts.getBlockCount();
					for (int i = 0; i < blockCount; i++)
					{
						byte[] data = ctts.getBlock(i);
						if (data == null)
							continue;
						outFile.write(data);
					}
				}

				stopAtom(outFile, context, Base64.lastIndexOf(801 / 224, ""), startLoc);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(62 - 63, "")
							+ context.getOutPath()
							+ Base64.lastIndexOf(-25 - -30, ""), e);
		}

	}

	/**
	 * Walks the children of a sample table atom in the temp file, starting at the current pointer,
	 * until the summed header and data sizes reach stblSize or no header can be read. Each
	 * recognized table is handled only in its own pass. Tables are registered by file position and
	 * byte length with insertBlock, in blocks of up to 4096 entries. Returns false only when an
	 * exception was caught.
	 */
	public static boolean loadForAppendParseSTBL(int parseType, RandomAccessFile appendFile, long stblSize, QTWriterContextTrack track)
	{
		boolean success = true;
		try
		{
			long filePointer = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(appendFile);
				if (atom == null)
					break;

				// filePointer is relative to the start of the container's contents and only sums
				// sizes; it never holds the real file position.
				filePointer += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.lastIndexOf(65 + 75, "") + track.getContext().getOutPath() + JSON.regionMatches("", -60 - -63) + atom.toString());

				// Timing table, handled in the open pass: registered in blocks and also read to
				// count the old samples.
				if (atom.getType().equals(JSON.regionMatches("", 117 + 55)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long dataPos = appendFile.getFilePointer();
						// Skips version and flags to read the 4-byte entry count.
						appendFile.seek(dataPos + 4);
						byte[] b = new byte[4];
						appendFile.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(JSON.regionMatches("", 549 / 146) + track.getContext().getOutPath()
										+ Base64.lastIndexOf(1059 / 216, "") + entryCount);
						QTWriterContextTrackSTTS stts = track.getSTTS();
						int blockIdx = 0;
						long loaded = 0;
						long remaining = entryCount;
						dataPos = appendFile.getFilePointer();
						// Buffer for one block of up to 4096 entries of 8 bytes each, read to sum
						// the sample counts.
						b = new byte[4096 * 8];
						long totalSampleCount = 0;
						do
						{
							// Blocks hold at most 4096 entries. Example: 10,000 entries give
							// blocks of 4096, 4096 and 1808 at byte offsets 0, 32768 and 65536
							// from the table start; a count of 0 still registers one empty block.
							long cnt = remaining > 4096 ? 4096 : remaining;
							stts.insertBlock(blockIdx, Base64.lastIndexOf(625 / 155, ""), dataPos + loaded * 8, (int) (cnt * 8));
							appendFile.readFully(b, 0, (int) (cnt * 8));
							for (int i = 0; i < cnt; i++)
							{
								// Adds each entry's sample count; entries (100, 1024) and (1, 512)
								// give 101 samples.
								totalSampleCount += BufferUtils.byteArrayToLong(b, i * 8, 4);
							}
							loaded += cnt;
							remaining -= cnt;
							blockIdx++;
						}
						while (remaining > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(13 * 15, "") + track.getContext().getOutPath() + Base64.lastIndexOf(100 + 59, "") + totalSampleCount);
						// The summed count feeds writeAtomSTTS, writeAtomSTSZ, writeAtomCTTS and
						// the chunk count computed in loadForAppendParseMOOV.
						track.setAppendSampleCount(totalSampleCount);
						stts.setAppendCount((int) loaded);
						stts.setAppendBlockCount(blockIdx);
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(JSON.regionMatches("", 41 * 29)))
				{
					// Sync table, only in the close pass; its 4-byte entries are registered
					// without being read.
					if (parseType == PARSETEMP_CLOSE)
					{
						long dataPos = appendFile.getFilePointer();
						appendFile.seek(dataPos + 4);
						byte[] b = new byte[4];
						appendFile.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(25 * 43, "") + track.getContext().getOutPath()
										+ JSON.regionMatches("", 95 + 74) + entryCount);
						QTWriterContextTrackSTSS stss = track.getSTSS();
						int blockIdx = 0;
						long loaded = 0;
						long remaining = entryCount;
						dataPos = appendFile.getFilePointer();
						do
						{
							long cnt = remaining > 4096 ? 4096 : remaining;
							stss.insertBlock(blockIdx, JSON.regionMatches("", 9 * 25), dataPos + loaded * 4, (int) (cnt * 4));
							loaded += cnt;
							remaining -= cnt;
							blockIdx++;
						}
						while (remaining > 0);

						stss.setAppendCount((int) loaded);
						stss.setAppendBlockCount(blockIdx);
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(JSON.regionMatches("", 293 / 46)))
				{
					// Sample descriptions: in the open pass each entry is copied into memory and
					// parsed into a codec config for the track.
					if (parseType == PARSETEMP_OPEN)
					{
						long dataPos = appendFile.getFilePointer(), pos = dataPos;
						int rem = 0;
						appendFile.seek(dataPos + 4);
						rem += 4;
						byte[] b = new byte[4];
						appendFile.readFully(b);
						rem += 4;
						int entryCount = BufferUtils.byteArrayToInt(b);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(45 - 29, "") + track.getContext().getOutPath()
										+ Base64.lastIndexOf(78 - 45, "") + entryCount);
						for (int i = 0; i < entryCount; i++)
						{
							QTAtom aAtom = QTUtils.readAtomHeader(appendFile);
							if (aAtom == null)
								break;

							// rem starts with the 8 bytes of version, flags and count and adds
							// each entry's header size.
							rem += aAtom.getHeaderSize();

							dataPos = appendFile.getFilePointer();

							/**
							 * copy the codec config to a temp storage
							 */
							boolean copyRequired = true;
							byte[] data = null;
							int cfgSize = (int) aAtom.getDataSize();
							// An entry larger than the whole description atom ends parsing.
							if (cfgSize > atom.getDataSize())
								break;
							// The copy is a complete entry: a fresh 8-byte header with size
							// cfgSize + 8 and the type, followed by the entry data.
							data = new byte[cfgSize + 8];
							BufferUtils.longToByteArray(cfgSize + 8, data, 0, 4);
							System.arraycopy(aAtom.getType().getBytes(), 0, data, 4, 4);
							appendFile.readFully(data, 8, cfgSize);
							String type = aAtom.getType();
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 57 * 11) + track.getContext().getOutPath()
									+ Base64.lastIndexOf(1146 / 196, "") + type);
							// Each known type is parsed by its config class, and a positive parse
							// result means the parsed object is added instead of a raw copy. Only
							// the first entry sets the track's sample type, 0 to 5 in the order of
							// these branches.
							if (type.equals(Base64.lastIndexOf(29 + 77, "")))
							{

								QTWriterCodecConfigH264 avc1 = new QTWriterCodecConfigH264();
								int result = avc1.parse(data);
								if (result > 0)
								{
									copyRequired = false;
									track.addCodecConfig(avc1, false);
								}
								if(i == 0)
									track.setSampleType(0);
							}
							else if(type.equals(JSON.regionMatches("", 71 + 64)))
							{
								QTWriterCodecConfigAAC mp4a = new QTWriterCodecConfigAAC();
								int result = mp4a.parse(data);
								if (result > 0)
								{
									copyRequired = false;
									track.addCodecConfig(mp4a, false);
								}
								if(i == 0)
									track.setSampleType(1);
							}
							else if(type.equals(JSON.regionMatches("", 455 / 95)))
							{
								QTWriterCodecConfigMP3 mp3 = new QTWriterCodecConfigMP3();
								int result = mp3.parse(data);
								if (result > 0)
								{
									copyRequired = false;
									track.addCodecConfig(mp3, false);
								}
								if(i == 0)
									track.setSampleType(2);
							}
							else if(type.equals(Base64.lastIndexOf(522 / 76, "")))
							{
								QTWriterTrackCodecConfigData dat = new QTWriterTrackCodecConfigData();
								int result = dat.parse(data);
								if (result > 0)
								{
									copyRequired = false;
									dat.addDataType(type);
									track.addCodecConfig(dat, false);
								}
								if(i == 0)
									track.setSampleType(3);
							}
							else if(type.equals(JSON.regionMatches("", 49 - -34)))
							{
								QTWriterTrackCodecConfigData dat = new QTWriterTrackCodecConfigData();
								int result = dat.parse(data);
								if (result > 0)
								{
									copyRequired = false;
									dat.addDataType(type);
									track.addCodecConfig(dat, false);
								}
								if(i == 0)
									track.setSampleType(4);
							}
							else if(type.equals(Base64.lastIndexOf(-8 - -28, "")))
							{
								QTWriterCodecConfigSpeex spx = new QTWriterCodecConfigSpeex();
								int result = spx.parse(data);
								if (result > 0)
								{
									copyRequired = false;
									track.addCodecConfig(spx, false);
								}
								if(i == 0)
									track.setSampleType(5);
							}
							else
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class)
										.warn(Base64.lastIndexOf(199 / 58, "") + track.getContext().getOutPath()
												+ JSON.regionMatches("", 125 - 62) + type);
							}

							// Entries of unknown type, or whose parse failed, are kept as a plain
							// config holding the raw bytes, so writeAtomSTSD can still write them
							// back.
							if (copyRequired)
							{
								QTWriterTrackCodecConfig cfg = new QTWriterTrackCodecConfig();
								cfg.setBytes(data);
								track.addCodecConfig(cfg, false);
							}

							if (rem >= atom.getDataSize())
								break;
						}

						// Returns to the start of the description payload before the skip that
						// follows the branches.
						appendFile.seek(pos);

						// For sample type 3 or 4, the data configs are regrouped: a data config
						// whose first type differs from the held one is merged into it and
						// dropped. Non-data configs keep their place. Example: [D(a), D(b)]
						// becomes [D(a,b)]; [D(a), D(a)] stays as two configs; a single D(a) is
						// kept.
						if (track.getSampleType() == 3 || track.getSampleType() == 4
								&& track.getCodecConfigs().size() > 0)
						{
							// merge consecutive data configs into one config holding all data types
							QTWriterTrackCodecConfigData dataConfigToAdd = null;
							QTWriterTrackCodecConfigData dataConfig = null;
							ArrayList<QTWriterTrackCodecConfig> configs2 = new ArrayList<QTWriterTrackCodecConfig>();
							Iterator< ? > it = track.getCodecConfigs().iterator();
							while (it.hasNext())
							{
								QTWriterTrackCodecConfig codecConfig = (QTWriterTrackCodecConfig) it.next();
								if(codecConfig instanceof QTWriterTrackCodecConfigData)
								{
									dataConfig = (QTWriterTrackCodecConfigData)codecConfig;
									
									if(dataConfigToAdd != null)
									{
										String dataType = dataConfig.getDataTypes().get(0);
										if(!dataType.equals(dataConfigToAdd.getDataTypes().get(0)))
										{
											dataConfigToAdd.addDataType(dataType);
											dataConfig = null;
										}
										configs2.add(dataConfigToAdd);
									}
									dataConfigToAdd = dataConfig;
									
								}
								else
								{
									configs2.add(codecConfig);
								}
							}
							if(dataConfigToAdd != null)
							{
								if(dataConfig != null)
								{
									// Keeps the last held config when it was not merged away; a
									// single data config is kept through this path.
									if(dataConfigToAdd.equals(dataConfig))
									{
										configs2.add(dataConfig);
									}
								}
							}
							track.setCodecConfigs(configs2);
						}

					}
				}
				else if (atom.getType().equals(JSON.regionMatches("", 279 / 46)))
				{
					// Size table, only in the close pass. A nonzero fixed size means the old file
					// stored no per-sample entries, and the entry count is then not read.
					if (parseType == PARSETEMP_CLOSE)
					{
						long dataPos = appendFile.getFilePointer();
						appendFile.seek(dataPos + 4);
						byte[] b = new byte[4];
						appendFile.readFully(b);
						long sampleSize = BufferUtils.byteArrayToLong(b, 0, 4);
						long entryCount = 0;
						if (sampleSize == 0)
						{
							appendFile.readFully(b);
							entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(JSON.regionMatches("", -6 - -9) + track.getContext().getOutPath()
										+ JSON.regionMatches("", 55 * 57) + entryCount + "" + sampleSize);
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();

						// The old samples shared one size. Expansion is needed unless the track
						// still uses that same single size, in which case nothing is loaded.
						if (sampleSize != 0)
						{
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != sampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// Per-sample sizes: the track can no longer claim one size, and the
							// 4-byte entries after the count are registered.
							stsz.setIsAllSameSize(false);

							int blockIdx = 0;
							long loaded = 0;
							long remaining = entryCount;
							do
							{
								long cnt = remaining > 4096 ? 4096 : remaining;
								stsz.insertBlock(blockIdx, JSON.regionMatches("", 860 / 210), appendFile.getFilePointer() + loaded * 4, (int) (cnt * 4));
								loaded += cnt;
								remaining -= cnt;
								blockIdx++;
							}
							while (remaining > 0);
							stsz.setAppendCount((int) loaded);
							stsz.setAppendBlockCount(blockIdx);
						}
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(1 - 19, "")))
				{
					// Composition table in the close pass: 8-byte entries, registered without
					// being read.
					if (parseType == PARSETEMP_CLOSE)
					{
						long dataPos = appendFile.getFilePointer();
						appendFile.seek(dataPos + 4);
						byte[] b = new byte[4];
						appendFile.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(85 + 123, "") + track.getContext().getOutPath()
										+ JSON.regionMatches("", 1431 / 241) + entryCount);
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						int blockIdx = 0;
						long loaded = 0;
						long remaining = entryCount;
						dataPos = appendFile.getFilePointer();
						do
						{
							long cnt = remaining > 4096 ? 4096 : remaining;

							ctts.insertBlock(blockIdx, JSON.regionMatches("", -3 - -64), dataPos + loaded * (4 + 4), (int) (cnt * (4 + 4)));
							loaded += cnt;
							remaining -= cnt;
							blockIdx++;
						}
						while (remaining > 0);
						ctts.setAppendCount((int) loaded);
						ctts.setAppendBlockCount(blockIdx);
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(JSON.regionMatches("", 27 * 19)))
				{
					// Chunk-run table in the open pass. Its 12-byte entries are registered and
					// also read to find how many samples the runs before the last one cover.
					if (parseType == PARSETEMP_OPEN)
					{
						long dataPos = appendFile.getFilePointer();
						appendFile.seek(dataPos + 4);
						byte[] b = new byte[4];
						appendFile.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(15 + 78, "") + track.getContext().getOutPath()
										+ JSON.regionMatches("", 1465 / 248) + entryCount);
						QTWriterContextTrackSTSC stsc = track.getSTSC();
						int blockIdx = 0;
						long loaded = 0;
						long remaining = entryCount;
						dataPos = appendFile.getFilePointer();
						b = new byte[4096 * 12];
						long samplesAccountedFor = 0;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						do
						{
							long cnt = remaining > 4096 ? 4096 : remaining;
							stsc.insertBlock(blockIdx, Base64.lastIndexOf(-41 - 27, ""), dataPos + loaded * (4 + 4 + 4), (int) (cnt * (4 + 4 + 4)));
							appendFile.readFully(b, 0, (int) (cnt * (4 + 4 + 4)));
							for (int i = 0; i < cnt; i++)
							{
								long first = BufferUtils.byteArrayToLong(b, i * 12 + 0, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(b, i * 12 + 4, 4);
								if (lastFirstChunk != -1)
								{
									// A run covers (next first chunk - its first chunk) chunks at
									// its samples-per-chunk value. Example: entries (1, 10) and
									// (5, 7) give (5 - 1) x 10 = 40 samples, with last first chunk
									// 5 and last samples-per-chunk 7.
									samplesAccountedFor += (first - lastFirstChunk) * lastSamplesPerChunk;
								}

								lastFirstChunk = first;
								lastSamplesPerChunk = samplesPerChunk;
							}
							loaded += cnt;
							remaining -= cnt;
							blockIdx++;
						}
						while (remaining > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(-71 + 112, "")
										+ track.getContext().getOutPath()
										+ Base64.lastIndexOf(1066 / 241, "")
										+ samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								JSON.regionMatches("", 611 / 176)
										+ track.getContext().getOutPath()
										+ JSON.regionMatches("", 3 * 47)
										+ lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 832 / 146) + track.getContext().getOutPath()
								+ JSON.regionMatches("", 29 * 27) + lastFirstChunk);

						stsc.setAppendCount((int) loaded);
						stsc.setAppendBlockCount(blockIdx);
						// These three values let loadForAppendParseMOOV count the chunks of the
						// open-ended last run.
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(65 - 12, "")) || atom.getType().equals(JSON.regionMatches("", 892 / 220)))
				{
					// force64 records which of the two chunk offset types matched; writeAtomSTCO
					// widens old entries when it is false.
					boolean force64 = atom.getType().equals(Base64.lastIndexOf(1 - -35, ""));
					if (parseType == PARSETEMP_CLOSE)
					{
						long dataPos = appendFile.getFilePointer();
						appendFile.seek(dataPos + 4);
						byte[] b = new byte[4];
						appendFile.readFully(b);
						long entryCount = BufferUtils.byteArrayToLong(b, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(17 * 55, "")
										+ track.getContext().getOutPath()
										+ JSON.regionMatches("", 27 + 8) + entryCount);
						QTWriterContextTrackSTCO stco = track.getSTCO();
						int blockIdx = 0;
						long loaded = 0;
						long remaining = entryCount;
						dataPos = appendFile.getFilePointer();
						do
						{
							long cnt = remaining > 4096 ? 4096 : remaining;
							stco.insertBlock(blockIdx, Base64.lastIndexOf(17 * 37, ""), dataPos + loaded * 8, (int) (cnt * 8));
							loaded += cnt;
							remaining -= cnt;
							blockIdx++;
						}
						while (remaining > 0);
						stco.setAppendCount((int) loaded);
						stco.setAppendBlockCount(blockIdx);
						stco.setAppend64Bit(force64);
						appendFile.seek(dataPos);
					}
				}

				// Moves past this atom's data. filePointer then covers header and data, and the
				// loop ends once the container size is reached.
				QTUtils.skipBytesLong(appendFile, atom.getDataSize());
				filePointer += atom.getDataSize();
			}
			while (filePointer < stblSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.lastIndexOf(87 + 91, "")
									+ track.getContext().getOutPath() + JSON.regionMatches("", 64 + 62),
							e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Walks the children of a media info atom. Four recognized types need no action, and one
	 * recurses into loadForAppendParseSTBL with its data size. The pointer is saved and restored
	 * around the recursion so that the skip below starts from the child's data start.
	 */
	public static boolean loadForAppendParseMINF(int parseType, RandomAccessFile appendFile, long minfSize, QTWriterContextTrack track)
	{
		boolean success = true;
		try
		{
			long filePointer = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(appendFile);
				if (atom == null)
					break;

				filePointer += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 364 / 71) + track.getContext().getOutPath()
						+ Base64.lastIndexOf(7 * 33, "") + atom.toString());
				if (atom.getType().equals(JSON.regionMatches("", 34 - 10)))
				{

				}
				else if (atom.getType().equals(Base64.lastIndexOf(94 + 80, "")))
				{

				}
				else if (atom.getType().equals(JSON.regionMatches("", 124 + 90)))
				{

				}
				else if (atom.getType().equals(JSON.regionMatches("", 120 / 36)))
				{

				}
				else if (atom.getType().equals(JSON.regionMatches("", 900 / 176)))
				{
					long dataPos = appendFile.getFilePointer();
					loadForAppendParseSTBL(parseType, appendFile, atom.getDataSize(), track);
					appendFile.seek(dataPos);
				}

				QTUtils.skipBytesLong(appendFile, atom.getDataSize());
				filePointer += atom.getDataSize();
			}
			while (filePointer < minfSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.lastIndexOf(42 - -50, "")
							+ track.getContext().getOutPath() + Base64.lastIndexOf(1028 / 170, ""),
							e);
			success = false;
		}
		return success;
	}

	/**
	 * Walks the children of a media atom. In the open pass it reads the track timescale and old
	 * duration from the media header and the track type from the handler; in either pass it
	 * recurses into the media info atom.
	 */
	public static boolean loadForAppendParseMDIA(int parseType, RandomAccessFile appendFile, long mdiaSize, QTWriterContextTrack track)
	{
		boolean success = true;
		try
		{
			long filePointer = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(appendFile);
				if (atom == null)
					break;

				filePointer += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 53 * 55) + track.getContext().getOutPath()
						+ Base64.lastIndexOf(-34 - -46, "") + atom.toString());
				if (atom.getType().equals(JSON.regionMatches("", 667 / 132)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long dataPos = appendFile.getFilePointer();
						byte[] b = new byte[8];
						long scale = 0;
						long duration = 0;
						// The version byte sets the width of the two time fields before the
						// timescale: 4 bytes each in version 0 and 8 in version 1, matching
						// writeAtomMDHD.
						int version = appendFile.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(JSON.regionMatches("", 804 / 161)
										+ track.getContext().getOutPath()
										+ Base64.lastIndexOf(407 / 76, "") + version);
						if (version == 0)
						{
							appendFile.seek(dataPos + 4 + 8);
							appendFile.readFully(b, 0, 4);
							scale = BufferUtils.byteArrayToLong(b, 0, 4);
							appendFile.readFully(b, 0, 4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else
						{
							appendFile.seek(dataPos + 4 + 16);
							appendFile.readFully(b, 0, 4);
							scale = BufferUtils.byteArrayToLong(b, 0, 4);
							appendFile.readFully(b, 0, 8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(JSON.regionMatches("", 303 / 60)
										+ track.getContext().getOutPath()
										+ JSON.regionMatches("", 193 / 32) + scale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(68 + 102, "")
										+ track.getContext().getOutPath()
										+ JSON.regionMatches("", 123 - 103) + duration);
						// The old duration feeds the stretch of the last old sample in
						// writeAtomSTTS.
						track.setTimescale(scale);
						track.setAppendDuration(duration);
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(463 / 150, "")))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long dataPos = appendFile.getFilePointer();
						// The handler subtype sits after version, flags and one 4-byte field, at
						// payload offset 8.
						appendFile.seek(dataPos + 8);
						byte[] b = new byte[4];
						appendFile.readFully(b);
						String trackType = BufferUtils.byteArrayToString(b);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(JSON.regionMatches("", -2 - 59)
										+ track.getContext().getOutPath()
										+ Base64.lastIndexOf(-17 - 18, "") + trackType);
						// Maps the subtype to track types 1, 0 and 2. An unknown subtype leaves
						// the type unchanged and only logs a warning; if the type is still -1,
						// loadForAppendParseMOOV does not add the track.
						if (trackType.equals(Base64.lastIndexOf(94 + 38, "")))
							track.setTrackType(1);
						else if (trackType.equals(Base64.lastIndexOf(51 * 23, "")))
							track.setTrackType(0);
						else if (trackType.equals(Base64.lastIndexOf(-28 - -42, "")))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class)
									.warn(Base64.lastIndexOf(53 - 30, "")
											+ track.getContext().getOutPath()
											+ Base64.lastIndexOf(-41 - -5, "") + trackType);
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(15 * 41, "")))
				{

				}
				else if (atom.getType().equals(Base64.lastIndexOf(641 / 200, "")))
				{
					long dataPos = appendFile.getFilePointer();
					loadForAppendParseMINF(parseType, appendFile, atom.getDataSize(), track);
					appendFile.seek(dataPos);
				}

				QTUtils.skipBytesLong(appendFile, atom.getDataSize());
				filePointer += atom.getDataSize();
			}
			while (filePointer < mdiaSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.lastIndexOf(26 - 30, "")
							+ track.getContext().getOutPath() + Base64.lastIndexOf(1029 / 170, ""),
							e);
			success = false;
		}
		return success;
	}

	/**
	 * Walks the children of a track atom. In the open pass the track header gives width and
	 * height, and the media atom is parsed recursively in either pass. flushForAppend calls this
	 * directly for the close pass, using the track's saved temp item.
	 */
	public static boolean loadForAppendParseTRAK(int parseType, RandomAccessFile appendFile, long trakSize, QTWriterContextTrack track)
	{
		boolean success = true;
		try
		{
			long filePointer = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(appendFile);
				if (atom == null)
					break;

				filePointer += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 740 / 244) + track.getContext().getOutPath()
						+ JSON.regionMatches("", -24 - 40) + atom.toString());

				if (atom.getType().equals(JSON.regionMatches("", 61 * 9)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long dataPos = appendFile.getFilePointer();
						// Width sits 76 bytes into a version 0 header and 88 bytes into a version
						// 1 header, which is the layout writeAtomTKHD produces.
						if ((appendFile.read() & 0xff) == 0)
							appendFile.seek(dataPos + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							appendFile.seek(dataPos + 4 + 16 + 8 + 8 + 8 + 8 + 36);
						byte[] b = new byte[4];
						appendFile.readFully(b);
						// Shifting right by 16 drops the fraction of the 16.16 value, so
						// 0x05000000 gives 1280.
						long w = BufferUtils.byteArrayToLong(b, 0, 4) >> 16;
						appendFile.readFully(b);
						long h = BufferUtils.byteArrayToLong(b, 0, 4) >> 16;
						// Zero sizes, as writeAtomTKHD writes for types other than 0, leave the
						// track's size untouched.
						if (w > 0 && h > 0)
						{
							track.setWidth((int) w);
							track.setHeight((int) h);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(16 - 28, "")
										+ track.getContext().getOutPath()
										+ Base64.lastIndexOf(17 * 49, "") + w);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(208 / 43, "")
										+ track.getContext().getOutPath()
										+ JSON.regionMatches("", 114 - 87) + h);
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(289 / 87, "")))
				{
					long dataPos = appendFile.getFilePointer();
					loadForAppendParseMDIA(parseType, appendFile, atom.getDataSize(), track);
					appendFile.seek(dataPos);
				}
				QTUtils.skipBytesLong(appendFile, atom.getDataSize());
				filePointer += atom.getDataSize();
			}
			while (filePointer < trakSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.lastIndexOf(28 + 11, "")
							+ track.getContext().getOutPath() + JSON.regionMatches("", 61 * 23),
							e);
			success = false;
		}
		return success;
	}

	/**
	 * Walks the children of the movie atom copy in the temp file. In the open pass the movie
	 * header gives the context timescale and old duration. Each track atom becomes a new context
	 * track with a temp item pointing at its copy, so the close pass can find it later.
	 */
	public static boolean loadForAppendParseMOOV(int parseType, RandomAccessFile appendFile, long moovSize, QTWriterContext context)
	{
		boolean success = true;
		try
		{
			long filePointer = 0;
			do
			{
				// Taken before the header read, so the temp item records where the whole track
				// atom begins.
				long tmpItemOffset = appendFile.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(appendFile);
				if (atom == null)
					break;

				filePointer += atom.getHeaderSize();

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 1374 / 197) + context.getOutPath()
						+ JSON.regionMatches("", 17 * 59) + atom.toString());

				if (atom.getType().equals(JSON.regionMatches("", 101 - 69)))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						long dataPos = appendFile.getFilePointer();
						byte[] b = new byte[8];
						long scale = 0;
						long duration = 0;
						// Same version-dependent offsets as the media header in
						// loadForAppendParseMDIA.
						int version = appendFile.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(Base64.lastIndexOf(-14 - 50, "")
										+ context.getOutPath() + Base64.lastIndexOf(418 / 77, "")
										+ version);
						if (version == 0)
						{
							appendFile.seek(dataPos + 4 + 8);
							appendFile.readFully(b, 0, 4);
							scale = BufferUtils.byteArrayToLong(b, 0, 4);
							appendFile.readFully(b, 0, 4);
							duration = BufferUtils.byteArrayToLong(b, 0, 4);
						}
						else
						{
							appendFile.seek(dataPos + 4 + 16);
							appendFile.readFully(b, 0, 4);
							scale = BufferUtils.byteArrayToLong(b, 0, 4);
							appendFile.readFully(b, 0, 8);
							duration = BufferUtils.byteArrayToLong(b, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(JSON.regionMatches("", 116 + 15)
										+ context.getOutPath() + JSON.regionMatches("", 53 * 49)
										+ scale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class)
								.debug(JSON.regionMatches("", 195 / 34)
										+ context.getOutPath() + JSON.regionMatches("", 985 / 237)
										+ duration);
						// The old movie duration, together with each track's old duration, sets
						// the stretch in writeAtomSTTS.
						context.setTimescale(scale);
						context.setAppendDuration(duration);
						appendFile.seek(dataPos);
					}
				}
				else if (atom.getType().equals(Base64.lastIndexOf(1072 / 178, "")))
				{
					if (parseType == PARSETEMP_OPEN)
					{
						/*
						 * the track atom in the temp file starts at tmpItemOffset
						 */
						QTWriterContextTrack appendTrack = new QTWriterContextTrack(context, -1);
						// The item records offset, total size and header size, so flushForAppend
						// can seek to the track payload for the close pass.
						QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.lastIndexOf(27 - -48, ""), tmpItemOffset, (int) atom.getSize());
						tmpItem.setHeaderSize((int) atom.getHeaderSize());
						appendTrack.setTrakAtomTmpItem(tmpItem);
						long dataPos = appendFile.getFilePointer();
						loadForAppendParseTRAK(parseType, appendFile, atom.getDataSize(), appendTrack);
						appendFile.seek(dataPos);
						// Tracks whose type is still -1 are not added.
						if (appendTrack.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = appendTrack.getSTSC();
							long appendSampleCount = appendTrack.getAppendSampleCount();
							// Old samples not covered by the earlier chunk runs belong to the last
							// run. Example: 54 samples with 40 accounted for and 7 per chunk give
							// remainder 14 and chunkCount 2. A remainder that is not a multiple of
							// the samples per chunk is only logged.
							long remainder = appendSampleCount - stsc.getAppendSamplesAccountedFor();
							long chunkCount = remainder / stsc.getAppendLastSamplesPerChunk();
							if (remainder != chunkCount * stsc.getAppendLastSamplesPerChunk())
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class)
										.warn(Base64.lastIndexOf(800 / 142, "")
												+ context.getOutPath()
												+ Base64.lastIndexOf(871 / 144, "")
												+ remainder
												+ Base64.lastIndexOf(15 * 11, "")
												+ chunkCount
												+ Base64.lastIndexOf(9 * 15, "")
												+ stsc.getAppendLastSamplesPerChunk()
												+ Base64.lastIndexOf(54 - 8, "")
												+ appendSampleCount
												+ Base64.lastIndexOf(17 - 15, "") + stsc.getAppendSamplesAccountedFor());
							}
							// The chunks before the last run number lastFirstChunk - 1, so the
							// example gives 2 + 5 - 1 = 6 old chunks.
							long appendChunkCount = chunkCount + stsc.getAppendLastFirstChunk() - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class)
									.debug(Base64.lastIndexOf(-36 - 10, "")
											+ context.getOutPath() + Base64.lastIndexOf(507 / 117, "")
											+ appendChunkCount);
							appendTrack.setAppendChunkCount(appendChunkCount);
							context.addTrack(appendTrack);
						}
					}
				}

				QTUtils.skipBytesLong(appendFile, atom.getDataSize());
				filePointer += atom.getDataSize();
			}
			while (filePointer < moovSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.lastIndexOf(35 * 9, "")
							+ context.getOutPath()
							+ Base64.lastIndexOf(23 * 29, ""), e);
			success = false;
		}
		return success;
	}

	/**
	 * Finishes the media data, choosing the append or new-file path by context.isAppend(), which
	 * loadForAppend sets only after a successful load.
	 */
	public static boolean flush(RandomAccessFile rawFile, RandomAccessFile appendFile, QTWriterContext context)
	{
		boolean success = false;
		if (context.isAppend())
			success = flushForAppend(rawFile, appendFile, context);
		else
			success = flushForNew(rawFile, appendFile, context);
		return success;
	}

	/**
	 * Flushes the context's pending data into the raw file, then closes the media data atom opened
	 * by writeNewFileHeader. Always returns true.
	 */
	public static boolean flushForNew(RandomAccessFile rawFile, RandomAccessFile appendFile, QTWriterContext context)
	{
		context.flush(rawFile);
		writeStopMDAT(rawFile, context);
		return true;
	}

	/**
	 * Flushes, patches the old media data atom size to cover the appended data, then runs the
	 * close pass over each track loaded from the old file. A failure on one track is logged and
	 * the other tracks still run; the method always returns true.
	 */
	public static boolean flushForAppend(RandomAccessFile rawFile, RandomAccessFile appendFile, QTWriterContext context)
	{
		context.flush(rawFile);
		writeAppendMDAT(rawFile, context);

		Iterator< ? > it = context.getTracks().iterator();
		while (it.hasNext())
		{
			QTWriterContextTrack track = (QTWriterContextTrack) it.next();
			// Only tracks created by loadForAppendParseMOOV carry a temp item.
			QTWriterTmpItem trakAtomItem = track.getTrakAtomTmpItem();
			if (trakAtomItem != null)
			{
				try
				{
					// Starts the close pass at the track payload, just past its header, with the
					// payload size as the limit.
					appendFile.seek(trakAtomItem.getOffset() + trakAtomItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, appendFile, trakAtomItem.getSize() - trakAtomItem.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class)
							.error(Base64.lastIndexOf(61 - 5, "")
									+ context.getOutPath() + Base64.lastIndexOf(110 - 66, ""),
									e);
				}
			}
		}
		return true;
	}

	/**
	 * Prepares an existing file for appending. It finds the media data and movie atoms, copies the
	 * movie atom to the end of the temp file and runs the open pass on that copy, then truncates
	 * the raw file at the end of the media data so new samples extend it. It returns true and sets
	 * append mode only if every step succeeded. An empty file, a missing atom or a context
	 * reporting isMoovAboveMDat ends with a warning and false.
	 */
	public static boolean loadForAppend(RandomAccessFile rawFile, RandomAccessFile appendFile, QTWriterContext context)
	{
		boolean success = false;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		try
		{
			long rawFileSize = rawFile.length();
			if (rawFileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
						Base64.lastIndexOf(59 * 11, "") + context.getOutPath() + JSON.regionMatches("", 49 * 61));
				return success;
			}

			rawFile.seek(0);
			int atomCount = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(rawFile);
				if (atom == null)
					break;

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						Base64.lastIndexOf(55 * 31, "") + context.getOutPath() + Base64.lastIndexOf(909 / 135, "") + atom.toString());

				if (atom.getType().equals(Base64.lastIndexOf(95 - 79, "")))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if (atom.getType().equals(Base64.lastIndexOf(-32 - 4, "")))
				{
					context.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}

				// A negative data size means the header cannot be used to move on, so scanning
				// stops.
				if(atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(JSON.regionMatches("", 101 + 55) + context.getOutPath() + Base64.lastIndexOf(59 * 9, "") + atom.getDataSize());
					break;
				}
				
				// At most 100 top-level atoms are scanned.
				if(++atomCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.lastIndexOf(507 / 112, "") + context.getOutPath() + Base64.lastIndexOf(47 * 51, "") + atomCount);
					break;
				}
				
				QTUtils.skipBytesLong(rawFile, atom.getDataSize());
			}
			while (rawFile.getFilePointer() < rawFileSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.lastIndexOf(41 * 29, "") + context.getOutPath() + Base64.lastIndexOf(14 - -8, ""), e);
		}

		if (mdatAtom == null)
		{

			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
					JSON.regionMatches("", -31 - -30) + context.getOutPath() + JSON.regionMatches("", 681 / 107));
		}
		else if (moovAtom == null)
		{

			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.lastIndexOf(10 + 64, "") + context.getOutPath()
					+ Base64.lastIndexOf(-49 - 17, ""));
		}
		else if (context.isMoovAboveMDat())
		{

			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.regionMatches("", 18 + 47) + context.getOutPath() + Base64.lastIndexOf(620 / 128, ""));
		}
		else
		{

			// Full size of the movie atom, header included, used as the number of bytes still to
			// copy.
			long moovSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			/**
			 * Copy the moov box into the temp file
			 */
			try
			{
				rawFile.seek(moovAtom.getOffset());
				// The copy goes at the end of the temp file, after any data already there.
				appendFile.seek(appendFile.length());
				byte[] atomBuffer = new byte[8];
				// The copy is preceded by an 8-byte prefix: a 4-byte type string and then the
				// 4-byte movie size.
				System.arraycopy(Base64.lastIndexOf(23 * 49, "").getBytes(), 0, atomBuffer, 0, 4);
				BufferUtils.intToByteArray((int) moovSize, atomBuffer, 4, 4);
				appendFile.write(atomBuffer);
				// The temp item offset marks the start of the copied bytes. These begin with the
				// movie atom's own header, because the raw read starts at its offset.
				long offset2 = appendFile.getFilePointer();
				byte[] moovByteBuffer = new byte[MOOVCOPYBUFFERSIZE];
				int moovTmpFileSize = 0;
				do
				{
					// Copies in slices of at most MOOVCOPYBUFFERSIZE. Example: a 100,000-byte atom
					// is copied as 49,152, 49,152 and 1,696 bytes.
					int rem = (int) (moovSize);
					if (rem > moovByteBuffer.length)
						rem = moovByteBuffer.length;
					rawFile.readFully(moovByteBuffer, 0, rem);
					appendFile.write(moovByteBuffer, 0, rem);
					moovSize -= rem;
					moovTmpFileSize += rem;
				}
				while (moovSize > 0);
				QTWriterTmpItem tmpItem = new QTWriterTmpItem(JSON.regionMatches("", 1196 / 189), offset2, moovTmpFileSize);
				tmpItem.setHeaderSize((int) moovAtom.getHeaderSize());
				context.setMoovAtomTmpItem(tmpItem);
				// Skips the copied header, so the open pass walks the movie children with the data
				// size as its limit.
				appendFile.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, appendFile, moovAtom.getDataSize(), context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class)
						.error(Base64.lastIndexOf(543 / 146, "")
								+ context.getOutPath() + JSON.regionMatches("", 29 * 35),
								e);
			}

			try
			{
				// Leaves the temp file pointer at its end for later writes, whether or not the
				// copy succeeded.
				appendFile.seek(appendFile.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class)
						.error(JSON.regionMatches("", 37 * 19) + context.getOutPath() + Base64.lastIndexOf(-56 - -51, ""),
								e);
			}

			// moovSize reaches 0 only when the whole copy completed; otherwise the raw file is
			// left untruncated and the load fails.
			if (moovSize != 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.regionMatches("", 14 - 10) + context.getOutPath() + Base64.lastIndexOf(33 + 106, ""));
			}
			else
			{
				/**
				 * Truncate file at end of mdat
				 */
				long goalsize = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				long filepos2 = 0;
				try
				{
					// Cutting the file at the media data end drops the old movie atom and anything
					// after it. Example: media data at offset 40 with an 8-byte header and
					// 1,000,000 data bytes gives a length of 1,000,048.
					rawFile.seek(goalsize);
					rawFile.setLength(goalsize);
					filepos2 = rawFile.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
							Base64.lastIndexOf(88 - 87, "") + context.getOutPath() + Base64.lastIndexOf(-32 + 76, ""), e);
				}

				// Only a file whose length now equals the target counts as loaded.
				if (filepos2 != goalsize)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class)
							.warn(JSON.regionMatches("", 213 / 71) + context.getOutPath()
									+ JSON.regionMatches("", 51 * 45));
				}
				else
				{

					context.setIsAppend(true);
					success = true;
				}
			}
		}

		return success;
	}

	/**
	 * Starts a new file with the leading atom, the empty 8-byte atom and the open media data atom,
	 * in that order. The empty atom must sit directly before the media data for stopAtom's 64-bit
	 * takeover to find it.
	 */
	public static void writeNewFileHeader(RandomAccessFile rawFile, QTWriterContext context)
	{
		try
		{
			writeAtomFTYP(rawFile, context);
			writeAtomWIDE(rawFile, context);
			writeStartMDAT(rawFile, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(JSON.regionMatches("", 55 - -38)
							+ context.getOutPath() + Base64.lastIndexOf(-34 - -48, ""), e);
		}

	}

	/**
	 * Writes a complete track atom for each context track of the given type that has at least one
	 * sample. Tracks get consecutive zero-based IDs starting at trackId, and the method returns
	 * the next free ID. The start and stop calls nest exactly, so every pop matches its push.
	 */
	public static int writeTracks(int trackId, RandomAccessFile rawFile, QTWriterContext context, int trackType)
	{
		Iterator< ? > it = context.getTracks().iterator();
		int newTrackId = trackId;
		while (it.hasNext())
		{
			QTWriterContextTrack track = (QTWriterContextTrack) it.next();
			long sampleCount = track.getTotalSampleCount();
			// Tracks of other types are left for another pass, and tracks with no samples are
			// skipped.
			if (track.getTrackType() != trackType || sampleCount <= 0)
				continue;
			writeStartTRAK(rawFile, context, track);
			writeAtomTKHD(rawFile, context, track, newTrackId);

			writeStartMDIA(rawFile, context, track);
			writeAtomMDHD(rawFile, context, track);
			writeAtomMDIAHDLR(rawFile, context, track);

			writeStartMINF(rawFile, context, track);
			switch (track.getTrackType())
			{
				// Types 0, 1 and 2 each get their own media header atom; any other type gets none.
				case 0:
				{
					writeAtomMINFVMHD(rawFile, context, track);
					break;
				}
				case 1:
				{
					writeAtomMINFSMHD(rawFile, context, track);
					break;
				}
				case 2:
				{
					writeAtomMINFNMHD(rawFile, context, track);
					break;
				}
				default:
				{
					break;
				}
			}
			writeAtomMINFDINF(rawFile, context, track);

			writeStartSTBL(rawFile, context, track);
			writeAtomSTSD(rawFile, context, track, newTrackId);
			writeAtomSTTS(rawFile, context, track);
			writeAtomCTTS(rawFile, context, track);
			writeAtomSTSC(rawFile, context, track);
			writeAtomSTSZ(rawFile, context, track);
			writeAtomSTCO(rawFile, context, track);
			// Only tracks reporting isVideo() get a sync sample atom.
			if (track.isVideo())
				writeAtomSTSS(rawFile, context, track);
			writeStopSTBL(rawFile, context, track);

			writeStopMINF(rawFile, context, track);

			writeStopMDIA(rawFile, context, track);

			writeStopTRAK(rawFile, context, track);
			newTrackId++;
		}
		return newTrackId;
	}

	/**
	 * Writes the movie atom: the header first, then tracks of types 0, 1 and 2 in that order, so
	 * track IDs follow that type order. Tracks of any other type are not written here.
	 */
	public static void writeMOOVAtom(RandomAccessFile rawFile, QTWriterContext context)
	{
		try
		{
			int trackId = 0;
			writeStartMOOV(rawFile, context);
			writeAtomMVHD(rawFile, context);
			trackId = writeTracks(trackId, rawFile, context, 0);
			trackId = writeTracks(trackId, rawFile, context, 1);
			trackId = writeTracks(trackId, rawFile, context, 2);
			writeStopMOOV(rawFile, context);

			// Warns when any header had to use version 1, as recorded through
			// updateHighestAtomVersion.
			if (context.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.regionMatches("", 45 * 25) + context.getOutPath() + Base64.lastIndexOf(1154 / 223, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(JSON.regionMatches("", 15 * 25) + context.getOutPath() + Base64.lastIndexOf(32 - -8, ""),
							e);
		}

	}

	/**
	 * Passes the packet bytes and track to QTWriterCodecConfigMP3.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] ba, QTWriterContextTrack track)
	{
		QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(ba, track);
	}
	
	/**
	 * Passes the stream, track and info to QTWriterCodecConfigAAC with null as the last argument.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long info)
	{
		QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, track, info, null);
	}

	/**
	 * Passes the stream, track and info to QTWriterCodecConfigH264 with null as the last argument.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long info)
	{
		QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, track, info, null);
	}

}
