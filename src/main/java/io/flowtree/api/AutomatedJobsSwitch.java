/*
 * Holds one process-wide flag that gates automated jobs and exposes it over a small HTTP config
 * endpoint. GET reports the flag and POST may change it; both reply with the value as it stands
 * after the call. The flag is volatile, so a change made on the endpoint's thread is seen by other
 * threads calling isAccepting without any locking.
 */
package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.JsonFieldExtractor;

import org.galbenia.io.ConsoleFeatures;

/**
 * Runtime switch for accepting automated jobs.
 *
 * <p>Enabled by default. The state can be read and toggled at runtime via the
 * configuration API and is safe to read from multiple threads.</p>
 */
public final class AutomatedJobsSwitch implements ConsoleFeatures {
    /** Path of the configuration endpoint. */
    public static final String PATH = "/api/config/accept-automated-jobs";

    /** Current state — {@code true} means accept automated jobs. */
    private volatile boolean accepting = true;

    /**
     * Returns {@code true} if the server is currently accepting automated jobs.
     *
     * @return the current switch state
     */
    public boolean isAccepting() {
        return accepting;
    }

    /**
     * Enables or disables acceptance of automated jobs. The change takes
     * effect immediately and is logged to the console.
     *
     * @param accept {@code true} to accept automated jobs;
     *        {@code false} to reject them
     */
    public void setAccepting(boolean accept) {
        this.accepting = accept;
        log("Automated job acceptance " + (accept ? "enabled" : "disabled"));
    }

    /**
     * Handles a configuration request, dispatching by HTTP method.
     *
     * @param method the HTTP method (GET reads, POST updates)
     * @param body the request body (used for POST)
     * @return the response to send, or {@code null} when the method is unsupported
     */
    public NanoHTTPD.Response handle(NanoHTTPD.Method method, String body) {
        if (NanoHTTPD.Method.GET.equals(method)) {
            log("Config query: acceptAutomatedJobs=" + accepting);
            // The body is built by string concatenation, so the boolean prints as a bare true or
            // false.
            return json("{\"acceptAutomatedJobs\":" + accepting + "}");
        }

        if (NanoHTTPD.Method.POST.equals(method)) {
            // The substring test only checks that an accept key appears. A POST without it leaves
            // the flag unchanged but still answers ok with the current value.
            if (body != null && body.contains("\"accept\"")) {
                boolean accept = JsonFieldExtractor.extractBoolean(body, "accept");
                log("Config update request: accept-automated-jobs=" + accept + " (was " + accepting + ")");
                setAccepting(accept);
            } else {
                log("Config update request for accept-automated-jobs missing 'accept' field in body");
            }
            return json("{\"ok\":true,\"acceptAutomatedJobs\":" + accepting + "}");
        }

        // Returning null leaves it to the caller to answer methods other than GET and POST.
        return null;
    }

    /** Builds a 200 JSON response wrapping the given body. */
    private static NanoHTTPD.Response json(String body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                "application/json", body);
    }
}
