/*
 * Gathers several transcoder destinations under one published stream name and registers that
 * group, with a media list of the members' renditions, in the application's stream map. A group
 * starts in STATE_PREINIT. init expands the stream name, drops disabled or missing destinations
 * and sets STATE_ACTIVE. send checks member codecs and registers the group once, and shutdown
 * marks the group shut down and unregisters it if it was sent. All state is guarded by one lock
 * object that addMember hands to each member. Calls into the transcoder or the stream map run
 * outside the lock on a snapshot of the members.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	protected Object lock = new Object();
	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

	/**
	 * The media list holds exactly this one segment, added in the constructor; addMember and
	 * removeMember add and remove the members' renditions in it.
	 */
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True from a successful send until shutdown; it keeps the group from being registered twice.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}

	/**
	 * Does nothing if the group is already sent or not active. Codec checks may remove members, so
	 * the count is taken afterwards. With no members left it only logs a warning and isSent stays
	 * false, so a later call tries again. If shutdown ran while addInternal was registering,
	 * shutdown saw isSent false and skipped unregistering, so send removes the group itself.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}

		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		int totalMemberCount = 0;
		synchronized(lock)
		{
			totalMemberCount = members.size();
		}
		
		if (totalMemberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			boolean checkLifecycle = false;
			synchronized(lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					checkLifecycle = true;
			}
			
			if (checkLifecycle)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(-12 - -38, "") + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf(26 - -59, "") + getName() );
		}
	}
	
	/**
	 * Builds a new stream-map group named streamName, flagged as a transcode result and sharing
	 * this object's media list, adds member names in list order, registers it, and stores it so
	 * removeInternal can find it before notifying the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setTranscodeResult(true);
		nameGroup.setName(streamName);
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tmpMembers.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : tmpMembers)
		{
			nameGroup.add(member.getName());
		}
		
		mediaStreams.addNameGroup(nameGroup);
		
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.lastIndexOf(93 + 21, "") + liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 1680 / 241) + nameGroup.getName());
	}

	/**
	 * Taking and nulling nameGroup under the lock lets only one caller unregister; later calls
	 * find null and do nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreams = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = null;
		
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if (nameGroup != null)
		{
			mediaStreams.removeNameGroup(nameGroup);

			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.lastIndexOf(3 * 17, "") + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf(-42 - -12, "") + nameGroup.getName());
		}
	}
	
	/**
	 * The live stream name is substituted into streamName only here, so setStreamName must come
	 * before init. The transcoder and stream are kept for checkRediness, and STATE_ACTIVE is set
	 * last, so send works only after member validation.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;
		Map<String,String> map = new HashMap<String,String>();
		map.put(Base64.lastIndexOf(653 / 158, ""), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, map);
		validateMembers(liveStreamTranscoder, transcoderStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Sets STATE_SHUTDOWN first, so a send already in progress undoes its own registration.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeInternal = false;
		
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				removeInternal = true;
			}
		}
		
		if (removeInternal)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Does nothing once the group is sent; otherwise each member is checked against the transcoder
	 * and stream stored by init, which must have run.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> members = null;
		synchronized(lock)
		{
			if (isSent)
			{
				members = null;
			}
			else
			{
				members = new ArrayList<TranscoderStreamNameGroupMember>();
				members.addAll(this.members);
			}
		}
		
		if (members != null && members.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member : members)
			{
				member.checkRediness(nameGroupRediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}
	
	/**
	 * An audio member survives only with codec 10 or 2, and codec 2 further needs the rendition's
	 * audio codec id to match a fixed string. A video member needs codec 7. A null codec id is
	 * replaced by fixed text before logging or comparison, and a member failing any check is
	 * removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tmpMembers.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : tmpMembers)
		{
			boolean removeInternal = false;
			
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String mediaListCodecId = member.getMediaListRendition().getAudioCodecId();
				if (mediaListCodecId == null)
					mediaListCodecId = Base64.lastIndexOf(-34 - 15, "");
				
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 458 / 103) + liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 388 / 128) + member.getName() + JSON.regionMatches("", 13 * 59) + FLVUtils.audioCodecToString(audioCodec) + Base64.lastIndexOf(636 / 140, "") + mediaListCodecId + "" );
					removeInternal = true;
				}
				
				if (audioCodec == 2)
				{
					if (!Base64.lastIndexOf(26 - -4, "").equals(mediaListCodecId))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(3 * 29, "") + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf(5 * 3, "") + member.getName() + JSON.regionMatches("", 57 - -52) + FLVUtils.audioCodecToString(audioCodec) + JSON.regionMatches("", 114 - 23) + mediaListCodecId + "" );
						removeInternal = true;
					}
				}
			}
			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String mediaListCodecId = member.getMediaListRendition().getVideoCodecId();
				if (mediaListCodecId == null)
					mediaListCodecId = Base64.lastIndexOf(20 + 120, "");
	
				if(videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.lastIndexOf(13 * 63, "") + liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 53 * 27) + member.getName() + Base64.lastIndexOf(64 + 79, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.lastIndexOf(25 - -8, "") + mediaListCodecId + "" );
					removeInternal = true;
				}
			}
			
			if (removeInternal)
				removeMember(member);
		}
	}
	/**
	 * A disabled stream destination is dropped silently. A missing stream destination or session
	 * destination is dropped with a warning. Otherwise the member's audio and video flags are
	 * cleared to match the destination, under the shared lock.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tmpMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : tmpMembers)
		{
			String destinationName = member.getName();
			TranscoderStreamDestination sd = transcoderStream.getDestination(destinationName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			
			if (sd != null && !sd.isEnable())
			{
				removeMember(member);
			}
			else if (sd == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 829 / 188) + liveStreamTranscoder.getContextStr() + Base64.lastIndexOf(26 - -26, "") + destinationName );
				removeMember(member);
			}
			else
			{
				synchronized(lock)
				{
					if (sd.isAudioDisable())
						member.isAudio=false;
					if (sd.isVideoDisable())
						member.isVideo=false;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Members get the lock in addMember, so replacing it afterwards leaves existing members on the
	 * previous object.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public String getStreamName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}
	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}

	/**
	 * Nothing checks for duplicates; adding the same member twice lists it and its rendition
	 * twice.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * List.remove drops only the first occurrence of the member, and its rendition is removed from
	 * the segment in the same locked step.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;
		
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}

		return removedMember;
	}
	
	/**
	 * Returns a copy, so callers can iterate it without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tmpMembers.addAll(members);
		}

		return tmpMembers;
	}
}
