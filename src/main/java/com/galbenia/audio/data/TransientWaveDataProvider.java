/*
 * Wraps a single WaveData in a provider that serves it once and then unloads it; every instance
 * gets a distinct "transient-N" key from a shared counter.
 */
package com.galbenia.audio.data;

import java.util.concurrent.atomic.AtomicLong;

import org.galbenia.audio.data.DynamicWaveDataProvider;
import org.galbenia.audio.data.WaveData;

/**
 * A {@link org.galbenia.audio.data.WaveDataProvider} that loads data from a specific {@link WaveData},
 * for only a single {@link #get()} call. After a value is retrieved, the data is
 * {@link #unload() unloaded} automatically.
 */
public class TransientWaveDataProvider extends DynamicWaveDataProvider {
	/**
	 * Shared across all instances, so concurrently created providers never get the same key.
	 */
	private static final AtomicLong keys = new AtomicLong();

	public TransientWaveDataProvider(WaveData source) {
		super("transient-" + keys.incrementAndGet(), source);
	}

	@Override
	public WaveData get() {
		try {
			return super.get();
		} finally {
			// Runs even when the load throws, so the data is released after every call, successful
			// or not.
			unload();
		}
	}
}
