/*
 * Stands in for the SignalWire SMS service on loopback: accepts the compatibility "Messages" call
 * (form-encoded From, To, Body, basic authentication with project id and token), keeps every
 * message with its GSM-7 segment count, and can deliver an inbound text to the controller the
 * way the service's webhook does (a form POST of From and Body), returning the reply the
 * controller asks it to send.
 */
package io.flowtree.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galbenia.util.Gsm7;

/**
 * Loopback SMS service.
 */
public class SmsStandIn extends StandInServer {
	/** One accepted message. */
	public record Sms(String from, String to, String body, int segments) { }

	private static final Pattern MESSAGES = Pattern.compile("^/api/laml/2010-04-01/Accounts/([^/]+)/Messages\\.json$");
	private static final Pattern REPLY = Pattern.compile("<Message>(.*?)</Message>", Pattern.DOTALL);

	private final String project;
	private final String token;
	private final List<Sms> sent = new ArrayList<>();

	/**
	 * @param port    the port, or 0 for any
	 * @param project the project id requests must authenticate with
	 * @param token   the API token requests must authenticate with
	 */
	public SmsStandIn(int port, String project, String token) throws IOException {
		super(port);
		this.project = project;
		this.token = token;
	}

	/** @return the messages accepted so far, oldest first */
	public synchronized List<Sms> sent() {
		return List.copyOf(sent);
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
		Matcher m = MESSAGES.matcher(path);
		if (!method.equals("POST") || !m.matches()) {
			send(exchange, 404, "{\"message\":\"Not Found\"}");
			return;
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString((project + ":" + token).getBytes(StandardCharsets.UTF_8));
		if (!m.group(1).equals(project) || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "{\"message\":\"Unauthorized\"}");
			return;
		}
		Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
		String text = form.getOrDefault("Body", "");
		if (form.get("To") == null || form.get("From") == null) {
			send(exchange, 400, "{\"message\":\"To and From are required\"}");
			return;
		}
		int septets = Gsm7.septetLength(text);
		int segments = septets <= 160 ? 1 : (septets + 152) / 153;
		sent.add(new Sms(form.get("From"), form.get("To"), text, segments));
		send(exchange, 201, MAPPER.createObjectNode().put("sid", "SM" + sent.size()).put("status", "queued")
				.put("num_segments", String.valueOf(segments)).put("to", form.get("To")).put("body", text));
	}

	/**
	 * Delivers an inbound text to the controller's inbound-SMS URL.
	 *
	 * @param inboundUrl the controller's inbound URL
	 * @param from       the sender's number
	 * @param text       the text
	 * @return the reply text the controller asked to send, or null for none
	 */
	public String deliverInbound(String inboundUrl, String from, String text) throws IOException, InterruptedException {
		String form = "From=" + URLEncoder.encode(from, StandardCharsets.UTF_8)
				+ "&Body=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(inboundUrl))
						.header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) throw new IOException("inbound webhook answered HTTP " + response.statusCode());
		Matcher reply = REPLY.matcher(response.body());
		return reply.find() ? reply.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
	}

	/**
	 * Runs the stand-in until the process ends.
	 *
	 * @param args port, project and token (defaults 7783, {@code standin-project}, {@code standin-token})
	 */
	public static void main(String[] args) throws Exception {
		SmsStandIn sms = new SmsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7783,
				args.length > 1 ? args[1] : "standin-project", args.length > 2 ? args[2] : "standin-token");
		System.out.println("SMS stand-in at " + sms.baseUrl());
		Thread.currentThread().join();
	}
}
