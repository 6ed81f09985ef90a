/*
 * Builds the L_Data.req cEMI frames of the KNX group value services.
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/**
 * Application layer group (multicast) services.
 */
public class MulticastService {

	private static final int L_DATA_REQ = 0x11;

	/** Standard frame, not repeated, no broadcast; priority and ack bits are added. */
	private static final int CTRL1 = 0xB0;

	/** Group destination address, hop count 6. */
	private static final int CTRL2 = 0xE0;

	private static final int APCI_WRITE = 0x80;

	/**
	 * @param address the group address
	 * @param priority the frame priority, 3 for low
	 * @param ack true to request acknowledgement
	 * @return a GroupValue_Read frame
	 */
	public static cEMI A_GroupValue_Read(int address, int priority, boolean ack) {
		return frame(address, priority, ack, new byte[] { 0, 0 });
	}

	/**
	 * @param value a 6-bit value, carried in the APCI byte
	 * @return a GroupValue_Write frame
	 * @throws IllegalArgumentException if the value is outside 0..63
	 */
	public static cEMI A_GroupValue_Write(int address, int priority, int value, boolean ack) {
		if (value < 0 || value > 0x3F) {
			throw new IllegalArgumentException("Value out of range 0..63: " + value);
		}
		return frame(address, priority, ack, new byte[] { 0, (byte) (APCI_WRITE | value) });
	}

	/**
	 * @param value the data bytes, carried after the APCI
	 * @return a GroupValue_Write frame
	 */
	public static cEMI A_GroupValue_Write(int address, int priority, byte[] value, boolean ack) {
		byte[] tpdu = new byte[2 + value.length];
		tpdu[1] = (byte) APCI_WRITE;
		System.arraycopy(value, 0, tpdu, 2, value.length);
		return frame(address, priority, ack, tpdu);
	}

	/**
	 * Joins the header to the TPCI/APCI bytes: message code, no additional info, control fields,
	 * source 0.0.0, destination and the length that follows the TPCI byte.
	 */
	private static cEMI frame(int address, int priority, boolean ack, byte[] tpdu) {
		byte[] frame = new byte[9 + tpdu.length];
		frame[0] = (byte) L_DATA_REQ;
		frame[2] = (byte) (CTRL1 | priority << 2 | (ack ? 0x02 : 0));
		frame[3] = (byte) CTRL2;
		frame[6] = (byte) (address >> 8);
		frame[7] = (byte) address;
		frame[8] = (byte) (tpdu.length - 1);
		System.arraycopy(tpdu, 0, frame, 9, tpdu.length);
		return new cEMI(frame);
	}
}
