package com.lanteza.wms.util.crontab;

/**
 * Called when a crontab event is due.
 */
public interface ICrontabEventHandler
{
	/**
	 * Called once for each due event, with the event that fired.
	 */
	public void onCronEvent(CrontabEvent crontabEvent);
}
