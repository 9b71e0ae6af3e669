/*
 * The registry of job wire formats: looks a codec up by name for encoding, and picks the codec that
 * accepts a given wire text for decoding. The "string" format is always registered.
 */
package io.flowtree.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Holds the {@link JobCodec}s known to this process.
 */
public final class JobCodecRegistry {
	private static final JobCodecRegistry INSTANCE = new JobCodecRegistry();

	private final Map<String, JobCodec> codecs = new ConcurrentHashMap<>();

	private JobCodecRegistry() {
		register(JobCodec.STRING);
	}

	/** @return the process-wide registry */
	public static JobCodecRegistry getInstance() { return INSTANCE; }

	/**
	 * Adds or replaces a codec under its name.
	 *
	 * @param codec the codec
	 */
	public void register(JobCodec codec) {
		codecs.put(codec.getName(), codec);
	}

	/**
	 * @param name a format name
	 * @return the codec of that name
	 * @throws IllegalArgumentException when no codec has that name
	 */
	public JobCodec forFormat(String name) {
		JobCodec codec = codecs.get(name);
		if (codec == null) throw new IllegalArgumentException("No job codec named " + name);
		return codec;
	}

	/**
	 * Decodes wire text with the first non-string codec that accepts it, else the string codec.
	 *
	 * @param type the type expected
	 * @param data the wire text
	 * @param decoder how the chosen codec decodes the text
	 * @param <T> the type expected
	 * @return the decoded value, or null when no codec accepts the text or the result has another type
	 */
	public <T> T decode(Class<T> type, String data, BiFunction<JobCodec, String, ? extends T> decoder) {
		if (data == null) return null;
		JobCodec chosen = null;
		for (JobCodec codec : codecs.values()) {
			if (codec != JobCodec.STRING && codec.accepts(data)) {
				chosen = codec;
				break;
			}
		}
		if (chosen == null && JobCodec.STRING.accepts(data)) chosen = JobCodec.STRING;
		if (chosen == null) return null;
		Object value = decoder.apply(chosen, data);
		return type.isInstance(value) ? type.cast(value) : null;
	}
}
