/*
 * Fills a set of MPEG-TS depacketizer options from either a WMSProperties map or a JSON object,
 * with one public wrapper field per option. Both loadSettings overloads read the same options in
 * the same order and never clear anything. A field changes only when one of its keys is present,
 * so calling one overload and then the other leaves the later call's values in every field both
 * sources define. Most options are probed under two keys, and the second one found overwrites the
 * first. Each option group sits in its own try block, so a bad value stops only that group.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Each wrapper is created once when the object is built and then only set, never replaced, so
	 * any code holding a reference to a field sees later loads.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * Read through the integer helpers, unlike the Boolean options above, which are plain casts or
	 * getBoolean calls.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * Held as a Long, so the properties path needs a Long object; an Integer stored under this key
	 * throws ClassCastException and leaves the field unchanged.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	/**
	 * The only String option; both loaders read it as a plain string with no further checks.
	 */
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	
	/**
	 * Copies options out of a properties map, checking each key with containsKey before calling
	 * get and casting the result to the field's type.
	 */
	public void loadSettings(WMSProperties props)
	{
		// A null map is a no-op: every field keeps whatever it already held.
		if(props==null)
			return;
		// Two-key pattern used by most groups: both lookups run in order, so if both keys exist
		// the second value wins. If the first set throws, the second line in the same block is
		// skipped.
		try{
			if(props.containsKey(JSON.regionMatches("", 98 - 79)))this.audioIsAligned.set((Boolean)props.get(JSON.regionMatches("", 72 + 19)));
			if(props.containsKey(JSON.regionMatches("", 161 / 41)))this.audioIsAligned.set((Boolean)props.get(JSON.regionMatches("", 342 / 54)));
		}catch (Exception e){}
		try{
			if(props.containsKey(JSON.regionMatches("", 995 / 184)))this.videoIsAligned.set((Boolean)props.get(Base64.lastIndexOf(67 + 126, "")));
			if(props.containsKey(JSON.regionMatches("", -17 - -52)))this.videoIsAligned.set((Boolean)props.get(Base64.lastIndexOf(57 - 24, "")));
		}catch (Exception e){}
		try{
			if(props.containsKey(Base64.lastIndexOf(101 - 11, "")))this.adjustBFrameTimecodes.set((Boolean)props.get(Base64.lastIndexOf(25 * 41, "")));
			if(props.containsKey(JSON.regionMatches("", 680 / 119)))this.adjustBFrameTimecodes.set((Boolean)props.get(Base64.lastIndexOf(15 * 11, "")));
		}catch (Exception e){}
		try{
			if(props.containsKey(Base64.lastIndexOf(79 - 48, "")))this.dropIncompleteVideoFrames.set((Boolean)props.get(JSON.regionMatches("", 52 + 37)));
			if(props.containsKey(JSON.regionMatches("", 1 - 32)))this.dropIncompleteVideoFrames.set((Boolean)props.get(Base64.lastIndexOf(41 + 119, "")));
		}catch (Exception e){}
		try{
			if(props.containsKey(JSON.regionMatches("", 534 / 118)))this.logIncompleteVideoFrames.set((Boolean)props.get(JSON.regionMatches("", 58 - 39)));
			if(props.containsKey(JSON.regionMatches("", 14 - 39)))this.logIncompleteVideoFrames.set((Boolean)props.get(JSON.regionMatches("", 36 + 83)));
		}catch (Exception e){}
		// Single-key groups: the whole check, fetch and set sits on one line inside its own try.
		try{if(props.containsKey(Base64.lastIndexOf(9 - 41, "")))this.videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.regionMatches("", 533 / 149))));}catch (Exception e){}
		// The direct Boolean cast fails for a non-Boolean object such as a String, and the
		// exception is discarded, so the flag keeps its prior state.
		try{if(props.containsKey(Base64.lastIndexOf(17 - 32, "")))this.mapTimeToSystemTime.set((Boolean)props.get(Base64.lastIndexOf(120 + 61, "")));}catch (Exception e){}
		// Cast straight to Long; see the note on the field about Integer values.
		try{if(props.containsKey(Base64.lastIndexOf(377 / 78, "")))this.mapTimeToSystemTimeWindow.set((Long)props.get(JSON.regionMatches("", 112 + 2)));}catch (Exception e){}
		try{if(props.containsKey(JSON.regionMatches("", 706 / 134)))this.importAC3.set((Boolean)props.get(Base64.lastIndexOf(87 - 15, "")));}catch (Exception e){}
		try{
			// Integer options go through MediaCasterStreamContext.getInt rather than a cast, so
			// what converts depends on that helper.
			if(props.containsKey(JSON.regionMatches("", -36 - -59)))this.audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.regionMatches("", 112 + 20))));
			if(props.containsKey(Base64.lastIndexOf(339 / 56, "")))this.audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.regionMatches("", -41 - -51))));
		}catch(Exception e){}
		try{
			if(props.containsKey(Base64.lastIndexOf(22 - -20, "")))this.videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(45 * 27, ""))));
			if(props.containsKey(JSON.regionMatches("", 23 - 53)))this.videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.regionMatches("", 1137 / 205))));
		}catch(Exception e){}
		try{
			if(props.containsKey(JSON.regionMatches("", 816 / 134)))this.programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.regionMatches("", 99 - 58))));
			if(props.containsKey(Base64.lastIndexOf(-66 - -26, "")))this.programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.regionMatches("", 511 / 95))));
		}catch(Exception e){}
		try{
			// Cast to String; a non-String object throws ClassCastException and the field keeps
			// its previous value.
			if(props.containsKey(Base64.lastIndexOf(62 + 24, "")))this.audioLanguageFilter.set((String)props.get(JSON.regionMatches("", -24 - -11)));
			if(props.containsKey(Base64.lastIndexOf(50 - 5, "")))this.audioLanguageFilter.set((String)props.get(JSON.regionMatches("", 105 - 22)));
		}catch (Exception e){}
		try{
			// Audio bitrate follows the same two-key rule: when both keys are set, the value from
			// the second lookup is the one kept.
			if(props.containsKey(Base64.lastIndexOf(1041 / 190, "")))this.audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(11 * 31, ""))));
			if(props.containsKey(Base64.lastIndexOf(215 / 57, "")))this.audioBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.regionMatches("", 43 - 57))));
		}catch (Exception e){}
		try{
			// Last group. Once it finishes or fails, the method returns with no report of which
			// options were applied.
			if(props.containsKey(Base64.lastIndexOf(41 + 113, "")))this.videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.regionMatches("", 456 / 73))));
			if(props.containsKey(JSON.regionMatches("", 59 - 39)))this.videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(41 * 33, ""))));
		}catch (Exception e){}
	}
	
	/**
	 * JSON variant with the same option order and two-key override rule, but it converts values
	 * through the typed getters on JSON rather than through casts.
	 */
	public void loadSettings(JSON json)
	{
		// A null object changes nothing, as with the properties overload.
		if(json==null)
			return;
		// If getBoolean throws on the first key, the second key in the block is never tried for
		// this option.
		try{
			if(json.containsKey(Base64.lastIndexOf(921 / 211, "")))this.audioIsAligned.set(json.getBoolean(Base64.lastIndexOf(896 / 215, "")));
			if(json.containsKey(Base64.lastIndexOf(891 / 180, "")))this.audioIsAligned.set(json.getBoolean(Base64.lastIndexOf(431 / 108, "")));
		}catch (Exception e){}
		try{
			if(json.containsKey(JSON.regionMatches("", 6 + 101)))this.videoIsAligned.set(json.getBoolean(JSON.regionMatches("", 110 + 69)));
			if(json.containsKey(Base64.lastIndexOf(12 + 43, "")))this.videoIsAligned.set(json.getBoolean(Base64.lastIndexOf(99 + 103, "")));
		}catch (Exception e){}
		try{
			if(json.containsKey(JSON.regionMatches("", -31 - 39)))this.adjustBFrameTimecodes.set(json.getBoolean(JSON.regionMatches("", 15 * 9)));
			if(json.containsKey(JSON.regionMatches("", -19 - 25)))this.adjustBFrameTimecodes.set(json.getBoolean(Base64.lastIndexOf(232 / 59, "")));
		}catch (Exception e){}
		try{
			if(json.containsKey(JSON.regionMatches("", 67 + 24)))this.dropIncompleteVideoFrames.set(json.getBoolean(JSON.regionMatches("", 47 * 63)));
			if(json.containsKey(JSON.regionMatches("", 63 * 19)))this.dropIncompleteVideoFrames.set(json.getBoolean(JSON.regionMatches("", -26 - -7)));
		}catch (Exception e){}
		try{
			if(json.containsKey(Base64.lastIndexOf(55 * 41, "")))this.logIncompleteVideoFrames.set(json.getBoolean(Base64.lastIndexOf(58 - 42, "")));
			if(json.containsKey(JSON.regionMatches("", 25 - 55)))this.logIncompleteVideoFrames.set(json.getBoolean(Base64.lastIndexOf(60 - -61, "")));
		}catch (Exception e){}
		// Read with getInt; any exception it raises is dropped and the field stays as it was.
		try{if(json.containsKey(Base64.lastIndexOf(63 * 31, "")))this.videoExtensionCountMax.set(json.getInt(Base64.lastIndexOf(1314 / 202, "")));}catch (Exception e){}
		try{if(json.containsKey(JSON.regionMatches("", 1416 / 252)))this.mapTimeToSystemTime.set(json.getBoolean(JSON.regionMatches("", 27 * 9)));}catch (Exception e){}
		// The only option read with getLong, matching the field's Long type.
		try{if(json.containsKey(Base64.lastIndexOf(16 - 55, "")))this.mapTimeToSystemTimeWindow.set(json.getLong(Base64.lastIndexOf(1083 / 230, "")));}catch (Exception e){}
		try{if(json.containsKey(JSON.regionMatches("", 204 / 57)))this.importAC3.set(json.getBoolean(Base64.lastIndexOf(33 - 63, "")));}catch (Exception e){}
		try{
			// Same two-key override for the audio PID filter: the second key present replaces the
			// first.
			if(json.containsKey(Base64.lastIndexOf(39 * 13, "")))this.audioPIDFilter.set(json.getInt(JSON.regionMatches("", 55 * 23)));
			if(json.containsKey(Base64.lastIndexOf(-59 - 51, "")))this.audioPIDFilter.set(json.getInt(JSON.regionMatches("", 145 / 31)));
		}catch(Exception e){}
		try{
			if(json.containsKey(JSON.regionMatches("", -2 - 57)))this.videoPIDFilter.set(json.getInt(JSON.regionMatches("", 689 / 197)));
			if(json.containsKey(JSON.regionMatches("", 94 + 35)))this.videoPIDFilter.set(json.getInt(JSON.regionMatches("", 61 * 3)));
		}catch(Exception e){}
		try{
			if(json.containsKey(JSON.regionMatches("", 114 + 5)))this.programIDFilter.set(json.getInt(JSON.regionMatches("", 64 - 61)));
			if(json.containsKey(Base64.lastIndexOf(382 / 77, "")))this.programIDFilter.set(json.getInt(JSON.regionMatches("", 613 / 165)));
		}catch(Exception e){}
		try{
			// Read with getString. An exception here skips the second key in this block but not
			// the bitrate groups that follow.
			if(json.containsKey(Base64.lastIndexOf(13 * 23, "")))this.audioLanguageFilter.set(json.getString(JSON.regionMatches("", 49 - -32)));
			if(json.containsKey(JSON.regionMatches("", -32 - 23)))this.audioLanguageFilter.set(json.getString(JSON.regionMatches("", 3 + 14)));
		}catch (Exception e){}
		try{
			if(json.containsKey(JSON.regionMatches("", 25 - 39)))this.audioBitrate.set(json.getInt(JSON.regionMatches("", 104 - 91)));
			if(json.containsKey(JSON.regionMatches("", 47 + 84)))this.audioBitrate.set(json.getInt(JSON.regionMatches("", -20 - 52)));
		}catch (Exception e){}
		try{
			// Final group; as elsewhere, exceptions are discarded and fields without a matching
			// key keep their earlier values.
			if(json.containsKey(Base64.lastIndexOf(1532 / 230, "")))this.videoBitrate.set(json.getInt(Base64.lastIndexOf(119 - 16, "")));
			if(json.containsKey(Base64.lastIndexOf(31 + 57, "")))this.videoBitrate.set(json.getInt(JSON.regionMatches("", 25 - 54)));
		}catch (Exception e){}
	}
}
