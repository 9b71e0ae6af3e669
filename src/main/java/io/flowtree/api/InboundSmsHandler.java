/*
 * Handles the SMS provider's callback for an inbound text: classifies the body as STOP, START,
 * HELP or nothing, records STOP and START in the opt-out registry, and answers with the
 * messaging markup that makes the provider send the keyword's reply.
 */
package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.util.SmsComplianceProgram;
import org.galbenia.util.SmsOptOutRegistry;

/**
 * The inbound-SMS endpoint. The provider posts a form with {@code From} and {@code Body}.
 */
final class InboundSmsHandler implements ConsoleFeatures {
	private final SmsOptOutRegistry optOut;

	/**
	 * @param optOut the registry STOP and START are recorded in
	 */
	InboundSmsHandler(SmsOptOutRegistry optOut) {
		this.optOut = optOut;
	}

	/**
	 * Handles one inbound message.
	 *
	 * @param session the provider's form POST
	 * @return 200 with {@code <Response><Message>reply</Message></Response>}, or an empty
	 *         {@code <Response/>} for a message that is not a keyword; 400 without a sender
	 */
	NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
		Map<String, String> files = new HashMap<>();
		try {
			session.parseBody(files);
		} catch (IOException | NanoHTTPD.ResponseException e) {
			return xml(NanoHTTPD.Response.Status.BAD_REQUEST, "<Response/>");
		}
		String from = first(session, "From");
		String body = first(session, "Body");
		if (from == null || from.isBlank()) {
			return xml(NanoHTTPD.Response.Status.BAD_REQUEST, "<Response/>");
		}
		SmsComplianceProgram.Keyword keyword = SmsComplianceProgram.classifyInbound(body);
		switch (keyword) {
			case STOP -> optOut.optOut(from);
			case START -> optOut.optIn(from);
			default -> { }
		}
		log("Inbound SMS keyword " + keyword);
		String reply = SmsComplianceProgram.replyFor(keyword);
		return xml(NanoHTTPD.Response.Status.OK, reply == null ? "<Response/>"
				: "<Response><Message>" + escapeXml(reply) + "</Message></Response>");
	}

	private static String first(NanoHTTPD.IHTTPSession session, String name) {
		List<String> values = session.getParameters().get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static NanoHTTPD.Response xml(NanoHTTPD.Response.Status status, String body) {
		return NanoHTTPD.newFixedLengthResponse(status, "application/xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
	}

	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
