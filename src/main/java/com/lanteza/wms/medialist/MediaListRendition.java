/*
 * Holds the settings of one media rendition: name, numeric type, bitrates, codec ids, frame size,
 * play window, language, title and optional properties. It renders them either as a readable dump
 * or as SMIL text. Each synchronized accessor guards its field with the lock object.
 * MediaListSegment swaps that lock for its own when the rendition is added, so a segment and its
 * renditions serialize on one monitor. Bitrate output in toSMILString goes through
 * getBitrateTotal, which derives one value from whichever of the three bitrate fields are set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition {
	
    /**
     * Monitor for every synchronized accessor here; the owning segment replaces it through setLock
     * so all its renditions share one. setLock and getLock read and write it without
     * synchronization.
     */
    protected Object lock = new Object();
    protected MediaListSegment mediaListSegment = null;
    protected WMSProperties properties = null;

    /**
     * Starts as a fixed text from JSON.regionMatches; toSMILString emits a name part only while
     * this is non-null.
     */
    protected String name = JSON.regionMatches("", 51 * 9);
    /**
     * getTypeAsString and toSMILString give special handling to 8, 9 and 18; 9 is the starting
     * value.
     */
    protected int type = 9;

    /**
     * -1 marks a bitrate as unset; getBitrateTotal and toSMILString treat any value of zero or
     * below as absent.
     */
    protected int bitrateTotal = -1;
    protected int bitrateAudio = -1;
    protected int bitrateVideo = -1;
    protected String videoCodecId = null;
    protected String audioCodecId = null;
    protected boolean wowzaAudioOnly = false;
    protected boolean wowzaVideoOnly = false;
    protected boolean wowzaKeyFrameOnly = false;
    
    protected int width = 0;
    protected int height = 0;
    
    /**
     * toSMILString divides start and duration by 1000.0 on output; the 0 start and -1 duration
     * defaults leave those parts out.
     */
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    
    protected String vodTranscodeNGRP = null;

    private String language=null;
    private String title=null;
    
    /**
     * Dumps the fields in a fixed order with fixed labels. It prints the raw bitrateTotal field,
     * so an unset total shows as -1 rather than the derived value. wowzaVideoOnly,
     * wowzaKeyFrameOnly, language and title are left out, and fields are read without taking the
     * lock.
     */
    public String toString()
	{
		StringBuffer sbList = new StringBuffer();

		sbList.append(JSON.regionMatches("", -57 - 31));

		sbList.append(JSON.regionMatches("", -48 - 28)+this.name+Base64.lastIndexOf(98 + 87, ""));
		sbList.append(Base64.lastIndexOf(521 / 103, "")+this.getTypeAsString()+Base64.lastIndexOf(-58 - 7, ""));
		sbList.append(JSON.regionMatches("", 51 * 35)+this.bitrateTotal+"");
		sbList.append(Base64.lastIndexOf(218 / 44, "")+this.bitrateAudio+"");
		sbList.append(Base64.lastIndexOf(1299 / 246, "")+this.bitrateVideo+"");
		sbList.append(Base64.lastIndexOf(3 * 19, "")+this.videoCodecId+"");
		sbList.append(Base64.lastIndexOf(542 / 156, "")+this.audioCodecId+"");
		sbList.append(Base64.lastIndexOf(51 - 35, "")+this.wowzaAudioOnly+"");
		sbList.append(JSON.regionMatches("", 31 * 3)+this.width+"");
		sbList.append(Base64.lastIndexOf(395 / 62, "")+this.height+"");
		sbList.append(Base64.lastIndexOf(863 / 141, "")+this.playStart+"");
		sbList.append(JSON.regionMatches("", 951 / 244)+this.playDuration+"");
		sbList.append(JSON.regionMatches("", 97 + 1)+this.playSeek+"");
		sbList.append(Base64.lastIndexOf(114 + 7, "")+this.vodTranscodeNGRP+Base64.lastIndexOf(52 + 91, ""));
		
		// The properties block is written only when properties exist and hold at least one entry.
		if(this.properties !=null && !this.properties.isEmpty())
		{
			sbList.append(JSON.regionMatches("", -48 - -52));
		
			Set<String> keys = this.properties.keySet();
			for(String name : keys)
			{
				Object valueObj = this.properties.get(name);
				// A null property value is printed as a fixed placeholder instead of calling
				// toString on it.
				String value = JSON.regionMatches("", 887 / 145);
				if(valueObj != null) 
					value = ""+valueObj.toString()+"";
	
				sbList.append(name+Base64.lastIndexOf(1060 / 196, "")+value+"");
			}
			
			sbList.append(JSON.regionMatches("", 3 + 55));
		}
		
		sbList.append("");
		return sbList.toString();
	}
    
    /**
     * Builds this rendition's text from three parts. First comes an opening piece chosen by type
     * with optional attribute parts. Then come optional nested entries for audio and video
     * bitrate, codec ids, the audio-only flag and vodTranscodeNGRP. Last is a closing piece built
     * from the same type text.
     */
    public String toSMILString()
	{
		StringBuffer sbList = new StringBuffer();

		// Default used for every type except 8 and 18, including values getTypeAsString does not
		// know.
		String renditionType = JSON.regionMatches("", 63 * 11);
		if(this.type == 8)
			renditionType = Base64.lastIndexOf(-20 - 62, "");
		else if(this.type == 18)
			renditionType = Base64.lastIndexOf(-44 - -6, "");
		
		String renditionName = "";
		if(this.name != null)
			renditionName = JSON.regionMatches("", 35 * 63)+this.name+"";
		String renditionStart = "";
		// Start and duration appear only when positive and are divided by 1000.0, so a playStart
		// of 2500 gives 2.5; the -1 duration default is skipped.
		if(this.playStart > 0)
			renditionStart = Base64.lastIndexOf(46 - -25, "") + ((double)this.playStart / 1000.0) + "";
		String renditionDuration = "";
		if(this.playDuration > 0)
			renditionDuration = JSON.regionMatches("", 583 / 97) + ((double)this.playDuration / 1000.0) + "";
		String bitrateTotal = "";
		// Uses the derived total, so audio 128 and video 1000 with no total set still emit 1128.
		if(this.getBitrateTotal() > 0)
			bitrateTotal = JSON.regionMatches("", 55 * 41) + this.getBitrateTotal() + "";
		String renditionLanguage="";
		// Commons Lang isEmpty skips both a null and an empty language.
		if(!StringUtils.isEmpty(this.getLanguage()))
			renditionLanguage=JSON.regionMatches("", 101 - 94)+this.getLanguage()+"";
		String renditionSize = "";
		// Size needs both dimensions positive; 640 by 0 emits nothing.
		if(this.width > 0 && this.height > 0)
			renditionSize = Base64.lastIndexOf(25 - -23, "") + this.width + JSON.regionMatches("", 123 + 29) + this.height + "";	
		
		sbList.append(Base64.lastIndexOf(-60 - -45, "") + renditionType + renditionName + renditionStart + renditionDuration + bitrateTotal + renditionSize + renditionLanguage + JSON.regionMatches("", 1410 / 235));
	
		if(this.getBitrateAudio() > 0)
			sbList.append(Base64.lastIndexOf(2 + 74, "") + this.getBitrateAudio() + JSON.regionMatches("", 34 - -36));

		if(this.getBitrateVideo() > 0)
			sbList.append(JSON.regionMatches("", 13 - -12) + this.getBitrateVideo() + Base64.lastIndexOf(102 + 7, ""));

		if (videoCodecId != null)
			sbList.append(JSON.regionMatches("", 29 * 23) + videoCodecId + JSON.regionMatches("", 796 / 211));

		if (audioCodecId != null)
			sbList.append(Base64.lastIndexOf(59 - -19, "") + audioCodecId + Base64.lastIndexOf(3 * 9, ""));
		
		if (wowzaAudioOnly)
			sbList.append(JSON.regionMatches("", -23 - 5));

		if (vodTranscodeNGRP != null)
			sbList.append(JSON.regionMatches("", 21 * 23) + vodTranscodeNGRP + JSON.regionMatches("", 85 + 53));

		// The closing piece reuses renditionType, keeping it paired with the opening piece.
		sbList.append(Base64.lastIndexOf(668 / 104, "") + renditionType + JSON.regionMatches("", 204 / 60));

		return sbList.toString();
	}


    /**
     * Types 8, 9 and 18 each get their own label; any other value keeps the initial default label.
     * Reads type without the lock.
     */
    public String getTypeAsString()
    {
    	String mediaType = Base64.lastIndexOf(60 - 44, "");
    		
		switch(this.type) {
			case 8:
				mediaType = JSON.regionMatches("", 746 / 179);
				break;
			case 9:
				mediaType = JSON.regionMatches("", 9 - -14);
				break;
			case 18:
				mediaType = Base64.lastIndexOf(413 / 90, "");
				break;
		}

    	return mediaType;
    }

    public Object getLock() {
    	return lock;
    }
    /**
     * MediaListSegment.addRendition calls this so the rendition shares the segment's monitor.
     */
    public void setLock(Object lock) {
    	this.lock = lock;
    }
    
    public MediaListSegment getMediaListSegment() {
    	MediaListSegment ret = null;
    	synchronized(lock) {
    		ret = this.mediaListSegment;
   	    }
    	return ret;
    }
    public void setMediaListSegment(MediaListSegment segment) {
    	synchronized(lock) {
    		this.mediaListSegment = segment;
    	}
    }

    public WMSProperties getProperties() {
    	WMSProperties ret = null;
    	synchronized(lock) {
    		ret = this.properties;
   	    }
    	return ret;
    }

    /**
     * With create true, makes the property set on first use. The check and the creation both run
     * under the lock, so concurrent callers get the same instance. With create false this may
     * return null.
     */
    public WMSProperties getProperties(boolean create) {
    	WMSProperties ret = null;
    	synchronized(lock) {
    		if(create && this.properties == null)
    			this.properties = new WMSProperties();
    		ret = this.properties;
   	    }
    	return ret;
    }

    /**
     * Derives a bitrate from the three fields, treating zero or below as unset and returning 0
     * when nothing applies. An audio-only rendition prefers bitrateAudio over bitrateTotal, so
     * audio 96 with total 500 gives 96. Otherwise the total wins, then audio plus video, then
     * either one alone. For example, total -1 with audio 128 and video 1000 gives 1128.
     */
    public int getBitrateTotal() {
    	int ret = 0;
    	synchronized(lock) {
    		if(wowzaAudioOnly) {
    			if(bitrateAudio > 0)
    				ret = bitrateAudio;
    			else if(bitrateTotal > 0)
    				ret = bitrateTotal;
    		}
    		else {
    			if(bitrateTotal > 0)
    				ret = bitrateTotal;
    			else if(bitrateAudio > 0 && bitrateVideo > 0)
    				ret = bitrateAudio+bitrateVideo;
    			else if(bitrateAudio > 0)
    				ret = bitrateAudio;
    			else if(bitrateVideo > 0)
    				ret = bitrateVideo;
    		}
    		
    	}
    	return ret;
    }
    public void setBitrateTotal(int bitrate) {
    	synchronized(lock) {
    		this.bitrateTotal = bitrate;
    	}
    }
    public int getBitrateAudio() {
    	int ret = 0;
    	synchronized(lock) {
    		ret = bitrateAudio;
    	}
    	return ret;
    }
    public void setBitrateAudio(int bitrate) {
    	synchronized(lock) {
    		this.bitrateAudio = bitrate;
    	}
    }
    public int getBitrateVideo() {
    	int ret = 0;
    	synchronized(lock) {
    		ret = bitrateVideo;
    	}
    	return ret;
    }
    public void setBitrateVideo(int bitrate) {
    	synchronized(lock) {
    		this.bitrateVideo = bitrate;
    	}
    }

    public String getVideoCodecId() {
    	String ret = null;
    	synchronized(lock) {
    		ret = videoCodecId;
    	}
    	return ret;
    }
    public void setVideoCodecId(String videoCodecId) {
    	synchronized(lock) {
    		this.videoCodecId = videoCodecId;
    	}
    }

    /**
     * When both ids are set, joins the video id and then the audio id with nothing between them.
     * Otherwise returns whichever exists, or null when neither does. Returning inside the block
     * releases the lock.
     */
    public String getCodecId()
    {
    	synchronized(lock) {
    		if(audioCodecId != null && videoCodecId != null)
    			return videoCodecId+""+audioCodecId;
    		else if(audioCodecId != null)
    			return audioCodecId;
    		else if(videoCodecId != null)
    			return videoCodecId; 
    	}
    	return null;
    }
    
    public String getAudioCodecId() {
    	String ret = null;
    	synchronized(lock) {
    		ret = audioCodecId;
    	}
    	return ret;
    }
    public void setAudioCodecId(String audioCodecId) {
    	synchronized(lock) {
    		this.audioCodecId = audioCodecId;
    	}
    }
    public boolean isWowzaAudioOnly() {
    	boolean ret = false;
    	synchronized(lock) {
    		ret = wowzaAudioOnly;
    	}
    	return ret;
    }
    public void setWowzaAudioOnly(boolean wowzaAudioOnly) {
    	synchronized(lock) {
    		this.wowzaAudioOnly = wowzaAudioOnly;
    	}
    }
    
    public String getName() {
    	String ret = null;
    	synchronized(lock) {
    		ret = this.name;
    	}
    	return ret;
    }
    public void setName(String name) {
    	synchronized(lock) {
    		this.name = name;
    	}
    }

    public int getType() {
    	int ret = 0;
    	synchronized(lock) {
    		ret = this.type;
    	}
    	return ret;
    }
    public void setType(int type) {
    	synchronized(lock) {
    		this.type = type;
    	}
    }

    public int getWidth() {
    	int ret = 0;
    	synchronized(lock) {
    		ret = this.width;
    	}
    	return ret;
    }
    public void setWidth(int width) {
    	synchronized(lock) {
    		this.width = width;
    	}
    }

    public int getHeight() {
    	int ret = 0;
    	synchronized(lock) {
    		ret = this.height;
    	}
    	return ret;
    }
    public void setHeight(int height) {
    	synchronized(lock) {
    		this.height = height;
    	}
    }
    
    /**
     * Sets both dimensions under one lock so getSize never sees a half-updated pair.
     */
    public void setSize(int width, int height)
    {
    	synchronized(lock) {
    		this.width = width;
    		this.height = height;
    	}
    }
    /**
     * Returns a new array on each call, with width at index 0 and height at index 1; changing it
     * leaves this rendition untouched.
     */
    public int[] getSize()
    {
    	int[] ret = new int[2];
    	synchronized(lock) {
    		ret[0] = this.width;
    		ret[1] = this.height;
    	}
    	return ret;
    }

    public long getPlayStart() {
    	long ret = 0;
    	synchronized(lock) {
    		ret = this.playStart;
    	}
    	return ret;
    }
    public void setPlayStart(long playStart) {
    	synchronized(lock) {
    		this.playStart = playStart;
    	}
    }

    public long getPlayDuration() {
    	long ret = 0;
    	synchronized(lock) {
    		ret = this.playDuration;
    	}
    	return ret;
    }
    public void setPlayDuration(long playDuration) {
    	synchronized(lock) {
    		this.playDuration = playDuration;
    	}
    }

    public long getPlaySeek() {
    	long ret = 0;
    	synchronized(lock) {
    		ret = this.playSeek;
    	}
    	return ret;
    }
    public void setPlaySeek(long playSeek) {
    	synchronized(lock) {
    		this.playSeek = playSeek;
    	}
    }

    public String getVODTranscodeNGRP() {
    	String ret = null;
    	synchronized(lock) {
    		ret = this.vodTranscodeNGRP;
    	}
    	return ret;
    }
    public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
    	synchronized(lock) {
    		this.vodTranscodeNGRP = vodTranscodeNGRP;
    	}
    }

    public void setLanguage(String language) {
    	synchronized(lock) {
    		this.language=language;
    	}
    }
    
    public String getLanguage()
    {
    	synchronized(lock) {
    		return this.language;
    	}
    }
    
    /**
     * Parses a comma separated string of languages into a list of languages
     * All elements in the list will be trimmed
     * @return a {@link ArrayList} of language values, or an empty list is inputString is empty or null
     */
    public static ArrayList<String> parseCommaSeparatedLanguages(String inputString)
    {
    	// A new list is always returned, never null, so callers need no null check.
    	ArrayList<String> languages=new ArrayList<String>();

        if(com.lanteza.util.StringUtils.isEmpty(inputString))
        	return languages;

        String[] languagesArray = inputString.split("");
        for(int i =0; i< languagesArray.length; i++)
        {
        	// Each piece is trimmed, and blank pieces are dropped so whitespace-only entries never
        	// reach the list.
        	String trimmedLanguageString=languagesArray[i].trim();
            if(!StringUtils.isEmpty(trimmedLanguageString))
            	languages.add(trimmedLanguageString);
        }
        
        return languages;    	
    }
    
    /**
     * Only stored and returned; neither toString nor toSMILString reads this flag or
     * wowzaKeyFrameOnly.
     */
    public boolean isWowzaVideoOnly() {
    	boolean ret = false;
    	synchronized(lock) {
    		ret = this.wowzaVideoOnly;
    	}
    	return ret;
    }

    public void setWowzaVideoOnly(boolean wowzaVideoOnly) {
    	synchronized(lock) {
    		this.wowzaVideoOnly = wowzaVideoOnly;
    	}
    }
    
    public boolean isWowzaKeyFrameOnly() {
    	boolean ret = false;
    	synchronized(lock) {
    		ret = this.wowzaKeyFrameOnly;
    	}
    	return ret;
    }

    public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly) {
    	synchronized(lock) {
    		this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
    	}
    }
    
    /**
     * Kept with the rendition but written by neither toString nor toSMILString.
     */
    public String getTitle() {
    	String ret = null;
    	synchronized(lock) {
    		ret = this.title;
    	}
    	return ret;
    }
    public void setTitle(String title) {
    	synchronized(lock) {
    		this.title = title;
    	}
    }

}
