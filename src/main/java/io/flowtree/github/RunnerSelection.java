package io.flowtree.github;

import java.util.List;

/**
 * The outcome of routing one job: either a concrete fleet, or GitHub-hosted
 * capacity when no preferred fleet has a usable runner.
 *
 * @param runsOn The {@code runs-on} value to dispatch with
 * @param fleet The pooled label that was selected, or null when falling back to hosted
 * @param hosted True when GitHub-hosted capacity was selected
 * @param listed True when the inventory could be read, false when a failed listing
 *               forced the fallback
 * @param reason Why this was selected
 */
public record RunnerSelection(List<String> runsOn, String fleet,
                              boolean hosted, boolean listed, String reason) {
    private static final List<String> HOSTED = List.of("ubuntu-latest");

    /**
     * Chooses the first preferred fleet carrying an idle, usable runner.
     *
     * <p>"Usable" means online, not busy, and carrying every label the fleet itself
     * requires plus the caller's {@code requiredLabel}.</p>
     *
     * @param requiredLabel The label the runner must carry
     * @param preference Fleets in descending preference order
     * @param listing The inventory to choose from
     * @return the selection; never null
     */
    public static RunnerSelection choose(String requiredLabel,
                                         List<RunnerFleet> preference,
                                         RunnerListing listing) {
        // A failed listing goes straight to hosted and is flagged as unlisted, so callers can tell
        // an outage apart from a busy fleet.
        if (!listing.ok()) {
            return hosted(false, listing.error());
        }

        // The fleet loop is outermost, so preference order wins over runner order: any idle runner
        // in an earlier fleet beats every later fleet.
        for (RunnerFleet candidate : preference) {
            for (GitHubRunner runner : listing.runners()) {
                if (!runner.idle()) continue;
                if (!runner.hasLabels(candidate.runsOn())) continue;
                // A null requiredLabel never matches, which always forces the hosted fallback.
                if (!runner.hasLabel(requiredLabel)) continue;
                return new RunnerSelection(candidate.runsOnWith(requiredLabel),
                        candidate.label(), false, true,
                        "idle runner " + runner.name() + " in fleet " + candidate.label());
            }
        }

        return hosted(true, "no online, idle runner carries "
                + requiredLabel + " in any preferred fleet");
    }

    private static RunnerSelection hosted(boolean listed, String reason) {
        return new RunnerSelection(HOSTED, null, true, listed, reason);
    }
}
