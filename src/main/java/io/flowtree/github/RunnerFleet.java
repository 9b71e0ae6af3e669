package io.flowtree.github;

import java.util.ArrayList;
import java.util.List;

/**
 * A named pool of self-hosted runners that a job can be routed to.
 *
 * @param label The pooled label, such as {@code ar-ci-cuda}
 * @param runsOn Every label a runner must carry to be a member of this fleet
 */
public record RunnerFleet(String label, List<String> runsOn) {
    /**
     * {@code runs-on} for a job routed to this fleet and required to run under
     * {@code requiredLabel}.
     *
     * <p>The required label is appended to the fleet's own labels unless it is
     * already among them.</p>
     *
     * @param requiredLabel The label the job requires; null or blank appends nothing
     * @return the combined labels, in a fresh unmodifiable list
     */
    public List<String> runsOnWith(String requiredLabel) {
        // The containment check is case-sensitive, so a required label differing only in case is
        // appended a second time.
        if (requiredLabel == null || requiredLabel.isBlank() || runsOn.contains(requiredLabel)) {
            return List.copyOf(runsOn);
        }
        List<String> combined = new ArrayList<>(runsOn);
        combined.add(requiredLabel);
        return List.copyOf(combined);
    }
}
