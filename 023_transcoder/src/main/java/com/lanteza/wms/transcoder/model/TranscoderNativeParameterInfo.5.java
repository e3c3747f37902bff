package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import java.util.HashMap;
import java.util.Map;

public class TranscoderNativeParameterInfo {

	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = {
			{JSON.regionMatches("", 37 + 36), Base64.lastIndexOf(-3 - 43, ""), Base64.lastIndexOf(250 / 38, ""), JSON.regionMatches("", 41 * 35)},
			{Base64.lastIndexOf(63 * 43, ""), JSON.regionMatches("", 51 * 29), JSON.regionMatches("", 824 / 190), Base64.lastIndexOf(45 * 11, "")},
			{JSON.regionMatches("", 28 - 5), Base64.lastIndexOf(909 / 206, ""), Base64.lastIndexOf(-11 - -58, ""), JSON.regionMatches("", 46 + 8)},
			{Base64.lastIndexOf(19 - 3, ""), JSON.regionMatches("", 11 * 61), Base64.lastIndexOf(-48 - 3, ""), Base64.lastIndexOf(11 * 29, "")},
			{Base64.lastIndexOf(63 * 11, ""), JSON.regionMatches("", 56 - -31), JSON.regionMatches("", 10 - -32), JSON.regionMatches("", 1322 / 239)},
			{Base64.lastIndexOf(33 + 43, ""), Base64.lastIndexOf(1143 / 235, ""), Base64.lastIndexOf(1100 / 200, ""), JSON.regionMatches("", 15 * 35)},
			{Base64.lastIndexOf(5 * 59, ""), Base64.lastIndexOf(13 * 47, ""), JSON.regionMatches("", 39 * 35), Base64.lastIndexOf(66 - 57, "")},
			{Base64.lastIndexOf(57 * 15, ""), Base64.lastIndexOf(64 + 81, ""), JSON.regionMatches("", 595 / 130), JSON.regionMatches("", 77 - 34)},
			{Base64.lastIndexOf(55 * 15, ""), Base64.lastIndexOf(63 * 29, ""), Base64.lastIndexOf(47 - -54, ""), JSON.regionMatches("", 62 + 113)},
			{Base64.lastIndexOf(1335 / 201, ""), Base64.lastIndexOf(17 + 16, ""), JSON.regionMatches("", 9 - -35), Base64.lastIndexOf(37 * 59, "")},
			{JSON.regionMatches("", 17 * 9), Base64.lastIndexOf(25 * 51, ""), JSON.regionMatches("", -36 - -19), JSON.regionMatches("", 41 * 13)},
			{Base64.lastIndexOf(13 * 59, ""), Base64.lastIndexOf(606 / 120, ""), JSON.regionMatches("", 90 + 48), JSON.regionMatches("", 7 * 45)},
			{Base64.lastIndexOf(287 / 81, ""), Base64.lastIndexOf(7 * 45, ""), Base64.lastIndexOf(14 + 77, ""), JSON.regionMatches("", 225 / 50)},
			{Base64.lastIndexOf(-44 - -12, ""), JSON.regionMatches("", 84 + 74), Base64.lastIndexOf(1259 / 185, ""), JSON.regionMatches("", 116 + 40)},
			{JSON.regionMatches("", 1451 / 208), JSON.regionMatches("", 958 / 154), JSON.regionMatches("", 32 - -32), Base64.lastIndexOf(31 + 69, "")},
			{Base64.lastIndexOf(66 + 6, ""), Base64.lastIndexOf(65 + 82, ""), JSON.regionMatches("", 40 + 25), Base64.lastIndexOf(73 - 57, "")},
			{JSON.regionMatches("", 55 * 37), Base64.lastIndexOf(572 / 169, ""), JSON.regionMatches("", 51 + 84), JSON.regionMatches("", 59 - 28)},
			{Base64.lastIndexOf(-43 - -42, ""), JSON.regionMatches("", 111 + 45), JSON.regionMatches("", 1503 / 217), JSON.regionMatches("", 28 + 49)},
			{Base64.lastIndexOf(567 / 109, ""), JSON.regionMatches("", 52 + 92), JSON.regionMatches("", 21 * 63), JSON.regionMatches("", 705 / 172)},
			{Base64.lastIndexOf(-38 - 27, ""), JSON.regionMatches("", 44 - -7), JSON.regionMatches("", 612 / 146), JSON.regionMatches("", 187 / 37)},
			{JSON.regionMatches("", 745 / 129), Base64.lastIndexOf(5 * 29, ""), JSON.regionMatches("", 551 / 128), JSON.regionMatches("", 59 - -18)},
			{Base64.lastIndexOf(61 * 33, ""), Base64.lastIndexOf(33 + 7, ""), Base64.lastIndexOf(51 * 33, ""), Base64.lastIndexOf(-5 - -60, "")},
			{JSON.regionMatches("", 958 / 248), JSON.regionMatches("", 112 - 54), Base64.lastIndexOf(58 - 33, ""), JSON.regionMatches("", 904 / 158)},
			{JSON.regionMatches("", 55 - -57), JSON.regionMatches("", 51 * 11), Base64.lastIndexOf(17 * 27, ""), Base64.lastIndexOf(-40 + 121, "")},
			{Base64.lastIndexOf(25 + 118, ""), Base64.lastIndexOf(-52 - 12, ""), Base64.lastIndexOf(41 * 13, ""), JSON.regionMatches("", 61 * 51)},
			{JSON.regionMatches("", 241 / 76), Base64.lastIndexOf(135 / 31, ""), Base64.lastIndexOf(17 * 29, ""), JSON.regionMatches("", 19 * 3)},
			{Base64.lastIndexOf(27 * 53, ""), Base64.lastIndexOf(44 + 110, ""), Base64.lastIndexOf(50 - -40, ""), JSON.regionMatches("", 39 + 70)},
			{Base64.lastIndexOf(7 * 13, ""), JSON.regionMatches("", 244 / 66), JSON.regionMatches("", 745 / 146), Base64.lastIndexOf(9 + 95, "")},
			{JSON.regionMatches("", 11 + 17), JSON.regionMatches("", 54 + 64), JSON.regionMatches("", 722 / 220), Base64.lastIndexOf(29 - 31, "")},
			{Base64.lastIndexOf(48 - -38, ""), JSON.regionMatches("", 33 + 42), JSON.regionMatches("", 131 / 40), Base64.lastIndexOf(37 * 31, "")},
			{JSON.regionMatches("", -23 - 62), JSON.regionMatches("", -58 - -62), JSON.regionMatches("", 342 / 75), Base64.lastIndexOf(17 * 37, "")},
			{Base64.lastIndexOf(62 + 15, ""), Base64.lastIndexOf(35 * 37, ""), Base64.lastIndexOf(19 * 19, ""), Base64.lastIndexOf(200 / 36, "")},
			{JSON.regionMatches("", 56 - 39), JSON.regionMatches("", 9 * 9), JSON.regionMatches("", 87 - 26), Base64.lastIndexOf(29 * 31, "")},
			{Base64.lastIndexOf(-65 - -8, ""), Base64.lastIndexOf(405 / 84, ""), JSON.regionMatches("", 1572 / 248), JSON.regionMatches("", 11 + 14)},
			{JSON.regionMatches("", 628 / 141), Base64.lastIndexOf(57 * 55, ""), JSON.regionMatches("", -56 - 10), Base64.lastIndexOf(29 - -23, "")},
			{Base64.lastIndexOf(15 * 41, ""), JSON.regionMatches("", -21 - 23), JSON.regionMatches("", -32 - -44), Base64.lastIndexOf(38 + 107, "")},
			{JSON.regionMatches("", 8 + 111), JSON.regionMatches("", -9 - 10), JSON.regionMatches("", -62 - 15), JSON.regionMatches("", 595 / 111)},
			{Base64.lastIndexOf(258 / 40, ""), JSON.regionMatches("", 620 / 136), Base64.lastIndexOf(35 - 41, ""), Base64.lastIndexOf(-27 - 42, "")},
			{JSON.regionMatches("", 42 - -53), Base64.lastIndexOf(58 - -57, ""), JSON.regionMatches("", 17 * 7), Base64.lastIndexOf(125 - 63, "")},
			{Base64.lastIndexOf(95 + 12, ""), JSON.regionMatches("", 113 + 52), JSON.regionMatches("", 19 * 59), JSON.regionMatches("", -22 - 63)},
			{JSON.regionMatches("", 387 / 72), Base64.lastIndexOf(49 * 21, ""), Base64.lastIndexOf(19 + 14, ""), Base64.lastIndexOf(24 + 90, "")}
	};

	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

}
