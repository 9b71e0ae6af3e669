/*
 * Handle on one started container: read output() to its end, then call awaitExit(); name()
 * identifies it for kill.
 */
package io.flowtree.node;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A handle used to inspect a {@link ContainerLauncher}'s launched container.
 */
public interface ContainerSession {
	BufferedReader output();

	int awaitExit() throws InterruptedException, IOException;

	String name();
}
