/*
 * A wire format for jobs: turns a job's settings into a payload, renders the payload together with
 * the job's runtime class into one line of text, and rebuilds a job from such a line. The "string"
 * format writes the class name followed by "::key:=value" pairs, keys and values URL-encoded, and
 * rebuilds the job by creating the named class and setting each pair on it.
 */
package io.flowtree.job;

import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encodes and decodes {@link Job}s in one wire format.
 */
public interface JobCodec {
	/** Separates the class name and the settings in the string format. */
	String FIELD_SEPARATOR = "::";

	/** Separates a key from its value in the string format. */
	String VALUE_SEPARATOR = ":=";

	/**
	 * A job whose settings can be listed for encoding. Each setting is restored on the decoded
	 * job through {@link Job#set(String, String)}.
	 */
	interface Encodable {
		/**
		 * @return the job's settings in a stable order; null values are left out of the wire
		 */
		Map<String, String> wireProperties();
	}

	/**
	 * @return the name this format is registered under
	 */
	String getName();

	/**
	 * Encodes the settings of a job.
	 *
	 * @param job the job
	 * @return the payload text
	 */
	String encodePayload(Job job);

	/**
	 * Renders a payload with the class it belongs to.
	 *
	 * @param type the job's runtime class
	 * @param payload the payload from {@link #encodePayload(Job)}
	 * @return the wire text
	 */
	String renderWire(Class<?> type, String payload);

	/**
	 * @param data wire text
	 * @return whether this format can read the text
	 */
	boolean accepts(String data);

	/**
	 * Rebuilds a job from wire text.
	 *
	 * @param data the wire text
	 * @return the job, or null when the text names no job class that can be created
	 */
	Job decodeJob(String data);

	/**
	 * The plain string format, registered as {@code "string"}.
	 */
	JobCodec STRING = new JobCodec() {
		@Override
		public String getName() { return "string"; }

		@Override
		public String encodePayload(Job job) {
			Map<String, String> properties = job instanceof Encodable
					? ((Encodable) job).wireProperties() : new LinkedHashMap<>();
			StringBuilder out = new StringBuilder();
			for (Map.Entry<String, String> e : properties.entrySet()) {
				if (e.getValue() == null) continue;
				out.append(FIELD_SEPARATOR)
						.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
						.append(VALUE_SEPARATOR)
						.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
			return out.toString();
		}

		@Override
		public String renderWire(Class<?> type, String payload) {
			return type.getName() + payload;
		}

		@Override
		public boolean accepts(String data) {
			return data != null && !data.isBlank();
		}

		@Override
		public Job decodeJob(String data) {
			if (!accepts(data)) return null;
			String[] parts = data.trim().split(FIELD_SEPARATOR);
			try {
				Class<?> type = Class.forName(parts[0].trim());
				if (!Job.class.isAssignableFrom(type)) return null;
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				Job job = (Job) constructor.newInstance();
				for (int i = 1; i < parts.length; i++) {
					int sep = parts[i].indexOf(VALUE_SEPARATOR);
					if (sep < 0) continue;
					job.set(URLDecoder.decode(parts[i].substring(0, sep), StandardCharsets.UTF_8),
							URLDecoder.decode(parts[i].substring(sep + VALUE_SEPARATOR.length()),
									StandardCharsets.UTF_8));
				}
				return job;
			} catch (ReflectiveOperationException | RuntimeException e) {
				return null;
			}
		}
	};
}
