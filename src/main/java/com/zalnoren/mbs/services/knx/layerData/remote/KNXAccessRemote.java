package com.zalnoren.mbs.services.knx.layerData.remote;

import java.io.IOException;
import java.util.List;

/** 
 * Defines a remote service that provides methods for sending KNX frames via 
 * the Data Link Service and receiving frames on the bus.
 * <p>
 * The service is exported for remote access.
 * 
 * @see com.zalnoren.mbs.services.knx.layerData.DataLink
 */
public interface KNXAccessRemote {
	
	/** 
	 * Returns the PIDs of all available Data Link Services.
	 * 
	 * @return 
	 * 		The PIDs of all Data Link Services collected inside a list,
	 * 		or null if there are none.
	 */
	List getDataLinkServices();
	
	/** 
	 * Constructs a Read Group Value frame and invokes the dataRequest method 
	 * so that to send the frame to the bus.
	 * 
	 * @param dataLinkPID The PID of the Data Link.
	 * 		It helps to find the Data Link so that
	 * 		a service method can be invoked on it.
	 * @param groupAddress 
	 * 		The Group Address to read value from.
	 * 
	 * @throws IOException If there's an input/output error.
	 * @throws InterruptedException If the request is interrupted.
	 */
	void readGroupValue(String dataLinkPID, String groupAddress) 
		throws IOException, InterruptedException;

	/** 
	 * Constructs a write group value frame with a short data 
	 * and invokes the dataRequest method so that to send the
	 * frame to the bus.
	 *  
	 * @param dataLinkPID The PID of the Data Link.
	 * 		It helps to find the Data Link so that
	 * 		a service method can be invoked on it.
	 *    
	 * @param groupAddress 
	 * 		The Group Address to write value to.
	 * 
	 * @param value 
	 * 		The value to be written to the group address.
	 * 
	 * @throws IOException If there's an input/output error.
	 * @throws InterruptedException If the request is interrupted.
	 * 
	 * @see #writeGroupValueLong
	 */
	void writeGroupValueShort(String dataLinkPID, String groupAddress, int value) 
		throws IOException, InterruptedException;
	
	/** 
	 * Constructs a write group value frame with a long data 
	 * and invokes the dataRequest method so that to send the 
	 * frame to the bus.
	 *  
	 * @param dataLinkPID The PID of the Data Link.
	 * 		It helps to find the Data Link so that
	 * 		a service method can be invoked on it.
	 *    
	 * @param groupAddress 
	 * 		The Group Address to write value to.
	 * 
	 * @param value 
	 * 		The value to be written to the group address.
	 * 
	 * @throws IOException If there's an input/output error.
	 * @throws InterruptedException If the request is interrupted.
	 * 
	 * @see #writeGroupValueShort
	 */
	void writeGroupValueLong(String dataLinkPID, String groupAddress, byte[] value)
		throws IOException, InterruptedException;

	/** 
	 * Collects and returns the stored incoming cEMI frames that are received 
	 * from the given Data Link Service, or from all of them if the PID is null.
	 *  
	 * @param dataLinkPID 
	 * 		The PID of the Data Link 
	 * 
	 * @return The incoming frames, received from Data Link(s).
	 * 		<p>
	 * 		Holds IncomingFrame objects.
	 * 
	 * @see #readFramesAfter
	 */
	List readAllFrames(String dataLinkPID);

	/** 
	 * Collects and returns the stored incoming cEMI frames that are received 
	 * from all Data Link Services at or after a specified time.
	 *  
	 * @param dataLinkPID The PID of the Data Link.
	 * 
	 * @param timestamp 
	 * 		The received frames are filtered by the specified timestamp.
	 * 		
	 * @return The incoming frames, received from Data Link(s).
	 *		<p>
	 * 		Holds IncomingFrame objects.
	 * 
	 * @see #readAllFrames
	 */
	List readFramesAfter(String dataLinkPID, long timestamp);	
}
