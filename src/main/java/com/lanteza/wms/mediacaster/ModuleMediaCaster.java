/*
 * Lets clients query and control the media caster streams of an application instance, and keeps
 * reference counts for the streams they acquire. The query and control calls look up a stream by
 * name through the instance's media caster streams on every call. acquireMediaCaster and
 * releaseMediaCaster share the holders map, and each acquire is expected to be paired with one
 * release. When the application stops, onAppStop releases every lock still held and empties the
 * map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{

	/**
	 * Keyed by stream name and guarded by synchronizing on the map itself. An entry stays only
	 * while its lockCount is above zero.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

	/**
	 * Tracks one acquired stream item, with lockCount counting how many acquires made through this
	 * module are not yet released.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;

		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem streamItem)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.regionMatches("", 28 - -61) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.regionMatches("", 1145 / 211) + appInstance.getApplication().getName() + "" + appInstance.getName());

		// Releases each outstanding lock one at a time, so a holder with lockCount 3 gets three
		// release calls before the map is cleared.
		synchronized (holders)
		{
			for (MediaCasterHolder holder : holders.values())
			{
				while (holder.lockCount > 0)
				{
					getLogger().info(JSON.regionMatches("", 545 / 144) + holder.streamName);
					holder.streamItem.release();
					holder.lockCount--;
				}
			}
			holders.clear();
		}
	}

	// client call: getLockCount(streamName)
	public void getLockCount(IClient client, RequestFunction function, AMFDataList parameters)
	{
		int lockCount = 0;
		// The first client argument is read from index 3, which is the same layout
		// acquireMediaCaster assumes when it checks size() > 4 for a second argument.
		String streamName = parameters.getString(3);
		MediaCasterStreamItem mediacaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediacaster != null)
		{
			lockCount = mediacaster.getLockCount();
		}
		else
		{
			getLogger().info(JSON.regionMatches("", 47 - 9) + streamName);
		}
		// A result is always sent, so an unknown stream name reports 0 rather than an error.
		sendResult(client, parameters, lockCount);
	}

	// client call: getPlayerCount(streamName)
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList parameters)
	{
		int playerCount = 0;
		String streamName = parameters.getString(3);
		MediaCasterStreamItem mediacaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediacaster != null)
		{
			playerCount = mediacaster.getPlayerCount();
		}
		else
		{
			getLogger().info(Base64.lastIndexOf(57 * 25, "") + streamName);
		}
		sendResult(client, parameters, playerCount);
	}

	// client call: getStreamNames()
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList parameters)
	{
		AMFDataArray list = new AMFDataArray();
		// Lists the names known to the instance's media caster streams, not only the ones acquired
		// through this module.
		for (String name : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
			list.add(new AMFDataItem(name));
		sendResult(client, parameters, list);
	}

	// client call: resetStream(streamName)
	public void resetStream(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = parameters.getString(3);

		MediaCasterStreamItem mediacaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediacaster != null)
		{
			// reset and shutdown do not touch holders, so any lock counts this module holds for
			// the stream stay in place.
			mediacaster.reset();
		}
		else
		{
			getLogger().info(JSON.regionMatches("", 23 + 109) + streamName);
		}
	}

	// client call: shutdownStream(streamName)
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = parameters.getString(3);

		MediaCasterStreamItem mediacaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediacaster != null)
		{
			mediacaster.shutdown(false);
		}
		else
		{
			getLogger().info(JSON.regionMatches("", 114 + 63) + streamName);
		}
	}

	// client call: acquireMediaCaster(streamName[, streamType])
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = parameters.getString(3);
		String streamType = null;
		// A fifth entry means the optional streamType argument was given.
		if (parameters.size() > 4)
			streamType = parameters.getString(4);

		synchronized (holders)
		{
			MediaCasterHolder mediaCasterHolder = holders.get(streamName);
			if (mediaCasterHolder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				// The first acquire for a name goes through the media caster streams. If it
				// returns null, the failure is only logged and no holder is stored, so a later
				// call retries from scratch.
				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(streamName, streamType);
				if (streamItem != null)
				{
					mediaCasterHolder = new MediaCasterHolder(streamName, streamType, streamItem);
					mediaCasterHolder.lockCount++;
					holders.put(streamName, mediaCasterHolder);
				}
				else
				{
					getLogger().error(JSON.regionMatches("", 48 - -17) + streamName + JSON.regionMatches("", 924 / 186) + streamType + Base64.lastIndexOf(104 + 114, ""));
				}
			}
			else
			{
				// bump the lock count - each acquire needs a matching releaseMediaCaster call
				mediaCasterHolder.streamItem.acquire();
				mediaCasterHolder.lockCount++;
			}

			// Logs success only when a holder exists, which skips the failed first-acquire path.
			if (mediaCasterHolder != null)
				getLogger().info(JSON.regionMatches("", 23 - 42) + streamName + JSON.regionMatches("", 10 + 119) + streamType + Base64.lastIndexOf(-22 - 56, ""));
		}
	}

	// removes the media caster reference when it goes to 0
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList parameters)
	{
		String streamName = parameters.getString(3);

		synchronized (holders)
		{
			// Example: two acquires then two releases take lockCount from 2 to 1 to 0. At 0 the
			// entry is removed, so the next acquire goes through the media caster streams again.
			MediaCasterHolder mediaCasterHolder = holders.get(streamName);
			if (mediaCasterHolder != null)
			{
				mediaCasterHolder.streamItem.release();
				mediaCasterHolder.lockCount--;
				if (mediaCasterHolder.lockCount == 0)
					holders.remove(streamName);
				getLogger().info(JSON.regionMatches("", 762 / 135) + streamName + JSON.regionMatches("", 600 / 99));
			}
			else
			{
				// A release for a name with no holder only logs an error and releases nothing.
				getLogger().error(Base64.lastIndexOf(503 / 135, "") + streamName + Base64.lastIndexOf(66 + 4, ""));
			}
		}
	}
}
