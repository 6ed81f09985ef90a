/*
 * Stand-in for the remote caller and the administrator, other programs: registers the two
 * stand-in DataLinks, then reads one call a line from standard input, makes it on the
 * KNXAccessRemote service or ConfigurationAdmin and prints the result. End of input stops the
 * framework.
 */
package stubs;

import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.knx.layerData.remote.IncomingFrame;
import com.zalnoren.mbs.services.knx.layerData.remote.KNXAccessRemote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class Console implements BundleActivator, Runnable {

	private static final String[] PIDS = { "knx.link.1", "knx.link.2" };

	private BundleContext context;
	private ServiceTracker eventAdmin, configAdmin, knxAccess;

	public void start(BundleContext context) {
		this.context = context;
		eventAdmin = open(EventAdmin.class.getName());
		configAdmin = open(ConfigurationAdmin.class.getName());
		knxAccess = open(KNXAccessRemote.class.getName());
		for (int i = 0; i < PIDS.length; i++) {
			Hashtable props = new Hashtable();
			props.put(Constants.SERVICE_PID, PIDS[i]);
			context.registerService(DataLink.class.getName(), new BusDataLink(eventAdmin, PIDS[i]), props);
		}
		Thread thread = new Thread(this, "console");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop(BundleContext context) {
		eventAdmin.close();
		configAdmin.close();
		knxAccess.close();
	}

	private ServiceTracker open(String clazz) {
		ServiceTracker tracker = new ServiceTracker(context, clazz, null);
		tracker.open();
		return tracker;
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				try {
					call(line.trim().split("\\s+"));
				} catch (Exception e) {
					System.out.println("error: " + e);
				}
			}
			context.getBundle(0).stop();
		} catch (Exception e) {
			System.out.println("error: " + e);
		}
	}

	private void call(String[] args) throws Exception {
		String cmd = args[0];
		if (cmd.equals("config")) {
			Hashtable props = new Hashtable();
			try {
				props.put("max.frames", Integer.valueOf(args[1]));
			} catch (NumberFormatException e) {
				props.put("max.frames", args[1]);
			}
			if (args.length > 2) {
				props.put("ack.requested", Boolean.valueOf(args[2]));
			}
			((ConfigurationAdmin) configAdmin.waitForService(5000)).getConfiguration("KNXAccess", null).update(props);
			return;
		}
		KNXAccessRemote knx = (KNXAccessRemote) knxAccess.waitForService(5000);
		if (cmd.equals("getDataLinkServices")) {
			System.out.println(knx.getDataLinkServices());
		} else if (cmd.equals("readGroupValue")) {
			knx.readGroupValue(pid(args[1]), args[2]);
		} else if (cmd.equals("writeGroupValueShort")) {
			knx.writeGroupValueShort(pid(args[1]), args[2], Integer.parseInt(args[3]));
		} else if (cmd.equals("writeGroupValueLong")) {
			byte[] value = new byte[args[3].length() / 2];
			for (int i = 0; i < value.length; i++) {
				value[i] = (byte) Integer.parseInt(args[3].substring(2 * i, 2 * i + 2), 16);
			}
			knx.writeGroupValueLong(pid(args[1]), args[2], value);
		} else if (cmd.equals("readAllFrames")) {
			print(knx.readAllFrames(args.length > 1 ? pid(args[1]) : null));
		} else if (cmd.equals("readFramesAfter")) {
			print(knx.readFramesAfter(pid(args[1]), Long.parseLong(args[2])));
		} else if (cmd.length() > 0) {
			throw new IllegalArgumentException("Unknown command: " + cmd);
		}
	}

	private static String pid(String arg) {
		return arg.equals("*") ? null : arg;
	}

	private static void print(List frames) {
		for (Iterator i = frames.iterator(); i.hasNext();) {
			IncomingFrame frame = (IncomingFrame) i.next();
			System.out.println(frame.getTimestamp() + " " + frame.getDataLink() + " " + frame.getFrame());
		}
	}
}
