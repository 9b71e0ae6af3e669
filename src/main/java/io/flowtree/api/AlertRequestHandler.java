/*
 * Handles an agent's alert request: reads {message, recipient?, caller?}, holds each caller to a
 * rate limit, and sends the alert to the named recipient (or to all) through each recipient's
 * delivery channel, skipping numbers that have opted out. The answer lists who was reached.
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.JsonFieldExtractor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.galbenia.io.AlertDeliveryProvider;
import org.galbenia.io.AlertRecipients;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.RateLimit;
import org.galbenia.util.Gsm7;
import org.galbenia.util.SmsComplianceProgram;
import org.galbenia.util.SmsOptOutRegistry;

/**
 * The agent-alert endpoint.
 */
final class AlertRequestHandler implements ConsoleFeatures {
	private final AlertRecipients recipients;
	private final RateLimit callerLimit;
	private final Function<NanoHTTPD.IHTTPSession, String> readBody;
	private final Map<String, String> numbers;
	private final SmsOptOutRegistry optOut;

	/**
	 * @param recipients  who can be alerted, with their channels
	 * @param callerLimit the per-caller limit on alerts
	 * @param readBody    reads the request body
	 * @param numbers     each recipient's phone number, for opt-out checks
	 * @param optOut      the opt-out registry, or null when none is configured
	 */
	AlertRequestHandler(AlertRecipients recipients, RateLimit callerLimit,
						Function<NanoHTTPD.IHTTPSession, String> readBody,
						Map<String, String> numbers, SmsOptOutRegistry optOut) {
		this.recipients = recipients;
		this.callerLimit = callerLimit;
		this.readBody = readBody;
		this.numbers = numbers;
		this.optOut = optOut;
	}

	/**
	 * Sends one alert.
	 *
	 * @param session the POST request
	 * @return 200 with {@code {ok, sms, septets, delivered[], optedOut[], failed[], unconfigured[]}};
	 *         400 without a message; 404 for an unknown recipient; 405 for another method;
	 *         429 when the caller is over its limit
	 */
	NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
		if (session.getMethod() != NanoHTTPD.Method.POST) {
			return error(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED, "POST only");
		}
		String body = readBody.apply(session);
		String message = JsonFieldExtractor.extractString(body, "message");
		if (message == null || message.isBlank()) {
			return error(NanoHTTPD.Response.Status.BAD_REQUEST, "message is required");
		}
		String recipient = JsonFieldExtractor.extractString(body, "recipient");
		Map<String, AlertDeliveryProvider> targets = new LinkedHashMap<>();
		if (recipient != null && !recipient.isBlank()) {
			if (!recipients.all().containsKey(recipient.trim())) {
				return error(NanoHTTPD.Response.Status.NOT_FOUND, "unknown recipient: " + recipient);
			}
			targets.put(recipient.trim(), recipients.get(recipient));
		} else {
			targets.putAll(recipients.all());
		}
		String caller = JsonFieldExtractor.extractString(body, "caller");
		if (caller == null || caller.isBlank()) caller = session.getHeaders().getOrDefault("remote-addr", "");
		if (!callerLimit.tryAcquire(caller)) {
			return error(NanoHTTPD.Response.Status.TOO_MANY_REQUESTS,
					"alert limit of " + callerLimit.getLimit() + " per " + callerLimit.getWindow() + " reached");
		}

		String sms = SmsComplianceProgram.formatAlert(message);
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("ok", true);
		json.put("sms", sms);
		json.put("septets", Gsm7.septetLength(sms));
		ArrayNode delivered = json.putArray("delivered");
		ArrayNode optedOut = json.putArray("optedOut");
		ArrayNode failed = json.putArray("failed");
		ArrayNode unconfigured = json.putArray("unconfigured");
		for (Map.Entry<String, AlertDeliveryProvider> target : targets.entrySet()) {
			String name = target.getKey();
			String number = numbers == null ? null : numbers.get(name);
			if (optOut != null && number != null && optOut.isOptedOut(number)) {
				optedOut.add(name);
			} else if (target.getValue() == null) {
				unconfigured.add(name);
			} else if (target.getValue().deliver(message)) {
				delivered.add(name);
			} else {
				failed.add(name);
			}
		}
		log("Alert from " + caller + ": " + delivered.size() + " delivered, " + optedOut.size() + " opted out");
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", json.toString());
	}

	private static NanoHTTPD.Response error(NanoHTTPD.Response.Status status, String message) {
		return NanoHTTPD.newFixedLengthResponse(status, "application/json",
				"{\"ok\":false,\"error\":\"" + JsonFieldExtractor.escapeJson(message) + "\"}");
	}
}
