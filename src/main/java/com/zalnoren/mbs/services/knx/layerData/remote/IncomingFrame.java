/*
 * Holds one received cEMI frame with its reception time and the PID of the DataLink that delivered
 * it; the fields are set only in the constructor and have no setters. Ordering by timestamp
 * through compareTo lets the frame queue keep its entries sorted.
 */
package com.zalnoren.mbs.services.knx.layerData.remote;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/**
 * This is a structure that holds information for the incoming frames.
 * <p>
 * The incoming frames are received by the KNXAccess Event Handler and
 * stored in its frame queue.
 */
public class IncomingFrame 
	implements Comparable {
		
	/**
	 * The time the frame was received.
	 */
	private long timestamp;
	
	/**
	 * The received frame.
	 */
	private cEMI frame;
	
	/**
	 * The corresponding Data Link PID.
	 */
	private String dataLinkPID;
	
	/**
	 * The constructor of the incoming frame class.
	 *  
	 * @param timestamp 
	 * 		the time the frame was received
	 * @param frame
	 * 		the received frame
	 * @param dataLinkPID
	 * 		the PID of the Data Link
	 */
	public IncomingFrame(long timestamp, cEMI frame, String dataLinkPID) {
		
		this.timestamp = timestamp;
		this.frame = frame;
		this.dataLinkPID = dataLinkPID;
	}
	
	/**
	 * Tells the time the frame was received.
	 * 
	 * @return the timestamp.
	 */	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Returns the received frame.
	 * 
	 * @return the received frame
	 */	
	public cEMI getFrame() {
		return frame;
	}
	
	/**
	 * Returns the PID of the Data Link Service.
	 * It helps to find out which Data Link Service has delivered this
	 * incoming frame.
	 * 
	 * @return the PID of the Data Link Service
	 */	
	public String getDataLink() {
		return dataLinkPID;
	}
	
	// Comparable methods...
	
	public int compareTo(Object obj) {
		IncomingFrame other = (IncomingFrame) obj;
		// The longs are compared directly instead of subtracted, so a large difference cannot
		// overflow the int result; frames with the same timestamp compare as equal whatever their
		// frame or PID.
		return timestamp < other.timestamp ? -1 : (timestamp == other.timestamp ? 0 : 1);
	}
}
