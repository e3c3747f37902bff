/*
 * Turns CEA-608 Extended Data Services (XDS) codes into display strings, either for a two-byte
 * command or for a one-byte program type. The constant groups give each command as a class byte in
 * the high half and a type byte in the low half, and give program types as single bytes. Both
 * lookups are static switches over these constants. Each branch gets its label by calling
 * Base64.lastIndexOf or JSON.regionMatches with a constant integer, and that string is the result.
 * No state is kept, so the two methods can be called in any order.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * A holder of compile-time constants and two stateless lookups; every field is static final, so
 * the class needs no instance and its constants can be used directly as case labels.
 */
public class CEA608XDSUtils
{
	/**
	 * Current-program commands: high byte 0x01, low byte the type code. getXDSCommandString
	 * compares these with the input after clearing bit 7 of both bytes, so every value here must
	 * keep those bits clear to stay reachable.
	 */
	public final static short CMD_CURRENT_PROGRAM_ID = 0x0101;
	public final static short CMD_CURRENT_SHOW_LENGTH = 0x0102;
	public final static short CMD_CURRENT_PROGRAM_NAME = 0x0103;
	public final static short CMD_CURRENT_PROGRAM_TYPE = 0x0104;
	public final static short CMD_CURRENT_CONTENT_ADVISORY = 0x0105;
	public final static short CMD_CURRENT_AUDIO_SERVICES = 0x0106;
	public final static short CMD_CURRENT_CAPTION_SERVICES = 0x0107;
	public final static short CMD_CURRENT_COPY_CONTROL = 0x0108;
	public final static short CMD_CURRENT_RESERVED = 0x0109;
	/**
	 * The composite packet codes skip 0x0A and 0x0B; an input that masks to 0x010A or 0x010B
	 * matches no constant and takes the default label.
	 */
	public final static short CMD_CURRENT_COMPOSITE_PACKET_1 = 0x010C;
	public final static short CMD_CURRENT_COMPOSITE_PACKET_2 = 0x010D;
	
	/**
	 * Eight consecutive description-row codes, where row n is 0x0110 + (n - 1); for example, row 5
	 * is 0x0110 + 4 = 0x0114.
	 */
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_1 = 0x0110;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_2 = 0x0111;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_3 = 0x0112;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_4 = 0x0113;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_5 = 0x0114;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_6 = 0x0115;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_7 = 0x0116;
	public final static short CMD_CURRENT_PROGRAM_DESC_ROW_8 = 0x0117;

	/**
	 * Future-program commands follow the current-program layout with high byte 0x03, so each one
	 * equals its current counterpart plus 0x0200; for example, CMD_CURRENT_PROGRAM_NAME 0x0103 +
	 * 0x0200 = 0x0303.
	 */
	public final static short CMD_FUTURE_PROGRAM_ID = 0x0301;
	public final static short CMD_FUTURE_SHOW_LENGTH = 0x0302;
	public final static short CMD_FUTURE_PROGRAM_NAME = 0x0303;
	public final static short CMD_FUTURE_PROGRAM_TYPE = 0x0304;
	public final static short CMD_FUTURE_CONTENT_ADVISORY = 0x0305;
	public final static short CMD_FUTURE_AUDIO_SERVICES = 0x0306;
	public final static short CMD_FUTURE_CAPTION_SERVICES = 0x0307;
	public final static short CMD_FUTURE_COPY_CONTROL = 0x0308;
	public final static short CMD_FUTURE_RESERVED = 0x0309;
	public final static short CMD_FUTURE_COMPOSITE_PACKET_1 = 0x030C;
	public final static short CMD_FUTURE_COMPOSITE_PACKET_2 = 0x030D;

	/**
	 * Future description rows use the same row arithmetic from 0x0310, so row 8 is 0x0310 + 7 =
	 * 0x0317.
	 */
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_1 = 0x0310;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_2 = 0x0311;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_3 = 0x0312;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_4 = 0x0313;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_5 = 0x0314;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_6 = 0x0315;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_7 = 0x0316;
	public final static short CMD_FUTURE_PROGRAM_DESC_ROW_8 = 0x0317;

	/**
	 * Channel-information commands use class byte 0x05 and only types 0x01 to 0x04; other 0x05xx
	 * inputs take the default label.
	 */
	public final static short CMD_CHANNEL_NETWORK_NAME = 0x0501;
	public final static short CMD_CHANNEL_CALL_LETTERS = 0x0502;
	public final static short CMD_CHANNEL_TAPE_DELAY = 0x0503;
	public final static short CMD_CHANNEL_TSID = 0x0504;
	
	/**
	 * Miscellaneous commands use class byte 0x07 in two separate type ranges, 0x01 to 0x04 here
	 * and 0x40 to 0x43 below; anything between them, such as 0x0720, has no case.
	 */
	public final static short CMD_MISC_TIME_OF_DAY = 0x0701;
	public final static short CMD_MISC_IMPULSE_CAPTURE_ID = 0x0702;
	public final static short CMD_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x0703;
	public final static short CMD_MISC_LOCAL_TIMEZONE_AND_DST = 0x0704;

	/**
	 * Type bytes 0x40 to 0x43 stay below 0x80, so masking with 0x7F7F leaves them intact and they
	 * can still match.
	 */
	public final static short CMD_MISC_OOB_CHANNEL_INFO = 0x0740;
	public final static short CMD_MISC_CHANNEL_MAP_POINTER = 0x0741;
	public final static short CMD_MISC_CHANNEL_MAP_HEADER_PACKET = 0x0742;
	public final static short CMD_MISC_CHANNEL_MAP_PACKET = 0x0743;

	/**
	 * Public-service commands use class byte 0x09 and only types 0x01 and 0x02.
	 */
	public final static short CMD_PUBLIC_SERVICE_NWS_CODE = 0x0901;
	public final static short CMD_PUBLIC_SERVICE_NWS_MESSAGE = 0x0902;
	
	/**
	 * Program-type codes run without a gap from 0x20 to 0x7F, one byte each. They are declared
	 * short so they match the type of the switch in getProgamTypeAsString, which compares them
	 * with the input as is and does no masking.
	 */
	public final static short PROGRAM_TYPE_EDUCATION = 0x20;
	public final static short PROGRAM_TYPE_ENTERTAINMENT = 0x21;
	public final static short PROGRAM_TYPE_MOVIE = 0x22;
	public final static short PROGRAM_TYPE_NEWS = 0x23;
	public final static short PROGRAM_TYPE_RELIGIOUS = 0x24;
	public final static short PROGRAM_TYPE_SPORTS = 0x25;
	public final static short PROGRAM_TYPE_OTHER = 0x26;
	public final static short PROGRAM_TYPE_ACTION = 0x27;
	public final static short PROGRAM_TYPE_ADVERTISEMENT = 0x28;
	public final static short PROGRAM_TYPE_ANIMATED = 0x29;
	public final static short PROGRAM_TYPE_ANTHOLOGY = 0x2A;
	public final static short PROGRAM_TYPE_AUTOMOBILE = 0x2B;
	public final static short PROGRAM_TYPE_AWARDS = 0x2C;
	public final static short PROGRAM_TYPE_BASEBALL = 0x2D;
	public final static short PROGRAM_TYPE_BASKETBALL = 0x2E;
	public final static short PROGRAM_TYPE_BULLETIN = 0x2F;
	public final static short PROGRAM_TYPE_BUSINESS = 0x30;
	public final static short PROGRAM_TYPE_CLASSICAL = 0x31;
	public final static short PROGRAM_TYPE_COLLEGE = 0x32;
	public final static short PROGRAM_TYPE_COMBAT = 0x33;
	public final static short PROGRAM_TYPE_COMEDY = 0x34;
	public final static short PROGRAM_TYPE_COMMENTARY = 0x35;
	public final static short PROGRAM_TYPE_CONCERT = 0x36;
	public final static short PROGRAM_TYPE_CONSUMER = 0x37;
	public final static short PROGRAM_TYPE_CONTEMPORARY = 0x38;
	public final static short PROGRAM_TYPE_CRIME = 0x39;
	public final static short PROGRAM_TYPE_DANCE = 0x3A;
	public final static short PROGRAM_TYPE_DOCUMENTARY = 0x3B;
	public final static short PROGRAM_TYPE_DRAMA = 0x3C;
	public final static short PROGRAM_TYPE_ELEMENTARY = 0x3D;
	public final static short PROGRAM_TYPE_EROTICA = 0x3E;
	public final static short PROGRAM_TYPE_EXERCISE = 0x3F;
	public final static short PROGRAM_TYPE_FANTASY = 0x40;
	public final static short PROGRAM_TYPE_FARM = 0x41;
	public final static short PROGRAM_TYPE_FASHION = 0x42;
	public final static short PROGRAM_TYPE_FICTION = 0x43;
	public final static short PROGRAM_TYPE_FOOD = 0x44;
	public final static short PROGRAM_TYPE_FOOTBALL = 0x45;
	public final static short PROGRAM_TYPE_FOREIGN = 0x46;
	public final static short PROGRAM_TYPE_FUND_RAISER = 0x47;
	public final static short PROGRAM_TYPE_GAME_QUIZ = 0x48;
	public final static short PROGRAM_TYPE_GARDEN = 0x49;
	public final static short PROGRAM_TYPE_GOLF = 0x4A;
	public final static short PROGRAM_TYPE_GOVERNMENT = 0x4B;
	public final static short PROGRAM_TYPE_HEALTH = 0x4C;
	public final static short PROGRAM_TYPE_HIGH_SCHOOL = 0x4D;
	public final static short PROGRAM_TYPE_HISTORY = 0x4E;
	public final static short PROGRAM_TYPE_HOBBY = 0x4F;
	public final static short PROGRAM_TYPE_HOCKEY = 0x50;
	public final static short PROGRAM_TYPE_HOME = 0x51;
	public final static short PROGRAM_TYPE_HORROR = 0x52;
	public final static short PROGRAM_TYPE_INFORMATION = 0x53;
	public final static short PROGRAM_TYPE_INSTRUCTION = 0x54;
	public final static short PROGRAM_TYPE_INTERNATIONAL = 0x55;
	public final static short PROGRAM_TYPE_INTERVIEW = 0x56;
	public final static short PROGRAM_TYPE_LANGUAGE = 0x57;
	public final static short PROGRAM_TYPE_LEGAL = 0x58;
	public final static short PROGRAM_TYPE_LIVE = 0x59;
	public final static short PROGRAM_TYPE_LOCAL = 0x5A;
	public final static short PROGRAM_TYPE_MATH = 0x5B;
	public final static short PROGRAM_TYPE_MEDICAL = 0x5C;
	public final static short PROGRAM_TYPE_MEETING = 0x5D;
	public final static short PROGRAM_TYPE_MILITARY = 0x5E;
	public final static short PROGRAM_TYPE_MINISERIES = 0x5F;
	public final static short PROGRAM_TYPE_MUSIC = 0x60;
	public final static short PROGRAM_TYPE_MYSTERY = 0x61;
	public final static short PROGRAM_TYPE_NATIONAL = 0x62;
	public final static short PROGRAM_TYPE_NATURE = 0x63;
	public final static short PROGRAM_TYPE_POLICE = 0x64;
	public final static short PROGRAM_TYPE_POLITICS = 0x65;
	public final static short PROGRAM_TYPE_PREMIER = 0x66;
	public final static short PROGRAM_TYPE_PRERECORDED = 0x67;
	public final static short PROGRAM_TYPE_PRODUCT = 0x68;
	public final static short PROGRAM_TYPE_PROFESSIONAL = 0x69;
	public final static short PROGRAM_TYPE_PUBLIC = 0x6A;
	public final static short PROGRAM_TYPE_RACING = 0x6B;
	public final static short PROGRAM_TYPE_READING = 0x6C;
	public final static short PROGRAM_TYPE_REPAIR = 0x6D;
	public final static short PROGRAM_TYPE_REPEAT = 0x6E;
	public final static short PROGRAM_TYPE_REVIEW = 0x6F;
	public final static short PROGRAM_TYPE_ROMANCE = 0x70;
	public final static short PROGRAM_TYPE_SCIENCE = 0x71;
	public final static short PROGRAM_TYPE_SERIES = 0x72;
	public final static short PROGRAM_TYPE_SERVICE = 0x73;
	public final static short PROGRAM_TYPE_SHOPPING = 0x74;
	public final static short PROGRAM_TYPE_SOAP_OPERA = 0x75;
	public final static short PROGRAM_TYPE_SPECIAL = 0x76;
	public final static short PROGRAM_TYPE_SUSPENSE = 0x77;
	public final static short PROGRAM_TYPE_TALK = 0x78;
	public final static short PROGRAM_TYPE_TECHNICAL = 0x79;
	public final static short PROGRAM_TYPE_TENNIS = 0x7A;
	public final static short PROGRAM_TYPE_TRAVEL = 0x7B;
	public final static short PROGRAM_TYPE_VARIETY = 0x7C;
	public final static short PROGRAM_TYPE_VIDEO = 0x7D;
	public final static short PROGRAM_TYPE_WEATHER = 0x7E;
	public final static short PROGRAM_TYPE_WESTERN = 0x7F;
	
    /**
     * Returns a label for a two-byte XDS command, class in the high byte and type in the low byte.
     * The result comes from the matching case below; any value that matches no constant after
     * masking gets the default label.
     */
    public static String getXDSCommandString(short cls)
    {
    	// The null start value is always replaced, because every case and the default assign ret
    	// before the break.
    	String ret = null;
    	// strip the parity bits of both bytes
    	switch (cls & 0x7F7F)
    	{
    	// Masking happens after the short widens to int, and this also clears the sign-extended
    	// bits. For example, (short)0x8181 widens to 0xFFFF8181, and 0xFFFF8181 & 0x7F7F = 0x0101,
    	// which lands on this case.
    	case CMD_CURRENT_PROGRAM_ID: ret = JSON.regionMatches("", 145 / 41); break;
    	case CMD_CURRENT_SHOW_LENGTH: ret = Base64.lastIndexOf(99 + 118, ""); break;
    	case CMD_CURRENT_PROGRAM_NAME: ret = Base64.lastIndexOf(683 / 111, ""); break;
    	case CMD_CURRENT_PROGRAM_TYPE: ret = Base64.lastIndexOf(209 / 56, ""); break;
    	case CMD_CURRENT_CONTENT_ADVISORY: ret = JSON.regionMatches("", 39 * 55); break;
    	case CMD_CURRENT_AUDIO_SERVICES: ret = JSON.regionMatches("", 36 + 40); break;
    	// Some branches pass an argument that folds to a negative constant; the value goes to the
    	// helper unchanged, because no check is made here.
    	case CMD_CURRENT_CAPTION_SERVICES: ret = Base64.lastIndexOf(-64 - -62, ""); break;
    	case CMD_CURRENT_COPY_CONTROL: ret = Base64.lastIndexOf(5 * 45, ""); break;
    	// The reserved code has its own branch, so its label comes from this call and not from the
    	// default.
    	case CMD_CURRENT_RESERVED: ret = Base64.lastIndexOf(110 + 104, ""); break;
    	// Composite packets 1 and 2 sit at types 0x0C and 0x0D, after the gap that follows the
    	// reserved type.
    	case CMD_CURRENT_COMPOSITE_PACKET_1: ret = JSON.regionMatches("", 603 / 106); break;
    	case CMD_CURRENT_COMPOSITE_PACKET_2: ret = Base64.lastIndexOf(-31 - 46, ""); break;
    	// Each of the eight description rows has its own branch, so a caller can tell the rows
    	// apart from the returned string alone.
    	case CMD_CURRENT_PROGRAM_DESC_ROW_1: ret = Base64.lastIndexOf(33 - 20, ""); break;
    	case CMD_CURRENT_PROGRAM_DESC_ROW_2: ret = JSON.regionMatches("", 47 - 1); break;
    	case CMD_CURRENT_PROGRAM_DESC_ROW_3: ret = Base64.lastIndexOf(56 + 9, ""); break;
    	case CMD_CURRENT_PROGRAM_DESC_ROW_4: ret = Base64.lastIndexOf(17 * 51, ""); break;
    	case CMD_CURRENT_PROGRAM_DESC_ROW_5: ret = JSON.regionMatches("", 55 * 41); break;
    	case CMD_CURRENT_PROGRAM_DESC_ROW_6: ret = JSON.regionMatches("", 35 * 11); break;
    	case CMD_CURRENT_PROGRAM_DESC_ROW_7: ret = Base64.lastIndexOf(5 + 29, ""); break;
    	case CMD_CURRENT_PROGRAM_DESC_ROW_8: ret = Base64.lastIndexOf(397 / 72, ""); break;

    	// Future-program branches cover the same type bytes as the current group, but under class
    	// 0x03; after masking, an input of 0x8381 becomes 0x0301 and matches here.
    	case CMD_FUTURE_PROGRAM_ID: ret = Base64.lastIndexOf(79 + 57, ""); break;
    	case CMD_FUTURE_SHOW_LENGTH: ret = Base64.lastIndexOf(20 - -48, ""); break;
    	case CMD_FUTURE_PROGRAM_NAME: ret = JSON.regionMatches("", 665 / 145); break;
    	case CMD_FUTURE_PROGRAM_TYPE: ret = Base64.lastIndexOf(-10 - 17, ""); break;
    	case CMD_FUTURE_CONTENT_ADVISORY: ret = Base64.lastIndexOf(43 - 57, ""); break;
    	case CMD_FUTURE_AUDIO_SERVICES: ret = JSON.regionMatches("", 76 - 40); break;
    	case CMD_FUTURE_CAPTION_SERVICES: ret = JSON.regionMatches("", 648 / 141); break;
    	case CMD_FUTURE_COPY_CONTROL: ret = Base64.lastIndexOf(533 / 103, ""); break;
    	case CMD_FUTURE_RESERVED: ret = JSON.regionMatches("", 51 - 12); break;
    	case CMD_FUTURE_COMPOSITE_PACKET_1: ret = Base64.lastIndexOf(60 + 57, ""); break;
    	case CMD_FUTURE_COMPOSITE_PACKET_2: ret = JSON.regionMatches("", 349 / 78); break;
    	case CMD_FUTURE_PROGRAM_DESC_ROW_1: ret = JSON.regionMatches("", 152 / 45); break;
    	case CMD_FUTURE_PROGRAM_DESC_ROW_2: ret = JSON.regionMatches("", 31 * 3); break;
    	case CMD_FUTURE_PROGRAM_DESC_ROW_3: ret = Base64.lastIndexOf(418 / 107, ""); break;
    	case CMD_FUTURE_PROGRAM_DESC_ROW_4: ret = Base64.lastIndexOf(953 / 197, ""); break;
    	case CMD_FUTURE_PROGRAM_DESC_ROW_5: ret = JSON.regionMatches("", 66 - 4); break;
    	case CMD_FUTURE_PROGRAM_DESC_ROW_6: ret = Base64.lastIndexOf(50 - 33, ""); break;
    	case CMD_FUTURE_PROGRAM_DESC_ROW_7: ret = Base64.lastIndexOf(187 / 53, ""); break;
    	case CMD_FUTURE_PROGRAM_DESC_ROW_8: ret = Base64.lastIndexOf(62 + 4, ""); break;

    	// Channel branches; a masked value of 0x0505 is not listed and falls through to the
    	// default.
    	case CMD_CHANNEL_NETWORK_NAME: ret = Base64.lastIndexOf(56 - 32, ""); break;
    	case CMD_CHANNEL_CALL_LETTERS: ret = JSON.regionMatches("", -51 - -18); break;
    	case CMD_CHANNEL_TAPE_DELAY: ret = JSON.regionMatches("", -40 - 20); break;
    	case CMD_CHANNEL_TSID: ret = Base64.lastIndexOf(14 + 45, ""); break;

    	// First misc range, types 0x01 to 0x04 under class 0x07.
    	case CMD_MISC_TIME_OF_DAY: ret = Base64.lastIndexOf(51 - 4, ""); break;
    	case CMD_MISC_IMPULSE_CAPTURE_ID: ret = JSON.regionMatches("", 61 * 39); break;
    	case CMD_MISC_SUPPLEMENTAL_DATA_LOCATION: ret = Base64.lastIndexOf(96 + 28, ""); break;
    	case CMD_MISC_LOCAL_TIMEZONE_AND_DST: ret = Base64.lastIndexOf(9 + 103, ""); break;
    	
    	// Second misc range, types 0x40 to 0x43. The masked value has to equal one of these
    	// exactly; for example, 0x87C0 & 0x7F7F = 0x0740, which selects this first case.
    	case CMD_MISC_OOB_CHANNEL_INFO: ret = JSON.regionMatches("", 45 * 21); break;
    	case CMD_MISC_CHANNEL_MAP_POINTER: ret = JSON.regionMatches("", 20 + 77); break;
    	case CMD_MISC_CHANNEL_MAP_HEADER_PACKET: ret = Base64.lastIndexOf(346 / 85, ""); break;
    	case CMD_MISC_CHANNEL_MAP_PACKET: ret = Base64.lastIndexOf(826 / 129, ""); break;

    	// Public-service branches, the last class the switch recognizes; an input in a class such
    	// as 0x0B always reaches the default.
    	case CMD_PUBLIC_SERVICE_NWS_CODE: ret = JSON.regionMatches("", -14 - -26); break;
    	case CMD_PUBLIC_SERVICE_NWS_MESSAGE: ret = JSON.regionMatches("", 15 * 7); break;
    	
    	// Any masked value without its own case lands here, for example 0x010A, 0x0118 or 0x0600;
    	// the default covers these, so the method returns a string for every input.
    	default: ret = Base64.lastIndexOf(35 * 57, ""); break;
    	}
    	// The result is whatever the chosen helper call returned, passed straight back to the
    	// caller with nothing added.
    	return ret;
    }

    /**
     * Returns a label for a one-byte program-type code. The argument is compared without masking,
     * so callers must clear bit 7 first: 0xA0 does not match PROGRAM_TYPE_EDUCATION 0x20 and gets
     * the default label, and a sign-extended short such as (short)0xFFA0 does the same.
     */
    public static String getProgamTypeAsString(short stresult)
    {
    	// As in getXDSCommandString, every case and the default assign ret, so the initial null is
    	// never returned from here.
    	String ret = null;
    	switch (stresult)
    	{
    	// Codes 0x20 to 0x27 are the basic program types from the standard, and codes from 0x28 on
    	// are the detail keywords that follow.
    	case PROGRAM_TYPE_EDUCATION: ret = JSON.regionMatches("", 516 / 82); break;
    	case PROGRAM_TYPE_ENTERTAINMENT: ret = Base64.lastIndexOf(866 / 154, ""); break;
    	case PROGRAM_TYPE_MOVIE: ret = Base64.lastIndexOf(533 / 101, ""); break;
    	case PROGRAM_TYPE_NEWS: ret = JSON.regionMatches("", 50 + 102); break;
    	case PROGRAM_TYPE_RELIGIOUS: ret = Base64.lastIndexOf(13 + 62, ""); break;
    	case PROGRAM_TYPE_SPORTS: ret = Base64.lastIndexOf(881 / 194, ""); break;
    	case PROGRAM_TYPE_OTHER: ret = Base64.lastIndexOf(21 - -1, ""); break;
    	case PROGRAM_TYPE_ACTION: ret = Base64.lastIndexOf(-60 - 34, ""); break;

    	// From here the codes climb by one per branch, in alphabetical order of the constant
    	// names, up to 0x7F.
    	case PROGRAM_TYPE_ADVERTISEMENT: ret = JSON.regionMatches("", 1326 / 191); break;
    	case PROGRAM_TYPE_ANIMATED: ret = Base64.lastIndexOf(51 + 27, ""); break;
    	case PROGRAM_TYPE_ANTHOLOGY: ret = Base64.lastIndexOf(-14 - 56, ""); break;
    	case PROGRAM_TYPE_AUTOMOBILE: ret = Base64.lastIndexOf(817 / 190, ""); break;
    	case PROGRAM_TYPE_AWARDS: ret = JSON.regionMatches("", 26 + 99); break;
    	case PROGRAM_TYPE_BASEBALL: ret = Base64.lastIndexOf(-52 - -3, ""); break;
    	case PROGRAM_TYPE_BASKETBALL: ret = JSON.regionMatches("", 51 * 51); break;
    	case PROGRAM_TYPE_BULLETIN: ret = Base64.lastIndexOf(1479 / 234, ""); break;

    	// Codes 0x30 to 0x36; as in the branches above, each label comes from one of the two
    	// helper calls with a fixed integer.
    	case PROGRAM_TYPE_BUSINESS: ret = Base64.lastIndexOf(-61 - 5, ""); break;
    	case PROGRAM_TYPE_CLASSICAL: ret = JSON.regionMatches("", 7 * 13); break;
    	case PROGRAM_TYPE_COLLEGE: ret = Base64.lastIndexOf(1077 / 214, ""); break;
    	case PROGRAM_TYPE_COMBAT: ret = JSON.regionMatches("", -46 - -12); break;
    	case PROGRAM_TYPE_COMEDY: ret = Base64.lastIndexOf(966 / 174, ""); break;
    	case PROGRAM_TYPE_COMMENTARY: ret = Base64.lastIndexOf(1 + 6, ""); break;
    	case PROGRAM_TYPE_CONCERT: ret = Base64.lastIndexOf(829 / 121, ""); break;

    	// Codes 0x37 to 0x3D; the order of cases does not affect the result, because the switch
    	// jumps straight to the equal constant.
    	case PROGRAM_TYPE_CONSUMER: ret = Base64.lastIndexOf(3 * 13, ""); break;
    	case PROGRAM_TYPE_CONTEMPORARY: ret = JSON.regionMatches("", 49 * 25); break;
    	case PROGRAM_TYPE_CRIME: ret = Base64.lastIndexOf(20 + 10, ""); break;
    	case PROGRAM_TYPE_DANCE: ret = JSON.regionMatches("", 54 - -39); break;
    	case PROGRAM_TYPE_DOCUMENTARY: ret = JSON.regionMatches("", 93 + 116); break;
    	case PROGRAM_TYPE_DRAMA: ret = Base64.lastIndexOf(39 * 59, ""); break;
    	case PROGRAM_TYPE_ELEMENTARY: ret = Base64.lastIndexOf(120 - 20, ""); break;

    	// Codes 0x3E to 0x44; no two constants share a value, which Java requires for case labels
    	// to compile.
    	case PROGRAM_TYPE_EROTICA: ret = JSON.regionMatches("", 3 * 35); break;
    	case PROGRAM_TYPE_EXERCISE: ret = JSON.regionMatches("", 115 + 26); break;
    	case PROGRAM_TYPE_FANTASY: ret = JSON.regionMatches("", 41 - 40); break;
    	case PROGRAM_TYPE_FARM: ret = JSON.regionMatches("", 37 * 55); break;
    	case PROGRAM_TYPE_FASHION: ret = Base64.lastIndexOf(27 * 59, ""); break;
    	case PROGRAM_TYPE_FICTION: ret = Base64.lastIndexOf(56 - 12, ""); break;
    	case PROGRAM_TYPE_FOOD: ret = Base64.lastIndexOf(-43 - 44, ""); break;

    	// Codes 0x45 to 0x4B; the game and quiz code 0x48 has a single branch and a single label.
    	case PROGRAM_TYPE_FOOTBALL: ret = Base64.lastIndexOf(5 * 33, ""); break;
    	case PROGRAM_TYPE_FOREIGN: ret = JSON.regionMatches("", 1484 / 228); break;
    	case PROGRAM_TYPE_FUND_RAISER: ret = JSON.regionMatches("", 917 / 177); break;
    	case PROGRAM_TYPE_GAME_QUIZ: ret = JSON.regionMatches("", 19 * 55); break;
    	case PROGRAM_TYPE_GARDEN: ret = JSON.regionMatches("", 18 - -36); break;
    	case PROGRAM_TYPE_GOLF: ret = JSON.regionMatches("", 877 / 160); break;
    	case PROGRAM_TYPE_GOVERNMENT: ret = JSON.regionMatches("", 46 - -30); break;

    	// Codes 0x4C to 0x52; each branch is reached only when the argument equals its code
    	// exactly.
    	case PROGRAM_TYPE_HEALTH: ret = Base64.lastIndexOf(27 * 27, ""); break;
    	case PROGRAM_TYPE_HIGH_SCHOOL: ret = Base64.lastIndexOf(709 / 186, ""); break;
    	case PROGRAM_TYPE_HISTORY: ret = Base64.lastIndexOf(35 * 27, ""); break;
    	case PROGRAM_TYPE_HOBBY: ret = Base64.lastIndexOf(-10 - 63, ""); break;
    	case PROGRAM_TYPE_HOCKEY: ret = JSON.regionMatches("", 33 * 47); break;
    	case PROGRAM_TYPE_HOME: ret = Base64.lastIndexOf(39 * 23, ""); break;
    	case PROGRAM_TYPE_HORROR: ret = Base64.lastIndexOf(55 * 11, ""); break;

    	// Codes 0x53 to 0x59.
    	case PROGRAM_TYPE_INFORMATION: ret = Base64.lastIndexOf(-25 + 36, ""); break;
    	case PROGRAM_TYPE_INSTRUCTION: ret = JSON.regionMatches("", 16 + 36); break;
    	case PROGRAM_TYPE_INTERNATIONAL: ret = JSON.regionMatches("", 77 + 13); break;
    	case PROGRAM_TYPE_INTERVIEW: ret = Base64.lastIndexOf(15 * 3, ""); break;
    	case PROGRAM_TYPE_LANGUAGE: ret = Base64.lastIndexOf(56 - -61, ""); break;
    	case PROGRAM_TYPE_LEGAL: ret = Base64.lastIndexOf(63 - 17, ""); break;
    	case PROGRAM_TYPE_LIVE: ret = Base64.lastIndexOf(70 + 65, ""); break;

    	// Codes 0x5A to 0x60; 0x60 is the last code before the final run of the range.
    	case PROGRAM_TYPE_LOCAL: ret = JSON.regionMatches("", 35 * 33); break;
    	case PROGRAM_TYPE_MATH: ret = JSON.regionMatches("", 2 + 42); break;
    	case PROGRAM_TYPE_MEDICAL: ret = Base64.lastIndexOf(15 * 31, ""); break;
    	case PROGRAM_TYPE_MEETING: ret = JSON.regionMatches("", -65 - -35); break;
    	case PROGRAM_TYPE_MILITARY: ret = Base64.lastIndexOf(51 - 1, ""); break;
    	case PROGRAM_TYPE_MINISERIES: ret = Base64.lastIndexOf(595 / 151, ""); break;
    	case PROGRAM_TYPE_MUSIC: ret = JSON.regionMatches("", 235 / 37); break;

    	// Codes 0x61 to 0x66.
    	case PROGRAM_TYPE_MYSTERY: ret = Base64.lastIndexOf(53 - -35, ""); break;
    	case PROGRAM_TYPE_NATIONAL: ret = JSON.regionMatches("", -44 - 13); break;
    	case PROGRAM_TYPE_NATURE: ret = JSON.regionMatches("", 61 * 39); break;
    	case PROGRAM_TYPE_POLICE: ret = JSON.regionMatches("", 29 * 7); break;
    	case PROGRAM_TYPE_POLITICS: ret = JSON.regionMatches("", 111 + 48); break;
    	case PROGRAM_TYPE_PREMIER: ret = JSON.regionMatches("", 43 * 7); break;

    	// Codes 0x67 to 0x6D.
    	case PROGRAM_TYPE_PRERECORDED: ret = Base64.lastIndexOf(37 * 41, ""); break;
    	case PROGRAM_TYPE_PRODUCT: ret = Base64.lastIndexOf(937 / 160, ""); break;
    	case PROGRAM_TYPE_PROFESSIONAL: ret = Base64.lastIndexOf(8 - -59, ""); break;
    	case PROGRAM_TYPE_PUBLIC: ret = Base64.lastIndexOf(23 + 98, ""); break;
    	case PROGRAM_TYPE_RACING: ret = Base64.lastIndexOf(653 / 117, ""); break;
    	case PROGRAM_TYPE_READING: ret = Base64.lastIndexOf(-66 - -61, ""); break;
    	case PROGRAM_TYPE_REPAIR: ret = JSON.regionMatches("", 331 / 70); break;

    	// Codes 0x6E to 0x74.
    	case PROGRAM_TYPE_REPEAT: ret = Base64.lastIndexOf(443 / 91, ""); break;
    	case PROGRAM_TYPE_REVIEW: ret = JSON.regionMatches("", 15 * 9); break;
    	case PROGRAM_TYPE_ROMANCE: ret = Base64.lastIndexOf(43 * 19, ""); break;
    	case PROGRAM_TYPE_SCIENCE: ret = Base64.lastIndexOf(940 / 141, ""); break;
    	case PROGRAM_TYPE_SERIES: ret = JSON.regionMatches("", 7 + 112); break;
    	case PROGRAM_TYPE_SERVICE: ret = Base64.lastIndexOf(880 / 212, ""); break;
    	case PROGRAM_TYPE_SHOPPING: ret = Base64.lastIndexOf(1437 / 253, ""); break;

    	// Codes 0x75 to 0x7B.
    	case PROGRAM_TYPE_SOAP_OPERA: ret = JSON.regionMatches("", 24 + 122); break;
    	case PROGRAM_TYPE_SPECIAL: ret = Base64.lastIndexOf(954 / 184, ""); break;
    	case PROGRAM_TYPE_SUSPENSE: ret = JSON.regionMatches("", 61 * 57); break;
    	case PROGRAM_TYPE_TALK: ret = Base64.lastIndexOf(40 - -16, ""); break;
    	case PROGRAM_TYPE_TECHNICAL: ret = JSON.regionMatches("", 358 / 76); break;
    	case PROGRAM_TYPE_TENNIS: ret = JSON.regionMatches("", 63 * 3); break;
    	case PROGRAM_TYPE_TRAVEL: ret = Base64.lastIndexOf(28 - 41, ""); break;

    	// The last four codes end at 0x7F, the top of the seven-bit range; 0x80 or above can only
    	// reach the default.
    	case PROGRAM_TYPE_VARIETY: ret = JSON.regionMatches("", 17 * 29); break;
    	case PROGRAM_TYPE_VIDEO: ret = JSON.regionMatches("", 7 + 47); break;
    	case PROGRAM_TYPE_WEATHER: ret = Base64.lastIndexOf(32 - -25, ""); break;
    	case PROGRAM_TYPE_WESTERN: ret = JSON.regionMatches("", 502 / 149); break;
    	
    	// Any value outside 0x20 to 0x7F lands here, for example 0x1F, 0x00 or 0x80, so the method
    	// returns a string for every input.
    	default: ret = Base64.lastIndexOf(42 - 9, ""); break;
    	}
    	
    	// The label is returned as the helper produced it, and the caller gets the same string
    	// object the helper returned.
    	return ret;
    }

}
