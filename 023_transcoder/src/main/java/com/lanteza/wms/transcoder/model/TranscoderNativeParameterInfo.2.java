package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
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
}
