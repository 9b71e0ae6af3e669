/*
 * Stand-in for the CUDA driver API binding (the native calls behind every cuda handle). These
 * machines have no CUDA device, so no kernel ever runs on one: this class only keeps the books of
 * the handles a real driver would hand out. Contexts, events, modules, functions and device
 * allocations get fresh numbers; each call checks that its handle is live and belongs to the
 * context named, and destroying or unloading a handle twice fails as the driver's invalid-handle
 * error would. Work here completes as it is issued, so every event is always complete. A module is
 * loaded from PTX text, and its functions are the .entry names in that text.
 */
package org.galbenia.hardware.cuda;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The driver calls the cuda handles make.
 */
public final class CU {
	/** The kinds of handle. */
	enum Kind { CONTEXT, EVENT, MODULE, FUNCTION, MEMORY }

	/** A live handle: its kind, its context, and for a module the names of its functions. */
	private record Handle(Kind kind, long context, Set<String> functions) { }

	/** A kernel entry in PTX text. */
	private static final Pattern ENTRY = Pattern.compile("\\.entry\\s+([A-Za-z_$][\\w$]*)");

	/** The next handle number; zero is never a handle. */
	private static final AtomicLong next = new AtomicLong(0x1000);

	/** Every live handle by number. */
	private static final Map<Long, Handle> live = new ConcurrentHashMap<>();

	private CU() { }

	/** @return a new context. */
	public static long ctxCreate() {
		return add(new Handle(Kind.CONTEXT, 0, Set.of()));
	}

	/** Destroys {@code context}. */
	public static void ctxDestroy(long context) {
		remove(context, 0, Kind.CONTEXT);
	}

	/** @return a new event in {@code context}. */
	public static long eventCreate(long context) {
		require(context, 0, Kind.CONTEXT);
		return add(new Handle(Kind.EVENT, context, Set.of()));
	}

	/** @return whether all work before {@code event} is done: always, as work completes when issued. */
	public static boolean eventQuery(long context, long event) {
		require(event, context, Kind.EVENT);
		return true;
	}

	/** Waits for {@code event}: returns at once, as work completes when issued. */
	public static void eventSynchronize(long context, long event) {
		require(event, context, Kind.EVENT);
	}

	/** Destroys {@code event}. */
	public static void eventDestroy(long context, long event) {
		remove(event, context, Kind.EVENT);
	}

	/** @return a module loaded from PTX text, whose functions are its {@code .entry} names. */
	public static long moduleLoadData(long context, String ptx) {
		require(context, 0, Kind.CONTEXT);
		Set<String> names = new HashSet<>();
		Matcher m = ENTRY.matcher(ptx);
		while (m.find()) names.add(m.group(1));
		return add(new Handle(Kind.MODULE, context, Set.copyOf(names)));
	}

	/** @return the function {@code name} of {@code module}. */
	public static long moduleGetFunction(long context, long module, String name) {
		Handle h = require(module, context, Kind.MODULE);
		if (!h.functions().contains(name)) {
			throw new IllegalArgumentException("CUDA_ERROR_NOT_FOUND: no function " + name + " in module " + module);
		}

		return add(new Handle(Kind.FUNCTION, context, Set.of()));
	}

	/** Unloads {@code module}. */
	public static void moduleUnload(long context, long module) {
		remove(module, context, Kind.MODULE);
	}

	/** @return a new device allocation of {@code bytes} in {@code context}. */
	public static long memAlloc(long context, long bytes) {
		require(context, 0, Kind.CONTEXT);
		if (bytes < 0) throw new IllegalArgumentException("CUDA_ERROR_INVALID_VALUE: " + bytes + " bytes");
		return add(new Handle(Kind.MEMORY, context, Set.of()));
	}

	/** Frees the device allocation {@code pointer}. */
	public static void memFree(long context, long pointer) {
		remove(pointer, context, Kind.MEMORY);
	}

	/** @return whether {@code handle} is live; for checking release bookkeeping. */
	static boolean isLive(long handle) {
		return live.containsKey(handle);
	}

	private static long add(Handle h) {
		long handle = next.getAndIncrement();
		live.put(handle, h);
		return handle;
	}

	private static Handle require(long handle, long context, Kind kind) {
		Handle h = live.get(handle);
		if (h == null || h.kind() != kind || h.context() != context) {
			throw new IllegalStateException("CUDA_ERROR_INVALID_HANDLE: " + kind + " " + handle);
		}

		return h;
	}

	private static void remove(long handle, long context, Kind kind) {
		require(handle, context, kind);
		if (live.remove(handle) == null) {
			throw new IllegalStateException("CUDA_ERROR_INVALID_HANDLE: " + kind + " " + handle);
		}
	}
}
