/*
 * ObjectOrientedRiskGate flags each of its signals on added lines, and only on added code.
 */
package io.flowtree.jobs;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Checks which signals ObjectOrientedRiskGate.evaluate returns for a class name, a new-class flag,
 * a list of added lines and an optional class source. Each case expects an exact EnumSet, so an
 * extra signal fails the test as surely as a missing one.
 */
public class ObjectOrientedRiskGateTest {
	private final ObjectOrientedRiskGate gate = new ObjectOrientedRiskGate();

	/**
	 * Evaluates one added line for an existing class named Mixer with no class source, so only the
	 * line-based signals can fire.
	 */
	private EnumSet<ObjectOrientedRiskGate.Signal> added(String line) {
		return gate.evaluate("Mixer", false, List.of(line), null);
	}

	@Test
	public void flagsEachSignal() {
		assertEquals(EnumSet.of(ObjectOrientedRiskGate.Signal.NEW_CLASS, ObjectOrientedRiskGate.Signal.SUSPICIOUS_NAME),
				gate.evaluate("StringUtil", true, List.of(), null));
		assertEquals(EnumSet.of(ObjectOrientedRiskGate.Signal.NEW_STATIC), added("private static int count;"));
		assertEquals(EnumSet.of(ObjectOrientedRiskGate.Signal.INSTANCEOF_OR_CAST), added("if (x instanceof Track) {"));
		assertEquals(EnumSet.of(ObjectOrientedRiskGate.Signal.INSTANCEOF_OR_CAST), added("Track t = (Track) obj;"));
		assertEquals(EnumSet.of(ObjectOrientedRiskGate.Signal.LAMBDA_ARGUMENT), added("tracks.forEach(t -> t.play());"));
		assertEquals(EnumSet.of(ObjectOrientedRiskGate.Signal.LAMBDA_ARGUMENT), added("tracks.forEach(Track::play);"));
		assertEquals(EnumSet.of(ObjectOrientedRiskGate.Signal.RELEASE_CALLBACK), added("Cleaner cleaner = null;"));
		// The parameter name and type match the final field in the class source, so the parameter
		// is reported as derivable.
		assertEquals(EnumSet.of(ObjectOrientedRiskGate.Signal.DERIVABLE_PARAMETER),
				gate.evaluate("Mixer", false, List.of("public void mix(Bus bus) {"),
						"class Mixer {\nprivate final Bus bus;\n}\n"));
	}

	@Test
	public void ignoresCommentsAndPlainCode() {
		// The "static" and "(Track)" text sits after "//", and staticValue only contains the word
		// inside a name, so nothing is flagged.
		assertEquals(EnumSet.noneOf(ObjectOrientedRiskGate.Signal.class), added("int staticValue = 1; // static (Track) x"));
		// The parameter type Level matches no field of the class source, so no derivable-parameter
		// signal.
		assertEquals(EnumSet.noneOf(ObjectOrientedRiskGate.Signal.class),
				gate.evaluate("Mixer", false, List.of("public void mix(Level level) {"),
						"class Mixer {\nprivate final Bus bus;\n}\n"));
	}
}
