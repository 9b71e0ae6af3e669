/*
 * Serves two GET endpoints over a RunnerMonitor and turns its answers into JSON responses. handle
 * matches the URI exactly and sends the request to either the selection path or the listing path,
 * while the caller's errorResponse function builds every rejection. Query values come through
 * RequestParameters.first, so an empty parameter counts as absent and arrives as null.
 */
package io.flowtree.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.github.GitHubRunner;
import io.flowtree.github.RunnerListing;
import io.flowtree.github.RunnerMonitor;
import io.flowtree.github.RunnerSelection;

import java.util.function.Function;

/** Handles the runner query and selection endpoints. */
class RunnerQueryHandler {
    /**
     * One mapper is shared by every handler instance; Jackson's ObjectMapper can be used from many
     * threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final RunnerMonitor monitor;

    RunnerQueryHandler(RunnerMonitor monitor) { this.monitor = monitor; }

    /** Dispatches to the matched runner endpoint. */
    NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session, NanoHTTPD.Method method, String uri,
                    Function<String, NanoHTTPD.Response> errorResponse) {
        // The method is checked before the URI, so a non-GET request to any path, known or not,
        // gets "GET only".
        if (!NanoHTTPD.Method.GET.equals(method)) return errorResponse.apply("GET only");
        if ("/api/runners/select".equals(uri)) return handleSelect(session, errorResponse);
        if ("/api/runners".equals(uri)) return handleList(session);
        return errorResponse.apply("unknown runner endpoint: " + uri);
    }

    private NanoHTTPD.Response handleSelect(NanoHTTPD.IHTTPSession session,
                    Function<String, NanoHTTPD.Response> errorResponse) {
        String required = RequestParameters.first(session, "required", null);
        // A missing or whitespace-only "required" is rejected here; otherwise it is trimmed before
        // selection, while org may still be null.
        if (required == null || required.isBlank()) return errorResponse.apply("required is required");

        String org = RequestParameters.first(session, "org", null);
        // An absent "fleets" parameter is passed to splitLabels as null.
        RunnerSelection selection = monitor.select(org, required.trim(),
                RunnerMonitor.splitLabels(RequestParameters.first(session, "fleets", null)));

        ObjectNode result = MAPPER.createObjectNode();
        result.put("ok", true);
        ArrayNode runsOn = result.putArray("runs_on");
        selection.runsOn().forEach(runsOn::add);
        // The fleet key is always written, as JSON null when no fleet was chosen, so clients can
        // rely on its presence.
        if (selection.fleet() == null) result.putNull("fleet");
        else result.put("fleet", selection.fleet());
        result.put("hosted", selection.hosted());
        result.put("listed", selection.listed());
        result.put("reason", selection.reason());
        return json(result);
    }

    private NanoHTTPD.Response handleList(NanoHTTPD.IHTTPSession session) {
        String org = RequestParameters.first(session, "org", null);
        RunnerListing listing = monitor.runners(org);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("ok", listing.ok());
        // "listed" mirrors "ok", and "error" appears only when the listing failed.
        result.put("listed", listing.ok());
        if (!listing.ok()) result.put("error", listing.error());
        ArrayNode runners = result.putArray("runners");
        // Runners are still emitted when ok is false, using whatever list the listing carries.
        for (GitHubRunner runner : listing.runners()) {
            ObjectNode item = runners.addObject();
            item.put("name", runner.name());
            item.put("status", runner.status());
            item.put("busy", runner.busy());
            item.put("idle", runner.idle());
            ArrayNode labels = item.putArray("labels");
            runner.labels().forEach(labels::add);
        }
        return json(result);
    }

    private static NanoHTTPD.Response json(ObjectNode node) {
        try {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json",
                    MAPPER.writeValueAsString(node));
        } catch (JsonProcessingException exception) {
            // A serialisation failure becomes a 500 with a fixed JSON body, so clients still
            // receive parseable JSON with ok set to false.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "application/json",
                    "{\"ok\":false,\"error\":\"could not serialise response\"}");
        }
    }
}
