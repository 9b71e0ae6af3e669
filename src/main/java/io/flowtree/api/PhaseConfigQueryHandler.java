/*
 * Previews how a workstream's per-phase execution config would resolve for a given request body,
 * without submitting anything. handle looks up the workstream and its optional workspace,
 * validates the body in two stages, and builds request and fallback bundles from it. It then
 * resolves those bundles against the workstream and workspace. The resolved bundle, the per-phase
 * and fallback provenance, and any capability warnings are appended into one hand-built JSON
 * object. Every reply, success or error, echoes the requested workstream id.
 */
package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.jobs.agent.PhaseConfigBundle;
import io.flowtree.submission.PhaseConfigResolver;
import io.flowtree.submission.SubmissionConfigResolver;
import io.flowtree.workstream.WorkspaceEntry;
import io.flowtree.workstream.Workstream;

import java.util.List;
import java.util.function.Function;

/**
 * Read-only resolution preview for the per-phase execution config. Performs no
 * side effects: it reports which config a workstream would resolve to.
 */
class PhaseConfigQueryHandler {

    /** Maps a workstream id to its {@link Workstream}, or null when unknown. */
    private final Function<String, Workstream> workstreamLookup;

    /** Maps a workspace id to its {@link WorkspaceEntry}, or null when unknown. */
    private final Function<String, WorkspaceEntry> workspaceLookup;

    /**
     * Constructs the handler over the backing lookups.
     *
     * @param workstreamLookup maps a workstream id to its workstream
     * @param workspaceLookup maps a workspace id to its workspace entry
     */
    PhaseConfigQueryHandler(Function<String, Workstream> workstreamLookup,
                            Function<String, WorkspaceEntry> workspaceLookup) {
        this.workstreamLookup = workstreamLookup;
        this.workspaceLookup = workspaceLookup;
    }

    /**
     * Resolves and reports the phase-config layers for a workstream.
     *
     * @param workstreamId the workstream to resolve
     * @param body the JSON request body
     * @return a 200 JSON response with the resolved layers and provenance, or a
     *         400/404 error response
     */
    NanoHTTPD.Response handle(String workstreamId, String body) {
        // An unknown id answers 404 before the body is examined.
        Workstream workstream = workstreamLookup.apply(workstreamId);
        if (workstream == null) {
            return error(NanoHTTPD.Response.Status.NOT_FOUND, workstreamId,
                    "Unknown workstream: " + workstreamId);
        }

        // The legacy-field check runs first and its message wins. The shape check runs only when
        // it passes, so at most one request error is reported.
        String requestErr = PhaseConfigResolver.rejectLegacyRequestFields(body);
        if (requestErr == null) {
            requestErr = PhaseConfigResolver.requestShapeError(body);
        }
        if (requestErr != null) {
            return error(NanoHTTPD.Response.Status.BAD_REQUEST, workstreamId, requestErr);
        }

        String wsId = workstream.getWorkspaceId();
        // A workstream with a null or empty workspace id resolves with no workspace entry. A
        // lookup that finds nothing also leaves it null.
        WorkspaceEntry wsEntry = wsId == null || wsId.isEmpty()
                ? null : workspaceLookup.apply(wsId);
        PhaseConfigBundle requestBundle = PhaseConfigResolver.bundleFromRequest(body);
        PhaseConfigBundle fallbackBundle = PhaseConfigResolver.fallbackBundleFromRequest(body);
        SubmissionConfigResolver resolver = SubmissionConfigResolver.resolve(
                requestBundle, fallbackBundle, workstream, wsEntry);
        // Resolver errors answer 400, the same status as a malformed request body.
        if (resolver.error() != null) {
            return error(NanoHTTPD.Response.Status.BAD_REQUEST, workstreamId, resolver.error());
        }

        PhaseConfigResolver phaseConfig = resolver.phaseConfigResolver();
        StringBuilder json = new StringBuilder();
        // The object stays open after workstreamId and is closed only after every appender has
        // run. appendWarnings writes its field with a leading comma to fit this.
        json.append("{\"ok\":true,\"workstreamId\":")
            .append(FlowTreeApiEndpoint.escapeJsonValue(workstreamId));
        PhaseConfigResolver.appendBundleJson(json, phaseConfig.resolvedBundle());
        phaseConfig.appendPhaseConfigResolutionJson(json);
        phaseConfig.appendFallbackResolutionJson(json);
        appendWarnings(json, phaseConfig.capabilityWarnings());
        json.append("}");
        return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, "application/json", json.toString());
    }

    /** Appends the optional {@code warnings} JSON array. */
    private static void appendWarnings(StringBuilder json, List<String> warnings) {
        // With no warnings the key is left out entirely instead of written as an empty array.
        if (warnings.isEmpty()) return;
        json.append(",\"warnings\":[");
        boolean first = true;
        for (String w : warnings) {
            // The first flag places commas only between elements. For warnings a and b the output
            // is ,"warnings":["a","b"].
            if (!first) json.append(",");
            first = false;
            json.append(FlowTreeApiEndpoint.escapeJsonValue(w));
        }
        json.append("]");
    }

    /** Builds an error response carrying the requested {@code workstreamId}. */
    private static NanoHTTPD.Response error(NanoHTTPD.Response.Status status,
                                            String workstreamId, String message) {
        // The workstream id is echoed even in the 404 reply, where it is the unknown id itself.
        String json = "{\"ok\":false,\"workstreamId\":"
                + FlowTreeApiEndpoint.escapeJsonValue(workstreamId)
                + ",\"error\":" + FlowTreeApiEndpoint.escapeJsonValue(message) + "}";
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", json);
    }
}
