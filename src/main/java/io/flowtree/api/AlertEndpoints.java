package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;
import java.util.function.Function;

import org.galbenia.io.AlertRecipients;
import org.galbenia.io.RateLimit;
import org.galbenia.util.SignalWireDeliveryProvider;
import org.galbenia.util.SmsOptOutRegistry;

/**
 * Holds the state behind the alert and inbound-SMS endpoints: the agent-alert
 * handler, which reports to the configured recipients, and the inbound-SMS
 * handler, which applies STOP/START opt-out handling.
 *
 * <p>
 * Inbound SMS handling is unavailable until an opt-out registry is supplied
 * via {@link #setCompliance}. The alert handler is rebuilt whenever the
 * recipient set or compliance configuration changes.
 * </p>
 */
final class AlertEndpoints {
	/** Reads the raw HTTP request body; injected so this class stays decoupled from the concrete IHTTPSession implementation. */
	private final Function<NanoHTTPD.IHTTPSession, String> readBody;

	/** Agent-alert recipients; defaults to an empty set until configured. */
	private AlertRecipients recipients = new AlertRecipients();

	/** SMS recipient phone numbers, keyed by recipient id; empty until configured. */
	private Map<String, String> recipientNumbers = Map.of();

	/** STOP/START opt-out registry, or {@code null} if not configured. */
	private SmsOptOutRegistry optOut;

	/** Rebuilt by {@link #rebuildAlertHandler} whenever the recipient set or opt-out registry changes. */
	private AlertRequestHandler alertHandler;

	/** Inbound-SMS handler, or {@code null} until an opt-out registry is configured. */
	private InboundSmsHandler inboundSmsHandler;

	/**
	 * Constructs an instance with no recipients or opt-out registry configured,
	 * immediately building the alert handler so {@link #handleAlert} is always
	 * safe to call.
	 *
	 * @param readBody Reads the raw HTTP request body for both handlers
	 */
	AlertEndpoints(Function<NanoHTTPD.IHTTPSession, String> readBody) {
		this.readBody = readBody;
		// Built here so alertHandler is never null after construction, because handleAlert
		// dereferences it without a check.
		rebuildAlertHandler();
	}

	/**
	 * Replaces the agent-alert recipient set used by {@link #handleAlert}.
	 *
	 * @param recipients the new recipient set; {@code null} means an empty set
	 */
	void setRecipients(AlertRecipients recipients) {
		// A null argument becomes an empty set, so the rebuilt handler never receives null
		// recipients.
		this.recipients = recipients == null ? new AlertRecipients() : recipients;
		rebuildAlertHandler();
	}

	/**
	 * Configures SMS recipient phone numbers and the STOP/START opt-out
	 * registry, enabling {@link #handleInbound} when the registry is not
	 * {@code null}.
	 *
	 * @param registeredNumbers the SMS recipient phone numbers keyed by
	 *        recipient id; {@code null} means none
	 * @param optOut the opt-out registry notified on STOP/START messages
	 */
	void setCompliance(Map<String, String> registeredNumbers,
					   SmsOptOutRegistry optOut) {
		recipientNumbers =
				registeredNumbers == null ? Map.of() : registeredNumbers;
		this.optOut = optOut;
		// A null registry turns inbound handling off again, so a later call can put handleInbound
		// back to answering 503.
		this.inboundSmsHandler = optOut == null ? null : new InboundSmsHandler(optOut);
		// The alert handler captures recipientNumbers and optOut when it is built, so it must be
		// rebuilt after both fields are assigned, not before.
		rebuildAlertHandler();
	}

	/**
	 * Dispatches an alert request to the configured handler.
	 *
	 * @param session The HTTP session
	 * @return HTTP response
	 */
	NanoHTTPD.Response handleAlert(NanoHTTPD.IHTTPSession session) {
		return alertHandler.handle(session);
	}

	/**
	 * Dispatches an inbound SMS callback to the configured handler, or answers
	 * 503 when inbound SMS is not configured.
	 *
	 * @param session The HTTP session
	 * @return HTTP response
	 */
	NanoHTTPD.Response handleInbound(NanoHTTPD.IHTTPSession session) {
		if (inboundSmsHandler == null) {
			return NanoHTTPD.newFixedLengthResponse(
					NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
					"application/json",
					"{\"ok\":false,\"error\":\"inbound SMS is not configured\"}");
		}
		return inboundSmsHandler.handle(session);
	}

	/** Rebuilds {@link #alertHandler} from the current recipient set and opt-out registry. */
	private void rebuildAlertHandler() {
		// Takes a fresh snapshot of every current field. Each setter calls this after assigning,
		// so no handler mixes old and new configuration.
		alertHandler = new AlertRequestHandler(
				recipients, callerAlertLimit(), readBody, recipientNumbers, optOut);
	}

	/** A per-caller ceiling on agent alerts: half the global delivery limit, but at least one. */
	private static RateLimit callerAlertLimit() {
		// Integer division: a messageLimit of 10 gives each caller 5 per window. A limit of 1
		// halves to 0, which max raises to 1, so a caller is never held to zero.
		return new RateLimit(
				Math.max(1, SignalWireDeliveryProvider.messageLimit() / 2),
				SignalWireDeliveryProvider.limitWindow());
	}
}
