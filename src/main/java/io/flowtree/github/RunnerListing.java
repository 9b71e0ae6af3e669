package io.flowtree.github;

import java.util.List;

/**
 * The outcome of listing an organization's self-hosted runners.
 *
 * @param ok True if the runner list was fetched and parsed
 * @param runners The runners GitHub reported; empty when ok is false
 * @param error A short description of the failure when ok is false
 */
public record RunnerListing(boolean ok, List<GitHubRunner> runners, String error) {
    /**
     * @param runners The listed runners
     * @return a successful listing
     */
    public static RunnerListing of(List<GitHubRunner> runners) {
        // Copying gives callers an unmodifiable snapshot the source list cannot change later.
        return new RunnerListing(true, List.copyOf(runners), null);
    }

    /**
     * @param reason Why the listing could not be taken
     * @return a failed listing carrying no runners
     */
    public static RunnerListing failed(String reason) {
        // A failed listing always carries an empty list, so callers may iterate runners without
        // checking ok.
        return new RunnerListing(false, List.of(), reason);
    }
}
