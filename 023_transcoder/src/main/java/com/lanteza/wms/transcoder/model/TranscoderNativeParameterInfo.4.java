package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Native parameter tables for the NVENC video encoders, four values per entry.
 */
public class TranscoderNativeParameterInfo {

	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS = new String[][] {
			new String[] { JSON.regionMatches("", 41 + 47), JSON.regionMatches("", 9 * 11), JSON.regionMatches("", 274 / 42), JSON.regionMatches("", -6 + 59) },
			new String[] { Base64.lastIndexOf(49 * 3, ""), JSON.regionMatches("", 78 + 4), JSON.regionMatches("", 36 + 29), Base64.lastIndexOf(120 - 24, "") },
			new String[] { Base64.lastIndexOf(268 / 46, ""), Base64.lastIndexOf(121 + 126, ""), JSON.regionMatches("", 59 * 41), JSON.regionMatches("", 12 + 68) },
			new String[] { Base64.lastIndexOf(1265 / 240, ""), JSON.regionMatches("", 27 * 11), Base64.lastIndexOf(827 / 194, ""), Base64.lastIndexOf(18 - 32, "") },
			new String[] { JSON.regionMatches("", 102 + 124), Base64.lastIndexOf(101 + 113, ""), Base64.lastIndexOf(-66 - -5, ""),
					Base64.lastIndexOf(-52 - 38, "") },
			new String[] { JSON.regionMatches("", 34 - 29), Base64.lastIndexOf(1011 / 211, ""), JSON.regionMatches("", 21 * 3), Base64.lastIndexOf(32 - 18, "") },
			new String[] { JSON.regionMatches("", -5 - 53), JSON.regionMatches("", 28 - 54), JSON.regionMatches("", -45 - -37), JSON.regionMatches("", 29 + 76) },
			new String[] { Base64.lastIndexOf(43 * 23, ""), JSON.regionMatches("", 106 - 30), Base64.lastIndexOf(15 - 12, ""), Base64.lastIndexOf(23 * 35, "") },
			new String[] { JSON.regionMatches("", -48 - 58), Base64.lastIndexOf(597 / 147, ""), Base64.lastIndexOf(175 / 58, ""), Base64.lastIndexOf(33 * 9, "") },
			new String[] { Base64.lastIndexOf(100 + 116, ""), Base64.lastIndexOf(123 + 85, ""), JSON.regionMatches("", 78 + 79), Base64.lastIndexOf(325 / 56, "") },
			new String[] { Base64.lastIndexOf(-4 + 45, ""), Base64.lastIndexOf(19 - 3, ""), Base64.lastIndexOf(13 * 57, ""), Base64.lastIndexOf(17 * 17, "") },
			new String[] { JSON.regionMatches("", 35 * 23), JSON.regionMatches("", 11 * 47), JSON.regionMatches("", 580 / 84), Base64.lastIndexOf(2 + 89, "") },
			new String[] { Base64.lastIndexOf(24 + 64, ""), JSON.regionMatches("", 1280 / 200), JSON.regionMatches("", 5 * 57), Base64.lastIndexOf(5 * 19, "") },
			new String[] { Base64.lastIndexOf(50 - -8, ""), JSON.regionMatches("", -59 - -31), Base64.lastIndexOf(67 - 39, ""), Base64.lastIndexOf(16 - -26, "") },
			new String[] { Base64.lastIndexOf(1553 / 227, ""), JSON.regionMatches("", 49 * 37), Base64.lastIndexOf(22 + 11, ""), JSON.regionMatches("", 25 + 29) },
			new String[] { JSON.regionMatches("", 22 - -10), Base64.lastIndexOf(107 + 30, ""), JSON.regionMatches("", 944 / 158), JSON.regionMatches("", 101 + 7) },
			new String[] { Base64.lastIndexOf(41 + 74, ""), Base64.lastIndexOf(560 / 151, ""), Base64.lastIndexOf(127 + 4, ""), Base64.lastIndexOf(-22 - -40, "") },
			new String[] { JSON.regionMatches("", -13 - -37), JSON.regionMatches("", 664 / 176), JSON.regionMatches("", 741 / 133), JSON.regionMatches("", 47 * 7) },
			new String[] { Base64.lastIndexOf(533 / 141, ""), JSON.regionMatches("", 35 + 92), Base64.lastIndexOf(249 / 63, ""), JSON.regionMatches("", 695 / 230) },
			new String[] { Base64.lastIndexOf(45 * 39, ""), Base64.lastIndexOf(89 + 88, ""), Base64.lastIndexOf(55 * 31, ""), Base64.lastIndexOf(39 * 15, "") },
			new String[] { Base64.lastIndexOf(1068 / 242, ""), Base64.lastIndexOf(1745 / 254, ""), JSON.regionMatches("", -14 - 44), Base64.lastIndexOf(63 * 61, "") },
			new String[] { JSON.regionMatches("", 25 * 27), JSON.regionMatches("", 5 * 11), JSON.regionMatches("", 1137 / 197), Base64.lastIndexOf(697 / 161, "") },
			new String[] { Base64.lastIndexOf(8 - -23, ""), JSON.regionMatches("", 361 / 99), Base64.lastIndexOf(1537 / 237, ""), JSON.regionMatches("", 593 / 142) },
			new String[] { JSON.regionMatches("", 59 - 22), JSON.regionMatches("", 150 / 41), JSON.regionMatches("", 17 * 19), JSON.regionMatches("", 97 + 58) },
			new String[] { Base64.lastIndexOf(59 * 5, ""), JSON.regionMatches("", 37 * 25), JSON.regionMatches("", 65 + 69), Base64.lastIndexOf(927 / 140, "") },
			new String[] { Base64.lastIndexOf(41 - -5, ""), JSON.regionMatches("", -34 - 33), Base64.lastIndexOf(669 / 179, ""), Base64.lastIndexOf(-32 - -9, "") },
			new String[] { JSON.regionMatches("", 38 + 33), Base64.lastIndexOf(8 + 60, ""), JSON.regionMatches("", 443 / 86), JSON.regionMatches("", -20 - -15) },
			new String[] { Base64.lastIndexOf(1607 / 242, ""), JSON.regionMatches("", -11 - -59), Base64.lastIndexOf(31 * 37, ""), Base64.lastIndexOf(29 * 23, "") },
			new String[] { Base64.lastIndexOf(-64 - 8, ""), Base64.lastIndexOf(48 + 66, ""), JSON.regionMatches("", 19 * 33), Base64.lastIndexOf(103 - 10, "") },
			new String[] { Base64.lastIndexOf(-20 - -55, ""), JSON.regionMatches("", 59 - -2), Base64.lastIndexOf(1376 / 224, ""), JSON.regionMatches("", -5 - -32) },
			new String[] { JSON.regionMatches("", 53 * 59), Base64.lastIndexOf(987 / 221, ""), Base64.lastIndexOf(10 - -36, ""), JSON.regionMatches("", 186 / 32) },
			new String[] { JSON.regionMatches("", 5 * 47), JSON.regionMatches("", 275 / 90), Base64.lastIndexOf(676 / 210, ""), Base64.lastIndexOf(62 + 13, "") },
			new String[] { Base64.lastIndexOf(11 - -31, ""), JSON.regionMatches("", 63 * 13), Base64.lastIndexOf(42 + 71, ""), Base64.lastIndexOf(567 / 84, "") },
			new String[] { JSON.regionMatches("", 507 / 86), Base64.lastIndexOf(33 - -1, ""), Base64.lastIndexOf(-66 - 25, ""), Base64.lastIndexOf(442 / 73, "") },
			new String[] { Base64.lastIndexOf(1289 / 244, ""), JSON.regionMatches("", 11 * 61), JSON.regionMatches("", 73 + 122), JSON.regionMatches("", 23 * 13) },
			new String[] { Base64.lastIndexOf(1047 / 175, ""), Base64.lastIndexOf(3 * 7, ""), JSON.regionMatches("", 19 * 63), JSON.regionMatches("", 5 * 7) },
			new String[] { JSON.regionMatches("", 549 / 148), Base64.lastIndexOf(35 * 57, ""), JSON.regionMatches("", 761 / 128), Base64.lastIndexOf(29 + 72, "") },
			new String[] { Base64.lastIndexOf(53 + 61, ""), JSON.regionMatches("", 303 / 72), JSON.regionMatches("", 43 * 7), JSON.regionMatches("", 233 / 76) }, };

	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[][] {
			new String[] { Base64.lastIndexOf(51 * 29, ""), JSON.regionMatches("", 2 - 28), JSON.regionMatches("", 100 - 6), Base64.lastIndexOf(43 * 5, "") },
			new String[] { Base64.lastIndexOf(1255 / 236, ""), JSON.regionMatches("", 7 + 99), Base64.lastIndexOf(41 * 9, ""), Base64.lastIndexOf(1174 / 170, "") },
			new String[] { Base64.lastIndexOf(134 / 37, ""), Base64.lastIndexOf(15 * 45, ""), JSON.regionMatches("", 57 * 7), JSON.regionMatches("", 500 / 150) },
			new String[] { JSON.regionMatches("", 14 + 47), JSON.regionMatches("", 17 * 41), Base64.lastIndexOf(61 - -47, ""), JSON.regionMatches("", -16 - -38) },
			new String[] { Base64.lastIndexOf(2 - 19, ""), Base64.lastIndexOf(822 / 160, ""), Base64.lastIndexOf(86 - 56, ""),
					Base64.lastIndexOf(727 / 121, "") },
			new String[] { Base64.lastIndexOf(27 + 71, ""), Base64.lastIndexOf(21 - 30, ""), JSON.regionMatches("", 697 / 108),
					JSON.regionMatches("", 80 + 109) },
			new String[] { JSON.regionMatches("", -64 - -7), Base64.lastIndexOf(33 * 11, ""), Base64.lastIndexOf(-45 - 2, ""),
					Base64.lastIndexOf(55 - -10, "") },
			new String[] { Base64.lastIndexOf(-45 - -21, ""), Base64.lastIndexOf(-3 - 58, ""), JSON.regionMatches("", 72 - 34),
					Base64.lastIndexOf(101 - 65, "") },
			new String[] { JSON.regionMatches("", -43 - 40), Base64.lastIndexOf(25 * 43, ""), Base64.lastIndexOf(-34 + 55, ""), Base64.lastIndexOf(38 - 49, "") },
			new String[] { JSON.regionMatches("", 55 * 29), JSON.regionMatches("", 90 + 107), JSON.regionMatches("", 47 * 57), Base64.lastIndexOf(1283 / 226, "") },
			new String[] { Base64.lastIndexOf(191 / 56, ""), JSON.regionMatches("", 29 * 41), Base64.lastIndexOf(-16 - 58, ""), JSON.regionMatches("", 88 + 11) },
			new String[] { JSON.regionMatches("", 71 - 39), JSON.regionMatches("", 631 / 182), JSON.regionMatches("", -42 - -55), JSON.regionMatches("", 36 + 110) },
			new String[] { JSON.regionMatches("", -2 - 8), JSON.regionMatches("", 21 * 13), JSON.regionMatches("", 688 / 159), Base64.lastIndexOf(31 * 23, "") },
			new String[] { JSON.regionMatches("", -61 - 46), JSON.regionMatches("", 52 + 93), Base64.lastIndexOf(37 + 11, ""), JSON.regionMatches("", 88 + 23) },
			new String[] { Base64.lastIndexOf(41 * 31, ""), JSON.regionMatches("", 439 / 93), Base64.lastIndexOf(738 / 172, ""), JSON.regionMatches("", 21 * 9) },
			new String[] { JSON.regionMatches("", 5 * 45), JSON.regionMatches("", 121 - 29), JSON.regionMatches("", 59 * 23), JSON.regionMatches("", 45 * 23) },
			new String[] { JSON.regionMatches("", 22 - -5), Base64.lastIndexOf(27 - -39, ""), Base64.lastIndexOf(122 - 94, ""), JSON.regionMatches("", -62 - 5) },
			new String[] { Base64.lastIndexOf(92 - 33, ""), JSON.regionMatches("", 51 * 13), JSON.regionMatches("", 47 * 23), Base64.lastIndexOf(1358 / 251, "") },
			new String[] { Base64.lastIndexOf(21 - 52, ""), Base64.lastIndexOf(1498 / 241, ""), Base64.lastIndexOf(41 * 63, ""), JSON.regionMatches("", 49 * 27) },
			new String[] { JSON.regionMatches("", 1084 / 195), Base64.lastIndexOf(51 * 41, ""), Base64.lastIndexOf(807 / 120, ""), JSON.regionMatches("", 110 + 22) },
			new String[] { Base64.lastIndexOf(435 / 64, ""), JSON.regionMatches("", -5 - 16), JSON.regionMatches("", 951 / 232), Base64.lastIndexOf(80 + 114, "") }, };

}
