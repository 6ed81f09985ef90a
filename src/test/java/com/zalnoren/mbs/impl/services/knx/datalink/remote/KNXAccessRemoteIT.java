/*
 * Runs the built bundles inside an embedded Felix framework and drives the KNX access service
 * through reflection, because the bundles load their own copies of the shared types. start gives
 * each test a fresh framework with every jar installed and started, and stop shuts it down. The
 * DataLinks registered by the -stubs.jar bundle post every frame they are asked to send to
 * EventAdmin, and post feeds frames the same way. As a result, the service's stored frame list,
 * read through frames and sent, is where every result is checked. configure changes settings
 * through ConfigurationAdmin and then polls until a sent frame's third byte, the first control
 * field, shows them.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the built bundles in Felix and calls the KNXAccessRemote service from the registry; the
 * stand-in DataLinks send each frame back as an event, so stored frames show what was sent.
 */
public class KNXAccessRemoteIT {

	/**
	 * Used both to track the service and, after its bundle stops, to check that the registry no
	 * longer holds it.
	 */
	private static final String KNX_ACCESS = "com.zalnoren.mbs.services.knx.layerData.remote.KNXAccessRemote";
	/**
	 * These must match the PIDs that the -stubs.jar bundle registers its two DataLinks under.
	 */
	private static final String LINK_1 = "knx.link.1";
	private static final String LINK_2 = "knx.link.2";

	private Framework framework;
	private BundleContext context;
	/**
	 * knx is the bundle whose jar name starts with knxaccess. Its class loader supplies cEMI,
	 * Event and ConfigurationException, so the objects and checks match the bundle's types.
	 */
	private Bundle knx, stubs;
	/**
	 * Held as Object and reached through call, since casting to the test's copies of these types
	 * would fail.
	 */
	private Object knxAccess, eventAdmin;

	@Before
	public void start() throws Exception {
		// The stand-in console waits on this instead of the test's standard input.
		System.setIn(new PipedInputStream(new PipedOutputStream()));
		// onFirstInit wipes target/it-felix when each new framework first initialises, so bundles
		// installed by an earlier test do not linger.
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, "target/it-felix");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		// EventAdmin starts before ConfigAdmin is installed, so it keeps its defaults: when its
		// configuration arrives it rebuilds its handler list and drops the events sent meanwhile.
		File[] jars = new File(System.getProperty("bundles.dir")).listFiles();
		// The key is false for eventadmin jars, and false sorts before true, so those jars are
		// installed first. The sort is stable, so the other jars keep their listFiles order.
		Arrays.sort(jars, Comparator.comparing(jar -> !jar.getName().contains("eventadmin")));
		List bundles = new ArrayList();
		for (File jar : jars) {
			Bundle bundle = context.installBundle(jar.toURI().toString());
			if (jar.getName().endsWith("-stubs.jar")) {
				stubs = bundle;
			} else if (jar.getName().startsWith("knxaccess")) {
				knx = bundle;
			} else if (jar.getName().contains("eventadmin")) {
				// Started at once, before the remaining jars, including ConfigurationAdmin, are
				// installed.
				bundle.start();
			}
			bundles.add(bundle);
		}
		// Starting the already active EventAdmin bundle again has no effect.
		for (Object bundle : bundles) {
			((Bundle) bundle).start();
		}
		// waitForService returns null after 5 s if the service is absent; the first test checks
		// for that.
		knxAccess = service(KNX_ACCESS);
		eventAdmin = service("org.osgi.service.event.EventAdmin");
	}

	@After
	public void stop() throws Exception {
		framework.stop();
		// stop only begins an asynchronous shutdown, so the test waits up to 10 s for it to finish
		// before the next test reuses the storage directory.
		framework.waitForStop(10000);
	}

	@Test
	public void startRegistersAndStopWithdrawsTheService() throws Throwable {
		assertEquals(true, knxAccess != null);
		knx.stop();
		assertNull(context.getAllServiceReferences(KNX_ACCESS, null));
		// The object fetched before the stop is kept, and the test expects it to throw
		// NullPointerException once its bundle is stopped.
		expect(NullPointerException.class, "getDataLinkServices");
	}

	@Test
	public void getDataLinkServicesListsPidsOrNull() throws Throwable {
		// Compared as sets, so the order of the PIDs is not asserted.
		assertEquals(new HashSet(Arrays.asList(LINK_1, LINK_2)), new HashSet((List) call(knxAccess, "getDataLinkServices")));
		// Stopping this bundle withdraws both DataLinks, and the result is then expected to be
		// null, not an empty list.
		stubs.stop();
		assertNull(call(knxAccess, "getDataLinkServices"));
	}

	@Test
	public void readGroupValueSendsRead() throws Throwable {
		call(knxAccess, "readGroupValue", LINK_2, "1/2/3");
		// 1/2/3 gives 1<<11 | 2<<8 | 3 = 2563 = 0A 03. BC is B0 | priority 3<<2 with no ack bit.
		// 01 is the two TPCI/APCI bytes minus one.
		assertEquals(LINK_2 + " 11 00 BC E0 00 00 0A 03 01 00 00", sent());
	}

	@Test
	public void writeGroupValueShortSendsValueInApci() throws Throwable {
		call(knxAccess, "writeGroupValueShort", LINK_1, "1/2/3", 1);
		// The value 1 is carried in the APCI byte as 80 | 01 = 81.
		assertEquals(LINK_1 + " 11 00 BC E0 00 00 0A 03 01 00 81", sent());
	}

	@Test
	public void writeGroupValueLongSendsDataBytesToAnyLink() throws Throwable {
		call(knxAccess, "writeGroupValueLong", null, "1/2/3", new byte[] { 0x0C, 0x1A });
		// The PID is cut off because either link may be chosen. Both PIDs have the same length, so
		// the cut is right for either. The length byte 03 counts four bytes after the header,
		// minus one.
		assertEquals(" 11 00 BC E0 00 00 0A 03 03 00 80 0C 1A", sent().substring(LINK_1.length()));
	}

	@Test
	public void framesAreKeptSortedAndBounded() throws Throwable {
		// 105 frames against the bound of 100 mean the five oldest are dropped. The first kept
		// frame is therefore timestamp 6, and 105 shows as byte 69.
		for (int i = 1; i <= 105; i++) {
			post(i, LINK_1);
		}
		List frames = frames(null);
		assertEquals(100, frames.size());
		assertEquals("6 knx.link.1 06", frames.get(0));
		assertEquals("105 knx.link.1 69", frames.get(99));
	}

	@Test
	public void outOfOrderAndEqualTimestampsLandInOrder() throws Throwable {
		post(10, LINK_1);
		post(30, LINK_1);
		post(20, LINK_1);
		// This frame ties with the link.1 frame at 20 and is expected after it, which is both the
		// order posted and PID order.
		post(20, LINK_2);
		post(5, LINK_2);
		assertEquals(Arrays.asList("5 knx.link.2 05", "10 knx.link.1 0A", "20 knx.link.1 14", "20 knx.link.2 14", "30 knx.link.1 1E"), frames(null));
	}

	@Test
	public void readAllFramesGivesAllOrThoseOfOneLink() throws Throwable {
		post(1, LINK_1);
		post(2, LINK_2);
		post(3, LINK_1);
		assertEquals(3, frames(null).size());
		assertEquals(Arrays.asList("1 knx.link.1 01", "3 knx.link.1 03"), frames(LINK_1));
	}

	@Test
	public void readFramesAfterGivesFramesAtOrAfterTime() throws Throwable {
		post(10, LINK_1);
		post(20, LINK_2);
		post(30, LINK_1);
		// 20 is included, so the bound is inclusive. A time past every frame gives an empty list,
		// not null.
		assertEquals(Arrays.asList("20 knx.link.2 14", "30 knx.link.1 1E"), strings(call(knxAccess, "readFramesAfter", null, 20L)));
		assertEquals(0, ((List) call(knxAccess, "readFramesAfter", null, 31L)).size());
	}

	@Test
	public void configurationAdminSetsAckAndLowersMaxFrames() throws Throwable {
		for (int i = 1; i <= 5; i++) {
			post(i, LINK_2);
		}
		// configure itself adds frames by sending reads. After max.frames 2 is applied, only two
		// remain. BE is BC with the ack bit 02 set.
		configure(settings(2, Boolean.TRUE), " BE ");
		assertEquals(LINK_1 + " 11 00 BE E0 00 00 0A 03 01 00 00", sent());
		assertEquals(2, frames(null).size());
	}

	@Test
	public void deletedConfigurationResetsBoth() throws Throwable {
		configure(settings(2, Boolean.TRUE), " BE ");
		// After the delete, reads go back to BC, and the frame list again grows past 2.
		configure(null, " BC ");
		post(1, LINK_2);
		post(2, LINK_2);
		assertEquals(true, frames(null).size() > 2);
	}

	@Test
	public void refusedMaxFramesRestoresDefault() throws Throwable {
		configure(settings(2, Boolean.TRUE), " BE ");
		// Each refusal is tried from max.frames 2: the value missing, not a number, zero, then
		// negative.
		Object[] refused = { null, "abc", 0, -1 };
		for (int i = 0; i < refused.length; i++) {
			// The service's updated method is called directly, bypassing ConfigurationAdmin, to
			// reset the bound to 2 before each refusal.
			call(knxAccess, "updated", settings(2, null));
			expect(knx.loadClass("org.osgi.service.cm.ConfigurationException"), "updated", settings(refused[i], null));
			int size = frames(null).size();
			post(1, LINK_2);
			post(2, LINK_2);
			// With the bound still at 2, two more posts could not grow the list by two, so the
			// growth shows the default was restored.
			assertEquals(size + 2, frames(null).size());
		}
	}

	@Test
	public void badCallsThrowIllegalArgumentException() throws Throwable {
		Class iae = IllegalArgumentException.class;
		// An unknown PID, a null address and a short value of 64 (above 63) are each expected to
		// be refused.
		expect(iae, "readGroupValue", "knx.link.9", "1/2/3");
		expect(iae, "readGroupValue", LINK_1, null);
		expect(iae, "writeGroupValueShort", LINK_1, "1/2/3", 64);
		// Each entry breaks one rule. 32 exceeds the 5-bit main group, 8 the 3-bit middle group,
		// 2048 the 11-bit sub group and 65536 the 16-bit whole. The letters fail to parse, and
		// there are four parts.
		String[] bad = { "32/0/0", "1/8/0", "1/2048", "65536", "a/b/c", "1/2/3/4" };
		for (int i = 0; i < bad.length; i++) {
			expect(iae, "readGroupValue", LINK_1, bad[i]);
		}
		stubs.stop();
		// With no DataLinks left, even a null link, meaning any link, is refused.
		expect(iae, "readGroupValue", null, "1/2/3");
	}

	@Test
	public void groupAddressForms() throws Throwable {
		// All four forms give 2563: 1<<11 | 515 is 2048 + 515, and the dotted form uses a
		// different separator.
		String[] forms = { "1/2/3", "1/515", "2563", "1.2.3" };
		for (int i = 0; i < forms.length; i++) {
			call(knxAccess, "readGroupValue", LINK_1, forms[i]);
			assertEquals(LINK_1 + " 11 00 BC E0 00 00 0A 03 01 00 00", sent());
		}
	}

	private Object service(String clazz) throws InterruptedException {
		ServiceTracker tracker = new ServiceTracker(context, clazz, null);
		// All services, as the test's copies of their types differ from the bundles'.
		tracker.open(true);
		return tracker.waitForService(5000);
	}

	/** Sends a frame event through EventAdmin, its one frame byte being the timestamp. */
	private void post(long timestamp, String pid) throws Throwable {
		Map props = new HashMap();
		props.put("timestamp", Long.valueOf(timestamp));
		props.put("frame", knx.loadClass("com.zalnoren.mbs.services.knx.cemi.cEMI").getConstructor(byte[].class).newInstance(new byte[] { (byte) timestamp }));
		props.put("driver_pid", pid);
		Object event = knx.loadClass("org.osgi.service.event.Event").getConstructor(String.class, Map.class).newInstance("com/zalnoren/mbs/services/knx/layerData/FrameEvent", props);
		// sendEvent delivers synchronously, so the frame is already stored when post returns. Only
		// the low 8 bits of the timestamp fit in the frame byte.
		call(eventAdmin, "sendEvent", event);
	}

	/**
	 * Keys are left out rather than given null values, since Hashtable refuses null.
	 */
	private static Hashtable settings(Object maxFrames, Boolean ack) {
		Hashtable props = new Hashtable();
		if (maxFrames != null) {
			props.put("max.frames", maxFrames);
		}
		if (ack != null) {
			props.put("ack.requested", ack);
		}
		return props;
	}

	/** Updates, or with null deletes, Configuration KNXAccess and reads until Ctrl1 shows it. */
	private void configure(Hashtable props, String ctrl1) throws Throwable {
		Object configuration = call(service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration", "KNXAccess", null);
		if (props == null) {
			call(configuration, "delete");
		} else {
			call(configuration, "update", props);
		}
		// ConfigurationAdmin applies an update asynchronously, so the service is polled up to 50
		// times, 100 ms apart. Each try stores another frame.
		for (int i = 0; i < 50; i++) {
			call(knxAccess, "readGroupValue", LINK_1, "1/2/3");
			if (sent().contains(ctrl1)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("configuration not applied");
	}

	/** The PID and bytes of the newest stored frame. */
	private String sent() throws Throwable {
		List frames = frames(null);
		String last = (String) frames.get(frames.size() - 1);
		// Drops the timestamp before the first space. This needs at least one stored frame.
		return last.substring(last.indexOf(' ') + 1);
	}

	private List frames(String pid) throws Throwable {
		return strings(call(knxAccess, "readAllFrames", pid));
	}

	private static List strings(Object frames) throws Throwable {
		List list = new ArrayList();
		for (Object frame : (List) frames) {
			// getFrame gives a cEMI, whose string form is its bytes in hex.
			list.add(call(frame, "getTimestamp") + " " + call(frame, "getDataLink") + " " + call(frame, "getFrame"));
		}
		return list;
	}

	private void expect(Class exception, String method, Object... args) throws Throwable {
		try {
			call(knxAccess, method, args);
		} catch (Exception e) {
			// Any other exception type fails with that exception's text as the message.
			assertEquals(e.toString(), true, exception.isInstance(e));
			return;
		}
		fail(exception.getName() + " expected");
	}

	/** Calls a public method by name and argument count, as the bundles' types are not the test's. */
	private static Object call(Object target, String name, Object... args) throws Throwable {
		// The first public method matching the name and argument count is used, so overloads with
		// equal counts are not told apart.
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterCount() == args.length) {
				// Lets the call go through even when the implementing class itself is not public.
				methods[i].setAccessible(true);
				try {
					return methods[i].invoke(target, args);
				} catch (InvocationTargetException e) {
					// Rethrows the method's own exception, so expect can check its type.
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
