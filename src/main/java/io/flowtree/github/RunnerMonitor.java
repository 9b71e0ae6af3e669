package io.flowtree.github;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

/**
 * Reads an organization's self-hosted runner inventory from GitHub and selects the
 * fleet a job should be routed to.
 *
 * <p>The inventory is read through {@link GitHubProxyHandler}. The preference order
 * is read from {@code AR_CI_RUNNER_FLEET_PREFERENCE} when set. Labels in the
 * preference order that name no known fleet are ignored, and when no preferred fleet
 * has an idle runner the job is routed to GitHub-hosted capacity.</p>
 */
public class RunnerMonitor implements ConsoleFeatures {
    /** The organization whose runners are listed when none is given. */
    public static final String DEFAULT_ORG =
            SystemUtils.getProperty("AR_CI_RUNNER_ORG", "galbenia");

    /** How long an inventory is served from memory, in milliseconds. */
    public static final long DEFAULT_CACHE_MILLIS = 5_000L;

    /** The fleets currently pooled, keyed by their shared rule label. */
    public static final List<RunnerFleet> DEFAULT_FLEETS = List.of(
            new RunnerFleet("ar-ci-cuda", List.of("self-hosted", "linux", "ar-ci-cuda")),
            new RunnerFleet("ar-ci-cl", List.of("self-hosted", "linux", "ar-ci-cl")),
            new RunnerFleet("ar-ci", List.of("self-hosted", "linux", "ar-ci")),
            new RunnerFleet("macos", List.of("self-hosted", "macos")));

    /** The preference used when nothing is configured. */
    public static final List<String> DEFAULT_PREFERENCE =
            List.of("ar-ci-cuda", "ar-ci-cl", "ar-ci", "macos");

    private final GitHubProxyHandler github;
    private final long cacheMillis;
    private final List<RunnerFleet> fleets;
    private final List<String> defaultPreference;

    private record Cached(RunnerListing listing, long fetchedAt) { }

    /**
     * Keyed by organization; a concurrent map lets calls race safely, though two callers may both
     * fetch on a miss.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    /**
     * Builds a monitor with the default cache window, the default fleet
     * inventory, and the system-configured preference.
     *
     * @param github A handler used to reach GitHub
     */
    public RunnerMonitor(GitHubProxyHandler github) {
        // The configured preference is read once, at construction time, not on each selection.
        this(github, DEFAULT_CACHE_MILLIS, DEFAULT_FLEETS, resolveDefaultPreference());
    }

    /**
     * @param github A handler used to reach GitHub
     * @param cacheMillis How long a listing is served before GitHub is queried again
     * @param fleets The fleet inventory selection chooses from
     * @param defaultPreference The preference used when no caller supplies one
     */
    public RunnerMonitor(GitHubProxyHandler github, long cacheMillis,
                         List<RunnerFleet> fleets, List<String> defaultPreference) {
        this.github = github;
        this.cacheMillis = cacheMillis;
        // Copies make the monitor immune to later changes in the caller's lists.
        this.fleets = List.copyOf(fleets);
        this.defaultPreference = List.copyOf(defaultPreference);
    }

    /**
     * Reads the configured preference, falling back to {@link #DEFAULT_PREFERENCE}
     * when it is unset or contains nothing usable.
     *
     * @return the default preference order
     */
    private static List<String> resolveDefaultPreference() {
        String configured = SystemUtils.getProperty("AR_CI_RUNNER_FLEET_PREFERENCE", null);
        List<String> parsed = splitLabels(configured);
        // A variable holding only commas or blanks falls back to the built-in order rather than
        // leaving an empty preference.
        return parsed.isEmpty() ? DEFAULT_PREFERENCE : parsed;
    }

    /**
     * Splits a comma-separated list of labels, trimming whitespace and dropping
     * blanks.
     *
     * @param csv The comma-separated labels; may be null
     * @return the non-blank labels, in order
     */
    public static List<String> splitLabels(String csv) {
        List<String> labels = new ArrayList<>();
        if (csv == null) return labels;
        for (String part : csv.split(",")) {
            String label = part.trim();
            if (!label.isEmpty()) labels.add(label);
        }
        return labels;
    }

    /**
     * The runner inventory for an organization, served from a short cache.
     *
     * @param org The organization; null or blank uses {@link #DEFAULT_ORG}
     * @return the listing, successful or not; failed listings are cached as well
     */
    public RunnerListing runners(String org) {
        String organization = org == null || org.isBlank() ? DEFAULT_ORG : org;
        long now = System.currentTimeMillis();

        Cached held = cache.get(organization);
        // A failed listing is cached too, so a GitHub outage is queried at most once per window
        // per organization.
        if (held != null && now - held.fetchedAt() < cacheMillis) {
            return held.listing();
        }

        RunnerListing listing = github.listOrganizationRunners(organization);
        if (!listing.ok()) {
            warn("Could not list runners for " + organization + ": " + listing.error());
        }
        cache.put(organization, new Cached(listing, now));
        return listing;
    }

    /**
     * Chooses where a job should run, falling back to GitHub-hosted whenever no
     * preferred fleet carries an idle, online runner under the required label.
     *
     * @param org The organization whose inventory is read; null or blank uses {@link #DEFAULT_ORG}
     * @param requiredLabel The label a runner must carry
     * @param preferenceOverride An explicit preference order, or null to use the configured default
     * @return the selection; never null
     */
    public RunnerSelection select(String org, String requiredLabel, List<String> preferenceOverride) {
        // An empty override is treated like null, so it can never cause selection with no fleets
        // at all.
        List<String> order = preferenceOverride == null || preferenceOverride.isEmpty()
                ? defaultPreference : preferenceOverride;

        List<RunnerFleet> preference = new ArrayList<>();
        for (String label : order) {
            RunnerFleet fleet = fleetFor(label);
            if (fleet != null) {
                preference.add(fleet);
            } else {
                warn("Ignoring unknown fleet label in preference order: " + label);
            }
        }

        // Unknown labels are dropped before choosing, so a preference that names only unknown
        // labels always falls back to hosted.
        return RunnerSelection.choose(requiredLabel, preference, runners(org));
    }

    /**
     * @param label A fleet label
     * @return the fleet carrying that label, or null if none is known
     */
    private RunnerFleet fleetFor(String label) {
        for (RunnerFleet fleet : fleets) {
            // Fleet lookup ignores case, unlike the label containment check in RunnerFleet.
            if (fleet.label().equalsIgnoreCase(label)) return fleet;
        }
        return null;
    }
}
