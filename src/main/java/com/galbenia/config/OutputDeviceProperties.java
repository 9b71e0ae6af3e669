/*
 * Names the stored output-device keys, one general key and one for each channel 1 to 8. It also
 * converts stored values between text and a device name plus an output pair. A value is the bare
 * device name for pair 1, or the name, a colon and the pair number otherwise. parseDeviceName and
 * parseOutputPair split what formatValue joins.
 */
package com.galbenia.config;

public enum OutputDeviceProperties implements PersistentProperties.Property {
	AR_OUTPUT_DEVICE,
	AR_CH1_DEVICE,
	AR_CH2_DEVICE,
	AR_CH3_DEVICE,
	AR_CH4_DEVICE,
	AR_CH5_DEVICE,
	AR_CH6_DEVICE,
	AR_CH7_DEVICE,
	AR_CH8_DEVICE;

	/**
	 * Returns the channel-specific property for channels 1-8.
	 *
	 * @param channel the channel number (1-8)
	 * @return the corresponding OutputDeviceProperties enum value
	 * @throws IllegalArgumentException if channel is not 1-8
	 */
	public static OutputDeviceProperties forChannel(int channel) {
		return switch (channel) {
			case 1 -> AR_CH1_DEVICE;
			case 2 -> AR_CH2_DEVICE;
			case 3 -> AR_CH3_DEVICE;
			case 4 -> AR_CH4_DEVICE;
			case 5 -> AR_CH5_DEVICE;
			case 6 -> AR_CH6_DEVICE;
			case 7 -> AR_CH7_DEVICE;
			case 8 -> AR_CH8_DEVICE;
			default -> throw new IllegalArgumentException("Channel must be 1-8, got " + channel);
		};
	}

	/**
	 * Strips an all-digit suffix after the last colon, so "Out:3" gives "Out". "Out:A" comes back
	 * whole because its suffix is not numeric, and ":3" comes back whole because its colon is at
	 * index 0.
	 */
	public static String parseDeviceName(String value) {
		if (value == null || value.isEmpty()) return null;
		int colon = value.lastIndexOf(':');
		if (colon > 0 && isNumeric(value.substring(colon + 1))) {
			return value.substring(0, colon);
		}
		return value;
	}

	/**
	 * Reads the pair from the same suffix and defaults to 1 when there is none. "Out:0" is clamped
	 * to 1, while a digit suffix too large for an int makes parseInt throw NumberFormatException.
	 */
	public static int parseOutputPair(String value) {
		if (value == null || value.isEmpty()) return 1;
		int colon = value.lastIndexOf(':');
		if (colon > 0) {
			String suffix = value.substring(colon + 1);
			if (isNumeric(suffix)) {
				return Math.max(1, Integer.parseInt(suffix));
			}
		}
		return 1;
	}

	public static String formatValue(String deviceName, int pairIndex) {
		if (deviceName == null || deviceName.isEmpty()) return "";
		// Pair 1 or below is stored as the bare name, which parseOutputPair reads back as its
		// default of 1.
		if (pairIndex <= 1) return deviceName;
		return deviceName + ":" + pairIndex;
	}

	/**
	 * Each pair covers two channels, so pair 3 gives left 5 and right 6 and the label "Out / 5-6".
	 */
	public static String formatPairLabel(String deviceName, int pairIndex) {
		int left = (pairIndex - 1) * 2 + 1;
		int right = (pairIndex - 1) * 2 + 2;
		return deviceName + " / " + left + "-" + right;
	}

	private static boolean isNumeric(String s) {
		if (s == null || s.isEmpty()) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}
}
