package org.galbenia.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Metadata annotation for test methods, declaring expected behavior.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TestProperties {
	/** Whether the test is long running. */
	boolean longRunning() default false;

	/** Whether the test needs a large heap. */
	boolean highMemory() default false;

	/** Whether the test has a known issue. */
	boolean knownIssue() default false;

	/** Whether the test needs a real audio output device. */
	boolean audioDeviceRequired() default false;

	/** Profiles in which this test should be excluded. */
	String[] excludeProfiles() default {};
}
