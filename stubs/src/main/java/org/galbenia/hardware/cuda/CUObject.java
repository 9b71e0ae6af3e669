/*
 * Stand-in base of the CUDA handles (events, modules, functions, device buffers): the context a
 * handle lives in, its number from the CU stand-in, and whether it has been released. Subclasses
 * that own a driver object free it once in release before calling this one.
 */
package org.galbenia.hardware.cuda;

/**
 * A handle to an object of a CUDA context.
 */
public abstract class CUObject {
	/** The context the object lives in. */
	private final CUContext context;

	/** The object's handle. */
	private final long nativePointer;

	/** Whether the handle has been released. */
	private volatile boolean released;

	/**
	 * @param context  The context the object lives in.
	 * @param nativePointer  The object's handle.
	 */
	protected CUObject(CUContext context, long nativePointer) {
		this.context = context;
		this.nativePointer = nativePointer;
	}

	/** @return the context the object lives in. */
	public CUContext getContext() { return context; }

	/** @return the handle of the context the object lives in. */
	public long getContextPointer() { return context.getNativePointer(); }

	/** @return the object's handle. */
	public long getNativePointer() { return nativePointer; }

	/** @return whether the handle has been released. */
	public boolean isReleased() { return released; }

	/** Marks the handle released. */
	public synchronized void release() { released = true; }
}
