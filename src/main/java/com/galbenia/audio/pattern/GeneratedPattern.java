/*
 * Records a generated pattern so it can be saved and reloaded: its audio file, tempo and length,
 * source channels, genome parameters, captured pattern data and a tree of child patterns. The data
 * constructor and toData convert to and from a protobuf message, mapping empty strings and lists
 * to null and back. capturePattern serializes the elements that the source channels currently
 * hold. Children use copy-on-write: writers are synchronized and swap in a new list, and readers
 * take the volatile reference without locking.
 */
package com.galbenia.audio.pattern;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.protobuf.InvalidProtocolBufferException;

import io.galbenia.relation.Tree;

import java.beans.Transient;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.galbenia.audio.api.Audio;
import org.galbenia.io.Console;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternSystemManager;
import org.galbenia.spatial.GenomicTimeseries;
import org.galbenia.studio.persistence.PatternElementPersistence;

/**
 * A generated pattern together with the information needed to reload it
 * later: its file, source channels, captured pattern data and child patterns.
 */
public class GeneratedPattern extends GenomicTimeseries implements Tree<GeneratedPattern> {

    /**
     * Note density threshold, in notes per measure, below which a captured
     * pattern is considered sparse.
     */
    public static final double SPARSE_NOTES_PER_MEASURE = 1.0;

    /**
     * Used only to warn when a capture cannot be serialized.
     */
    private static final Console console = Console.root().child();

    private String path;
    private String channelName;

    private double bpm;
    private double measures;
    private double duration;

    private long generationTime;

    private List<Integer> channels;
    private Audio.PatternData patternData;
    /**
     * Either null or a non-empty list that writers replace as a whole and never change afterwards,
     * so readers can use the reference without a lock.
     */
    private volatile List<GeneratedPattern> children;

    /**
     * Creates an empty generated pattern.
     */
    public GeneratedPattern() { }

    /**
     * Creates a leaf generated pattern.
     *
     * @param path         the pattern file path
     * @param channelName  the channel this pattern is assigned to
     * @param bpm          tempo in beats per minute
     * @param measures     length in measures
     * @param duration     duration
     */
    public GeneratedPattern(String path, String channelName,
                            double bpm, double measures, double duration) {
        this.path = path;
        this.channelName = channelName;
        this.bpm = bpm;
        this.measures = measures;
        this.duration = duration;
    }

    /**
     * Creates a generated pattern from protobuf data, recursively decoding
     * children.
     *
     * @param data the protobuf representation
     * @throws InvalidProtocolBufferException if the data cannot be parsed
     */
    public GeneratedPattern(GeneratedPatternData data) throws InvalidProtocolBufferException {
        // Protobuf strings default to empty, so empty is read as "not set"; toData only writes
        // non-null values, which keeps round trips stable.
        this.path = data.getAudioFile().isEmpty() ? null : data.getAudioFile();
        this.channelName = data.getChannelName().isEmpty() ? null : data.getChannelName();
        this.bpm = data.getBpm();
        this.measures = data.getMeasures();
        this.duration = data.getDuration();
        this.generationTime = data.getGenerationTime();
        // An empty channel list leaves channels null, so sourceElements finds no source channels.
        if (!data.getChannelsList().isEmpty()) {
            setChannels(data.getChannelsList());
        }
        List<Double> genome = data.getGenomeParametersList();
        // An empty genome list is stored as null, so toData then writes no genome parameters.
        setGenomeParameters(genome.isEmpty() ? null : genome);
        // A protobuf message getter returns the default instance when the field is unset, so after
        // decoding patternData is an element-less message rather than null.
        this.patternData = data.getPattern();
        List<GeneratedPattern> children = new ArrayList<>();
        // Children are decoded recursively, and any parse failure in a descendant propagates out
        // of this constructor.
        for (GeneratedPatternData child : data.getChildrenList()) {
            children.add(new GeneratedPattern(child));
        }
        // An empty list is stored as null, so a decoded leaf has no child list.
        setChildren(children);
    }

    /**
     * Converts to a protobuf representation, recursively encoding children.
     *
     * @return the protobuf representation
     */
    public GeneratedPatternData toData() {
        GeneratedPatternData.Builder data = GeneratedPatternData.newBuilder()
                .setBpm(bpm)
                .setMeasures(measures)
                .setDuration(duration)
                .setGenerationTime(generationTime);
        // Only non-null fields are set, because protobuf builder setters do not accept null.
        if (path != null) data.setAudioFile(path);
        if (channelName != null) data.setChannelName(channelName);
        if (channels != null) data.addAllChannels(channels);
        if (getGenomeParameters() != null) data.addAllGenomeParameters(getGenomeParameters());
        if (patternData != null) data.setPattern(patternData);
        // Children are encoded recursively in their current order.
        getChildren().forEach(c -> data.addChildren(c.toData()));
        return data.build();
    }

    @Override
    public String getKey() {
        // The absolute path resolves a relative path against the working directory, so the key for
        // a relative path depends on where the process runs.
        File file = getFile();
        return file == null ? null : file.getAbsolutePath();
    }

    /** Returns the pattern file, or {@code null} if no path is set. */
    @JsonIgnore
    public File getFile() {
        return path == null ? null : new File(path);
    }

    /** Returns whether this pattern references an audio file. */
    public boolean hasFile() {
        return path != null;
    }

    /** Returns the pattern file only if it exists on disk, otherwise {@code null}. */
    @JsonIgnore
    public File getExistingFile() {
        File file = getFile();
        // A path that points to a directory or to nothing gives null, just like a missing path.
        return file != null && file.isFile() ? file : null;
    }

    /** Returns whether this pattern has no file. */
    @Override
    public boolean isEmpty() {
        // Emptiness depends only on the file path, not on whether pattern data was captured.
        return !hasFile();
    }

    /** Returns the audio file path, or {@code null}. */
    @Override
    public String getWavFile() {
        return path;
    }

    /** Sets the audio file path. */
    public void setWavFile(String path) {
        this.path = path;
    }

    /** Returns the channel this pattern is assigned to. */
    public String getChannelName() {
        return channelName;
    }

    /** Sets the channel this pattern is assigned to. */
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /** Returns the tempo in beats per minute. */
    public double getBpm() {
        return bpm;
    }

    /** Sets the tempo in beats per minute. */
    public void setBpm(double bpm) {
        this.bpm = bpm;
    }

    /** Returns the length in measures. */
    public double getMeasures() {
        return measures;
    }

    /** Sets the length in measures. */
    public void setMeasures(double measures) {
        this.measures = measures;
    }

    /** Returns the duration. */
    public double getDuration() {
        return duration;
    }

    /** Sets the duration. */
    public void setDuration(double duration) {
        this.duration = duration;
    }

    /** Returns the generation time. */
    public long getGenerationTime() {
        return generationTime;
    }

    /** Sets the generation time. */
    public void setGenerationTime(long generationTime) {
        this.generationTime = generationTime;
    }

    /** Returns the source channel indices, or {@code null} if none are recorded. */
    public List<Integer> getChannels() {
        return channels;
    }

    /** Sets the source channel indices. */
    public void setChannels(List<Integer> channels) {
        // The list is copied, so later changes to the caller's list do not reach this pattern.
        this.channels = new ArrayList<>();
        this.channels.addAll(channels);
    }

    /** Returns the captured pattern data, or {@code null}. */
    @JsonIgnore
    @Transient
    public Audio.PatternData getPatternData() {
        return patternData;
    }

    /** Sets the captured pattern data. */
    public void setPatternData(Audio.PatternData patternData) {
        this.patternData = patternData;
    }

    /** Returns whether this pattern has captured pattern data. */
    public boolean hasPattern() {
        return patternData != null;
    }

    /** Returns whether this pattern has captured pattern data with no elements. */
    public boolean hasEmptyPattern() {
        // This is true for a decoded pattern whose message had no pattern set, since the default
        // message has no elements.
        return patternData != null && patternData.getElementsCount() == 0;
    }

    /**
     * Returns the total number of captured notes — the sum of all element
     * repeat counts — or zero when no pattern was captured.
     *
     * @return the total note count
     */
    @JsonIgnore
    @Transient
    public int getNoteCount() {
        if (patternData == null) return 0;
        // Repeat counts are summed, so elements with repeat counts 1, 2 and 3 give 6 notes.
        return patternData.getElementsList().stream()
                .mapToInt(Audio.PatternElementData::getRepeatCount)
                .sum();
    }

    /**
     * Returns whether the captured pattern is sparse — non-empty, with the
     * captured notes per measure below {@link #SPARSE_NOTES_PER_MEASURE}.
     *
     * @return true if the captured pattern is sparse
     */
    @JsonIgnore
    @Transient
    public boolean isSparse() {
        // Over 4 measures, 3 notes give 3 < 4 and count as sparse, while 4 notes do not; empty
        // patterns and zero-measure patterns are never sparse.
        return hasPattern() && !hasEmptyPattern() && measures > 0
                && getNoteCount() < SPARSE_NOTES_PER_MEASURE * measures;
    }

    /**
     * Returns the captured pattern data as working pattern elements, or an
     * empty list when no pattern was captured.
     *
     * @return the pattern elements
     */
    @JsonIgnore
    @Transient
    public List<PatternElement> getPatternElements() {
        // A new list is returned each call, so the caller's edits do not affect patternData.
        return patternData == null ? new ArrayList<>() : PatternElementPersistence.fromPatternData(patternData);
    }

    /**
     * Selects the elements that would be captured as this pattern's provenance
     * from the current pattern state: every element between zero and each
     * layer's duration in each source channel. Nothing is persisted, so the
     * state is left untouched.
     *
     * @param patterns  the live pattern state
     * @return the elements that would be recorded, or an empty list when no
     *         source channels are recorded
     */
    public List<PatternElement> sourceElements(PatternSystemManager patterns) {
        if (channels == null) {
            return new ArrayList<>();
        }
        // A layer is selected when its channel index is among the recorded channels, and each
        // layer is read over its own duration.
        return patterns.getPatterns().stream()
                .filter(p -> channels.contains(p.getChannel()))
                .flatMap(p -> p.getAllElements(0.0, p.getDuration()).stream())
                .toList();
    }

    /**
     * Serializes the source elements from the current pattern state as this
     * pattern's pattern data.
     *
     * @param patterns  the live pattern state
     * @return true if the elements were captured, false if they could not be
     *         serialized in the pattern format
     */
    public boolean capturePattern(PatternSystemManager patterns) {
        try {
            // sourceElements runs inside the try, so an IllegalArgumentException raised while
            // collecting is handled the same way as one from serialization.
            patternData = PatternElementPersistence.toPatternData(sourceElements(patterns));
            return true;
        } catch (IllegalArgumentException e) {
            console.warn("Generated pattern " + path
                    + " cannot be stored in the pattern format;"
                    + " saving it without its elements", e);
            // Any earlier captured data is dropped, so a failed capture never leaves stale
            // elements behind.
            patternData = null;
            return false;
        }
    }

    /**
     * Adds a child generated pattern.
     *
     * @param child the child to add
     */
    public void addChild(GeneratedPattern child) {
        // -1 tells insertChild to append at the end.
        insertChild(-1, child);
    }

    /**
     * Adds a child generated pattern before the existing children.
     *
     * @param child the child to add
     */
    public void addChildFirst(GeneratedPattern child) {
        insertChild(0, child);
    }

    /**
     * A new list is built and assigned whole, so a list already returned by getChildren is never
     * changed by a later insert.
     */
    private synchronized void insertChild(int index, GeneratedPattern child) {
        List<GeneratedPattern> next = children == null ? new ArrayList<>() : new ArrayList<>(children);
        if (index < 0) {
            next.add(child);
        } else {
            next.add(index, child);
        }
        children = next;
    }

    /**
     * Removes a child generated pattern, clearing empty child lists so leaves
     * look childless again.
     *
     * @param child the child to remove
     * @return true if the tree changed
     */
    public synchronized boolean removeChild(GeneratedPattern child) {
        if (children == null) {
            return false;
        }
        List<GeneratedPattern> next = new ArrayList<>(children);
        boolean removed = next.remove(child);
        // An emptied list becomes null, restoring the leaf state that setChildren and the data
        // constructor produce.
        children = next.isEmpty() ? null : next;
        return removed;
    }

    @Override
    public List<GeneratedPattern> getChildren() {
        List<GeneratedPattern> immutable = children;
        // The volatile field is read once into a local, so the null check and the return refer to
        // the same list even if a writer swaps it in between.
        return immutable == null ? new ArrayList<>() : immutable;
    }

    /**
     * Sets the child generated patterns.
     *
     * @param children the children
     */
    public void setChildren(List<GeneratedPattern> children) {
        // The list is copied, and null or empty both store null.
        this.children = children == null || children.isEmpty() ? null : new ArrayList<>(children);
    }

    /**
     * Deletes this pattern and all of its descendants from the filesystem.
     */
    public void delete() {
        delete(File::delete);
    }

    /**
     * Deletes this pattern and all of its descendants using the supplied
     * deletion strategy.
     *
     * @param deletion strategy applied to each pattern file
     */
    public void delete(Consumer<File> deletion) {
        // Descendants are deleted first, and even when this node has no file of its own.
        getChildren().forEach(c -> c.delete(deletion));

        if (!hasFile()) return;

        // A failure is printed and not rethrown, so a failed deletion in one child does not stop
        // its siblings or the parent from being deleted.
        try {
            deletion.accept(getFile());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the children.
     */
    public synchronized void clear() {
        // Only the children are dropped; their files are not deleted.
        children = null;
    }
}
