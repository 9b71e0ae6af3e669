package io.flowtree.github;

import org.galbenia.io.ConsoleFeatures;

/**
 * One CI trigger: which kind of trigger to fire, and what it targets.
 */
public record CiTrigger(CiTrigger.Kind kind, String target) implements ConsoleFeatures {
    /**
     * The kinds of CI trigger that can be configured.
     */
    public enum Kind {
        /** Creates a deployment on the branch with the named target */
        DEPLOYMENT("deployment"),
        /** Dispatches the named workflow file */
        WORKFLOW("workflow");

        private final String prefix;

        Kind(String prefix) {
            this.prefix = prefix;
        }
    }

    /**
     * The result of an attempted trigger.
     */
    public enum Outcome {
        /** The trigger was created or dispatched by this call */
        STARTED,
        /** An equivalent trigger already existed for the branch head */
        ALREADY_STARTED,
        /** The branch head was unreadable or GitHub declined the request */
        FAILED
    }

    /**
     * Defines a trigger.
     *
     * @param kind The kind of trigger
     * @param target The deployment environment, or workflow file, that the trigger targets
     */
    public CiTrigger {
        // A blank target is rejected here as well, so every instance has a usable spec().
        if (kind == null || target == null || target.isBlank()) {
            throw new IllegalArgumentException("A CI trigger needs a kind and a target");
        }
    }

    /**
     * Parses a trigger spec.
     *
     * @param spec {@code deployment:<environment>} or {@code workflow:<file>}; null or blank returns null
     * @return the trigger, or null if no spec was given
     * @throws IllegalArgumentException if the spec is not of a supported kind
     */
    public static CiTrigger parse(String spec) {
        if (spec == null || spec.isBlank()) return null;

        String trimmed = spec.trim();
        int colon = trimmed.indexOf(':');
        // A colon at index 0 means an empty prefix, which matches no kind and falls through to the
        // exception.
        if (colon > 0) {
            String prefix = trimmed.substring(0, colon);
            String target = trimmed.substring(colon + 1).trim();
            for (Kind kind : Kind.values()) {
                // Prefix matching is case-sensitive, so "Workflow:x" is rejected.
                if (kind.prefix.equals(prefix) && !target.isEmpty()) {
                    return new CiTrigger(kind, target);
                }
            }
        }

        throw new IllegalArgumentException(
                "Unknown CI trigger '" + spec + "'. Expected deployment:<environment> or workflow:< file>.");
    }

    /** @return the canonical {@code kind:target} form of this trigger */
    public String spec() {
        return kind.prefix + ":" + target;
    }

    /**
     * Starts this trigger against the current head of a branch, unless it already
     * started for that head.
     *
     * @param github A proxy handler used to reach GitHub
     * @param ownerRepo The owner and repository, in {@code owner/repo} form
     * @param branch The branch whose head the trigger is created against
     * @param token The token to authenticate with
     * @return The outcome
     */
    public Outcome start(GitHubProxyHandler github,
                         String ownerRepo, String branch, String token) {
        String subject = spec() + " for " + ownerRepo + " " + branch;

        // Reading the head SHA first ties both the duplicate check and the log lines to one
        // commit; the create call itself targets the branch, so a push in between can move it.
        String sha = github.fetchHeadSha(ownerRepo, branch, token);
        if (sha == null) {
            warn("Settled CI " + subject + " failed: the branch head could not be read");
            return Outcome.FAILED;
        }

        // Checking for an existing deployment or run first keeps repeated calls from starting CI
        // twice for the same head.
        boolean started = kind == Kind.DEPLOYMENT
                ? github.hasDeployment(ownerRepo, sha, target, token)
                : github.hasWorkflowRun(ownerRepo, target, sha, token);
        if (started) {
            log("Settled CI " + subject + " already started for " + sha);
            return Outcome.ALREADY_STARTED;
        }

        boolean ok = kind == Kind.DEPLOYMENT
                ? github.createDeployment(ownerRepo, branch, target,
                        "Review loop settled; starting CI", token)
                : github.dispatchWorkflow(ownerRepo, target, branch, token);
        if (ok) {
            log("Settled CI " + subject + " started for " + sha);
            return Outcome.STARTED;
        }

        warn("Settled CI " + subject + " failed: GitHub did not accept the request ("
                + "verify GitHub is reachable and the organisation token has "
                + (kind == Kind.DEPLOYMENT ? "Deployments" : "Actions") + " write)");
        return Outcome.FAILED;
    }

    @Override
    public String toString() {
        return spec();
    }
}
