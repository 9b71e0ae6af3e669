/*
 * Tracks a CudaMemory through a reference queue while strongly holding its device buffer, which
 * stays available after the referent is gone.
 */
package org.galbenia.hardware.cuda;

import java.lang.ref.ReferenceQueue;

import org.galbenia.hardware.mem.NativeRef;

public class CudaMemoryRef extends NativeRef<CudaMemory> {
	private final CUDeviceBuffer buffer;

	public CudaMemoryRef(CudaMemory ref, ReferenceQueue<? super CudaMemory> q) {
		super(ref, q);
		// Captured at construction, while the referent is still reachable.
		this.buffer = ref.getBuffer();
	}

	public CUDeviceBuffer getBuffer() { return buffer; }
}
