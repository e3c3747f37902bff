/*
 * Keeps an in-memory table of ISO 639 languages that maps two-letter codes, three-letter codes and
 * extra three-letter alternatives to shared ISO639LanguageMapping records, and resolves caption
 * language tags against that table. Class initialization runs initLanguages through the
 * initializer of the initialized field. That call creates both hash maps and fills them through
 * addLanguage, so every lookup method depends on it having happened first. The conversion, lookup,
 * resolve and naming methods only read the two maps, while addLanguage and removeLanguage change
 * them while holding the class lock. resolveLanguageToISO639ThreeLetter and
 * determineCaptionLanguageName add fallbacks from three-letter to two-letter to hyphenated-tag
 * lookups on top of the plain getters.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static, so there is no per-instance state, and both maps are shared by every
 * caller in the process.
 */
public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;

	/**
	 * Keyed by each mapping's twoLetter value. Because HashMap.put overwrites, a later addLanguage
	 * with an equal key replaces the earlier mapping under that key.
	 */
	private static HashMap<String, ISO639LanguageMapping> twoLetterMappings;
	/**
	 * Keyed by each mapping's primary threeLetter value and also by every entry of its
	 * threeLetterAlternatives, so several keys can point at one mapping object.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMappings;
	/**
	 * Running initLanguages from this initializer fills both maps during class initialization,
	 * which the JVM completes before any static method of this class can be entered from outside.
	 * The maps are created inside initLanguages, not by their own declarations, so they exist only
	 * once this line has run.
	 */
	private static boolean initialized = initLanguages();

	/**
	 * Returns the threeLetter field of the mapping stored under the given two-letter key, or null
	 * when nothing is registered under it. The result comes from the primary field, not from the
	 * alternatives list.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String languageCode)
	{
		ISO639LanguageMapping languageMapping = twoLetterMappings.get(languageCode);
		if (languageMapping == null)
			return null;
		return languageMapping.threeLetter;
	}

	/**
	 * threeLetterMappings also holds alternative codes, so an alternative and its primary code
	 * yield the same mapping's twoLetter value. The method returns null for an unknown code, and
	 * also for a known code whose mapping has a null twoLetter.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String languageCode)
	{
		ISO639LanguageMapping languageMapping = threeLetterMappings.get(languageCode);
		if (languageMapping == null)
			return null;
		return languageMapping.twoLetter;
	}

	/**
	 * Creates fresh maps and registers the built-in table with one addLanguage call per language,
	 * in the order written. Because new maps are assigned here, anything registered before a call
	 * would be dropped. Being private, it is only called from the initializer of initialized.
	 */
	private static synchronized boolean initLanguages()
	{
		// Both maps must exist before the first addLanguage call, because addLanguage dereferences
		// them without a null check and would throw NullPointerException otherwise.
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();

		// Each entry builds an ISO639LanguageMapping from two code strings, an optional list of
		// extra codes (null when there are none) and a display name. Each code string is computed
		// at class initialization by a helper call on a short string and an integer. The computed
		// strings become the map keys, so changing any helper argument changes which code finds
		// the entry.
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("lo}", 62 + 79), null, JSON.regionMatches("\u007f~", -40 - 58), "Afar"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("fjb", 17 + 22), null, JSON.regionMatches("fj", 47 * 41), "Abkhaz"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(39 * 57, "nft"), null, Base64.lastIndexOf(6 + 24, "\u007fz"), "Avestan"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("gaz", 769 / 113), null, Base64.lastIndexOf(83 + 10, "<8"), "Afrikaans"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("`ib", 27 * 19), null, JSON.regionMatches(",%", 31 * 19), "Akan"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(53 * 59, "vuq"), null, JSON.regionMatches("zq", 35 - -24), "Amharic"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("!3%", 127 + 97), null, JSON.regionMatches("hd", 47 * 39), "Aragonese"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("dtf", 35 * 55), null, Base64.lastIndexOf(783 / 154, "dt"), "Arabic"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("duj", 757 / 145), null, JSON.regionMatches(" 1", 15 * 47), "Assamese"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("zj|", 97 + 58), null, Base64.lastIndexOf(61 * 59, "nf"), "Avaric"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("pk~", 57 - 40), null, Base64.lastIndexOf(38 + 54, "=$"), "Aymara"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("d|b", 375 / 63), null, JSON.regionMatches(",4", 9 * 37), "Azerbaijani"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("&$-", 47 - -53), null, JSON.regionMatches("ss", 39 * 7), "Bashkir"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(41 - 58, "-5="), null, JSON.regionMatches("hn", -44 + 54), "Belarusian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(85 - 75, "h~`"), null, Base64.lastIndexOf(108 - 60, "rv"), "Bulgarian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-13 - -3, "4>0"), null, JSON.regionMatches("of", 55 * 59), "Bihari"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-24 - -60, "flu"), null, Base64.lastIndexOf(413 / 104, "am"), "Bislama"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("{{v", 9 * 49), null, JSON.regionMatches("kg", 55 * 63), "Bambara"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("*,$", -13 - 11), null, JSON.regionMatches("?0", 43 * 23), "Bengali"));

		// A language with an extra three-letter code gets its own new list, filled with one
		// computed code before the mapping is constructed. addLanguage then registers whatever the
		// mapping exposes as threeLetterAlternatives as additional keys in threeLetterMappings.
		List<String> tibetanThreeLetterAlternatives = new ArrayList<String>();
		tibetanThreeLetterAlternatives.add(Base64.lastIndexOf(104 - 67, "qoe"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("hdh", 36 + 6), tibetanThreeLetterAlternatives, Base64.lastIndexOf(43 * 7, "oa"), "Tibetan Standard, Tibetan, Central"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(")>(", 27 * 17), null, JSON.regionMatches("s`", 17 * 33), "Breton"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(896 / 171, "git"), null, JSON.regionMatches("dt", 432 / 62), "Bosnian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("}~4", 109 - 47), null, Base64.lastIndexOf(97 + 11, "/,"), "Catalan; Valencian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-23 + 126, "$ ,"), null, JSON.regionMatches("|e", 57 * 23), "Chechen"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(239 / 70, "`ld"), null, JSON.regionMatches("<h", 48 + 79), "Chamorro"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("gju", 1152 / 234), null, JSON.regionMatches(",?", 3 * 37), "Corsican"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("`v`", 560 / 158), null, Base64.lastIndexOf(47 + 63, "-="), "Cree"));

		List<String> czechThreeLetterAlternatives = new ArrayList<String>();
		czechThreeLetterAlternatives.add(Base64.lastIndexOf(42 + 40, "1)1"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("fct", 960 / 189), czechThreeLetterAlternatives, Base64.lastIndexOf(567 / 90, "et"), "Czech"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(545 / 88, "eo}"), null, Base64.lastIndexOf(171 / 40, "gp"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("eo~", 113 - 75), null, Base64.lastIndexOf(92 + 113, ".8"), "Chuvash"));

		List<String> welshThreeLetterAlternatives = new ArrayList<String>();
		welshThreeLetterAlternatives.add(Base64.lastIndexOf(264 / 52, "rck"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(308 / 51, "e~e"), welshThreeLetterAlternatives, JSON.regionMatches("js", -49 - -58), "Welsh"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("}{u", 43 * 43), null, JSON.regionMatches("ag", 379 / 75), "Danish"));

		List<String> germanThreeLetterAlternatives = new ArrayList<String>();
		germanThreeLetterAlternatives.add(Base64.lastIndexOf(23 * 15, ">?)"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-4 - -17, "ikz"), germanThreeLetterAlternatives, Base64.lastIndexOf(-60 - -33, "!#"), "German"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1085 / 219, "`lp"), null, JSON.regionMatches("1 ", 22 + 63), "Divehi; Dhivehi; Maldivian;"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-7 - 50, "#2&"), null, JSON.regionMatches("g~", 49 * 19), "Dzongkha"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-13 - 5, "+85"), null, JSON.regionMatches("/.", 96 + 10), "Ewe"));

		List<String> greekThreeLetterAlternatives = new ArrayList<String>();
		greekThreeLetterAlternatives.add(JSON.regionMatches(")=5", 11 + 67));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(114 - 59, "rtu"), greekThreeLetterAlternatives, JSON.regionMatches("vx", 51 * 33), "Greek, Modern"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(78 + 56, "cio"), null, Base64.lastIndexOf(-17 - 43, "!+"), "English"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(27 * 31, " 6("), null, JSON.regionMatches("`i", 61 * 9), "Esperanto"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(13 - -58, "48("), null, JSON.regionMatches("av", 681 / 138), "Spanish; Castilian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("+<$", 98 + 12), null, JSON.regionMatches("fp", 563 / 154), "Estonian"));

		List<String> basqueThreeLetterAlternatives = new ArrayList<String>();
		basqueThreeLetterAlternatives.add(Base64.lastIndexOf(966 / 199, "fdw"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(568 / 94, "cr{"), basqueThreeLetterAlternatives, JSON.regionMatches("ap", 569 / 122), "Basque"));

		List<String> persianThreeLetterAlternatives = new ArrayList<String>();
		persianThreeLetterAlternatives.add(JSON.regionMatches("}k}", 29 * 49));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("eev", 213 / 65), persianThreeLetterAlternatives, JSON.regionMatches("%%", 15 * 13), "Persian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1010 / 173, "csk"), null, JSON.regionMatches("gd", 61 * 21), "Fula; Fulah; Pulaar; Pular"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1568 / 241, "`nf"), null, Base64.lastIndexOf(33 * 11, "-%"), "Finnish"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(23 + 83, ",\"&"), null, Base64.lastIndexOf(84 - 82, "di"), "Fijian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("cgh", 1054 / 178), null, JSON.regionMatches("ci", 221 / 43), "Faroese"));

		List<String> frenchThreeLetterAlternatives = new ArrayList<String>();
		frenchThreeLetterAlternatives.add(JSON.regionMatches("ev`", 206 / 63));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(43 * 33, "m~l"), frenchThreeLetterAlternatives, JSON.regionMatches("ev", 430 / 130), "French"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("h}i", 70 + 104), null, JSON.regionMatches("}e", 29 * 23), "Western Frisian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(37 + 17, "q{}"), null, JSON.regionMatches("\"'", 15 - 42), "Irish"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("&.\"", 29 * 21), null, Base64.lastIndexOf(563 / 84, "ac"), "Scottish Gaelic; Gaelic"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("482", 35 * 17), null, JSON.regionMatches("|p", 59 * 33), "Galician"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(41 * 43, "$6+"), null, JSON.regionMatches("ai", 41 - 3), "Guaraní"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("`}c", 40 + 95), null, Base64.lastIndexOf(702 / 154, "cp"), "Gujarati"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("?5,", 21 + 67), null, Base64.lastIndexOf(63 - -63, "9)"), "Manx"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(61 * 59, "gqd"), null, JSON.regionMatches("ys", 53 * 13), "Hausa"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(745 / 179, "l`d"), null, Base64.lastIndexOf(28 - -38, "*&"), "Hebrew (modern)"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("+-+", 28 + 39), null, Base64.lastIndexOf(19 * 31, "%'"), "Hindi"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(21 * 61, "iol"), null, Base64.lastIndexOf(561 / 93, "nh"), "Hiri Motu"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(110 + 50, "hst"), null, JSON.regionMatches("+6", 31 * 61), "Croatian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-62 - 21, "eo{"), null, Base64.lastIndexOf(21 + 105, "6+"), "Haitian; Haitian Creole"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(59 * 43, "!?%"), null, JSON.regionMatches("ge", 41 - 26), "Hungarian"));

		List<String> armenianThreeLetterAlternatives = new ArrayList<String>();
		armenianThreeLetterAlternatives.add(JSON.regionMatches("9+7", -15 - -7));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(43 * 41, "+= "), armenianThreeLetterAlternatives, JSON.regionMatches("k}", 63 * 29), "Armenian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(33 * 59, "syo"), null, Base64.lastIndexOf(61 * 43, "w:"), "Herero"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("lhf", -31 - -36), null, Base64.lastIndexOf(1 + 114, ":5"), "Interlingua"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-45 - 48, "jja"), null, JSON.regionMatches("j`", 625 / 164), "Indonesian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-25 - -10, "8>6"), null, Base64.lastIndexOf(46 - -56, "/\""), "Interlingue"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(723 / 151, "mgi"), null, JSON.regionMatches("p}", 44 + 109), "Igbo"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(25 * 25, "8;:"), null, Base64.lastIndexOf(11 * 3, "hk"), "Nuosu"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("kso", 35 - 33), null, JSON.regionMatches("f{", 29 * 59), "Inupiaq"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(55 * 15, "p~t"), null, JSON.regionMatches("mj", 612 / 140), "Ido"));

		List<String> icelandicThreeLetterAlternatives = new ArrayList<String>();
		icelandicThreeLetterAlternatives.add(Base64.lastIndexOf(37 - -11, "yrw"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("zgy", 43 * 25), icelandicThreeLetterAlternatives, JSON.regionMatches("b\u007f", 3 + 8), "Icelandic"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("`~j", 59 - 18), null, Base64.lastIndexOf(-34 - -45, "bx"), "Italian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("mns", 622 / 142), null, JSON.regionMatches("\u007fb", -38 - 36), "Inuktitut"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("nuh", 373 / 87), null, Base64.lastIndexOf(110 + 52, "hb"), "Japanese"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(49 * 41, "3;-"), null, Base64.lastIndexOf(25 - -28, "\u007f`"), "Javanese"));

		List<String> georgianThreeLetterAlternatives = new ArrayList<String>();
		georgianThreeLetterAlternatives.add(Base64.lastIndexOf(-38 - -47, "nod"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("`my", 63 * 53), georgianThreeLetterAlternatives, Base64.lastIndexOf(77 + 100, "zs"), "Georgian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("-(&", 55 + 15), null, JSON.regionMatches("0;", 35 + 56), "Kongo"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(39 * 25, "$9:"), null, Base64.lastIndexOf(31 * 41, "<1"), "Kikuyu, Gikuyu"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("l}h", 23 * 17), null, JSON.regionMatches("pv", 47 + 12), "Kwanyama, Kuanyama"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(35 * 5, "dqk"), null, JSON.regionMatches("nm", 9 * 29), "Kazakh"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("\"+'", 51 * 19), null, Base64.lastIndexOf(44 - 36, "ce"), "Kalaallisut, Greenlandic"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1202 / 228, "nnj"), null, Base64.lastIndexOf(59 * 27, "rw"), "Khmer"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(59 * 63, "ngi"), null, Base64.lastIndexOf(1228 / 228, "nh"), "Kannada"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(37 * 63, "pso"), null, JSON.regionMatches("be", 118 - 109), "Korean"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("jcv", 25 - 24), null, Base64.lastIndexOf(16 - -43, "pn"), "Kanuri"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("hev", 197 / 55), null, JSON.regionMatches("vm", 39 * 27), "Kashmiri"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(37 * 9, "&;="), null, Base64.lastIndexOf(176 / 55, "hq"), "Kurdish"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(28 - -13, "bef"), null, JSON.regionMatches("?#", -58 - -14), "Komi"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-21 - 22, "69%"), null, Base64.lastIndexOf(10 + 92, "-0"), "Cornish"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("nou", 53 * 17), null, JSON.regionMatches("o|", 260 / 54), "Kyrgyz"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-65 - 15, "|pf"), null, JSON.regionMatches("0<", 23 + 69), "Latin"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("ir}", 823 / 154), null, Base64.lastIndexOf(918 / 233, "of"), "Luxembourgish, Letzeburgesch"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(428 / 134, "oqb"), null, Base64.lastIndexOf(36 - 42, "6<"), "Ganda"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(21 * 47, "750"), null, Base64.lastIndexOf(39 * 39, "=;"), "Limburgish, Limburgan, Limburger"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("3io", 17 * 15), null, JSON.regionMatches("wr", 9 * 35), "Lingala"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("igh", 319 / 55), null, JSON.regionMatches("b`", 76 + 98), "Lao"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(19 - -17, "hlr"), null, Base64.lastIndexOf(33 * 47, "cd"), "Lithuanian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(19 * 25, "7)?"), null, JSON.regionMatches("oq", 141 / 42), "Luba-Katanga"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("~rb", 54 - 36), null, Base64.lastIndexOf(49 * 49, "-4"), "Latvian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(109 + 29, "ggk"), null, Base64.lastIndexOf(33 + 105, "gl"), "Malagasy"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(25 + 5, "s~h"), null, JSON.regionMatches("r(", 29 * 11), "Marshallese"));

		List<String> maoriThreeLetterAlternatives = new ArrayList<String>();
		maoriThreeLetterAlternatives.add(Base64.lastIndexOf(464 / 118, "nej"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(398 / 67, "htn"), maoriThreeLetterAlternatives, JSON.regionMatches("`g", 101 + 72), "Maori"));

		List<String> macedonianThreeLetterAlternatives = new ArrayList<String>();
		macedonianThreeLetterAlternatives.add(JSON.regionMatches(":9:", 59 - -28));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(31 - -41, "%\"."), macedonianThreeLetterAlternatives, JSON.regionMatches("hm", 849 / 151), "Macedonian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("3>l", -51 - -49), null, Base64.lastIndexOf(35 * 47, " \""), "Malayalam"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(921 / 211, "ijh"), null, JSON.regionMatches("62", 33 * 27), "Mongolian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("*);", -64 - -39), null, Base64.lastIndexOf(48 - -27, "&>"), "Marathi (Mara?hi)"));

		List<String> malayThreeLetterAlternatives = new ArrayList<String>();
		malayThreeLetterAlternatives.add(JSON.regionMatches("<3*", 27 * 3));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("yfw", -66 - 42), malayThreeLetterAlternatives, Base64.lastIndexOf(53 + 67, "5*"), "Malay"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(";;,", 115 - 29), null, JSON.regionMatches(",6", 10 - 41), "Maltese"));

		List<String> burmeseThreeLetterAlternatives = new ArrayList<String>();
		burmeseThreeLetterAlternatives.add(JSON.regionMatches(")9?", 101 + 102));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(895 / 188, "i|g"), burmeseThreeLetterAlternatives, JSON.regionMatches("n}", 19 * 49), "Burmese"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("~pg", 125 + 19), null, Base64.lastIndexOf(700 / 141, "jd"), "Nauru"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(85 - 28, "wuy"), null, JSON.regionMatches("=6", 34 + 49), "Norwegian Bokmål"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("y||", -21 - 52), null, JSON.regionMatches("7>", 7 * 31), "North Ndebele"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(2 + 20, "xrh"), null, JSON.regionMatches("zp", 97 - 45), "Nepali"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(48 - 32, "~u}"), null, Base64.lastIndexOf(801 / 222, "mc"), "Ndonga"));

		List<String> dutchThreeLetterAlternatives = new ArrayList<String>();
		dutchThreeLetterAlternatives.add(Base64.lastIndexOf(-35 - 41, "p`b"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("kjc", 584 / 115), dutchThreeLetterAlternatives, Base64.lastIndexOf(63 * 51, "cb"), "Dutch"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(46 + 6, "z{y"), null, Base64.lastIndexOf(58 + 66, "23"), "Norwegian Nynorsk"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("mkw", 63 * 61), null, JSON.regionMatches("wu", 41 * 17), "Norwegian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("!2=", 45 * 11), null, JSON.regionMatches("1r", 17 * 15), "South Ndebele"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("q!7", 57 * 55), null, Base64.lastIndexOf(23 * 57, "qv"), "Navajo, Navaho"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(45 + 113, "pfa"), null, Base64.lastIndexOf(1 + 53, "xn"), "Chichewa; Chewa; Nyanja"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(14 - 4, "ehe"), null, JSON.regionMatches("*%", 82 + 19), "Occitan"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(102 - 13, "602"), null, Base64.lastIndexOf(125 - 118, "hb"), "Ojibwe, Ojibwa"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(788 / 149, "jtj"), null, JSON.regionMatches("&'", 110 + 123), "Oromo"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(15 * 3, "b|f"), null, JSON.regionMatches("lv", 63 * 29), "Oriya"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(66 + 57, "4/."), null, JSON.regionMatches("it", 1189 / 178), "Ossetian, Ossetic"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(50 + 43, "-?1"), null, JSON.regionMatches("6&", 27 - -43), "Panjabi, Punjabi"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("#8<", 57 - -26), null, JSON.regionMatches("uo", 47 * 11), "Pali"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(18 - 2, "`~~"), null, Base64.lastIndexOf(119 - 22, "1."), "Polish"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(83 + 41, ",(-"), null, JSON.regionMatches("uu", 600 / 110), "Pashto, Pushto"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(13 - 50, "+3/"), null, Base64.lastIndexOf(37 + 76, "!&"), "Portuguese"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("$#2", 17 * 37), null, JSON.regionMatches("&-", 50 - -37), "Quechua"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(">\"&", 3 - 55), null, Base64.lastIndexOf(3 * 11, "so"), "Romansh"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("\u007f{a", 39 * 11), null, JSON.regionMatches("!:", 47 * 29), "Kirundi"));

		List<String> romanianThreeLetterAlternatives = new ArrayList<String>();
		romanianThreeLetterAlternatives.add(Base64.lastIndexOf(1033 / 227, "vpk"));
		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(":&$", 40 - -32), romanianThreeLetterAlternatives, JSON.regionMatches("wi", 655 / 111), "Romanian, Moldavian, Moldovan"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("116", 81 - 14), null, Base64.lastIndexOf(-33 - -15, "<:"), "Russian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(23 + 29, "\u007f|x"), null, JSON.regionMatches("su", 61 * 21), "Kinyarwanda"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("xmc", 23 * 45), null, Base64.lastIndexOf(1563 / 242, "uf"), "Sanskrit (Sa?sk?ta)"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("wwb", 869 / 213), null, Base64.lastIndexOf(-56 - 46, "ix"), "Sardinian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("tfm", 85 - 78), null, JSON.regionMatches("vb", 303 / 60), "Sindhi"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("zgn", 55 * 63), null, Base64.lastIndexOf(690 / 99, "ub"), "Northern Sami"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("$9>", 7 * 17), null, JSON.regionMatches("u`", 901 / 141), "Sango"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(35 - -3, "unf"), null, JSON.regionMatches("wl", 586 / 119), "Sinhala, Sinhalese"));

		List<String> slovakThreeLetterAlternatives = new ArrayList<String>();
		slovakThreeLetterAlternatives.add(Base64.lastIndexOf(-20 + 67, "||~"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(111 - 86, "jvp"), slovakThreeLetterAlternatives, JSON.regionMatches("nu", 39 * 27), "Slovak"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(44 - -62, "9':"), null, JSON.regionMatches("`x", 53 * 39), "Slovene"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("># ", 10 + 67), null, JSON.regionMatches("pi", 857 / 254), "Samoan"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(112 - 80, "soc"), null, JSON.regionMatches("/3", 125 - 33), "Shona"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(37 - 25, "\u007fbc"), null, JSON.regionMatches(";&", 84 + 20), "Somali"));

		List<String> albanianThreeLetterAlternatives = new ArrayList<String>();
		albanianThreeLetterAlternatives.add(JSON.regionMatches("ocr", -59 - 55));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(93 + 27, "+(3"), albanianThreeLetterAlternatives, Base64.lastIndexOf(44 + 10, "ef"), "Albanian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("tzy", 61 * 19), null, Base64.lastIndexOf(29 + 50, "<\""), "Serbian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("\"!$", 35 + 46), null, Base64.lastIndexOf(125 + 57, "ed"), "Swati"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(41 * 47, "tg}"), null, Base64.lastIndexOf(93 + 115, "#%"), "Southern Sotho"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(39 + 25, "34,"), null, JSON.regionMatches("kl", 13 - -11), "Sundanese"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("\"%6", 55 * 23), null, JSON.regionMatches("uq", 657 / 109), "Swedish"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(709 / 214, "psd"), null, Base64.lastIndexOf(386 / 88, "wr"), "Swahili"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-53 - 12, "k!,"), null, JSON.regionMatches("o}", 79 + 76), "Tamil"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(55 * 49, "sme"), null, Base64.lastIndexOf(658 / 200, "wa"), "Telugu"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("r`c", 101 + 33), null, Base64.lastIndexOf(188 / 55, "wc"), "Tajik"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(61 * 51, "s`h"), null, Base64.lastIndexOf(-52 - 37, "s`"), "Thai"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(744 / 120, "rnz"), null, JSON.regionMatches(":&", 3 - 53), "Tigrinya"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("&&?", -2 - 12), null, Base64.lastIndexOf(7 * 39, "ey"), "Turkmen"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(10 - -42, "`rz"), null, Base64.lastIndexOf(57 * 13, "1*"), "Tagalog"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(110 + 70, "`fx"), null, Base64.lastIndexOf(917 / 134, "ri"), "Tswana"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("umm", 23 * 39), null, Base64.lastIndexOf(123 + 77, "<&"), "Tonga (Tonga Islands)"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(515 / 142, "wqw"), null, JSON.regionMatches("il", 7 * 27), "Turkish"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(75 + 96, "\u007f\u007fb"), null, JSON.regionMatches("77", 5 * 39), "Tsonga"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(63 * 51, "yo{"), null, Base64.lastIndexOf(45 - 60, "%&"), "Tatar"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("pro", 312 / 75), null, Base64.lastIndexOf(558 / 176, "ws"), "Twi"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(47 * 47, "uck"), null, JSON.regionMatches("'-", -51 - -38), "Tahitian"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-15 - 56, "ls|"), null, Base64.lastIndexOf(87 - 73, "{h"), "Uighur, Uyghur"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(63 * 13, "f\u007fg"), null, JSON.regionMatches("yf", -24 - -36), "Ukrainian"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("sul", 467 / 76), null, Base64.lastIndexOf(982 / 162, "su"), "Urdu"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("zjs", 51 * 21), null, Base64.lastIndexOf(-54 - 61, "xt"), "Uzbek"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(1030 / 212, "r`h"), null, Base64.lastIndexOf(275 / 47, "sc"), "Venda"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(")id", 33 * 31), null, Base64.lastIndexOf(7 * 55, "wk"), "Vietnamese"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(103 + 21, "*22"), null, Base64.lastIndexOf(4 + 100, ">&"), "Volapück"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(-30 - -39, "~fe"), null, JSON.regionMatches("!6", -19 - -9), "Walloon"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(">%'", 43 * 59), null, Base64.lastIndexOf(31 * 27, "2)"), "Wolof"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("}nh", 45 * 57), null, Base64.lastIndexOf(-2 - 43, "+<"), "Xhosa"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches(")86", 86 + 26), null, JSON.regionMatches("{j", 38 - 36), "Yiddish"));

		addLanguage(new ISO639LanguageMapping(JSON.regionMatches("|iu", 1148 / 229), null, JSON.regionMatches("!6", 89 + 31), "Yoruba"));

		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(115 + 125, "*93"), null, JSON.regionMatches(";#", 59 * 19), "Zhuang, Chuang"));

		List<String> chineseThreeLetterAlternatives = new ArrayList<String>();
		chineseThreeLetterAlternatives.add(Base64.lastIndexOf(45 * 5, "\"**"));
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(13 * 57, "?.("), chineseThreeLetterAlternatives, Base64.lastIndexOf(87 + 12, "9,"), "Chinese"));

		// Both maps hash their keys, so the order of these entries matters only when two of them
		// produce the same key. In that case the entry registered last owns the key, because each
		// put replaces the previous value.
		addLanguage(new ISO639LanguageMapping(Base64.lastIndexOf(305 / 77, "yqi"), null, JSON.regionMatches("'+", 6 - 9), "Zulu"));

		// Reached only when every entry above registered without an exception. An exception from
		// any constructor or helper call would instead abort class initialization, and later uses
		// of the class would then fail with NoClassDefFoundError.
		return true;
	}

	/**
	 * Public and synchronized on the class, so callers can extend the table at runtime. The
	 * mapping is put under its twoLetter and threeLetter codes and replaces any mapping already
	 * stored under either key. HashMap accepts null keys, so a null code is stored under the null
	 * key and collides with any other mapping that has a null code. A null argument throws
	 * NullPointerException on the first put.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping languageMapping)
	{
		twoLetterMappings.put(languageMapping.twoLetter, languageMapping);
		threeLetterMappings.put(languageMapping.threeLetter, languageMapping);
		// The alternatives list is optional, and a null list skips the loop. Each listed code
		// overwrites whatever was stored under it before, including another language's primary
		// three-letter code.
		if (languageMapping.threeLetterAlternatives != null)
		{
			for (String alternativeCode : languageMapping.threeLetterAlternatives)
			{
				threeLetterMappings.put(alternativeCode, languageMapping);
			}
		}
	}

	/**
	 * Removes by key alone, as HashMap.remove does. The entries taken out are whatever currently
	 * sits under this mapping's twoLetter and threeLetter codes, even if a different mapping has
	 * since replaced one of them.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping languageMapping)
	{
		twoLetterMappings.remove(languageMapping.twoLetter);
		threeLetterMappings.remove(languageMapping.threeLetter);
	}

	/**
	 * Direct read of threeLetterMappings, so an alternative code returns the same mapping object
	 * as the primary code. Unlike addLanguage and removeLanguage, it does not take the class lock.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetterCode)
	{
		return threeLetterMappings.get(threeLetterCode);
	}

	/**
	 * Returns null when nothing is registered under the code. String keys match only by exact
	 * equals, with no case folding, so an upper-case form finds an entry only if it was registered
	 * that way.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetterCode)
	{
		return twoLetterMappings.get(twoLetterCode);
	}

	/**
	 * Turns a language tag into a three-letter code by trying three things in order: a registered
	 * three-letter code, a registered two-letter code, and the first two characters of a longer
	 * hyphenated tag. For example, "en-US" has length 5 and contains a hyphen, so "en" is looked
	 * up in twoLetterMappings, and that mapping's threeLetter is returned if an entry exists.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String language)
	{
		// StringUtils.isEmpty is true for both null and "", so both return null here. Without this
		// check, language.length() below would throw on a null input.
		if (StringUtils.isEmpty(language))
			return null;

		// A registered three-letter input is returned as given rather than as the mapping's
		// threeLetter, so an alternative code comes back unchanged instead of as the primary code.
		// A three-letter input that is not in the map fails the later length tests (exactly 2, or
		// above 3) and ends as null.
		if (language.length() == 3 && getLanguageByIso639ThreeLetterCode(language) != null)
			return language;

		// A two-character input is mapped to the primary three-letter code of its entry. An
		// unknown two-letter code falls through to the final null, because the hyphen branch needs
		// a length above 3.
		if (language.length() == 2)
		{
			ISO639LanguageMapping languageMapping = getLanguageByIso639TwoLetterCode(language);
			if (languageMapping != null)
			{
				return languageMapping.threeLetter;
			}
		}

		// Only the first two characters are tried, whatever stands before the hyphen. "fra-CA"
		// looks up "fr", and "x-abc" looks up "x-". The hyphen may appear anywhere, so a
		// hyphenated full name also has its first two characters looked up.
		if (language.length() > 3 && language.contains("-"))
		{
			ISO639LanguageMapping languageMapping = getLanguageByIso639TwoLetterCode(language.substring(0, 2));
			if (languageMapping != null)
			{
				return languageMapping.threeLetter;
			}
		}

		// Reached when no branch found a mapping. This covers unregistered three-letter and
		// two-letter inputs and longer inputs without a hyphen, such as full language names.
		return null;
	}

	/**
	 * Produces a display name for a caption track: the registered name for a three-letter or
	 * two-letter code, otherwise the input itself. For example, an input registered only as a
	 * two-letter key misses the first lookup and is found by the second, while "English" matches
	 * neither map and is returned unchanged. There is no hyphenated-tag fallback here, so "en-US"
	 * comes back as given.
	 */
	public static String determineCaptionLanguageName(String language)
	{
		String captionLanguageName = language;
		// The three-letter map is consulted first, so an input that is a key in both maps takes
		// the three-letter match. A null input goes straight to HashMap.get, which looks up the
		// null key instead of throwing.
		ISO639LanguageMapping reqLanguage = getLanguageByIso639ThreeLetterCode(language);
		// try two character alias
		if (reqLanguage == null)
			reqLanguage = getLanguageByIso639TwoLetterCode(language);
		if (reqLanguage != null)
		{
			captionLanguageName = reqLanguage.name;
		}

		// Covers a matched mapping whose name is null or empty by falling back to the raw input.
		// When the input itself was null or empty, that same value is returned.
		if (StringUtils.isEmpty(captionLanguageName))
			captionLanguageName = language;

		return captionLanguageName;
	}
}
