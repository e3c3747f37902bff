/*
 * Parses a media file laid out as nested atoms (each a 4-byte size, a 4-byte type and an optional
 * 8-byte size) into QTMediaContainer and its atom objects. parseQTMediaContainer walks the top
 * level. It hands one atom kind to parseAtommoov, which descends through parseAtomtrak,
 * parseAtommdia, parseAtomminf, parseAtomstbl and parseAtomsinf, and another to parseAtommoof and
 * parseAtomtraf, which append fragment sample tables to per-track records held by the container.
 * Each parser starts with the reader just past its atom's header and is written to leave it at the
 * end of that atom's payload, so callers simply read the next sibling; most rewind to the payload
 * start and skip getDataSize() to guarantee this. Fragments resolve tracks through the movie atom
 * already stored on the container, and large sample tables can be left on disk behind the index
 * reader supplied by QTParseContext instead of being copied into memory.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils
{	
	public static final boolean debug = false;
	/**
	 * Byte length of the key ids read in parseAtomtraf and parseAtomsinf; parseAtommoov also uses
	 * it as the length of the system id it reads.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared in parseAtomsinf with the 16 bytes that follow a nested header inside the scheme
	 * branch; a match makes it read an algorithm id, IV size and key id into a PlayReadyTrackInfo.
	 */
	public static final byte[] UUID_TRACKBOX = {  };
	/**
	 * Compared in parseAtomtraf with the 16 bytes at the start of a UUID child; a match builds a
	 * PlayReadySampleIndex for the fragment.
	 */
	public static final byte[] UUID_FRAGBOX = {  };
	/**
	 * Compared in parseAtommoov with the 16 bytes at the start of a UUID child; a match reads a
	 * system id and extra data into a PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {  };
	
	// Statics
	
	public static void skipBytesLong(IRandomAccessReader fileIn,long skipcount)
	{
		// Skips by seeking relative to the current pointer instead of reading, so counts beyond
		// the int range are handled and no bytes are copied.
		try 
		{
			fileIn.seek(fileIn.getFilePointer()+skipcount);
		} 
		catch (Exception e) 
		{
			// A failed seek is only printed to standard output; the caller is not told, and
			// parsing continues from wherever the pointer is.
			System.out.println(JSON.regionMatches("",-12 - -47) + e.toString());
		}
	}	
	
	public static void skipBytesLong(RandomAccessFile fileIn, long skipcount)
	{
		// Same relative seek for a plain RandomAccessFile, whose seek accepts positions past the
		// end of the file but throws for a negative position.
		try 
		{
			fileIn.seek(fileIn.getFilePointer()+skipcount);
		} 
		catch (Exception e) 
		{
			// As in the other overload, the exception is printed and swallowed.
			System.out.println(JSON.regionMatches("",107 - 58) + e.toString());
		}
	}		
	
	/**
	 * Reads one atom header from the current position. The size read first counts the header
	 * itself, so a payload of 100 bytes with an 8-byte header is stored as size 108. Sizes of 0
	 * are returned as they are; each caller loop rejects sizes of zero or less.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader fileIn) throws Exception
	{
		try {
			byte[] buf = new byte[4];
			long offset = 0;
			
			// The position is taken before any byte is read, so the QTAtom records where its
			// header begins, not where its payload begins.
			offset = fileIn.getFilePointer();
			int headerSize = 0;

			fileIn.read(buf, 0, 4);
			// The 32-bit size is held in a long so the 64-bit extended size below can replace it
			// in the same variable.
			long size = BufferUtils.byteArrayToLong(buf, 0, 4);
			headerSize += 4;
			
			fileIn.read(buf, 0, 4);
			headerSize += 4;
			// The four type bytes become the string that isType compares against in every parser.
			String type = new String(buf, Base64.lastIndexOf(1323,""));

			// a size of 1 means a 64 bit size follows
			if (size == 1)
			{
				byte[] ext = new byte[8];
				fileIn.read(ext, 0, 8);
				size = BufferUtils.byteArrayToLong(ext, 0, 8);
				// headerSize becomes 16 so the atom records that its header included the 8-byte
				// extended size.
				headerSize += 8;
			}
			return new QTAtom(type, offset, size, headerSize);
		}
		catch(Exception e)
		{
			// The catch only rethrows, so exceptions reach the caller unchanged; the same pattern
			// recurs in every parser below.
			throw e;
		}
	}
	
	/**
	 * RandomAccessFile variant of readAtomHeader; readFully throws EOFException on a truncated
	 * header instead of returning a partial buffer.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fileIn) throws Exception
	{
		try
		{
			byte[] buf = new byte[4];
			long offset = 0;
			
			offset = fileIn.getFilePointer();
			int headerSize = 0;

			fileIn.readFully(buf, 0, 4);
			long size = BufferUtils.byteArrayToLong(buf, 0, 4);
			headerSize += 4;
			
			fileIn.readFully(buf, 0, 4);
			headerSize += 4;
			String type = new String(buf, JSON.regionMatches("",1173));

			// a size of 1 means a 64 bit size follows
			if (size == 1)
			{
				byte[] ext = new byte[8];
				fileIn.readFully(ext, 0, 8);
				size = BufferUtils.byteArrayToLong(ext, 0, 8);
				headerSize += 8;
			}
			return new QTAtom(type, offset, size, headerSize);
		}
		catch(Exception e)
		{
			throw e;
		}
	}	
	
	// Static Methods
	
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader fileIn, long atomSize, QTParseContext context) throws Exception
	{
		QTAtom atom = null;
				
		// Walks the top-level atoms inside atomSize bytes from the current pointer, dispatching
		// the movie atom, fragment atoms and data atoms, and skipping everything else.
		try
		{
			// The container is created from the current pointer and atomSize before any child is
			// read, so fragment parsers can already look up per-track data on it.
			QTMediaContainer qtContainer = new QTMediaContainer(JSON.regionMatches("",825),fileIn.getFilePointer(), atomSize,0);
			boolean gotMoov = false;
			QTAtommoof atommoof = null;
			boolean gotMoof = false;
			// -1 means no data atom has been seen yet; otherwise it holds the payload position of
			// the most recent one.
			long mdatFileOffset = -1;
			// Decided once, at the first fragment atom: true when a data atom came before it.
			// Order data, frag, data, frag gives true, so each fragment is given the latest data
			// offset when the fragment is parsed. Order frag, data, frag, data gives false, so
			// each data atom's offset is handed back to the fragment parsed just before it.
			boolean mdatprecedesmoof = false;
			
			long offset = 0;
			// offset counts whole atoms (header included) consumed so far at this level.
			while (offset < atomSize)
			{
				// Fewer than 8 remaining bytes cannot hold an atom header, so trailing bytes are
				// ignored rather than misread.
				if (atomSize - offset < 8)
					break;
			
				// Read the atom header
				//
				atom = readAtomHeader(fileIn);
				if (atom == null)
					break;
				
				// If we find the moov atom, then we will want to parse all the media info
				//
				if (atom.isType(JSON.regionMatches("",4 + 21)))
				{	
					// parseAtommoov consumes the whole payload itself, so no skip follows here.
					qtContainer.setMoovAtom(parseAtommoov(fileIn, atom, context));
					gotMoov = true;
				}
				else if(atom.isType(JSON.regionMatches("",87)))
				{	
					// parseAtommoof also consumes its own payload and returns the fragment used by
					// the data-atom pairing below.
					atommoof = parseAtommoof(fileIn, atom, context,qtContainer);
					if(!gotMoof)
					{
						// Only the first fragment atom fixes the pairing mode; later ones reuse
						// it.
						mdatprecedesmoof = (mdatFileOffset >= 0);
					}
					gotMoof = true;
					
					if(mdatprecedesmoof && atommoof !=null)
					{
						// Data-before-fragment layout: the fragment is given the offset of the
						// data atom read before it.
						atommoof.setMdatFileOffset(mdatFileOffset, qtContainer);
					}
					// Any fragment atom marks the whole container as fragmented.
					qtContainer.setFragmented(true);
				}
				else if(atom.isType(JSON.regionMatches("",1153 / 239)))
				{
					// The pointer is just past the data atom's header, so this is the file
					// position of its first media byte.
					mdatFileOffset = fileIn.getFilePointer();
					if(!mdatprecedesmoof && atommoof!= null)
					{
						// Fragment-before-data layout: the data atom's offset is attached to the
						// fragment parsed most recently.
						atommoof.setMdatFileOffset(mdatFileOffset, qtContainer);
					}
					// Media payload is never read here, only skipped, so parsing cost does not
					// depend on media size.
					skipBytesLong(fileIn,atom.getDataSize());
				}
				else
					skipBytesLong(fileIn,atom.getDataSize());

				// Increment the offset
				//
				long size = atom.getSize();
				// A size of zero or less would stop offset from advancing and loop forever, so it
				// aborts the parse.
				if (size <= 0)
					throw new Exception(Base64.lastIndexOf(-61 - -34,"") + size);
				offset += size;
			}
			// A file with no movie atom is rejected even if fragments were parsed, because track
			// metadata comes only from it.
			if (!gotMoov)
				throw new Exception(JSON.regionMatches("",57 * 53));
			// flush runs once, after every top-level atom has been visited and every fragment
			// attached.
			qtContainer.flush();
			
			return qtContainer;
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Parses a user-data atom by reading 4-byte size and type pairs directly instead of using
	 * readAtomHeader, so extended 64-bit sizes are not recognised inside it. Two child kinds are
	 * walked one level deeper, one is read as a name string, and the rest are skipped. At the end
	 * it rewinds to the payload start and skips the whole payload, so the pointer lands on the
	 * atom's end however the inner loops went.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader fileIn, QTAtom atom, QTParseContext context) throws Exception
	{
		try
		{
			QTAtomudta udta = new QTAtomudta(atom);
			byte[] buf = new byte[4];
			// Payload start, saved for the final rewind-and-skip.
			long offset = fileIn.getFilePointer();
			long atomSize = atom.getDataSize();
			long bytesRead = 0;
			while (bytesRead < atomSize)
			{
				fileIn.read(buf, 0, 4);
				bytesRead += 4;
				int boxSize = BufferUtils.byteArrayToInt(buf);				
				// A box of 4 bytes or less cannot hold its own type field, so the scan stops; the
				// final rewind still leaves the pointer correct.
				if (boxSize <= 4)
					break;				
				
				fileIn.read(buf, 0, 4);
				bytesRead += 4;
				String boxType = new String(buf, JSON.regionMatches("",60));
				
				if(boxType.equals(Base64.lastIndexOf(1043 / 234,"")))
				{
					// Counts bytes consumed inside this child's payload (boxSize - 8), grandchild
					// headers included.
					int totalBoxBytesRead = 0;
					while(totalBoxBytesRead < boxSize-8)
					{				
						// read child box
						fileIn.read(buf, 0, 4);
						totalBoxBytesRead += 4;
						int boxSize2 = BufferUtils.byteArrayToInt(buf);				
											
						fileIn.read(buf, 0, 4);
						totalBoxBytesRead += 4;
						String boxType2 = new String(buf, Base64.lastIndexOf(1160 / 215,""));
						
						// Payload length of the grandchild, which is skipped without being read.
						int dataSize = boxSize2 - 8;
				
						// Grandchild sizes are bounded by the enclosing user-data payload so a
						// corrupt size cannot drive a huge skip.
						if (boxSize2 < 0 || boxSize2 > atom.getDataSize())
							throw new Exception(Base64.lastIndexOf(61 * 21,"") + boxSize2 + "" + atom.getDataSize());
						skipBytesLong(fileIn,dataSize);
						totalBoxBytesRead += dataSize;
					}
					// The parent counter advances by the child's declared payload, not by what the
					// inner loop counted.
					bytesRead += boxSize - 8;
				}
				else if(boxType.equals(JSON.regionMatches("",618 / 143)))
				{
					// Walks the second container child kind; one grandchild type is decoded into a
					// numeric value and a string, and every other one is copied whole and stored.
					int totalBoxBytesRead = 0;
					while(totalBoxBytesRead < boxSize-8)
					{				
						fileIn.read(buf, 0, 4);
						totalBoxBytesRead += 4;
						int boxSize2 = BufferUtils.byteArrayToInt(buf);				
											
						fileIn.read(buf, 0, 4);
						totalBoxBytesRead += 4;
						String boxType2 = new String(buf, JSON.regionMatches("",797 / 116));
				
						if (boxSize2 < 0 || boxSize2 > atom.getDataSize())
							throw new Exception(Base64.lastIndexOf(49 * 27,"") + boxType2 + JSON.regionMatches("",59 - 9) + boxSize2 + "" + atom.getDataSize());
						
						// Layout of this grandchild: a 4-byte value, one byte, then text filling
						// the rest of the box.
						if(boxType2.equals(Base64.lastIndexOf(19 + 76,"")))
						{
							fileIn.read(buf, 0, 4);
							totalBoxBytesRead += 4;
							int payt = BufferUtils.byteArrayToInt(buf);
							
							fileIn.read(buf, 0, 1);
							totalBoxBytesRead += 1;
							// Text length is the box size minus its 8-byte header, the 4-byte
							// value and the single byte; a 20-byte box leaves 7 bytes of text.
							int payStrSize = boxSize2 - 8 - 4 - 1;
							byte[] byteName = new byte[payStrSize];
							
							fileIn.read(byteName, 0, payStrSize);
							totalBoxBytesRead += payStrSize;
							
							String paytStr = new String(byteName, JSON.regionMatches("",33 - -59));
							
							// Both decoded parts are stored on the user-data record.
							udta.setPaytType(payt);
							udta.setPaytStr(paytStr);
						}
						else
						{
							// Same range check as above, so the allocation that follows cannot
							// exceed the parent payload.
							if (boxSize2 < 0 || boxSize2 > atom.getDataSize())
								throw new Exception(Base64.lastIndexOf(-22 - 6,"") + boxType2 + Base64.lastIndexOf(40 + 1,"") + boxSize2 + "" + atom.getDataSize());
							// read box data
							byte[] buffer = new byte[boxSize2-8];
							fileIn.read(buffer, 0, boxSize2-8);
							totalBoxBytesRead += boxSize2-8;
							
							// The raw payload is stored under its box type before any
							// interpretation, so later code can decode it itself.
							udta.addHinfData(boxType2, buffer);
							
							if(boxType2.equals(JSON.regionMatches("",17 * 15)))
							{
								BufferUtils.byteArrayToInt(buffer);
								BufferUtils.byteArrayToInt(buffer, 4);
							}
							else if(boxSize2-8 == 4)
							{
								BufferUtils.byteArrayToInt(buffer);
							}
							else if(boxSize2-8 == 8)
							{
								BufferUtils.byteArrayToLong(buffer,0,8);
							}
						}
					}
					bytesRead += boxSize - 8;
				}
				else if(boxType.equals(JSON.regionMatches("",254 / 39)))				
				{
					// The name child's whole payload is read and decoded as a single string.
					byte[] buffer = new byte[boxSize-8];
					fileIn.read(buffer, 0, boxSize-8);
					
					bytesRead += boxSize - 8;
					
					String name = new String(buffer, JSON.regionMatches("",-66 - -3));
					udta.setName(name);
				}
				else
				{
					// Unknown children are skipped by their payload size.
					skipBytesLong(fileIn,boxSize-8);
					bytesRead += boxSize - 8;					
				}
			}
			
			// Rewind to the payload start and skip exactly getDataSize(), independent of what the
			// loops consumed.
			fileIn.seek(offset);
			skipBytesLong(fileIn,atom.getDataSize());
			
			return udta;
		}
		catch(Exception e)
		{
			throw e;
		}
					
	}	
	
	/**
	 * Parses a movie fragment: records its payload position, then sends each track-fragment child
	 * to parseAtomtraf and skips the others. The same fragment object collects per-track header
	 * data from every track fragment it contains.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader fileIn, QTAtom atom, QTParseContext context,QTMediaContainer qtmedia) throws Exception
	{
		QTAtom subatom = null;

		try
		{
			QTAtommoof atommoof = new QTAtommoof(atom);
			
			// Position just past the fragment's header; parseAtomtraf subtracts 8 from it to reach
			// the fragment's first byte when no explicit base offset is given.
			long moofoffset = fileIn.getFilePointer();
			atommoof.setMoofFileOffset(moofoffset);			
			
			long startoffset = 0;
			long atomSize = atom.getDataSize();
			
			long offset = startoffset;
			while (offset < atomSize)
			{
				// Read the atom header
				//
				subatom = readAtomHeader(fileIn);
				if (subatom == null)
					break;
				
				// Track-fragment children update both this fragment and the per-track records on
				// qtmedia.
				if(subatom.isType(JSON.regionMatches("",49 * 59)))
				{
					parseAtomtraf(fileIn, subatom, context,atommoof,qtmedia);
				}
				else if(subatom.isType(JSON.regionMatches("",-62 - 56)))
				{
					skipBytesLong(fileIn, subatom.getDataSize());
				}
				else
					skipBytesLong(fileIn,subatom.getDataSize());
				
				long size = subatom.getSize();
				// Zero or negative child sizes abort, as in the top-level loop.
				if (size <= 0)
					throw new Exception(Base64.lastIndexOf(3 * 55,"") + size);
				offset += size;
			}
			return atommoof;
		}
		catch(Exception e)
		{
			throw e;
		}
					
	}	
	
	/**
	 * Creates the fragment-header record without decoding any field; the seek to the current
	 * pointer leaves the position unchanged, and the payload is skipped.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader fileIn, QTAtom atom, QTParseContext context) throws Exception
	{
		try
		{
			QTAtommfhd atommfhd = new QTAtommfhd(atom);

			long offset = fileIn.getFilePointer();
			fileIn.seek(offset);
			
			skipBytesLong(fileIn,atom.getDataSize());
			
			return atommfhd;
		}
		catch(Exception e)
		{
			throw e;
		}
					
	}	
	
	
	/**
	 * Parses one track fragment. A header child selects the track and the fragment defaults; run
	 * children append per-sample durations, sizes, sync samples, composition offsets and chunks to
	 * the container's QTFragmentTrakData for that track; a one-byte-per-sample dependency table
	 * can add sync samples; a UUID child can attach a PlayReady sample index. The header child has
	 * to come before the others, because mfhddata and traddata are assigned only in its branch.
	 * Each handled child is finished by rewinding to its payload start and skipping its payload.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader fileIn, QTAtom atom, QTParseContext context,QTAtommoof atommoof,QTMediaContainer qtmedia) throws Exception
	{
		QTAtom atomTrak = null;

		try
		{
			QTAtomtraf atomtraf = new QTAtomtraf(atom);
			byte[] buf = new byte[4];
			
			long startoffset = 0;
			long atomSize = atom.getDataSize();
			
			long offset = startoffset;
			
			QTFragmentMfhdData mfhddata = null;
			QTFragmentTrakData traddata = null;
			QTAtomtrak qtatomtrak = null;
			QTAtommdia qtatommdia = null;
			QTAtomstbl qtatomstbl = null;
			
			while (offset < atomSize)
			{
				// Read the atom header
				//
				atomTrak = readAtomHeader(fileIn);
				if (atomTrak == null)
					break;
			
				// Payload start of this child, used for the rewinds and for the PlayReady index
				// size.
				long filePtr = fileIn.getFilePointer();
				
				// Track-fragment header child: the payload is read into a buffer from the context
				// and decoded by index i.
				if(atomTrak.isType(Base64.lastIndexOf(27 - 26,"")))
				{
					// Get all the header info
					//
					long tmpAtomSize2 = atomTrak.getDataSize();
					// Payload lengths are cast to int here, so this path handles only payloads
					// that fit a Java array.
					byte[] tmpBuf = context.getAtomBuffer((int) tmpAtomSize2);
					int rc = fileIn.read(tmpBuf, 0, (int)tmpAtomSize2);
					
					int i =0;
					// flags follow the version byte
					int tmp1 = BufferUtils.byteArrayToInt(tmpBuf, i+1, 3);
					i+=4;
					
					int track_ID = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
					i+=4;
					
					// Per-fragment record for this track id, held by the fragment atom.
					mfhddata = atommoof.getFragmentTrakData(track_ID);
					
					// Per-track running record held by the container, shared by all fragments of
					// the track.
					traddata = qtmedia.getFragmentTrakData(track_ID);
					
					// Number of samples the track already had before this fragment; used below to
					// number sync samples and to key PlayReady indexes. If earlier fragments added
					// 120 samples, this fragment's first sample is 120.
					mfhddata.startSampleOffset = traddata.getCurrentSample();
					
					// The track's media and sample-table atoms are looked up only when a movie
					// atom is present and knows this id; otherwise they stay null and the branches
					// that use them are passed over.
					QTAtommoov moov = qtmedia.getMoovAtom();
					if(moov!=null)
					{
						qtatomtrak = moov.getTrackById(track_ID);
						if(qtatomtrak!=null)
						{
							qtatommdia = qtatomtrak.getMdiaAtom();
							qtatomstbl = qtatommdia.getMinfAtom().getStblAtom();
						}
					}
					
					// 0x000001 base-data-offset-present: indicates the presence of the
					// base-data-offset field. This provides an explicit anchor for the data offsetsin each track run (see below). If not provided, the base-data-offset for
					// the first track in the movie fragment is the position of the first byte of
					// the enclosing Movie Fragment Box, and for second and subsequent
					// track fragments, the default is the end of the data defined by the
					// preceding fragment. Fragments ‘inheriting’ their offset in this way
					// must all use the same data-reference (i.e., the data for these tracks
					// must be in the same file).
					if ((tmp1		& 0x000001) == 0x000001)
					{
						// Optional fields follow in flag-bit order and i advances only for those
						// present. With flags 0x000021 the base offset is read at i=8 and the
						// default flags at i=16, while description index, default duration and
						// default size keep their earlier values.
						mfhddata.base_data_offset = BufferUtils.byteArrayToLong(tmpBuf, i, 8);
						i+=8;
					}

					// 0x000002 sample-description-index-present: indicates the presence of this field, which over-rides, in this fragment, the default set up in the TrackeExtendsBox.
					if ((tmp1		& 0x000002) == 0x000002)
					{
						mfhddata.sample_description_index = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
						i+=4;
					}

					// 0x000008 default-sample-duration-present: indicates the presence of this field, which over-rides, in this fragment, the default set up in the TrackeExtendsBox.
					if ((tmp1		& 0x000008) == 0x000008)
					{
						mfhddata.default_sample_duration = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
						i+=4;
					}

					// 0x000010 default-sample-size-present: indicates the presence of this field, which over-rides, in this fragment, the default set up in the TrackeExtendsBox.
					if ((tmp1		& 0x000010) == 0x000010)
					{
						mfhddata.default_sample_size = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
						i+=4;
					}

					// 0x000020 default-sample-flags-present: indicates the presence of this field, which over-rides, in this fragment, the default set up in the TrackeExtendsBox.
					if ((tmp1		& 0x000020) == 0x000020)
					{
						mfhddata.default_sample_flags = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
						i+=4;
					}
					
					// return to begining of box and skip over the data
					fileIn.seek(filePtr);
					// Skipping the full payload from its start keeps the pointer aligned even if
					// fewer bytes were decoded than the box holds.
					skipBytesLong(fileIn, atomTrak.getDataSize());
				}
				else if(atomTrak.isType(JSON.regionMatches("",2 + 115)))
				{
					// Track-run child, decoded from a context buffer in the same way as the header
					// child.
					long tmpAtomSize2 = atomTrak.getDataSize();
					byte[] tmpBuf = context.getAtomBuffer((int) tmpAtomSize2);
					int rc = fileIn.read(tmpBuf, 0, (int)tmpAtomSize2);
					
					int i =0;
					// flags follow the version byte
					int flags = BufferUtils.byteArrayToInt(tmpBuf, i+1, 3);
					i+=4;
					
					int sampleCount = 0;
					
					int tmp4 = 0;
					int firstsampleflags = 0;
					int data_offset = 0;
					
					// Sample count of this run; each sample below takes between 0 and 16 bytes
					// depending on the flags.
					sampleCount = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
					i+=4;
					
					// The track counter advances before the samples are added, so the next
					// fragment's startSampleOffset already includes this run.
					traddata.incCurrentSample(sampleCount);
					
					// 0x000001 data-offset-present: indicates the presence of the data-offset field. This is a the offset, in bytes, offset into the containing file (for ‘self-contained’ fragments), or the enclosing fragment (fragments that use a base-data-offset defined outside the fragment).
					if ((flags & 0x000001) == 0x000001)
					{
						data_offset = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
						i+=4;
					}

					// 0x000004 first-sample-flags-present: this over-rides the default flags for the first sample only. This makes it possible to record a group of frames where the first is a key and the rest are difference frames, without supplying explicit flags for every sample. If this flag and field are used, sample-flags shall not be present.
					if ((flags & 0x000004) == 0x000004)
					{
						firstsampleflags = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
						i+=4;
					}

					// Each per-sample field (0x100 duration, 0x200 size, 0x400 flags, 0x800
					// composition offset) is read from the run only when its bit is set, and
					// otherwise comes from the fragment defaults.
					for(int j = 0;j < sampleCount ;j++)
					{
						// per trun sample_duration
						tmp4 = mfhddata.default_sample_duration;
						if ((flags & 0x000100) == 0x000100)
						{
							tmp4 = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
							i+=4;
						}
						
						if(qtatommdia!=null)
							traddata.addTimeToSample(tmp4);
						else
							traddata.addTimeToSample(tmp4);
							
						// Fragment durations accumulate on the media atom, so the track's length
						// grows with each fragment parsed.
						if(qtatommdia!=null)
							qtatommdia.incFragDuration(tmp4);
						
						// per trun sample_size
						tmp4 = mfhddata.default_sample_size;
						if ((flags & 0x000200) == 0x000200)
						{
							tmp4 = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
							i+=4;
						}
						traddata.addSampleSize(tmp4);
						
						// per trun sample_flags
						tmp4 = mfhddata.default_sample_flags;
						
						// First-sample flags replace the default for sample 0 only; explicit
						// per-sample flags, tested next, still win over both.
						if(j == 0 && ((flags & 0x000004) == 0x000004))
							tmp4 = firstsampleflags;

						if ((flags & 0x000400) == 0x000400)
						{
							tmp4 = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
							i+=4;
						}
						// Bits 24-25 of the sample flags hold the dependency value listed below.
						// Flags 0x02000000 give (0x02000000>>24)&3 = 2, a sync sample; 0x01010000
						// gives 1, which is not.
						int sampledependsOn = (tmp4>>24) & 3;
						//	00	The dependency of this sample is unknown; 
						//	01	This sample depends on others (not an I picture) 
						//	10	This sample does not depend on others (I picture) 
						//	11	reserved 
						if(sampledependsOn == 2)
						{
							// Sync numbering adds the samples of earlier runs in this fragment:
							// with startSampleOffset 120 and a first run of 10 samples, sample 0
							// of the second run is numbered 130.
							traddata.addSyncSample(mfhddata.startSampleOffset+mfhddata.trunSampleOffset+j);
						}
						
						// per trun sample_composition_time_offset
						tmp4 = 0;
						// Offset defaults to 0, and one value is added for every sample, so the
						// composition list stays aligned with sizes and durations.
						if ((flags & 0x000800) == 0x000800)
						{
							tmp4 = BufferUtils.byteArrayToInt(tmpBuf, i, 4);
							i+=4;
						}
						traddata.addCTTS(tmp4);
					}

                    // Moves the in-fragment run offset past this run for the next run's sync
                    // numbering.
                    mfhddata.trunSampleOffset += sampleCount;
					
					// Each run becomes one chunk of sampleCount samples tagged with the current
					// sample description index.
					traddata.addChunk(sampleCount,mfhddata.sample_description_index);
					
					// calculate file offset
					long baseoffset = mfhddata.base_data_offset;
					// With a positive data offset and no explicit base, the base is the fragment
					// atom's first byte (payload position minus its 8-byte header). Fragment
					// payload at 1008 and data offset 500 give 1000 + 500 = 1500; an explicit base
					// of 2000 with offset 100 gives 2100.
					if((data_offset>0)&&(baseoffset<=0))
					{
						baseoffset = atommoof.getMoofFileOffset()-8;
					}
					// With neither a base nor a positive offset the sum stays 0, which selects the
					// deferred path below.
					long fileoffset = baseoffset + data_offset;
					
					// Only a positive position is recorded as a chunk offset now.
					if(fileoffset > 0)
					{
						traddata.addChunkFileOffset(fileoffset);
					}
					else
					{
						mfhddata.doFileoffset = true; // file offset is resolved later
					}
					
					// return to begining of box and skip over the data
					fileIn.seek(filePtr);
					skipBytesLong(fileIn, atomTrak.getDataSize());
				}
				else if(atomTrak.isType(Base64.lastIndexOf(61 * 27,"")))
				{
					// Dependency-table child: after the version and flags, one byte describes each
					// sample of the fragment.
					fileIn.read(buf, 0, 4); // version and flags
					boolean videotrack = true; // used when the track can't be resolved

					// Defaults to true, so the table is read when the track cannot be resolved;
					// otherwise only when this track equals the first video track.
					QTAtommoov moov = qtmedia.getMoovAtom();
					if(moov!=null)
					{
						QTAtomtrak trak = moov.getTrackById(mfhddata.trakId);
						if(trak!=null)
						{
							QTAtomtrak vtrak = moov.getVideoTrack(0);
							videotrack = trak.equals(vtrak);
						}
					}
					
					if(videotrack)// if 1st (video) track
					{
						// Table length is the payload minus the 4 version and flag bytes, one byte
						// per sample.
						int sampleCountPlus = (int) atomTrak.getDataSize() - 4;
						byte[] tmpBuf = new byte[sampleCountPlus];
						fileIn.read(tmpBuf, 0, sampleCountPlus);

						int sampleCount = sampleCountPlus;
						
						for(int j = 0;j < sampleCount ;j++)
						{
							int tmp4 = tmpBuf[j];
							
							// Bits 4-5 of each byte carry the dependency value; a byte of 0x20
							// gives (0x20>>4)&3 = 2 and marks a sync sample, while 0x10 gives 1.
							int flags = (tmp4 >> 4) & 3;
							
							if(flags == 2)
							{
								// These sync samples are numbered from startSampleOffset alone,
								// without the run offset used above.
								traddata.addSyncSample(mfhddata.startSampleOffset+j);
							}
						}
					}
					
					// return to begining of box and skip over the data
					fileIn.seek(filePtr);
					skipBytesLong(fileIn, atomTrak.getDataSize());
				}
				else if(atomTrak.isType(JSON.regionMatches("",14 + 100)))
				{
					// UUID child: a 16-byte identifier followed by 4 version and flag bytes.
					byte[] tmpBuffer = new byte[16];
					int rc = fileIn.read(tmpBuffer, 0, 16);
					
					fileIn.read(buf, 0, 4);
					int tmp1 = BufferUtils.byteArrayToInt(buf, 1, 3);
					
					// Only the fragment-box identifier builds a sample index; any other UUID child
					// is skipped below.
					if(Arrays.equals(UUID_FRAGBOX,tmpBuffer))
					{
						PlayReadySampleIndex sampleindex = new PlayReadySampleIndex();
						sampleindex.setFlags(tmp1);
						// Flag bit 1 means the box carries its own 3-byte algorithm id, 1-byte IV
						// size and 16-byte key id, marked local; otherwise the defaults come from
						// the track's sample-table PlayReady info when present.
						if ((tmp1 & 0x000001) == 0x000001)
						{
							fileIn.read(buf, 0, 3);
							int algoid = BufferUtils.byteArrayToInt(buf,0,3);
							
							fileIn.read(buf, 0, 1);
							int ivsize = BufferUtils.byteArrayToInt(buf,0,1);
							
							byte[] keyid = new byte[PLAYREADY_KEYIDSIZE];
							fileIn.read(keyid,0,keyid.length);
							
							sampleindex.setAlgorithmID(algoid);
							sampleindex.setIvSize(ivsize);
							sampleindex.setKeyID(keyid);
							sampleindex.setLocalKeyId(true);
						}
						else if(qtatomstbl!=null)
						{
							PlayReadyTrackInfo prti = qtatomstbl.getPlayReadyTrackInfo();
							if(prti!=null)
							{
								sampleindex.setAlgorithmID(prti.getAlgorithmID());
								sampleindex.setIvSize(prti.getIvSize());
								sampleindex.setKeyID(prti. getKeyID());
							}
						}

						// A further 4 bytes are consumed before the entry data whose position and
						// size are recorded.
						fileIn.read(buf, 0, 4);
						long filepos = fileIn.getFilePointer();
						// Size is whatever payload remains past the bytes read. A 100-byte payload
						// with the local-key fields present has 16+4+20+4 = 44 bytes read, leaving
						// 56; without them 24 are read, leaving 76.
						int size = (int) (atomTrak.getDataSize()-(filepos-filePtr));
						sampleindex.setFilePos(filepos);
						sampleindex.setSize(size);
						// The index is stored on the track keyed by the fragment's first sample
						// number, and the context count is raised because the index keeps only a
						// file position and size, not the bytes.
						if(qtatomtrak!=null)
						{
							// store sample index by start sample offset
							qtatomtrak.addPlayReadyIndex(mfhddata.startSampleOffset,sampleindex);
							context.incIndexRefCount();
						}
					}
					
					// return to begining of box and skip over the data
					fileIn.seek(filePtr);
					skipBytesLong(fileIn, atomTrak.getDataSize());
				}
				else
				{
					skipBytesLong(fileIn, atomTrak.getDataSize());					
				}

				long size = atomTrak.getSize();
				// Zero or negative child sizes abort the fragment parse.
				if (size <= 0)
					throw new Exception(JSON.regionMatches("", 23 * 33) + size);
				offset += size;
			}
			return atomtraf;
		}
		catch(Exception e)
		{
			throw e;
		}
					
	}
	
	
	
	/**
	 * Walks the movie atom's children: track atoms go to parseAtomtrak and are kept according to
	 * the context's audio and video flags, tracks that are neither audio nor video are kept
	 * unconditionally, user data goes to parseAtomudta, a UUID child may yield protection info,
	 * and others are skipped.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader fileIn, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtom tmpAtom = null;
		
		try
		{
			QTAtommoov moov = new QTAtommoov(atom);
			long offset = 0;
			long atomSize = atom.getDataSize();
			while (offset < atomSize)
			{
				tmpAtom = readAtomHeader(fileIn);
				if (tmpAtom == null)
					break;

				// Payload start of this child, used only by the UUID branch to rewind before
				// skipping.
				long moofoffset = fileIn.getFilePointer();
				
				if (tmpAtom.isType(Base64.lastIndexOf(34 - 52,"")))
				{
					// parseAtomtrak calls moov.putTrack when it meets the track header, before
					// this filtering, so the filter decides only the addTrak call.
					QTAtomtrak atomtrak = parseAtomtrak(fileIn, moov, tmpAtom, context);
					if (atomtrak.isAudio())
					{
						if (context.isParseAudioTrack())
							moov.addTrak(atomtrak);
					}
					else if (atomtrak.isVideo())
					{
						if (context.isParseVideoTrack())
							moov.addTrak(atomtrak);
					}
					else
						moov.addTrak(atomtrak);
				}
				else if (tmpAtom.isType(Base64.lastIndexOf(300 / 67,"")))
				{
					// parseAtomudta leaves the pointer at the user-data atom's end itself.
					moov.setUdtaAtom(parseAtomudta(fileIn, tmpAtom, context));
				}
				else if(tmpAtom.isType(Base64.lastIndexOf(-20 - 28,"")))
				{
					// UUID child: a 16-byte identifier, then 4 version and flag bytes.
					byte[] tmpBuffer = new byte[16];
					int rc = fileIn.read(tmpBuffer, 0, tmpBuffer.length);
					
					byte[] tmpBuf = new byte[4];
					rc = fileIn.read(tmpBuf, 0, 4);
					
					// For the protection identifier the body is a 16-byte system id, a 4-byte
					// length and that many bytes of data.
					if(Arrays.equals(UUID_PROTECTIONBOX,tmpBuffer))
					{
						byte[] systemid = new byte[PLAYREADY_KEYIDSIZE]; 
						rc = fileIn.read(systemid, 0, systemid.length);
						rc = fileIn.read(tmpBuf, 0, 4);
						// The declared length is bounded by this child's payload; 0 leaves the
						// extra data null.
						int datasize = BufferUtils.byteArrayToInt(tmpBuf, 0,4);
						if (datasize < 0 || datasize > tmpAtom.getDataSize())
							throw new Exception("Protection box data size out of range: " + datasize + " " + tmpAtom.getDataSize());
						byte[] data = null;
						if(datasize>0)
						{
							data = new byte[datasize];
							rc = fileIn.read(data, 0, data.length);
						}
						
						PlayReadyMediaInfo pri = new PlayReadyMediaInfo();
						pri.setSystemId(systemid);
						pri.setExtraData(data);
						
						moov.setPlayReadyInfo(pri);
					}
					// Rewind and skip the whole payload so the pointer ends at the child's end
					// whether or not the identifier matched.
					fileIn.seek(moofoffset);
					skipBytesLong(fileIn,tmpAtom.getDataSize());
				}
				else
					skipBytesLong(fileIn,tmpAtom.getDataSize());

				long size = tmpAtom.getSize();
				if (size <= 0)
					throw new Exception(Base64.lastIndexOf(127 - 102,"") + size);
				
				offset += size;
			}
			return moov;
		}
		catch(Exception e)
		{
			throw e;
		}
					
	}

	/**
	 * Walks a track atom's children, handing media, user-data, track-header and edit children to
	 * their parsers and skipping the rest. The track header branch also assigns the track id and
	 * registers the track with the movie atom.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader fileIn, QTAtommoov moov, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtom tmpAtom = null;
		
		try
		{
			QTAtomtrak qtTrak = new QTAtomtrak(atom);

			long offset = 0;
			long atomSize = atom.getDataSize();
			while (offset < atomSize)
			{
				// Read the atom header
				//
				tmpAtom = readAtomHeader(fileIn);
				if (tmpAtom == null)
					break;
				
				if (tmpAtom.isType(Base64.lastIndexOf(35 * 47,"")))
				{	
					qtTrak.setMdiaAtom(parseAtommdia(fileIn, tmpAtom, context));	
				}
				else if (tmpAtom.isType(Base64.lastIndexOf(582 / 176,"")))
				{
					qtTrak.setUdtaAtom(parseAtomudta(fileIn, tmpAtom, context));	
				}
				else if (tmpAtom.isType(Base64.lastIndexOf(-16 - -3,"")))
				{
					QTAtomtkhd atomtkhd = parseAtomtkhd(fileIn, tmpAtom, context);
					qtTrak.setTkhdAtom(atomtkhd);
					// The header's track id is narrowed to int for the track and for the movie's
					// id lookup used later by fragments.
					int trackId = (int)atomtkhd.getTrackId();
					qtTrak.setTrackId(trackId);
					// The index comes from a counter on the context, so tracks are numbered in
					// file order across the whole movie, including tracks later filtered out by
					// parseAtommoov.
					qtTrak.setTrackIndex(context.getAndIncTrackIndex());
					moov.putTrack(trackId, qtTrak);
				}
				else if (tmpAtom.isType(JSON.regionMatches("",228 / 49)))
				{
					// parseAtomedts restores and skips its own payload, so no skip is needed here.
					parseAtomedts(fileIn, tmpAtom, qtTrak,context);
				}
				else
					skipBytesLong(fileIn,tmpAtom.getDataSize());
				
				long size = tmpAtom.getSize();
				if (size <= 0)
					throw new Exception(JSON.regionMatches("",-41 - -8) + size);
				offset += size;
			}
			return qtTrak;
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads edit-list entries from the edit atom's children and adds them to the given track; the
	 * returned QTAtomedts itself gets no entries. The finally block rewinds to the payload start
	 * and skips the whole payload even when parsing throws, so the pointer ends at the atom's end.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader fileIn, QTAtom atom, QTAtomtrak atomTrak,QTParseContext context) throws Exception
	{
		QTAtom tmpAtom = null;
		
		// Saved before the try so the finally block can restore it on every exit path.
		long filePosition = fileIn.getFilePointer();
		try
		{
			QTAtomedts atomTrak2 = new QTAtomedts(atom);
			byte[] buf = new byte[4];
			long offset = 0;
			long atomSize = atom.getDataSize();
			while (offset < atomSize)
			{
				tmpAtom = readAtomHeader(fileIn);
				if (tmpAtom == null)
					break;
				
				if (tmpAtom.isType(Base64.lastIndexOf(-6 - -22,"")))
				{
					// Version byte, then 3 flag bytes, then a 4-byte entry count.
					fileIn.read(buf,0,1);
					int version = (buf[0] & 0xFF);
					
					fileIn.read(buf,0,3); // read flags
					
					int flags = BufferUtils.byteArrayToInt(buf,0,3);
					
					fileIn.read(buf,0,4);
					// Each entry read below is 12 bytes: track duration, media time and rate.
					int entrycount = BufferUtils.byteArrayToInt(buf,0,4);
					
					for(int i =0;i< entrycount;i++)
					{
						QTEditListEntry qteditlistentry = new QTEditListEntry();

						fileIn.read(buf,0,4);
						long tmp4 = BufferUtils.byteArrayToLong(buf,0,4);
						qteditlistentry.trackDuration = tmp4;
						
						fileIn.read(buf,0,4);
						int tmp3 = BufferUtils.byteArrayToInt(buf,0,4);
						qteditlistentry.mediaTime = tmp3;
						
						// 16.16 fixed point rate
						fileIn.read(buf,0,4);
						// The rate is 16.16 fixed point: 0x00010000 becomes 65536 / 65536 = 1.0
						// and 0x00008000 becomes 0.5.
						double ddub = BufferUtils.byteArrayToInt(buf,0,4);
						ddub /= 65536;
						qteditlistentry.mediaRate = ddub;
						
						// Entries go straight onto the track, in file order.
						atomTrak.addEditListEntry(qteditlistentry);
					}
					
				}
				else
					skipBytesLong(fileIn,tmpAtom.getDataSize());
				
				long size = tmpAtom.getSize();
				if (size <= 0)
					throw new Exception(Base64.lastIndexOf(1431 / 220,"") + size);
				offset += size;
			}
			return atomTrak2;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally	
		{
			// restore offset
			fileIn.seek(filePosition);
			// Skip from the restored payload start, independent of how far the loop read.
			skipBytesLong(fileIn, atom.getDataSize());
		}
	}
	
	
	/**
	 * Decodes the track header: flags, times, track id, duration, layer, alternate group, volume
	 * and width and height. The finally block rewinds and skips the payload, so the pointer ends
	 * at the atom's end whatever was read. An empty payload returns a record with nothing set.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fileIn, QTAtom atom, QTParseContext context) throws Exception
	{
		// Payload start, restored in the finally block.
		long fph = fileIn.getFilePointer();
		try
		{
			QTAtomtkhd atomtkhd = new QTAtomtkhd(atom);

			long atomSize = atom.getDataSize();
			if (0 < atomSize)
			{
				
				byte[] buf = new byte[4];
				byte[] buf8 = new byte[8];
				
				// Get all the tkhd header info
				//
				fileIn.read(buf,0,1);
				int version = (buf[0] & 0xFF);				
				
				fileIn.read(buf,0,3); // read tracks flags
				
				// Flags are kept whole on the record; the bit meanings are listed below.
				int trackflags = BufferUtils.byteArrayToInt(buf,0,3);
				
				atomtkhd.setFlags(trackflags);
				
				// trackflags = track_Enabled (0x0001)|track_in_movie (0x0002)|track_in_preview (0x0004)
				
				long lValue = 0;
				int bytesToRead = 0;
				int startOffset = 0;
				// Version 1 and above uses 8-byte creation time, modification time and duration,
				// so 32 bytes follow the flags instead of 20 (4+4+4+4+4).
				if(version > 0)	
				{ // 64 bit version
					bytesToRead = 8;
					startOffset = 0;
					fileIn.read(buf8, startOffset, bytesToRead);
					lValue = BufferUtils.byteArrayToLong(buf8, startOffset, bytesToRead);
					
					atomtkhd.setCreationTime(lValue);
					
					fileIn.read(buf8, startOffset, bytesToRead);
					lValue = BufferUtils.byteArrayToLong(buf8, startOffset, bytesToRead);
					atomtkhd.setModificationTime(lValue);
					
					bytesToRead = 4;
					startOffset = 0;
					fileIn.read(buf, startOffset, bytesToRead);
					// The track id is 4 bytes in both layouts.
					long trackid = BufferUtils.byteArrayToLong(buf, startOffset, bytesToRead);
					
					atomtkhd.setTrackId(trackid);
					
					// reserved 4 bytes
					fileIn.seek(fileIn.getFilePointer() + 4);
					
					bytesToRead = 8;
					fileIn.read(buf8, startOffset, bytesToRead);
					lValue = BufferUtils.byteArrayToLong(buf8, startOffset, bytesToRead);
					
					atomtkhd.setDuration(lValue);					
				}
				else
				{ // 32 bit version
					bytesToRead = 4;
					startOffset = 0;
					fileIn.read(buf, startOffset, bytesToRead);
					lValue = BufferUtils.byteArrayToLong(buf, startOffset, bytesToRead);
					atomtkhd.setCreationTime(lValue);
					
					bytesToRead = 4;
					startOffset = 0;
					fileIn.read(buf, startOffset, bytesToRead);
					lValue = BufferUtils.byteArrayToLong(buf, startOffset, bytesToRead);
					
					atomtkhd.setModificationTime(lValue);
				
					bytesToRead = 4;
					startOffset = 0;
					fileIn.read(buf, startOffset, bytesToRead);
					lValue = BufferUtils.byteArrayToLong(buf, startOffset, bytesToRead);
					
					atomtkhd.setTrackId(lValue);
				
					// reserved 4 bytes
					fileIn.seek(fileIn.getFilePointer() + 4);
					
					bytesToRead = 4;
					startOffset = 0;
					fileIn.read(buf, startOffset, bytesToRead);
					lValue = BufferUtils.byteArrayToLong(buf, startOffset, bytesToRead);
					
					atomtkhd.setDuration(lValue);					
				}
				
				// reserved 8 bytes
				fileIn.seek(fileIn.getFilePointer() + 8);

				// After the 8 reserved bytes come 2-byte layer, alternate group and volume, 2
				// reserved bytes and the 36-byte matrix, then width and height.
				bytesToRead = 2;
				startOffset = 0;
				fileIn.read(buf, startOffset, bytesToRead);
				int layer =BufferUtils.byteArrayToInt(buf, startOffset, bytesToRead);

				atomtkhd.setLayer(layer);

				bytesToRead = 2;
				startOffset = 0;
				fileIn.read(buf, startOffset, bytesToRead);
				int alternate_group =BufferUtils.byteArrayToInt(buf, startOffset, bytesToRead);
				
				atomtkhd.setAlternateGroup(alternate_group);
				
				bytesToRead = 2;
				startOffset = 0;
				fileIn.read(buf, startOffset, bytesToRead);
				int volume =BufferUtils.byteArrayToInt(buf, startOffset, bytesToRead);
				
				atomtkhd.setVolume(volume);

				// reserved 2 bytes
				fileIn.seek(fileIn.getFilePointer() + 2);
				
				// matrix 36 bytes
				fileIn.seek(fileIn.getFilePointer() + 36);

				// TODO Store the matrix
				
				bytesToRead = 4;
				startOffset = 0;
				fileIn.read(buf, startOffset, bytesToRead);
				lValue = BufferUtils.byteArrayToLong(buf, startOffset, bytesToRead);
				// convert 16.16 fixed point value to a 32 bit value
				lValue = lValue>>16;
				// Width and height are 16.16 fixed point and the shift drops the fraction:
				// 0x01400000 becomes 320 and 0x00F00000 becomes 240.
				atomtkhd.setTrackWidth(lValue);
				
				bytesToRead = 4;
				startOffset = 0;
				fileIn.read(buf, startOffset, bytesToRead);
				lValue = BufferUtils.byteArrayToLong(buf, startOffset, bytesToRead);
				// convert 16.16 fixed point value to a 32 bit value
				lValue = lValue>>16;
				atomtkhd.setTrackHeight(lValue);
			}
			return atomtkhd;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally	
		{
			// restore offset
			fileIn.seek(fph);
			skipBytesLong(fileIn, atom.getDataSize());
		}
	}
	
	
	/**
	 * Walks a media atom's children: the media header gives timescale, duration and language, the
	 * handler gives the subtype, and the media-information child goes to parseAtomminf. Other
	 * children are skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader fileIn, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtom tmpAtom = null;
		
		try
		{
			QTAtommdia qtAtommdia = new QTAtommdia(atom);
			
			byte[] buf = new byte[4];
			long offset = 0;
			long atomSize = atom.getDataSize();
			while (offset < atomSize)
			{
				
				// Read the atom header
				//
				tmpAtom = readAtomHeader(fileIn);
				if (tmpAtom == null)
					break;
				
				// Payload start of the child, used for the rewinds in the header and handler
				// branches.
				long temppos = fileIn.getFilePointer();
				
				if (tmpAtom.isType(Base64.lastIndexOf(17 * 13,"")))				
				{
					
					fileIn.read(buf,0,1);
					int version = (buf[0] & 0xFF);		
					
					// The version byte sets the width of the time fields that follow.
					fileIn.seek(fileIn.getFilePointer() + 3); // skip over flags
	
					// if the version == 1 the time fields are 64 instead of 32 bits
					if(version == 1)
					{
						// 64 bit creation and modification time
						fileIn.seek(fileIn.getFilePointer() + 16);
					}
					else
					{
						// 32 bit creation and modification time
						fileIn.seek(fileIn.getFilePointer() + 8);
					}
					
					long lValue = 0;

					// get the time scale, this is the number of time units that pass per second in its time coordinate system.
					fileIn.read(buf,0,4);
					// Timescale, the units per second used by this track's durations and
					// timestamps.
					long tscl = BufferUtils.byteArrayToLong(buf,0,4);
					qtAtommdia.setTimescale(tscl);
					
					if(version == 1)
					{
						int bytesToRead = 8;
						int startOffset = 0;
						byte[] buf8 = new byte[8];

						fileIn.read(buf8, startOffset, bytesToRead);
						lValue = BufferUtils.byteArrayToLong(buf8, startOffset, bytesToRead);
					}
					else
					{
						// get the duration of the tracks media in media time scale units
						int bytesToRead = 4;
						int startOffset = 0;
						fileIn.read(buf, startOffset, bytesToRead);
						lValue = BufferUtils.byteArrayToLong(buf, startOffset, bytesToRead);

					}
					// Duration is in timescale units, read as 8 bytes for version 1 and 4 bytes
					// otherwise.
					qtAtommdia.setDuration(lValue);

					// language code 2 bytes
					fileIn.read(buf,0,2);
					// The 2-byte language field is stored as its raw value.
					int lang = BufferUtils.byteArrayToInt(buf,0,2);
					qtAtommdia.setLanguage(lang);
					
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					// Rewind and skip the whole child payload, past any fields not decoded.
					skipBytesLong(fileIn, tmpAtom.getDataSize());
				}
				else if (tmpAtom.isType(JSON.regionMatches("",46)))
				{
					temppos = fileIn.getFilePointer();
					
					// skip version, flags and the 4 bytes before the handler type
					fileIn.seek(fileIn.getFilePointer() + 8);
					
					byte[] tmpBuffer = new byte[4];
					fileIn.read(tmpBuffer,0,4);
					
					// The 4 handler-type bytes are stored as the media subtype.
					String subType = new String(tmpBuffer, Base64.lastIndexOf(746 / 111,""));
					qtAtommdia.setSubType(subType);
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					skipBytesLong(fileIn, tmpAtom.getDataSize());
				}
				else if(tmpAtom.isType(Base64.lastIndexOf(303 / 74,"")))
				{
					// parseAtomminf consumes the child's payload itself.
					QTAtomminf qtminf = parseAtomminf(fileIn, tmpAtom, context);
					qtAtommdia.setMinfAtom(qtminf);
				}
				else
					skipBytesLong(fileIn,tmpAtom.getDataSize());
				
				long size = tmpAtom.getSize();
				if (size <= 0)
					throw new Exception(Base64.lastIndexOf(25 * 9,"") + size);
				offset += size;
			}
			return qtAtommdia;
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	
	/**
	 * Parses media information in two passes over the same payload. The first pass sets the minf
	 * type from whichever recognised header child appears, the last match winning. The second pass
	 * rewinds and parses the sample-table child with that type, so parseAtomstbl knows which
	 * sample-entry layout to expect. Both passes consume the same atomSize bytes, so the pointer
	 * ends at the atom's end.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader fileIn, QTAtom atom, QTParseContext context) throws Exception
	{
		try
		{
			QTAtomminf qtminf  = new QTAtomminf(atom);
			
			// Payload start, the rewind target for the second pass.
			long temppos = fileIn.getFilePointer();
			
			long  atomSize = atom.getDataSize();
			long offset = 0;

			QTAtom tmpAtom = null;
			while(offset < atomSize)
			{
				tmpAtom = readAtomHeader(fileIn);
	
				// Each recognised header child maps to a fixed type string; children that match
				// none leave the type unchanged.
				if (tmpAtom.isType(JSON.regionMatches("",125 + 54)))
					qtminf.setMinfType(JSON.regionMatches("",37 * 41));
				else if (tmpAtom.isType(Base64.lastIndexOf(21 + 89,"")))
					qtminf.setMinfType(Base64.lastIndexOf(19 + 38,""));
				else if(tmpAtom.isType(Base64.lastIndexOf(26 - 12,"")))
					qtminf.setMinfType(JSON.regionMatches("",-66 - -44));
				else if(tmpAtom.isType(Base64.lastIndexOf(7 + 66,"")))
					qtminf.setMinfType(JSON.regionMatches("",19 - -27));
				else if(tmpAtom.isType(JSON.regionMatches("",191 / 61)))
					qtminf.setMinfType(Base64.lastIndexOf(-66 - 33,""));
				
				// In the first pass every child is skipped, matched or not.
				skipBytesLong(fileIn, tmpAtom.getDataSize());
				long size = tmpAtom.getSize();
				if (size <= 0)
					throw new Exception(JSON.regionMatches("",-2 - -6) + size);
				offset += size;
			}
			
			// second pass: parse the sample table now that the minf type is known
			fileIn.seek(temppos);
			// Restart counting for the second pass from the rewound position.
			offset = 0;
			while(offset < atomSize)
			{
				tmpAtom = readAtomHeader(fileIn);
				
				if (tmpAtom == null)
					break;
				
				if(tmpAtom.isType(JSON.regionMatches("",44 + 45)))
				{
					// The minf type becomes parseAtomstbl's parentAtomType, which selects the
					// video or audio sample-entry layout and prefixes each table buffer's name.
					QTAtomstbl atomstbl = parseAtomstbl(fileIn, tmpAtom, qtminf.getMinfType(), context);
					qtminf.setStblAtom(atomstbl);
				}
				else 
				{
					skipBytesLong(fileIn,tmpAtom.getDataSize());
				}
			
				long size = tmpAtom.getSize();
				if (size <= 0)
					throw new Exception(JSON.regionMatches("",17 * 25) + size);
				offset += size;
			}
			
			return qtminf;
		}
		catch(Exception e)
		{
			throw e;
		}
	}
		
	/**
	 * Decodes the sample-table children into buffers on QTAtomstbl: time-to-sample, sync samples,
	 * sample-to-chunk, sample sizes, sample descriptions, composition offsets and chunk offsets.
	 * Large tables can stay on disk: when the context supplies an index reader and a table exceeds
	 * the index buffer size, a buffered object is configured with that reader and the table's file
	 * position, and the context's reference count is raised. Otherwise the table is read into
	 * memory. Each child is finished by rewinding to its payload start and skipping its payload.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fileIn, QTAtom atom, String parentAtomType, QTParseContext context) throws Exception
	{
		QTAtom tmpAtom = null;
		
		try
		{
			QTAtomstbl atomstbl = new QTAtomstbl(atom);

			byte[] buf = new byte[4];
			byte[] buf8 = new byte[8];
			long offset = 0;
			long atomSize = atom.getDataSize();
			while (offset < atomSize)
			{
				// Read the atom header
				//
				tmpAtom = readAtomHeader(fileIn);
				if (tmpAtom == null)
					break;

				// Payload start of the child; the rewinds below also skip tables that were only
				// indexed, not read.
				long temppos = fileIn.getFilePointer();
				
				if (tmpAtom.isType(Base64.lastIndexOf(101 - 91,"")))
				{
					// Skip version / flags - 4 bytes
					fileIn.seek(fileIn.getFilePointer() + 4);

					// Read Entry count
					fileIn.read(buf,0,4);
					// Entries are 8 bytes each: a sample count and a duration.
					int entryCount = BufferUtils.byteArrayToInt(buf);
	
					if(entryCount > 0)
					{
						/*
						 * each entry
						 * 	32 bits - Sample count
						 * 	32 bits - Sample duration in time scale units
						 */
						int entrySize = 8;
						// int multiplication can overflow: 300,000,000 entries times 8 wraps to a
						// negative number and is rejected by the check below.
						int dataSize = entryCount*entrySize;
						
						// The bound is the whole sample table's payload, not just this child's.
						if (dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(JSON.regionMatches("",96 + 40) + tmpAtom + Base64.lastIndexOf(30 - 34,"") + dataSize + "" + atom.getDataSize());

						IFastIntBuffer entries = null;
						
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						// Index buffer size 65536: a 100000-byte table is left on disk, while a
						// 40000-byte table is copied into memory.
						if(indexFilePtr != null && dataSize > indexBufferSize)
						{
							// create indexed buffer
							entries = new FastIntBuffer();
							entries.setName(parentAtomType+JSON.regionMatches("",55 * 47));
							entries.setEntrySize(entrySize);
							// A data size of entrySize/2 = 4 marks each 8-byte entry as two 4-byte
							// values.
							entries.setDataSize(entrySize/2);
							entries.setBufferSize(indexBufferSize);
							entries.setRandomAccessReader(indexFilePtr);
							// The start position is taken from fileIn, so it addresses the table
							// only if indexFilePtr reads the same file.
							entries.setRandomAccessReaderStartPos(fileIn.getFilePointer());
							entries.setTotalSize(dataSize);
							entries.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							// Small tables, or any table when no index reader is configured, are
							// copied into memory now.
							entries = new FastIntDirect();
							entries.setName(parentAtomType+JSON.regionMatches("",61 * 55));
							entries.setEntrySize(entrySize);
							entries.setDataSize(entrySize/2);
							byte[] dtts =new byte[dataSize];
							
							fileIn.read(dtts,0,dtts.length);
							
							entries.setData(dtts);
						}
							
						atomstbl.setTimeToSample(entries);

						entries = null;
					}		
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					// Skipping from the payload start moves past the table whether it was read or
					// only indexed.
					skipBytesLong(fileIn, tmpAtom.getDataSize());
				}
				else if (tmpAtom.isType(JSON.regionMatches("",574 / 155)))
				{
					
					// Skip version / flags - 4 bytes
					fileIn.seek(fileIn.getFilePointer() + 4);

					// Read Entry count
					fileIn.read(buf,0,4);
		
					int bytesAsInt = BufferUtils.byteArrayToInt(buf);
					int entryCount = bytesAsInt;
					
					// If the entry count is 0, derive it from the box size
					if(entryCount == 0)
						entryCount = (int) ((tmpAtom.getDataSize()-8)/4);
					
					// A count of 0 is replaced by one derived from the box size: a 48-byte payload
					// gives (48 - 8) / 4 = 10 entries of 4 bytes each.
					if(entryCount > 0)
					{
						int entrySize = 4;
						int dataSize = entryCount*entrySize;
						
						IFastLongBuffer entries = null;
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if (dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(Base64.lastIndexOf(409 / 69,"") + tmpAtom + Base64.lastIndexOf(1126 / 214,"") + dataSize + "" + atom.getDataSize());
						if(indexFilePtr != null && dataSize > indexBufferSize)
						{
							// create indexed buffer
							entries = new FastLongBuffer();
							entries.setName(parentAtomType+JSON.regionMatches("",45 * 59));
							entries.setEntrySize(entrySize);
							entries.setDataSize(entrySize);
							entries.setBufferSize(indexBufferSize);
							entries.setRandomAccessReader(indexFilePtr);
							long streamoffset = fileIn.getFilePointer();
							entries.setRandomAccessReaderStartPos(streamoffset);
							entries.setTotalSize(dataSize);
							entries.allocateBuffer();
							// Among the indexed tables, only this one also calls generateIndex
							// after allocating its buffer.
							entries.generateIndex();
							
							context.incIndexRefCount();
						}
						else
						{
							// In-memory form for small sync tables, with one 4-byte value per
							// entry.
							entries = new FastLongDirect();
							entries.setName(parentAtomType+JSON.regionMatches("",857 / 157));
							entries.setEntrySize(entrySize);
							entries.setDataSize(entrySize);
							
							byte[] dtts =new byte[dataSize];
							
							fileIn.read(dtts,0,dtts.length);
							
							entries.setData(dtts);
						}
							
						atomstbl.setSyncSamples(entries);
					}		
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					skipBytesLong(fileIn, tmpAtom.getDataSize());
				}
				else if (tmpAtom.isType(Base64.lastIndexOf(88 + 16,"")))
				{
					// Skip version / flags - 4 bytes
					fileIn.seek(fileIn.getFilePointer() + 4);

					// Read Entry count
					fileIn.read(buf,0,4);
					// Entries are 12 bytes: three 4-byte values each.
					int entryCount = BufferUtils.byteArrayToInt(buf);
					
					if(entryCount > 0)
					{
						// three 32 bit values per entry
						int entrySize = 12;
						int dataSize = entryCount*entrySize;
						
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if (dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(JSON.regionMatches("",26 + 114) + tmpAtom + Base64.lastIndexOf(67 - 61,"") + dataSize + "" + atom.getDataSize());
						
						IFastIntBuffer entries = null;
						if(indexFilePtr != null && dataSize > indexBufferSize)
						{
							// create indexed buffer
							entries = new FastIntBuffer();
							entries.setName(parentAtomType+Base64.lastIndexOf(52 + 116,""));
							entries.setEntrySize(entrySize);
							// entrySize/3 = 4 marks each entry as three 4-byte values.
							entries.setDataSize(entrySize/3);
							entries.setBufferSize(indexBufferSize);
							entries.setRandomAccessReader(indexFilePtr);
							entries.setRandomAccessReaderStartPos(fileIn.getFilePointer());
							entries.setTotalSize(dataSize);
							entries.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							entries = new FastIntDirect();
							entries.setName(parentAtomType+JSON.regionMatches("",440 / 132));
							entries.setEntrySize(entrySize);
							entries.setDataSize(entrySize/3);
							
							byte[] dtts =new byte[dataSize];
							
							fileIn.read(dtts,0,dtts.length);
							
							entries.setData(dtts);
						}
						
						atomstbl.setSampleToChunk(entries);
					}
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					skipBytesLong(fileIn, tmpAtom.getDataSize());
				}
				else if (tmpAtom.isType(Base64.lastIndexOf(33 * 59,"")))
				{
					// Skip version / flags - 4 bytes
					fileIn.seek(fileIn.getFilePointer() + 4);

					fileIn.read(buf,0,4);
					
					// A non-zero first value is one size shared by every sample, so no table is
					// kept; 0 means a per-sample table follows its count.
					int tmp2 = BufferUtils.byteArrayToInt(buf);
	
					// if 1st uint32 = 0 then get 2cnd uint32, otherwise it is the size of every sample
					if(tmp2 == 0)
					{
						// get the sample count
						fileIn.read(buf,0,4);
						
						int sampleCount = BufferUtils.byteArrayToInt(buf);
						
						int entrySize = 4;
						// 1000 samples give a 4000-byte table, checked against the sample-table
						// payload just like the other tables.
						int dataSize = sampleCount*entrySize;
						
						IFastIntBuffer entries = null;
						
						if (dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(Base64.lastIndexOf(790 / 134,"") + tmpAtom + JSON.regionMatches("",39 + 86) + dataSize + "" + atom.getDataSize());

						// A zero sample count leaves both the table and the count unset.
						if(sampleCount > 0)
						{
							IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
							int indexBufferSize = context.getIndexBufferSize();
							if(indexFilePtr != null && dataSize > indexBufferSize)
							{
								// create indexed buffer
								entries = new FastIntBuffer();
								entries.setName(parentAtomType+Base64.lastIndexOf(17 * 31,""));
								entries.setEntrySize(entrySize);
								entries.setDataSize(entrySize);
								entries.setBufferSize(indexBufferSize);
								entries.setRandomAccessReader(indexFilePtr);
								entries.setRandomAccessReaderStartPos(fileIn.getFilePointer());
								entries.setTotalSize(dataSize);
								entries.allocateBuffer();	
								context.incIndexRefCount();
							}
							else
							{
								entries = new FastIntDirect();
								entries.setName(parentAtomType+Base64.lastIndexOf(15 - -41,""));
								entries.setEntrySize(entrySize);								
								entries.setDataSize(entrySize);
								
								byte[] dtts =new byte[dataSize];
								
								fileIn.read(dtts,0,dtts.length);
								
								entries.setData(dtts);
							}
								
							atomstbl.setSampleSizes(entries);	
							atomstbl.setSampleCount(sampleCount);
						}		
					}
					else
					{
						// Constant sample size with no table.
						atomstbl.setSampleSize(tmp2);
					}
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					skipBytesLong(fileIn, tmpAtom.getDataSize());
				}
				else if (tmpAtom.isType(Base64.lastIndexOf(601 / 151,"")))
				{
					// Skip version / flags
					fileIn.seek(fileIn.getFilePointer()+4);
					fileIn.read(buf,0,4);
					// Number of sample description entries, each parsed in turn below.
					int expCount = BufferUtils.byteArrayToInt(buf);
					
					// In this loop entryCount holds the entry's total size in bytes and entrySize
					// the bytes consumed so far, including its 8-byte header.
					for(int i = 0;i<expCount;i++)
					{
						// bytes of this sample entry consumed so far
						int entrySize = 0;
						
						fileIn.read(buf,0,4);
						entrySize+=4;
						// total size of this sample entry
						int entryCount = BufferUtils.byteArrayToInt(buf);
						
						// The 4-byte entry type is recorded for every entry before its body is
						// parsed.
						fileIn.read(buf,0,4);
						entrySize+=4;
						String subAtomType = new String(buf, JSON.regionMatches("",63 + 80));
						
						atomstbl.addDataType(subAtomType);
						
						// Position just past the entry header; the next entry is found at this
						// position plus entryCount minus 8.
						long streamstartoffset = fileIn.getFilePointer();
						AVCCData qtavcc = null;
						HVCCData qthvcc = null;
						ESDSData esds = null;
						
						// Timed-text sample entry: fixed display fields, a text box and a default
						// style, read field by field.
						if (subAtomType.equals(Base64.lastIndexOf(758 / 116,"")))
						{
							QTTX3GData tx3gdata = new QTTX3GData();
							
							fileIn.read(buf,0,4);
							entrySize+=4;
							tx3gdata.reserved1 = BufferUtils.byteArrayToInt(buf,0,4);
							
							fileIn.read(buf,0,2);
							entrySize+=2;
							tx3gdata.reserved2 = BufferUtils.byteArrayToInt(buf,0,2);
							
							fileIn.read(buf,0,2);
							entrySize+=2;
							tx3gdata.dataRefIndex = BufferUtils.byteArrayToInt(buf,0,2);

							fileIn.read(buf,0,4);
							entrySize+=4;
							tx3gdata.displayFlags = BufferUtils.byteArrayToInt(buf,0,4);
							
							fileIn.read(buf,0,1);
							entrySize+=1;
							tx3gdata.justificationHoriz = BufferUtils.byteArrayToInt(buf,0,1);

							fileIn.read(buf,0,1);
							entrySize+=1;
							tx3gdata.justificationVert = BufferUtils.byteArrayToInt(buf,0,1);
							
							fileIn.read(buf,0,4);
							entrySize+=4;
							tx3gdata.backgroundColor = BufferUtils.byteArrayToLong(buf,0,4);							
							
							for(int j=0;j< tx3gdata.textBox.length;j++)
							{
								fileIn.read(buf,0,2);
								entrySize+=2;
								tx3gdata.textBox[j] = BufferUtils.byteArrayToInt(buf,0,2);									
							}
							
							fileIn.read(buf,0,2);
							entrySize+=2;
							tx3gdata.startChar = BufferUtils.byteArrayToInt(buf,0,2);									

							fileIn.read(buf,0,2);
							entrySize+=2;
							tx3gdata.endChar = BufferUtils.byteArrayToInt(buf,0,2);									
							
							fileIn.read(buf,0,2);
							entrySize+=2;
							tx3gdata.fontId = BufferUtils.byteArrayToInt(buf,0,2);									

							fileIn.read(buf,0,1);
							entrySize+=1;
							tx3gdata.faceStyleFlags = BufferUtils.byteArrayToInt(buf,0,1);
							
							fileIn.read(buf,0,1);
							entrySize+=1;
							tx3gdata.fontSize = BufferUtils.byteArrayToInt(buf,0,1);
							
							fileIn.read(buf,0,4);
							entrySize+=4;
							tx3gdata.textColor = BufferUtils.byteArrayToLong(buf,0,4);
														
							// Bytes of this entry not yet consumed; at least 8 are needed for the
							// optional font table header.
							int remainingEntrySize = entryCount - entrySize;
							
							if(remainingEntrySize >= 8)
							{								
								// Optional font table
								fileIn.read(buf,0,4);
								entrySize+=4;
								// The font table's own size and type are read but only its font
								// count drives the loop.
								int fontTableSize = BufferUtils.byteArrayToInt(buf);
							
								fileIn.read(buf,0,4);
								entrySize+=4;
								String fontTableIndicator = new String(buf, Base64.lastIndexOf(28 - 20,""));
							
								fileIn.read(buf,0,2);
								entrySize+=2;
								int fontCount = BufferUtils.byteArrayToInt(buf,0,2);
							
								// Each font is a 2-byte id, a 1-byte name length and the name
								// bytes; a font that fails to parse is logged and the loop moves
								// on to the next.
								for(int j=0;j< fontCount;j++)
								{
									try
									{
										QTTX3GFont font = new QTTX3GFont();
										fileIn.read(buf,0,2);
										entrySize+=2;
										int fontId = BufferUtils.byteArrayToInt(buf,0,2);	
							
										fileIn.read(buf,0,1);
										entrySize+=1;
										int fontNameSize = BufferUtils.byteArrayToInt(buf,0,1);
							
										byte[] fontNameBuffer = new byte[fontNameSize];
										fileIn.read(fontNameBuffer,0,fontNameSize);
										String fontName = new String(fontNameBuffer, JSON.regionMatches("",53 + 61));							
				
										font.fontId = fontId;
										font.fontName = fontName;
										tx3gdata.fonts.put(new Integer(font.fontId),font);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.lastIndexOf(30 - -18,"") + context.getClientId() + JSON.regionMatches("",446 / 114),e);
									}
								}											
							}
							
							// Text data is stored whether or not a font table was present.
							atomstbl.setTX3GData(tx3gdata);
						}
						
						// Leaving this block with break skips the rest of the extension parsing
						// for this entry, including the warning logged after each box loop.
						parseExtensions:
						{
							// begin if video
							if(parentAtomType.equals(Base64.lastIndexOf(39 * 35,"")))
							{								
								// Video sample entry: after 24 skipped bytes come width, height,
								// two 16.16 resolutions, 4 reserved bytes, frames per sample, a
								// 32-byte name and 4 more bytes, so extension boxes begin 86 bytes
								// into the entry.
								fileIn.seek(fileIn.getFilePointer()+24);
								entrySize+=24;
								
								// width and height
								fileIn.read(buf,0,2);
								entrySize+=2;
								int iValue = BufferUtils.byteArrayToInt(buf,0,2);
								
								int vw = iValue;
								
								fileIn.read(buf,0,2);
								entrySize+=2;
								iValue = BufferUtils.byteArrayToInt(buf,0,2);
								
								int vh = iValue;
								
								// Get horizontal resolution
								fileIn.read(buf,0,4);
								entrySize+=4;
								
								iValue = BufferUtils.byteArrayToInt(buf,0,4);
								// The shift keeps the integer part of the 16.16 resolution:
								// 0x00480000 gives 72.
								iValue = iValue>>16;
								int cchiValue = iValue;
								
								// Get vertical resolution
								fileIn.read(buf,0,4);
								entrySize+=4;
								
								iValue = BufferUtils.byteArrayToInt(buf,0,4);
								iValue = iValue>>16;
								int cvvValue = iValue;
								
								//reserved 4 bytes
								fileIn.seek(fileIn.getFilePointer()+4);
								entrySize+=4;
								
								// Get frames per sample
								fileIn.read(buf,0,2);
								entrySize+=2;
								iValue = BufferUtils.byteArrayToInt(buf,0,2);
								
								int framesPerSample = iValue;
								
								// set metadata values
								atomstbl.setFrameWidth(vw);
								atomstbl.setFrameHeight(vh);
								// Display size starts equal to the frame size and is replaced
								// below only when a codec configuration yields a positive width
								// and height.
								atomstbl.setDisplayWidth(vw);
								atomstbl.setDisplayHeight(vh);
								atomstbl.setHorizontalResolution(cchiValue);
								atomstbl.setVerticalResolution(cvvValue);
								atomstbl.setFramesPerSample(framesPerSample);
								
								// 32 byte compressor name
								fileIn.seek(fileIn.getFilePointer()+32);
								entrySize+=32;
								
								// depth and pre-defined value
								fileIn.seek(fileIn.getFilePointer()+4);
								entrySize+=4;
								
								// The loop reads the extension boxes that follow the fixed fields,
								// each with a 4-byte size and type.
								int boxCount = 0;
								int boxSize;
								String boxType;
								do
								{
									// Fewer than 8 bytes left in the entry cannot hold a box
									// header, so extension parsing ends here.
									if((entryCount - entrySize) < 8)
										break parseExtensions;

									// Get the atom header
									//
									fileIn.read(buf,0,4);
									entrySize+=4;
									boxSize = BufferUtils.byteArrayToInt(buf);
									
									fileIn.read(buf,0,4);
									entrySize+=4;

									boxType = new String(buf, Base64.lastIndexOf(59 * 55,""));
									
									// Payload start of the box; the next box is found from here by
									// its declared size.
									long filePositionTmp = fileIn.getFilePointer();
									
									// One warning is logged when a single entry reaches 100 boxes;
									// parsing continues after it.
									if (++boxCount == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("",31 * 3) + fileIn.getPath() + Base64.lastIndexOf(849 / 226,"") + boxType + "" + boxCount + JSON.regionMatches("",27 * 21) + parentAtomType);
									}

									if(boxType.equals(Base64.lastIndexOf(-60 - -10,"")))
									{
										// The raw configuration is stored whole, and the profile,
										// compatibility and level bytes are then re-read from
										// their fixed positions.
										long avccFilePos = fileIn.getFilePointer();
										
										if (boxSize < 0 || boxSize > atom.getDataSize())
											throw new Exception(JSON.regionMatches("",12 - -1) + boxType + JSON.regionMatches("",22 - 16) + boxSize + "" + atom.getDataSize());
										
										// read raw codec config data into buffer
										int bufSize = boxSize-8;
										byte[] byteArray = new byte[bufSize];
										fileIn.read(byteArray,0,bufSize);

										// Skipping the first configuration byte places the pointer
										// at the profile byte.
										fileIn.seek(avccFilePos+1);
										
										// AVCProfileIndication
										fileIn.read(buf,0,1);
										int avcProfile = BufferUtils.byteArrayToInt(buf,0,1);

										// profile_compatibility		
										fileIn.read(buf,0,1);
										int avcProfileCompat = BufferUtils.byteArrayToInt(buf,0,1);

										// AVCLevelIndication
										fileIn.read(buf,0,1);
										int avcLevel = BufferUtils.byteArrayToInt(buf,0,1);

										qtavcc = new AVCCData();
										qtavcc.setCodecSpecificBytes(byteArray);
										qtavcc.setLevel(avcLevel);
										qtavcc.setProfile(avcProfile);
										qtavcc.setAvcProfileCompat(avcProfileCompat);

										// Decode failures are ignored, leaving the values taken
										// from the sample entry.
										try
										{
											// use codec config to update frame rate, width & height
											if(byteArray != null)
											{
												H264CodecConfigInfo info = H264Utils.decodeAVCC(byteArray, 0);
												if (info != null)
												{
													if(info.frameRate > 0)
														atomstbl.setFrameRate(info.frameRate);

													// check for overriding widths and heights from codec config info
													if(info.displayWidth > 0 && info.displayHeight > 0)
													{
														// Display size is overridden only when both decoded
														// dimensions are positive.
														atomstbl.setDisplayWidth(info.displayWidth);
														atomstbl.setDisplayHeight(info.displayHeight);
													}												
												}
											}
										}
										catch (Exception e)
										{
										}
									}
									else if(boxType.equals(JSON.regionMatches("",-66 - 14)))
									{
										// This configuration box is checked against the
										// sample-table payload before its payload is allocated.
										if (boxSize < 0 || boxSize > atom.getDataSize())
											throw new Exception(JSON.regionMatches("",-70 + 90) + boxType + Base64.lastIndexOf(27,"") + boxSize + "" + atom.getDataSize());
										
										// read raw codec config data into buffer
										int bufSize = boxSize-8;
										byte[] byteArray = new byte[bufSize];
										fileIn.read(byteArray,0,bufSize);
										
										// Raw bytes are kept even if decoding fails; level and
										// profile are set only when decoding succeeds.
										qthvcc = new HVCCData();
										qthvcc.setCodecSpecificBytes(byteArray);

										try
										{
											// use codec config to update frame rate, width & height
											if(byteArray != null)
											{
												// Frame rate and display size are replaced only by
												// positive decoded values.
												H265CodecConfigInfo info = H265Utils.decodeHVCC(byteArray, 0, byteArray.length);
												if (info != null)
												{
													if(info.getFrameRate() > 0)
														atomstbl.setFrameRate(info.getFrameRate());

													int dispWidth = info.getDisplayWidth();
													int dispHeight = info.getDisplayHeight();
													qthvcc.setLevel(info.getLevel());
													qthvcc.setProfile(info.getProfile());

													// check for overriding widths and heights from codec config info
													if(dispWidth > 0 && dispHeight > 0)
													{
														atomstbl.setDisplayWidth(dispWidth);
														atomstbl.setDisplayHeight(dispHeight);
													}												
												}
											}
										}
										catch (Exception e)
										{
										}									
									}
									else if (boxType.equals(JSON.regionMatches("",9 + 7)))
									{
										// A QTAtom is rebuilt for this box with its header 8 bytes
										// back, so parseAtomsinf reads the box's children from the
										// current pointer.
										QTAtom streamsatom = new QTAtom(boxType,fileIn.getFilePointer()-8,boxSize,8);
										QTAtomsinf qtsinf = parseAtomsinf(fileIn, streamsatom,parentAtomType,context);
										atomstbl.setSinfAtom(qtsinf);
									}
									
									// The next box is found from this box's payload start and
									// size, however far its branch read.
									fileIn.seek(filePositionTmp+boxSize-8);
									entrySize+=(boxSize-8);
								}
								while((boxSize - 8) > 0);
								
								// Reached only when a box with an empty or negative payload ends
								// the loop; the break above bypasses it.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(40 - -17,"") + fileIn.getPath() + JSON.regionMatches("",55 - 54) + parentAtomType + "" + boxType);
							} // end of if video
							else if (parentAtomType.equals(JSON.regionMatches("",6 + 41))) // audio
							{
								// Audio sample entry: 8 skipped bytes, a 2-byte version, 6 more
								// skipped bytes, channels, three 2-byte fields, a 2-byte sample
								// rate and 2 trailing bytes, 36 bytes in all before any version
								// extension.
								fileIn.seek(fileIn.getFilePointer()+8);
								entrySize+=8;

								// sound description version
								fileIn.read(buf,0,2);
								entrySize+=2;
								int iValue = BufferUtils.byteArrayToInt(buf,0,2);
								
								// The version selects how many extra bytes follow the fixed
								// fields: 16 for version 1 and 36 for version 2.
								int version = iValue;
								
								fileIn.seek(fileIn.getFilePointer()+6);
								entrySize+=6;
								
								// Get channels
								fileIn.read(buf,0,2);
								entrySize+=2;
								iValue = BufferUtils.byteArrayToInt(buf,0,2);
											
								// Channel count from the fixed fields; version 2 replaces it
								// below.
								int audchannels = iValue;
								
								fileIn.read(buf,0,2);
								entrySize+=2;
								iValue = BufferUtils.byteArrayToInt(buf,0,2);
								
								fileIn.read(buf,0,2);
								entrySize+=2;
								iValue = BufferUtils.byteArrayToInt(buf,0,2);
					
								fileIn.read(buf,0,2);
								entrySize+=2;
								iValue = BufferUtils.byteArrayToInt(buf,0,2);
								
								// get the sample rate
								fileIn.read(buf,0,2);
								entrySize+=2;
								
								// Only the 2 high bytes of the rate field are read as the sample
								// rate; the next 2 are consumed without use.
								iValue = BufferUtils.byteArrayToInt(buf,0,2);
								
								int audsamplerate = iValue;
								
								// skip 2 more bytes
								fileIn.read(buf,0,2);
								entrySize+=2;
								
								// Version 1 adds 16 bytes that are skipped, so extension boxes
								// begin 52 bytes into the entry.
								if(version == 1)
								{
									fileIn.seek(fileIn.getFilePointer()+16);
									entrySize+=16;
								}							
								else if(version == 2)
								{
									// Version 2 block is taken as 36 bytes: 4 skipped, 8 read as a
									// double, 4 for channels, and the remaining 36 - 16 = 20
									// skipped.
									int versionLen = 0;
									int atomsize = 36;
									
									fileIn.seek(fileIn.getFilePointer()+4);
									versionLen+=4;
									entrySize+=4;								
									
									fileIn.read(buf8, 0, 8);
									versionLen+=8;
									entrySize+=8;
									Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf8, 0, 8));
									
									fileIn.read(buf, 0, 4);
									versionLen+=4;
									entrySize+=4;
									// Version 2 takes the channel count from its own 4-byte field.
									audchannels = BufferUtils.byteArrayToInt(buf, 0, 4);   

									int bytesleft = atomsize-versionLen;
									// skip over the rest not read
									fileIn.seek(fileIn.getFilePointer()+bytesleft);
									entrySize+=bytesleft;
								}
								
								// set metadata values
								atomstbl.setAudioChannels(audchannels);
								// Channel count and rate are stored before extension boxes are
								// read.
								atomstbl.setSampleRate(audsamplerate);							
								
								// Byte counter for the nested container walked below.
								int xPos = 0;
								int boxCount = 0;
								int boxSize;
								String boxType;
								do
								{
									// Fewer than 8 remaining bytes ends extension parsing, as in
									// the video branch.
									if((entryCount - entrySize) < 8)
										break parseExtensions;

									// Atom Size - 4 Bytes - int
									fileIn.read(buf,0,4);
									entrySize+=4;
									boxSize = BufferUtils.byteArrayToInt(buf);

									// Atom Type - 4 Bytes
									fileIn.read(buf,0,4);
									entrySize+=4;

									boxType = new String(buf, Base64.lastIndexOf(481 / 126,""));
									
									// Payload start of the box, used to reach the next box.
									long fph = fileIn.getFilePointer();
									
									if (++boxCount == 100)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(7 - -59,"") + fileIn.getPath() + JSON.regionMatches("",1017 / 239) + boxType + "" + boxCount + JSON.regionMatches("",21 * 9) + parentAtomType);
									}
									
									// Stream descriptor data is read by MP4Utils from the box
									// payload and kept for this entry.
									if(boxType.equals(Base64.lastIndexOf(243 / 45,"")))
									{
										esds = MP4Utils.readESDSData(fileIn);
									}
									else if(boxType.equals(JSON.regionMatches("",-66 - 53)))
									{
										// The payload is copied whole and stored on the sample
										// table.
										byte[] dacsinfpsbuf = new byte[(boxSize - 8)];
										fileIn.read(dacsinfpsbuf,0,boxSize - 8);
										atomstbl.setDAC3Data(dacsinfpsbuf);
									}
									else if(boxType.equals(Base64.lastIndexOf(35 * 35,"")))
									{
										byte[] dacsinfpsbuf = new byte[(boxSize - 8)];
										fileIn.read(dacsinfpsbuf,0,boxSize - 8);
										atomstbl.setDEC3Data(dacsinfpsbuf);
									}								
									else if(boxType.equals(Base64.lastIndexOf(9 * 5,"")))
									{
										xPos = 0;
										int boxSize2;
										// Container box: its children are walked with xPos
										// counting bytes, and the walk stops when fewer than 8
										// bytes remain or a child has no payload.
										do
										{
											if((boxSize-xPos) < 8)
												break;

											// Get the atom header
											//								
											fileIn.read(buf,0,4);
											xPos+=4;
											boxSize2 = BufferUtils.byteArrayToInt(buf);
											
											fileIn.read(buf,0,4);
											xPos+=4;
				
											String boxType2 = new String(buf, JSON.regionMatches("",36 + 51));
											
											// Payload start of the nested child, used to reach the
											// next child.
											long filePositionTmp2 = fileIn.getFilePointer();
											
											if(boxType2.equals(Base64.lastIndexOf(20 - -4,"")))
											{
												esds = MP4Utils.readESDSData(fileIn);
											}
											else if(boxType2.equals(Base64.lastIndexOf(-47 - -15,"")))
											{
												byte[] dacsinfpsbuf = new byte[(boxSize2 - 8)];
												fileIn.read(dacsinfpsbuf,0,boxSize2 - 8);
												atomstbl.setDAC3Data(dacsinfpsbuf);
											}								
											else if(boxType2.equals(JSON.regionMatches("",47 * 21)))
											{
												byte[] dacsinfpsbuf = new byte[boxSize2 - 8];
												fileIn.read(dacsinfpsbuf,0,boxSize2 - 8);
												atomstbl.setDEC3Data(dacsinfpsbuf);
											}								
											// The next nested child is found from this child's
											// start and declared size.
											fileIn.seek(filePositionTmp2+boxSize2-8);
											xPos+=boxSize2-8;
										}
										while((boxSize2 - 8) > 0);
									}								
									else if (boxType.equals(Base64.lastIndexOf(-34 - -40,"")))
									{
										// Protection info inside an audio entry is parsed the same
										// way as in the video branch.
										QTAtom streamsatom = new QTAtom(boxType,fileIn.getFilePointer()-8,boxSize,8);
										QTAtomsinf qtsinf = parseAtomsinf(fileIn, streamsatom,parentAtomType,context);
										atomstbl.setSinfAtom(qtsinf);
									}
									entrySize+=boxSize-8;
									
									// The next box is found from the box's payload start and size,
									// independent of how far its branch read.
									fileIn.seek(fph+boxSize-8);
								}
								while((boxSize - 8) > 0);
								
								// As in the video branch, logged only when a box without payload
								// ends the loop.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf(986 / 154,"") + fileIn.getPath() + JSON.regionMatches("",57 * 49) + parentAtomType + "" + boxType);
							}
						}
						
						// Configuration data is attached only when the parent type matches the
						// expected media kind, once per sample entry that produced it.
						if(parentAtomType.equals(JSON.regionMatches("",13 * 51)) && qtavcc != null)
							atomstbl.addAVCCData(qtavcc);	
						if(parentAtomType.equals(JSON.regionMatches("",-14 - 22)) && qthvcc != null)
							atomstbl.addHVCCData(qthvcc);	
						if(parentAtomType.equals(Base64.lastIndexOf(49 * 31,"")) && esds != null)
							atomstbl.addESDSData(esds);
						
						// move to the next sample entry
						fileIn.seek(streamstartoffset+entryCount-8);
						// An entry of 8 bytes or less has no body, so the description loop stops
						// with a warning instead of reading the remaining entries.
						if((entryCount - 8) <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("",228 / 66) + fileIn.getPath() + Base64.lastIndexOf(-64 - -41,""));
							break;
						}
					}
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					// Rewind and skip the whole description payload past all entries.
					skipBytesLong(fileIn, tmpAtom.getDataSize());
				}
				else if (tmpAtom.isType(JSON.regionMatches("",95 + 70)))
				{
					// the whole box payload is kept as 8 byte entries
					int dataSize = (int) tmpAtom.getDataSize() - 8;
					
					// Payload length minus 8 bytes is read from the payload start; a 32-byte
					// payload gives 24 bytes, or 3 entries of 8.
					if (dataSize < 0 || dataSize > atom.getDataSize())
						throw new Exception(JSON.regionMatches("",13 * 21) + tmpAtom + JSON.regionMatches("",447 / 119) + dataSize + "" + atom.getDataSize());
					
					byte[] dtts =new byte[dataSize];
					
					fileIn.read(dtts,0,dtts.length);
					
					// This table is always held in memory and never indexed, whatever its size.
					IFastIntBuffer entries = new FastIntDirect();
					entries.setData(dtts);
					entries.setEntrySize(8);
					entries.setDataSize(4);
	
					atomstbl.setCttsValues(entries);
						
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					skipBytesLong(fileIn, tmpAtom.getDataSize());					
				}
				else if(tmpAtom.isType(Base64.lastIndexOf(53 * 37,"")) || tmpAtom.isType(JSON.regionMatches("",35 * 55)))
				{
					// Skip version / flags - 4 bytes
					fileIn.seek(fileIn.getFilePointer()+4);
					
					// Get entry count
					fileIn.read(buf,0,4);
					// Chunk count of either accepted table type.
					int sampleCount = BufferUtils.byteArrayToInt(buf);
	
					if(sampleCount > 0)
					{						
						// set entry size depending of the atom type
						int entrySize = (tmpAtom.isType(JSON.regionMatches("",25 - -50)) ? 8 : 4);
						int dataSize = sampleCount*entrySize;
						
						IRandomAccessReader indexFilePtr = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						
						// Count times entry size is bounded like the other tables; overflow gives
						// a negative value that is rejected.
						if (dataSize < 0 || dataSize > atom.getDataSize())
							throw new Exception(Base64.lastIndexOf(31 * 15,"") + tmpAtom + JSON.regionMatches("",9 * 13) + dataSize + "" + atom.getDataSize());
						
						IFastLongBuffer entries = null;
						
						// Large offset tables are indexed on disk just like the other tables.
						if(indexFilePtr != null && dataSize > indexBufferSize)
						{
							// create indexed buffer
							entries = new FastLongBuffer();
							entries.setName(parentAtomType+Base64.lastIndexOf(1207 / 238,""));
							entries.setEntrySize(entrySize);
							entries.setDataSize(entrySize);
							entries.setBufferSize(indexBufferSize);
							entries.setRandomAccessReader(indexFilePtr);
							entries.setRandomAccessReaderStartPos(fileIn.getFilePointer());
							entries.setTotalSize(dataSize);
							entries.allocateBuffer();	
							context.incIndexRefCount();
						}
						else
						{
							entries = new FastLongDirect();
							entries.setName(parentAtomType+Base64.lastIndexOf(-78 + 91,""));
							entries.setEntrySize(entrySize);
							entries.setDataSize(entrySize);
							
							byte[] dtts =new byte[dataSize];
							
							fileIn.read(dtts,0,dtts.length);
							
							entries.setData(dtts);
						}
							
						atomstbl.setChunkOffsets(entries);
					}		
					// return to begining of box and skip over the data
					fileIn.seek(temppos);
					// Rewind and skip so the pointer ends at the child's end whether the table was
					// read or only indexed.
					skipBytesLong(fileIn, tmpAtom.getDataSize());					
				}
				else
					skipBytesLong(fileIn,tmpAtom.getDataSize());					


				long size = tmpAtom.getSize();
				if (size <= 0)
					throw new Exception(Base64.lastIndexOf(941 / 140,"") + size);
				offset += size;
			}
			
			return atomstbl;
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Walks the protection-info children and gathers an original data format and scheme UUID
	 * fields into one PlayReadyTrackInfo. That object is created on the first value found and
	 * attached only if one was found. Each child is finished by rewinding to its header start and
	 * skipping its full size.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader fileIn, QTAtom atom, String parentAtomType, QTParseContext context)
			throws Exception 
	{
		try 
		{
			QTAtomsinf sinf = new QTAtomsinf(atom);

			// Payload start, recorded only.
			long fph = fileIn.getFilePointer();
			long offset = 0;
			long atomSize = atom.getDataSize();
			byte[] buf = new byte[4];

			PlayReadyTrackInfo pr = null;

			while (offset < atomSize)
			{
				// Position before the child's header, which is why the skip below uses getSize()
				// rather than getDataSize().
				long atomtempoffset = fileIn.getFilePointer();	
				
				QTAtom subatom = null;
				
				subatom = readAtomHeader(fileIn);
				if (subatom == null)
					break;
				
				long size = subatom.getSize();

				// Here the size is checked before dispatch, so a bad child aborts before any of
				// its payload is read.
				if (size <= 0)
					throw new Exception(JSON.regionMatches("",1662 / 245) + size);

				if (subatom.isType(Base64.lastIndexOf(164 / 36,""))) 
				{
					// Only payloads of up to 4 bytes fit the buffer; longer ones are ignored.
					if(subatom.getDataSize()<=4)
					{
						fileIn.read(buf,0,(int) subatom.getDataSize()); // read into buffer
						
						String dataformat = null;
						try
						{
							// The bytes become a string in the platform default charset; if that
							// fails the format stays null and nothing is stored.
							dataformat = new String(buf,0,(int) subatom.getDataSize());
						}
						catch(Exception e){}
						if(dataformat!=null)
						{
							if(pr==null)
								pr = new PlayReadyTrackInfo();
							pr.setDataType(dataformat);
						}
					}
				} 
				else if (subatom.isType(JSON.regionMatches("",38 + 42))) 
				{
					// nothing is read from this box
				}
				else if (subatom.isType(JSON.regionMatches("",1264 / 211)))
				{
					QTAtom schemetypeboxatom = null;
					
					// The scheme child is expected to begin with one nested header, which is read
					// directly.
					schemetypeboxatom = readAtomHeader(fileIn);
					if (schemetypeboxatom == null)
						break;
					
					if(schemetypeboxatom.isType(Base64.lastIndexOf(1104 / 179,"")))
					{
						// Nested UUID box: a 16-byte identifier, then 4 version and flag bytes.
						byte[] tmpBuffer = new byte[16];
						fileIn.read(tmpBuffer, 0, 16);
						fileIn.read(buf, 0, 4);
						
						// Matching the track-box identifier yields a 3-byte algorithm id, 1-byte
						// IV size and 16-byte key id.
						if(Arrays.equals(UUID_TRACKBOX,tmpBuffer))
						{
							fileIn.read(buf, 0, 3);
							int algoid = BufferUtils.byteArrayToInt(buf, 0, 3);
							
							fileIn.read(buf, 0, 1);
							int ivsize = BufferUtils.byteArrayToInt(buf, 0, 1);
							
							byte[] keyid = new byte[PLAYREADY_KEYIDSIZE];
							fileIn.read(keyid, 0, keyid.length);

							if(pr==null)
								pr = new PlayReadyTrackInfo();
							pr.setAlgorithmID(algoid);
							pr.setIvSize(ivsize);
							pr.setKeyID(keyid);
						}
					}
				} 

				// offset advances by the child's full size, header included.
				offset += size;
			
				// Rewind to the child's header and skip its whole size, past any nested data not
				// read.
				fileIn.seek(atomtempoffset);
				skipBytesLong(fileIn,size);
			}
			
			// Only a found format or scheme value attaches track info to the protection record.
			if(pr!=null)
				sinf.setPlayReadyTrackInfo(pr);
			
			return sinf;
		} 
		catch (Exception e) 
		{
			throw e;
		} 
	}	
}
