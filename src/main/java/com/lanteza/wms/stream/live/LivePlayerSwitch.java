package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream, with the state the player fills in while it
 * looks for the switch point.
 */
public class LivePlayerSwitch
{
	protected String name = null;
	protected String itemName = null;
	protected int playerTransition = 0;

	/**
	 * -1 in the public switch fields means not yet known. switchTimecodeFound stays false until
	 * the player sets it.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String itemName, int playerTransition)
	{
		this.name = name;
		this.itemName = itemName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public String getItemName()
	{
		return itemName;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
