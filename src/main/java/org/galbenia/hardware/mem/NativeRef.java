/*
 * A phantom reference to an object that owns memory outside the Java heap. Once the object has
 * been collected the reference is enqueued, and whoever drains the queue frees the memory through
 * what a subclass kept beside the reference (the referent itself can no longer be reached).
 */
package org.galbenia.hardware.mem;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * Tracks the collection of {@code T}, so that the native memory it owned can be freed.
 *
 * @param <T>  The type of the object that owns the memory.
 */
public class NativeRef<T> extends PhantomReference<T> {
	/**
	 * @param ref  The object that owns the memory.
	 * @param queue  Receives this reference once {@code ref} has been collected.
	 */
	public NativeRef(T ref, ReferenceQueue<? super T> queue) {
		super(ref, queue);
	}
}
