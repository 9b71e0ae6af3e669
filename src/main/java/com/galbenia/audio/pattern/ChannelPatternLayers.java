/*
 * Gives one view of every pattern layer a scene assigns to a given channel. The constructor takes
 * a snapshot of those layers, which the readers use for duration, combined elements and seed
 * choice. Writing always goes through installUnchecked, which puts the new elements, duration and
 * melodic flag on the first layer and clears the others. The install overload without a seed
 * resolves one from the same layers and does nothing when none is found.
 */
package com.galbenia.audio.pattern;

import java.util.List;
import java.util.stream.Collectors;

import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.studio.AudioScene;

/**
 * All layers of a scene's pattern system that are assigned to a single channel.
 *
 * <p>This type presents those layers as one logical channel: it reads their
 * combined elements, and installs new elements onto the first layer only,
 * clearing the remaining layers.</p>
 */
public class ChannelPatternLayers {
    /**
     * A snapshot taken at construction; layers added to the scene later are not seen.
     */
    private final List<PatternLayerManager> layers;

    /**
     * Collects every layer of the scene assigned to {@code channel}.
     *
     * @param scene    the audio scene providing the pattern system
     * @param channel  the channel to gather layers for
     */
    public ChannelPatternLayers(AudioScene<?> scene, int channel) {
        // The order follows the pattern manager's list, so the "first layer" used for duration and
        // install is the first matching entry there.
        this.layers = scene.getPatternManager().getPatterns().stream()
                .filter(p -> p.getChannel() == channel)
                .collect(Collectors.toList());
    }

    /** The layers gathered for this channel. */
    public List<PatternLayerManager> layers() { return layers; }

    /** Whether no layer is assigned to this channel. */
    public boolean isEmpty() { return layers.isEmpty(); }

    /**
     * The output duration of the channel's layers, in measures.
     *
     * @return the first layer's duration, or {@code 1.0} when the channel has no layers
     */
    public double duration() {
        // Only the first layer's duration counts; differing durations on other layers are ignored.
        return layers.stream().mapToDouble(PatternLayerManager::getDuration)
                .findFirst().orElse(1.0);
    }

    /**
     * All of the channel's existing elements across its layers. Read-only:
     * the layers are not modified.
     *
     * @return the combined elements of every layer assigned to this channel
     */
    public List<PatternElement> elements() {
        // Each layer is read over its own duration from 0.0, and the result is an unmodifiable
        // list built by Stream.toList.
        return layers.stream()
                .flatMap(p -> p.getAllElements(0.0, p.getDuration()).stream())
                .toList();
    }

    /**
     * Resolves the seed note choice and melodic flag of the channel's layers:
     * the seed is the first choice flagged as seed that has valid pattern
     * notes, and the channel is melodic if any of its choices is melodic.
     *
     * @return the channel's seed: a seed choice and its melodic flag
     */
    public ChannelSeedChoice resolveSeed() {
        // Choices from all layers are merged in layer order, so the seed found below comes from
        // the earliest layer that has one.
        List<NoteAudioChoice> choices = layers.stream()
                .flatMap(PatternLayerManager::choices)
                .toList();
        boolean melodic = choices.stream().anyMatch(NoteAudioChoice::isMelodic);
        // Seeds without valid notes are passed over, so a later usable seed wins over an earlier
        // empty one.
        NoteAudioChoice seedChoice = choices.stream()
                .filter(NoteAudioChoice::isSeed)
                .filter(c -> c.getValidPatternNotes() != null && !c.getValidPatternNotes().isEmpty())
                .findFirst().orElse(null);
        return new ChannelSeedChoice(seedChoice, melodic);
    }

    /**
     * Installs the elements onto the channel's first layer and clears the
     * channel's remaining layers.
     *
     * <p>Does nothing when the channel has no layers.</p>
     *
     * @param outputs     the elements to install
     * @param seedChoice  the seed note choice to apply to the first layer
     * @param melodic     the melodic flag to apply to the first layer
     * @param duration    the layer duration, in measures
     * @return the layer the elements were installed on, or {@code null} when the channel has no layers
     */
    public PatternLayerManager install(List<PatternElement> outputs,
                                       NoteAudioChoice seedChoice,
                                       boolean melodic,
                                       double duration) {
        if (layers.isEmpty()) return null;
        return installUnchecked(outputs, seedChoice, melodic, duration);
    }

    /** Whether the channel's layers carry a seed choice. */
    public boolean hasSeed() {
        // The seed is resolved fresh on each call, so the result tracks any change in the layers'
        // choices.
        return resolveSeed().seedChoice() != null;
    }

    /**
     * Installs the elements, resolving the seed internally.
     *
     * <p>Does nothing when the channel has no layers or no seed choice.</p>
     *
     * @param outputs  the elements to install
     * @return the layer the elements were installed on, or {@code null}
     */
    public PatternLayerManager install(List<PatternElement> outputs) {
        if (layers.isEmpty()) return null;
        ChannelSeedChoice seed = resolveSeed();
        if (seed.seedChoice() == null) return null;
        // The first layer's current duration is written back to it, so this overload never changes
        // the channel's length.
        return installUnchecked(outputs, seed.seedChoice(), seed.melodic(), duration());
    }

    private PatternLayerManager installUnchecked(List<PatternElement> outputs,
                                                 NoteAudioChoice seedChoice,
                                                 boolean melodic,
                                                 double duration) {
        // Duration and melodic flag are set on the first layer before its elements are replaced.
        PatternLayerManager first = layers.get(0);
        first.setDuration(duration);
        first.setMelodic(melodic);
        first.setExplicitElements(seedChoice, outputs);

        // The other layers are cleared so that only the installed elements remain on the channel.
        for (int i = 1; i < layers.size(); i++) {
            layers.get(i).clear();
        }
        return first;
    }

    /**
     * The seed note choice and melodic flag resolved for a channel's layers.
     *
     * @param seedChoice  the channel's seed note choice, or {@code null} if no layer carries one
     * @param melodic     the channel's melodic flag
     */
    public record ChannelSeedChoice(NoteAudioChoice seedChoice, boolean melodic) { }
}
