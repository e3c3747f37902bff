/*
 * Builds lookup maps at class load that tie native encoder and decoder parameter names to
 * TranscoderNativeParameterHolder descriptors, and checks caller-supplied name/value maps against
 * them. The static block turns each four-column table into one holder per row, keyed by the row's
 * lower-cased variable name. It puts those holders into a per-library inner map and gives each one
 * a setting index taken from that library's base. Lookup methods pick an inner map from a codec id
 * and implementation index, or from a prefix written into the parameter name, and try the two in
 * that order. The resolve methods walk a parameter map, convert each known entry through its
 * holder, and collect the results. They log and skip unknown names. All shared state is in four
 * public static maps, and the static block fills them during class initialization.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members: the row tables, the four outer maps built from them, and static
 * methods that read those maps. No instance state is kept, so every caller shares the same maps.
 */
public class TranscoderNativeParameterInfo {

	
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";

	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_VAAPI = "";

	public static final String PARAM_PREFIX_IIPH263 = "";
	
	public static final String PARAM_PREFIX_NVENC = "";
	
	public static final String PARAM_PREFIX_X264 = "";
		
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "";
	
	/**
	 * Case 8 of the static loop reads this table into videoParamIndexMapMC_H265 with base 90000,
	 * so row i gets setting index 90000 + i. Every cell is a string computed by a static call when
	 * the class loads. Each row needs all four columns, because the loop reads indexes 0 to 3 of
	 * every row and a shorter row would throw ArrayIndexOutOfBoundsException during
	 * initialization.
	 */
	public static final String[][] MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS = new String[][] { 
			{ Base64.lastIndexOf(49 * 47, ""), JSON.regionMatches("", 31 * 59), JSON.regionMatches("", 11 + 27), Base64.lastIndexOf(86 + 102, "") },
			{ JSON.regionMatches("", 390 / 67), Base64.lastIndexOf(38 - 21, ""), JSON.regionMatches("", 59 - -59), Base64.lastIndexOf(61 * 53, "") },
			{ JSON.regionMatches("", 51 * 7), JSON.regionMatches("", 78 + 28), JSON.regionMatches("", -16 - -5), Base64.lastIndexOf(1367 / 245, "") },
			{ JSON.regionMatches("", 104 - 71), Base64.lastIndexOf(7 * 53, ""), Base64.lastIndexOf(30 + 71, ""), Base64.lastIndexOf(58 + 102, "") },
			{ Base64.lastIndexOf(5 + 26, ""), Base64.lastIndexOf(48 - -59, ""), JSON.regionMatches("", 41 * 41), Base64.lastIndexOf(27 * 19, "") },
			{ Base64.lastIndexOf(45 - -47, ""), JSON.regionMatches("", 7 * 33), Base64.lastIndexOf(11 * 51, ""), Base64.lastIndexOf(495 / 75, "") },
			{ Base64.lastIndexOf(58 - 3, ""), Base64.lastIndexOf(30 - -13, ""), JSON.regionMatches("", 37 * 9), Base64.lastIndexOf(9 + 120, "") },
			{ JSON.regionMatches("", 7 * 13), Base64.lastIndexOf(8 + 117, ""), JSON.regionMatches("", 5 * 23), JSON.regionMatches("", -24 - -23) },
			{ JSON.regionMatches("", 770 / 130), JSON.regionMatches("", -58 - 5), JSON.regionMatches("", 526 / 91), Base64.lastIndexOf(105 + 108, "") },
			{ JSON.regionMatches("", 855 / 204), JSON.regionMatches("", 21 * 59), Base64.lastIndexOf(107 + 10, ""), JSON.regionMatches("", 1222 / 200) },
			{ Base64.lastIndexOf(516 / 100, ""), Base64.lastIndexOf(24 - -25, ""), Base64.lastIndexOf(69 + 126, ""), JSON.regionMatches("", 31 * 31) },
			{ JSON.regionMatches("", -49 - 56), Base64.lastIndexOf(61 * 31, ""), Base64.lastIndexOf(29 * 59, ""), JSON.regionMatches("", 1356 / 212) },
			{ JSON.regionMatches("", 42 + 52), JSON.regionMatches("", 80 + 35), JSON.regionMatches("", -3 - -46), JSON.regionMatches("", 39 * 43) },
			{ Base64.lastIndexOf(53 * 23, ""), JSON.regionMatches("", -57 - -1), Base64.lastIndexOf(-6 - -35, ""), Base64.lastIndexOf(-16 - 44, "") },
			{ JSON.regionMatches("", 805 / 159), Base64.lastIndexOf(884 / 199, ""), JSON.regionMatches("", -11 - 1), Base64.lastIndexOf(103 + 113, "") },
			{ Base64.lastIndexOf(35 + 68, ""), Base64.lastIndexOf(8 + 126, ""), Base64.lastIndexOf(-35 - 38, ""), JSON.regionMatches("", 89 - 81) },
			{ JSON.regionMatches("", 63 * 37), JSON.regionMatches("", 223 / 33), Base64.lastIndexOf(-11 - 56, ""), JSON.regionMatches("", 25 + 80) },
			{ Base64.lastIndexOf(1244 / 223, ""), JSON.regionMatches("", 3 * 23), Base64.lastIndexOf(13 * 17, ""), Base64.lastIndexOf(7 * 47, "") },
			{ Base64.lastIndexOf(-47 - -38, ""), JSON.regionMatches("", 917 / 197), Base64.lastIndexOf(943 / 217, ""), Base64.lastIndexOf(47 * 5, "") },
			{ JSON.regionMatches("", 49 * 25), Base64.lastIndexOf(818 / 197, ""), Base64.lastIndexOf(21 + 111, ""), Base64.lastIndexOf(882 / 136, "") },
			{ JSON.regionMatches("", 41 + 41), Base64.lastIndexOf(1427 / 234, ""), Base64.lastIndexOf(54 - -12, ""), Base64.lastIndexOf(21 * 5, "") },
			{ JSON.regionMatches("", 23 + 22), JSON.regionMatches("", 843 / 141), Base64.lastIndexOf(17 * 9, ""), Base64.lastIndexOf(1250 / 237, "") },
			{ Base64.lastIndexOf(33 * 63, ""), JSON.regionMatches("", 39 * 33), Base64.lastIndexOf(14 - -2, ""), JSON.regionMatches("", 111 + 35) },
			{ Base64.lastIndexOf(17 - -24, ""), Base64.lastIndexOf(168 / 40, ""), JSON.regionMatches("", 63 * 59), Base64.lastIndexOf(35 * 21, "") },
			{ Base64.lastIndexOf(21 - 63, ""), JSON.regionMatches("", 76 + 111), JSON.regionMatches("", 23 * 37), JSON.regionMatches("", 53 + 104) },
			{ Base64.lastIndexOf(83 - 80, ""), JSON.regionMatches("", -55 - -4), JSON.regionMatches("", 909 / 238), JSON.regionMatches("", -61 - -37) },
			{ JSON.regionMatches("", 82 + 48), Base64.lastIndexOf(125 + 31, ""), JSON.regionMatches("", 39 * 63), JSON.regionMatches("", 47 * 33) },
			{ JSON.regionMatches("", 267 / 77), JSON.regionMatches("", 11 * 63), Base64.lastIndexOf(81 + 68, ""), JSON.regionMatches("", 17 * 33) },
			{ Base64.lastIndexOf(57 * 55, ""), Base64.lastIndexOf(18 - -19, ""), Base64.lastIndexOf(53 * 49, ""), Base64.lastIndexOf(88 + 92, "") },
			{ JSON.regionMatches("", 22 + 6), JSON.regionMatches("", 41 * 3), Base64.lastIndexOf(7 * 35, ""), JSON.regionMatches("", 643 / 139) },
			{ JSON.regionMatches("", 12 + 72), Base64.lastIndexOf(-52 - 23, ""), JSON.regionMatches("", 1 - -51), JSON.regionMatches("", 51 + 51) },
			{ Base64.lastIndexOf(825 / 170, ""), Base64.lastIndexOf(63 * 43, ""), JSON.regionMatches("", 19 + 87), Base64.lastIndexOf(292 / 90, "") },
			{ JSON.regionMatches("", 31 - 40), JSON.regionMatches("", 688 / 137), Base64.lastIndexOf(28 + 94, ""), Base64.lastIndexOf(-35 - -44, "") },
			{ Base64.lastIndexOf(32 - -54, ""), Base64.lastIndexOf(-53 - 56, ""), Base64.lastIndexOf(1648 / 250, ""), Base64.lastIndexOf(807 / 142, "") },
			{ Base64.lastIndexOf(47 + 25, ""), Base64.lastIndexOf(59 * 59, ""), Base64.lastIndexOf(230 / 39, ""), Base64.lastIndexOf(50 + 107, "") },
			{ JSON.regionMatches("", 6 + 53), JSON.regionMatches("", 461 / 77), Base64.lastIndexOf(25 * 25, ""), Base64.lastIndexOf(25 * 29, "") },
			{ JSON.regionMatches("", 35 * 31), Base64.lastIndexOf(-12 - -50, ""), Base64.lastIndexOf(39 + 108, ""), Base64.lastIndexOf(29 * 21, "") },
			{ JSON.regionMatches("", 63 + 45), JSON.regionMatches("", 42 + 20), Base64.lastIndexOf(801 / 179, ""), Base64.lastIndexOf(41 * 45, "") },
			{ Base64.lastIndexOf(29 - -26, ""), Base64.lastIndexOf(-10 - -44, ""), Base64.lastIndexOf(-11 - 20, ""), Base64.lastIndexOf(19 * 57, "") },
			{ JSON.regionMatches("", 25 * 47), Base64.lastIndexOf(7 * 31, ""), Base64.lastIndexOf(700 / 213, ""), Base64.lastIndexOf(31 - -28, "") },
			{ Base64.lastIndexOf(-1 - -20, ""), JSON.regionMatches("", 37 - -19), JSON.regionMatches("", 126 - 30), JSON.regionMatches("", 29 * 41) },
			{ JSON.regionMatches("", 49 * 39), JSON.regionMatches("", 55 * 37), Base64.lastIndexOf(489 / 82, ""), Base64.lastIndexOf(43 * 15, "") },
			{ JSON.regionMatches("", -34 - 25), Base64.lastIndexOf(170 / 35, ""), JSON.regionMatches("", 63 + 105), Base64.lastIndexOf(-42 - -8, "") },
			{ JSON.regionMatches("", 31 + 47), Base64.lastIndexOf(11 * 43, ""), JSON.regionMatches("", 61 * 19), Base64.lastIndexOf(38 - 49, "") },
			{ JSON.regionMatches("", 862 / 127), JSON.regionMatches("", 76 - 73), JSON.regionMatches("", 463 / 127), JSON.regionMatches("", 115 - 114) },
			{ Base64.lastIndexOf(50 + 69, ""), Base64.lastIndexOf(61 * 51, ""), Base64.lastIndexOf(50 + 57, ""), Base64.lastIndexOf(1476 / 227, "") },
			{ Base64.lastIndexOf(605 / 94, ""), Base64.lastIndexOf(260 / 69, ""), Base64.lastIndexOf(23 * 13, ""), Base64.lastIndexOf(2 + 83, "") },
			{ Base64.lastIndexOf(1165 / 217, ""), Base64.lastIndexOf(11 + 69, ""), JSON.regionMatches("", -3 - 63), Base64.lastIndexOf(55 - 38, "") },
			{ Base64.lastIndexOf(19 * 19, ""), JSON.regionMatches("", 700 / 171), JSON.regionMatches("", 11 - -22), Base64.lastIndexOf(34 + 77, "") },
			{ Base64.lastIndexOf(96 + 28, ""), JSON.regionMatches("", 521 / 134), Base64.lastIndexOf(1166 / 247, ""), JSON.regionMatches("", 82 + 18) },
			{ Base64.lastIndexOf(1089 / 243, ""), Base64.lastIndexOf(29 * 51, ""), JSON.regionMatches("", 34 - 37), Base64.lastIndexOf(11 + 72, "") },
			{ Base64.lastIndexOf(-92 + 112, ""), JSON.regionMatches("", -15 - -22), JSON.regionMatches("", 400 / 60), Base64.lastIndexOf(19 * 29, "") },
			{ JSON.regionMatches("", 3 * 45), Base64.lastIndexOf(58 + 108, ""), Base64.lastIndexOf(120 + 26, ""), JSON.regionMatches("", 906 / 235) },
			{ Base64.lastIndexOf(-7 - -5, ""), Base64.lastIndexOf(24 + 47, ""), Base64.lastIndexOf(-40 - 21, ""), Base64.lastIndexOf(277 / 67, "") },
			{ JSON.regionMatches("", 5 + 5), JSON.regionMatches("", 105 + 51), Base64.lastIndexOf(41 * 59, ""), JSON.regionMatches("", 19 * 53) },
			{ JSON.regionMatches("", 535 / 92), Base64.lastIndexOf(14 + 67, ""), Base64.lastIndexOf(56 - 45, ""), Base64.lastIndexOf(27 * 49, "") },
			{ JSON.regionMatches("", 59 * 49), JSON.regionMatches("", 22 + 24), Base64.lastIndexOf(5 * 5, ""), Base64.lastIndexOf(1011 / 193, "") },
			{ JSON.regionMatches("", 900 / 242), JSON.regionMatches("", 541 / 166), Base64.lastIndexOf(51 * 11, ""), Base64.lastIndexOf(25 * 39, "") },
			{ Base64.lastIndexOf(184 / 51, ""), Base64.lastIndexOf(9 * 7, ""), JSON.regionMatches("", -1 - 51), JSON.regionMatches("", 5 * 13) },
			{ JSON.regionMatches("", 677 / 99), JSON.regionMatches("", 53 - 17), JSON.regionMatches("", 1003 / 213), Base64.lastIndexOf(23 * 41, "") },
			{ Base64.lastIndexOf(35 * 15, ""), Base64.lastIndexOf(-61 - 19, ""), JSON.regionMatches("", -41 - -24), Base64.lastIndexOf(39 * 17, "") },
			{ JSON.regionMatches("", 334 / 92), JSON.regionMatches("", 1259 / 202), JSON.regionMatches("", 17 * 21), Base64.lastIndexOf(3 + 74, "") },
			{ JSON.regionMatches("", 25 * 49), JSON.regionMatches("", 370 / 98), JSON.regionMatches("", 547 / 179), JSON.regionMatches("", 15 - -12) },
			{ Base64.lastIndexOf(105 - 63, ""), JSON.regionMatches("", 23 - 40), Base64.lastIndexOf(25 * 25, ""), JSON.regionMatches("", 698 / 203) },
			{ Base64.lastIndexOf(4 + 59, ""), Base64.lastIndexOf(440 / 103, ""), JSON.regionMatches("", 13 * 57), Base64.lastIndexOf(11 * 31, "") },
			{ JSON.regionMatches("", 59 * 17), JSON.regionMatches("", 21 * 25), JSON.regionMatches("", 861 / 227), JSON.regionMatches("", 13 + 47) },
			{ Base64.lastIndexOf(23 * 3, ""), JSON.regionMatches("", 500 / 92), Base64.lastIndexOf(-1 - -21, ""), Base64.lastIndexOf(-66 - -39, "") },
			{ Base64.lastIndexOf(-12 - -60, ""), JSON.regionMatches("", 56 - -27), JSON.regionMatches("", 1027 / 156), Base64.lastIndexOf(45 + 91, "") },
			{ JSON.regionMatches("", 91 - 26), Base64.lastIndexOf(-37 - -33, ""), JSON.regionMatches("", 88 - 5), JSON.regionMatches("", 53 * 59) },
			{ Base64.lastIndexOf(-1 - -54, ""), Base64.lastIndexOf(1102 / 208, ""), Base64.lastIndexOf(-17 - -38, ""), JSON.regionMatches("", 336 / 82) },
			{ Base64.lastIndexOf(59 * 23, ""), Base64.lastIndexOf(57 * 59, ""), Base64.lastIndexOf(44 - -48, ""), Base64.lastIndexOf(59 - 19, "") },
			{ JSON.regionMatches("", 23 + 66), Base64.lastIndexOf(86 + 33, ""), Base64.lastIndexOf(-29 - -6, ""), JSON.regionMatches("", 1068 / 254) },
			{ Base64.lastIndexOf(63 - -9, ""), Base64.lastIndexOf(-23 - 46, ""), JSON.regionMatches("", 2 - -43), JSON.regionMatches("", 17 * 43) },
			{ Base64.lastIndexOf(-58 - 37, ""), JSON.regionMatches("", 586 / 117), JSON.regionMatches("", 21 + 74), JSON.regionMatches("", 27 * 11) },
			{ Base64.lastIndexOf(7 * 19, ""), Base64.lastIndexOf(41 * 21, ""), JSON.regionMatches("", 235 / 61), Base64.lastIndexOf(-44 - -48, "") },
			{ JSON.regionMatches("", 54 + 45), JSON.regionMatches("", 39 * 13), JSON.regionMatches("", 20 - 27), Base64.lastIndexOf(34 - -26, "") },
			{ Base64.lastIndexOf(17 * 41, ""), Base64.lastIndexOf(-19 - 33, ""), Base64.lastIndexOf(3 * 51, ""), JSON.regionMatches("", 105 + 79) },
			{ JSON.regionMatches("", -46 - 24), Base64.lastIndexOf(422 / 76, ""), JSON.regionMatches("", 45 * 33), JSON.regionMatches("", 47 * 35) },
			{ Base64.lastIndexOf(93 + 38, ""), Base64.lastIndexOf(-34 - -4, ""), JSON.regionMatches("", 1281 / 232), Base64.lastIndexOf(19 * 27, "") },
			{ Base64.lastIndexOf(99 + 41, ""), JSON.regionMatches("", 27 * 63), JSON.regionMatches("", 32 - 9), JSON.regionMatches("", 106 - 63) },
			{ JSON.regionMatches("", -57 - -36), JSON.regionMatches("", 25 * 33), Base64.lastIndexOf(472 / 69, ""), Base64.lastIndexOf(53 * 47, "") },
			{ Base64.lastIndexOf(43 * 63, ""), JSON.regionMatches("", 43 - -24), JSON.regionMatches("", 794 / 198), Base64.lastIndexOf(19 * 9, "") },
			{ JSON.regionMatches("", 397 / 118), Base64.lastIndexOf(99 + 43, ""), Base64.lastIndexOf(55 + 122, ""), Base64.lastIndexOf(33 + 5, "") },
			{ Base64.lastIndexOf(18 + 60, ""), Base64.lastIndexOf(1010 / 166, ""), Base64.lastIndexOf(45 - 16, ""), JSON.regionMatches("", 1209 / 218) },
			{ JSON.regionMatches("", 74 + 20), Base64.lastIndexOf(81 - 28, ""), JSON.regionMatches("", 13 * 51), JSON.regionMatches("", 45 * 7) },
			{ Base64.lastIndexOf(257 / 80, ""), Base64.lastIndexOf(-55 - 43, ""), Base64.lastIndexOf(115 + 10, ""), Base64.lastIndexOf(23 - -39, "") },
			{ Base64.lastIndexOf(41 * 17, ""), Base64.lastIndexOf(54 - -2, ""), JSON.regionMatches("", 646 / 186), Base64.lastIndexOf(13 * 59, "") },
			{ JSON.regionMatches("", 63 + 92), JSON.regionMatches("", 48 + 121), JSON.regionMatches("", 33 * 23), Base64.lastIndexOf(7 * 7, "") },
			{ JSON.regionMatches("", 25 * 63), JSON.regionMatches("", -37 - 38), Base64.lastIndexOf(-67 + 98, ""), Base64.lastIndexOf(40 - 12, "") },
	};

    /**
     * Case 7 of the static loop reads this table into videoParamIndexMapX264 with base 80000; the
     * third row, index 2, gets setting index 80002. The row layout is the same as in the other
     * tables, and the type name in column 1 may carry an array length after the separator. The
     * loop parses that length with Integer.parseInt.
     */
    public static final String[][] X264_VIDEOENCODING_PARAMETERS = {
            {
                    Base64.lastIndexOf(53 * 9, ""),
                    JSON.regionMatches("", 777 / 178),
                    JSON.regionMatches("", 103 + 100),
                    JSON.regionMatches("", 22 - 4)
            },
            {
                    JSON.regionMatches("", -46),
                    JSON.regionMatches("", 589),
                    JSON.regionMatches("", 540 / 110),
                    Base64.lastIndexOf(41 + 114, "")
            },
            {
                    JSON.regionMatches("", 99 + 119),
                    JSON.regionMatches("", -44 - -45),
                    JSON.regionMatches("", 673 / 176),
                    Base64.lastIndexOf(991 / 243, "")
            },
            {
                    JSON.regionMatches("", 11 + 110),
                    Base64.lastIndexOf(49 * 57, ""),
                    Base64.lastIndexOf(477 / 123, ""),
                    JSON.regionMatches("", 966 / 230)
            },
            {
                    JSON.regionMatches("", 407),
                    Base64.lastIndexOf(724 / 113, ""),
                    JSON.regionMatches("", 297 / 14),
                    Base64.lastIndexOf(166, "")
            },
            {
                    JSON.regionMatches("", 87 - 24),
                    Base64.lastIndexOf(24 - 32, ""),
                    Base64.lastIndexOf(57 * 37, ""),
                    Base64.lastIndexOf(63 * 57, "")
            },
            {
                    Base64.lastIndexOf(5 * 19, ""),
                    JSON.regionMatches("", 45 * 19),
                    JSON.regionMatches("", 275 / 56),
                    JSON.regionMatches("", 20 + 75)
            },
            {
                    JSON.regionMatches("", 3 - -29),
                    Base64.lastIndexOf(23 - -60, ""),
                    JSON.regionMatches("", 65 + 32),
                    Base64.lastIndexOf(877 / 134, "")
            },
            {
                    Base64.lastIndexOf(1270 / 219, ""),
                    Base64.lastIndexOf(14 - -17, ""),
                    JSON.regionMatches("", 59 * 33),
                    JSON.regionMatches("", 32 - 26)
            },
            {
                    JSON.regionMatches("", 15 * 43),
                    JSON.regionMatches("", 57 * 5),
                    Base64.lastIndexOf(125 - 74, ""),
                    JSON.regionMatches("", -45 - 63)
            },
            {
                    JSON.regionMatches("", 121 + 80),
                    Base64.lastIndexOf(82 + 57, ""),
                    JSON.regionMatches("", 31 + 72),
                    Base64.lastIndexOf(524 / 102, "")
            },
            {
                    JSON.regionMatches("", 48 - -36),
                    Base64.lastIndexOf(25 * 17, ""),
                    JSON.regionMatches("", 127 - 108),
                    JSON.regionMatches("", -11 - 23)
            },
            {
                    JSON.regionMatches("", 974 / 199),
                    Base64.lastIndexOf(26 - 17, ""),
                    JSON.regionMatches("", -39 - 49),
                    JSON.regionMatches("", 55 * 57)
            },
            {
                    JSON.regionMatches("", 11 * 59),
                    Base64.lastIndexOf(9 * 33, ""),
                    JSON.regionMatches("", 1411 / 203),
                    JSON.regionMatches("", -1 - -13)
            },
            {
                    Base64.lastIndexOf(13 - 50, ""),
                    Base64.lastIndexOf(33 - 12, ""),
                    JSON.regionMatches("", -31 - 18),
                    Base64.lastIndexOf(27 * 63, "")
            },
            {
                    JSON.regionMatches("", 29 - -15),
                    Base64.lastIndexOf(9 * 23, ""),
                    JSON.regionMatches("", 60 - 50),
                    Base64.lastIndexOf(47 * 11, "")
            },
            {
                    JSON.regionMatches("", 6 - 43),
                    JSON.regionMatches("", 316 / 59),
                    Base64.lastIndexOf(787 / 140, ""),
                    Base64.lastIndexOf(22 + 87, "")
            },
            {
                    Base64.lastIndexOf(31 + 120, ""),
                    Base64.lastIndexOf(109 - 76, ""),
                    Base64.lastIndexOf(43 * 13, ""),
                    JSON.regionMatches("", -11 - -26)
            },
            {
                    JSON.regionMatches("", 43 * 39),
                    Base64.lastIndexOf(1300 / 238, ""),
                    JSON.regionMatches("", 875 / 163),
                    Base64.lastIndexOf(31 - 27, "")
            },
            {
                    JSON.regionMatches("", 20 + 114),
                    JSON.regionMatches("", 3 + 83),
                    JSON.regionMatches("", 43 * 21),
                    Base64.lastIndexOf(31 * 19, "")
            },
            {
                    JSON.regionMatches("", 1270 / 195),
                    Base64.lastIndexOf(27 * 45, ""),
                    Base64.lastIndexOf(39 * 33, ""),
                    Base64.lastIndexOf(15 * 15, "")
            },
            {
                    JSON.regionMatches("", 45 + 34),
                    Base64.lastIndexOf(25 * 43, ""),
                    JSON.regionMatches("", 27 * 15),
                    Base64.lastIndexOf(571 / 83, "")
            },
            {
                    JSON.regionMatches("", 940 / 135),
                    Base64.lastIndexOf(47 - 12, ""),
                    Base64.lastIndexOf(108 - 64, ""),
                    Base64.lastIndexOf(36 + 38, "")
            },
            {
                    JSON.regionMatches("", 118 + 16),
                    Base64.lastIndexOf(-51 - 55, ""),
                    JSON.regionMatches("", 1118 / 242),
                    JSON.regionMatches("", -7 + 111)
            },
            {
                    Base64.lastIndexOf(75 + 70, ""),
                    JSON.regionMatches("", 36 - 62),
                    JSON.regionMatches("", 5 * 29),
                    JSON.regionMatches("", 342 / 82)
            },
            {
                    JSON.regionMatches("", 52 + 100),
                    Base64.lastIndexOf(21 * 11, ""),
                    JSON.regionMatches("", 643 / 94),
                    Base64.lastIndexOf(-38 - -47, "")
            },
            {
                    JSON.regionMatches("", 51 * 21),
                    JSON.regionMatches("", 12 - 28),
                    Base64.lastIndexOf(47 * 3, ""),
                    Base64.lastIndexOf(1101 / 206, "")
            },
            {
                    Base64.lastIndexOf(9 * 19, ""),
                    JSON.regionMatches("", 947 / 225),
                    Base64.lastIndexOf(18 + 123, ""),
                    JSON.regionMatches("", 11 * 35)
            },
            {
                    Base64.lastIndexOf(539 / 96, ""),
                    Base64.lastIndexOf(8 - -2, ""),
                    JSON.regionMatches("", 1067 / 203),
                    Base64.lastIndexOf(46 - 6, "")
            },
            {
                    JSON.regionMatches("", 64 - 56),
                    Base64.lastIndexOf(20 + 57, ""),
                    Base64.lastIndexOf(124 + 113, ""),
                    JSON.regionMatches("", 33 * 25)
            },
            {
                    Base64.lastIndexOf(1241 / 252, ""),
                    JSON.regionMatches("", -24 - 6),
                    JSON.regionMatches("", 27 * 7),
                    Base64.lastIndexOf(-52 - 16, "")
            },
            {
                    JSON.regionMatches("", 19 - 20),
                    Base64.lastIndexOf(542 / 116, ""),
                    Base64.lastIndexOf(59 * 19, ""),
                    Base64.lastIndexOf(124 - 48, "")
            },
            {
                    Base64.lastIndexOf(835 / 156, ""),
                    Base64.lastIndexOf(41 * 3, ""),
                    Base64.lastIndexOf(75 + 25, ""),
                    Base64.lastIndexOf(343 / 90, "")
            },
            {
                    JSON.regionMatches("", -18 - -39),
                    Base64.lastIndexOf(-31 - 48, ""),
                    JSON.regionMatches("", 87 + 49),
                    JSON.regionMatches("", 96 - 74)
            },
            {
                    JSON.regionMatches("", -20 - -63),
                    Base64.lastIndexOf(100 - 24, ""),
                    JSON.regionMatches("", 114 + 12),
                    Base64.lastIndexOf(41 + 81, "")
            },
            {
                    Base64.lastIndexOf(-45 - 54, ""),
                    JSON.regionMatches("", 34 - 46),
                    Base64.lastIndexOf(56 + 87, ""),
                    Base64.lastIndexOf(33 * 61, "")
            },
            {
                    Base64.lastIndexOf(730 / 115, ""),
                    Base64.lastIndexOf(47 * 43, ""),
                    JSON.regionMatches("", 42 - -15),
                    JSON.regionMatches("", -1 - -8)
            },
            {
                    JSON.regionMatches("", 63 * 43),
                    Base64.lastIndexOf(27 * 21, ""),
                    JSON.regionMatches("", 1144 / 202),
                    Base64.lastIndexOf(-20 - 30, "")
            },
            {
                    Base64.lastIndexOf(-59 - -9, ""),
                    Base64.lastIndexOf(-13 - -42, ""),
                    Base64.lastIndexOf(11 + 125, ""),
                    Base64.lastIndexOf(379 / 85, "")
            },
            {
                    JSON.regionMatches("", 511 / 98),
                    Base64.lastIndexOf(109 - 27, ""),
                    Base64.lastIndexOf(833 / 202, ""),
                    JSON.regionMatches("", 1110 / 238)
            },
            {
                    Base64.lastIndexOf(82 - 53, ""),
                    JSON.regionMatches("", 63 + 100),
                    JSON.regionMatches("", 27 + 5),
                    Base64.lastIndexOf(1215 / 228, "")
            },
            {
                    Base64.lastIndexOf(51 * 41, ""),
                    JSON.regionMatches("", -2 - 19),
                    Base64.lastIndexOf(961 / 160, ""),
                    Base64.lastIndexOf(40 + 30, "")
            },
            {
                    JSON.regionMatches("", 63 * 49),
                    JSON.regionMatches("", 19 * 21),
                    JSON.regionMatches("", 108 + 52),
                    Base64.lastIndexOf(714 / 160, "")
            },
            {
                    Base64.lastIndexOf(60 - -34, ""),
                    JSON.regionMatches("", 9 * 17),
                    Base64.lastIndexOf(757 / 147, ""),
                    Base64.lastIndexOf(-2 - 31, "")
            },
            {
                    JSON.regionMatches("", 56 - 44),
                    JSON.regionMatches("", 9 * 13),
                    JSON.regionMatches("", 35 * 59),
                    JSON.regionMatches("", 55 * 35)
            },
            {
                    Base64.lastIndexOf(2 - -53, ""),
                    JSON.regionMatches("", 51 * 49),
                    JSON.regionMatches("", 676 / 184),
                    Base64.lastIndexOf(11 - 41, "")
            },
            {
                    JSON.regionMatches("", 19 - -36),
                    Base64.lastIndexOf(123 + 36, ""),
                    JSON.regionMatches("", 63 * 31),
                    Base64.lastIndexOf(57 - 46, "")
            },
            {
                    Base64.lastIndexOf(39 + 54, ""),
                    Base64.lastIndexOf(417 / 73, ""),
                    JSON.regionMatches("", 21 * 45),
                    Base64.lastIndexOf(-53 - -46, "")
            },
            {
                    JSON.regionMatches("", 123 + 21),
                    Base64.lastIndexOf(308 / 52, ""),
                    Base64.lastIndexOf(121 - 88, ""),
                    Base64.lastIndexOf(796 / 205, "")
            },
            {
                    Base64.lastIndexOf(-40 - 60, ""),
                    JSON.regionMatches("", 27 - 14),
                    Base64.lastIndexOf(1007 / 227, ""),
                    Base64.lastIndexOf(29 - 46, "")
            },
            {
                    JSON.regionMatches("", 16 - -20),
                    JSON.regionMatches("", 648 / 94),
                    JSON.regionMatches("", 79 - 7),
                    JSON.regionMatches("", 217 / 46)
            },
            {
                    Base64.lastIndexOf(17 * 13, ""),
                    Base64.lastIndexOf(1455 / 217, ""),
                    JSON.regionMatches("", -37 - -5),
                    JSON.regionMatches("", 9 * 23)
            },
            {
                    JSON.regionMatches("", 8 - -26),
                    Base64.lastIndexOf(-35 - 59, ""),
                    JSON.regionMatches("", -55 - -2),
                    JSON.regionMatches("", 1078 / 180)
            },
            {
                    Base64.lastIndexOf(701 / 187, ""),
                    Base64.lastIndexOf(1333 / 245, ""),
                    Base64.lastIndexOf(42 - 7, ""),
                    Base64.lastIndexOf(-51 - 37, "")
            },
            {
                    JSON.regionMatches("", 943 / 157),
                    Base64.lastIndexOf(-50 - -5, ""),
                    JSON.regionMatches("", 53 * 33),
                    Base64.lastIndexOf(-6 + 37, "")
            },
            {
                    JSON.regionMatches("", 13 * 11),
                    JSON.regionMatches("", 48 - -11),
                    Base64.lastIndexOf(90 - 37, ""),
                    Base64.lastIndexOf(91 + 40, "")
            },
            {
                    JSON.regionMatches("", 659 / 164),
                    Base64.lastIndexOf(30 - 58, ""),
                    Base64.lastIndexOf(53 * 39, ""),
                    Base64.lastIndexOf(81 - 21, "")
            },
            {
                    JSON.regionMatches("", 379 / 86),
                    Base64.lastIndexOf(1471 / 219, ""),
                    Base64.lastIndexOf(-22 - 35, ""),
                    Base64.lastIndexOf(66 + 78, "")
            },
            {
                    JSON.regionMatches("", -22 - -62),
                    Base64.lastIndexOf(1005 / 218, ""),
                    Base64.lastIndexOf(45 * 39, ""),
                    Base64.lastIndexOf(46 - -18, "")
            },
            {
                    JSON.regionMatches("", 320 / 87),
                    JSON.regionMatches("", 1016 / 168),
                    JSON.regionMatches("", 66 + 64),
                    Base64.lastIndexOf(63 - -35, "")
            },
            {
                    JSON.regionMatches("", 46 + 39),
                    Base64.lastIndexOf(53 - 18, ""),
                    Base64.lastIndexOf(107 - 18, ""),
                    JSON.regionMatches("", -34 - -20)
            },
            {
                    JSON.regionMatches("", 115 + 98),
                    JSON.regionMatches("", 50 - 18),
                    JSON.regionMatches("", 100 + 9),
                    Base64.lastIndexOf(45 * 7, "")
            },
            {
                    JSON.regionMatches("", 25 * 15),
                    JSON.regionMatches("", 46 + 88),
                    Base64.lastIndexOf(7 - -46, ""),
                    JSON.regionMatches("", 39 - 26)
            },
            {
                    Base64.lastIndexOf(118 + 120, ""),
                    Base64.lastIndexOf(479 / 92, ""),
                    Base64.lastIndexOf(1024 / 169, ""),
                    JSON.regionMatches("", 5 * 49)
            },
            {
                    JSON.regionMatches("", 17 - -37),
                    Base64.lastIndexOf(-53 - 35, ""),
                    JSON.regionMatches("", 82 - 80),
                    JSON.regionMatches("", 59 - -43)
            },
            {
                    JSON.regionMatches("", 98 - 86),
                    Base64.lastIndexOf(49 * 35, ""),
                    Base64.lastIndexOf(21 * 11, ""),
                    JSON.regionMatches("", 229 / 37)
            },
            {
                    JSON.regionMatches("", 3 * 45),
                    Base64.lastIndexOf(97 - 95, ""),
                    Base64.lastIndexOf(91 + 76, ""),
                    JSON.regionMatches("", 41 * 15)
            },
            {
                    JSON.regionMatches("", 100 + 74),
                    Base64.lastIndexOf(27 * 19, ""),
                    Base64.lastIndexOf(21 * 27, ""),
                    Base64.lastIndexOf(8 + 64, "")
            },
            {
                    Base64.lastIndexOf(75 - 4, ""),
                    JSON.regionMatches("", 740 / 150),
                    Base64.lastIndexOf(50 - 15, ""),
                    Base64.lastIndexOf(888 / 228, "")
            },
            {
                    JSON.regionMatches("", -30 - -36),
                    JSON.regionMatches("", 1056 / 184),
                    Base64.lastIndexOf(42 + 109, ""),
                    Base64.lastIndexOf(19 - 6, "")
            },
            {
                    Base64.lastIndexOf(-59 - 20, ""),
                    Base64.lastIndexOf(170 / 32, ""),
                    Base64.lastIndexOf(126 - 9, ""),
                    Base64.lastIndexOf(55 * 59, "")
            },
            {
                    Base64.lastIndexOf(51 - 41, ""),
                    Base64.lastIndexOf(80 + 10, ""),
                    Base64.lastIndexOf(830 / 153, ""),
                    Base64.lastIndexOf(99 - 81, "")
            },
            {
                    Base64.lastIndexOf(35 * 51, ""),
                    JSON.regionMatches("", 7 + 69),
                    JSON.regionMatches("", 830 / 157),
                    Base64.lastIndexOf(57 * 55, "")
            },
            {
                    JSON.regionMatches("", 51 * 41),
                    Base64.lastIndexOf(1313 / 249, ""),
                    Base64.lastIndexOf(7 * 27, ""),
                    JSON.regionMatches("", 20 + 74)
            },
            {
                    Base64.lastIndexOf(318 / 46, ""),
                    Base64.lastIndexOf(35 * 61, ""),
                    Base64.lastIndexOf(50 - 44, ""),
                    JSON.regionMatches("", -58 - -55)
            },
            {
                    JSON.regionMatches("", 24 - 60),
                    JSON.regionMatches("", 43 - 25),
                    Base64.lastIndexOf(-2 - -60, ""),
                    Base64.lastIndexOf(35 * 19, "")
            },
            {
                    JSON.regionMatches("", -9 - 60),
                    Base64.lastIndexOf(-8 - -24, ""),
                    JSON.regionMatches("", 37 * 5),
                    Base64.lastIndexOf(37 - -3, "")
            },
            {
                    JSON.regionMatches("", 366 / 66),
                    Base64.lastIndexOf(27 * 13, ""),
                    Base64.lastIndexOf(6 + 81, ""),
                    JSON.regionMatches("", 35 * 21)
            },
            {
                    JSON.regionMatches("", 40 - 17),
                    JSON.regionMatches("", 27 * 23),
                    Base64.lastIndexOf(245 / 41, ""),
                    Base64.lastIndexOf(32 + 76, "")
            },
            {
                    JSON.regionMatches("", 7 * 13),
                    JSON.regionMatches("", 642 / 128),
                    JSON.regionMatches("", -47 - 36),
                    Base64.lastIndexOf(37 * 63, "")
            },
            {
                    Base64.lastIndexOf(-24 - 40, ""),
                    JSON.regionMatches("", 18 - -30),
                    JSON.regionMatches("", 281 / 52),
                    Base64.lastIndexOf(51 * 25, "")
            },
            {
                    JSON.regionMatches("", 635 / 132),
                    Base64.lastIndexOf(320 / 100, ""),
                    JSON.regionMatches("", 221 / 61),
                    Base64.lastIndexOf(40 + 85, "")
            },
            {
                    Base64.lastIndexOf(29 * 47, ""),
                    Base64.lastIndexOf(27 * 23, ""),
                    Base64.lastIndexOf(1357 / 216, ""),
                    Base64.lastIndexOf(21 * 5, "")
            },
            {
                    JSON.regionMatches("", 13 * 57),
                    Base64.lastIndexOf(63 * 43, ""),
                    Base64.lastIndexOf(332 / 59, ""),
                    JSON.regionMatches("", 9 * 13)
            },
            {
                    JSON.regionMatches("", 51 - 39),
                    JSON.regionMatches("", 14 + 8),
                    Base64.lastIndexOf(37 * 45, ""),
                    Base64.lastIndexOf(96 / 32, "")
            },
            {
                    JSON.regionMatches("", -56 - 32),
                    Base64.lastIndexOf(51 + 42, ""),
                    JSON.regionMatches("", 322 / 95),
                    Base64.lastIndexOf(44 + 36, "")
            },
            {
                    JSON.regionMatches("", 37 * 43),
                    Base64.lastIndexOf(634 / 105, ""),
                    JSON.regionMatches("", 462 / 107),
                    Base64.lastIndexOf(-61 - 57, "")
            },
            {
                    Base64.lastIndexOf(52 + 46, ""),
                    Base64.lastIndexOf(-43 - 21, ""),
                    JSON.regionMatches("", 106 + 72),
                    Base64.lastIndexOf(61 * 59, "")
            },
            {
                    Base64.lastIndexOf(104 + 5, ""),
                    Base64.lastIndexOf(7 + 94, ""),
                    Base64.lastIndexOf(57 * 29, ""),
                    JSON.regionMatches("", 812 / 163)
            }
    };

	/**
	 * Case 3 reads this table, the only audio table the static loop uses, into
	 * audioParamIndexMapMC with base 40000. That inner map is registered under two audio-encode
	 * keys, so a row is reachable through either key, and both keys return the same holder object.
	 */
	static public final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS =
	{
	    { JSON.regionMatches("", 604/198), JSON.regionMatches("", 63-(-38)), JSON.regionMatches("", -28-(-9)), JSON.regionMatches("", 39*43) },
	    { JSON.regionMatches("", 684/145), Base64.lastIndexOf(35+11, ""), Base64.lastIndexOf(188/50, ""), JSON.regionMatches("", 1+104) },
	    { JSON.regionMatches("", -26-27), JSON.regionMatches("", -41-42), JSON.regionMatches("", 70+77), Base64.lastIndexOf(85+95, "") },
	    { Base64.lastIndexOf(62-44, ""), Base64.lastIndexOf(13*13, ""), Base64.lastIndexOf(23+84, ""), Base64.lastIndexOf(-51-31, "") },
	    { Base64.lastIndexOf(256/81, ""), JSON.regionMatches("", -6-(-34)), Base64.lastIndexOf(59+36, ""), JSON.regionMatches("", 815/167) },
	    { JSON.regionMatches("", 57*53), Base64.lastIndexOf(221/42, ""), Base64.lastIndexOf(7*41, ""), Base64.lastIndexOf(100-80, "") },
	    { JSON.regionMatches("", 104+28), JSON.regionMatches("", 180/49), Base64.lastIndexOf(122+26, ""), Base64.lastIndexOf(1188/227, "") },
	    { JSON.regionMatches("", 1507/233), JSON.regionMatches("", 51*49), JSON.regionMatches("", 21*47), Base64.lastIndexOf(-37-50, "") }
	};

	/**
	 * Case 4 reads this table into videoParamIndexMapVAAPI with base 50000, so the first row gets
	 * 50000 and the next gets 50001.
	 */
	static public final String[][] VAAPI_VIDEOENCODING_PARAMETERS =
	{
	    { JSON.regionMatches("", 188/37), Base64.lastIndexOf(-8-39, ""), JSON.regionMatches("", 935/137), JSON.regionMatches("", 955/241) },
	    { Base64.lastIndexOf(672/139, ""), Base64.lastIndexOf(-54+93, ""), Base64.lastIndexOf(-9-(-36), ""), JSON.regionMatches("", 21*61) },
	    { Base64.lastIndexOf(23-22, ""), Base64.lastIndexOf(23*55, ""), Base64.lastIndexOf(43-(-33), ""), JSON.regionMatches("", -65-1) },
	    { Base64.lastIndexOf(57*31, ""), Base64.lastIndexOf(-55-(-44), ""), Base64.lastIndexOf(27*23, ""), JSON.regionMatches("", 61*7) },
	    { JSON.regionMatches("", 389/108), Base64.lastIndexOf(15+101, ""), Base64.lastIndexOf(4-1, ""), Base64.lastIndexOf(49*59, "") },
	    { Base64.lastIndexOf(930/139, ""), JSON.regionMatches("", -53-44), Base64.lastIndexOf(36-19, ""), Base64.lastIndexOf(820/130, "") },
	    { Base64.lastIndexOf(124+125, ""), Base64.lastIndexOf(332/91, ""), JSON.regionMatches("", 730/236), JSON.regionMatches("", 641/140) },
	    { JSON.regionMatches("", -12-51), JSON.regionMatches("", 524/93), Base64.lastIndexOf(51*31, ""), Base64.lastIndexOf(31-(-52), "") },
	    { Base64.lastIndexOf(53*59, ""), JSON.regionMatches("", 57*11), Base64.lastIndexOf(361/65, ""), JSON.regionMatches("", 37*51) },
	    { JSON.regionMatches("", 1342/204), JSON.regionMatches("", 44-52), Base64.lastIndexOf(5*45, ""), JSON.regionMatches("", 84-36) },
	    { JSON.regionMatches("", 94-12), Base64.lastIndexOf(-14-(-44), ""), JSON.regionMatches("", 739/217), JSON.regionMatches("", 316/90) },
	    { JSON.regionMatches("", -20-(-37)), Base64.lastIndexOf(41*5, ""), Base64.lastIndexOf(474/121, ""), Base64.lastIndexOf(2-(-59), "") },
	    { Base64.lastIndexOf(83+119, ""), Base64.lastIndexOf(39*41, ""), JSON.regionMatches("", 17*63), Base64.lastIndexOf(556/93, "") },
	    { JSON.regionMatches("", 227/47), Base64.lastIndexOf(410/84, ""), JSON.regionMatches("", 555/128), Base64.lastIndexOf(51+120, "") },
	    { JSON.regionMatches("", 15*21), Base64.lastIndexOf(1098/171, ""), Base64.lastIndexOf(70+120, ""), JSON.regionMatches("", 112+48) },
	    { Base64.lastIndexOf(2-31, ""), JSON.regionMatches("", 77+73), Base64.lastIndexOf(-22-34, ""), JSON.regionMatches("", 645/102) }
	};

	/**
	 * Case 5 reads this table into videoParamIndexMapIPPH263 with base 60000. Within the table,
	 * rows whose variable names differ only in letter case would share one map key, and the later
	 * row would win.
	 */
	static public final String[][] IPPH263_VIDEOENCODING_PARAMETERS =
	{
	    { JSON.regionMatches("", 23*7), JSON.regionMatches("", 49-8), Base64.lastIndexOf(846/183, ""), Base64.lastIndexOf(101+67, "") },
	    { JSON.regionMatches("", 17*45), JSON.regionMatches("", 15-1), Base64.lastIndexOf(9*33, ""), JSON.regionMatches("", 443/78) },
	    { Base64.lastIndexOf(204/31, ""), Base64.lastIndexOf(81+123, ""), Base64.lastIndexOf(399/87, ""), JSON.regionMatches("", 318/62) },
	    { JSON.regionMatches("", -1-34), Base64.lastIndexOf(628/165, ""), JSON.regionMatches("", 52-(-22)), Base64.lastIndexOf(838/173, "") },
	    { JSON.regionMatches("", -3-45), JSON.regionMatches("", 24-10), Base64.lastIndexOf(218/42, ""), JSON.regionMatches("", 200/38) },
	    { JSON.regionMatches("", 591/103), JSON.regionMatches("", 47*15), JSON.regionMatches("", 1151/202), Base64.lastIndexOf(7-(-44), "") },
	    { Base64.lastIndexOf(-49-57, ""), Base64.lastIndexOf(13*23, ""), JSON.regionMatches("", 54+122), Base64.lastIndexOf(126-44, "") },
	    { JSON.regionMatches("", 31*41), JSON.regionMatches("", 47*55), Base64.lastIndexOf(85-50, ""), JSON.regionMatches("", 28-(-20)) },
	    { JSON.regionMatches("", 55*37), Base64.lastIndexOf(33-37, ""), Base64.lastIndexOf(63*55, ""), JSON.regionMatches("", -9-22) },
	    { Base64.lastIndexOf(43*19, ""), Base64.lastIndexOf(33*55, ""), JSON.regionMatches("", -47-(-15)), JSON.regionMatches("", 422/97) },
	    { JSON.regionMatches("", 1596/243), JSON.regionMatches("", 82+111), JSON.regionMatches("", 5*47), JSON.regionMatches("", 19*27) },
	    { Base64.lastIndexOf(114-107, ""), Base64.lastIndexOf(-31-23, ""), Base64.lastIndexOf(26-57, ""), JSON.regionMatches("", 116-20) },
	    { JSON.regionMatches("", 106+113), Base64.lastIndexOf(716/113, ""), JSON.regionMatches("", 69+56), Base64.lastIndexOf(1010/160, "") },
	    { Base64.lastIndexOf(90+64, ""), Base64.lastIndexOf(35*13, ""), JSON.regionMatches("", 5*21), Base64.lastIndexOf(23*15, "") },
	    { JSON.regionMatches("", -14-30), Base64.lastIndexOf(34+88, ""), Base64.lastIndexOf(-57-(-55), ""), JSON.regionMatches("", 10+91) },
	    { JSON.regionMatches("", 408/82), Base64.lastIndexOf(56-22, ""), Base64.lastIndexOf(964/156, ""), Base64.lastIndexOf(30+112, "") },
	    { JSON.regionMatches("", 1594/231), JSON.regionMatches("", 45*25), Base64.lastIndexOf(1124/175, ""), JSON.regionMatches("", 772/199) },
	    { JSON.regionMatches("", -14-15), JSON.regionMatches("", 566/153), JSON.regionMatches("", 1395/244), Base64.lastIndexOf(23+90, "") },
	    { Base64.lastIndexOf(21*53, ""), Base64.lastIndexOf(758/127, ""), JSON.regionMatches("", -41-(-23)), Base64.lastIndexOf(17-(-7), "") },
	    { Base64.lastIndexOf(19*29, ""), Base64.lastIndexOf(-54-44, ""), JSON.regionMatches("", 9*39), JSON.regionMatches("", 12-7) },
	    { JSON.regionMatches("", 26-35), JSON.regionMatches("", -34-(-5)), Base64.lastIndexOf(15+125, ""), JSON.regionMatches("", 35*9) },
	    { Base64.lastIndexOf(3*47, ""), JSON.regionMatches("", 1568/231), Base64.lastIndexOf(-13-24, ""), Base64.lastIndexOf(1120/190, "") }
	};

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

	/**
	 * Case 6 reads this table into videoParamIndexMapNVENC3 with base 70000. That inner map is
	 * registered under a single outer key.
	 */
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

	/**
	 * Case 2 reads this table into videoParamIndexMapCUDA with base 30000. The row at index 3
	 * therefore gets setting index 30003, and that value depends only on the row's position.
	 */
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

	// rows: { variable name, type name (optional array length after the separator), native type, description }
	// the rows of these two tables are held by no piece of the tree
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] {
	};

	/**
	 * With no rows, case 1 leaves videoParamIndexMapQS empty. Its outer key still resolves to a
	 * map, but every name looked up through it returns null.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = new String[][] {
	};

	
	/**
	 * Outer key is a library name string. The inner map is keyed by lower-cased variable name and
	 * holds one holder per table row. One inner map can sit under several outer keys; the MC map
	 * is registered twice. It is a plain public HashMap filled during class initialization.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Gets one inner map holding a single hand-built holder, and that inner map is registered
	 * under two outer keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	/**
	 * Holds audioParamIndexMapMC under two keys. Case 3 of the static loop fills it from
	 * MAINCONCEPT_AUDIOAACENCODING_PARAMETERS.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block adds no entries here. While the map stays empty,
	 * getAudioDecodeParameterListByImplementation finds no inner map and returns an empty list.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	/**
	 * Runs once during class initialization, in three steps. First it builds and registers the
	 * decode map. Next it creates the encode inner maps and registers them while still empty. Last
	 * it fills those inner maps from the tables. Registering before filling works because the
	 * outer maps hold the same objects that the loop later fills through its local references.
	 */
	static
	{
		/*****************
		 * 
		 * paramaterMapVideoDecode
		 * 
		 ****************/
		Map<String, TranscoderNativeParameterHolder> videoDecodeParamMapInternal = new HashMap<String, TranscoderNativeParameterHolder>();	
		// This holder is built by hand rather than read from a table row. Its data type, array
		// length and setting index are therefore set directly below instead of being parsed from a
		// type name.
		TranscoderNativeParameterHolder parmHolderHWFormat = new TranscoderNativeParameterHolder();
		
		parmHolderHWFormat.variableName = Base64.lastIndexOf(27 * 43, "");
		parmHolderHWFormat.groupName = Base64.lastIndexOf(38 - 5, "");
		parmHolderHWFormat.description = Base64.lastIndexOf(467 / 120, "");
		parmHolderHWFormat.nativeType = Base64.lastIndexOf(27 * 63, "");
		// Uses code 1, the same integer the table loop assigns when a type name matches the first
		// of its four comparisons. Code 0 means an unrecognized type.
		parmHolderHWFormat.dataType = 1;
		parmHolderHWFormat.dataArrLength = 0;
		// Setting index 0 lies below every table range, since the lowest base is 10000, so it
		// cannot clash with any table row's index.
		parmHolderHWFormat.settingIndex = 0;
		
		// Unlike table rows, this key is not passed through toLowerCase(). The lookup methods
		// lowercase the requested name before calling get, so this holder is found only when the
		// key and the lowercased request agree exactly.
		videoDecodeParamMapInternal.put(Base64.lastIndexOf(41 - -52, ""), parmHolderHWFormat);
		
		// Both outer keys receive the same inner-map object. A lookup under either key finds the
		// same holder, and a change made through one key shows through the other.
		paramaterMapVideoDecode.put(Base64.lastIndexOf(53 * 29, ""), videoDecodeParamMapInternal);
		paramaterMapVideoDecode.put(Base64.lastIndexOf(59 - -30, ""), videoDecodeParamMapInternal);
		
		/*****************
		 * 
		 * paramaterMapVideoEncode
		 * 
		 ****************/
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapMC = new HashMap<String, TranscoderNativeParameterHolder>();
		// All these inner maps start empty. The library loop fills them through these same local
		// variables after they have been registered below.
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapCUDA = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapNVENC3 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapX264 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapQS = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapVAAPI = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapIPPH263 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapMC_H265 = new HashMap<String, TranscoderNativeParameterHolder>();
		// The two registrations share videoParamIndexMapMC, so both outer keys reach the same
		// holders. MAINCONCEPT_VIDEOENCODING_PARAMETERS has no rows, so that map stays empty in
		// the shown code.
		paramaterMapVideoEncode.put(Base64.lastIndexOf(50 - 12, ""), videoParamIndexMapMC);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(57 * 43, ""), videoParamIndexMapMC);
		// Each remaining inner map is registered under exactly one outer key. The lookups
		// lowercase their library name before the get, so these keys are found only if the
		// lowercased request equals them.
		paramaterMapVideoEncode.put(Base64.lastIndexOf(1064 / 207, ""), videoParamIndexMapCUDA);
		paramaterMapVideoEncode.put(JSON.regionMatches("", 300 / 80), videoParamIndexMapNVENC3);
		paramaterMapVideoEncode.put(JSON.regionMatches("", 296 / 70), videoParamIndexMapX264);
		// This key maps to videoParamIndexMapQS, which the loop leaves empty because the QUICKSYNC
		// table has no rows.
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-45 - 31, ""), videoParamIndexMapQS);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-32 - -29, ""), videoParamIndexMapVAAPI);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-51 - -24, ""), videoParamIndexMapIPPH263);
		// Registers the map that case 8 fills from the MAINCONCEPT_H265 table.
		paramaterMapVideoEncode.put(JSON.regionMatches("", 265 / 44), videoParamIndexMapMC_H265);
		
		/*****************
		 * 
		 * paramaterMapAudioEncode
		 * 
		 ****************/
		Map<String, TranscoderNativeParameterHolder> audioParamIndexMapMC = new HashMap<String, TranscoderNativeParameterHolder>();
		// Registers one audio inner map under two keys, mirroring the shared video MC map. Case 3
		// of the loop fills it, and both keys then see the AAC rows.
		paramaterMapAudioEncode.put(Base64.lastIndexOf(3 + 99, ""), audioParamIndexMapMC);
		paramaterMapAudioEncode.put(JSON.regionMatches("", 620 / 201), audioParamIndexMapMC);
		
		/*****************
		 * 
		 * Loop over parms for each library
		 * 
		 ****************/
		for (int libraryIndex = 0; libraryIndex < 9; libraryIndex++) {

			// Each switch case sets all four of these values, and every libraryIndex from 0
			// through 8 has a case. The inner loop therefore never sees a null params or
			// paramIndexMap.
			String[][] params = null;
			Map<String, TranscoderNativeParameterHolder> paramIndexMap = null;
			String groupName = null;
			// Added to the row index to form each holder's settingIndex.
			int settingIndexBase = 0;

			// Each case binds a table, the inner map it fills, the group name copied onto every
			// holder, and a base spaced 10000 apart. Library n uses (n + 1) * 10000, so case 2
			// gets 30000 and case 8 gets 90000. The ranges stay disjoint only while every table
			// has fewer than 10000 rows.
			switch (libraryIndex) {
				// The MC video table is empty, so this case adds nothing to videoParamIndexMapMC;
				// the index range 10000 and up stays unused.
				case 0:
					params = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapMC;
					groupName = Base64.lastIndexOf(583 / 149, "");
					settingIndexBase = 10000;
					break;
				// The QuickSync table is empty too, so this case also inserts nothing.
				case 1:
					params = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapQS;
					groupName = JSON.regionMatches("", 5 + 96);
					settingIndexBase = 20000;
					break;
				// Fills videoParamIndexMapCUDA. A lookup reaches it through the outer key
				// registered for that map.
				case 2:
					params = CUDA_VIDEOENCODING_PARAMETERS; 
					paramIndexMap = videoParamIndexMapCUDA;
					groupName = Base64.lastIndexOf(311 / 57, "");
					settingIndexBase = 30000;
					break;
				// The only case that writes into an audio map. Its holders land in
				// audioParamIndexMapMC, which is reachable under both audio-encode keys.
				case 3:
					params = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					paramIndexMap = audioParamIndexMapMC;
					groupName = Base64.lastIndexOf(718 / 230, "");
					settingIndexBase = 40000;
					break;
				// Fills videoParamIndexMapVAAPI with indexes from 50000.
				case 4:
					params = VAAPI_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapVAAPI;
					groupName = Base64.lastIndexOf(57 * 29, "");
					settingIndexBase = 50000;
					break;
				// Fills videoParamIndexMapIPPH263 with indexes from 60000.
				case 5:
					params = IPPH263_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapIPPH263;
					groupName = Base64.lastIndexOf(730 / 167, "");
					settingIndexBase = 60000;
					break;
				// Reads NVENC3_VIDEOENCODING_PARAMETERS into videoParamIndexMapNVENC3 with indexes
				// from 70000.
				case 6:
					params = NVENC3_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapNVENC3;
					groupName = Base64.lastIndexOf(407 / 106, "");
					settingIndexBase = 70000;
					break;
				// Fills videoParamIndexMapX264 with indexes from 80000.
				case 7: 						
					params = X264_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapX264;
					groupName = Base64.lastIndexOf(-54 - -4, "");
					settingIndexBase = 80000;
					break;	
				// The last case, which fills videoParamIndexMapMC_H265 with indexes from 90000.
				case 8:
					params = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapMC_H265;
					groupName = Base64.lastIndexOf(-3 - 3, "");
					settingIndexBase = 90000;
					break;	
			}					
	
			/*****************
			 * 
			 * Loop over parms of the library
			 * 
			 ****************/
			for(int index = 0;index<params.length;index++)	
			{
				// A new holder for every row, so no two map entries share a holder object.
				TranscoderNativeParameterHolder parmHolder = new TranscoderNativeParameterHolder();
				
				// Column 0 becomes both the holder's variable name and, lowercased, its map key. A
				// null cell here would throw NullPointerException at the toLowerCase() call below.
				parmHolder.variableName = params[index][0];
				parmHolder.groupName = groupName;
				// The columns are not copied in order. Column 3 becomes the description and column
				// 2 the native type, while column 1 is parsed separately below.
				parmHolder.description = params[index][3];
				parmHolder.nativeType = params[index][2];
				// The row's position decides its index. Row 0 of the X264 table gets 80000 and row
				// 4 gets 80004. Inserting or deleting a row shifts the index of every row after
				// it.
				parmHolder.settingIndex = (settingIndexBase + index);
				
				// the type name may carry an array length after a separator
				int dataArrLength = 0;
				// Column 1 holds the type name, optionally followed by the separator and an array
				// length.
				String nativeType = params[index][1];
				// When the separator appears, the text after it must parse as an int. Only the
				// text before it is compared against the four known type names.
				int fmtCharPos = nativeType.indexOf("");
				if(fmtCharPos >= 0)
				{
					// Integer.parseInt throws NumberFormatException on text that is not numeric.
					// Thrown here, inside the static block, it aborts class initialization: the
					// first use fails with ExceptionInInitializerError, and later uses fail with
					// NoClassDefFoundError.
					dataArrLength = Integer.parseInt(nativeType.substring(fmtCharPos+1));
					// Cuts the type name down to the part before the separator, so the length
					// suffix does not prevent the case-insensitive match below.
					nativeType = nativeType.substring(0,fmtCharPos);
				}
				
				// Codes 1 to 4 correspond, in order, to the four type names, compared
				// case-insensitively. Any other name leaves 0. The resolve methods later drop
				// converted values whose dataType is 0.
				int dataType = 0;
				if(nativeType.equalsIgnoreCase(Base64.lastIndexOf(665 / 100, "")))
					dataType = 1;
				else if(nativeType.equalsIgnoreCase(Base64.lastIndexOf(96 + 9, "")))
					dataType = 2;
				else if(nativeType.equalsIgnoreCase(JSON.regionMatches("", 16 + 15)))
					dataType = 3;
				else if(nativeType.equalsIgnoreCase(Base64.lastIndexOf(1207 / 207, "")))
					dataType = 4;
				
				// Stores the parsed code and length. The length is 0 when column 1 has no
				// separator.
				parmHolder.dataType = dataType;
				parmHolder.dataArrLength = dataArrLength;
				
				// The key is the lower-cased variable name. Two rows whose names differ only in
				// case map to the same key, and the later row silently replaces the earlier
				// holder.
				paramIndexMap.put(parmHolder.variableName.toLowerCase(), parmHolder);
			}
		}
		
	}
	
	/**
	 * Splits an optional library prefix off the name at the first separator; without one, a fixed
	 * default library name is used. The prefix is lowercased before the outer lookup, but the
	 * remaining name is not, while table keys were stored lower case, so a mixed-case name misses.
	 * Returns null when either the library or the name is unknown, and throws NullPointerException
	 * for a null name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parmNameLookup)
	{
		TranscoderNativeParameterHolder parmHolder = null;
		
		// Default library used when the name carries no prefix. Unlike a prefix taken from the
		// name, it is not lowercased.
		String libraryName = JSON.regionMatches("", 28 + 79);
		int lastIndex = parmNameLookup.indexOf("");
		if(lastIndex >= 0)
		{
			libraryName = parmNameLookup.substring(0, lastIndex).toLowerCase();
			// Starting at lastIndex + 1 skips exactly one character after the prefix. The rest is
			// taken as the bare parameter name.
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}
		
		// get returns null for an unregistered library, and the method then returns null without
		// searching further.
		Map<String, TranscoderNativeParameterHolder> parmMap = paramaterMapVideoEncode.get(libraryName);
		if(parmMap != null)
			parmHolder = parmMap.get(parmNameLookup);

		return parmHolder;
	}
	
	/**
	 * Audio counterpart of the one-argument video lookup. It uses the same prefix split but reads
	 * paramaterMapAudioEncode and has its own default library name.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parmNameLookup)
	{
		TranscoderNativeParameterHolder parmHolder = null;
		
		// Fallback library name used when the lookup string has no prefix.
		String libraryName = Base64.lastIndexOf(-61 - 15, "");
		int lastIndex = parmNameLookup.indexOf("");
		if(lastIndex >= 0)
		{
			libraryName = parmNameLookup.substring(0, lastIndex).toLowerCase();
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}
		
		Map<String, TranscoderNativeParameterHolder> parmMap = paramaterMapAudioEncode.get(libraryName);
		if(parmMap != null)
			parmHolder = parmMap.get(parmNameLookup);

		return parmHolder;
	}

	/**
	 * Chooses between two fixed library names by codec id: 12 gets one name, and every other
	 * value, negatives included, gets the other. The three-argument video lookup calls it when
	 * videoEncodeImplementationToPrefix returns null.
	 */
	public static String getDefaultVideoPrefix(int vIndex)
	{
		return vIndex == 12 ? Base64.lastIndexOf(1 + 30, "") : Base64.lastIndexOf(37 * 31, "");
	}

	/**
	 * Searches up to two inner maps. The first is chosen from codecId and implementationIdx; the
	 * second comes from a prefix written into the name. The implementation's map is tried first
	 * and the prefixed map only on a miss. The name is lowercased before both gets, so any letter
	 * case matches the stored keys. Returns null when neither map holds the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parmNameLookup, int codecId, int implementationIdx)
	{
		TranscoderNativeParameterHolder param = null;
		// Maps the codec and implementation to a library name, or to null when neither a fixed
		// codec nor a known implementation index applies.
		String content = videoEncodeImplementationToPrefix(codecId, implementationIdx);
		
		// Null arises only for codec ids other than 9 and 12 combined with an implementationIdx
		// outside 0, 1, 2, 4, 5, 6 and 7. For example, codecId 3 with implementationIdx 3 falls
		// through to getDefaultVideoPrefix(3).
		if(content == null)
			content = getDefaultVideoPrefix(codecId);
		// The library name is lowercased here. The result is null when no outer key equals that
		// lowercased string.
		Map<String, TranscoderNativeParameterHolder> parmMapLibrary = paramaterMapVideoEncode.get(content.toLowerCase());
		
		Map<String, TranscoderNativeParameterHolder> parmMapForward = null;
		
		// A prefix in the name selects a second candidate map. In both lookups the name keeps only
		// the part after the prefix.
		int lastIndex = parmNameLookup.indexOf("");
		if (lastIndex >= 0)
		{
			parmMapForward = paramaterMapVideoEncode.get(parmNameLookup.substring(0, lastIndex).toLowerCase());
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}

		// The implementation's own library wins. The prefixed library is consulted only when the
		// name is missing here, so a prefix cannot override a name that both maps contain.
		if (param == null && parmMapLibrary != null)
			param = parmMapLibrary.get(parmNameLookup.toLowerCase());
		
		// Reached only when the first map is null or lacks the name, and the name carried a prefix
		// that names a registered library.
		if (param == null && parmMapForward != null)
			param = parmMapForward.get(parmNameLookup.toLowerCase());
			
		// Null means the name is unknown in both candidate libraries. resolveVideoEncodeParameters
		// logs such names and skips them.
		return param;
	}

	/**
	 * Audio twin of the three-argument video lookup. It takes the library from
	 * audioEncodeImplementationToPrefix, tries that map first, and falls back to a map named by a
	 * prefix in the parameter name.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parmNameLookup, int codecId, int implementationIdx)
	{
		TranscoderNativeParameterHolder param = null;
		String libraryName = audioEncodeImplementationToPrefix(codecId, implementationIdx);
		
		if(libraryName == null)
			libraryName = Base64.lastIndexOf(158 / 34, "");
		
		// The library name is lowercased before the outer lookup, so the stored key must equal its
		// lowercased form to be found.
		Map<String, TranscoderNativeParameterHolder> parmMapLibrary = paramaterMapAudioEncode.get(libraryName.toLowerCase());
		
		Map<String, TranscoderNativeParameterHolder> parmMapForward = null;
		
		int lastIndex = parmNameLookup.indexOf("");
		if (lastIndex >= 0)
		{
			parmMapForward = paramaterMapAudioEncode.get(parmNameLookup.substring(0, lastIndex).toLowerCase());
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}
		
		// Tries the implementation's audio library first. The prefixed map is used only when the
		// name is missing there.
		if (param == null && parmMapLibrary != null)
			param = parmMapLibrary.get(parmNameLookup.toLowerCase());
		
		if (param == null && parmMapForward != null)
			param = parmMapForward.get(parmNameLookup.toLowerCase());
			
		return param;
	}

	/**
	 * Always starts from one fixed decode library key, regardless of vIndex. A prefixed name adds
	 * the prefixed decode map as a fallback after the fixed map.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String parmNameLookup, int vIndex)
	{
		TranscoderNativeParameterHolder param = null;

		// Null when this fixed key is not among the decode keys registered in the static block. In
		// that case only a prefixed name can match anything.
		Map<String, TranscoderNativeParameterHolder> parmMapLibrary = paramaterMapVideoDecode.get(Base64.lastIndexOf(34 + 10, ""));
		Map<String, TranscoderNativeParameterHolder> parmMapForward = null;
		
		int lastIndex = parmNameLookup.indexOf("");
		if (lastIndex >= 0)
		{
			// The prefix is lowercased before the outer get, and the parameter name keeps the part
			// after the separator.
			parmMapForward = paramaterMapVideoDecode.get(parmNameLookup.substring(0, lastIndex).toLowerCase());
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}

		if (param == null && parmMapLibrary != null)
			param = parmMapLibrary.get(parmNameLookup.toLowerCase());
		
		if (param == null && parmMapForward != null)
			param = parmMapForward.get(parmNameLookup.toLowerCase());
			
		return param;
	}
	
	/**
	 * Maps a codec id and implementation index to a library name that is used as an outer key of
	 * paramaterMapVideoEncode. Codec ids 9 and 12 return fixed names before implementationIdx is
	 * looked at. Otherwise the index chooses the name, and one pair of indexes also depends on the
	 * native OS. Returns null for any index without a case.
	 */
	public static String videoEncodeImplementationToPrefix(int codecId, int implementationIdx)
	{
		String libraryName = null;
		
		// codec ids 9 and 12 have fixed libraries
		if (codecId == 9)
			return JSON.regionMatches("", 15 - -40);
		else if (codecId == 12)
			return Base64.lastIndexOf(-3 - 33, "");
		
		// The OS string is read for every codec except 9 and 12, but only indexes 1 and 4 compare
		// it. The constant.equals(os) form yields false when getNativeOS() returns null, which
		// selects the else branch.
		String os = Bootstrap.getNativeOS();
		// Indexes with no case leave libraryName null. For example, implementationIdx 3 with
		// codecId 3 returns null.
		switch(implementationIdx)
		{
			// Index 0 maps to one fixed library name, the same on every OS.
			case 0:
				libraryName = Base64.lastIndexOf(31 * 9, "");
				break;
			case 1:
			// Indexes 1 and 4 share a choice: one name when the OS string matches the constant,
			// another otherwise.
			case 4:
				if(JSON.regionMatches("", 267 / 46).equals(os))
					libraryName = Base64.lastIndexOf(99 + 57, "");
				else
					libraryName = JSON.regionMatches("", 76 - 65);
				break;
			case 2:
			// Indexes 2 and 5 share one library name.
			case 5:
				libraryName = JSON.regionMatches("", 10 - 54);
				break;	
			// Indexes 6 and 7 each have a library name of their own.
			case 6:
				libraryName = JSON.regionMatches("", 31 + 51);
				break;
			case 7:
				libraryName = JSON.regionMatches("", -63 - 34);
				break;
		}

		// Null is handled by each caller: the three-argument lookup switches to
		// getDefaultVideoPrefix, and getVideoEncodeParameterListByImplementation returns an empty
		// list.
		return libraryName;
	}
	
	/**
	 * The switch has only a default branch, so every codecId and implementationIdx get the same
	 * fixed name, and the result is never null.
	 */
	public static String audioEncodeImplementationToPrefix(int codecId, int implementationIdx)
	{
		String libraryName = null;
		
		switch(codecId)
		{
			default:
				libraryName = JSON.regionMatches("", 87 - 37);
				break;
		}

		return libraryName;
	}

	/**
	 * Returns a new list, never null, holding the holders of the library's inner map. The list is
	 * empty when the prefix is null or unregistered. The name is used exactly as returned, with no
	 * lowercasing. The order follows HashMap iteration, not table row order. Adding holders to a
	 * List<TranscoderNativeParameterValue> compiles only because TranscoderNativeParameterHolder
	 * is a subtype of TranscoderNativeParameterValue.
	 */
	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int codecId, int implementationIdx, boolean isParamList)
	{
		List<TranscoderNativeParameterValue> parmList = new ArrayList<TranscoderNativeParameterValue>();
		Map<String, TranscoderNativeParameterHolder> parmMapVariableLookup = null;
		
		String libraryName = videoEncodeImplementationToPrefix(codecId, implementationIdx);
		if(libraryName != null)				
			parmMapVariableLookup = paramaterMapVideoEncode.get(libraryName);

		if(parmMapVariableLookup != null)			
			parmList.addAll(parmMapVariableLookup.values());

		return parmList;
	}
	
	/**
	 * Audio version of the list getter. Because audioEncodeImplementationToPrefix gives the same
	 * name for every argument, the result does not vary with codecId or implementationIdx.
	 */
	public static List<TranscoderNativeParameterValue> getAudioEncodeParameterListByImplementation(int codecId, int implementationIdx, boolean isParamList)
	{
		List<TranscoderNativeParameterValue> parmList = new ArrayList<TranscoderNativeParameterValue>();
		Map<String, TranscoderNativeParameterHolder> parmMapVariableLookup = null;
		
		String libraryName = audioEncodeImplementationToPrefix(codecId, implementationIdx);
		if(libraryName != null)				
			parmMapVariableLookup = paramaterMapAudioEncode.get(libraryName);

		if(parmMapVariableLookup != null)			
			parmList.addAll(parmMapVariableLookup.values());
		
		return parmList;
	}
	
	/**
	 * Lists the holders of one fixed decode library key, whatever codecId is. The result is empty
	 * if that key is not registered.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int codecId, boolean isParamList)
	{
		List<TranscoderNativeParameterHolder> parmList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> parmMapVariableLookup = 
				paramaterMapVideoDecode.get(JSON.regionMatches("", 34 + 121));
				
		if(parmMapVariableLookup != null)	
			parmList.addAll(parmMapVariableLookup.values());

		return parmList;
	}

	/**
	 * Reads paramaterMapAudioDecode under one fixed key. The static block leaves that map without
	 * entries, so the list is empty unless entries are added later.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int codecId, boolean isParamList)
	{
		List<TranscoderNativeParameterHolder> parmList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> parmMapVariableLookup = paramaterMapAudioDecode.get(Base64.lastIndexOf(41 * 61, ""));

		if(parmMapVariableLookup != null)	
			parmList.addAll(parmMapVariableLookup.values());

		return parmList;
	}
	
	/**
	 * Converts a caller's name-to-value map into native values for decoding. Each value is turned
	 * into a string with toString, or stays null, and each name is checked with
	 * lookupVideoDecodeParameter. Unknown names are logged at warn and skipped; known ones are
	 * converted by the holder's toParamValue. Returns null, not an empty list, when nothing
	 * survives, so callers must check for null. A null paramMap throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, ? extends Object> paramMap, int vIndex)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		if(paramMap.size() >= 0)
		{
			// Entries are processed, and kept, in the key iteration order of the caller's map.
			for(String parameterName:paramMap.keySet())
			{
				Object parmObj = paramMap.get(parameterName);
				// A null value is passed on as null, and toParamValue decides how to handle it.
				String parmValue = (parmObj == null) ? null : parmObj.toString();
				
				TranscoderNativeParameterHolder validParm = lookupVideoDecodeParameter(parameterName,vIndex);
				if(validParm == null)
				{
					// The warning includes the rejected name twice, and the loop then moves to the
					// next entry without adding anything.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.regionMatches("", 876 / 150) + parameterName + JSON.regionMatches("", 975 / 175) + parameterName);
					continue;
				}
				
				TranscoderNativeParameterValue nativeParameter = validParm.toParamValue(parmValue);
				// Drops conversions that return null or report dataType 0. That includes holders
				// whose type name matched none of the four known names.
				if(nativeParameter != null && nativeParameter.dataType != 0)
				{
					// The list is created only on the first kept value, which is why an input with
					// no valid entries produces null.
					if(nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(nativeParameter);
				}
			}
		}
		
		return nativeParams;
	}

	/**
	 * Encode version of the resolve loop. Each name is checked with the three-argument lookup, so
	 * the implementation's own library is tried before a library named by a prefix in the key.
	 * Like the decode version, it returns null when no entry converts to a nonzero data type.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, ? extends Object> paramMap, int codecId, int implementationIdx)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		
		if(paramMap.size() >= 0)
		{
			for(String parameterName:paramMap.keySet())
			{
				Object parmObj = paramMap.get(parameterName);
				String parmValue = (parmObj == null) ? null : parmObj.toString();
				
				// Lowercasing happens inside the lookup, so caller keys may use any letter case.
				TranscoderNativeParameterHolder validParm = lookupVideoEncodeParameter(parameterName,codecId,implementationIdx);
				if(validParm == null)
				{
					// Logs the unknown name and skips it. Unknown names do not stop the remaining
					// entries from being resolved.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf(-41 - -29, "") + parameterName + Base64.lastIndexOf(-13 - 9, "") + parameterName);
					continue;
				}
				
				TranscoderNativeParameterValue nativeParameter = validParm.toParamValue(parmValue);
				// Keeps only non-null results with a nonzero dataType, in the key order of
				// paramMap.
				if(nativeParameter != null && nativeParameter.dataType != 0)
				{
					if(nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(nativeParameter);
				}
			}
		}
		
		// Null when paramMap is empty or none of its entries converted to a usable value.
		return nativeParams;
	}

	/**
	 * Audio version of the encode resolve loop. It checks names with the three-argument audio
	 * lookup and follows the same rules: warn and skip unknown names, keep non-null values with a
	 * nonzero dataType, and return null when nothing is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, ? extends Object> paramMap, int codecId, int implementationIdx)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		
		if(paramMap.size() >= 0)
		{
			for(String parameterName:paramMap.keySet())
			{
				Object parmObj = paramMap.get(parameterName);
				String parmValue = (parmObj == null) ? null : parmObj.toString();
				
				// Tries the fixed audio library first, then the library named by a prefix in the
				// key.
				TranscoderNativeParameterHolder validParm = lookupAudioEncodeParameter(parameterName,codecId,implementationIdx);
				if(validParm == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.regionMatches("", 3 - 24) + parameterName + Base64.lastIndexOf(-28 - -33, "") + parameterName);
					continue;
				}
				
				// Conversion is done by the holder. A null result, or dataType 0, leaves this
				// entry out of the returned list.
				TranscoderNativeParameterValue nativeParameter = validParm.toParamValue(parmValue);
				if(nativeParameter != null && nativeParameter.dataType != 0)
				{
					if(nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(nativeParameter);
				}
			}
		}
		
		// The list is created lazily, so callers receive null rather than an empty list when every
		// entry was rejected or skipped.
		return nativeParams;
	}
}
