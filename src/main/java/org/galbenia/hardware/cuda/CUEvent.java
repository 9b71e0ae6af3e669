package org.galbenia.hardware.cuda;

/**
 * Typed handle over a {@code CUevent}.
 */
public class CUEvent extends CUObject {
	CUEvent(CUContext context, long nativePointer) {
		super(context, nativePointer);
	}

	/** @return {@code true} when the device has completed all work queued ahead of this event. */
	public boolean isComplete() { return CU.eventQuery(getContextPointer(), getNativePointer()); }

	/** Blocks the calling thread until this event completes. */
	public void synchronize() { CU.eventSynchronize(getContextPointer(), getNativePointer()); }

	@Override
	public synchronized void release() {
		// With the method synchronized, two concurrent releases destroy the native event at most
		// once.
		if (isReleased()) return;
		// The event is destroyed before the base release marks the handle released.
		CU.eventDestroy(getContextPointer(), getNativePointer());
		super.release();
	}
}
