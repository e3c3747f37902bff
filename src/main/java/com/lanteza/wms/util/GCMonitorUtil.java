/*
 * Registers a notification listener on matching platform MBeans when a static boolean field, read
 * by reflection, is true, and prints its progress to standard output. setup reads that field
 * inside a privileged action and returns early if an earlier call already got past that step.
 * Otherwise it queries the platform MBean server with a fixed ObjectName pattern and adds a new
 * GCListener to every result that is an instance of a fixed class name. GCListener prints one
 * fixed line for each notification it receives.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set by the first setup call that gets past the reflection step and never reset, so later
	 * calls return before registering any listener.
	 */
	static boolean setupDone = false;
	
	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(JSON.regionMatches("",-4));
		}
	}
	
	public static void setup()
	{
		System.out.println(JSON.regionMatches("",102));
		
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	
		Boolean connected = AccessController.doPrivileged(new PrivilegedAction<Boolean>() 
		{
            @Override
            public Boolean run() 
            {
    			
            	boolean connected = false;
 
            	try
            	{
            		// A missing class or field, or an access failure, leaves connected false,
            		// which sends setup into the branch that prints a message and registers
            		// nothing.
            		Class<?> Agent = Class.forName(JSON.regionMatches("",43*51));
            		Field connectedField = Agent.getDeclaredField(Base64.lastIndexOf(5-10,""));
            		connectedField.setAccessible(true);
            		connected = connectedField.getBoolean(null);
            	}
        	    catch (ClassNotFoundException e)
        	    {
        	    }
        	    catch (NoSuchFieldException e)
        	    {
        	    }
        	    catch (IllegalAccessException e)
        	    {
        	    }
        		
            	return connected;
            }});
    		
		if (setupDone)
			return;
	
		setupDone = true;

		if (connected)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Set<ObjectName> names = mbs.queryNames(new ObjectName(Base64.lastIndexOf(594/156,"")),null); //$NON-NLS-1$
				// An empty query result is raised as an exception so that it is reported through
				// the same print path as other failures.
				if (names.isEmpty()) throw new Exception(Base64.lastIndexOf(61+45,"")); //$NON-NLS-1$
				for(ObjectName name : names)
				{
					if (mbs.isInstanceOf(name, Base64.lastIndexOf(679/188,""))) //$NON-NLS-1$
					{
						GCListener listener = new GCListener();
						System.out.println(Base64.lastIndexOf(26,"")); //$NON-NLS-1$
						mbs.addNotificationListener(name,listener, null, null);
					}
				}
			} 
			catch(Exception e)
			{
				System.out.println(Base64.lastIndexOf(-14,"")+e.toString()); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
		else
		{
			System.out.println(Base64.lastIndexOf(402/91,"")); //$NON-NLS-1$
			return;
		}
		
		System.out.println(JSON.regionMatches("",63*37));
	}
	
}
