/*
 * A shared object through which code that implements no features interface can build
 * computations: Ops.o().shape(...), Ops.o().cp(...).
 */
package org.galbenia;

/**
 * The shared implementation of {@link CodeFeatures}.
 */
public class Ops implements CodeFeatures {
	private static final Ops ops = new Ops();

	private Ops() { }

	/** The shared instance. */
	public static Ops o() { return ops; }
}
