/*
 * Stand-in for a CUDA context, which these machines cannot create: a handle from the CU stand-in
 * through which the stand-in's events, modules and device memory are made.
 */
package org.galbenia.hardware.cuda;

/**
 * A CUDA context.
 */
public class CUContext {
	/** The context's handle. */
	private final long nativePointer;

	/** Whether the context has been destroyed. */
	private boolean released;

	private CUContext(long nativePointer) {
		this.nativePointer = nativePointer;
	}

	/** @return a new context. */
	public static CUContext create() {
		return new CUContext(CU.ctxCreate());
	}

	/** @return the context's handle. */
	public long getNativePointer() { return nativePointer; }

	/** @return a new event in this context. */
	public CUEvent createEvent() {
		return new CUEvent(this, CU.eventCreate(nativePointer));
	}

	/** @return the module loaded from {@code ptx}. */
	public CUModule loadModule(String ptx) {
		return new CUModule(this, CU.moduleLoadData(nativePointer, ptx));
	}

	/** Destroys the context; a second call does nothing. */
	public synchronized void release() {
		if (released) return;
		CU.ctxDestroy(nativePointer);
		released = true;
	}
}
