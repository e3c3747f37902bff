/*
 * Publishes a server-side stream from an in-memory playlist, choosing a provider for each item
 * from its start value: a live source when start is -2 or lower, a media reader from the beginning
 * for -1, and a media reader with a seek for any other value. The factory methods get a Publisher
 * and publish the stream name. The first play or addToPlaylist call then starts a worker thread
 * that runs run(). That loop picks the current item under the shared lock and starts a provider
 * through startItem. It then calls the provider's play on each pass and moves to the next item
 * once play returns false, wrapping when repeat is set. Navigation methods only set nextItem,
 * which the loop takes on its next pass, and close sets a flag after which the loop closes the
 * provider and unpublishes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The single worker loop lives in run(). Playlist, item, provider and publisher state is guarded
 * by lock, while the listener list is guarded by its own monitor.
 */
public class Stream implements Runnable
{
	/**
	 * When true, startItem writes an info log line each time an item is started.
	 */
	private boolean switchLog = true;
	
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String name = null;
	private boolean closed = false;
	private Thread thread = null;
	private boolean threadRunning = false;
	/**
	 * Each item's index field is kept equal to its list position by every add and remove method,
	 * because run() finds the successor with getIndex() + 1. It is set to null when run() ends.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * The item the current provider is playing, or null when the loop is idle.
	 */
	private PlaylistItem currentItem = null;
	/**
	 * A pending jump set by play(int), next or previous; run() takes it at the top of its next
	 * pass and clears it.
	 */
	private PlaylistItem nextItem = null;
	/**
	 * When true, playback wraps to item 0 after the last item and may also restart an idle stream
	 * from item 0.
	 */
	private boolean repeat = true;
	/**
	 * Milliseconds the loop sleeps while idle or while the provider is waiting. startPublishing
	 * may replace the value from a stream property.
	 */
	private int pollingInterval = 75;
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets the idle loop start item 0 once even when repeat is false; play with clear=true sets it
	 * again.
	 */
	private boolean firstRun = true;
	private boolean sendOnMetadata = false;
	/**
	 * When false, start and length are in seconds and startItem multiplies them by 1000, so a
	 * length of 30 becomes a duration of 30000.
	 */
	private boolean timesInMilliseconds = false;
	private long startOnPreviousBufferTime = 4100;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's highest timecode before a new provider is built, spacing out the
	 * timecodes of consecutive items.
	 */
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;
	/**
	 * When set, running off the end of the playlist without repeat marks the stream closed, so
	 * run() tears down the provider and unpublishes.
	 */
	private boolean unpublishOnEnd = false;
	private double vodSpeed = 1.0;
	/**
	 * Time of the last wrap back to item 0, or -1 before the first wrap; it limits wrapping to
	 * roughly once per polling interval.
	 */
	private long lastSwitchTime = -1;
	
	/**
	 * Delegates to the four-argument overload with an instance name produced by a helper call.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String streamName)
	{
		return createInstance(vhost, applicationName, Base64.lastIndexOf(50 - -7, ""), streamName);
	}

	/**
	 * Returns null when no Publisher can be created. Otherwise the stream is already published
	 * under streamName, but no thread runs until an item is added.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String instanceName, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(vhost, applicationName, instanceName);
		if (publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher, streamName);
		}
		return stream;
	}
    
    /**
     * Exposes the monitor that guards the playlist and items, so callers can group several calls
     * under one lock.
     */
    public Object getLock()
    {
    	return lock;
    }

	/**
	 * Same as the four-argument factory, but takes the Publisher from an existing application
	 * instance.
	 */
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher, streamName);
		}
		return stream;
	}
	
	/**
	 * Reads an integer stream property for the polling interval, keeping the current value as the
	 * default. It then publishes the name before any provider exists.
	 */
	private final void startPublishing(Publisher publisher, String name)
	{
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.lastIndexOf(13 * 51, ""), pollingInterval);
		this.name = name;		
		this.publisher = publisher;
		this.publisher.publish(this.name);

	}

	public void run()
	{
		try
		{
			while (true)
			{
				IPublishingProvider localProvider;
				Publisher localPublisher;
				
				PlaylistItem newItem = null;
				PlaylistItem oldItem = null;
				boolean isPlaying = false;
				// A pending jump always wins. With nothing current and a non-empty playlist, item
				// 0 starts only on the first run or when repeat is on; otherwise the current item
				// keeps playing.
				synchronized(lock)
				{
					if (nextItem != null)
					{
						newItem = nextItem;
						oldItem = currentItem;
						currentItem = newItem;
						nextItem = null;
						isPlaying = true;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							if (firstRun || repeat)
							{
								newItem = playlist.get(0);
								oldItem = currentItem;
								currentItem = newItem;
								isPlaying = true;
							}
						}
					}
					else
						isPlaying = true;
				}
				
				// Listeners are notified outside the lock, so other threads calling Stream methods
				// are not blocked while callbacks run.
				if (oldItem != null)
					notifyItemStop(oldItem);
				
				if (!closed)
				{
					// Nothing to play, so the loop sleeps and checks again for new items or a
					// jump.
					if (!isPlaying)
					{
						Thread.sleep(pollingInterval);
	        			continue;
					}

					// A non-null newItem means a switch, and startItem builds and installs its
					// provider.
					if (newItem != null)
						startItem(newItem);
					firstRun = false;
				}

				// Checks closed under the lock and snapshots provider and publisher, so both can
				// be used without holding the lock.
				synchronized(lock)
				{
					if (closed)
						break;
					
					localProvider = provider;
					localPublisher = publisher;
				}

				// startItem leaves no provider when the publisher is gone, so the loop sleeps
				// instead of playing.
				if (localPublisher == null || localProvider == null)
				{
					Thread.sleep(pollingInterval);
        			continue;					
				}
				
				// A true result means the provider is still waiting on its source, so the item is
				// kept and the loop sleeps; false ends the item and the code below advances.
				boolean isWaitingForStream = localProvider.play(localPublisher);
				((MediaStream)localPublisher.getStream()).processSendDirectMessages();
        		
        		if (isWaitingForStream)
        		{
					Thread.sleep(pollingInterval);
        			continue;
        		}        		        			
        		
        		newItem = null;
        		oldItem = null;
        		long sleepTimeMillis = 0;
				// Advances after an item ends. For example, with 3 items and the current index at
				// 2, nextIndex 3 reaches the end: with repeat the loop goes back to item 0, and
				// without it currentItem becomes null and the idle branch takes over.
				synchronized(lock)
				{
        			if (currentItem != null)
        			{
        				long timeNow = System.currentTimeMillis();
    					int nextIndex = currentItem.getIndex() + 1;
        				if (nextIndex >= playlist.size())
            			{
            				if (playlist.size() > 0 && repeat)
            				{
            					// If the previous wrap happened less than one polling interval
            					// ago, for instance because every item ends at once, the loop
            					// sleeps one interval before wrapping. That sleep holds the lock.
            					if(lastSwitchTime >= 0 && (timeNow - lastSwitchTime) < pollingInterval)
            						sleepTimeMillis = pollingInterval;
            					
            					lastSwitchTime = timeNow;
                				newItem = playlist.get(0);
            					oldItem = currentItem;
            					currentItem = newItem;
            				}
            				else
            				{
                				oldItem = currentItem;
                				currentItem = null;
                				if (unpublishOnEnd)
                					closed = true;
            				}
            			}
                		else
                		{
                			newItem = playlist.get(nextIndex);
        					oldItem = currentItem;
        					currentItem = newItem;
                		}
        				
        				if(sleepTimeMillis > 0)
        					Thread.sleep(sleepTimeMillis);
        			}
				}
        			
				if (oldItem != null)
					notifyItemStop(oldItem);				
				
				if (newItem != null)
        			startItem(newItem);
			}
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the loop the same way close does.
			closed = true;
		}

		IPublishingProvider localProvider = null;
		Publisher localPublisher = null;
		// Detaches provider, publisher and playlist under the lock, so later calls see nulls.
		// Clearing threadRunning lets closeAndWait return, and the close and unpublish calls run
		// outside the lock.
		synchronized(lock)
		{
			localProvider = provider;
			localPublisher = publisher;
			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}
		
		if (localProvider != null)
		{
			localProvider.close();
		}
		
		if (localPublisher != null)
		{
			localPublisher.unpublish();
			localPublisher.close();
		}
	}
	
	/**
	 * Returns a snapshot list; the PlaylistItem objects inside it are the same ones the loop uses.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> copyPlaylist = new ArrayList<PlaylistItem>();
		
		synchronized(lock)
		{
			copyPlaylist.addAll(playlist);
		}
		
		return copyPlaylist;
	}
	
	public PlaylistItem getCurrentItem()
	{
		PlaylistItem copyCurrentItem  = null;
		synchronized(lock)
		{
			copyCurrentItem  = currentItem ;
		}
		
		return copyCurrentItem;
	}
	
	/**
	 * Appends an item and returns false once the stream is closed. With clear, the old list and
	 * current item are dropped and firstRun is set, so the loop restarts from item 0. The first
	 * call creates the worker thread, which is started after the lock is released.
	 */
	public boolean play(String name, int start, int length, boolean clear)
	{
		boolean startThread = false;
		PlaylistItem oldItem = null;
		synchronized(lock)
		{
			if (closed)
				return false;
	
			if (clear)
			{
				playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				firstRun = true;
			}
			
			int index = playlist.size();
			playlist.add(new PlaylistItem(name, start, length, index));
			
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}

		if (oldItem != null)
			notifyItemStop(oldItem);				
		if (startThread)
			thread.start();

		return true;
	}

	/**
	 * Clamps index into the range 0 to size, then renumbers from the insertion point. For example,
	 * inserting X at 1 into [A,B] gives [A,X,B], and B's index becomes 2.
	 */
	public boolean addToPlaylist(int index, String name, int start, int length)
	{
		boolean startThread = false;
		synchronized(lock)
		{
			if (closed)
				return false;
	
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
			playlist.add(index, new PlaylistItem(name, start, length, index));
			
			int size = playlist.size();
			for (int i=index; i<size; i++)
			{
				playlist.get(i).setIndex(i);
			}
			
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}
			
		if (startThread)
			thread.start();

		return true;
	}
	
	/**
	 * Inserts after the first item whose name equals afterItemName. If no item has that name,
	 * nothing is added, no thread starts and the method returns false.
	 */
	public boolean addToPlaylist(String afterItemName, String name, int start, int length)
	{
		boolean startThread = false;
		boolean isAdded = false;
		synchronized(lock)
		{
			int playListIndex = 0;
			int playListSize = playlist.size();
			while(playListIndex < playListSize)
			{
				if (playlist.get(playListIndex).getName().equals(afterItemName))
					break;
				playListIndex++;
			}
			
			if (playListIndex < playListSize)
			{
				playListIndex++;
				playlist.add(playListIndex, new PlaylistItem(name, start, length, playListIndex));
				isAdded = true;
				for (int i=playListIndex; i<playlist.size(); i++)
				{
					playlist.get(i).setIndex(i);
				}
				
				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					startThread = true;
				}
			}
		}
			
		if (startThread)
			thread.start();

		return isAdded;
	}

	
	/**
	 * Refuses to remove the playing item or the pending jump target and logs a warning instead; an
	 * index past the end is also only logged. After a removal, the items that follow are
	 * renumbered.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean removed = false;
		synchronized(lock)
		{
			int indexCurrentItem = currentItem == null?-1:currentItem.getIndex();
			int indexNextItem = nextItem == null?-1:nextItem.getIndex();
		
			if (index < playlist.size())
			{
				PlaylistItem item = playlist.get(index);
				if (index != indexCurrentItem && index != indexNextItem )
				{
					playlist.remove(index);
					removed = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(JSON.regionMatches("", 394 / 98) + index + Base64.lastIndexOf(17 - -59, "") + item.getName());
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.lastIndexOf(35 * 29, "") + index + JSON.regionMatches("", 3 * 39) + playlist.size());
			
			if (removed)
			{
				int size = playlist.size();
				for (int i=index; i<size; i++)
				{
					playlist.get(i).setIndex(i);
				}
			}

		}
		
		return removed;
	}

	/**
	 * Removes every item with the given name except the current and pending ones, then renumbers
	 * the whole list. It logs when nothing was removed.
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean removed = false;
		synchronized(lock)
		{
			int indexCurrentItem = currentItem == null?-1:currentItem.getIndex();
			int indexNextItem = nextItem == null?-1:nextItem.getIndex();
		
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			
			for(PlaylistItem item : playlist)			
				if (item.getName().equals(name))
				{
					int index = item.getIndex();
					if (index != indexCurrentItem && index != indexNextItem )
					{
						removeList.add(item);
						removed = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(JSON.regionMatches("", -29 - 1) + index + Base64.lastIndexOf(353 / 90, "") + item.getName());
					}
				}
			
			if (removed)
			{
				playlist.removeAll(removeList);
				int size = playlist.size();
				for (int i=0; i<size; i++)
				{
					playlist.get(i).setIndex(i);
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.regionMatches("", 1081 / 195) + name);

		}
		
		return removed;
	}

	/**
	 * Loads a playlist from an XML file. A root attribute may turn repeat on or off, and each
	 * matching element supplies name, start and length attributes. Any exception, including an
	 * unparsable number, returns false, and items already added stay in the playlist.
	 */
	public boolean play(String absFilePath)
	{
		try
		{
			File file = new File(absFilePath);
			
			// Create in memory document and parse the file
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);

			// Normalize the text representation
			doc.getDocumentElement().normalize();
			
			// A value that matches neither comparison leaves repeat unchanged.
			String repat = doc.getDocumentElement().getAttribute(JSON.regionMatches("", 47 * 45));
			if (repat.length() > 0)
			{
				synchronized(lock)
				{
					if (repat.equalsIgnoreCase(JSON.regionMatches("", -49 - -35)))
						repeat = true;
					else if (repat.equalsIgnoreCase(JSON.regionMatches("", 51 * 3)))
						repeat = false;
				}
			}

			// A file with no matching elements returns false and leaves the playlist untouched.
			NodeList playList = doc.getElementsByTagName(Base64.lastIndexOf(118 / 37, ""));
			if (playList.getLength() == 0)
				return false;

			for (int i = 0; i < playList.getLength(); i++)
			{
				Node childNode = playList.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element item = (Element)childNode;
					String name = item.getAttribute(Base64.lastIndexOf(405 / 58, ""));
					String startString = item.getAttribute(Base64.lastIndexOf(18 + 21, ""));
					String lengthString = item.getAttribute(Base64.lastIndexOf(-39 - -53, ""));
					// A missing start means 0, playing from the beginning; a missing length means
					// -1, so no duration is set.
					int start = 0;
					int length = -1;
					if (startString.length() > 0)
						start = Integer.parseInt(startString);
					if (lengthString.length() > 0)
						length = Integer.parseInt(lengthString);
					// Only the node at position 0 passes clear=true, so the file replaces the
					// existing playlist; a false result from play stops the loading.
					if (!play(name, start, length, i == 0))
						return false;
				}
			}
			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Only sets the flag; the loop sees it after its current sleep or its current provider play
	 * call returns.
	 */
	public void close()
	{
		synchronized (lock)
		{
			closed = true;
		}
	}
	
	/**
	 * Waits at most 3000 ms, checking every millisecond, for run() to clear threadRunning. It
	 * returns after the timeout even if the thread is still running.
	 */
	public void closeAndWait()
	{
		boolean isRunningThread;
		synchronized(lock)
		{
			closed = true;
			isRunningThread = threadRunning;
		}
		
		long timeStart = System.currentTimeMillis();
		
		if (isRunningThread)
		{
			while(true)
			{
				synchronized(lock)
				{
					isRunningThread = threadRunning;
				}
				
				long timeNow = System.currentTimeMillis();
				if (((timeNow - timeStart)) > 3000 || !isRunningThread)
					break;
				
				try
				{
					Thread.sleep(1);					
				}
				catch (Exception e) {}
			}
		}
			
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}		
	}
	
	public boolean getRepeat()
	{
		synchronized (lock)
		{
			return repeat;
		}
	}

	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}

	/**
	 * The index is reduced modulo the playlist size, so 5 with 3 items selects item 2. A negative
	 * index stays negative after % and is ignored.
	 */
	public void play(int index)
	{
		synchronized (lock)
		{
			if (closed)
				return;

			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Jumps relative to the current item and wraps forward; with 4 items, current index 2 and
	 * offset 2, the target is 0. With no current item it selects item 0.
	 */
	public void next(int offset)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + offset) % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	public void next()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + 1) % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Steps back one, wrapping from item 0 to the last item. With no current item it selects the
	 * last item.
	 */
	public void previous()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = playlist.size() - 1;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - 1;
				if (index < 0)
					index = playlist.size() - 1;
			}
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * A result below zero goes to the last item instead of wrapping by the remainder. For example,
	 * with 5 items, current index 1 and offset 3, the target is 4.
	 */
	public void previous(int offset)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int index = playlist.size() - 1;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - offset;
				if (index < 0)
					index = playlist.size() - 1;
			}
			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}

	/**
	 * Builds a provider for the item, swaps it in under the lock and closes the old one outside
	 * it. Listeners are told the item started even when no provider was built because the
	 * publisher is gone.
	 */
	private final void startItem(PlaylistItem item)
	{
		long timeNow = System.currentTimeMillis();
		
		IPublishingProvider newProvider = null;
		
		Publisher localPublisher = null;
		synchronized (lock)
		{
			localPublisher = publisher;
		}
		
		if (localPublisher != null && item != null)
		{
		
			String contextStr = localPublisher.getAppInstance().getContextStr() + "" + name;
			String itemName = item.getName();
			int start = item.getStart();
			int length = item.getLength();
			int index = item.getIndex();

			long maxTimecode = localPublisher.getMaxTimecode();
			// The offset is added only once the publisher has produced timecodes, so the new
			// item's timecodes continue after the last ones sent.
			if (maxTimecode > 0)
			{
				maxTimecode += timeOffsetBetweenItems;
			}

			// Live source item: the live-only settings apply here, including whether a missing
			// source stream ends the item.
			if (start <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.lastIndexOf(-15 - 61, "") + contextStr + Base64.lastIndexOf(31 * 23, "") + index + Base64.lastIndexOf(96 + 87, "") + itemName + JSON.regionMatches("", -41 - -35) + start + Base64.lastIndexOf(118 - 77, "") + length);
				newProvider = new PublishingProviderLive(localPublisher, maxTimecode, item.getName());
				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				((PublishingProviderLive)newProvider).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(timeNow);
				// A length of 0 or less sets no duration, so the item plays until its source ends;
				// a length of 10 in seconds becomes 10000.
				if (length > 0)
				{
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
				}
			}
			else if (start == -1)
			{
				// start == -1 reads the file from its beginning without seeking.
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.lastIndexOf(23 * 9, "") + contextStr + Base64.lastIndexOf(1322 / 202, "") + index + JSON.regionMatches("", 897 / 141) + itemName + JSON.regionMatches("", 16 + 27) + start + Base64.lastIndexOf(35 * 27, "") + length);

				newProvider = new PublishingProviderMediaReader(localPublisher, maxTimecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(timeNow);
				if (length > 0)
				{
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
				}
			}
			else
			{
				
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.lastIndexOf(198 / 54, "") + contextStr + JSON.regionMatches("", 894 / 214) + index + Base64.lastIndexOf(-17 - 14, "") + itemName + JSON.regionMatches("", 69 - 66) + start + Base64.lastIndexOf(483 / 154, "") + length);

				newProvider = new PublishingProviderMediaReader(localPublisher, maxTimecode, item.getName());
				((PublishingProviderMediaReader)newProvider).setSpeed(vodSpeed);
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(timeNow);
				// A seek happens only for a positive start, so 5 seconds becomes seek(5000) and 0
				// plays from the beginning.
				if (start > 0)
				{
					newProvider.seek(start * (timesInMilliseconds ? 1 : 1000));
				}
				if (length > 0)
				{
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
				}
			}
		}	

		// The new provider is installed before the old one is closed, so run() never snapshots a
		// provider that has already been closed.
		IPublishingProvider oldProvider = null;
		synchronized (lock)
		{
			oldProvider = provider;
			provider = newProvider;
		}
		
		if (oldProvider != null)
		{
			oldProvider.close();
		}
		
		notifyItemStart(item);
	}

	/**
	 * Returns the polling interval in ms that the thread used to handle publishing
	 * 
	 * Will be 75 by default
	 */
	
	public int getPollingInterval()
	{
		return pollingInterval;
	}

	/**
	 * Sets the polling interval in ms that the thread uses to handle the publishing
	 */
	
	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
	
	/**
	 * Returns the class used to publish
	 */
	public Publisher getPublisher()
	{
		Publisher localPublisher;
		synchronized(lock)
		{
			localPublisher = publisher;
		}
		return localPublisher;
	}
	
	/**
	 * Adds a class to listen changes in the playlist
	 */
	
	public void addListener(IStreamActionNotify listener)
	{
		// Listeners use their own monitor rather than lock, so adding or removing one does not
		// wait on playlist work.
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes a class listening for changes in the playlist
	 */

	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyItemStart(PlaylistItem item)
	{
		// Callbacks run on a copy of the listener list, so a listener may add or remove listeners
		// during its callback.
		List<IStreamActionNotify> copyListeners = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			copyListeners.addAll(listeners);
		}
		
		for (IStreamActionNotify listener : copyListeners)
			listener.onPlaylistItemStart(this, item);
	}
	
	private final void notifyItemStop(PlaylistItem item)
	{
		List<IStreamActionNotify> copyListeners = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			copyListeners.addAll(listeners);
		}
		
		for (IStreamActionNotify listener : copyListeners)
			listener.onPlaylistItemStop(this, item);
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		// Read by startItem, so the change applies from the next item started.
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		// Passed to each new provider in startItem; a provider already running keeps its setting.
		this.sendOnMetadata = sendOnMetadata;
	}
	
	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		// Read when an item starts, and it changes how start and length are scaled from then on.
		this.timesInMilliseconds = timesInMilliseconds;
	}
	
	/**
	 * 
	 * start playing the live stream at the last keyframe
	 * 
	 * live only
	 */
	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}
	
	/**
	 * 
	 * start playing the live stream at the last keyframe
	 * 
	 * live only
	 */
	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	/**
	 * 
	 * buffer time used when starting the live stream at a previous position
	 * 
	 * live only
	 */
	public long getStartLiveOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * 
	 * buffer time used when starting the live stream at a previous position
	 * 
	 * live only
	 */
	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		// Applied only to live source providers built after the change.
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	/**
	 * the time offset between two items used for timecode generation 
	 */
	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	/**
	 * the time offset between two items used for timecode generation 
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		// Takes effect when the next item's provider is created.
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}
	
	/**
	 * Moves to next playlist item if the source live stream is missing
	 */
	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return moveToNextIfLiveStreamMissing;
	}

	/**
	 * Moves to next playlist item if the source live stream is missing
	 */
	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing)
	{
		// Passed to live source providers; it has no effect on media reader items.
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}

	/**
	 * Enables to close a stream after the last item in the playlist is finished
	 */
	public boolean isUnpublishOnEnd()
	{
		return unpublishOnEnd;
	}

	/**
	 * When the playlist is finish, closes the stream
	 * 
	 * All remaining items in the playlist will not be played once the stream is closed
	 */
	public void setUnpublishOnEnd(boolean unpublishOnEnd)
	{
		// Checked only when the loop runs past the last item with repeat off.
		this.unpublishOnEnd = unpublishOnEnd;
	}
	
	/**
	 * For on-demand streams playback changes the speed playback.
	 * Default speed is 1.0
	 */
	public double getVODSpeed()
	{
		return vodSpeed;
	}

	/**
	 * For on-demand streams playback changes the speed playback.
	 * Default speed is 1.0
	 */
	public void setVODSpeed(double speed)
	{
		// Given to media reader providers as they are created; a live item ignores it.
		this.vodSpeed = speed;
	}

}
