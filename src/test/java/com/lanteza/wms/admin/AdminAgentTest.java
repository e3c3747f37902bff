package com.lanteza.wms.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.modeler.AttributeInfo;
import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.Registry;
import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class AdminAgentTest
{
	private static final String VHOST = "jmxAdminVHost";

	@After
	public void tearDown()
	{
		Bootstrap.stop();
		// The server is a shared instance, so the vhost item added by homeWithVHost is removed to
		// keep it out of later tests.
		Server.getInstance().getVHostList().getVHostMap().remove(VHOST);
		System.clearProperty(Bootstrap.PROP_APPHOME);
	}

	/** the classes in a listener set that a vhost (or VHostSingleton, owner null) keeps without a getter */
	private static List<Class<?>> listenerTypes(Object owner, Class<?> declaring, String field) throws Exception
	{
		// Reads a private field by reflection; a null owner works only because the VHostSingleton
		// field is static.
		Field f = declaring.getDeclaredField(field);
		f.setAccessible(true);
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (Object listener : (Collection<?>)f.get(owner))
			types.add(listener.getClass());
		return types;
	}

	@Test
	public void startHandsTheServerToTheModelerAndHooksTheAgentIntoItsVHostAndStopUnhooksIt() throws Exception
	{
		// a home with the conf files, and the vhost item put in place the way the VHosts.xml loader would
		BootstrapTest.homeWithVHost(VHOST);
		Server server = Server.getInstance();

		// forget what an earlier start taught the modeler, so this start has to describe the server again
		Registry registry = Registry.getRegistry(null, null);
		ManagedBean learned = registry.findManagedBean(Server.class.getName());
		if (learned != null)
			registry.removeManagedBean(learned);

		// Stopped first so the start begins from a stopped server, whatever an earlier test left
		// running.
		Bootstrap.stop();
		Bootstrap.start();
		assertTrue(server.isRunning());
		assertTrue(AdminAgent.isMBeanServerRunning());

		// The agent hands the server to commons-modeler, which describes it (the connection counter among its
		// attributes). Its ObjectName is AGENT_DOMAINNAME + a hidden name = "", i.e. the pattern "*:*", which the
		// MBean server refuses: registration stops at this first component, so neither the counters nor the
		// AdminServerNotifier (licence-limit notices) reach the MBean server.
		ManagedBean described = registry.findManagedBean(Server.class.getName());
		assertNotNull(described);
		List<String> attributes = new ArrayList<String>();
		for (AttributeInfo attribute : described.getAttributes())
			attributes.add(attribute.getName());
		assertTrue(attributes.toString(), attributes.contains("connectionCounter"));

		// The agent's AdminVHostListener hooks the vhost the start brings up. Its MBeans (and those of the
		// Admin*Listeners below it) register only when Server.xml's admin interface list names their hidden
		// object kind, so none register. Down the chain, VHost.getApplication stops at its ConnectionNotifier
		// (licence key, MediaStreamBase.sinfo) before notifyApplicationCreate: AdminApplicationListener is not reached.
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOST);
		// Listeners are matched by class, since the agent creates the instances itself.
		assertTrue(listenerTypes(vhost, VHost.class, "applicationListeners").contains(AdminApplicationListener.class));
		assertTrue(listenerTypes(vhost, VHost.class, "acceptorListeners").contains(AdminAcceptorListener.class));
		assertTrue(listenerTypes(null, VHostSingleton.class, "listeners").contains(AdminVHostListener.class));

		// the stop shuts the agent down after the vhosts and takes its vhost listener off again
		Bootstrap.stop();
		// After stop the agent's listener must be gone from the singleton's set, so a later start
		// does not find two.
		assertFalse(listenerTypes(null, VHostSingleton.class, "listeners").contains(AdminVHostListener.class));
	}
}
