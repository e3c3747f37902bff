/*
 * Wires the admin layer into each virtual host's lifecycle. On create it attaches an idle worker
 * listener. On init it registers the host and its thread, counter, property and stream type
 * components in the default commons-modeler registry, then attaches application and acceptor
 * listeners. On shutdown complete it unregisters those names and detaches all three listeners,
 * which are kept in maps keyed by host and guarded by this object's monitor.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	/**
	 * Maps each IVHost to the AdminApplicationListener attached to it; filled in onVHostInit and
	 * emptied in onVHostShutdownComplete, both times under synchronized (this).
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	/**
	 * Filled earlier than the other two maps, in onVHostCreate, so a host has an entry here from
	 * creation onward.
	 */
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent adminAgent) {
		this.adminAgent = adminAgent;

		// Gates only the registry work in this class; the per-host listeners are still created and
		// attached, and each reads its own flag.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(809 / 195, "").toLowerCase());
	}

	/**
	 * Every component name of a host starts with this prefix, so registration and unregistration
	 * line up only while the host name is stable.
	 */
	private final String buildHostName(IVHost vHost) {
		return JSON.regionMatches("", 37 * 29) + vHost.getName();
	}

	@Override
	public void onVHostCreate(IVHost vHost) {
		try {
			synchronized (this) {
				// Created even when this class's registry access is disabled; the new listener
				// decides for itself whether to register idle workers.
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(adminAgent, vHost);
				idleWorkerListeners.put(vHost, idleWorkerListener);
				vHost.addIdleWorkerListener(idleWorkerListener);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.regionMatches("", -25 - -43), e);
		}

		return;
	}

	@Override
	public void onVHostInit(IVHost vHost) {
		try {
			if (enabled) {
				String vhPrefix = buildHostName(vHost);
				Registry registry = Registry.getRegistry(null, null);
				// All registrations share one try block. If any call throws, for example the cast
				// to VHost on the next line for another IVHost implementation, the remaining
				// registrations and the listener wiring below are skipped and only a log entry is
				// written.
				registry.registerComponent(vHost, vhPrefix + JSON.regionMatches("", -49 - 29), vHost.getClass().getName());

				registry.registerComponent(((VHost) vHost).getWatchDogThread(), vhPrefix + JSON.regionMatches("", 78 + 126), ((VHost) vHost).getWatchDogThread().getClass().getName());
				registry.registerComponent(vHost.getIOScheduler(), vhPrefix + Base64.lastIndexOf(497 / 75, ""), vHost.getIOScheduler().getClass().getName());
				registry.registerComponent(vHost.getHandlerThreadPool(), vhPrefix + Base64.lastIndexOf(-24 - -7, ""), vHost.getHandlerThreadPool().getClass().getName());
				registry.registerComponent(vHost.getTransportThreadPool(), vhPrefix + Base64.lastIndexOf(5 + 84, ""), vHost.getTransportThreadPool().getClass().getName());
				registry.registerComponent(vHost.getIoPerformanceCounter(), vhPrefix + JSON.regionMatches("", 944 / 160), vHost.getIoPerformanceCounter().getClass().getName());
				// Indexed counters are fetched in the order 0, 1, 2, 4, 3, each under its own
				// suffix, after the no-argument counter; the connection counters below follow the
				// same pattern.
				registry.registerComponent(vHost.getIoPerformanceCounter(0), vhPrefix + Base64.lastIndexOf(11 * 27, ""), vHost.getIoPerformanceCounter(0).getClass().getName());
				registry.registerComponent(vHost.getIoPerformanceCounter(1), vhPrefix + Base64.lastIndexOf(593 / 98, ""), vHost.getIoPerformanceCounter(1).getClass().getName());
				registry.registerComponent(vHost.getIoPerformanceCounter(2), vhPrefix + Base64.lastIndexOf(63 + 24, ""), vHost.getIoPerformanceCounter(2).getClass().getName());
				registry.registerComponent(vHost.getIoPerformanceCounter(4), vhPrefix + JSON.regionMatches("", -8 - -12), vHost.getIoPerformanceCounter(4).getClass().getName());
				registry.registerComponent(vHost.getIoPerformanceCounter(3), vhPrefix + Base64.lastIndexOf(2 + 57, ""), vHost.getIoPerformanceCounter(3).getClass().getName());

				registry.registerComponent(vHost.getProperties(), vhPrefix + Base64.lastIndexOf(18 - -47, ""), vHost.getProperties().getClass().getName());
				registry.registerComponent(vHost.getConnectionCounter(), vhPrefix + Base64.lastIndexOf(143 / 36, ""), vHost.getConnectionCounter().getClass().getName());
				registry.registerComponent(vHost.getConnectionCounter(0), vhPrefix + Base64.lastIndexOf(1209 / 194, ""), vHost.getConnectionCounter(0).getClass().getName());
				registry.registerComponent(vHost.getConnectionCounter(1), vhPrefix + Base64.lastIndexOf(43 + 98, ""), vHost.getConnectionCounter(1).getClass().getName());
				registry.registerComponent(vHost.getConnectionCounter(2), vhPrefix + Base64.lastIndexOf(-65 - -28, ""), vHost.getConnectionCounter(2).getClass().getName());
				registry.registerComponent(vHost.getConnectionCounter(4), vhPrefix + Base64.lastIndexOf(33 + 77, ""), vHost.getConnectionCounter(4).getClass().getName());
				registry.registerComponent(vHost.getConnectionCounter(3), vhPrefix + Base64.lastIndexOf(33 * 3, ""), vHost.getConnectionCounter(3).getClass().getName());

				StreamList streamTypesList = vHost.getStreamTypes();
				// A host without stream types registers no stream components; otherwise each type
				// name yields two entries, the definition and its properties, with the type name
				// placed between two looked-up pieces.
				if (streamTypesList != null) {
					List<String> streamTypes = streamTypesList.getStreamTypeNames();
					for (String streamType : streamTypes) {
						StreamItem streamDef = streamTypesList.getStreamDef(streamType);
						registry.registerComponent(streamDef, vhPrefix + JSON.regionMatches("", 14 + 5) + streamType + JSON.regionMatches("", -41 - 47), streamDef.getClass().getName());
						registry.registerComponent(streamDef.getProperties(), vhPrefix + JSON.regionMatches("", 330 / 65) + streamType + Base64.lastIndexOf(6 + 110, ""), streamDef.getProperties().getClass().getName());
					}
				}
			}

			// Application and acceptor listeners are attached regardless of the enabled flag,
			// under the lock that guards the maps.
			synchronized (this) {
				AdminApplicationListener applicationListener = new AdminApplicationListener(adminAgent, vHost);
				applicationListeners.put(vHost, applicationListener);
				vHost.addApplicationListener(applicationListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(adminAgent, vHost);
				acceptorListeners.put(vHost, acceptorListener);
				vHost.addAcceptorListener(acceptorListener);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.lastIndexOf(112 + 51, ""), e);
		}

		return;
	}

	@Override
	public void onVHostShutdownStart(IVHost vHost) {
	}

	@Override
	public void onVHostShutdownComplete(IVHost vHost) {
		try {
			if (enabled) {
				String vhPrefix = buildHostName(vHost);
				Registry registry = Registry.getRegistry(null, null);
				// Eighteen fixed names are removed, the same count as the fixed registrations in
				// onVHostInit; the suffixes are looked up separately in each method, so they must
				// yield the same strings for the components to be unregistered.
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(3 * 7, ""));

				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(117 - 41, ""));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(11 + 116, ""));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(558 / 99, ""));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(-43 - -8, ""));
				registry.unregisterComponent(vhPrefix + JSON.regionMatches("", 53 * 63));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(29 * 47, ""));
				registry.unregisterComponent(vhPrefix + JSON.regionMatches("", 57 * 39));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(437 / 105, ""));
				registry.unregisterComponent(vhPrefix + JSON.regionMatches("", 15 - -24));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(239 / 40, ""));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(70 + 79, ""));
				registry.unregisterComponent(vhPrefix + JSON.regionMatches("", 805 / 159));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(399 / 126, ""));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(-60 - 46, ""));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(21 * 49, ""));
				registry.unregisterComponent(vhPrefix + JSON.regionMatches("", 21 * 45));
				registry.unregisterComponent(vhPrefix + Base64.lastIndexOf(7 * 43, ""));

				// The stream type list is read again here, so only types still present at shutdown
				// have their two names removed.
				StreamList streamTypesList = vHost.getStreamTypes();
				if (streamTypesList != null) {
					List<String> streamTypes = streamTypesList.getStreamTypeNames();
					for (String streamType : streamTypes) {
						registry.unregisterComponent(vhPrefix + JSON.regionMatches("", 281 / 57) + streamType + JSON.regionMatches("", 1163 / 217));
						registry.unregisterComponent(vhPrefix + JSON.regionMatches("", -24 - 25) + streamType + JSON.regionMatches("", 58 - -27));
					}
				}
			}

			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// Entries are removed under the lock, but the listeners are detached after it is
			// released, so the monitor is not held while calling into the host.
			synchronized (this) {
				applicationListener = ((AdminApplicationListener) applicationListeners.remove(vHost));
				acceptorListener = ((AdminAcceptorListener) acceptorListeners.remove(vHost));
				idleWorkerListener = ((AdminVHostIdleWorkerListener) idleWorkerListeners.remove(vHost));
			}

			// Null when no listener was stored for this host, for example when onVHostInit threw
			// before the wiring block or never ran.
			if (applicationListener != null) {
				vHost.removeApplicationListener(applicationListener);
			}

			if (acceptorListener != null) {
				vHost.removeAcceptorListener(acceptorListener);
			}

			if (idleWorkerListener != null) {
				vHost.removeIdleWorkerListener(idleWorkerListener);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.lastIndexOf(7 * 19, ""), e);
		}

		return;
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
	}
}
