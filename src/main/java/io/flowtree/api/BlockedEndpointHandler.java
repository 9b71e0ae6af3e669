/*
 * Implements a report-then-consume channel for blocked jobs. POST validates a category and records
 * a report for the job id in the registry; GET asks the registry to consume the report and returns
 * it. Body reading, error formatting and logging are injected as functions, so the handler does
 * not depend on the server that owns the session. Only POST can answer with the injected error
 * response; GET always answers 200.
 */
package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.jobs.BlockReport;
import io.flowtree.jobs.BlockReportRegistry;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Handles a job reporting that it is blocked, and the query that consumes
 * that report. The persistence lives in {@link BlockReportRegistry}.
 */
public final class BlockedEndpointHandler {
    /** Where block reports are recorded and consumed. */
    private final BlockReportRegistry registry;

    /** Reads the raw request body from the session. */
    private final Function<NanoHTTPD.IHTTPSession, String> readBody;

    /** Client-error response for a message supplied by the caller. */
    private final Function<String, NanoHTTPD.Response> errorResponse;

    /** Access log. */
    private final Consumer<String> log;

    /**
     * Creates a handler.
     *
     * @param registry      where reports are recorded and consumed
     * @param readBody      reads the request body
     * @param errorResponse builds an error response around a message
     * @param log           access log
     */
    BlockedEndpointHandler(BlockReportRegistry registry,
                           Function<NanoHTTPD.IHTTPSession, String> readBody,
                           Function<String, NanoHTTPD.Response> errorResponse,
                           Consumer<String> log) {
        this.registry = registry;
        this.readBody = readBody;
        this.errorResponse = errorResponse;
        this.log = log;
    }

    /**
     * Records a block report for a job. The body names the block
     * {@link BlockReport#CATEGORIES category} and may carry a free-text detail.
     *
     * @param session the HTTP session
     * @param jobId   the job id (path parameter)
     * @return {@code 200}, or an error response for a missing job id, an
     * unreadable body, or an unknown category
     */
    public NanoHTTPD.Response handlePost(NanoHTTPD.IHTTPSession session, String jobId) {
        // Checked before the body is read, so a request without a job id never touches the session
        // body.
        if (jobId == null || jobId.isEmpty()) {
            return errorResponse.apply("A block can only be reported for a job");
        }

        String body = readBody.apply(session);
        if (body == null) {
            return errorResponse.apply("Failed to read request body");
        }

        // The extracted category is checked against the known set. A rejected value is echoed in
        // the error together with the allowed categories.
        String category = JsonFieldExtractor.extractString(body, "category");
        if (!BlockReport.isValidCategory(category)) {
            return errorResponse.apply("Unknown block category: " + category
                    + "; expected one of " + BlockReport.CATEGORIES);
        }
        // Detail is optional and stored as extracted. The report is always built with false as its
        // third argument.
        String detail = JsonFieldExtractor.extractString(body, "detail");
        registry.record(jobId, new BlockReport(category, detail, false));
        log.accept("Job " + jobId + " reported blocked (" + category + ")");
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                "application/json", "{\"ok\":true}");
    }

    /**
     * Returns and clears a pending block report for a job.
     *
     * @param jobId the job id (path parameter)
     * @return {@code 200} with the report when one exists, else {@code 200} with
     * {@code blocked: false}
     */
    public NanoHTTPD.Response handleGet(String jobId) {
        // A null job id goes straight to the not-blocked reply without calling the registry.
        // Otherwise the Optional from consume is turned into null, so both absent cases share one
        // branch.
        BlockReport report = jobId == null ? null
                : registry.consume(jobId).orElse(null);
        if (report == null) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                    "application/json", "{\"blocked\":false}");
        }
        // Category and detail are escaped and concatenated by hand, and both keys are always
        // present in a blocked reply.
        String json = "{\"blocked\":true"
                + ",\"category\":\"" + JsonFieldExtractor.escapeJson(report.getCategory()) + "\""
                + ",\"detail\":\"" + JsonFieldExtractor.escapeJson(report.getDetail()) + "\"}";
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                "application/json", json);
    }
}
