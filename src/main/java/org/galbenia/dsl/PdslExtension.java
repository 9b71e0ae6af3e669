/*
 * A set of primitives that adds itself to a layer-script interpreter. Extensions listed in
 * META-INF/services/org.galbenia.dsl.PdslExtension are added to every interpreter.
 */
package org.galbenia.dsl;

/**
 * Registers primitives with an interpreter.
 */
public interface PdslExtension {
	/** Registers this extension's primitives. */
	void registerWith(PdslInterpreter interpreter);
}
