package org.galbenia.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a test method with a depth level, controlling when it runs.
 * Default depth is 0.
 *
 * @see TestDepthRule
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TestDepth {
	/** The minimum depth level at which this test should run. */
	int value() default 0;
}
