/*
 * One cEMI frame, held as its bytes.
 */
package com.zalnoren.mbs.services.knx.cemi;

/**
 * A cEMI frame; toString gives its bytes in hex.
 */
public class cEMI {

	/** The frame bytes, from the message code on. */
	private byte[] frame;

	public cEMI(byte[] frame) {
		this.frame = frame;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < frame.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", frame[i] & 0xFF));
		}
		return sb.toString();
	}
}
