/*
 * Builds fragmented MP4 boxes into a caller-supplied byte array: initialization segments (file
 * type, movie, track and sample-description boxes), DASH segment headers (segment type and index),
 * and per-fragment boxes (fragment header, track run, dependency, decode time, UUID and
 * common-encryption boxes). Each get...Size method adds up the same fields its writer emits, so
 * callers can size the frame or compute offsets before writing anything. Writers take a frame and
 * a position and return the position after what they wrote. They reserve an 8-byte header with
 * startAtom, write the payload, then back-fill size and type with stopAtom. Container boxes split
 * this across writeStartX/writeStopX pairs that keep the payload start in the
 * MP4FragmentWriterContext, so nested pairs must be closed innermost first.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so all mutable state lives in the frame, the context and the media
 * descriptors passed in; every writeAtom method catches and logs its own exceptions and returns
 * the position reached.
 */
public class MP4FragmentWriter
{
	/**
	 * Decoded once at class load; writeAtomPlayReadyTrackUUID copies its full length right after
	 * the box header, while getPlayReadySize counts it as GUIDESIZE, so the decoded array must be
	 * 16 bytes long.
	 */
	public final static byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(JSON.regionMatches("", 45 * 41));
	public final static String DURATION_GUID = "";
	public final static byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.regionMatches("", -42 - -59));
	public final static int DURATION_BUFFER_OFFSET_TO_START = 20;
	/**
	 * Offsets for the start-time and duration fields; the duration offset sits 8 bytes past the
	 * start because writeAtomUUIDDuration writes the two as consecutive 8-byte values.
	 */
	public final static int DURATION_BUFFER_OFFSET_TO_DURATION = DURATION_BUFFER_OFFSET_TO_START + 8;
	public final static String READ_AHEAD_GUID = "";
	/**
	 * Copied as the identifier of the read-ahead UUID box, which the size methods count as
	 * GUIDESIZE bytes, so it must decode to 16 bytes.
	 */
	public final static byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(35 + 77, ""));

	/**
	 * A box header is a 4-byte size plus a 4-byte type, which startAtom reserves and stopAtom
	 * fills.
	 */
	public final static int ATOMHEADERSIZE = 8;
	/**
	 * Full boxes add one version byte and three flag bytes after the header.
	 */
	public final static int VERSIONFLAGSSIZE = 4;
	public final static int GUIDESIZE = 16;

	/**
	 * tfhd flag bits. Each of the first five adds an optional field (8 bytes for the base data
	 * offset, 4 for the others) in both getTfhdSize and writeAtomTFHD, while the last two add no
	 * bytes.
	 */
	public final static int MP4_TFHD_BASE_DATA_OFFSET = 0x01;
	public final static int MP4_TFHD_SAMPLE_DESC_IDX = 0x02;
	public final static int MP4_TFHD_SAMPLE_DURATION = 0x08;
	public final static int MP4_TFHD_DFLT_SAMPLE_SIZE = 0x10;
	public final static int MP4_TFHD_DFLT_SAMPLE_FLAGS = 0x20;
	public final static int MP4_TFHD_DURATION_IS_EMPTY = 0x10000;
	public final static int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 0x20000;

	/**
	 * trun flag bits. Data offset and first-sample flags add 4 bytes once, and each of the four
	 * sample-level bits adds 4 bytes per sample, in both getTRUNSize and writeAtomTRUNDASH.
	 */
	public final static int MP4_TRUN_DATA_OFFSET = 0x1;	
	public final static int MP4_TRUN_FIRST_FLAGS = 0x4;	
	public final static int MP4_TRUN_SAMPLE_DURATION = 0x100;	
	public final static int MP4_TRUN_SAMPLE_SIZE = 0x200;	
	public final static int MP4_TRUN_SAMPLE_FLAGS = 0x400;	
	public final static int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;	

	/**
	 * Sums packet sizes, the payload bytes of the media data box; packets of 100 and 200 bytes
	 * give 300, and an empty packet list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int mediaSize = 0;
		for (int i = 0; i < media.packets.size(); i++)
			mediaSize += media.packets.get(i).getSize();
		return mediaSize;
	}

	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	/**
	 * Predicts a single-track fragment laid out by writeAtomMFHD, writeAtomTFHD, writeAtomTRUN,
	 * writeAtomSDTP, the UUID writers and writeAtomPlayReadyTrackUUID, followed by an 8-byte media
	 * data header. When addSize is false the payload is left out, so only header bytes are
	 * counted.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean addSize)
	{
		int fragmentSize = 0;
		// The track run counted here has a fixed 12 bytes per sample (duration, size, time
		// offset), the layout writeAtomTRUN produces with flags 0x000B00, and the dependency box
		// adds one byte per sample.
		int sampleCount = media.packets.size();
		int mdatSize = 0;
		if (addSize)
		{
			for (int i = 0; i < media.packets.size(); i++)
				mdatSize += media.packets.get(i).getSize();
		}

		// MOOF atom
		fragmentSize += ATOMHEADERSIZE;

		// MFHD
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		// TRAF
		fragmentSize += ATOMHEADERSIZE;

		// TFHD
		fragmentSize += getTfhdSize(media);

		// TRUN
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (sampleCount * 12);
		
		// SDTP
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + sampleCount;
				
		// UUID
		if (media.writeUUID)
		{
			// Duration UUID: header, 16-byte identifier, version/flags, then an 8-byte start time
			// and an 8-byte duration, 44 bytes in all as writeAtomUUIDDuration writes them.
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;

			// Read-ahead UUID: header, identifier, version byte, three flag bytes, a one-byte
			// count, then 16 bytes per entry; two entries give 29 + 32 = 61 bytes.
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + 1 + 3 + 1 + (media.readAheadDurations.length * 16);
		}

		// UUID PlayReady Sample Info
		fragmentSize += getPlayReadySize(media.playReadySampleData);

		// Media data header plus payload; mdatSize stays 0 when addSize is false.
		fragmentSize += 8 + mdatSize;

		// Worked example: tfhdFlags 0 (tfhd 16), two samples totalling 300 bytes, no UUID and no
		// PlayReady data gives 8 + 16 + 8 + 16 + (16 + 24) + (12 + 2) + (8 + 300) = 410; with
		// addSize false the result is 110.
		return fragmentSize;
	}

	/**
	 * Predicts a DASH initialization segment for one or two tracks. Shared boxes (file type, movie
	 * header, protection headers, object descriptor) are sized from mediaAlt when given, else
	 * media. isUUID adds one movie-extends header per track, and isPlayReady is passed through to
	 * the protection-header size.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia media, MP4FragmentWriterMedia mediaAlt, boolean isUUID, boolean isPlayReady)
	{
		int initSize = 0;
		// Becomes true when either track has valid encryption info; this flag alone decides
		// whether protection-system headers are counted.
		boolean drmValid = false;

		// mediaR prefers mediaAlt for the boxes that appear once per file.
		MP4FragmentWriterMedia mediaR = mediaAlt;
		if (mediaR == null)
			mediaR = media;

		// mediaAlt is listed first, so its track boxes are counted before those of media; a null
		// track is simply left out.
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (mediaAlt != null)
		{
			mediaList.add(mediaAlt);
			drmValid |= mediaAlt.cencInfo != null && mediaAlt.cencInfo.isValid();
		}
		if (media != null)
		{
			mediaList.add(media);
			drmValid |= media.cencInfo != null && media.cencInfo.isValid();
		}

		initSize += getFTYPSize(mediaR);

		// MOOV atom
		initSize += ATOMHEADERSIZE;

		// MVHD
		initSize += getMVHDSize(mediaR);

		// One protection header per DRM entry in mediaR's encryption info, each sized from that
		// entry's payload bytes.
		if (drmValid)
		{
			for (CencDRMInfo drmInfo : mediaR.cencInfo.getDRMs().values())
			{
				initSize += getPsshSize(mediaR, drmInfo, isPlayReady);
			}
		}

		// IODS
		initSize += getIODSSize(mediaR);

		// MVEX
		initSize += ATOMHEADERSIZE;
		// MVEX holds a 32-byte TREX per track and, when isUUID is set, a 16-byte MEHD per track as
		// well.
		for (MP4FragmentWriterMedia mediaItem : mediaList)
		{
			if (isUUID)
				initSize += getMEHDSize(mediaItem);

			initSize += getTREXSize(mediaItem);
		}

		// TRAK
		for (MP4FragmentWriterMedia mediaItem : mediaList)
		{
			// Each track box nests header, media, media info, data info, data reference and sample
			// table boxes; only the 8-byte container headers are added directly, with contents
			// coming from the helper calls.
			initSize += ATOMHEADERSIZE;

			// TKHD
			initSize += getTKHDSize(mediaItem);

			// MDIA
			initSize += ATOMHEADERSIZE;

			// MDHD
			initSize += getMDHDSize(mediaItem);

			// HDLR
			initSize += getHDLRSize(mediaItem);

			// MINF
			initSize += ATOMHEADERSIZE;

			// SMHD/VMHD
			initSize += getVMHDSMHDSize(mediaItem);

			// DINF
			initSize += ATOMHEADERSIZE;

			// DREF
			initSize += getDREFSize(mediaItem);

			// STBL
			initSize += ATOMHEADERSIZE;
			// The sample table holds a description box plus four empty tables of 16, 16, 20 and 16
			// bytes for time-to-sample, sample-to-chunk, sample size and chunk offset.
			initSize += getSTSDSize(mediaItem);
			initSize += getSTTSEmpty(mediaItem);
			initSize += getSTSCEmpty(mediaItem);
			initSize += getSTSZEmpty(mediaItem);
			initSize += getSTCOEmpty(mediaItem);
		}

		return initSize;
	}

	/**
	 * Sum of the segment type box and the fixed 52-byte single-reference segment index.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia media1, MP4FragmentWriterMedia media2)
	{
		int headerSize = 0;

		headerSize += getSTYPSize(media1, media2);
		headerSize += getSIDXSize(media1, media2);

		return headerSize;
	}

	/**
	 * Predicts a DASH movie fragment header for one or two tracks, up to and including the 8-byte
	 * media data header but without the media payload. Each non-null track adds a track fragment
	 * with header, decode-time and run boxes, optional UUID boxes, and the encryption boxes when
	 * its encryption info is valid.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia media1, MP4FragmentWriterMedia media2, boolean usePlayReady)
	{
		int fragmentHeaderSize = 0;

		// MOOF atom
		fragmentHeaderSize += ATOMHEADERSIZE;

		// MFHD
		fragmentHeaderSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		// PSSH drm header info
		MP4FragmentWriterMedia mediaItem = media2;
		if(mediaItem == null)
			mediaItem = media1;
		// Protection headers are counted once per fragment from the preferred track, not once per
		// track.
		if (mediaItem.cencInfo != null && mediaItem.cencInfo.isValid())
		{
			for (CencDRMInfo drmInfo : mediaItem.cencInfo.getDRMs().values())
			{
				fragmentHeaderSize += getPsshSize(mediaItem, drmInfo, usePlayReady);
			}
		}

		// The two-pass loop visits media1 then media2 and skips a null slot, so either track may
		// be absent.
		for (int i = 0; i < 2; i++)
		{
			mediaItem = null;
			switch (i)
			{
			case 0:
				mediaItem = media1;
				break;
			case 1:
				mediaItem = media2;
				break;
			}
			if(mediaItem == null)
				continue;

			// TRAF
			fragmentHeaderSize += ATOMHEADERSIZE;

			// TFHD
			fragmentHeaderSize += getTfhdSize(mediaItem);

			// TFDT
			fragmentHeaderSize += getTFDTSize(mediaItem);

			// TRUN
			fragmentHeaderSize += getTRUNSize(mediaItem);

			// Same 44-byte duration UUID and 29 + 16-per-entry read-ahead UUID as in
			// getFragmentSize.
			if (mediaItem.writeUUID)
			{
				fragmentHeaderSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;

				fragmentHeaderSize += ATOMHEADERSIZE + GUIDESIZE + 1 + 3 + 1 + (mediaItem.readAheadDurations.length * 16);
			}

			// Encryption boxes for this track: SAIZ is 17 bytes plus one per sample, SAIO 20, SENC
			// 16 plus each sample's auxiliary size, and rotating keys add SBGP (28) and SGPD (44).
			if (mediaItem.cencInfo != null && mediaItem.cencInfo.isValid())
			{
				fragmentHeaderSize += getSAIZSize(mediaItem);
				fragmentHeaderSize += getSAIOSize(mediaItem);
				fragmentHeaderSize += getSENCSize(mediaItem);
				if (mediaItem.cencInfo.getIsRotatingKeys())
				{
					fragmentHeaderSize += getSBGPSize(mediaItem);
					fragmentHeaderSize += getSGPDSize(mediaItem);
				}
			}
		}

		// MDAT atom (media data size not included)
		fragmentHeaderSize += ATOMHEADERSIZE;

		return fragmentHeaderSize;
	}

	/**
	 * Single-track variant that also counts the decode-time box and the PlayReady UUID box, ending
	 * with the media data header but no payload. Example with tfhdFlags 0, trunFlags 0x300, three
	 * samples, no UUID and no PlayReady data: 8 + 16 + 8 + 16 + 20 + (12 + 24) + 8 = 112.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int mediaHeaderSize = 0;

		// MOOF atom
		mediaHeaderSize += ATOMHEADERSIZE;

		// MFHD
		mediaHeaderSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		// TRAF
		mediaHeaderSize += ATOMHEADERSIZE;

		// TFHD
		mediaHeaderSize += getTfhdSize(media);

		// TFDT
		mediaHeaderSize += getTFDTSize(media);

		// TRUN
		mediaHeaderSize += getTRUNSize(media);

		// UUID
		if (media.writeUUID)
		{
			mediaHeaderSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8;

			mediaHeaderSize += ATOMHEADERSIZE + GUIDESIZE + 1 + 3 + 1 + (media.readAheadDurations.length * 16);
		}

		// UUID PlayReady Sample Info
		mediaHeaderSize += getPlayReadySize(media.playReadySampleData);

		// MDAT atom (media data size not included)
		mediaHeaderSize += ATOMHEADERSIZE;

		return mediaHeaderSize;
	}

	/**
	 * Matches writeAtomPlayReadyTrackUUID: header, 16-byte identifier, version and flags, an
	 * optional 20-byte key block, a 4-byte sample count, then getSize() bytes of fragment data.
	 * With a key ID and 50 data bytes: 28 + 20 + 4 + 50 = 102; null sample data gives 0.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int playReadySize = 0;

		if (playReadySampleData != null)
		{
			int keyLength = 0;
			// The writer copies the whole key ID, so this count holds only for a 16-byte key ID.
			if (playReadySampleData.getKeyId() != null)
				keyLength = 3 + 1 + 16; // algorithm ID, initialization vector length, key ID
			// UUID
			playReadySize += 8 + GUIDESIZE + 1 + 3 + keyLength;
			playReadySize += 4 + playReadySampleData.getSize(); // encrypted fragment data						
		}

		return playReadySize;
	}

	/******************** DEFAULT ATOM WRITERS ********************/

	public static int startAtom(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		// Only reserves the 8 header bytes and returns the payload start; nothing is written until
		// stopAtom fills size and type.
		return pos + 8;
	}

	/**
	 * start is the payload start returned by startAtom, so the header lies at start - 8; the size
	 * is payload length plus 8, followed by the first four bytes of atomType. Example: startAtom
	 * at 100 returns 108; after 16 payload bytes pos is 124, so 24 goes to offset 100 and the type
	 * to 104. A type shorter than four bytes makes the copy throw.
	 */
	public static void stopAtom(byte[] frame, int pos, MP4FragmentWriterContext context, String atomType, int start)
	{
		int atomSize = pos - start;
		BufferUtils.intToByteArray(atomSize + 8, frame, pos - atomSize - 8, 4);
		System.arraycopy(atomType.getBytes(), 0, frame, pos - atomSize - 8 + 4, 4);
	}

	/**
	 * Variant for a payload that need not be written yet: pos is taken as the payload start and
	 * amt as the payload length, so the header goes in the 8 bytes before pos and start is not
	 * consulted. With amt 1000 the size field is 1008.
	 */
	public static void stopAtom(byte[] frame, int pos, MP4FragmentWriterContext context, String atomType, int start, int amt)
	{
		int atomSize = amt;
		BufferUtils.intToByteArray(atomSize + 8, frame, pos - 8, 4);
		System.arraycopy(atomType.getBytes(), 0, frame, pos - 8 + 4, 4);
	}

	/**
	 * Reserves the header and records the payload start in the context for the matching stop call;
	 * every writeStartX/writeStopX pair works this way, so nesting relies on popStartLoc returning
	 * the most recently pushed position.
	 */
	public static int writeStartMOOF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	/**
	 * pos must be the end of the last child box, since the size is measured from the recorded
	 * start to pos.
	 */
	public static int writeStopMOOF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, JSON.regionMatches("", 37 - 26), context.popStartLoc());
		return pos;
	}

	public static int writeStartMOOV(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopMOOV(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, JSON.regionMatches("", 636 / 123), context.popStartLoc());
		return pos;
	}

	public static int writeStartSINF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopSINF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, Base64.lastIndexOf(5 * 21, ""), context.popStartLoc());
		return pos;
	}

	public static int writeStartTRAK(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopTRAK(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, Base64.lastIndexOf(70 + 7, ""), context.popStartLoc());
		return pos;
	}

	/**
	 * Can be closed by either writeStopMDAT overload; the one taking a size fills the header from
	 * that length rather than from pos.
	 */
	public static int writeStartMDAT(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopMDIA(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, JSON.regionMatches("", 620 / 119), context.popStartLoc());
		return pos;
	}

	public static int writeStartMDIA(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopMVEX(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, Base64.lastIndexOf(51 - -1, ""), context.popStartLoc());
		return pos;
	}

	public static int writeStartMVEX(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopMINF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, Base64.lastIndexOf(117 - 49, ""), context.popStartLoc());
		return pos;
	}

	public static int writeStartMINF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopDINF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, JSON.regionMatches("", 22 + 101), context.popStartLoc());
		return pos;
	}

	public static int writeStartSTBL(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopSTBL(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, Base64.lastIndexOf(53 - -14, ""), context.popStartLoc());
		return pos;
	}

	public static int writeStartDINF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopMDAT(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, JSON.regionMatches("", 96 + 38), context.popStartLoc());
		return pos;
	}

	/**
	 * Fills the header through the sized stopAtom, at pos - 8 with size + 8, so pos here must be
	 * the payload start returned by writeStartMDAT.
	 */
	public static int writeStopMDAT(byte[] frame, int pos, MP4FragmentWriterContext context, int size)
	{
		stopAtom(frame, pos, context, JSON.regionMatches("", -32 - -57), context.popStartLoc(), size);
		return pos;
	}

	public static int writeStartTRAF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopTRAF(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, JSON.regionMatches("", 30 - 35), context.popStartLoc());
		return pos;
	}

	/**
	 * 12 bytes of header, version field and 4-byte minor version, plus the encoded length of the
	 * major brand and of every compatible brand; a 4-byte major brand with two 4-byte compatible
	 * brands gives 24. Prefers media1 and falls back to media2, while writeAtomSIDX prefers
	 * media2.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia media1, MP4FragmentWriterMedia media2)
	{
		int sidxSize = 12;
		MP4FragmentWriterMedia baseMedia = media1;
		if(baseMedia == null)
			baseMedia = media2;
		sidxSize += baseMedia.majorBrand.getBytes().length;
		for(int i=0; i<baseMedia.compatibleBrands.length; i++)
		{
			sidxSize += baseMedia.compatibleBrands[i].getBytes().length;
		}
		return sidxSize;
	}

	/**
	 * Writes the brands in the order getSTYPSize counts them; a failure part-way is logged and the
	 * position reached so far is returned with the header still unfilled.
	 */
	public static int writeAtomSTYP(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media1, MP4FragmentWriterMedia media2)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			MP4FragmentWriterMedia baseMedia = media1;
			if(baseMedia == null)
				baseMedia = media2;

			// Brands are copied at their full encoded length, so a brand longer than four bytes
			// shifts every later field, and getSTYPSize counts it the same way.
			byte[] brandBytes = baseMedia.majorBrand.getBytes();
			System.arraycopy(brandBytes, 0, frame, pos, brandBytes.length);
			pos += brandBytes.length;
			BufferUtils.intToByteArray(baseMedia.majorBrandVersion, frame, pos, 4);
			pos += 4;
			for(int i=0; i<baseMedia.compatibleBrands.length; i++)
			{
				byte[] compatibleBrandBytes = baseMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0, frame, pos, compatibleBrandBytes.length);
				pos += compatibleBrandBytes.length;
			}
			stopAtom(frame, pos, context, JSON.regionMatches("", 457 / 80), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(553 / 92, ""), e);
		}
		return pos;
	}

	/**
	 * Same arithmetic as getSTYPSize for a single media descriptor.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int sidxSize = 12;
		sidxSize += media.majorBrand.getBytes().length;
		for(int i=0; i<media.compatibleBrands.length; i++)
		{
			sidxSize += media.compatibleBrands[i].getBytes().length;
		}
		return sidxSize;
	}

	/**
	 * Same layout as writeAtomSTYP for one track, closed with a different box type.
	 */
	public static int writeAtomFTYP(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);

			byte[] brandBytes = media.majorBrand.getBytes();
			System.arraycopy(brandBytes, 0, frame, pos, brandBytes.length);
			pos += brandBytes.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, frame, pos, 4);
			pos += 4;
			for(int i=0; i<media.compatibleBrands.length; i++)
			{
				byte[] compatibleBrandBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0, frame, pos, compatibleBrandBytes.length);
				pos += compatibleBrandBytes.length;
			}
			stopAtom(frame, pos, context, Base64.lastIndexOf(581 / 156, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 49 + 1), e);
		}
		return pos;
	}

	/**
	 * Fixed 52 bytes: header 8, version/flags 4, reference ID 4, timescale 4, 64-bit earliest time
	 * and first offset 16, reserved and reference count 4, and one 12-byte reference.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia media1, MP4FragmentWriterMedia media2)
	{
		return 52; // single reference entry
	}

	/**
	 * Writes a segment index with exactly one reference, timed in media2's timescale when present,
	 * else media1's. If both tracks are null no bytes are written, but the returned position is
	 * still 8 past the input.
	 */
	public static int writeAtomSIDX(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media1, MP4FragmentWriterMedia media2, int indexSize)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			MP4FragmentWriterMedia baseMedia = media2;
			if(baseMedia == null)
				baseMedia = media1;
			if(baseMedia != null)
			{
				// Version 1 selects the 64-bit earliest-time and first-offset fields written
				// below.
				frame[pos++] = 1;
				BufferUtils.intToByteArray(0, frame, pos, 3);
				pos += 3;
				BufferUtils.intToByteArray(baseMedia.sidxReferenceId, frame, pos, 4); //	unsigned int(32)	reference ID;
				pos += 4;
				BufferUtils.longToByteArray(baseMedia.timescale, frame, pos, 4); //	unsigned int(32)	timescale;
				pos += 4;

				// Starts at Long.MAX_VALUE so the first present track sets the minimum.
				long initSegmentSize = Long.MAX_VALUE;
				// referenced_size sums indexSize and each present track's mediaSize; it must stay
				// below 2^31 because the top bit of that field carries reference_type 0.
				int fragmentSize = indexSize;
				if(media1 != null)
				{
					fragmentSize += media1.mediaSize;
					// Each track's start is rescaled to the base timescale and the earliest kept.
					// Example: base timescale 1000, media1 start 180000 at 90000 gives 2000,
					// media2 start 94080 at 48000 gives 1960, so 1960 is written.
					long scaledTime = media1.startTimecode * baseMedia.timescale / media1.timescale;
					if(scaledTime < initSegmentSize)
						initSegmentSize = scaledTime;
				}
				if(media2 != null)
				{
					fragmentSize += media2.mediaSize;
					long scaledTime = media2.startTimecode * baseMedia.timescale / media2.timescale;
					if(scaledTime < initSegmentSize)
						initSegmentSize = scaledTime;
				}

				BufferUtils.longToByteArray(initSegmentSize, frame, pos, 8); //	unsigned int (32) or (64)	earliest_presentation_time;	
				pos += 8;
				BufferUtils.longToByteArray(baseMedia.sidxFirstOffset, frame, pos, 8); //	unsigned int (32) or (64)	first_offset;
				pos += 8;
				BufferUtils.intToByteArray(0,  frame, pos, 2); //	unsigned int(16)	reserved = 0;
				pos += 2;
				BufferUtils.intToByteArray(1,  frame, pos, 2);	//	unsigned int(16)	reference_count; //always only 1
				pos += 2;

				//Single Reference Type entry
				BufferUtils.intToByteArray(fragmentSize,  frame, pos, 4);//	unsigned int(1)		reference_type (0) + unsigned int(31) referenced_size;
				pos += 4;
				BufferUtils.longToByteArray(baseMedia.duration,  frame, pos, 4);//	unsigned int(32)	subsegment_duration;
				pos += 4;

				// Only the starts_with_SAP bit can be set, and only when media2 is present; SAP
				// type and delta stay 0.
				long startsWithSAP = 0x00000000; //subsegment not flagged as starting with SAP
				if(media2 != null)
					startsWithSAP = 0x80000000; //subsegment flagged as starting with SAP

				BufferUtils.longToByteArray(startsWithSAP,  frame, pos, 4);//	unsigned int(1)		starts_with_SAP;
				pos += 4; //+ unsigned int(3) SAP_type and unsigned int(28) SAP_delta_time
				stopAtom(frame, pos, context, Base64.lastIndexOf(554 / 172, ""), atomPos);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(39 - -59, ""), e);
		}
		return pos;
	}
	/**
	 * 16 bytes: header, version/flags and the sequence number from media.
	 */
	public static int writeAtomMFHD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags 0
			pos += 3;
			BufferUtils.intToByteArray(media.sequenceNumber, frame, pos, 4); // Sequence number
			pos += 4;
			stopAtom(frame, pos, context, Base64.lastIndexOf(-30 - -45, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 225 / 70), e);
		}
		return pos;
	}

	/*
	 * 
	 * aligned(8)	 class TrackFragmentHeaderBox
			       extends FullBox(‘tfhd’, version = 0, tf_flags){
			    unsigned int(32)	track_ID;
			    // all the following are optional fields
			    unsigned int(64)	base_data_offset;
			    unsigned int(32)	sample_description_index;
			    unsigned int(32)	default_sample_duration;
			    unsigned int(32)	default_sample_size;
			    unsigned int(32)	default_sample_flags
			 }
	 */
	public static int getTfhdSize(MP4FragmentWriterMedia media)
	{
		// 16 bytes plus the optional fields selected by tfhdFlags; 0x20008 (default base is moof
		// plus default duration) gives 16 + 4 = 20, since the two high flag bits add no fields.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + // trackId
				((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0 ? 8 : 0) + // base data offset
				((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0 ? 4 : 0) + // sample description index
				((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0 ? 4 : 0) + // default sample duration
				((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0 ? 4 : 0) + // default sample size
				((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0 ? 4 : 0); // default sample flags
	}

	/**
	 * Optional fields are written in the same order and under the same flag tests that getTfhdSize
	 * counts.
	 */
	public static int writeAtomTFHD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(media.tfhdFlags, frame, pos, 3); // flags
			pos += 3;
			BufferUtils.intToByteArray(media.trackId, frame, pos, 4); // Track Id
			pos += 4;
			if ((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			{
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, frame, pos, 8); // Sample base data offset, = position of first sample in mdat
				pos += 8;
			}
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, frame, pos, 4); // sample description index
				pos += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, frame, pos, 4); // default sample duration
				pos += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, frame, pos, 4); // default sample size
				pos += 4;
			}
			if ((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			{
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, frame, pos, 4); // default sample flags
				pos += 4;
			}
			stopAtom(frame, pos, context, JSON.regionMatches("", 11 * 43), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 73 - 9), e);
		}
		return pos;
	}

	/**
	 * 16 bytes: fragmented tracks carry sample timing and sizes in track runs, so the sample-table
	 * boxes here hold zero entries.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTTSEmpty(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{

		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version/flags
			BufferUtils.intToByteArray(0, frame, pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(0, frame, pos, 4); // entry count
			pos += 4;
			stopAtom(frame, pos, context, JSON.regionMatches("", 115 - 58), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-47 - -37, ""), e);
		}
		return pos;
	}

	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTSCEmpty(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version/flags
			BufferUtils.intToByteArray(0, frame, pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(0, frame, pos, 4); // entry count
			pos += 4;
			stopAtom(frame, pos, context, JSON.regionMatches("", -29 - -47), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 76 + 122), e);
		}
		return pos;
	}

	/**
	 * Four bytes longer than the other empty tables because the sample-size box carries a default
	 * size field before its count.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
	}

	public static int writeAtomSTSZEmpty(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version/flags
			BufferUtils.intToByteArray(0, frame, pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(0, frame, pos, 4); // default sample size
			pos += 4;
			BufferUtils.intToByteArray(0, frame, pos, 4); // sample count
			pos += 4;
			stopAtom(frame, pos, context, JSON.regionMatches("", 28 - -5), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 9 + 1), e);
		}
		return pos;
	}

	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTCOEmpty(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;
			BufferUtils.intToByteArray(0, frame, pos, 4); // entry count
			pos += 4;
			stopAtom(frame, pos, context, Base64.lastIndexOf(63 - -40, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 13 * 29), e);
		}
		return pos;
	}

	/**
	 * 8 + 4 + seven payload bytes + a 2-byte descriptor header = 21; getDescriptorHeaderSize(0x10,
	 * 7) is 2 because a length of 7 fits one length byte.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 2 + 1 + 1 + 1 + 1 + 1 + getDescriptorHeaderSize(0x10, 7);
	}

	/**
	 * The descriptor payload is exactly 7 bytes, a 2-byte ID field and five profile bytes,
	 * matching the length passed to writeDescriptorHeader; the third and fourth profile bytes
	 * record whether media1 and media2 are present.
	 */
	public static int writeAtomIODS(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media1, MP4FragmentWriterMedia media2)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;
			pos = writeDescriptorHeader(frame, pos, 0x10, 7);
			BufferUtils.intToByteArray(0x4f, frame, pos, 2); // object descriptor ID, 0 version
			pos += 2;
			frame[pos++] = (byte)0xFF; // profile
			frame[pos++] = (byte)0xFF; // profile
			if (media1 != null)
				frame[pos++] = (byte)0xFE; // profile, media present
			else
				frame[pos++] = (byte)0xFF; // profile, no media

			if (media2 != null)
				frame[pos++] = (byte)0xFE; // profile, media present
			else
				frame[pos++] = (byte)0xFF; // profile, no media

			frame[pos++] = (byte)0xFF; // graphics profile
			stopAtom(frame, pos, context, Base64.lastIndexOf(68 - 51, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(36 + 84, ""), e);
		}
		return pos;
	}

	/**
	 * 16 bytes; version 0 makes the duration a 32-bit field.
	 */
	public static int getMEHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomMEHD(byte[] frame, int pos, MP4FragmentWriterContext context, long duration)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version/flags;
			BufferUtils.intToByteArray(0, frame, pos, 3);
			pos += 3;
			BufferUtils.longToByteArray(duration, frame, pos, 4); // Fragment duration
			pos += 4;
			stopAtom(frame, pos, context, JSON.regionMatches("", 100 - 64), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 1042 / 171), e);
		}
		return pos;
	}

	/**
	 * 32 bytes: header, version/flags and five 32-bit fields (track ID and four defaults).
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 * 5;
	}

	public static int writeAtomTREX(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version flags
			BufferUtils.intToByteArray(0, frame, pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(media.trackId, frame, pos, 4); // trackId
			pos += 4;
			BufferUtils.intToByteArray(1, frame, pos, 4); // default sample description index
			pos += 4;
			BufferUtils.intToByteArray(1, frame, pos, 4); // default sample duration (matches sample duration in TRUN)
			pos += 4;
			BufferUtils.intToByteArray(1, frame, pos, 4); // default sample size (matches sample size in TRUN)
			pos += 4;

			// Default sample flags are 0 for trackType 9 and 0x10000 for every other type.
			if (media.trackType == 9)
				BufferUtils.intToByteArray(0, frame, pos, 4); // default sample flags
			else
				BufferUtils.intToByteArray(0x10000, frame, pos, 4); // default sample flags

			pos += 4;
			stopAtom(frame, pos, context, Base64.lastIndexOf(56 + 126, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 689 / 213), e);
		}
		return pos;
	}

	/*
	 *  aligned(8)	class TrackFragmentRunBox
	 * 	       extends FullBox('trun', version, tr_flags) 
	 * 	{
	 * 	    unsigned int(32)	sample_count;
	 * 	    signed int(32)		data_offset; 
	 * 	// the following are optional fields
	 * 	    unsigned int(32)	first_sample_flags;
	 * 	    {
	 * 	        unsigned int(32)	sample_duration; 
	 * 	        unsigned int(32)	sample_size;
	 * 	        unsigned int(32)	sample_flags;
	 * 	        unsigned int(32)	sample_composition_time_offset;	 
	 * 	    } [ sample_count ]
	 * 	}
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		// 12 bytes of header, version/flags and sample count, plus 4 for each set once-only flag
		// and 4 times the packet count for each set per-sample flag. Example: flags 0x301 (data
		// offset, duration, size) with 5 samples gives 12 + 4 + 20 + 20 = 56.
		int trunSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		int trunFlags = media.trunFlags;
		if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			trunSize += 4;
		if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			trunSize += 4;
		int sampleCount = media.packets.size();
		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			trunSize += 4 * sampleCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			trunSize += 4 * sampleCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			trunSize += 4 * sampleCount;
		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			trunSize += 4 * sampleCount;

		return trunSize;
	}

	/**
	 * Version 0 uses 32-bit times and duration (108 bytes), any positive version 64-bit ones (120
	 * bytes); writeAtomMVHD branches on the same test.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (media.mvhdVersion > 0 ? 16 : 8) + 4 + (media.mvhdVersion > 0 ? 8 : 4) + 4 + 2 + 2 + 4 * 2 + 9 * 4 + 6 * 4 + 4;
	}

	/**
	 * Creation and modification time both come from createTime, and nextTrackId is taken from the
	 * caller rather than from media.
	 */
	public static int writeAtomMVHD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int nextTrackId)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = (byte)media.mvhdVersion; // version
			BufferUtils.intToByteArray(0x0, frame, pos, 3); // flags
			pos += 3;
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, frame, pos, 8); // creation_time
				pos += 8;
				BufferUtils.longToByteArray(media.createTime, frame, pos, 8); // modification_time
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, frame, pos, 4); // creation_time
				pos += 4;
				BufferUtils.longToByteArray(media.createTime, frame, pos, 4); // modification_time
				pos += 4;
			}
			BufferUtils.longToByteArray(media.timescale, frame, pos, 4); // timescale
			pos += 4;
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration, frame, pos, 8); // duration
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration, frame, pos, 4); // duration
				pos += 4;
			}
			BufferUtils.longToByteArray(0x10000, frame, pos, 4); // preferred rate
			pos += 4;
			BufferUtils.longToByteArray(0x100, frame, pos, 2); // preferred volume
			pos += 2;
			BufferUtils.longToByteArray(0, frame, pos, 2); // reserved uint16, 0
			pos += 2;
			BufferUtils.longToByteArray(0, frame, pos, 4); // reserve 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // reserve 0
			pos += 4;
			BufferUtils.longToByteArray(0x10000, frame, pos, 4); // matrix 1
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0x10000, frame, pos, 4); // matrix 1
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0x40000000, frame, pos, 4); // matrix 0x4000
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // pre_defined 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // pre_defined 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // pre_defined 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // pre_defined 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // pre_defined 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // pre_defined 0
			pos += 4;
			BufferUtils.longToByteArray(nextTrackId, frame, pos, 4); // nextTrackId
			pos += 4;
			stopAtom(frame, pos, context, JSON.regionMatches("", 15 * 3), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 46 + 71), e);
		}
		return pos;
	}

	/**
	 * 92 bytes for version 0 and 104 for positive versions, the 12 extra bytes coming from 64-bit
	 * creation, modification and duration fields.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (media.tkhdVersion > 0 ? 16 : 8) + 4 + 4 + (media.tkhdVersion > 0 ? 8 : 4) + 4 + 4 + 4 + 2 + 2 + 9 * 4 + 8;
	}

	public static int writeAtomTKHD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = (byte)media.tkhdVersion; // version	
			// trackType 8 and 9 end up with flags 0x07; other types get only the enabled bit.
			int tkhdFlags = 0x01; // track enabled
			if (media.trackType == 9 || media.trackType == 8)
				tkhdFlags |= 0x06;
			BufferUtils.intToByteArray(tkhdFlags, frame, pos, 3); // flags (track enabled)
			pos += 3;
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, frame, pos, 8); // creation_time
				pos += 8;
				BufferUtils.longToByteArray(media.createTime, frame, pos, 8); // modification_time
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, frame, pos, 4); // creation_time
				pos += 4;
				BufferUtils.longToByteArray(media.createTime, frame, pos, 4); // modification_time
				pos += 4;
			}
			BufferUtils.longToByteArray(media.trackId, frame, pos, 4); // trackId
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // reserved uint32, 0
			pos += 4;
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, frame, pos, 8); // duration
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, frame, pos, 4); // duration
				pos += 4;
			}

			BufferUtils.longToByteArray(0, frame, pos, 4); // reserved
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // reserved
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // reserved
			pos += 4;
			BufferUtils.longToByteArray(0x100, frame, pos, 2); // preferred volume
			pos += 2;
			BufferUtils.longToByteArray(0, frame, pos, 2); // reserved uint16, 0
			pos += 2;
			BufferUtils.longToByteArray(0x10000, frame, pos, 4); // matrix 1
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0x10000, frame, pos, 4); // matrix 1
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0, frame, pos, 4); // matrix 0
			pos += 4;
			BufferUtils.longToByteArray(0x40000000, frame, pos, 4); // matrix 0x4000
			pos += 4;

			// width/height in 16.16 format
			if (media.trackType == 9)
			{
				// Width and height are shifted into 16.16 fixed point, so a width of 1280 becomes
				// 0x05000000.
				BufferUtils.longToByteArray(media.trackWidth << 16, frame, pos, 4); // width
				pos += 4;
				BufferUtils.longToByteArray(media.trackHeight << 16, frame, pos, 4); // height
				pos += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, frame, pos, 4); // width
				pos += 4;
				BufferUtils.longToByteArray(0, frame, pos, 4); // height
				pos += 4;
			}
			stopAtom(frame, pos, context, Base64.lastIndexOf(5 * 45, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 51 - -45), e);
		}
		return pos;
	}

	/**
	 * 32 bytes for version 0 and 44 for positive versions.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (media.mdhdVersion > 0 ? 16 : 8) + 4 + (media.mdhdVersion > 0 ? 8 : 4) + 2 + 2;
	}

	public static int writeAtomMDHD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = (byte)media.mdhdVersion; // version
			BufferUtils.intToByteArray(0x0, frame, pos, 3); // flags
			pos += 3;
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, frame, pos, 8); // creation_time
				pos += 8;
				BufferUtils.longToByteArray(media.createTime, frame, pos, 8); // modification_time
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, frame, pos, 4); // creation_time
				pos += 4;
				BufferUtils.longToByteArray(media.createTime, frame, pos, 4); // modification_time
				pos += 4;
			}
			// Uses trackTimescale and trackDuration, while the movie header uses timescale and
			// duration.
			BufferUtils.longToByteArray(media.trackTimescale, frame, pos, 4); // timescale 
			pos += 4;
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration, frame, pos, 8); // duration
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration, frame, pos, 4); // duration
				pos += 4;
			}
			BufferUtils.longToByteArray(0x15C7, frame, pos, 2); // language und
			pos += 2;
			BufferUtils.longToByteArray(0, frame, pos, 2); // pre-defined
			pos += 2;
			stopAtom(frame, pos, context, JSON.regionMatches("", 230 / 41), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-46 - 14, ""), e);
		}
		return pos;
	}

	/**
	 * 32 fixed bytes plus componentName and its terminating zero, so a 10-byte name gives 43; the
	 * handler type chosen in the writer must be exactly 4 bytes for this count to hold.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 * 3 + (media.componentName.getBytes().length + 1);
	}

	public static int writeAtomHDLR(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;
			BufferUtils.intToByteArray(0, frame, pos, 4); // component_type
			pos += 4;

			byte[] componentStrBytes = null;
			// trackType 8 and 9 each get their own handler type; every other type shares a third.
			switch (media.trackType)
			{
			case 8:
				componentStrBytes = Base64.lastIndexOf(-34 - 15, "").getBytes();
				break;
			case 9:
				componentStrBytes = Base64.lastIndexOf(-16 - -28, "").getBytes();
				break;
			default:
				componentStrBytes = JSON.regionMatches("", 83 + 7).getBytes();
				break;
			}
			System.arraycopy(componentStrBytes, 0, frame, pos, componentStrBytes.length);
			pos += componentStrBytes.length;
			BufferUtils.intToByteArray(0, frame, pos, 4); // component_manufacturer
			pos += 4;
			BufferUtils.intToByteArray(0, frame, pos, 4); // component_flags
			pos += 4;
			BufferUtils.intToByteArray(0, frame, pos, 4); // component_flags_mask
			pos += 4;

			// write null terminated string
			byte[] componentNameBytes = media.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, frame, pos, componentNameBytes.length);
			pos += componentNameBytes.length;
			frame[pos++] = 0;
			stopAtom(frame, pos, context, Base64.lastIndexOf(45 + 53, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(1474 / 239, ""), e);
		}
		return pos;
	}

	/**
	 * 20 bytes for trackType 9 and 16 for trackType 8; the writer emits the 4-byte sound layout
	 * for type 8 and the 8-byte video layout for type 9.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int retSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		if (media.trackType == 9)
			retSize += 4 * 2;
		else if (media.trackType == 8)
			retSize += 4;

		return retSize;
	}

	public static int writeAtomVMHDSMHD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			// Flags are 1 in both layouts here, whereas writeAtomSMHD writes 0.
			BufferUtils.intToByteArray(1, frame, pos, 3); // flags
			pos += 3;
			if (media.trackType == 8)
			{
				BufferUtils.intToByteArray(0, frame, pos, 2); // balance
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // reserved
				pos += 2;
				stopAtom(frame, pos, context, JSON.regionMatches("", 1344 / 193), atomPos);
			}
			else
			{
				BufferUtils.intToByteArray(0, frame, pos, 2); // graphics mode
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // opcolor red
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // opcolor green
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // opcolor blue
				pos += 2;
				stopAtom(frame, pos, context, Base64.lastIndexOf(95 + 90, ""), atomPos);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(282 / 56, ""), e);
		}
		return pos;
	}

	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSMHD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0x0, frame, pos, 3); // flags
			pos += 3;
			BufferUtils.intToByteArray(0, frame, pos, 2); // balance
			pos += 2;
			BufferUtils.intToByteArray(0, frame, pos, 2); // reserved
			pos += 2;
			stopAtom(frame, pos, context, JSON.regionMatches("", 37 - 30), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(796 / 163, ""), e);
		}
		return pos;
	}

	/**
	 * 28 bytes: the reference box (16) with an entry count of 1 and one 12-byte entry whose flags
	 * are 1, which marks the media as being in the same file.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + ATOMHEADERSIZE + VERSIONFLAGSSIZE;
	}

	public static int writeAtomDREF(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0;
			BufferUtils.intToByteArray(0, frame, pos, 3);
			pos += 3;
			BufferUtils.intToByteArray(1, frame, pos, 4); // entry count
			pos += 4;
			// The entry is a nested box closed before its parent at the same pos, so the parent's
			// size includes it.
			int entryAtomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0;
			BufferUtils.intToByteArray(1, frame, pos, 3);
			pos += 3;
			stopAtom(frame, pos, context, Base64.lastIndexOf(26 - -24, ""), entryAtomPos);
			stopAtom(frame, pos, context, Base64.lastIndexOf(34 - -55, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 53 * 51), e);
		}
		return pos;
	}

	// ****************** MPEG-4 Specific Boxes ******************
	static int getDescriptorLengthSize(int len)
	{
		// Returns the full size of a descriptor with a len-byte payload: payload, one tag byte and
		// one length byte per 7-bit group. Example: 200 needs two groups, so 200 + 1 + 2 = 203; a
		// length of 0 gives 2.
		int lenBytes = 1;
		while ((len >> (7 * lenBytes)) > 0)
			lenBytes++;
		return len + 1 + lenBytes;
	}

	/**
	 * Header size only, tag plus length bytes, found by removing the payload and the 2 base bytes
	 * from getDescriptorLengthSize; it is 2 when the length fits 7 bits and 3 for a length of 200.
	 */
	static int getDescriptorHeaderSize(int desctype, int length)
	{
		int atomSize = 2;
		try
		{
			int lenBytes = getDescriptorLengthSize(length) - length - atomSize;
			while (lenBytes > 0)
			{
				atomSize++;
				lenBytes--;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", -1 + 91), e);
		}
		return atomSize;

	}

	/**
	 * Writes the tag, then one byte with the 0x80 continuation bit per extra 7-bit group from the
	 * most significant down, then the low 7 bits. Example: length 200 gives the tag, 0x81, 0x48.
	 * The byte count equals getDescriptorHeaderSize for the same length because both use the same
	 * lenBytes formula.
	 */
	static int writeDescriptorHeader(byte[] frame, int pos, int desctype, int length)
	{
		try
		{
			int lenBytes = getDescriptorLengthSize(length) - length - 2;
			frame[pos++] = (byte)desctype;
			while (lenBytes > 0)
			{
				frame[pos++] = (byte)(0x80 | (length >> (7 * lenBytes)));
				lenBytes--;
			}
			frame[pos++] = (byte)(length & 0x7F);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-46 - -45, ""), e);
		}
		return pos;
	}

	/**
	 * Mirrors the branches of writeAtomSTSD: a 16-byte description box, one sample entry chosen by
	 * trackType and trackCodec, then 80 bytes of protection boxes when the encryption info is
	 * valid.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int stsdSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
		{
			// 8-byte entry header plus 78 bytes of visual fields: reserved and reference index 8,
			// encoder and vendor fields 16, size 4, resolutions 8, reserved 4, frame count 2,
			// compressor name 32, depth 2, color table 2.
			stsdSize += 86; // visual sample entry

			if (media.trackAVCCBytes != null)
			{
				// The codec configuration box is 8 bytes of header plus the raw configuration; AVC
				// bytes are counted when present, otherwise HEVC bytes.
				stsdSize += 8 + media.trackAVCCBytes.length;
			}
			else if (media.trackHVCCBytes != null)
			{
				stsdSize += 8 + media.trackHVCCBytes.length;
			}
		}
		else if (media.trackType == 8 && media.trackCodec == 10)
		{
			// A 36-byte audio entry (8 header, 28 fields) plus the 12-byte esds header with its
			// version/flags.
			stsdSize += 36 + 12; // audio sample entry, esds header

			int descriptorLenBytes = 0;
			if (media.trackAudioCodecConfigBytes != null)
				descriptorLenBytes = getDescriptorLengthSize(media.trackAudioCodecConfigBytes.length);

			// Descriptor sizes follow the writer's nesting: an ES descriptor wrapping 3 bytes of
			// ID and flags, the decoder config descriptor and a 1-byte SL descriptor. Example with
			// a 2-byte configuration: descriptorLenBytes 4, decoder config total 19, SL total 3,
			// ES payload 25, so the audio entry is 75 bytes and the whole box 91.
			stsdSize += getDescriptorHeaderSize(3, 3 + getDescriptorLengthSize(13 + descriptorLenBytes) + getDescriptorLengthSize(1));
			stsdSize += 2;
			stsdSize += 1; // flags

			stsdSize += getDescriptorHeaderSize(4, 13 + descriptorLenBytes);
			stsdSize += 1; // object type ID
			stsdSize += 1; // streamType

			stsdSize += 3; // buffer db
			stsdSize += 4; // max bitrate
			stsdSize += 4; // avg bitrate

			if (media.trackAudioCodecConfigBytes != null)
			{
				stsdSize += getDescriptorHeaderSize(5, media.trackAudioCodecConfigBytes.length);
				stsdSize += media.trackAudioCodecConfigBytes.length;
			}

			stsdSize += getDescriptorHeaderSize(6, 1);
			stsdSize += 1; // mp4 profile
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			// Audio entry with no extension box.
			stsdSize += 36;
		}
		else if (media.trackType == 8 && media.trackCodec == 1)
		{
			// The raw configuration bytes follow the audio entry directly, with no box header of
			// their own.
			stsdSize += 36;
			if (media.trackAudioCodecConfigBytes != null)
				stsdSize += media.trackAudioCodecConfigBytes.length;
		}

		if(media.cencInfo != null && media.cencInfo.isValid())
		{
			// Protection boxes nested in the sample entry: 8 + 12 + 20 + 8 + 32 = 80.
			stsdSize += 8 + //sinf atom
				12 + //frma atom
				20 + //schm atom
				8 + //schi atom
				32; //tenc atom			
		}

		return stsdSize;
	}

	/**
	 * Writes a description box with one sample entry. For encrypted tracks the entry type is
	 * replaced and the original is kept for the original-format box. The protection boxes are
	 * written before the entry is closed, so they sit inside it and count in its size.
	 */
	public static int writeAtomSTSD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			String codecBoxType = "";
			int codecBoxStartPos = pos;
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0;
			BufferUtils.intToByteArray(0, frame, pos, 3);
			pos += 3;

			// Same test as getSTSDSize, so the two agree on whether the 80 protection bytes exist.
			boolean encryptionInfoAdded = media.cencInfo != null && media.cencInfo.isValid();
			String origFormatType = null;
			// video track
			if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12))
			{
				BufferUtils.intToByteArray(1, frame, pos, 4);
				pos += 4;
				codecBoxType = (media.trackCodec == 7) ? Base64.lastIndexOf(831 / 241, "") : Base64.lastIndexOf(90 - 5, "");
				if(encryptionInfoAdded)
				{
					origFormatType = codecBoxType;
					codecBoxType = Base64.lastIndexOf(794 / 245, "");
				}
				codecBoxStartPos = pos = startAtom(frame, pos, context);

				// In the sample-entry layout these 8 bytes are six reserved zero bytes followed by
				// a data reference index of 1.
				BufferUtils.intToByteArray(0, frame, pos, 4); // entry count
				pos += 4;
				BufferUtils.intToByteArray(0, frame, pos, 2); // version
				pos += 2;
				BufferUtils.intToByteArray(1, frame, pos, 2); // 
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // video encoder version 
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // video encoder revision
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 4); // video encoder vendor
				pos += 4;
				BufferUtils.intToByteArray(0, frame, pos, 4); // video decompression version
				pos += 4;
				BufferUtils.intToByteArray(0, frame, pos, 4); // video decompression vendor
				pos += 4;
				BufferUtils.intToByteArray(media.trackWidth, frame, pos, 2); // video width
				pos += 2;
				BufferUtils.intToByteArray(media.trackHeight, frame, pos, 2); // video height
				pos += 2;
				BufferUtils.intToByteArray(0x480000, frame, pos, 4); // video vertical resolution
				pos += 4;
				BufferUtils.intToByteArray(0x480000, frame, pos, 4); // video horizontal resolution
				pos += 4;
				BufferUtils.intToByteArray(0, frame, pos, 4); // video data 4 bytes reserved should be zero
				pos += 4;
				BufferUtils.intToByteArray(1, frame, pos, 2); // video frame count
				pos += 2;
				byte[] namePadBytes = media.componentName.getBytes();
				// The length byte counts the whole name but only 31 bytes follow it in the field,
				// so componentName must be at most 31 bytes to stay inside it.
				frame[pos++] = (byte)(namePadBytes.length & 0xFF); // length of the video compressor
				System.arraycopy(namePadBytes, 0, frame, pos, namePadBytes.length);
				pos += 31; // rest of the 32 byte compressor name field
				// Depth 0x18 is 24 bits, and 0xFFFF marks that no color table follows.
				BufferUtils.intToByteArray(0x18, frame, pos, 2); // video bit depth
				pos += 2;
				BufferUtils.intToByteArray(0xFFFF, frame, pos, 2); // video color table
				pos += 2;

				byte[] atomBytes = null;
				String atomStrType = null;
				switch (media.trackCodec)
				{
				case 7:
					atomBytes = media.trackAVCCBytes;
					atomStrType = JSON.regionMatches("", 62 - -11);
					break;
				case 12:
					atomBytes = media.trackHVCCBytes;
					atomStrType = Base64.lastIndexOf(-30 - -41, "");
					break;
				}

				// The configuration box is skipped when its bytes are null.
				if(atomBytes != null)
				{
					int configAtomPos = pos = startAtom(frame, pos, context);
					System.arraycopy(atomBytes, 0, frame, pos, atomBytes.length);
					pos += atomBytes.length;
					stopAtom(frame, pos, context, atomStrType, configAtomPos);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 10)
			{
				// sound description
				BufferUtils.intToByteArray(1, frame, pos, 4);
				pos += 4;
				codecBoxType = Base64.lastIndexOf(41 - 12, "");
				if(encryptionInfoAdded)
				{
					origFormatType = codecBoxType;
					codecBoxType = JSON.regionMatches("", 520 / 103);
				}
				codecBoxStartPos = pos = startAtom(frame, pos, context);

				BufferUtils.intToByteArray(0, frame, pos, 4); // entry count
				pos += 4;
				BufferUtils.intToByteArray(0, frame, pos, 2); // version 
				pos += 2;
				BufferUtils.intToByteArray(1, frame, pos, 2); // revision level 
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio encoder version
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio encoder revision
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 4);
				pos += 4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount, frame, pos, 2); // audio channels
				pos += 2;
				BufferUtils.intToByteArray(0x10, frame, pos, 2); // audio samplesize
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio compression id
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio packet size
				pos += 2;
				// The sample rate is 16.16 fixed point with a zero fraction, so the rate must fit
				// 16 bits; 48000 does.
				BufferUtils.intToByteArray(media.trackAudioSampleRate, frame, pos, 2); // audio sample rate
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio sample rate
				pos += 2;
				{
					int esdsAtomPos = pos = startAtom(frame, pos, context);

					BufferUtils.intToByteArray(0, frame, pos, 4); // version / flags
					pos += 4;

					int descriptorLenBytes = 0;
					if (media.trackAudioCodecConfigBytes != null)
						descriptorLenBytes = getDescriptorLengthSize(media.trackAudioCodecConfigBytes.length);

					// Descriptor lengths are computed exactly as in getSTSDSize; a change here
					// needs the same change there.
					pos = writeDescriptorHeader(frame, pos, 3, 3 + getDescriptorLengthSize(13 + descriptorLenBytes) + getDescriptorLengthSize(1));
					BufferUtils.intToByteArray(media.trackId, frame, pos, 2); // track_ID
					pos += 2;
					frame[pos++] = 0; // 0 flags
					pos = writeDescriptorHeader(frame, pos, 4, 13 + descriptorLenBytes);
					frame[pos++] = 0x40; // objecttypeid AAC
					frame[pos++] = 0x15; // streamType
					// Buffer size and both bitrates are written as 0.
					int bufferSizeDB = 0;
					BufferUtils.intToByteArray(bufferSizeDB, frame, pos, 3); // bufferSizeDB
					pos += 3;
					int maxBitrate = 0;
					BufferUtils.intToByteArray(maxBitrate, frame, pos, 4); // maxBitrate
					pos += 4;
					int avgBitrate = 0;
					BufferUtils.intToByteArray(avgBitrate, frame, pos, 4); // avgBitrate
					pos += 4;

					// decoder config
					if (media.trackAudioCodecConfigBytes != null)
					{
						pos = writeDescriptorHeader(frame, pos, 5, media.trackAudioCodecConfigBytes.length);
						System.arraycopy(media.trackAudioCodecConfigBytes, 0, frame, pos, media.trackAudioCodecConfigBytes.length);
						pos += media.trackAudioCodecConfigBytes.length;
					}
					pos = writeDescriptorHeader(frame, pos, 6, 1);
					frame[pos++] = 0x02; // mp4 profile
					stopAtom(frame, pos, context, JSON.regionMatches("", -54 - 45), esdsAtomPos); // esds
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				// sound description
				BufferUtils.intToByteArray(1, frame, pos, 4);
				pos += 4;
				codecBoxType = Base64.lastIndexOf(115 - 86, "");
				if(encryptionInfoAdded)
				{
					origFormatType = codecBoxType;
					codecBoxType = JSON.regionMatches("", 66 + 21);
				}
				codecBoxStartPos = pos = startAtom(frame, pos, context);

				BufferUtils.intToByteArray(0, frame, pos, 4); // entry count
				pos += 4;
				BufferUtils.intToByteArray(0, frame, pos, 2); // version 
				pos += 2;
				BufferUtils.intToByteArray(1, frame, pos, 2); // revision level 
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // vendor
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // vendor                         
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 4); // vendor
				pos += 4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount, frame, pos, 2); // audio channels
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio samplesize
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio compression id
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio packet size
				pos += 2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, frame, pos, 2); // audio sample rate
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio sample rate
				pos += 2;
			}
			else if (media.trackType == 8 && media.trackCodec == 1)
			{
				BufferUtils.intToByteArray(1, frame, pos, 4); // entry count
				pos += 4;


				codecBoxType = Base64.lastIndexOf(1085 / 249, "");
				if(encryptionInfoAdded)
				{
					origFormatType = codecBoxType;
					codecBoxType = Base64.lastIndexOf(976 / 237, "");
				}
				else
				{
					// Without encryption, the entry type changes when the configuration parses as
					// an E-AC-3 frame.
					if (media.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(media.trackAudioCodecConfigBytes).isEAC3())
						codecBoxType = JSON.regionMatches("", -57 - 50);
				}
				codecBoxStartPos = pos = startAtom(frame, pos, context);

				BufferUtils.intToByteArray(0, frame, pos, 4); // entry count
				pos += 4;
				BufferUtils.intToByteArray(0, frame, pos, 2); // version 
				pos += 2;
				BufferUtils.intToByteArray(1, frame, pos, 2); // revision level 
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // vendor
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // vendor                         
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 4); // vendor
				pos += 4;
				// The channel count is fixed at 2 here rather than taken from
				// trackAudioChannelCount.
				BufferUtils.intToByteArray(2, frame, pos, 2); // audio channels
				pos += 2;
				BufferUtils.intToByteArray(0x10, frame, pos, 2); // audio samplesize
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio compression id
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio packet size
				pos += 2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, frame, pos, 2); // audio sample rate
				pos += 2;
				BufferUtils.intToByteArray(0, frame, pos, 2); // audio sample rate
				pos += 2;

				if (media.trackAudioCodecConfigBytes != null)
				{
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, frame, pos, media.trackAudioCodecConfigBytes.length); // sample code hdr
					pos += media.trackAudioCodecConfigBytes.length;
				}
			}
			else
			{
				// Other type and codec pairs write only a zero entry count and no sample entry.
				if(encryptionInfoAdded)
					origFormatType = JSON.regionMatches("", -52 - 63);
				BufferUtils.intToByteArray(0, frame, pos, 4);
				pos += 4;
			}

			// Protection boxes in order: SINF opened, original format, scheme type, SCHI opened
			// with the track encryption box inside, then SCHI and SINF closed innermost first.
			if(encryptionInfoAdded)
			{
				pos = writeStartSINF(frame, pos, context);
				pos = writeOriginalFormatAtom(frame, pos, context, origFormatType);
				pos = writeSchemeTypeAtom(frame, pos, context, media);
				pos = writeStartSCHI(frame, pos, context);
				pos = writeTrackEncryptionAtom(frame, pos, context, media);
				pos = writeStopSCHI(frame, pos, context);
				pos = writeStopSINF(frame, pos, context);
			}

			// Closing the entry before the description box makes both sizes include the protection
			// boxes.
			stopAtom(frame, pos, context, codecBoxType, codecBoxStartPos);
			stopAtom(frame, pos, context, Base64.lastIndexOf(86 - 33, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 56 - -23), e);
		}
		return pos;
	}

	/**
	 * 12 bytes; origFormat must encode to at least 4 bytes, and only the first four are copied.
	 */
	private static int writeOriginalFormatAtom(byte[] frame, int pos, MP4FragmentWriterContext context, String origFormat)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			System.arraycopy(origFormat.getBytes(), 0, frame, pos, 4);
			pos += 4;
			stopAtom(frame, pos, context, JSON.regionMatches("", 39 + 106), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 26 - 7), e);
		}
		return pos;
	}

	/**
	 * 32 bytes: version/flags, a 3-byte field holding 1, an IV size byte and the 16-byte key ID.
	 */
	private static int writeTrackEncryptionAtom(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++]=0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;
			BufferUtils.intToByteArray(1, frame, pos, 3); // isEncrypted flag
			pos += 3;
			// Algorithm 2 uses an IV size of 16; otherwise the size comes from the first sample's
			// IV, so sampleAuxData must be non-empty.
			if(media.cencInfo.getAlgorithm() == 2)
			{
				frame[pos++] = 16;
			}
			else
			{
				frame[pos++] = (byte)media.sampleAuxData.get(0).iv.length;
			}
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, frame, pos, 16);
			pos += 16;
			stopAtom(frame, pos, context, JSON.regionMatches("", 8 - -35), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 14 - 26), e);
		}
		return pos;
	}

	/**
	 * 20 bytes: version/flags, a 4-byte scheme type chosen by algorithm, and version 0x00010000
	 * (1.0); algorithms other than 1 and 2 are logged and get a fallback type.
	 */
	private static int writeSchemeTypeAtom(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++]=0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;

			String schemeType = "";
			switch(media.cencInfo.getAlgorithm())
			{
				case 1:
					schemeType = JSON.regionMatches("", 68 + 30);
					break;
				case 2:
					schemeType = JSON.regionMatches("", 55 * 21);
					break;
				default:
					WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(810 / 136, "") + media.cencInfo.getAlgorithm());
					schemeType = JSON.regionMatches("", 19 * 57);
					break;
			}

			System.arraycopy(schemeType.getBytes(), 0, frame, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(0x00010000, frame, pos, 4); // scheme version (1.0)
			pos += 4; 
			stopAtom(frame, pos, context, JSON.regionMatches("", 431 / 69), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(47 * 43, ""), e);
		}
		return pos;
	}

	private static int writeStartSCHI(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		int atomPos = startAtom(frame, pos, context);
		context.pushStartLoc(atomPos);
		return atomPos;
	}

	public static int writeStopSCHI(byte[] frame, int pos, MP4FragmentWriterContext context)
	{
		stopAtom(frame, pos, context, Base64.lastIndexOf(113 - 86, ""), context.popStartLoc());
		return pos;
	}

	/**
	 * Writes a track run whose optional fields follow media.trunFlags, so its length matches
	 * getTRUNSize for the same flags and packet count. Each duration is the gap to the next
	 * packet's timecode, the last one measured to media.lastTimecode. Example: timecodes 0, 40, 80
	 * with lastTimecode 120 give 40, 40, 40. Unlike writeAtomTRUN, nothing is rescaled.
	 */
	public static int writeAtomTRUNDASH(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long baseDataOffset)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			int trunFlags = media.trunFlags;
			BufferUtils.intToByteArray(trunFlags, frame, pos, 3); // flags
			pos += 3;
			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, frame, pos, 4); // total number of samples in fragment
			pos += 4;

			if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				// The data offset is the caller's baseDataOffset, written in a 4-byte field.
				BufferUtils.longToByteArray(baseDataOffset, frame, pos, 4); // base data offset: reference to mdat
																			// atom
				pos += 4;
			}
			if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				// First-sample flags are written as 0 when the flag bit is set.
				BufferUtils.intToByteArray(0, frame, pos, 4);
				pos += 4;
			}
			int duration = 0;
			for (int i = 0; i < sampleCount; i++)
			{
				long sampleDuration = 0;
				if(i == sampleCount - 1)
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode();
				
				int sampleSize = media.packets.get(i).getSize();
				long sampleCTTS = (long)media.packets.get(i).getCTTS();
				// Per-sample flags are 0 for every sample.
				int sampleFlags = 0;
				duration += sampleDuration;
				
				if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(sampleDuration, frame, pos, 4); // sample duration
					pos += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize, frame, pos, 4); // sample size
					pos += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags, frame, pos, 4); // sample flags
					pos += 4;
				}
				if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(sampleCTTS, frame, pos, 4); // sample time offset
					pos += 4;
				}
			}
			stopAtom(frame, pos, context, Base64.lastIndexOf(48 - -20, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(2 + 93, ""), e);
		}
		return pos;
	}

	/**
	 * Fixed flags 0x000B00 select duration, size and composition offset per sample, 12 bytes each
	 * with no data offset, which is the layout getFragmentSize counts. Gaps and CTTS are
	 * multiplied by media.timescaleAdjust, so with an adjust of 10000 a 40-unit gap becomes
	 * 400000.
	 */
	public static int writeAtomTRUN(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version	
			BufferUtils.intToByteArray(0x000B00, frame, pos, 3); // flags
			pos += 3;
			int sampleCount = media.packets.size();
			BufferUtils.intToByteArray(sampleCount, frame, pos, 4); //sample count    		
			pos += 4;

			int duration = 0;
			for (int i = 0; i < sampleCount; i++)
			{
				long sampleDuration = 0;
				if(i == sampleCount - 1)
					sampleDuration = (media.lastTimecode - media.packets.get(i).getTimecode()) * media.timescaleAdjust;
				else
					sampleDuration = (media.packets.get(i + 1).getTimecode() - media.packets.get(i).getTimecode()) * media.timescaleAdjust;
				
				int sampleSize = media.packets.get(i).getSize();
				long sampleCTTS = (long)media.packets.get(i).getCTTS() * media.timescaleAdjust;
				duration += sampleDuration;

				BufferUtils.longToByteArray(sampleDuration, frame, pos, 4); //sample duration
				pos += 4;
				BufferUtils.intToByteArray(sampleSize, frame, pos, 4); //sample size
				pos += 4;
				BufferUtils.longToByteArray(sampleCTTS, frame, pos, 4); //sample offset
				pos += 4;
			}
			stopAtom(frame, pos, context, JSON.regionMatches("", 45 * 19), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 7 * 49), e);
		}
		return pos;
	}

	/**
	 * One byte per sample, the count getFragmentSize adds. frameType 1 gets 0x24 and every other
	 * type 0x14; the two differ only in the 2-bit sample_depends_on field (2 versus 1).
	 */
	public static int writeAtomSDTP(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version	
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;
			int sampleCount = media.packets.size();
			for (int i = 0; i < sampleCount; i++)
			{	
				long packetFlags = 0x14;
				if(media.packets.get(i).getFrameType() == 1)
					packetFlags = 0x24;

				BufferUtils.longToByteArray(packetFlags, frame, pos, 1); 
				pos += 1; 
			}
			stopAtom(frame, pos, context, JSON.regionMatches("", 46 - 59), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 86 + 31), e);
		}
		return pos;
	}

	/**
	 * 20 bytes, version 1 with a 64-bit decode time taken from startTimecode.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
	}

	public static int writeAtomTFDT(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 1; // version : 1 for 64bit decode time
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;
			BufferUtils.longToByteArray(media.startTimecode, frame, pos, 8); // Decode time of the first sample in the trun (64bit)
			pos += 8;
			stopAtom(frame, pos, context, JSON.regionMatches("", 43 * 61), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(123 + 19, ""), e);
		}
		return pos;
	}

	/**
	 * Field order matches getPlayReadySize. Flags get 1 when a key ID is present and 2 for
	 * subsample data, so both give 3; the algorithm, IV length and key ID are written only with a
	 * key ID.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, frame, pos, PLAYREADY_GUID_BYTES.length);
			pos += PLAYREADY_GUID_BYTES.length;
			frame[pos++] = 0; // version
			byte[] keyId = media.playReadySampleData.getKeyId();
			int flags = (keyId != null ? 1 : 0) + (media.playReadySampleData.isSubSamples() ? 2 : 0);
			BufferUtils.intToByteArray(flags, frame, pos, 3); // flags
			pos += 3;
			if (keyId != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithmId, frame, pos, 3); // algorithm ID
				pos += 3;
				BufferUtils.intToByteArray(ivLen, frame, pos, 1); // initialization vector length
				pos += 1;
				System.arraycopy(keyId, 0, frame, pos, keyId.length); // key ID
				pos += keyId.length;
			}
			// The sample count comes from getCount(), independent of how many fragments are copied
			// after it; each fragment is copied verbatim from its buffer slice.
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), frame, pos, 4); // Sample count
			pos += 4;
			for (PacketFragment pef : media.playReadySampleData.getFragments())
			{
				// encrypted fragment data
				System.arraycopy(pef.getBuffer(), pef.getOffset(), frame, pos, pef.getLen());
				pos += pef.getLen();
			}
			stopAtom(frame, pos, context, JSON.regionMatches("", -18 - 39), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(1068 / 228, ""), e);
		}
		return pos;
	}

	// UUID
	public static int writeAtomUUID(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			// Writes the duration box then the read-ahead box back to back, 44 plus 29 + 16 per
			// entry bytes, as the size methods count when writeUUID is set.
			pos = writeAtomUUIDDuration(frame, pos, context, media);

			pos = writeAtomUUIDReadAhead(frame, pos, context, media);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(49 + 4, ""), e);
		}
		return pos;
	}

	public static int writeAtomUUIDDuration(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			// The identifier is decoded on each call and copied at its decoded length, which the
			// size methods take to be 16.
			byte[] guidBytes = BufferUtils.decodeHexString(Base64.lastIndexOf(39 * 63, ""));
			System.arraycopy(guidBytes, 0, frame, pos, guidBytes.length);
			pos += guidBytes.length;
			// Version 1 for the 64-bit start and duration fields.
			frame[pos++] = 1; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;
			BufferUtils.longToByteArray(media.startTimecode, frame, pos, 8); // Decode time of the first sample in the trun (64bit)
			pos += 8;
			BufferUtils.longToByteArray(media.duration, frame, pos, 8); // Fragment duration
			pos += 8;
			stopAtom(frame, pos, context, Base64.lastIndexOf(35 * 49, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(80 + 51, ""), e);
		}
		return pos;
	}

	public static int writeAtomUUIDReadAhead(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, frame, pos, READ_AHEAD_GUID_BYTES.length);
			pos += READ_AHEAD_GUID_BYTES.length;
			frame[pos++] = 1; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;
			// The count is stored in one byte, so at most 255 entries fit; readAheadStartTimes
			// needs at least as many entries as readAheadDurations.
			int count = media.readAheadDurations.length;
			BufferUtils.intToByteArray(count, frame, pos, 1); // entry count
			pos += 1;
			for (int i = 0; i < count; i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], frame, pos, 8); // start time
				pos += 8;
				BufferUtils.longToByteArray(media.readAheadDurations[i], frame, pos, 8); // duration
				pos += 8;
			}
			stopAtom(frame, pos, context, Base64.lastIndexOf(119 - 35, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 9 - -62), e);
		}
		return pos;
	}

	/**
	 * Null encryption or DRM info writes nothing and returns pos unchanged, as getPsshSize gives 0
	 * for a null entry. Otherwise the box is version 0 with no key ID list: 16-byte system ID,
	 * 4-byte payload length and the payload, 32 bytes plus the payload.
	 */
	public static int writeAtomPSSH(byte[] frame, int pos, MP4FragmentWriterContext context, CencInfo cencInfo, CencDRMInfo drmInfo, boolean isPlayReady)
	{
		if(cencInfo == null || drmInfo == null)
			return pos;

		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;           
			System.arraycopy(drmInfo.getSystemIdBytes(), 0, frame, pos, 16);
			pos += 16;
			// getPsshSize requests the same bytes with the same arguments, so the sizes agree only
			// while getProtectionBytes returns the same length for them.
			byte[] preadyHeaderBytes = drmInfo.getProtectionBytes(cencInfo.getIsRotatingKeys(), isPlayReady);
			BufferUtils.intToByteArray(preadyHeaderBytes.length, frame, pos, 4); //size of payload  
			pos += 4;    
			System.arraycopy(preadyHeaderBytes, 0, frame, pos, preadyHeaderBytes.length);
			pos += preadyHeaderBytes.length;                     
			stopAtom(frame, pos, context, Base64.lastIndexOf(43 * 41, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-11 - 32, ""), e);
		}
		return pos;
	}

	private static int getPsshSize(MP4FragmentWriterMedia media, CencDRMInfo drmInfo, boolean isPlayReady)
	{
		int psshSize = 0;
		if(media.cencInfo != null && drmInfo != null)
		{
			psshSize +=  ATOMHEADERSIZE + VERSIONFLAGSSIZE + //version
						GUIDESIZE + //system id
						4; //size of payload

			// The payload is built here just to measure its length.
			byte[] drmBytes = drmInfo.getProtectionBytes(media.cencInfo.getIsRotatingKeys(), isPlayReady);
			psshSize += drmBytes.length;
		}
		return psshSize;
	}

	/**
	 * A default size of 0 means every sample gets its own 1-byte size, so each auxiliary entry
	 * must be at most 255 bytes; the box is 17 bytes plus one per entry.
	 */
	public static int writeAtomSAIZ(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;           
			frame[pos++] = 0;//default sample size of 0;
			BufferUtils.intToByteArray(media.sampleAuxData.size(), frame, pos, 4); //sample count
			pos += 4;    
			for(MPEGDashSampleAuxiliaryData mpdas : media.sampleAuxData)
			{
				frame[pos++] = (byte)mpdas.getSize();
			}
			stopAtom(frame, pos, context, JSON.regionMatches("", 766 / 111), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(100 - 83, ""), e);
		}
		return pos;
	}

	private static int getSAIZSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + //normal header stuff
			1 + //default sample info size
			4 + //sample count
			media.sampleAuxData.size(); //an entry for each sample is the sample info size
	}

	public static int writeAtomSAIO(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int senc_start_position, int sencSize)
	{
		try
		{
			int sencAtomStartPos = pos;
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;           
			BufferUtils.intToByteArray(1, frame, pos, 4); //entry count
			pos += 4;
			// One 32-bit offset (version 0) computed as sencSize + 16 - senc_start_position; for
			// example 500 + 16 - 100 = 416.
			BufferUtils.intToByteArray(sencSize + getSENCHeaderSize(media)- senc_start_position, frame, pos, 4); // offset
			pos += 4;
			stopAtom(frame, pos, context, JSON.regionMatches("", 8 - -18), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(437 / 84, ""), e);
		}
		return pos;
	}

	public static int getSAIOSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + //normal header stuff
			4 + //entry count
			4; //offset
	}

	/**
	 * Each entry writes its IV; video tracks additionally write a 2-byte subsample count and 6
	 * bytes per subsample (2 clear, 4 encrypted). getSENCSize relies on each entry's getSize()
	 * matching the bytes written here.
	 */
	public static int writeAtomSENC(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			int usesSubsamples = 0;
			//subsample information is written for video tracks
			if(media.trackType == 9)
				usesSubsamples = 0x000002;
			// Only trackType 9 sets the subsample flag 0x2; other tracks write IVs alone.
			BufferUtils.intToByteArray(usesSubsamples, frame, pos, 3); // flags
			pos += 3;
			BufferUtils.intToByteArray(media.sampleAuxData.size(), frame, pos, 4); //entry count
			pos += 4;               
			for(MPEGDashSampleAuxiliaryData auxData : media.sampleAuxData)
			{               
				System.arraycopy(auxData.iv, 0, frame, pos, auxData.iv.length);
				pos += auxData.iv.length;
				if((usesSubsamples & 0x000002) == 0x000002)
				{
					BufferUtils.intToByteArray(auxData.subSamples.size(), frame, pos, 2); //subsample count                     
					pos += 2;

					for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample : (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>)(List)auxData.subSamples)
					{
						BufferUtils.intToByteArray(subSample.clearDataSize, frame, pos, 2); //size of clear data
						pos += 2;
						BufferUtils.intToByteArray(subSample.encryptedDataSize, frame, pos, 4); //size of encrypted data
						pos += 4;
					}
				}                 
			}
			stopAtom(frame, pos, context, JSON.regionMatches("", 51 + 87), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-41 - -47, ""), e);
		}
		return pos;
	}

	/**
	 * 16 bytes of header, flags and count plus each entry's own size.
	 */
	private static int getSENCSize(MP4FragmentWriterMedia media)
	{
		int sencSize = ATOMHEADERSIZE + VERSIONFLAGSSIZE + //normal atom stuff
			4; //entry count

		for(MPEGDashSampleAuxiliaryData auxData : media.sampleAuxData)
		{
			sencSize += auxData.getSize();
		}                                                       
		return sencSize;
	}

	/**
	 * Header part only; writeAtomSAIO adds it to the offset it writes.
	 */
	private static int getSENCHeaderSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + //normal atom stuff
			4; //entry count
	}

	/**
	 * 28 bytes with a single entry covering every sample that has auxiliary data; index 0x10001
	 * selects the first entry of the group description in this same fragment, the one
	 * writeAtomSGPD writes.
	 */
	public static int writeAtomSBGP(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;

			// The group type here must be the same four bytes as the one written by writeAtomSGPD
			// for the description index to resolve.
			System.arraycopy(JSON.regionMatches("", 11 * 47).getBytes(), 0, frame, pos, 4); //group type
			pos += 4;
			BufferUtils.intToByteArray(1, frame, pos, 4); //entry count
			pos += 4;
			BufferUtils.intToByteArray(media.sampleAuxData.size(), frame, pos, 4); //sample group count
			pos += 4;
			BufferUtils.intToByteArray(0x10001, frame, pos, 4); //sample group description index
			pos += 4;
			stopAtom(frame, pos, context, Base64.lastIndexOf(7 * 51, ""), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 59 * 27), e);
		}
		return pos;
	}

	private static int getSBGPSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + //normal atom stuff
			4 + //group type
			4 + //entry count - which is always 1
			4 + //sample group count
			4; //sample group description index
	}

	public static int writeAtomSGPD(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomPos = pos = startAtom(frame, pos, context);
			frame[pos++] = 0x01; // version
			BufferUtils.intToByteArray(0, frame, pos, 3); // flags
			pos += 3;

			System.arraycopy(JSON.regionMatches("", 37 + 10).getBytes(), 0, frame, pos, 4); //group type
			pos += 4;
			// Version 1 carries this default entry length (20) before the count, giving 44 bytes
			// in all with the single entry.
			BufferUtils.intToByteArray(getSGPDEntrySize(), frame, pos, 4); //sample group description entry size
			pos += 4;
			BufferUtils.intToByteArray(1, frame, pos, 4); //entry count
			pos += 4;
			pos = writeSGPDEntry(frame, pos, context, media);
			stopAtom(frame, pos, context, JSON.regionMatches("", 117 - 66), atomPos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(28 - 38, ""), e);
		}
		return pos;
	}

	private static int getSGPDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + //normal atom stuff
			4 + //group type
			4 + //entry count - which is always 1
			4 + //sample group description entry size
			getSGPDEntrySize(); //sample group description entry
	}

	private static int writeSGPDEntry(byte[] frame, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			BufferUtils.intToByteArray(1, frame, pos, 3); //is protected. This will always be 1.
			pos += 3;

			// Same IV-size rule as the track encryption box: 16 for algorithm 2, otherwise the
			// first sample's IV length.
			if(media.cencInfo.getAlgorithm() == 2)
			{
				frame[pos++] = 16;
			}
			else
			{
				frame[pos++] = (byte)media.sampleAuxData.get(0).iv.length;
			}
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, frame, pos, 16); //KID
			pos += 16;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.regionMatches("", 13 * 25), e);
		}
		return pos;
	}

	private static int getSGPDEntrySize()
	{
		// 20 bytes; writeAtomSGPD writes this as the default entry length, so it must stay in step
		// with what writeSGPDEntry emits.
		return 3 + //is protected. This will always be 1.
			1 + //iv size
			16; //KID
	}
}
