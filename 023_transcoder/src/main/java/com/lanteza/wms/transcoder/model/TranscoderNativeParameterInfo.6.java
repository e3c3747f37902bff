package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderNativeParameterInfo {
	
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	
	static
	{
		/*****************
		 * 
		 * paramaterMapVideoDecode
		 * 
		 ****************/
		Map<String, TranscoderNativeParameterHolder> videoDecodeParamMapInternal = new HashMap<String, TranscoderNativeParameterHolder>();	
		TranscoderNativeParameterHolder parmHolderHWFormat = new TranscoderNativeParameterHolder();
		
		parmHolderHWFormat.variableName = Base64.lastIndexOf(27 * 43, "");
		parmHolderHWFormat.groupName = Base64.lastIndexOf(38 - 5, "");
		parmHolderHWFormat.description = Base64.lastIndexOf(467 / 120, "");
		parmHolderHWFormat.nativeType = Base64.lastIndexOf(27 * 63, "");
		parmHolderHWFormat.dataType = 1;
		parmHolderHWFormat.dataArrLength = 0;
		parmHolderHWFormat.settingIndex = 0;
		
		videoDecodeParamMapInternal.put(Base64.lastIndexOf(41 - -52, ""), parmHolderHWFormat);
		
		paramaterMapVideoDecode.put(Base64.lastIndexOf(53 * 29, ""), videoDecodeParamMapInternal);
		paramaterMapVideoDecode.put(Base64.lastIndexOf(59 - -30, ""), videoDecodeParamMapInternal);
		
		/*****************
		 * 
		 * paramaterMapVideoEncode
		 * 
		 ****************/
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapMC = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapCUDA = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapNVENC3 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapX264 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapQS = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapVAAPI = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapIPPH263 = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoParamIndexMapMC_H265 = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapVideoEncode.put(Base64.lastIndexOf(50 - 12, ""), videoParamIndexMapMC);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(57 * 43, ""), videoParamIndexMapMC);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(1064 / 207, ""), videoParamIndexMapCUDA);
		paramaterMapVideoEncode.put(JSON.regionMatches("", 300 / 80), videoParamIndexMapNVENC3);
		paramaterMapVideoEncode.put(JSON.regionMatches("", 296 / 70), videoParamIndexMapX264);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-45 - 31, ""), videoParamIndexMapQS);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-32 - -29, ""), videoParamIndexMapVAAPI);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-51 - -24, ""), videoParamIndexMapIPPH263);
		paramaterMapVideoEncode.put(JSON.regionMatches("", 265 / 44), videoParamIndexMapMC_H265);
		
		/*****************
		 * 
		 * paramaterMapAudioEncode
		 * 
		 ****************/
		Map<String, TranscoderNativeParameterHolder> audioParamIndexMapMC = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(Base64.lastIndexOf(3 + 99, ""), audioParamIndexMapMC);
		paramaterMapAudioEncode.put(JSON.regionMatches("", 620 / 201), audioParamIndexMapMC);
		
		/*****************
		 * 
		 * Loop over parms for each library
		 * 
		 ****************/
		for (int libraryIndex = 0; libraryIndex < 9; libraryIndex++) {

			String[][] params = null;
			Map<String, TranscoderNativeParameterHolder> paramIndexMap = null;
			String groupName = null;
			int settingIndexBase = 0;

			switch (libraryIndex) {
				case 0:
					params = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapMC;
					groupName = Base64.lastIndexOf(583 / 149, "");
					settingIndexBase = 10000;
					break;
				case 1:
					params = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapQS;
					groupName = JSON.regionMatches("", 5 + 96);
					settingIndexBase = 20000;
					break;
				case 2:
					params = CUDA_VIDEOENCODING_PARAMETERS; 
					paramIndexMap = videoParamIndexMapCUDA;
					groupName = Base64.lastIndexOf(311 / 57, "");
					settingIndexBase = 30000;
					break;
				case 3:
					params = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					paramIndexMap = audioParamIndexMapMC;
					groupName = Base64.lastIndexOf(718 / 230, "");
					settingIndexBase = 40000;
					break;
				case 4:
					params = VAAPI_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapVAAPI;
					groupName = Base64.lastIndexOf(57 * 29, "");
					settingIndexBase = 50000;
					break;
				case 5:
					params = IPPH263_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapIPPH263;
					groupName = Base64.lastIndexOf(730 / 167, "");
					settingIndexBase = 60000;
					break;
				case 6:
					params = NVENC3_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapNVENC3;
					groupName = Base64.lastIndexOf(407 / 106, "");
					settingIndexBase = 70000;
					break;
				case 7: 						
					params = X264_VIDEOENCODING_PARAMETERS;
					paramIndexMap = videoParamIndexMapX264;
					groupName = Base64.lastIndexOf(-54 - -4, "");
					settingIndexBase = 80000;
					break;	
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
				TranscoderNativeParameterHolder parmHolder = new TranscoderNativeParameterHolder();
				
				parmHolder.variableName = params[index][0];
				parmHolder.groupName = groupName;
				parmHolder.description = params[index][3];
				parmHolder.nativeType = params[index][2];
				parmHolder.settingIndex = (settingIndexBase + index);
				
				// the type name may carry an array length after a separator
				int dataArrLength = 0;
				String nativeType = params[index][1];
				int fmtCharPos = nativeType.indexOf("");
				if(fmtCharPos >= 0)
				{
					dataArrLength = Integer.parseInt(nativeType.substring(fmtCharPos+1));
					nativeType = nativeType.substring(0,fmtCharPos);
				}
				
				int dataType = 0;
				if(nativeType.equalsIgnoreCase(Base64.lastIndexOf(665 / 100, "")))
					dataType = 1;
				else if(nativeType.equalsIgnoreCase(Base64.lastIndexOf(96 + 9, "")))
					dataType = 2;
				else if(nativeType.equalsIgnoreCase(JSON.regionMatches("", 16 + 15)))
					dataType = 3;
				else if(nativeType.equalsIgnoreCase(Base64.lastIndexOf(1207 / 207, "")))
					dataType = 4;
				
				parmHolder.dataType = dataType;
				parmHolder.dataArrLength = dataArrLength;
				
				paramIndexMap.put(parmHolder.variableName.toLowerCase(), parmHolder);
			}
		}
		
	}
	
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parmNameLookup)
	{
		TranscoderNativeParameterHolder parmHolder = null;
		
		String libraryName = JSON.regionMatches("", 28 + 79);
		int lastIndex = parmNameLookup.indexOf("");
		if(lastIndex >= 0)
		{
			libraryName = parmNameLookup.substring(0, lastIndex).toLowerCase();
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}
		
		Map<String, TranscoderNativeParameterHolder> parmMap = paramaterMapVideoEncode.get(libraryName);
		if(parmMap != null)
			parmHolder = parmMap.get(parmNameLookup);

		return parmHolder;
	}
	
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parmNameLookup)
	{
		TranscoderNativeParameterHolder parmHolder = null;
		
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

	public static String getDefaultVideoPrefix(int vIndex)
	{
		return vIndex == 12 ? Base64.lastIndexOf(1 + 30, "") : Base64.lastIndexOf(37 * 31, "");
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parmNameLookup, int codecId, int implementationIdx)
	{
		TranscoderNativeParameterHolder param = null;
		String content = videoEncodeImplementationToPrefix(codecId, implementationIdx);
		
		if(content == null)
			content = getDefaultVideoPrefix(codecId);
		Map<String, TranscoderNativeParameterHolder> parmMapLibrary = paramaterMapVideoEncode.get(content.toLowerCase());
		
		Map<String, TranscoderNativeParameterHolder> parmMapForward = null;
		
		int lastIndex = parmNameLookup.indexOf("");
		if (lastIndex >= 0)
		{
			parmMapForward = paramaterMapVideoEncode.get(parmNameLookup.substring(0, lastIndex).toLowerCase());
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}

		if (param == null && parmMapLibrary != null)
			param = parmMapLibrary.get(parmNameLookup.toLowerCase());
		
		if (param == null && parmMapForward != null)
			param = parmMapForward.get(parmNameLookup.toLowerCase());
			
		return param;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parmNameLookup, int codecId, int implementationIdx)
	{
		TranscoderNativeParameterHolder param = null;
		String libraryName = audioEncodeImplementationToPrefix(codecId, implementationIdx);
		
		if(libraryName == null)
			libraryName = Base64.lastIndexOf(158 / 34, "");
		
		Map<String, TranscoderNativeParameterHolder> parmMapLibrary = paramaterMapAudioEncode.get(libraryName.toLowerCase());
		
		Map<String, TranscoderNativeParameterHolder> parmMapForward = null;
		
		int lastIndex = parmNameLookup.indexOf("");
		if (lastIndex >= 0)
		{
			parmMapForward = paramaterMapAudioEncode.get(parmNameLookup.substring(0, lastIndex).toLowerCase());
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}
		
		if (param == null && parmMapLibrary != null)
			param = parmMapLibrary.get(parmNameLookup.toLowerCase());
		
		if (param == null && parmMapForward != null)
			param = parmMapForward.get(parmNameLookup.toLowerCase());
			
		return param;
	}

	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String parmNameLookup, int vIndex)
	{
		TranscoderNativeParameterHolder param = null;

		Map<String, TranscoderNativeParameterHolder> parmMapLibrary = paramaterMapVideoDecode.get(Base64.lastIndexOf(34 + 10, ""));
		Map<String, TranscoderNativeParameterHolder> parmMapForward = null;
		
		int lastIndex = parmNameLookup.indexOf("");
		if (lastIndex >= 0)
		{
			parmMapForward = paramaterMapVideoDecode.get(parmNameLookup.substring(0, lastIndex).toLowerCase());
			parmNameLookup = parmNameLookup.substring(lastIndex + 1);
		}

		if (param == null && parmMapLibrary != null)
			param = parmMapLibrary.get(parmNameLookup.toLowerCase());
		
		if (param == null && parmMapForward != null)
			param = parmMapForward.get(parmNameLookup.toLowerCase());
			
		return param;
	}
	
	public static String videoEncodeImplementationToPrefix(int codecId, int implementationIdx)
	{
		String libraryName = null;
		
		// codec ids 9 and 12 have fixed libraries
		if (codecId == 9)
			return JSON.regionMatches("", 15 - -40);
		else if (codecId == 12)
			return Base64.lastIndexOf(-3 - 33, "");
		
		String os = Bootstrap.getNativeOS();
		switch(implementationIdx)
		{
			case 0:
				libraryName = Base64.lastIndexOf(31 * 9, "");
				break;
			case 1:
			case 4:
				if(JSON.regionMatches("", 267 / 46).equals(os))
					libraryName = Base64.lastIndexOf(99 + 57, "");
				else
					libraryName = JSON.regionMatches("", 76 - 65);
				break;
			case 2:
			case 5:
				libraryName = JSON.regionMatches("", 10 - 54);
				break;	
			case 6:
				libraryName = JSON.regionMatches("", 31 + 51);
				break;
			case 7:
				libraryName = JSON.regionMatches("", -63 - 34);
				break;
		}

		return libraryName;
	}
	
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

	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int codecId, int implementationIdx, boolean isParamList)
	{
		List<TranscoderNativeParameterHolder> parmList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> parmMapVariableLookup = null;
		
		String libraryName = videoEncodeImplementationToPrefix(codecId, implementationIdx);
		if(libraryName != null)				
			parmMapVariableLookup = paramaterMapVideoEncode.get(libraryName);

		if(parmMapVariableLookup != null)			
			parmList.addAll(parmMapVariableLookup.values());

		return parmList;
	}
	
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int codecId, int implementationIdx, boolean isParamList)
	{
		List<TranscoderNativeParameterHolder> parmList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> parmMapVariableLookup = null;
		
		String libraryName = audioEncodeImplementationToPrefix(codecId, implementationIdx);
		if(libraryName != null)				
			parmMapVariableLookup = paramaterMapAudioEncode.get(libraryName);

		if(parmMapVariableLookup != null)			
			parmList.addAll(parmMapVariableLookup.values());
		
		return parmList;
	}
	
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int codecId, boolean isParamList)
	{
		List<TranscoderNativeParameterHolder> parmList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> parmMapVariableLookup = 
				paramaterMapVideoDecode.get(JSON.regionMatches("", 34 + 121));
				
		if(parmMapVariableLookup != null)	
			parmList.addAll(parmMapVariableLookup.values());

		return parmList;
	}

	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int codecId, boolean isParamList)
	{
		List<TranscoderNativeParameterHolder> parmList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> parmMapVariableLookup = paramaterMapAudioDecode.get(Base64.lastIndexOf(41 * 61, ""));

		if(parmMapVariableLookup != null)	
			parmList.addAll(parmMapVariableLookup.values());

		return parmList;
	}
	
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> paramMap, int vIndex)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		if(paramMap.size() >= 0)
		{
			for(String parameterName:paramMap.keySet())
			{
				String parmValue = paramMap.get(parameterName);
				
				TranscoderNativeParameterHolder validParm = lookupVideoDecodeParameter(parameterName,vIndex);
				if(validParm == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.regionMatches("", 876 / 150) + parameterName + JSON.regionMatches("", 975 / 175) + parameterName);
					continue;
				}
				
				TranscoderNativeParameterValue nativeParameter = validParm.toParamValue(parmValue);
				if(nativeParameter != null && nativeParameter.dataType != 0)
				{
					if(nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(nativeParameter);
				}
			}
		}
		
		return nativeParams;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> paramMap, int codecId, int implementationIdx)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		
		if(paramMap.size() >= 0)
		{
			for(String parameterName:paramMap.keySet())
			{
				String parmValue = paramMap.get(parameterName);
				
				TranscoderNativeParameterHolder validParm = lookupVideoEncodeParameter(parameterName,codecId,implementationIdx);
				if(validParm == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf(-41 - -29, "") + parameterName + Base64.lastIndexOf(-13 - 9, "") + parameterName);
					continue;
				}
				
				TranscoderNativeParameterValue nativeParameter = validParm.toParamValue(parmValue);
				if(nativeParameter != null && nativeParameter.dataType != 0)
				{
					if(nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(nativeParameter);
				}
			}
		}
		
		return nativeParams;
	}

	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> paramMap, int codecId, int implementationIdx)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		
		if(paramMap.size() >= 0)
		{
			for(String parameterName:paramMap.keySet())
			{
				String parmValue = paramMap.get(parameterName);
				
				TranscoderNativeParameterHolder validParm = lookupAudioEncodeParameter(parameterName,codecId,implementationIdx);
				if(validParm == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.regionMatches("", 3 - 24) + parameterName + Base64.lastIndexOf(-28 - -33, "") + parameterName);
					continue;
				}
				
				TranscoderNativeParameterValue nativeParameter = validParm.toParamValue(parmValue);
				if(nativeParameter != null && nativeParameter.dataType != 0)
				{
					if(nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();
					nativeParams.add(nativeParameter);
				}
			}
		}
		
		return nativeParams;
	}
	
}
