/*
 * The contract for objects that hold resources to give back: destroy releases them, and close
 * calls destroy so that try-with-resources works without a checked exception. The static helpers
 * release an object of any kind (a Destroyable, another AutoCloseable, or null), and run a list
 * of release steps to the end even when some of them fail.
 */
package io.galbenia.lifecycle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * An object whose resources are released by {@link #destroy()}.
 */
public interface Destroyable extends AutoCloseable {
	/**
	 * Releases what this object holds. Does nothing unless overridden.
	 */
	default void destroy() { }

	/**
	 * Calls {@link #destroy()}.
	 */
	@Override
	default void close() {
		destroy();
	}

	/**
	 * Releases any object: a {@link Destroyable} is destroyed, another {@link AutoCloseable} is
	 * closed, and anything else, {@code null} included, is left alone.
	 *
	 * @param value the object to release, or {@code null}
	 * @throws UncheckedIOException when closing throws an {@link IOException}
	 * @throws RuntimeException     wrapping any other checked exception that closing throws
	 */
	static void destroy(Object value) {
		if (value instanceof Destroyable) {
			((Destroyable) value).destroy();
		} else if (value instanceof AutoCloseable) {
			try {
				((AutoCloseable) value).close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs every release step in order. A step that fails does not stop the ones after it; when
	 * steps fail, the first failure is thrown at the end with the later ones added to it as
	 * suppressed exceptions.
	 *
	 * @param releases the steps, run in list order; {@code null} entries are skipped
	 */
	static void releaseAll(List<Runnable> releases) {
		RuntimeException first = null;

		for (Runnable release : releases) {
			if (release == null) continue;

			try {
				release.run();
			} catch (RuntimeException e) {
				if (first == null) {
					first = e;
				} else {
					first.addSuppressed(e);
				}
			}
		}

		if (first != null) throw first;
	}
}
