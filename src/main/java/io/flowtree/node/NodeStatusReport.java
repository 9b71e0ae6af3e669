/*
 * Carries a node's optional busy flag and label map and converts between three forms: the value
 * object, a semicolon-separated wire string, and a Jackson object. encode writes the wire string,
 * parse reads it back, and toJson builds the Jackson object. Each field stays null when
 * unreported, and every conversion keeps that null rather than substituting a default.
 * encodeLabels and decodeLabels apply the same isEncodable test, so any string encode produces
 * parses back to an equal report. A malformed label section becomes unreported labels instead of
 * failing the whole parse.
 */
package io.flowtree.node;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.JsonFieldExtractor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node's self-reported operational status: whether the node is currently busy running a job, and the
 * operator-supplied labels (e.g. {@code env=prod}) that describe it.
 *
 * <p>Both fields are optional. A {@code null} field means the node has not reported it.</p>
 *
 * <p>The report is encoded as one or more fields using the {@code key:value} form, separated by {@code ;}.
 * Labels are packed into a single {@code labels} field as comma-separated {@code k=v} pairs, so label keys and
 * values may not contain any of {@code ;}, {@code :}, {@code ,} or {@code =}.</p>
 */
public final class NodeStatusReport
{
	/** Field key carrying the busy flag. */
	public static final String BUSY_KEY = "busy";

	/** Field key carrying the comma-separated {@code k=v} label pairs. */
	public static final String LABELS_KEY = "labels";

	/**
	 * Each separator is a single character that also appears in RESERVED, so label text can never
	 * be mistaken for structure.
	 */
	private static final String FIELD_SEPARATOR = ";";
	private static final String VALUE_SEPARATOR = ":";
	private static final String LABEL_SEPARATOR = ",";
	private static final String LABEL_ASSIGNMENT = "=";

	/** Characters that may not appear inside an encoded label key or value, so the wire format stays unambiguous. */
	private static final String RESERVED = ";:,=";

	private final Boolean busy;
	private final Map<String, String> labels;

	/**
	 * Creates a status report. A {@code null} argument means "not reported" for that field, distinct from a reported
	 * {@code false} for {@code busy}.
	 *
	 * @param busy   whether the node is running a job, or {@code null} when unreported
	 * @param labels the node's operator labels, or {@code null} when unreported
	 */
	public NodeStatusReport(Boolean busy, Map<String, String> labels)
	{
		this.busy = busy;
		// Copying into a LinkedHashMap keeps insertion order for encoding and JSON output. The
		// unmodifiable wrapper means neither the caller's later changes nor callers of labels()
		// can alter the report. A null map stays null, so "unreported" remains distinct from an
		// empty map.
		this.labels = labels == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(labels));
	}

	/**
	 * Returns a report with neither field reported.
	 */
	public static NodeStatusReport unknown()
	{
		return new NodeStatusReport(null, null);
	}

	/**
	 * Returns whether the node is currently running a job, or {@code null} when it has not reported.
	 */
	public Boolean busy()
	{
		return busy;
	}

	/**
	 * Returns the node's labels, or {@code null} when it has not reported.
	 */
	public Map<String, String> labels()
	{
		return labels;
	}

	/**
	 * Encodes this report as a compact {@code field;field} string. Returns an empty string when neither field is
	 * reported.
	 */
	public String encode()
	{
		final StringBuilder out = new StringBuilder();
		if (busy != null)
		{
			// Example: busy TRUE with no labels encodes as busy:true.
			out.append(BUSY_KEY).append(VALUE_SEPARATOR).append(busy.booleanValue());
		}
		// An empty label map encodes to an empty string, not null. It is therefore still emitted
		// as labels: and parses back to an empty map rather than to unreported labels.
		final String encodedLabels = encodeLabels(labels);
		if (encodedLabels != null)
		{
			// Only a preceding busy field needs the separator; for example busy false plus
			// {env=prod} gives busy:false;labels:env=prod.
			if (out.length() > 0) out.append(FIELD_SEPARATOR);
			out.append(LABELS_KEY).append(VALUE_SEPARATOR).append(encodedLabels);
		}
		return out.toString();
	}

	/**
	 * Encodes labels as comma-separated {@code k=v} pairs, or returns {@code null} when any key is empty or any key
	 * or value is {@code null} or contains a reserved character — such labels cannot be carried on the wire and are
	 * dropped (returning {@code null} signals "unreported" rather than a partial/lossy encoding).
	 */
	private static String encodeLabels(Map<String, String> labels)
	{
		if (labels == null) return null;
		final StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> entry : labels.entrySet())
		{
			final String key = entry.getKey();
			// One bad entry rejects the whole map, so encode omits the labels field entirely; for
			// example {env=prod, a=b;c} also drops env=prod.
			if (key == null || key.isEmpty() || !isEncodable(key) || !isEncodable(entry.getValue()))
			{
				return null;
			}
			if (out.length() > 0) out.append(LABEL_SEPARATOR);
			out.append(key).append(LABEL_ASSIGNMENT).append(entry.getValue());
		}
		return out.toString();
	}

	private static boolean isEncodable(String component)
	{
		if (component == null) return false;
		for (int i = 0; i < RESERVED.length(); i++)
		{
			// Each reserved character is tested with indexOf, and any hit rejects the component.
			// Empty strings pass, which allows empty label values.
			if (component.indexOf(RESERVED.charAt(i)) >= 0) return false;
		}
		return true;
	}

	private static Map<String, String> decodeLabels(String value)
	{
		final Map<String, String> labels = new LinkedHashMap<>();
		// An empty labels value yields an empty map, matching what encodeLabels produces for an
		// empty map.
		if (value == null || value.isEmpty()) return labels;
		// The -1 limit keeps trailing empty pieces. A value ending in a comma, such as env=prod,
		// yields an empty pair that fails the = check below and makes the labels unreported.
		for (String pair : value.split(LABEL_SEPARATOR, -1))
		{
			final int eq = pair.indexOf(LABEL_ASSIGNMENT);
			// Rejects a pair with no = (eq is -1) and a pair with an empty key (eq is 0).
			if (eq <= 0) return null;
			final String key = pair.substring(0, eq);
			// Everything after the first = is the value, so a second = lands in the value and
			// isEncodable rejects it.
			final String val = pair.substring(eq + LABEL_ASSIGNMENT.length());
			if (!isEncodable(key) || !isEncodable(val)) return null;
			// A repeated key overwrites its earlier value.
			labels.put(key, val);
		}
		return labels;
	}

	/**
	 * Returns whether {@code field} is a status-report field (e.g. {@code busy:true} or {@code labels:...}).
	 */
	public static boolean isReportField(String field)
	{
		// Only the prefix is checked; the value after the colon is not validated here.
		return field != null && (field.startsWith(BUSY_KEY + VALUE_SEPARATOR) || field.startsWith(LABELS_KEY + VALUE_SEPARATOR));
	}

	/**
	 * Parses a status report out of an encoded {@code field;field} payload. Recognized {@code busy} and
	 * {@code labels} fields are decoded; unrecognized fields are ignored. An unparseable {@code busy} or
	 * {@code labels} value is treated as unreported.
	 *
	 * @return the parsed report, or {@code null} when the payload carries no status-report fields at all
	 */
	public static NodeStatusReport parse(String payload)
	{
		if (payload == null) return null;
		Boolean busy = null;
		Map<String, String> labels = null;
		boolean present = false;
		// Unlike the label split, this uses the default limit, so trailing empty fields are
		// dropped; empty or colon-less fields are skipped just below.
		for (String field : payload.split(FIELD_SEPARATOR))
		{
			final int sep = field.indexOf(VALUE_SEPARATOR);
			if (sep < 0) continue;
			final String key = field.substring(0, sep);
			// Splits at the first colon only, so a labels value containing a colon reaches
			// decodeLabels intact and is rejected there.
			final String value = field.substring(sep + VALUE_SEPARATOR.length());
			if (BUSY_KEY.equals(key))
			{
				// A busy field counts as present even when its value is invalid, so busy:maybe
				// yields a non-null report whose busy is null. A repeated key overwrites the
				// earlier one.
				busy = parseBusy(value);
				present = true;
			}
			else if (LABELS_KEY.equals(key))
			{
				labels = decodeLabels(value);
				present = true;
			}
		}
		// Returning null rather than unknown() lets the caller tell a payload with no report
		// fields from one whose fields were all unparseable.
		return present ? new NodeStatusReport(busy, labels) : null;
	}

	private static Boolean parseBusy(String value)
	{
		// Matching is exact and case-sensitive: only true and false are accepted, so True yields
		// null.
		if (Boolean.TRUE.toString().equals(value)) return Boolean.TRUE;
		if (Boolean.FALSE.toString().equals(value)) return Boolean.FALSE;
		return null;
	}

	/**
	 * Returns this report as a JSON object. Unreported fields are emitted as explicit {@code null} so the consumer
	 * can tell "present but unknown" from a missing key.
	 */
	public ObjectNode toJson()
	{
		final ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		if (busy == null)
		{
			json.putNull(BUSY_KEY);
		}
		else
		{
			json.put(BUSY_KEY, busy.booleanValue());
		}
		if (labels == null)
		{
			json.putNull(LABELS_KEY);
		}
		else
		{
			// putObject adds and returns a nested object, so label pairs are written under labels
			// in insertion order.
			final ObjectNode labelsJson = json.putObject(LABELS_KEY);
			for (Map.Entry<String, String> entry : labels.entrySet())
			{
				labelsJson.put(entry.getKey(), entry.getValue());
			}
		}
		return json;
	}

}
