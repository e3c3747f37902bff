/*
 * Acts as a JMX notification broadcaster for connection license limit events. getInstance lazily
 * creates one shared notifier. sendConnectionLicenseLimit builds a ConnectionLicenseLimit from a
 * client's host, application, instance, IP address and referrer, then sends its string form as the
 * notification's user data with a rising sequence number. getNotificationInfo declares the
 * notification types the broadcaster advertises.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public final static String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public final static String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";

	public final static String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public final static String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * Public and mutable; getInstance creates it on first use.
	 */
	public static AdminServerNotifier instance = null;
	
	/**
	 * Incremented after each send, so the first notification carries sequence 0, the next 1, and
	 * so on.
	 */
	private int notificationSequence = 0;
	
	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{  
		// A single MBeanNotificationInfo that lists four type strings under one name and
		// description.
		MBeanNotificationInfo[] infoObjects = new MBeanNotificationInfo[1];

		String[] notifys = new String[4];
		notifys[0] = JSON.regionMatches("", 109 - 39);
		notifys[1] = Base64.lastIndexOf(637 / 169, "");
		notifys[2] = JSON.regionMatches("", 31 * 53);
		notifys[3] = Base64.lastIndexOf(179 / 43, "");
		
        infoObjects[0] = new MBeanNotificationInfo(notifys, Base64.lastIndexOf(68 + 67, ""), "Acme License Limit Notifier");
        
        return infoObjects;
	}
	
	public static AdminServerNotifier getInstance()
	{
		// The first call creates the notifier, and later calls return that same object.
		if (instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String notifyType)
	{
		// A null client sends nothing.
		if (client != null)
		{
			ConnectionLicenseLimit connectionLicenseLimit = new ConnectionLicenseLimit();
			connectionLicenseLimit.setVhostName(client.getVHost().getName());
			// The application instance and application names are left null when the client has no
			// application instance.
			connectionLicenseLimit.setApplicationInstanceName((client.getAppInstance()!=null?client.getAppInstance().getName():null));
			connectionLicenseLimit.setApplicationName((client.getAppInstance()!=null?client.getApplication().getName():null));
			connectionLicenseLimit.setIpAddress(client.getIp());
			connectionLicenseLimit.setReferrer(client.getReferrer());
			
			String userData = connectionLicenseLimit.toString();

			AdminServerNotifier adminServerNotifier = AdminServerNotifier.getInstance();
            // notifyType is used as given and is not checked against the types listed in
            // getNotificationInfo.
            Notification nfy = new Notification(notifyType,userData,adminServerNotifier.notificationSequence++);
            adminServerNotifier.sendNotification(nfy);
		}
	}
}
