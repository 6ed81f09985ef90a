/*
 * Stand-in for the KNX bus interface, a device that is not rebuilt here: prints each frame it is
 * asked to send and sends it back as a FrameEvent through EventAdmin, as the bus's confirmation
 * would.
 */
package stubs;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class BusDataLink implements DataLink {

	private static final String TOPIC = "com/zalnoren/mbs/services/knx/layerData/FrameEvent";

	private ServiceTracker eventAdmin;
	private String pid;

	public BusDataLink(ServiceTracker eventAdmin, String pid) {
		this.eventAdmin = eventAdmin;
		this.pid = pid;
	}

	public void dataRequest(cEMI frame) throws InterruptedException {
		System.out.println(pid + " sends " + frame);
		Map props = new HashMap();
		props.put("timestamp", Long.valueOf(System.currentTimeMillis()));
		props.put("frame", frame);
		props.put("driver_pid", pid);
		((EventAdmin) eventAdmin.waitForService(5000)).sendEvent(new Event(TOPIC, props));
	}
}
