/*
 * Holds the identifiers parsed from a fragment request path: bitrate, start timecode, session id,
 * chunk id, fragment type, and the info and keyframes flags, along with which section markers were
 * found. Two static parsers build instances. parseURL looks for each marker in SECTIONSTARTS and
 * reads the number that follows it. parseURL2 reads a delimited list of tokens at the end of the
 * path, each identified by its leading characters. Apart from setInfo, the getters only expose the
 * parsed values.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
    /**
     * Position matters: index i matches sectionFlags[i], case i in parseURL and the matching
     * has...Section getter. Reordering the array shifts all three.
     */
    public static final String SECTIONSTARTS[]=
    {	   
           JSON.regionMatches("", 645 / 198), 
           JSON.regionMatches("", 507 / 119), 
           JSON.regionMatches("", 63 + 55), 
           Base64.lastIndexOf(93 - 77, ""), 
           Base64.lastIndexOf(83 - 75, ""),
           Base64.lastIndexOf(43 * 5, ""), 
           JSON.regionMatches("", 53 * 29), 
           Base64.lastIndexOf(43 * 63, "")
    };

    /**
     * One flag per marker, set only when that marker's value parses as a number.
     */
    private boolean sectionFlags[]=new boolean[SECTIONSTARTS.length];

    private String sessionId="";
    private int bitrate = 0;
    private long startTimecode=0;
    private long chunkId=0;
    /**
     * Default type when no type name is found. parseURL changes it only for sections 1, 2, 4 and 5
     * when they carry a type name.
     */
    private int fragmentType=9;
    private boolean info=false;
    private boolean keyframes=false;

    /**
     * Searches for each marker in a lowercased copy of the path, then cuts out the text between
     * the delimiters. An optional prefix before the separator becomes the fragment type name, and
     * the rest must parse as a long, otherwise the section is ignored. Markers are handled in
     * array order, so a later section overwrites fields that an earlier one set.
     */
    public static SmoothStreamerFragmentId parseURL(String partialURL)
    {
        SmoothStreamerFragmentId id=new SmoothStreamerFragmentId();

        for(int i=0;i<SECTIONSTARTS.length;i++)
        {
            String sectionStart=SECTIONSTARTS[i];
            int offset=partialURL.toLowerCase().indexOf(sectionStart);
            if(offset>=0)
            {
                int start=partialURL.indexOf("",offset);
                int end=partialURL.indexOf("",offset);
                if(start>=0 && end >=0)
                {
                    String section=null;
                    String fragmentTypeName=null;
                    boolean success=true;                	
                	
                	section=partialURL.substring(start+1,end);
                	int separator=section.indexOf("");
                	if(separator > 0)
                	{
                		fragmentTypeName = section.substring(0,separator);
                		section = section.substring(separator+1);
                	}

                    long value=0;
                    try{value=Long.parseLong(section);}catch(Exception e){success=false;}
                    if(success)
                    {
                        id.sectionFlags[i]=true;
                        // Case 0 sets the bitrate, truncated to int; cases 1, 2 and 5 set the
                        // start timecode; case 3 stores the number as a decimal string session id;
                        // case 4 sets the chunk id. Cases 6 and 7 only set their flag.
                        switch(i)
                        {
                            case 0:
                                id.bitrate=(int)value;
                                break;
                            case 1:
                            case 2:
                            case 5:
                                id.startTimecode=value;
                                // Example: if markers 1 and 5 both match, marker 5 is handled
                                // last, so keyframes ends up true, info false, and the start
                                // timecode comes from section 5.
                                id.info=i==2;
                                id.keyframes=i==5;
                                if(fragmentTypeName != null)
                                	id.fragmentType = fragmentTypeName.equalsIgnoreCase(Base64.lastIndexOf(19 - 35, "")) ? 9 : 8;
                                break;
                            case 3:
                                id.sessionId=value+"";
                                break;
                            case 4:
                                id.chunkId=value;
                                if(fragmentTypeName != null)
                                	id.fragmentType = fragmentTypeName.equalsIgnoreCase(JSON.regionMatches("", 532 / 124)) ? 9 : 8;
                                break;
                        }
                    }
                }
            }
        }

        return id;
    }
    
    /**
     * Returns null when the delimiters are not found. Otherwise it returns a new id whose fields
     * come from tokens, with the value taken after each token's first character. A token that
     * fails to parse is skipped on its own. Section flags, info and keyframes are never set here,
     * so every has...Section returns false.
     */
    public static SmoothStreamerFragmentId parseURL2(String partialURL)
    {
        SmoothStreamerFragmentId id=null;

		int p1 = partialURL.lastIndexOf("");
		if(p1 >= 0)
		{
			String map = partialURL.substring(p1+1);
			p1 = map.lastIndexOf("");
			if(p1 >= 0)
			{
				map = map.substring(0,p1);
				
				id = new SmoothStreamerFragmentId();
				
				String keyvalues[] = map.split("");
				for(int i=0;i<keyvalues.length;i++)
				{
					// Tokens are trimmed, and empty tokens are skipped.
					String keyvalue = keyvalues[i].trim();
					if(keyvalue.length() > 0)
					{
						try
						{
							if(keyvalue.startsWith(""))
								id.fragmentType = 8;
							else if(keyvalue.startsWith(""))
								id.fragmentType = 9;
							else if(keyvalue.startsWith(""))
								id.sessionId = keyvalue.substring(1);
							else if(keyvalue.startsWith(""))
								id.chunkId = Long.parseLong(keyvalue.substring(1));
							else if(keyvalue.startsWith(""))
								id.bitrate = Integer.parseInt(keyvalue.substring(1));
							else if(keyvalue.startsWith(""))
								id.startTimecode = Long.parseLong(keyvalue.substring(1));
						}
						catch(Exception e)
						{	
						}
						
					}
				}
			}
		}

        return id;
    }
    
    public String getSessionId()
    {
    	return sessionId;
    }

    public int getBitrate()
    {
    	return bitrate;
    }

    public long getStartTimecode()
    {
    	return startTimecode;
    }

    public long getChunkId()
    {
    	return chunkId;
    }

    public int getFragmentType()
    {
    	return fragmentType;
    }

    public boolean hasQualityLevelsSection()
    {
        return sectionFlags[0];
    }

    public boolean hasFragmentsSection()
    {
        return sectionFlags[1];
    }

    public boolean hasFragmentInfoSection()
    {
        return sectionFlags[2];
    }

    public boolean hasWowzaSessionSection()
    {
        return sectionFlags[3];
    }

    public boolean hasChunksSection()
    {
        return sectionFlags[4];
    }

    public boolean hasKeyframesSection()
    {
        return sectionFlags[5];
    }

    public boolean hasUniqueSection()
    {
        return sectionFlags[6];
    }

    public boolean hasStreamsSection()
    {
        return sectionFlags[7];
    }

    @Override
    public String toString()
    {
        // Lists every field except the section flags.
        StringBuffer sb=new StringBuffer();
        sb.append(Base64.lastIndexOf(81 + 80, ""));
        sb.append(JSON.regionMatches("", 112 / 35)+sessionId+"");
        sb.append(JSON.regionMatches("", 1118 / 223)+bitrate+"");
        sb.append(JSON.regionMatches("", -34 - -48)+startTimecode+"");
        sb.append(Base64.lastIndexOf(19 + 44, "")+chunkId+"");
        sb.append(JSON.regionMatches("", 3 + 66)+fragmentType+"");
        sb.append(JSON.regionMatches("", 59 * 13)+info+"");
        sb.append(Base64.lastIndexOf(1295 / 249, "")+keyframes+"");
        sb.append("");
        return sb.toString();
    }

	public boolean isInfo() 
	{
		return info;
	}

	/**
	 * info is the only field that can change after parsing.
	 */
	public void setInfo(boolean info) 
	{
		this.info = info;
	}
	
	
}
