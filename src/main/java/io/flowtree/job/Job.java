/*
 * Defines a runnable unit of work, also backed by a key-value store, that can be turned into a
 * wire string and rebuilt from one. Encoding runs through toWire: the codec registry picks a codec
 * by the name from getWireFormat, the codec encodes the job's payload, and then renders it
 * together with the job's runtime class. The static decode runs the other way, letting the
 * registry choose the codec. Implementations must supply only an id, a description and a future;
 * the executor, output, label and format hooks have defaults.
 */
package io.flowtree.job;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.galbenia.io.JobOutput;
import org.galbenia.util.KeyValueStore;

/**
 * A {@link Job} is a single instance of work that can be run and
 * encoded for transfer over the wire.
 */
public interface Job extends Runnable, KeyValueStore {
	/**
	 * @return  The unique id of the task.
	 */
	String getTaskId();

	/**
	 * @return  The string description of the task.
	 */
	String getTaskString();

	/**
	 * The default ignores the executor, so passing one has no effect unless an implementation
	 * overrides this.
	 */
	default void setExecutorService(ExecutorService executor) { }

	/**
	 * Has no default, so every implementation must supply the future itself.
	 */
	CompletableFuture<Void> getCompletableFuture();

	/**
	 * Sets a consumer that will receive output from this job.
	 */
	default void setOutputConsumer(Consumer<JobOutput> outputConsumer) { }

	/**
	 * @return  An optional {@link Consumer} that may be used to pass
	 *          output from this {@link Job} to some other location.
	 */
	default Consumer<JobOutput> getOutputConsumer() { return null; }

	/**
	 * Returns the set of label key-value pairs that a node must advertise
	 * before this job will be offered to it.
	 * An empty map (the default) means no requirements — any node may accept the job.
	 *
	 * @return Required label key-value pairs; never {@code null}.
	 */
	default Map<String, String> getRequiredLabels() { return Collections.emptyMap(); }

	/**
	 * Selects which {@link JobCodec} wire format this job uses
	 * by default. Looked up in {@link JobCodecRegistry}; the default
	 * is {@code "string"}. Implementations override to opt into
	 * a different format.
	 */
	default String getWireFormat() {
		// This name is the key the registry resolves in toWire, so overriding it changes which
		// codec encodes the job.
		return "string";
	}

	/**
	 * Encodes this job using the format returned by
	 * {@link #getWireFormat()}.
	 */
	default String toWire() {
		// The codec is looked up on every call, so a job whose format name changes encodes with
		// the new codec next time.
		JobCodec codec = JobCodecRegistry.getInstance().forFormat(getWireFormat());
		// The concrete runtime class is passed alongside the payload, not the Job interface.
		return codec.renderWire(getClass(), codec.encodePayload(this));
	}

	/**
	 * Reconstructs a {@link Job} from a wire string, letting
	 * {@link JobCodecRegistry} pick the codec that decodes it.
	 */
	static Job decode(String data) {
		// The registry, not the caller, chooses the codec from the data, then applies decodeJob
		// with Job as the target type.
		return JobCodecRegistry.getInstance().decode(Job.class, data, JobCodec::decodeJob);
	}
}
