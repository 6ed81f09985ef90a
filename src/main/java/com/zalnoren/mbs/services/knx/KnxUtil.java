/*
 * Converts KNX group address text to the 16-bit value that frames carry.
 */
package com.zalnoren.mbs.services.knx;

import java.util.regex.Pattern;

/**
 * KNX helper methods.
 */
public class KnxUtil {

	/** Bit widths of the parts of a one, two and three level group address. */
	private static final int[][] PART_BITS = { { 16 }, { 5, 11 }, { 5, 3, 8 } };

	/**
	 * Converts a group address such as 1/2/3 (main/middle/sub), 1/515 (main/sub) or 2563 to its
	 * 16-bit value.
	 *
	 * @param address the group address text
	 * @param separator the character between its parts
	 * @return the group address value
	 * @throws IllegalArgumentException if there are more than three parts, or a part is not a
	 * 		number or out of its range
	 */
	public static int toAddress(String address, char separator) {
		String[] parts = address.split(Pattern.quote(String.valueOf(separator)), -1);
		if (parts.length > PART_BITS.length) {
			throw new IllegalArgumentException("Invalid group address: " + address);
		}
		int[] bits = PART_BITS[parts.length - 1];
		int value = 0;
		for (int i = 0; i < parts.length; i++) {
			int part = Integer.parseInt(parts[i]);
			if (part < 0 || part >= 1 << bits[i]) {
				throw new IllegalArgumentException("Group address part out of range: " + address);
			}
			value = value << bits[i] | part;
		}
		return value;
	}
}
