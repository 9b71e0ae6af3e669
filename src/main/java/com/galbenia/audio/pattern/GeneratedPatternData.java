package com.galbenia.audio.pattern;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.galbenia.audio.api.Audio;

/**
 * Runtime protobuf descriptor for {@link GeneratedPattern}.
 *
 * <p>The schema is assembled in code and messages are handled as {@link DynamicMessage}s,
 * rather than being generated from a {@code .proto} file.</p>
 */
public final class GeneratedPatternData {
	/**
	 * The declaration of a single {@link GeneratedPattern} message, field numbers included.
	 */
	public static final Descriptors.Descriptor DESCRIPTOR = buildDescriptor();

	private final Message message;

	private GeneratedPatternData(Message message) {
		this.message = message;
	}

	private static Descriptors.Descriptor buildDescriptor() {
		DescriptorProtos.DescriptorProto.Builder message =
				DescriptorProtos.DescriptorProto.newBuilder().setName("GeneratedPatternData");

		for (Field field : Field.values()) {
			message.addField(field.definition());
		}

		DescriptorProtos.FileDescriptorProto file = DescriptorProtos.FileDescriptorProto.newBuilder()
				.setName("rings/generated_pattern.proto")
				.setPackage("galbenia.rings")
				.setSyntax("proto3")
				.addDependency(Audio.getDescriptor().getName())
				.addMessageType(message)
				.build();

		try {
			return Descriptors.FileDescriptor
					.buildFrom(file, new Descriptors.FileDescriptor[] { Audio.getDescriptor() })
					.findMessageTypeByName("GeneratedPatternData");
		} catch (Descriptors.DescriptorValidationException e) {
			throw new IllegalStateException("Invalid GeneratedPatternData schema", e);
		}
	}

	/**
	 * Returns a builder for a new pattern message.
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Parses a pattern message from serialized protobuf data.
	 */
	public static GeneratedPatternData parseFrom(byte[] data) throws InvalidProtocolBufferException {
		return new GeneratedPatternData(DynamicMessage.parseFrom(DESCRIPTOR, data));
	}

	/**
	 * Parses a pattern message from a protobuf stream.
	 */
	public static GeneratedPatternData parseFrom(InputStream in) throws IOException {
		return new GeneratedPatternData(DynamicMessage.parseFrom(DESCRIPTOR, in));
	}

	/** The input audio file. */
	public String getAudioFile() {
		return (String) message.getField(Field.AUDIO_FILE.descriptor());
	}

	/** The audio selection channel name. */
	public String getChannelName() {
		return (String) message.getField(Field.CHANNEL_NAME.descriptor());
	}

	/** The input audio channels. */
	public List<Integer> getChannelsList() {
		return repeated(Field.CHANNELS, Integer.class);
	}

	/** The beats-per-minute used to generate the pattern. */
	public double getBpm() {
		return (double) message.getField(Field.BPM.descriptor());
	}

	/** The number of measures for the pattern. */
	public double getMeasures() {
		return (double) message.getField(Field.MEASURES.descriptor());
	}

	/** The duration of the generated audio. */
	public double getDuration() {
		return (double) message.getField(Field.DURATION.descriptor());
	}

	/** The time that this pattern was generated. */
	public long getGenerationTime() {
		return (long) message.getField(Field.GENERATION_TIME.descriptor());
	}

	/** The genome parameters used for generation. */
	public List<Double> getGenomeParametersList() {
		return repeated(Field.GENOME_PARAMETERS, Double.class);
	}

	/** Whether pattern data is present in this message. */
	public boolean hasPattern() {
		return message.hasField(Field.PATTERN.descriptor());
	}

	/** The pattern (note) data, or null when this message has no pattern. */
	public Audio.PatternData getPattern() throws InvalidProtocolBufferException {
		if (!hasPattern()) return null;

		Message pattern = (Message) message.getField(Field.PATTERN.descriptor());
		return Audio.PatternData.parseFrom(pattern.toByteString());
	}

	/** The patterns generated from this one. */
	public List<GeneratedPatternData> getChildrenList() {
		return repeated(Field.CHILDREN, Message.class).stream().map(GeneratedPatternData::new).toList();
	}

	private <T> List<T> repeated(Field field, Class<T> type) {
		Descriptors.FieldDescriptor descriptor = field.descriptor();
		int size = message.getRepeatedFieldCount(descriptor);

		List<T> values = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			values.add(type.cast(message.getRepeatedField(descriptor, i)));
		}

		return values;
	}

	/**
	 * Returns this pattern message as serialized protobuf data.
	 */
	public byte[] toByteArray() {
		return message.toByteArray();
	}

	/**
	 * Writes this pattern message to the provided protobuf stream.
	 */
	public void writeTo(OutputStream out) throws IOException {
		message.writeTo(out);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeneratedPatternData that && message.equals(that.message);
	}

	@Override
	public int hashCode() {
		return message.hashCode();
	}

	@Override
	public String toString() {
		return message.toString();
	}

	/**
	 * Fluent builder for one {@link GeneratedPatternData} message.
	 */
	public static final class Builder {
		private final DynamicMessage.Builder message = DynamicMessage.newBuilder(DESCRIPTOR);

		private Builder() { }

		public Builder setAudioFile(String audioFile) {
			return set(Field.AUDIO_FILE, audioFile);
		}

		public Builder setChannelName(String channelName) {
			return set(Field.CHANNEL_NAME, channelName);
		}

		public Builder addAllChannels(List<Integer> channels) {
			return addAll(Field.CHANNELS, channels);
		}

		public Builder setBpm(double bpm) {
			return set(Field.BPM, bpm);
		}

		public Builder setMeasures(double measures) {
			return set(Field.MEASURES, measures);
		}

		public Builder setDuration(double duration) {
			return set(Field.DURATION, duration);
		}

		public Builder setGenerationTime(long generationTime) {
			return set(Field.GENERATION_TIME, generationTime);
		}

		public Builder addAllGenomeParameters(List<Double> parameters) {
			return addAll(Field.GENOME_PARAMETERS, parameters);
		}

		public Builder setPattern(Audio.PatternData pattern) {
			return set(Field.PATTERN, pattern);
		}

		public Builder addChildren(GeneratedPatternData child) {
			message.addRepeatedField(Field.CHILDREN.descriptor(), child.message);
			return this;
		}

		private Builder set(Field field, Object value) {
			message.setField(field.descriptor(), value);
			return this;
		}

		private Builder addAll(Field field, List<?> values) {
			values.forEach(v -> message.addRepeatedField(field.descriptor(), v));
			return this;
		}

		public GeneratedPatternData build() {
			return new GeneratedPatternData(message.build());
		}
	}

	/**
	 * The fields of {@link GeneratedPatternData}, with their protobuf field numbers.
	 */
	private enum Field {
		AUDIO_FILE("audio_file", 1, DescriptorProtos.FieldDescriptorProto.Type.TYPE_STRING, false, null),
		CHANNEL_NAME("channel_name", 2, DescriptorProtos.FieldDescriptorProto.Type.TYPE_STRING, false, null),
		CHANNELS("channels", 3, DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT32, true, null),
		BPM("bpm", 4, DescriptorProtos.FieldDescriptorProto.Type.TYPE_DOUBLE, false, null),
		MEASURES("measures", 5, DescriptorProtos.FieldDescriptorProto.Type.TYPE_DOUBLE, false, null),
		DURATION("duration", 6, DescriptorProtos.FieldDescriptorProto.Type.TYPE_DOUBLE, false, null),
		GENERATION_TIME("generation_time", 7, DescriptorProtos.FieldDescriptorProto.Type.TYPE_INT64, false, null),
		GENOME_PARAMETERS("genome_parameters", 8, DescriptorProtos.FieldDescriptorProto.Type.TYPE_DOUBLE, true, null),
		PATTERN("pattern", 9, DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE, false,
				"." + Audio.PatternData.getDescriptor().getFullName()),
		CHILDREN("children", 10, DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE, true,
				".galbenia.rings.GeneratedPatternData");

		private final DescriptorProtos.FieldDescriptorProto definition;

		Field(String name, int number, DescriptorProtos.FieldDescriptorProto.Type type, boolean repeated,
				String typeName) {
			DescriptorProtos.FieldDescriptorProto.Builder field =
					DescriptorProtos.FieldDescriptorProto.newBuilder()
							.setName(name)
							.setNumber(number)
							.setType(type)
							.setLabel(repeated ? DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED :
									DescriptorProtos.FieldDescriptorProto.Label.LABEL_OPTIONAL);

			if (typeName != null) field.setTypeName(typeName);

			this.definition = field.build();
		}

		/** The protobuf field definition. */
		DescriptorProtos.FieldDescriptorProto definition() {
			return definition;
		}

		/** The descriptor in the built message, for message construction and reflection. */
		Descriptors.FieldDescriptor descriptor() {
			return DESCRIPTOR.findFieldByNumber(definition.getNumber());
		}
	}
}
