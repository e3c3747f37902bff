package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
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
}
