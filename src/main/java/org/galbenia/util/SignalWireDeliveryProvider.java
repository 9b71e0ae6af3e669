/*
 * Sends alert text messages through the SignalWire messaging REST API (its compatibility
 * "Messages" call, form-encoded, basic authentication with the project id and API token). The
 * account comes from settings; every message is framed by SmsComplianceProgram into one GSM-7
 * segment and all sends share one rate limit.
 */
package org.galbenia.util;

import org.galbenia.io.AlertDeliveryProvider;
import org.galbenia.io.Console;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.RateLimit;
import org.galbenia.io.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

/**
 * An SMS account, optionally bound to one recipient number.
 *
 * <p>Settings (system property or environment variable):</p>
 * <ul>
 *   <li>{@code AR_SIGNALWIRE_URL}: base URL of the messaging space (required);</li>
 *   <li>{@code AR_SIGNALWIRE_PROJECT}, {@code AR_SIGNALWIRE_TOKEN}: the credentials (required);</li>
 *   <li>{@code AR_SIGNALWIRE_FROM}: the sending number (required);</li>
 *   <li>{@code AR_SIGNALWIRE_ALERT_TO}: the number {@link #attachDefault()} alerts;</li>
 *   <li>{@code AR_SIGNALWIRE_MESSAGE_LIMIT} (default 10) messages per
 *       {@code AR_SIGNALWIRE_LIMIT_WINDOW_SECONDS} (default 3600).</li>
 * </ul>
 */
public class SignalWireDeliveryProvider implements AlertDeliveryProvider, ConsoleFeatures {
	/** Limit shared by every provider of this process. */
	private static final RateLimit GLOBAL = new RateLimit(messageLimit(), limitWindow());

	/** Set while a console warning is being forwarded, so a failure to send is not re-sent. */
	private static final ThreadLocal<Boolean> FORWARDING = ThreadLocal.withInitial(() -> false);

	private static boolean attached;

	private final String baseUrl;
	private final String project;
	private final String token;
	private final String from;
	private final String to;

	/**
	 * Creates a provider for an account.
	 *
	 * @param baseUrl the messaging space's base URL
	 * @param project the project id
	 * @param token   the API token
	 * @param from    the sending number
	 * @param to      the recipient number, or null for an account without a recipient
	 */
	public SignalWireDeliveryProvider(String baseUrl, String project, String token, String from, String to) {
		this.baseUrl = baseUrl.replaceAll("/+$", "");
		this.project = project;
		this.token = token;
		this.from = from;
		this.to = to;
	}

	/**
	 * The account configured by the settings.
	 *
	 * @return the account without a recipient, or null when a required setting is missing
	 */
	public static SignalWireDeliveryProvider getDefaultProvider() {
		String url = SystemUtils.getProperty("AR_SIGNALWIRE_URL", null);
		String project = SystemUtils.getProperty("AR_SIGNALWIRE_PROJECT", null);
		String token = SystemUtils.getProperty("AR_SIGNALWIRE_TOKEN", null);
		String from = SystemUtils.getProperty("AR_SIGNALWIRE_FROM", null);
		if (blank(url) || blank(project) || blank(token) || blank(from)) return null;
		return new SignalWireDeliveryProvider(url, project, token, from, null);
	}

	/**
	 * The same account, delivering to the given number.
	 *
	 * @param number the recipient number
	 * @return a provider bound to that number
	 */
	public SignalWireDeliveryProvider withRecipient(String number) {
		return new SignalWireDeliveryProvider(baseUrl, project, token, from, number);
	}

	/** @return the most messages the process may send per {@link #limitWindow()} */
	public static int messageLimit() {
		return SystemUtils.getInt("AR_SIGNALWIRE_MESSAGE_LIMIT").filter(n -> n > 0).orElse(10);
	}

	/** @return the window of the message limit */
	public static Duration limitWindow() {
		return Duration.ofSeconds(SystemUtils.getInt("AR_SIGNALWIRE_LIMIT_WINDOW_SECONDS")
				.filter(n -> n > 0).orElse(3600));
	}

	/**
	 * Forwards every warning written to the root console as an SMS alert to
	 * {@code AR_SIGNALWIRE_ALERT_TO}. Does nothing when the account or that number is not
	 * configured, and attaches at most once per process.
	 *
	 * @return true when the forwarding is attached
	 */
	public static synchronized boolean attachDefault() {
		if (attached) return true;
		SignalWireDeliveryProvider account = getDefaultProvider();
		String alertTo = SystemUtils.getProperty("AR_SIGNALWIRE_ALERT_TO", null);
		if (account == null || blank(alertTo)) {
			Console.root().println("SMS alerts not attached: account or AR_SIGNALWIRE_ALERT_TO is not set");
			return false;
		}
		SignalWireDeliveryProvider provider = account.withRecipient(alertTo.trim());
		Console.root().addListener(text -> {
			if (!text.startsWith("WARN: ") || FORWARDING.get()) return;
			FORWARDING.set(true);
			try {
				provider.deliver(text.substring("WARN: ".length()).strip());
			} finally {
				FORWARDING.set(false);
			}
		});
		attached = true;
		return true;
	}

	@Override
	public String recipient() {
		return to;
	}

	/**
	 * Sends the message, framed as one compliant GSM-7 segment, to the bound number.
	 *
	 * @return true when the service accepted the message; false without a recipient, over the
	 *         rate limit, or on an error
	 */
	@Override
	public boolean deliver(String message) {
		if (to == null) return false;
		if (!GLOBAL.tryAcquire("sms")) {
			warn("SMS not sent: rate limit of " + GLOBAL.getLimit() + " per " + GLOBAL.getWindow() + " reached");
			return false;
		}
		String body = SmsComplianceProgram.formatAlert(message);
		String form = "From=" + enc(from) + "&To=" + enc(to) + "&Body=" + enc(body);
		try {
			HttpURLConnection conn = (HttpURLConnection) URI.create(baseUrl
					+ "/api/laml/2010-04-01/Accounts/" + enc(project) + "/Messages.json").toURL().openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((project + ":" + token).getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
				if (in != null) in.readAllBytes();
			}
			if (status >= 300) {
				FORWARDING.set(true);
				try {
					warn("SMS not accepted: HTTP " + status);
				} finally {
					FORWARDING.set(false);
				}
				return false;
			}
			return true;
		} catch (IOException e) {
			FORWARDING.set(true);
			try {
				warn("SMS delivery failed: " + e.getMessage());
			} finally {
				FORWARDING.set(false);
			}
			return false;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static boolean blank(String s) {
		return s == null || s.isBlank();
	}
}
