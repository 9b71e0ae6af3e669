/*
 * Where a process is being prepared: the tree it belongs to, which decides what runs on its own.
 */
package io.galbenia.compute;

/**
 * The context of preparing a process.
 */
public interface ProcessContext {
}
