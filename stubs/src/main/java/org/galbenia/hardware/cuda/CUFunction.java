/*
 * Stand-in for a CUDA kernel function handle, looked up in a module through the CU stand-in. The
 * function belongs to its module, which frees it when unloaded.
 */
package org.galbenia.hardware.cuda;

/**
 * A kernel function of a {@link CUModule}.
 */
public class CUFunction extends CUObject {
	/** The module the function was found in. */
	private final CUModule module;

	/**
	 * @param module  The module the function was found in.
	 * @param nativePointer  The function's handle.
	 */
	public CUFunction(CUModule module, long nativePointer) {
		super(module.getContext(), nativePointer);
		this.module = module;
	}

	/** @return the module the function was found in. */
	public CUModule getModule() { return module; }
}
