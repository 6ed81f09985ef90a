/*
 * Publishes one KNXAccessRemoteImpl on bundle start under three interfaces, so the same object
 * serves remote calls, receives frame events and takes configuration, and withdraws it on stop.
 * The registration properties give it the PID used for configuration, the event topic it listens
 * to, and the interfaces and methods marked for remote export.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.remote;

import java.util.Hashtable;

import com.zalnoren.mbs.services.knx.layerData.remote.KNXAccessRemote;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventHandler;

public class Activator implements BundleActivator, Constants {

	private static final String MODULE = "KNXAccess";

	/**
	 * Each entry joins the module name and a KNXAccessRemote method with a slash, and the list is
	 * published under remote.exported.methods.
	 */
	private static final String[] METHODS = {
		MODULE + "/getDataLinkServices",
		MODULE + "/readGroupValue",
		MODULE + "/writeGroupValueShort",
		MODULE + "/writeGroupValueLong",
		MODULE + "/readAllFrames",
		MODULE + "/readFramesAfter"
	};

	private static final String[] CLAZZES = { "*" };

	private static final String[] SERVICES = {
		KNXAccessRemote.class.getName(),
		EventHandler.class.getName(),
		ManagedService.class.getName()
	};

	private BundleContext context;

	private KNXAccessRemoteImpl knxAccessRemote;
	private ServiceRegistration knxAccessRemoteReg;

	public final void start(BundleContext context) throws Exception {
		this.context = context;
		registerRemoteService();
	}

	public void stop(BundleContext context) throws Exception {
		unregisterRemoteService();
		this.context = null;
	}

	private void registerRemoteService() {
		// The null check keeps a repeated call from registering a second instance.
		if (knxAccessRemoteReg == null) {
			Hashtable hashtable = new Hashtable(5);
			hashtable.put(Constants.SERVICE_PID, MODULE);
			hashtable.put("service.exported.interfaces", CLAZZES);
			hashtable.put("remote.exported.methods", METHODS);
			hashtable.put("event.topics", new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" });
			knxAccessRemote = new KNXAccessRemoteImpl(context);
			knxAccessRemoteReg = context.registerService(SERVICES, knxAccessRemote, hashtable);
		}
	}

	private void unregisterRemoteService() {
		// Unregistering first stops new lookups of the service before close() releases its
		// DataLink tracker.
		if (knxAccessRemoteReg != null) {
			knxAccessRemoteReg.unregister();
			knxAccessRemoteReg = null;
		}
		if (knxAccessRemote != null) {
			knxAccessRemote.close();
			knxAccessRemote = null;
		}
	}
}
