/*
 * On a job's completion the auto-PR publisher opens the primary pull request from the job's
 * commit, a companion pull request in each dependent repository whose branch is ahead of its
 * default branch, and comments the companion's link on the primary (against the GitHub stand-in).
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.github.GitHubProxyHandler;
import io.flowtree.jobs.DependentRepoPush;
import io.flowtree.jobs.JobCompletionEvent;
import io.flowtree.stubs.GitHubStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AutoPullRequestPublisherTest {
	@Test
	public void opensPrimaryAndCompanionPullRequestsWithBackLinks() throws Exception {
		// The GitHubStandIn server is closed by try-with-resources when the test ends; the
		// publisher reaches it through baseUrl().
		try (GitHubStandIn github = new GitHubStandIn(0)) {
			// Each branch lists its commits: sounds' feature is ahead of main by s1, drums'
			// feature holds only d0, the tip of main, so it is not ahead.
			github.setBranch("acme/widgets", "master", "c0");
			github.setBranch("acme/widgets", "feature", "c0", "c1");
			github.setBranch("acme/sounds", "main", "s0");
			github.setBranch("acme/sounds", "feature", "s0", "s1");
			github.setBranch("acme/drums", "main", "d0");
			github.setBranch("acme/drums", "feature", "d0");
			AutoPullRequestPublisher publisher = new AutoPullRequestPublisher(
					new GitHubProxyHandler(github.baseUrl(), "gh-token", Map.of()));
			// The context must be registered under the job id before publish, which looks it up by
			// the event's id and opens the primary pull request against master.
			publisher.register("job-1", new AutoPrContext("https://github.com/acme/widgets.git", "master",
					null, "Add the mixer", false));

			JobCompletionEvent event = new JobCompletionEvent("job-1", "Add the mixer",
					JobCompletionEvent.STATUS_COMPLETED, null)
					.withCommit("feature", "c1")
					.withDependentRepoPushes(List.of(
							new DependentRepoPush("https://github.com/acme/sounds", "feature", "s1"),
							new DependentRepoPush("https://github.com/acme/drums", "feature", "d0")));
			publisher.publish(event);

			ObjectNode primary = github.pulls("acme/widgets").get(0);
			// Publishing writes the primary pull request's URL back onto the event.
			assertEquals(primary.path("html_url").asText(), event.getPullRequestUrl());
			assertEquals("master", primary.path("base").path("ref").asText());
			List<ObjectNode> companions = github.pulls("acme/sounds");
			assertEquals(1, companions.size());
			String companionUrl = companions.get(0).path("html_url").asText();
			assertEquals(List.of(companionUrl), event.getCompanionPullRequestUrls());
			assertTrue(companions.get(0).path("body").asText().contains(event.getPullRequestUrl()));
			// No companion for drums, since its branch adds no commit.
			assertTrue(github.pulls("acme/drums").isEmpty());
			List<String> comments = github.comments("acme/widgets", primary.path("number").asInt());
			assertEquals(1, comments.size());
			// One comment on the primary lists the companion as "repo: url".
			assertTrue(comments.get(0).contains("acme/sounds: " + companionUrl));

			JobCompletionEvent again = new JobCompletionEvent("job-1", "Add the mixer",
					JobCompletionEvent.STATUS_COMPLETED, null).withCommit("feature", "c1");
			// A second completion for the same job opens no new pull request and leaves its
			// event's URL null.
			publisher.publish(again);
			assertNull(again.getPullRequestUrl());
			assertEquals(1, github.pulls("acme/widgets").size());
		}
	}
}
