/*
 * Marks a process that runs on its own, apart from the processes around it.
 */
package io.galbenia.compute;

/**
 * A process run in isolation.
 */
public interface Isolated {
}
