package com.galbenia.audio.ui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

/**
 * Shared drag-and-drop primitives for the Rings desktop app.
 *
 * <p>Provides drag sources that publish audio file payloads and drop targets
 * that accept audio files, along with the custom {@link DataFormat}s used to
 * carry references between panels.</p>
 *
 * <h2>Multi-select handling</h2>
 * <ol>
 *   <li>Resolve payload from the <em>focused</em> {@link TreeItem} via
 *       {@link #focusedOrSelected(TreeView)}, not from the full
 *       multi-selection.</li>
 *   <li>Publish the payload via {@link ClipboardContent#putFiles(List)} with a
 *       single-element list.</li>
 *   <li>Surface a one-off notification the first time the user attempts a
 *       multi-select drag so the change in behaviour is discoverable.</li>
 * </ol>
 */
public final class DragSupport {

    /**
     * Custom MIME type carrying the absolute path of an audio file.
     */
    public static final DataFormat AUDIO_REF =
            lookupOrRegister("application/x-rings-audio-ref");

    /**
     * Custom MIME type carrying a pattern reference.
     */
    public static final DataFormat PATTERN_REF =
            lookupOrRegister("application/x-rings-pattern-ref");

    /**
     * Custom MIME type carrying an arrangement reference.
     */
    public static final DataFormat ARRANGEMENT_REF =
            lookupOrRegister("application/x-rings-arrangement-ref");

    /**
     * Custom MIME type carrying a user-visible display name to associate
     * with a drag payload. String content.
     */
    public static final DataFormat DISPLAY_NAME =
            lookupOrRegister("application/x-rings-display-name");

    /**
     * Custom MIME type carrying a section reference.
     */
    public static final DataFormat SECTION_REF =
            lookupOrRegister("application/x-rings-section-ref");

    /**
     * Custom MIME type carrying a break reference.
     */
    public static final DataFormat BREAK_REF =
            lookupOrRegister("application/x-rings-break-ref");

    /**
     * When {@code true}, the one-off multi-select-reduced notification has
     * already fired during this session.
     */
    private static boolean multiSelectToastShown = false;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private DragSupport() {
    }

    /**
     * Value carrier describing a draggable audio file.
     *
     * <p>{@link #files()} holds the underlying {@link File} objects.
     * {@link #refString()} holds the logical reference string used when
     * the consumer only has a string key to work with.</p>
     */
    public record AudioFilePayload(List<File> files, String refString) {
        /**
         * Shared instance for "nothing to drag"; isEmpty() reports true for it.
         */
        public static final AudioFilePayload EMPTY = new AudioFilePayload(List.of(), null);

        public boolean isEmpty() {
            // A payload is empty only when it has neither a file nor a non-blank reference string.
            return (files == null || files.isEmpty()) &&
                    (refString == null || refString.isBlank());
        }

        /** Builds a payload for a concrete file. */
        public static AudioFilePayload fromFile(File file) {
            // Directories are never offered as drag payloads.
            if (file == null || file.isDirectory()) return EMPTY;
            File canonical;
            String ref;
            try {
                // The canonical form resolves "." and ".." segments, so equal files yield the same
                // reference string.
                canonical = file.getCanonicalFile();
                ref = canonical.getPath();
            } catch (IOException e) {
                // If canonicalisation fails, the drag still proceeds with the absolute path.
                canonical = file;
                ref = file.getAbsolutePath();
            }
            return new AudioFilePayload(List.of(canonical), ref);
        }
    }

    /**
     * Returns the {@link TreeItem} for drag-source resolution.
     *
     * <p>Prefers the focused item, then falls back to the selected
     * item. Returns {@code null} when neither is present.</p>
     */
    public static <T> TreeItem<T> focusedOrSelected(TreeView<T> tree) {
        if (tree == null) return null;
        // The focused row comes first, so with a multi-selection the drag carries the row the user
        // pressed on, not the first selected one.
        TreeItem<T> item = tree.getFocusModel() != null
                ? tree.getFocusModel().getFocusedItem()
                : null;
        if (item == null && tree.getSelectionModel() != null) {
            item = tree.getSelectionModel().getSelectedItem();
        }
        return item;
    }

    /**
     * Wires up drag-source behaviour on {@code node}.
     *
     * <p>On {@link javafx.scene.input.MouseEvent#DRAG_DETECTED}, calls
     * {@code payloadSupplier.get()}; when non-empty, starts a COPY
     * drag and sets the payload with
     * {@link ClipboardContent#putFiles(List)} (always a single-element
     * list) plus {@link #AUDIO_REF} / plain-text string where present.</p>
     *
     * <p>When {@code multiSelected.getAsBoolean()} is {@code true}, also
     * fires the one-off multi-select-reduced notification the first time this
     * happens during the session.</p>
     *
     * @param node              drag-source node (must not be null)
     * @param payloadSupplier   lazily resolves the current file payload --
     *                          called at the moment a drag is detected.
     * @param multiSelected     returns {@code true} if the current selection
     *                          has more than one entry -- used only for the
     *                          multi-select notification, never for payload shape.
     */
    public static void installAudioFileDragSource(
            Node node,
            Supplier<AudioFilePayload> payloadSupplier,
            BooleanSupplier multiSelected) {
        // Same as the four-argument form without a display name.
        installAudioFileDragSource(node, payloadSupplier, null, multiSelected);
    }

    /**
     * Wires up a drag source that carries a human-readable
     * {@link #DISPLAY_NAME} in addition to the file path.
     *
     * <p>The display name is looked up at drag-detect time via the
     * {@code displayNameSupplier}, which may be {@code null}.</p>
     */
    public static void installAudioFileDragSource(
            Node node,
            Supplier<AudioFilePayload> payloadSupplier,
            Supplier<String> displayNameSupplier,
            BooleanSupplier multiSelected) {
        // Null arguments fail at install time rather than at the first drag.
        Objects.requireNonNull(node, "node");
        Objects.requireNonNull(payloadSupplier, "payloadSupplier");
        Objects.requireNonNull(multiSelected, "multiSelected");

        node.setOnDragDetected(event -> {
            // Resolved at drag-detect time, so the payload follows the selection at that moment,
            // not at install time.
            AudioFilePayload payload = payloadSupplier.get();
            // With no payload no drag starts and the event is left unconsumed.
            if (payload == null || payload.isEmpty()) return;

            Dragboard db = node.startDragAndDrop(TransferMode.COPY);
            ClipboardContent content = new ClipboardContent();
            if (payload.files() != null && !payload.files().isEmpty()) {
                // Publish a single entry per drag
                List<File> filesToPut = payload.files().size() == 1
                        ? payload.files()
                        : List.of(payload.files().get(0));
                // Only the first file is published, so a drop receives at most one file from this
                // source.
                content.putFiles(filesToPut);
            }
            if (payload.refString() != null && !payload.refString().isBlank()) {
                content.put(AUDIO_REF, payload.refString());
                // The reference is also put as plain text so targets that understand only strings
                // still receive the path.
                content.putString(payload.refString());
            }
            if (displayNameSupplier != null) {
                String displayName = displayNameSupplier.get();
                if (displayName != null && !displayName.isBlank()) {
                    content.put(DISPLAY_NAME, displayName);
                }
            }
            db.setContent(content);

            // Checked after the content is set; it only triggers the notice and never changes what
            // is dragged.
            if (multiSelected.getAsBoolean()) {
                notifyMultiSelectReducedOnce();
            }
            event.consume();
        });
    }

    /**
     * Reads a {@link #DISPLAY_NAME} value from {@code db}, returning
     * {@code null} when absent or blank.
     */
    public static String resolveDisplayName(Dragboard db) {
        // Returns null on a null dragboard or a missing value, so callers can fall back to a name
        // of their own.
        if (db == null || !db.hasContent(DISPLAY_NAME)) return null;
        Object value = db.getContent(DISPLAY_NAME);
        return value instanceof String s && !s.isBlank() ? s : null;
    }

    /**
     * Wires a drop target that accepts files and passes them to
     * {@code onDropped}.
     *
     * <p>Accepts a drop when:</p>
     * <ul>
     *   <li>{@code available.getAsBoolean()} is true, and</li>
     *   <li>the dragboard has either a non-empty file list or a non-blank
     *       {@link #AUDIO_REF} payload.</li>
     * </ul>
     *
     * @param node       drop target
     * @param available  gate deciding whether drops are currently allowed
     * @param onDropped  callback invoked with the resolved file(s)
     */
    public static void installAudioFileDropTarget(
            Node node,
            BooleanSupplier available,
            Consumer<List<File>> onDropped) {
        Objects.requireNonNull(node, "node");
        Objects.requireNonNull(available, "available");
        Objects.requireNonNull(onDropped, "onDropped");

        // Drags that start on the same node are refused, so a node cannot drop onto itself.
        node.setOnDragOver(event -> {
            if (event.getGestureSource() != node
                    && available.getAsBoolean()
                    && hasAudioFilePayload(event.getDragboard())) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });

        node.setOnDragDropped(event -> {
            // Availability is checked again at drop time, since it may have changed during the
            // drag.
            if (!available.getAsBoolean()) {
                event.setDropCompleted(false);
                event.consume();
                return;
            }
            List<File> files = resolveDroppedFiles(event.getDragboard());
            boolean completed = !files.isEmpty();
            if (completed) {
                try {
                    onDropped.accept(files);
                } catch (RuntimeException e) {
                    // A failing callback marks the drop as not completed instead of letting the
                    // exception escape the event handler.
                    completed = false;
                }
            }
            event.setDropCompleted(completed);
            event.consume();
        });
    }

    /**
     * Returns {@code true} if {@code db} carries at least one file or an
     * {@link #AUDIO_REF} payload that a drop target would accept.
     */
    public static boolean hasAudioFilePayload(Dragboard db) {
        if (db == null) return false;
        // Files win over AUDIO_REF, in the same order resolveDroppedFiles uses, so whatever is
        // accepted here can also be resolved.
        if (db.hasFiles() && db.getFiles() != null && !db.getFiles().isEmpty()) {
            return true;
        }
        if (db.hasContent(AUDIO_REF)) {
            Object ref = db.getContent(AUDIO_REF);
            return ref instanceof String s && !s.isBlank();
        }
        return false;
    }

    /**
     * Extracts dropped files from a dragboard.
     *
     * <p>Handles two transport shapes:</p>
     * <ol>
     *   <li>{@link Dragboard#getFiles()} -- Desktop OS drop, or internal
     *       drag that called {@link ClipboardContent#putFiles(List)}.</li>
     *   <li>{@link #AUDIO_REF} custom content -- absolute path string
     *       published by an internal drag source.</li>
     * </ol>
     *
     * @return immutable list of resolved files; empty list when nothing
     *         recognisable is present.
     */
    public static List<File> resolveDroppedFiles(Dragboard db) {
        if (db == null) return List.of();
        if (db.hasFiles() && db.getFiles() != null && !db.getFiles().isEmpty()) {
            // Copied, so the result stays valid after the dragboard goes away.
            return List.copyOf(db.getFiles());
        }
        if (db.hasContent(AUDIO_REF)) {
            Object ref = db.getContent(AUDIO_REF);
            if (ref instanceof String s && !s.isBlank()) {
                List<File> out = new ArrayList<>(1);
                // The reference string is taken as a path as-is; the file may not exist.
                out.add(new File(s));
                return List.copyOf(out);
            }
        }
        return List.of();
    }

    /**
     * Shows a one-off notification the first time the user attempts a
     * drag when the source tree has a multi-item selection. Subsequent
     * calls are no-ops.
     */
    public static void notifyMultiSelectReducedOnce() {
        // The flag is static and never synchronized, so it covers the whole session across all
        // sources.
        if (multiSelectToastShown) return;
        multiSelectToastShown = true;
        Runnable show = () -> {
            try {
                Notifications.create()
                        .title("Multi-select drag")
                        .text("Only the focused row was delivered. Drag out "
                                + "one sample at a time to ensure each is received.")
                        .hideAfter(Duration.seconds(6))
                        .showInformation();
            } catch (Throwable ignored) {
                // Skip silently if the notification cannot be shown.
            }
        };
        // The notice must be shown on the FX thread; off it the call is queued rather than run.
        if (Platform.isFxApplicationThread()) {
            show.run();
        } else {
            Platform.runLater(show);
        }
    }

    /**
     * Resets the one-off notification flag. Visible for tests.
     */
    static void resetMultiSelectToastForTests() {
        // Package-private, so that tests can fire the notice once more.
        multiSelectToastShown = false;
    }

    /**
     * Looks up an existing {@link DataFormat} by MIME type or creates a
     * new one.
     */
    private static DataFormat lookupOrRegister(String mimeType) {
        // Reusing a registered format avoids an error from registering the same MIME type twice.
        DataFormat existing = DataFormat.lookupMimeType(mimeType);
        return existing != null ? existing : new DataFormat(mimeType);
    }
}
