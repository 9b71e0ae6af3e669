/*
 * Runs the cuda handles against the CUDA stand-in: an event reports completion and is destroyed
 * once however often it is released, a module yields the functions its PTX defines, and a stream's
 * completions settle together with their copies, order by ordinal, and refuse an unsettled wait
 * on their own stream thread.
 */
package org.galbenia.hardware.cuda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.galbenia.profile.OperationMetadata;

import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class CudaHandlesTest {
	@Test
	public void handlesAreReleasedOnceAndModulesYieldTheirFunctions() {
		CUContext context = CUContext.create();
		CUEvent event = context.createEvent();
		assertTrue(event.isComplete());
		event.synchronize();

		event.release();
		event.release();
		assertTrue(event.isReleased());
		assertFalse(CU.isLive(event.getNativePointer()));

		CUModule module = context.loadModule(".visible .entry scale(\n\t.param .u64 out\n)\n{\n\tret;\n}\n");
		assertSame(module, module.getFunction("scale").getModule());
		try {
			module.getFunction("shift");
			fail("found a function the module does not define");
		} catch (IllegalArgumentException expected) { }

		module.release();
		module.release();
		assertFalse(CU.isLive(module.getNativePointer()));
	}

	@Test(timeout = 10000)
	public void streamCompletionsSettleTogetherAndRefuseWaitsOnTheirStream() throws Exception {
		CudaStreamRunner stream = new CudaStreamRunner(CUContext.create(), 4);
		CountDownLatch gate = new CountDownLatch(1);
		AtomicReference<CudaSemaphore> next = new AtomicReference<>();

		// The first operation waits, on the stream thread, for the one queued behind it.
		CudaSemaphore first = stream.submit(null, () -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			next.get().waitFor();
		});
		CudaSemaphore second = stream.submit(null, () -> { });
		next.set(second);
		assertSame(second, first.merge(second));

		CudaSemaphore copy = (CudaSemaphore) second.withRequester(new OperationMetadata("copy", "a copy"));
		gate.countDown();
		copy.waitFor();
		assertTrue(second.isSettled());

		try {
			first.waitFor();
			fail("the wait on the stream thread was not refused");
		} catch (CompletionException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		assertEquals(1, stream.getFailures().getFailures().size());
		stream.destroy();
	}
}
