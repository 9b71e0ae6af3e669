/*
 * Enumerates the hardware driver setting key for PersistentProperties.
 */
package com.galbenia.config;

public enum HardwareProperties implements PersistentProperties.Property {
	AR_HARDWARE_DRIVER
}
