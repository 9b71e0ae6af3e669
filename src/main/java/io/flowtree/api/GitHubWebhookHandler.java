/*
 * Turns verified GitHub webhook deliveries into workstream notices. handle reads the raw bytes and
 * headers and passes them to accept. accept runs a fixed sequence: secret check, signature check,
 * ping reply, delivery-id claim, JSON parse, notification extraction, branch routing, and posting.
 * Every exit is an Outcome constant whose status becomes the HTTP reply. setSecret swaps the
 * verifier as a single reference. The deduplicator is the only state shared across deliveries, and
 * its claims are released on parse and post failures so a later redelivery can still succeed.
 */
package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.github.GitHubProxyHandler;
import io.flowtree.github.GitHubWebhookEvent;
import io.flowtree.github.GitHubWebhookSignature;
import io.flowtree.slack.NotifierRegistry;
import io.flowtree.slack.SlackEventDeduplicator;
import io.flowtree.workstream.Workstream;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.galbenia.io.ConsoleFeatures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives GitHub webhook deliveries and posts their notifications into the
 * workstream mapped to the delivery's head branch.
 *
 * <ul>
 *   <li><b>Authentication.</b> The {@code X-Hub-Signature-256} header is checked
 *       over the exact bytes received; without a configured secret every delivery
 *       is refused.</li>
 *   <li><b>Deduplication.</b> The {@code X-GitHub-Delivery} id is claimed once and
 *       remembered within {@link #DELIVERY_WINDOW_MILLIS}; it is released again
 *       when the delivery could not be parsed or posted.</li>
 *   <li><b>Status codes.</b> A delivery that was verified and parsed answers
 *       {@code 200} even when nothing is posted (an unmapped branch or an event
 *       without a notification). A failure to post answers {@code 500}.</li>
 *   <li><b>Routing.</b> The branch and repository are resolved by
 *       {@link NotifierRegistry#resolveBranch(String, String)}.</li>
 * </ul>
 */
public final class GitHubWebhookHandler implements ConsoleFeatures {
    /** Path of the webhook endpoint. */
    public static final String PATH = "/api/github/webhook";

    /** How long a delivery id is remembered once seen. */
    public static final long DELIVERY_WINDOW_MILLIS = TimeUnit.HOURS.toMillis(24);

    /** Debug diagnostics: routing inputs of ignored deliveries. */
    private static final Logger DEBUG = LoggerFactory.getLogger(GitHubWebhookHandler.class);

    /** Registry consulted for branch → workstream routing. */
    private final NotifierRegistry notifiers;

    /** Reads the raw request body. */
    private final RequestBodyReader bodyReader;

    /** Remembers {@code X-GitHub-Delivery} ids inside the retention window. */
    private final SlackEventDeduplicator deliveries;

    /**
     * Verifier for {@code X-Hub-Signature-256}, or {@code null} until a secret is
     * configured. Volatile because it is read on every delivery without a lock.
     */
    private volatile GitHubWebhookSignature signature;

    /**
     * Result of a delivery. Every constant maps to an HTTP status.
     */
    public enum Outcome {
        /** The notification was posted. */
        POSTED(NanoHTTPD.Response.Status.OK),
        /** Verified and parsed, but there is nothing to post (unmapped branch, no notification). */
        IGNORED(NanoHTTPD.Response.Status.OK),
        /** GitHub's {@code ping} handshake. */
        PONG(NanoHTTPD.Response.Status.OK),
        /** A delivery id already seen inside the window; posting again would duplicate the message. */
        DUPLICATE(NanoHTTPD.Response.Status.OK),
        /** Missing or wrong signature. */
        BAD_SIGNATURE(NanoHTTPD.Response.Status.UNAUTHORIZED),
        /** No secret is configured, so nothing can be trusted. */
        NOT_CONFIGURED(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE),
        /** The body could not be read or parsed, or the delivery id is missing. */
        MALFORMED(NanoHTTPD.Response.Status.BAD_REQUEST),
        /** Posting the notification failed or was refused. */
        FAILED(NanoHTTPD.Response.Status.INTERNAL_ERROR);

        /**
         * Outcomes mapped to OK report ok:true in the body; every other status reports ok:false.
         */
        private final NanoHTTPD.Response.Status status;

        Outcome(NanoHTTPD.Response.Status status) {
            this.status = status;
        }

        /** Builds the JSON response for this outcome. */
        NanoHTTPD.Response toResponse() {
            // Example: DUPLICATE answers 200 with {"ok":true,"outcome":"duplicate"}, while FAILED
            // answers 500 with ok false and outcome "failed".
            boolean accepted = status == NanoHTTPD.Response.Status.OK;
            String body = "{\"ok\":" + accepted
                    + ",\"outcome\":\"" + name().toLowerCase(Locale.ROOT) + "\"}";
            return NanoHTTPD.newFixedLengthResponse(status, "application/json", body);
        }
    }

    /**
     * Creates the handler.
     *
     * @param notifiers  registry consulted for branch routing
     * @param bodyReader reader for the raw body
     */
    public GitHubWebhookHandler(NotifierRegistry notifiers, RequestBodyReader bodyReader) {
        // The public constructor always builds a fresh deduplicator with the 24-hour window; the
        // package-private one lets a caller supply its own.
        this(notifiers, bodyReader, new SlackEventDeduplicator(DELIVERY_WINDOW_MILLIS));
    }

    /**
     * Creates the handler with an explicit delivery deduplicator.
     *
     * @param notifiers  registry consulted for branch routing
     * @param bodyReader reader for the raw body
     * @param deliveries remembers delivery ids; must not be null
     */
    GitHubWebhookHandler(NotifierRegistry notifiers,
                         RequestBodyReader bodyReader,
                         SlackEventDeduplicator deliveries) {
        this.notifiers = notifiers;
        this.bodyReader = bodyReader;
        this.deliveries = deliveries;
    }

    /**
     * Sets (or clears) the webhook secret that authenticates deliveries.
     *
     * <p>No secret means every delivery is refused.</p>
     *
     * @param secret the secret, or null/blank to clear it
     */
    public void setSecret(String secret) {
        // Blank clears the verifier just as null does. Assigning a complete new verifier object
        // means a concurrent delivery sees either the old one or the new one.
        this.signature = secret == null || secret.isBlank()
                ? null
                : new GitHubWebhookSignature(secret);
    }

    /**
     * Handles a single delivery: reads the body, then authenticates, parses and
     * routes it through {@link #accept}.
     *
     * @param session the NanoHTTPD session
     * @return the response
     */
    public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
        byte[] body;
        try {
            // The body is read as bytes, not a decoded string, so the signature is checked over
            // exactly what was received.
            body = bodyReader.readBytes(session);
        } catch (IOException | GitHubProxyHandler.BodyReader.InvalidRequestBodyException e) {
            warn("Unreadable GitHub webhook delivery: " + e.getMessage());
            return Outcome.MALFORMED.toResponse();
        }

        return accept(header(session, "X-GitHub-Event"),
                header(session, "X-GitHub-Delivery"),
                header(session, "X-Hub-Signature-256"),
                body).toResponse();
    }

    /**
     * Authenticates, parses and routes a delivery whose body has been read.
     *
     * @param eventType       the {@code X-GitHub-Event} header, or null
     * @param deliveryId      the {@code X-GitHub-Delivery} header, or null
     * @param signatureHeader the {@code X-Hub-Signature-256} header, or null
     * @param body            the raw body
     * @return what that delivery accomplished
     */
    public Outcome accept(String eventType, String deliveryId,
                          String signatureHeader, byte[] body) {
        // The field is copied once, so the whole delivery is checked against one verifier even if
        // setSecret runs at the same time.
        GitHubWebhookSignature verifier = this.signature;
        if (verifier == null) {
            warn("GitHub webhook delivery refused: no webhook secret is configured");
            return Outcome.NOT_CONFIGURED;
        }

        if (!verifier.verifies(body, signatureHeader)) {
            // The signature value itself is not logged.
            warn("GitHub webhook delivery refused: "
                    + (signatureHeader == null ? "unsigned" : "signature mismatch")
                    + " (deliveryId=" + deliveryId + ")");
            return Outcome.BAD_SIGNATURE;
        }

        // Ping is answered after verification but before any delivery id is claimed, so pings
        // never take a place in the deduplication window.
        if ("ping".equals(eventType)) {
            return Outcome.PONG;
        }

        // Past this point the delivery is authentic, so it is recorded even when
        // it is about to be ignored.
        if (deliveryId == null || deliveryId.isBlank()) {
            // Without a delivery id a redelivery could not be recognised as a duplicate.
            warn("GitHub webhook delivery refused: no X-GitHub-Delivery");
            return Outcome.MALFORMED;
        }
        // A false claim means the id was already seen inside the window. The delivery is answered
        // with a 200 outcome instead of being posted again.
        if (!deliveries.claim(deliveryId)) {
            return Outcome.DUPLICATE;
        }

        GitHubWebhookEvent event;
        try {
            event = GitHubWebhookEvent.parse(eventType, body);
        } catch (IOException e) {
            // Releasing the claim lets a later delivery with the same id be processed again.
            deliveries.release(deliveryId);
            warn("GitHub webhook delivery is not JSON (deliveryId=" + deliveryId + "): "
                    + e.getMessage());
            return Outcome.MALFORMED;
        }

        // An event with no notification keeps its claim, so a redelivery of it inside the window
        // answers DUPLICATE, not IGNORED.
        String message = event.notification();
        if (message == null) {
            return Outcome.IGNORED;
        }

        String workstreamId = workstreamIdFor(event);
        if (workstreamId == null) {
            DEBUG.debug("No workstream for {}.{} on branch={} repoUrl={}; ignored",
                    eventType, event.action(), event.headBranch(), event.headRepoUrl());
            return Outcome.IGNORED;
        }

        boolean posted;
        try {
            // Both an exception and a false return release the claim before answering FAILED. Only
            // a successful post leaves the id claimed for the window.
            posted = notifiers.postWorkstreamNotice(workstreamId, message);
        } catch (RuntimeException e) {
            // Nothing was posted, so the id has to be free to be tried again.
            deliveries.release(deliveryId);
            warn("Failed to post GitHub " + eventType + "." + event.action()
                    + " to workstreamId=" + workstreamId, e);
            return Outcome.FAILED;
        }

        if (!posted) {
            deliveries.release(deliveryId);
            warn("Slack did not accept GitHub " + eventType + "." + event.action()
                    + " for workstreamId=" + workstreamId);
            return Outcome.FAILED;
        }

        log("Posted GitHub " + eventType + "." + event.action()
                + " to workstreamId=" + workstreamId);
        return Outcome.POSTED;
    }

    /**
     * Resolves the workstream this delivery belongs in, or {@code null} when it
     * should be ignored.
     *
     * <p>{@link NotifierRegistry#resolveBranch(String, String)} returns {@code null}
     * when no workstream carries the branch, so an unmapped branch drops quietly
     * here. The returned match must also satisfy
     * {@link Workstream#matchesRepo(String)} for the delivery's repository.</p>
     *
     * @param event the parsed delivery
     * @return the workstream id to post to, or null to ignore the delivery
     */
    private String workstreamIdFor(GitHubWebhookEvent event) {
        // Both the head branch and the head repository url are required; if either is missing the
        // delivery is ignored.
        String branch = event.headBranch();
        String repoUrl = event.headRepoUrl();
        if (branch == null || repoUrl == null) return null;

        NotifierRegistry.BranchResolution resolution =
                notifiers.resolveBranch(branch, repoUrl);
        if (resolution == null) return null;
        if (resolution.error() != null) {
            warn("GitHub webhook delivery not routed: " + resolution.error());
            return null;
        }

        Workstream match = resolution.match();
        // A resolved workstream is still rejected when it does not match the delivery's
        // repository. A branch of the same name in another repository is therefore not routed to
        // it.
        if (match == null || !match.matchesRepo(repoUrl)) return null;
        return match.getWorkstreamId();
    }

    /** Reads a request header by its lower-cased name. */
    private static String header(NanoHTTPD.IHTTPSession session, String name) {
        // NanoHTTPD keys its header map in lower case, so the mixed-case names passed in are
        // folded before the lookup.
        return session.getHeaders().get(name.toLowerCase(Locale.ROOT));
    }
}
