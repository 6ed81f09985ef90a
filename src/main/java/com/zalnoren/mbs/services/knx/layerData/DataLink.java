package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.IOException;

/**
 * Defines the Data Link Service that sends cEMI frames to the KNX bus. Each Data Link is
 * registered with its own service.pid.
 */
public interface DataLink {

	/**
	 * Sends a frame to the bus.
	 *
	 * @param frame the L_Data.req frame
	 * @throws IOException If there's an input/output error.
	 * @throws InterruptedException If the request is interrupted.
	 */
	void dataRequest(cEMI frame) throws IOException, InterruptedException;
}
