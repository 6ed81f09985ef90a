/*
 * Sends KNX group read and write requests to DataLink services found through a ServiceTracker, and
 * keeps a bounded, time-ordered queue of frames that arrive as events. Outgoing calls pick a
 * DataLink by service PID, or any tracked one when the PID is null, and pass the current
 * ackRequested flag to MulticastService. handleEvent fills the queue, the read methods copy from
 * it under its lock, and updated sets the queue limit and the ack flag.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.remote;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.knx.layerData.remote.IncomingFrame;
import com.zalnoren.mbs.services.knx.layerData.remote.KNXAccessRemote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * KNXAccessRemote Service implementation.
 * @see com.zalnoren.mbs.services.knx.layerData.remote.KNXAccessRemote
 */
public class KNXAccessRemoteImpl implements KNXAccessRemote, EventHandler, ManagedService {

	private static final int MAX_FRAMES_DEFAULT = 100;

	private static final String MAX_FRAMES_PROP = "max.frames";
	private static final String ACK_FRAMES_PROP = "ack.requested";

	/** DataLink Tracker */
	private ServiceTracker tracker;

	/** Incoming frames queue, ordered by timestamp */
	private LinkedList /* IncomingFrame */ frames;

	/** Max. frames queue size */
	private int maxFrames = MAX_FRAMES_DEFAULT;

	/** Ack Frames Required */
	private boolean ackRequested = false;

	public KNXAccessRemoteImpl(BundleContext bc) {
		tracker = new ServiceTracker(bc, DataLink.class.getName(), null);
		tracker.open();
		frames = new LinkedList();
	}

	public void close() {
		tracker.close();
		tracker = null;
	}

	/**
	 * Returns null rather than an empty list when nothing is tracked; an entry is null for a
	 * DataLink registered without service.pid.
	 */
	public List getDataLinkServices() {
		ServiceReference[] refs = tracker.getServiceReferences();
		if (refs == null || refs.length == 0) {
			return null;
		}
		List pids = new ArrayList(refs.length);
		for (int i = 0; i < refs.length; i++) {
			pids.add(refs[i].getProperty(Constants.SERVICE_PID));
		}
		return pids;
	}

	public void readGroupValue(String pid, String address)
	throws IOException, InterruptedException {
		getDataLink(pid).dataRequest(MulticastService.A_GroupValue_Read(getGroupAddress(address), 3, ackRequested));
	}

	public void writeGroupValueShort(String pid, String address, int value)
	throws IOException, InterruptedException {
		getDataLink(pid).dataRequest(MulticastService.A_GroupValue_Write(getGroupAddress(address), 3, value, ackRequested));
	}

	public void writeGroupValueLong(String pid, String address, byte[] value)
	throws IOException, InterruptedException {
		getDataLink(pid).dataRequest(MulticastService.A_GroupValue_Write(getGroupAddress(address), 3, value, ackRequested));
	}

	/**
	 * A null PID uses whichever tracked DataLink ServiceTracker.getService picks; otherwise
	 * references are scanned for an exact service.pid match, and IllegalArgumentException is
	 * thrown if none matches.
	 */
	private DataLink getDataLink(String pid) {
		if (pid == null) {
			DataLink dl = (DataLink) tracker.getService();
			if (dl == null) {
				throw new IllegalArgumentException("No Data Link service");
			}
			return dl;
		} else {
			ServiceReference[] refs = tracker.getServiceReferences();
			if (refs != null) {
				for (int i = 0; i < refs.length; i++) {
					if (pid.equals(refs[i].getProperty(Constants.SERVICE_PID))) {
						return (DataLink) tracker.getService(refs[i]);
					}
				}
			}
			throw new IllegalArgumentException("Invalid Data Link PID: " + pid);
		}
	}

	private static int getGroupAddress(String address) {
		if (address == null) {
			throw new IllegalArgumentException("Null address");
		}
		// A slash anywhere in the text selects '/' as the separator, otherwise '.' is used.
		return KnxUtil.toAddress(address, address.indexOf('/') != -1 ? '/' : '.');
	}

	// Event Handler methods...

	public void handleEvent(Event event) {
		long timestamp = ((Long) event.getProperty("timestamp")).longValue();
		cEMI frame = (cEMI) event.getProperty("frame");
		String pid = (String) event.getProperty("driver_pid");
		IncomingFrame element = new IncomingFrame(timestamp, frame, pid);
		synchronized (frames) {
			// This is a loop rather than one removal, so a lowered maxFrames trims the queue: with
			// 100 stored and a limit of 50, the oldest 51 are removed and the new frame makes 50.
			while (frames.size() >= maxFrames) {
				frames.removeFirst();
			}
			// The scan goes back from the newest entry to the last one not later than the new
			// frame, so out-of-order events still keep the queue sorted: with 10, 20, 30 and a new
			// 25 it stops at 20 and inserts at index 2. Equal timestamps land after existing ones.
			int i = frames.size() - 1;
			for (; i >= 0; i--) {
				IncomingFrame stored = (IncomingFrame) frames.get(i);
				if (stored.compareTo(element) <= 0) {
					break;
				}
			}
			frames.add(i + 1, element);
		}
	}

	public List readAllFrames(String pid) {
		synchronized (frames) {
			if (pid == null) {
				return new ArrayList(frames);
			} else {
				List list = new ArrayList();
				for (Iterator li = frames.listIterator(); li.hasNext();) {
					IncomingFrame element = (IncomingFrame) li.next();
					if (pid.equals(element.getDataLink())) {
						list.add(element);
					}
				}
				return list;
			}
		}
	}

	public List readFramesAfter(String pid, long timestamp) {
		List list = new ArrayList();
		synchronized (frames) {
			// The queue is sorted, so everything from the first frame at or after the timestamp is
			// taken without further comparison; if no frame qualifies the list is empty.
			Iterator li = frames.listIterator();
			while (li.hasNext()) {
				IncomingFrame element = (IncomingFrame) li.next();
				if (element.getTimestamp() >= timestamp) {
					list.add(element);
					break;
				}
			}
			while (li.hasNext()) {
				list.add(li.next());
			}
		}
		return list;
	}

	// ManagedService method...

	public void updated(Dictionary props) throws ConfigurationException {
		if (props != null) {
			// Only a Boolean true enables acknowledgement. It is applied before max.frames is
			// checked, so it takes effect even when that check throws.
			ackRequested = Boolean.TRUE.equals(props.get(ACK_FRAMES_PROP));
			// Configure max. number of stored frames...
			Object obj = props.get(MAX_FRAMES_PROP);
			if (obj == null || !(obj instanceof Number)) {
				maxFrames = MAX_FRAMES_DEFAULT;
				throw new ConfigurationException(MAX_FRAMES_PROP, "Missing or invalid property value");
			}
			// intValue truncates a fractional Number, so 2.9 becomes 2 and 0.5 becomes 0, which is
			// rejected.
			int max = ((Number) obj).intValue();
			if (max <= 0) {
				maxFrames = MAX_FRAMES_DEFAULT;
				throw new ConfigurationException(MAX_FRAMES_PROP, "Property value must be positive number");
			}
			maxFrames = max;
		} else {
			maxFrames = MAX_FRAMES_DEFAULT;
			ackRequested = false;
		}
	}

}
