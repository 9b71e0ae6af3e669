/*
 * Hold overrides close so that it throws no checked exception.
 */
package com.galbenia.audio.ui;

/**
 * A resource that can be held for the duration of some work. The {@link Hold}
 * returned by {@link #lease()} is closed to release it.
 */
public interface Leasable {
	Hold lease();

	interface Hold extends AutoCloseable {
		@Override
		void close();
	}
}
