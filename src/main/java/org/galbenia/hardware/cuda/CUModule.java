package org.galbenia.hardware.cuda;

/**
 * Typed handle over a loaded {@code CUmodule}, from which functions are extracted.
 */
public class CUModule extends CUObject {
	CUModule(CUContext context, long nativePointer) {
		super(context, nativePointer);
	}

	/** @return the kernel {@code name}, resolved through {@link CU#moduleGetFunction}. */
	public CUFunction getFunction(String name) {
		return new CUFunction(this, CU.moduleGetFunction(getContextPointer(), getNativePointer(), name));
	}

	@Override
	public synchronized void release() {
		// The module is unloaded at most once, before the base release marks it released.
		if (isReleased()) return;
		CU.moduleUnload(getContextPointer(), getNativePointer());
		super.release();
	}
}
