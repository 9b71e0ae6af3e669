/*
 * Launch and removal are separate steps, so a caller can remove a container it started earlier
 * using only the container's name.
 */
package io.flowtree.node;

import java.io.IOException;

/**
 * Starts containers described by a {@link ContainerRequest} and removes them by name.
 */
public interface ContainerLauncher {
	ContainerSession launch(ContainerRequest request) throws IOException;

	void kill(String containerName);
}
