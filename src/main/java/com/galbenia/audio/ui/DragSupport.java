/*
 * Installs drag sources and drop targets for audio files and typed references on JavaFX nodes, and
 * holds the custom data formats they share. An audio drag offers the first payload file, routed
 * through a process-wide resolver and listener, together with the reference under AUDIO_REF and as
 * plain text. Reference drags use LINK mode, and audio drags use COPY. Drop targets accept only
 * COPY. Dropped content resolves to files: a file list wins, and an AUDIO_REF string is read as a
 * path. A multi-select drag shows its notice once per process.
 */
package com.galbenia.audio.ui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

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
 * Shared drag-and-drop helpers for audio files and content references.
 *
 * <p>Both <em>content references</em> and <em>real files</em> are carried in the Dragboard. A drop
 * handler resolves whichever payload is present.</p>
 *
 * <p>A multi-selected drag delivers only the <em>focused</em> row per drop gesture. This is surfaced
 * to the user via a one-time toast ({@link #notifyMultiSelectReducedOnce()}).</p>
 */
public final class DragSupport {

	// DataFormat names are MIME-shaped.
	public static final DataFormat AUDIO_REF = lookupOrRegister("application/x-rings-audio-ref");
	/**
	 * Each format is looked up before being created, because JavaFX rejects a second DataFormat
	 * with a MIME type that is already registered.
	 */
	public static final DataFormat PATTERN_REF = lookupOrRegister("application/x-rings-pattern-ref");
	public static final DataFormat ARRANGEMENT_REF = lookupOrRegister("application/x-rings-arrangement-ref");
	/** Human-readable display name of the dragged asset, stashed by the drag source. */
	public static final DataFormat DISPLAY_NAME = lookupOrRegister("application/x-rings-display-name");
	/** Section id of a dragged arrangement section. */
	public static final DataFormat SECTION_REF = lookupOrRegister("application/x-rings-section-ref");
	/** Target id of a dragged arrangement break. */
	public static final DataFormat BREAK_REF = lookupOrRegister("application/x-rings-break-ref");

	/**
	 * Set on the first notice and cleared only by the test reset.
	 */
	private static boolean multiSelectToastShown = false;

	/**
	 * Returns the {@link DataFormat} already registered for the MIME type, or registers a
	 * new one when there is none.
	 */
	private static DataFormat lookupOrRegister(String mimeType) {
		DataFormat existing = DataFormat.lookupMimeType(mimeType);
		// Reuses a format registered earlier in the process.
		return existing != null ? existing : new DataFormat(mimeType);
	}

	/**
	 * Volatile so a hook installed from any thread is seen by drag handlers on the FX thread.
	 */
	private static volatile UnaryOperator<File> externalFileResolver = UnaryOperator.identity();
	/**
	 * Receives the file after the resolver has mapped it, that is the file actually offered.
	 */
	private static volatile Consumer<File> externalDragListener = f -> {};

	/**
	 * Static helpers only; never instantiated.
	 */
	private DragSupport() {
	}

	/**
	 * Installs the process-wide hook that maps an outbound file drag to the file actually
	 * offered on the Dragboard. The default is the identity.
	 *
	 * @param resolver the path mapper; {@code null} restores the identity default
	 */
	public static void setExternalFileResolver(UnaryOperator<File> resolver) {
		// Mapping a null resolver to the identity keeps installAudioFileDragSource free of null
		// checks.
		externalFileResolver = resolver == null ? UnaryOperator.identity() : resolver;
	}

	/**
	 * Installs the process-wide listener told about each file offered by an outbound audio
	 * drag. The default is a no-op.
	 *
	 * @param listener the signal; {@code null} restores the no-op default
	 */
	public static void setExternalDragListener(Consumer<File> listener) {
		externalDragListener = listener == null ? f -> {} : listener;
	}

	/** Signals the external drag listener with the file a drag offers. */
	public static void externalDragStarted(File file) {
		// Also called by the audio drag source after the file is put on the Dragboard.
		externalDragListener.accept(file);
	}

	/**
	 * The payload of an outbound audio drag: a file and/or a content reference. An empty
	 * payload cancels the drag.
	 *
	 * @param files the outbound file list
	 * @param refString the content reference, or {@code null} when there is none
	 */
	public record AudioFilePayload(List<File> files, String refString) {
		/** The empty payload; a drag source that returns this cancels the gesture. */
		public static final AudioFilePayload EMPTY = new AudioFilePayload(List.of(), null);

		/** @return {@code true} when neither a file nor a reference is present. */
		public boolean isEmpty() {
			// A blank reference counts as absent, the same test the drag source applies before
			// putting it.
			return (files == null || files.isEmpty())
					&& (refString == null || refString.isBlank());
		}

		/**
		 * Build an {@link AudioFilePayload} carrying a single canonical-path file, with the path as
		 * the reference. Falls back to the absolute path when canonicalisation fails; a {@code null}
		 * file or a directory yields {@link #EMPTY}.
		 */
		public static AudioFilePayload fromFile(File file) {
			// Directories are rejected before any path work.
			if (file == null || file.isDirectory()) return EMPTY;
			File canonical;
			String path;
			try {
				// The canonical path serves as both the file and the reference, so a drop
				// resolving either one reaches the same path.
				canonical = file.getCanonicalFile();
				path = canonical.getPath();
			} catch (IOException e) {
				canonical = file;
				path = file.getAbsolutePath();
			}
			// List.of yields an immutable single-element list.
			return new AudioFilePayload(List.of(canonical), path);
		}
	}

	/**
	 * Returns the row a drag gesture should target: the focused item, falling back to the
	 * selection.
	 *
	 * @param tree the source tree, or null
	 * @return the focused row, the selected row, or null when neither is available
	 */
	public static <T> TreeItem<T> focusedOrSelected(TreeView<T> tree) {
		if (tree == null) return null;
		// Focus wins over selection because a multi-select drag delivers only the focused row.
		TreeItem<T> item = tree.getFocusModel() != null
				? tree.getFocusModel().getFocusedItem() : null;
		if (item == null && tree.getSelectionModel() != null) {
			item = tree.getSelectionModel().getSelectedItem();
		}
		return item;
	}

	/**
	 * Installs an audio-file drag gesture on {@code node}. On drag-detect it:
	 * <ol>
	 *   <li>Puts the first payload file, mapped by the external file resolver, and the
	 *       reference both as {@link #AUDIO_REF} and as a plain string on the Dragboard;</li>
	 *   <li>Fires a one-time toast when the source has more than one row selected.</li>
	 * </ol>
	 *
	 * <p>The {@link AudioFilePayload} is consulted once per gesture, so callers can return
	 * {@link AudioFilePayload#EMPTY} to silently cancel.</p>
	 *
	 * @param node the drag-source node
	 * @param payloadSupplier called on drag-detect; returns the per-gesture resolved payload
	 * @param multiSelected true when the source browser has more than one row selected
	 */
	public static void installAudioFileDragSource(Node node,
												  Supplier<AudioFilePayload> payloadSupplier,
												  BooleanSupplier multiSelected) {
		// A null display-name supplier means DISPLAY_NAME is never put.
		installAudioFileDragSource(node, payloadSupplier, null, multiSelected);
	}

	/**
	 * As {@link #installAudioFileDragSource(Node, Supplier, BooleanSupplier)}, additionally stashing the
	 * source's human-readable {@link #DISPLAY_NAME} when {@code displayNameSupplier} yields one.
	 *
	 * @param node the drag-source node
	 * @param payloadSupplier called on drag-detect; returns the per-gesture resolved payload
	 * @param displayNameSupplier called on drag-detect; the human-readable name of the referenced asset, or
	 *                            {@code null} when the source holds no name
	 * @param multiSelected true when the source browser has more than one row selected
	 */
	public static void installAudioFileDragSource(Node node,
												  Supplier<AudioFilePayload> payloadSupplier,
												  Supplier<String> displayNameSupplier,
												  BooleanSupplier multiSelected) {
		Objects.requireNonNull(node, "node");
		Objects.requireNonNull(payloadSupplier, "payloadSupplier");
		Objects.requireNonNull(multiSelected, "multiSelected");
		node.setOnDragDetected(evt -> {
			AudioFilePayload payload = payloadSupplier.get();
			// Returning before startDragAndDrop starts no drag and leaves the event unconsumed.
			if (payload == null || payload.isEmpty()) return;
			Dragboard db = node.startDragAndDrop(TransferMode.COPY);
			ClipboardContent content = new ClipboardContent();
			if (payload.files() != null && !payload.files().isEmpty()) {
				// Only the first file is offered; any others in the payload are dropped.
				File primary = payload.files().get(0);
				// The resolver may substitute another file; that substitute is what is put and
				// what the listener hears about.
				File offered = externalFileResolver.apply(primary);
				content.putFiles(List.of(offered));
				externalDragStarted(offered);
			}
			if (payload.refString() != null && !payload.refString().isBlank()) {
				content.put(AUDIO_REF, payload.refString());
				// The plain string copy lets targets that read only text receive the reference
				// too.
				content.putString(payload.refString());
			}
			if (displayNameSupplier != null) {
				String displayName = displayNameSupplier.get();
				if (displayName != null && !displayName.isBlank()) {
					content.put(DISPLAY_NAME, displayName);
				}
			}
			db.setContent(content);
			// The notice fires only after the content is set, so a drag that never starts shows
			// nothing.
			if (multiSelected.getAsBoolean()) {
				notifyMultiSelectReducedOnce();
			}
			evt.consume();
		});
	}

	/**
	 * Installs a reference drag gesture in LINK mode.
	 *
	 * <p>Carries the reference both under the typed {@code format} and as a plain text string.</p>
	 *
	 * @param node the drag-source node
	 * @param reference called on drag-detect; the reference, or null to cancel the gesture
	 * @param format the typed {@link DataFormat} carried alongside the reference
	 */
	public static void installReferenceDragSource(Node node,
												  Supplier<String> reference,
												  DataFormat format) {
		node.setOnDragDetected(evt -> {
			String ref = reference.get();
			// Only null cancels; an empty or blank string is still dragged.
			if (ref == null) return;
			// LINK mode means installAudioFileDropTarget, which accepts only COPY, does not take
			// these drags.
			Dragboard db = node.startDragAndDrop(TransferMode.LINK);
			ClipboardContent content = new ClipboardContent();
			content.put(format, ref);
			content.putString(ref);
			db.setContent(content);
			evt.consume();
		});
	}

	/**
	 * Reads the {@link #DISPLAY_NAME} a source stashed on a drag, or {@code null} when it carried none
	 * or it is blank. The stored value is returned unprocessed.
	 */
	public static String resolveDisplayName(Dragboard db) {
		if (db == null || !db.hasContent(DISPLAY_NAME)) return null;
		Object value = db.getContent(DISPLAY_NAME);
		// A non-string or blank value yields null rather than an exception.
		return (value instanceof String s && !s.isBlank()) ? s : null;
	}

	/**
	 * Installs an audio-file drop target on {@code node} that accepts COPY-mode drags from other
	 * sources while {@code available} holds and the Dragboard carries an audio-file payload, and
	 * invokes {@code onDropped} with the resolved file list on drop.
	 *
	 * @param node target node
	 * @param available true when the target is in a state that can accept an audio drop
	 * @param onDropped invoked with the resolved file list when the drop lands on an
	 *                  accepting target; never invoked when payload is empty or
	 *                  {@code available} is false
	 */
	public static void installAudioFileDropTarget(Node node,
												  BooleanSupplier available,
												  Consumer<List<File>> onDropped) {
		Objects.requireNonNull(node, "node");
		Objects.requireNonNull(available, "available");
		Objects.requireNonNull(onDropped, "onDropped");

		node.setOnDragOver(evt -> {
			// Drags that started on this same node are never accepted.
			if (evt.getGestureSource() != node
					&& available.getAsBoolean()
					&& hasAudioFilePayload(evt.getDragboard())) {
				evt.acceptTransferModes(TransferMode.COPY);
			}
			// Consumed whether or not a mode was accepted.
			evt.consume();
		});

		node.setOnDragDropped(evt -> {
			// Availability is checked again at drop time because it may have changed since
			// drag-over.
			if (!available.getAsBoolean()) {
				evt.setDropCompleted(false);
				evt.consume();
				return;
			}
			List<File> files = resolveDroppedFiles(evt.getDragboard());
			// An empty resolution reports an incomplete drop and skips the callback.
			boolean completed = !files.isEmpty();
			if (completed) {
				try {
					onDropped.accept(files);
				} catch (RuntimeException e) {
					// A RuntimeException from the callback is reported as a failed drop and not
					// rethrown; Errors still propagate.
					completed = false;
				}
			}
			evt.setDropCompleted(completed);
			evt.consume();
		});
	}

	/**
	 * Returns true when {@code db} carries a file or an audio-ref payload that
	 * {@link #resolveDroppedFiles(Dragboard)} can resolve to a non-empty file list.
	 */
	public static boolean hasAudioFilePayload(Dragboard db) {
		if (db == null) return false;
		// A non-empty file list takes precedence over the reference.
		if (db.hasFiles() && db.getFiles() != null && !db.getFiles().isEmpty()) return true;
		if (db.hasContent(AUDIO_REF)) {
			Object ref = db.getContent(AUDIO_REF);
			// Uses the same tests as resolveDroppedFiles, so drag-over accepts exactly what the
			// drop can resolve.
			return ref instanceof String s && !s.isBlank();
		}
		return false;
	}

	/**
	 * Resolves a {@link Dragboard} into a list of files. Honors both the file list
	 * ({@link Dragboard#hasFiles()}) and the {@link #AUDIO_REF} path
	 * ({@code String} payload as a filesystem path). Returns an empty list when neither
	 * carries usable files.
	 */
	public static List<File> resolveDroppedFiles(Dragboard db) {
		if (db == null) return List.of();
		if (db.hasFiles() && db.getFiles() != null && !db.getFiles().isEmpty()) {
			// List.copyOf returns an immutable copy detached from the Dragboard's list.
			return List.copyOf(db.getFiles());
		}
		if (db.hasContent(AUDIO_REF)) {
			Object ref = db.getContent(AUDIO_REF);
			if (ref instanceof String s && !s.isBlank()) {
				List<File> out = new ArrayList<>(1);
				// The reference is read as a filesystem path; nothing here checks that the file
				// exists.
				out.add(new File(s));
				return List.copyOf(out);
			}
		}
		return List.of();
	}

	/**
	 * Emits a one-time toast informing the user that a multi-selection drag delivers only the
	 * focused row. Shown once per process; safe to invoke from a non-FX thread because the toast
	 * is dispatched on the FX thread.
	 */
	public static void notifyMultiSelectReducedOnce() {
		if (multiSelectToastShown) return;
		// The flag is set before dispatch, so a notice that fails to show still counts as shown.
		multiSelectToastShown = true;
		Runnable show = () -> {
			try {
				Notifications.create()
						.title("Multi-select drag")
						.text("Only the focused row was delivered. Drag out one sample at a time to ensure each is received.")
						.hideAfter(Duration.seconds(6))
						.showInformation();
			} catch (Throwable ignored) {
				// The toast is best-effort; failing to show it must not break the drag.
			}
		};
		// Runs at once on the FX thread; otherwise it is queued there with runLater.
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			Platform.runLater(show);
		}
	}

	/** Test-only reset so the once-per-process toast can be re-triggered across test methods. */
	static void resetMultiSelectToastForTests() {
		// Package-private so only same-package tests can reset the flag.
		multiSelectToastShown = false;
	}
}
