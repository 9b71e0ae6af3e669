package org.galbenia.studio.persistence;

import com.google.protobuf.ProtocolMessageEnum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.notes.NoteAudioFilter;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.data.MultipleParameterFunction;
import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.data.ParameterSet;
import org.galbenia.music.filter.ParameterizedEnvelope;
import org.galbenia.music.filter.ParameterizedEnvelopeAdapter;
import org.galbenia.music.filter.ParameterizedEnvelopeFilter;
import org.galbenia.music.filter.ParameterizedEnvelopeLayers;
import org.galbenia.music.filter.ParameterizedFilterEnvelope;
import org.galbenia.music.filter.ParameterizedLayerEnvelope;
import org.galbenia.music.filter.ParameterizedVolumeEnvelope;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.notes.PatternNoteLayer;
import org.galbenia.music.pattern.NoteDurationStrategy;
import org.galbenia.music.pattern.PatternDirection;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.ScaleTraversalStrategy;
import org.galbenia.persist.assets.CollectionEncoder;

/**
 * Converts {@link PatternElement} structures, including their notes, note audio,
 * filters and envelopes, to and from their protobuf representation.
 *
 * <p>Each {@code toXData} builds the protobuf form of a model object and each
 * {@code fromXData} reconstructs the model object from it.
 */
public final class PatternElementPersistence {
	private PatternElementPersistence() { }

	/**
	 * Builds the data interchange representation of a pattern.
	 *
	 * @param elements the pattern elements
	 * @return the pattern data
	 */
	public static Audio.PatternData toPatternData(List<PatternElement> elements) {
		// Elements are added in list order, so fromPatternData returns them in the same order they
		// were given.
		Audio.PatternData.Builder data = Audio.PatternData.newBuilder();
		elements.forEach(e -> data.addElements(toElementData(e)));
		return data.build();
	}

	/**
	 * Reconstructs a pattern from the data interchange representation.
	 *
	 * @param data the pattern data
	 * @return the pattern elements
	 */
	public static List<PatternElement> fromPatternData(Audio.PatternData data) {
		// The result is a mutable ArrayList, so callers may add or remove elements; an empty
		// pattern yields an empty list.
		return data.getElementsList().stream()
				.map(PatternElementPersistence::fromElementData)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Builds the data interchange representation of a pattern element, including
	 * its notes and any automation parameters.
	 *
	 * @param element the pattern element
	 * @return the pattern element data
	 */
	public static Audio.PatternElementData toElementData(PatternElement element) {
		// fromElementData instantiates PatternElement directly, so a subclass could
		// not survive a round trip; reject one rather than drop its state.
		if (element.getClass() != PatternElement.class) {
			throw unsupported("pattern element", element);
		}

		Audio.PatternElementData.Builder data = Audio.PatternElementData.newBuilder()
				.setPosition(element.getPosition())
				.setDurationStrategy(toProtoEnum(Audio.PatternElementData.NoteDurationStrategy.class,
						element.getDurationStrategy()))
				.setNoteDurationSelection(element.getNoteDurationSelection())
				.setScaleTraversalStrategy(toProtoEnum(Audio.PatternElementData.ScaleTraversalStrategy.class,
						element.getScaleTraversalStrategy()))
				.addAllScalePositions(Objects.requireNonNull(element.getScalePositions(), "scalePositions"))
				.setDirection(toProtoEnum(Audio.PatternElementData.PatternDirection.class, element.getDirection()))
				.setRepeatCount(element.getRepeatCount())
				.setRepeatDuration(element.getRepeatDuration());

		// Notes live in a map by voicing in the model; iterate in voicing order so the
		// serialized list is deterministic
		Objects.requireNonNull(element.getNotes(), "notes").entrySet().stream()
				.sorted(Map.Entry.comparingByKey(
						Comparator.nullsFirst(Comparator.naturalOrder())))
				.forEach(entry -> {
					Audio.VoicedPatternNote.Builder note = Audio.VoicedPatternNote.newBuilder()
							.setVoicing(toProtoEnum(Audio.PatternVoicing.class, entry.getKey()));
					encodeIfPresent(entry.getValue(), PatternElementPersistence::toNoteData, note::setNote);
					data.addNotes(note);
				});

		encodeIfPresent(element.getAutomationParameters(), CollectionEncoder::encode, data::setAutomationParameters);

		return data.build();
	}

	/**
	 * Reconstructs a pattern element from the data interchange representation.
	 *
	 * @param data the pattern element data
	 * @return the pattern element
	 */
	public static PatternElement fromElementData(Audio.PatternElementData data) {
		Map<ChannelInfo.Voicing, PatternNote> notes = new HashMap<>();
		// A voicing repeated in the data keeps only its last note. An entry without a note is kept
		// with a null value, matching the encoder, which writes the voicing even when its note is
		// null.
		data.getNotesList().forEach(n -> notes.put(
				fromProtoEnum(ChannelInfo.Voicing.class, n.getVoicing()),
				n.hasNote() ? fromNoteData(n.getNote()) : null));

		// The element is built first and the remaining fields are set afterwards. The null from a
		// default proto enum becomes a null model field, mirroring what toProtoEnum writes for
		// null.
		PatternElement element = new PatternElement(notes, data.getPosition());
		element.setDurationStrategy(fromProtoEnum(NoteDurationStrategy.class, data.getDurationStrategy()));
		element.setNoteDurationSelection(data.getNoteDurationSelection());
		element.setScaleTraversalStrategy(fromProtoEnum(ScaleTraversalStrategy.class, data.getScaleTraversalStrategy()));
		// Copy into a mutable list rather than handing over the immutable list the
		// proto getter returns
		element.setScalePosition(new ArrayList<>(data.getScalePositionsList()));
		element.setDirection(fromProtoEnum(PatternDirection.class, data.getDirection()));
		element.setRepeatCount(data.getRepeatCount());
		element.setRepeatDuration(data.getRepeatDuration());

		if (data.hasAutomationParameters()) {
			// Automation parameters are decoded only when present, so an element saved without
			// them keeps whatever default the constructor gives.
			element.setAutomationParameters(CollectionEncoder.decode(data.getAutomationParameters(), true));
		}

		return element;
	}

	/**
	 * Builds the data interchange representation of a pattern note. A note holds
	 * either a list of layers or a single delegate (never both), a delegate or
	 * layer that is itself a note nests this form, and any audio filter is
	 * carried with the note.
	 *
	 * @param note the pattern note
	 * @return the pattern note data
	 */
	public static Audio.PatternNoteData toNoteData(PatternNote note) {
		// A note with both layers and a delegate is rejected, because the decoder rebuilds from
		// layers alone whenever layers exist and would silently drop the delegate.
		if (note.getLayers() != null && note.getDelegate() != null) {
			throw new IllegalArgumentException("A PatternNote cannot have both layers and a delegate");
		}

		Audio.PatternNoteData.Builder data = Audio.PatternNoteData.newBuilder()
				.setAggregationChoice(note.getAggregationChoice());

		// An empty but non-null layer list is still written, so it decodes as a layered note with
		// no layers rather than as a delegate note.
		if (note.getLayers() != null) {
			Audio.PatternNoteLayers.Builder layers = Audio.PatternNoteLayers.newBuilder();
			note.getLayers().forEach(l -> layers.addLayers(toNoteAudioData(l)));
			data.setLayers(layers);
		}

		encodeIfPresent(note.getDelegate(), PatternElementPersistence::toNoteAudioData, data::setDelegate);
		// The filter is written even for a layered note, but fromNoteData reads it back only on
		// the delegate branch.
		encodeIfPresent(note.getFilter(), PatternElementPersistence::toFilterData, data::setFilter);

		return data.build();
	}

	/**
	 * Reconstructs a pattern note from the data interchange representation.
	 *
	 * @param data the pattern note data
	 * @return the pattern note
	 */
	public static PatternNote fromNoteData(Audio.PatternNoteData data) {
		// A note is built either from its layers or from its delegate and filter
		PatternNote note;
		// Presence of the layers message, not its size, picks the branch. This keeps an empty
		// layer list distinct from a missing one.
		if (data.hasLayers()) {
			note = new PatternNote(data.getLayers().getLayersList().stream()
					.map(PatternElementPersistence::fromNoteAudioData)
					.collect(Collectors.toCollection(ArrayList::new)));
		} else {
			note = new PatternNote(
					decodeIfPresent(data.hasDelegate(), data.getDelegate(), PatternElementPersistence::fromNoteAudioData),
					decodeIfPresent(data.hasFilter(), data.getFilter(), PatternElementPersistence::fromFilterData));
		}

		note.setAggregationChoice(data.getAggregationChoice());
		return note;
	}

	/**
	 * Builds the data interchange representation of one element of a note - an
	 * audio selection, a nested note, or a note layer.
	 *
	 * @param audio the note audio
	 * @return the note audio data
	 */
	private static Audio.PatternNoteAudioData toNoteAudioData(PatternNoteAudio audio) {
		Audio.PatternNoteAudioData.Builder data = Audio.PatternNoteAudioData.newBuilder();
		// The checks run in this order, so an object matching several of these types is stored as
		// the first match. Any other note audio type fails instead of being lost.
		if (audio instanceof PatternNoteAudioChoice) {
			data.setSelection(((PatternNoteAudioChoice) audio).getNoteAudioSelection());
		} else if (audio instanceof PatternNote) {
			data.setNote(toNoteData((PatternNote) audio));
		} else if (audio instanceof PatternNoteLayer) {
			// A layer is stored as its delegate and the filter applied over it
			Audio.FilteredNoteAudioData.Builder filtered = Audio.FilteredNoteAudioData.newBuilder();
			encodeIfPresent(((PatternNoteLayer) audio).getDelegate(), PatternElementPersistence::toNoteAudioData, filtered::setDelegate);
			encodeIfPresent(((PatternNoteLayer) audio).getFilter(), PatternElementPersistence::toFilterData, filtered::setFilter);
			data.setLayer(filtered);
		} else {
			throw unsupported("note audio", audio);
		}
		return data.build();
	}

	/**
	 * The inverse of {@link #toNoteAudioData(PatternNoteAudio)}.
	 *
	 * @param data the note audio data
	 * @return the note audio
	 */
	private static PatternNoteAudio fromNoteAudioData(Audio.PatternNoteAudioData data) {
		// Exactly one of selection, note or layer is expected. Data with none set is rejected
		// rather than decoded as empty audio.
		switch (data.getKindCase()) {
			case SELECTION:
				return new PatternNoteAudioChoice(data.getSelection());
			case NOTE:
				return fromNoteData(data.getNote());
			case LAYER:
				return PatternNoteLayer.create(
						decodeIfPresent(data.getLayer().hasDelegate(), data.getLayer().getDelegate(),
								PatternElementPersistence::fromNoteAudioData),
						decodeIfPresent(data.getLayer().hasFilter(), data.getLayer().getFilter(),
								PatternElementPersistence::fromFilterData));
			case KIND_NOT_SET:
				throw new IllegalArgumentException("Note audio has no content");
			default:
				// This is reached only if the generated oneof gains a case this switch does not
				// handle.
				throw new IncompatibleClassChangeError();
		}
	}

	/**
	 * Builds the data interchange representation of a note audio filter and the
	 * envelope driving it.
	 *
	 * @param f the note audio filter
	 * @return the filter data
	 */
	private static Audio.NoteAudioFilterData toFilterData(NoteAudioFilter f) {
		if (!(f instanceof ParameterizedEnvelopeFilter)) {
			throw unsupported("note audio filter", f);
		}

		ParameterizedEnvelopeFilter filter = (ParameterizedEnvelopeFilter) f;
		Audio.NoteAudioFilterData.Builder data = Audio.NoteAudioFilterData.newBuilder()
				.setVoicing(toProtoEnum(Audio.PatternVoicing.class, filter.getVoicing()));
		// The parameters are optional. When absent they decode to a null ParameterSet passed to
		// createFilter.
		encodeIfPresent(filter.getParameters(), PatternElementPersistence::toParameterSetData, data::setParameters);

		ParameterizedEnvelope envelope = filter.getEnvelope();
		// Only the three envelope kinds below have a proto form. A filter with any other envelope,
		// or a null one, fails here.
		if (envelope instanceof ParameterizedVolumeEnvelope) {
			data.setVolumeEnvelope(toAdsrData((ParameterizedVolumeEnvelope) envelope));
		} else if (envelope instanceof ParameterizedFilterEnvelope) {
			data.setFilterEnvelope(toAdsrData((ParameterizedFilterEnvelope) envelope));
		} else if (envelope instanceof ParameterizedLayerEnvelope) {
			ParameterizedLayerEnvelope layer = (ParameterizedLayerEnvelope) envelope;
			Audio.EnvelopeLayersData.Builder layers = Audio.EnvelopeLayersData.newBuilder();
			encodeIfPresent(layer.getAttackSelection(), PatternElementPersistence::toFunctionData, layers::setAttackSelection);
			encodeIfPresent(layer.getSustainSelection(), PatternElementPersistence::toFunctionData, layers::setSustainSelection);
			encodeIfPresent(layer.getReleaseSelection(), PatternElementPersistence::toFunctionData, layers::setReleaseSelection);
			encodeIfPresent(layer.getVolume0(), PatternElementPersistence::toFunctionsData, layers::setVolume0);
			encodeIfPresent(layer.getVolume1(), PatternElementPersistence::toFunctionsData, layers::setVolume1);
			encodeIfPresent(layer.getVolume2(), PatternElementPersistence::toFunctionsData, layers::setVolume2);
			encodeIfPresent(layer.getVolume3(), PatternElementPersistence::toFunctionsData, layers::setVolume3);
			// The layer index is stored next to the layer functions, because decoding rebuilds the
			// whole ParameterizedEnvelopeLayers and then selects this one layer with getEnvelope.
			data.setLayerEnvelope(Audio.LayerEnvelopeData.newBuilder()
					.setLayers(layers).setLayer(layer.getLayer()));
		} else {
			throw unsupported("envelope", envelope);
		}

		return data.build();
	}

	/**
	 * The inverse of {@link #toFilterData(NoteAudioFilter)}.
	 *
	 * @param data the filter data
	 * @return the note audio filter
	 */
	private static ParameterizedEnvelopeFilter fromFilterData(Audio.NoteAudioFilterData data) {
		ParameterizedEnvelope envelope;
		// Exactly one envelope kind must be set. Its absence is rejected, since the filter is
		// created from the envelope.
		switch (data.getEnvelopeCase()) {
			case VOLUME_ENVELOPE:
				Audio.AdsrEnvelopeData volume = data.getVolumeEnvelope();
				envelope = new ParameterizedVolumeEnvelope(
						fromProtoEnum(ParameterizedVolumeEnvelope.Mode.class, volume.getMode()),
						function(volume.hasAttackSelection(), volume.getAttackSelection()),
						function(volume.hasDecaySelection(), volume.getDecaySelection()),
						function(volume.hasSustainSelection(), volume.getSustainSelection()),
						function(volume.hasReleaseSelection(), volume.getReleaseSelection()));
				break;
			case FILTER_ENVELOPE:
				Audio.AdsrEnvelopeData filter = data.getFilterEnvelope();
				envelope = new ParameterizedFilterEnvelope(
						fromProtoEnum(ParameterizedFilterEnvelope.Mode.class, filter.getMode()),
						function(filter.hasAttackSelection(), filter.getAttackSelection()),
						function(filter.hasDecaySelection(), filter.getDecaySelection()),
						function(filter.hasSustainSelection(), filter.getSustainSelection()),
						function(filter.hasReleaseSelection(), filter.getReleaseSelection()));
				break;
			case LAYER_ENVELOPE:
				Audio.EnvelopeLayersData layers = data.getLayerEnvelope().getLayers();
				// Decoding creates a ParameterizedEnvelopeLayers, which is not the
				// ParameterizedLayerEnvelope type the encoder checks for. The concrete class of
				// the result comes from getEnvelope.
				envelope = new ParameterizedEnvelopeLayers(
						function(layers.hasAttackSelection(), layers.getAttackSelection()),
						function(layers.hasSustainSelection(), layers.getSustainSelection()),
						function(layers.hasReleaseSelection(), layers.getReleaseSelection()),
						functions(layers.hasVolume0(), layers.getVolume0()),
						functions(layers.hasVolume1(), layers.getVolume1()),
						functions(layers.hasVolume2(), layers.getVolume2()),
						functions(layers.hasVolume3(), layers.getVolume3()))
						.getEnvelope(data.getLayerEnvelope().getLayer());
				break;
			case ENVELOPE_NOT_SET:
				throw new IllegalArgumentException("Note audio filter has no envelope");
			default:
				throw new IncompatibleClassChangeError();
		}

		ParameterSet params = decodeIfPresent(data.hasParameters(), data.getParameters(),
				p -> new ParameterSet(p.getX(), p.getY(), p.getZ()));
		// The envelope builds the filter itself, so the returned filter's class is decided by the
		// envelope type.
		return envelope.createFilter(params,
				fromProtoEnum(ChannelInfo.Voicing.class, data.getVoicing()));
	}

	/**
	 * Builds the data interchange representation of an adsr envelope.
	 *
	 * @param e the envelope adapter
	 * @return the adsr envelope data
	 */
	private static Audio.AdsrEnvelopeData toAdsrData(ParameterizedEnvelopeAdapter e) {
		// A null mode is written as the first proto constant and decodes back to null. Each
		// missing selection is left unset.
		Audio.AdsrEnvelopeData.Builder data = Audio.AdsrEnvelopeData.newBuilder()
				.setMode(toProtoEnum(Audio.AdsrEnvelopeData.Mode.class, e.getMode()));
		encodeIfPresent(e.getAttackSelection(), PatternElementPersistence::toFunctionData, data::setAttackSelection);
		encodeIfPresent(e.getDecaySelection(), PatternElementPersistence::toFunctionData, data::setDecaySelection);
		encodeIfPresent(e.getSustainSelection(), PatternElementPersistence::toFunctionData, data::setSustainSelection);
		encodeIfPresent(e.getReleaseSelection(), PatternElementPersistence::toFunctionData, data::setReleaseSelection);
		return data.build();
	}

	private static Audio.ParameterSetData toParameterSetData(ParameterSet p) {
		return Audio.ParameterSetData.newBuilder()
				.setX(p.getX()).setY(p.getY()).setZ(p.getZ()).build();
	}

	private static Audio.ParameterFunctionData toFunctionData(ParameterFunction f) {
		return Audio.ParameterFunctionData.newBuilder()
				.setX(f.getX()).setY(f.getY()).setZ(f.getZ()).setC(f.getC()).build();
	}

	private static ParameterFunction function(boolean present, Audio.ParameterFunctionData d) {
		return decodeIfPresent(present, d, d2 -> new ParameterFunction(d2.getX(), d2.getY(), d2.getZ(), d2.getC()));
	}

	private static Audio.MultipleParameterFunctionData toFunctionsData(MultipleParameterFunction f) {
		Audio.MultipleParameterFunctionData.Builder data = Audio.MultipleParameterFunctionData.newBuilder();
		// A null function list is rejected. An empty list round-trips as an empty
		// MultipleParameterFunction.
		Objects.requireNonNull(f.getFunctions(), "functions").forEach(p -> data.addFunctions(toFunctionData(p)));
		return data.build();
	}

	private static MultipleParameterFunction functions(boolean present, Audio.MultipleParameterFunctionData d) {
		return decodeIfPresent(present, d, d2 -> {
			MultipleParameterFunction f = new MultipleParameterFunction();
			f.setFunctions(d2.getFunctionsList().stream()
					.map(p -> function(true, p))
					.collect(Collectors.toCollection(ArrayList::new)));
			return f;
		});
	}

	private static <M, D> void encodeIfPresent(M value, Function<M, D> encode, Consumer<D> setter) {
		// A null value leaves the field unset. Nothing is written for it, which the decoder reads
		// back as null through the matching has-check.
		if (value != null) setter.accept(encode.apply(value));
	}

	private static <D, M> M decodeIfPresent(boolean present, D data, Function<D, M> decode) {
		// The has-flag is passed separately because proto getters return a default instance rather
		// than null for an unset message.
		return present ? decode.apply(data) : null;
	}

	/**
	 * Maps a model enum to the proto enum constant of the same name; null maps to
	 * the first (default) proto constant.
	 */
	private static <P extends Enum<P> & ProtocolMessageEnum> P toProtoEnum(Class<P> type, Enum<?> value) {
		// This relies on the proto enum declaring a constant with each model constant's name. A
		// model constant without one throws from Enum.valueOf. Null maps to element 0, which
		// decodes back to null.
		return value == null ? type.getEnumConstants()[0] : Enum.valueOf(type, value.name());
	}

	private static <E extends Enum<E>, P extends Enum<P> & ProtocolMessageEnum> E fromProtoEnum(Class<E> type, P value) {
		// The default (number 0) decodes back to null; an unrecognized value is rejected
		if ("UNRECOGNIZED".equals(value.name())) {
			throw new IllegalArgumentException("Unrecognized value for " + type.getSimpleName());
		}
		// Because number 0 always decodes to null, a model constant mapped to the zero proto
		// constant cannot round-trip as itself.
		return value.getNumber() == 0 ? null : Enum.valueOf(type, value.name());
	}

	private static IllegalArgumentException unsupported(String what, Object value) {
		// The runtime class name is included so the message shows which subclass has no encoding.
		return new IllegalArgumentException("Cannot persist " + what + " of type "
				+ value.getClass().getName() + "; it has no protobuf representation");
	}
}
