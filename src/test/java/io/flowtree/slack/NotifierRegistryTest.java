/*
 * Rules of branch routing: a branch carried by no workstream, by one, by several of different
 * repositories, and by several of the same repository.
 */
package io.flowtree.slack;

import io.flowtree.workstream.Workstream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class NotifierRegistryTest {
	@Test
	public void branchRoutingPrefersTheRepositoryAndReportsAmbiguity() {
		NotifierRegistry registry = new NotifierRegistry(null);
		registry.register(new Workstream("w1", "https://github.com/acme/a", "feature/x"));
		registry.register(new Workstream("w2", "git@github.com:acme/b.git", "feature/x"));
		assertNull(registry.resolveBranch("feature/y", "https://github.com/acme/a"));
		assertEquals("w2", registry.resolveBranch("feature/x", "https://github.com/acme/B").match().getWorkstreamId());
		registry.register(new Workstream("w3", "https://github.com/acme/b", "feature/x"));
		NotifierRegistry.BranchResolution ambiguous = registry.resolveBranch("feature/x", "https://github.com/acme/b");
		assertNull(ambiguous.match());
		assertNotNull(ambiguous.error());
		// Without a channel or notifier a notice is not delivered.
		assertFalse(registry.postWorkstreamNotice("w1", "hello"));
	}
}
