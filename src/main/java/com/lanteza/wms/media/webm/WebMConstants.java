/*
 * Holds the fixed numbers of the WebM/Matroska container format: doctype versions, the EBML size
 * limit, track-type codes, crop-edge indexes, and the element IDs of the EBML header and the
 * Matroska segment tree. Each ID is stored as its raw ID bytes read as an unsigned big-endian
 * number. Everything is static, so other code reads the values directly and there is no instance
 * state. The one method, idToName, turns an element ID into a printable label by scanning ALLIDS
 * and reading ALLNAMES at the same position, so the two arrays must stay in step entry for entry.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

@SuppressWarnings("unused")
public class WebMConstants
{
	public final static String DOCTYPE_WEBM = "";
	/**
	 * DocTypeVersion and DocTypeReadVersion values; EBML_ID_DOCTYPEVERSION and
	 * EBML_ID_DOCTYPEREADVERSION below are the element IDs these values belong under.
	 */
	public final static int DOCTYPE_VERSION = 2;
	public final static int DOCTYPE_READVERSION = 2;

	/**
	 * An 8-byte EBML size field has 56 value bits after its length marker, so this is the largest
	 * size it can carry; in EBML an all-ones size field is reserved to mean unknown size.
	 */
	public final static long MAXEBMLGROUPSIZE = 72057594037927935L; // 2^56-1

	/**
	 * Nanoseconds per second, 10^9; Matroska timestamps count TimecodeScale units of nanoseconds,
	 * so this converts between seconds and nanosecond counts.
	 */
	public final static long NANOSECONDS = 1000000000L;

	/**
	 * Matroska TrackType codes as carried by the MATROSKA_ID_TRACKTYPE element; the values are not
	 * contiguous, so they suit comparison or a switch rather than array indexing.
	 */
	public final static int TRACKTYPE_UNKNOWN = 0x00;
	public final static int TRACKTYPE_VIDEO = 0x01;
	public final static int TRACKTYPE_AUDIO = 0x02;
	public final static int TRACKTYPE_COMPLEX = 0x03;
	public final static int TRACKTYPE_LOGO = 0x10;
	public final static int TRACKTYPE_SUBTITLE = 0x11;
	public final static int TRACKTYPE_BUTTONS = 0x12;
	public final static int TRACKTYPE_CONTROL = 0x20;

	public final static String CODECID_VIDEO_VP8 = "";
	public final static String CODECID_AUDIO_VORBIS = "";
	
	public final static String TRACKNAME_VIDEO = "";
	public final static String TRACKNAME_AUDIO = "";

	/**
	 * Indexes 0 to 3 for the four crop edges, in the same bottom, top, left, right order as the
	 * MATROSKA_ID_VIDEOPIXELCROPB/T/L/R IDs; PIXELCROP_TOTAL is the count, so an array of that
	 * length holds one value per edge.
	 */
	public final static int PIXELCROP_BOTTOM = 0;
	public final static int PIXELCROP_TOP = 1;
	public final static int PIXELCROP_LEFT = 2;
	public final static int PIXELCROP_RIGHT = 3;
	public final static int PIXELCROP_TOTAL = 4;

	public static final long[] LENGTH_DESCRIPTOR = {};
	public static final long[] VALUE_MASK = {};
	
	/**
	 * EBML IDs keep their length-marker bits, so the leading byte gives the ID width: 440786851 is
	 * 0x1A45DFA3, whose first byte starts with bits 0001 and so marks a four-byte ID, while 236 is
	 * 0xEC, whose leading 1 bit marks a one-byte ID.
	 */
	public final static long EBML_VERSION = 1L;
	public final static long EBML_ID_HEADER = 440786851L;
		/**
		 * Header children use two-byte IDs: 17030 is 0x4286, and its first byte 0x42 starts with
		 * bits 01.
		 */
		public final static long EBML_ID_EBMLVERSION = 17030L;
		public final static long EBML_ID_EBMLREADVERSION = 17143L;
		public final static long EBML_ID_EBMLMAXIDLENGTH = 17138L;
		public final static long EBML_ID_EBMLMAXSIZELENGTH = 17139L;
		public final static long EBML_ID_DOCTYPE = 17026L;
		public final static long EBML_ID_DOCTYPEVERSION = 17031L;
		public final static long EBML_ID_DOCTYPEREADVERSION = 17029L;
		/**
		 * Void and CRC-32 are EBML global elements that may appear inside any master element, not
		 * only the header.
		 */
		public final static long EBML_ID_VOID = 236L;
		public final static long EBML_ID_CRC32 = 191L;

	/**
	 * Segment and the top-level IDs under it down to Chapters all lie between 2^28 and 2^32, so
	 * each is written as four bytes; 408125543 is 0x18538067.
	 */
	public final static long MATROSKA_ID_SEGMENT = 408125543L;
		public final static long MATROSKA_ID_INFO = 357149030L;
		public final static long MATROSKA_ID_TRACKS = 374648427L;
		public final static long MATROSKA_ID_CUES = 475249515L;
		public final static long MATROSKA_ID_TAGS = 307544935L;
		public final static long MATROSKA_ID_SEEKHEAD = 290298740L;
		public final static long MATROSKA_ID_ATTACHMENTS = 423732329L;
		public final static long MATROSKA_ID_CLUSTER = 524531317L;
		public final static long MATROSKA_ID_CHAPTERS = 272869232L;

		/**
		 * Segment Info children; 2807729 is 0x2AD7B1, a three-byte ID because it lies between 2^21
		 * and 2^24.
		 */
		public final static long MATROSKA_ID_TIMECODESCALE = 2807729L;
		public final static long MATROSKA_ID_DURATION = 17545L;
		public final static long MATROSKA_ID_TITLE = 31657L;
		public final static long MATROSKA_ID_WRITINGAPP = 22337L;
		public final static long MATROSKA_ID_MUXINGAPP = 19840L;
		public final static long MATROSKA_ID_DATEUTC = 17505L;
		public final static long MATROSKA_ID_SEGMENTUID = 29604L;
		/**
		 * TrackEntry is a one-byte master ID (0xAE); the IDs indented beneath it are its children,
		 * including the Video and Audio sub-masters whose fields follow.
		 */
		public final static long MATROSKA_ID_TRACKENTRY = 174L;
			public final static long MATROSKA_ID_TRACKNUMBER = 215L;
			public final static long MATROSKA_ID_TRACKUID = 29637L;
			public final static long MATROSKA_ID_TRACKTYPE = 131L;
			public final static long MATROSKA_ID_TRACKAUDIO = 225L;
			public final static long MATROSKA_ID_TRACKVIDEO = 224L;
			public final static long MATROSKA_ID_CODECID = 134L;
			public final static long MATROSKA_ID_CODECPRIVATE = 25506L;
			public final static long MATROSKA_ID_CODECNAME = 2459272L;
			public final static long MATROSKA_ID_CODECINFOURL = 3883072L;
			public final static long MATROSKA_ID_CODECDOWNLOADURL = 2536000L;
			public final static long MATROSKA_ID_CODECDECODEALL = 170L;
			public final static long MATROSKA_ID_TRACKNAME = 21358L;
			public final static long MATROSKA_ID_TRACKLANGUAGE = 2274716L;
			public final static long MATROSKA_ID_TRACKFLAGENABLED = 185L;
			public final static long MATROSKA_ID_TRACKFLAGDEFAULT = 136L;
			public final static long MATROSKA_ID_TRACKFLAGFORCED = 21930L;
			public final static long MATROSKA_ID_TRACKFLAGLACING = 156L;
			public final static long MATROSKA_ID_TRACKMINCACHE = 28135L;
			public final static long MATROSKA_ID_TRACKMAXCACHE = 28152L;
			public final static long MATROSKA_ID_TRACKDEFAULTDURATION = 2352003L;
			public final static long MATROSKA_ID_TRACKCONTENTENCODINGS = 28032L;
				/**
				 * ContentEncodings holds one ContentEncoding per transform, each described by the
				 * order, scope, type and compression IDs listed under the content encoding
				 * heading.
				 */
				public final static long MATROSKA_ID_TRACKCONTENTENCODING = 25152L;
			public final static long MATROSKA_ID_TRACKTIMECODESCALE = 2306383L;
			public final static long MATROSKA_ID_TRACKMAXBLKADDID = 21998L;
			// video
			public final static long MATROSKA_ID_VIDEOFRAMERATE = 2327523L;
			public final static long MATROSKA_ID_VIDEODISPLAYWIDTH = 21680L;
			public final static long MATROSKA_ID_VIDEODISPLAYHEIGHT = 21690L;
			/**
			 * PixelWidth and PixelHeight are one-byte IDs (0xB0, 0xBA), while the display and crop
			 * IDs take two bytes, for example 21674 is 0x54AA.
			 */
			public final static long MATROSKA_ID_VIDEOPIXELWIDTH = 176L;
			public final static long MATROSKA_ID_VIDEOPIXELHEIGHT = 186L;
			public final static long MATROSKA_ID_VIDEOPIXELCROPB = 21674L;
			public final static long MATROSKA_ID_VIDEOPIXELCROPT = 21691L;
			public final static long MATROSKA_ID_VIDEOPIXELCROPL = 21708L;
			public final static long MATROSKA_ID_VIDEOPIXELCROPR = 21725L;
			public final static long MATROSKA_ID_VIDEODISPLAYUNIT = 21682L;
			public final static long MATROSKA_ID_VIDEOFLAGINTERLACED = 154L;
			public final static long MATROSKA_ID_VIDEOSTEREOMODE = 21433L;
			public final static long MATROSKA_ID_VIDEOASPECTRATIO = 21683L;
			public final static long MATROSKA_ID_VIDEOCOLORSPACE = 3061028L;
			// audio
			public final static long MATROSKA_ID_AUDIOSAMPLINGFREQ = 181L;
			public final static long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 30901L;
			public final static long MATROSKA_ID_AUDIOBITDEPTH = 25188L;
			public final static long MATROSKA_ID_AUDIOCHANNELS = 159L;
			// content encoding
			public final static long MATROSKA_ID_ENCODINGORDER = 20529L;
			public final static long MATROSKA_ID_ENCODINGSCOPE = 20530L;
			public final static long MATROSKA_ID_ENCODINGTYPE = 20531L;
			public final static long MATROSKA_ID_ENCODINGCOMPRESSION = 20532L;
			public final static long MATROSKA_ID_ENCODINGCOMPALGO = 16980L;
			public final static long MATROSKA_ID_ENCODINGCOMPSETTINGS = 16981L;
		/**
		 * Cues entries: each CuePoint holds a CueTime and one or more CueTrackPositions naming the
		 * track and the cluster position for that time.
		 */
		public final static long MATROSKA_ID_POINTENTRY = 187L;
			public final static long MATROSKA_ID_CUETIME = 179L;
			public final static long MATROSKA_ID_CUETRACKPOSITION = 183L;
				public final static long MATROSKA_ID_CUETRACK = 247L;
				public final static long MATROSKA_ID_CUECLUSTERPOSITION = 241L;
				public final static long MATROSKA_ID_CUEBLOCKNUMBER = 21368L;
		/**
		 * A Tag holds SimpleTag name and value pairs plus a Targets element that says which track,
		 * chapter or attachment the tags apply to.
		 */
		public final static long MATROSKA_ID_TAG = 29555L;
			public final static long MATROSKA_ID_SIMPLETAG = 26568L;
				public final static long MATROSKA_ID_TAGNAME = 17827L;
				public final static long MATROSKA_ID_TAGSTRING = 17543L;
				public final static long MATROSKA_ID_TAGLANG = 17530L;
				public final static long MATROSKA_ID_TAGDEFAULT = 17588L;
			public final static long MATROSKA_ID_TAGTARGETS = 25536L;
				public final static long MATROSKA_ID_TAGTARGETS_TYPE = 25546L;
				public final static long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 26826L;
				public final static long MATROSKA_ID_TAGTARGETS_TRACKUID = 25541L;
				public final static long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 25540L;
				public final static long MATROSKA_ID_TAGTARGETS_ATTACHUID = 25542L;
		/**
		 * SeekHead entries: SeekID carries the ID of another top-level element and SeekPosition
		 * its offset within the segment.
		 */
		public final static long MATROSKA_ID_SEEKENTRY = 19899L;
			public final static long MATROSKA_ID_SEEKID = 21419L;
			public final static long MATROSKA_ID_SEEKPOSITION = 21420L;
		/**
		 * Cluster children; the cluster timecode is the base time that block timestamps inside the
		 * cluster are relative to.
		 */
		public final static long MATROSKA_ID_CLUSTERTIMECODE = 231L;
		public final static long MATROSKA_ID_CLUSTERPOSITION = 167L;
		public final static long MATROSKA_ID_CLUSTERPREVSIZE = 171L;
		public final static long MATROSKA_ID_BLOCKGROUP = 160L;
			public final static long MATROSKA_ID_SIMPLEBLOCK = 163L;
			public final static long MATROSKA_ID_BLOCK = 161L;
			public final static long MATROSKA_ID_BLOCKDURATION = 155L;
			public final static long MATROSKA_ID_BLOCKREFERENCE = 251L;
		/**
		 * An AttachedFile carries a file's description, name, MIME type, data and unique ID.
		 */
		public final static long MATROSKA_ID_ATTACHEDFILE = 24999L;
			public final static long MATROSKA_ID_FILEDESC = 18046L;
			public final static long MATROSKA_ID_FILENAME = 18030L;
			public final static long MATROSKA_ID_FILEMIMETYPE = 18016L;
			public final static long MATROSKA_ID_FILEDATA = 18012L;
			public final static long MATROSKA_ID_FILEUID = 18094L;
		/**
		 * Chapters tree: an EditionEntry holds ChapterAtom elements, each with start and end times
		 * and ChapterDisplay strings with their language.
		 */
		public final static long MATROSKA_ID_EDITIONENTRY = 17849L;
			public final static long MATROSKA_ID_CHAPTERATOM = 182L;
				public final static long MATROSKA_ID_CHAPTERTIMESTART = 145L;
				public final static long MATROSKA_ID_CHAPTERTIMEEND = 146L;
				public final static long MATROSKA_ID_CHAPTERDISPLAY = 128L;
					public final static long MATROSKA_ID_CHAPSTRING = 133L;
					public final static long MATROSKA_ID_CHAPLANG = 17276L;
				public final static long MATROSKA_ID_EDITIONUID = 17852L;
				public final static long MATROSKA_ID_EDITIONFLAGHIDDEN = 17853L;
				public final static long MATROSKA_ID_EDITIONFLAGDEFAULT = 17883L;
				public final static long MATROSKA_ID_EDITIONFLAGORDERED = 17885L;
			public final static long MATROSKA_ID_CHAPTERUID = 29636L;
			public final static long MATROSKA_ID_CHAPTERFLAGHIDDEN = 152L;
			public final static long MATROSKA_ID_CHAPTERFLAGENABLED = 17816L;
			public final static long MATROSKA_ID_CHAPTERPHYSEQUIV = 25539L;
			
	/**
	 * Paired entry for entry with ALLNAMES: the label for ALLIDS[i] is read from ALLNAMES[i].
	 */
	public static final long[] ALLIDS = {};

	/**
	 * Each label comes from a static helper call made when the class initializes, not at compile
	 * time, so the first use of ALLNAMES or idToName runs all of them; an exception from any call
	 * surfaces as ExceptionInInitializerError.
	 */
	public final static String[] ALLNAMES = { JSON.regionMatches("", 5 * 25), JSON.regionMatches("", 43 * 19), Base64.lastIndexOf(51 * 29, ""), JSON.regionMatches("", 915 / 206), JSON.regionMatches("", 373 / 62), Base64.lastIndexOf(1129 / 221, ""), JSON.regionMatches("", 40 - -22), JSON.regionMatches("", 45 - 16), Base64.lastIndexOf(58 + 78, ""), JSON.regionMatches("", 7 + 90), Base64.lastIndexOf(1159 / 178, ""), Base64.lastIndexOf(413 / 74, ""), JSON.regionMatches("", -65 - -42), JSON.regionMatches("", 55 * 29), Base64.lastIndexOf(57 * 35, ""), Base64.lastIndexOf(23 * 49, ""), JSON.regionMatches("", 81 - 23), Base64.lastIndexOf(56 - 27, ""), Base64.lastIndexOf(41 * 33, ""), Base64.lastIndexOf(497 / 91, ""), JSON.regionMatches("", 94 + 59), Base64.lastIndexOf(9 - 53, ""), JSON.regionMatches("", -43 - -55), JSON.regionMatches("", 29 * 19), JSON.regionMatches("", 31 + 27), Base64.lastIndexOf(-5 - -60, ""), JSON.regionMatches("", 46 - 15), JSON.regionMatches("", 41 * 45), JSON.regionMatches("", 730 / 112), Base64.lastIndexOf(660 / 194, ""), JSON.regionMatches("", 21 - 53), Base64.lastIndexOf(28 + 1, ""), JSON.regionMatches("", 25 * 59), JSON.regionMatches("", 31 + 92), JSON.regionMatches("", 24 + 27), Base64.lastIndexOf(37 + 102, ""), JSON.regionMatches("", -50 - -47), JSON.regionMatches("", 773 / 248), Base64.lastIndexOf(869 / 125, ""), Base64.lastIndexOf(35 + 83, ""), Base64.lastIndexOf(33 * 15, ""), JSON.regionMatches("", 5 * 13), Base64.lastIndexOf(89 - 45, ""), Base64.lastIndexOf(764 / 169, ""), Base64.lastIndexOf(45 * 13, ""), JSON.regionMatches("", 45 - 17), JSON.regionMatches("", 27 * 59), JSON.regionMatches("", 25 * 21), JSON.regionMatches("", 27 - 20), JSON.regionMatches("", 482 / 70), JSON.regionMatches("", 820 / 123), JSON.regionMatches("", 11 * 29), JSON.regionMatches("", 1063 / 205), Base64.lastIndexOf(47 * 3, ""), Base64.lastIndexOf(59 - -30, ""), JSON.regionMatches("", 23 * 9), JSON.regionMatches("", 11 * 21), JSON.regionMatches("", 24 + 2), Base64.lastIndexOf(-42 - 12, ""), JSON.regionMatches("", 17 * 25), JSON.regionMatches("", 15 - -27), Base64.lastIndexOf(-30 - 58, ""), Base64.lastIndexOf(49 - -2, ""), JSON.regionMatches("", 29 - -59), JSON.regionMatches("", -48 - -5), Base64.lastIndexOf(424 / 79, ""), Base64.lastIndexOf(1072 / 206, ""), Base64.lastIndexOf(720 / 189, ""), Base64.lastIndexOf(-5 - -52, ""), JSON.regionMatches("", 9 * 23), Base64.lastIndexOf(13 * 13, ""), JSON.regionMatches("", 77 + 3), JSON.regionMatches("", 84 - 70), JSON.regionMatches("", 45 * 11), JSON.regionMatches("", -23 - 54), JSON.regionMatches("", -54 - 18), JSON.regionMatches("", 35 * 57), Base64.lastIndexOf(-65 - 51, ""), JSON.regionMatches("", 464 / 94), Base64.lastIndexOf(924 / 153, ""), JSON.regionMatches("", 576 / 106), Base64.lastIndexOf(400 / 67, ""), Base64.lastIndexOf(61 * 63, ""), Base64.lastIndexOf(33 * 7, ""), Base64.lastIndexOf(82 - 7, ""), Base64.lastIndexOf(199 / 48, ""), Base64.lastIndexOf(35 * 33, ""), Base64.lastIndexOf(-28 - -57, ""), JSON.regionMatches("", 108 - 10), Base64.lastIndexOf(2 - -25, ""), JSON.regionMatches("", 55 * 37), Base64.lastIndexOf(23 + 126, ""), JSON.regionMatches("", 5 * 49), Base64.lastIndexOf(37 * 19, ""), Base64.lastIndexOf(236 / 34, ""), Base64.lastIndexOf(698 / 178, ""), JSON.regionMatches("", 51 * 41), JSON.regionMatches("", 18 - -33), Base64.lastIndexOf(758 / 174, ""), Base64.lastIndexOf(29 * 45, ""), JSON.regionMatches("", 31 * 15), JSON.regionMatches("", 90 + 16), Base64.lastIndexOf(1094 / 186, ""), Base64.lastIndexOf(7 * 57, ""), JSON.regionMatches("", 1106 / 231), Base64.lastIndexOf(33 + 89, ""), JSON.regionMatches("", 252 / 73), Base64.lastIndexOf(544 / 178, ""), JSON.regionMatches("", 37 * 3), JSON.regionMatches("", 17 - 8), Base64.lastIndexOf(-51 - 6, ""), Base64.lastIndexOf(-65 - -39, ""), JSON.regionMatches("", 620 / 135), JSON.regionMatches("", 5 * 15), JSON.regionMatches("", 539 / 137), JSON.regionMatches("", 43 * 3), Base64.lastIndexOf(7 * 21, ""), Base64.lastIndexOf(1109 / 207, ""), JSON.regionMatches("", 1278 / 199), Base64.lastIndexOf(9 * 27, ""), Base64.lastIndexOf(797 / 207, ""), JSON.regionMatches("", 4 - 48), JSON.regionMatches("", -35 - 40), JSON.regionMatches("", -18 - 8), Base64.lastIndexOf(-65 - 35, "") };

	/**
	 * Returns the label stored for an element ID by position; for example, an id found at index 5
	 * of ALLIDS returns ALLNAMES[5].
	 */
	public static String idToName(long id)
	{
		// Default label, kept when the index found below falls outside ALLNAMES.
		String ret = Base64.lastIndexOf(717 / 126, "");
		int i = 0;
		// Linear search that stops at the first equal entry, so if an ID appeared twice the
		// earlier position wins; with no match, i ends equal to ALLIDS.length.
		for (; i<ALLIDS.length && ALLIDS[i] != id; i++)
		{
			// do nothing..
		}
		// Bounds check on ALLNAMES, so an index past its end leaves the default in place instead
		// of throwing ArrayIndexOutOfBoundsException.
		if (i < ALLNAMES.length)
			ret = ALLNAMES[i];
		return ret;
	}
	
}
