/*
 * Provides static helpers shared by the AudioUnit capture flows. pickPluginOnFx shows a
 * ChoiceDialog on the FX thread, blocks the caller on a future until the dialog closes, and folds
 * the outcome into a three-way PickResult. sampleName joins the plugin's display name with the
 * note's name. buildLayer hashes a rendered WAV into its identifier and assembles an
 * Audio.AudioLayer carrying the wave metadata, the optional capture pitch and the optional
 * parameter state.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUPluginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.control.ChoiceDialog;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.midi.MidiNotes;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.studio.persistence.AudioLayerPitch;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Shared building blocks for the AudioUnit capture flows: the modal plugin picker
 * and the captured-layer assembly (audio identifier, {@link AudioLayerPitch}
 * stamping, and parameter-state attachment). Package-private.
 */
final class AUCaptureSupport {

	/**
	 * Never instantiated, since every member is static.
	 */
	private AUCaptureSupport() {}

	/**
	 * Outcome of a modal plugin pick. Exactly one of the cases holds: a chosen
	 * plugin ({@link #plugin} non-null), a cancelled picker (both fields null),
	 * or a picker error message in {@link #error}.
	 */
	static final class PickResult {
		/** The plugin the user chose, or null when cancelled or on error. */
		final AUPluginInfo plugin;
		/** Picker error message, or null when a plugin was chosen or cancelled. */
		final String error;

		/**
		 * Private so that only the three factories create results, which keeps at most one of the
		 * two fields set.
		 */
		private PickResult(AUPluginInfo plugin, String error) {
			this.plugin = plugin;
			this.error = error;
		}

		/** Factory for a cancelled picker. */
		static PickResult cancelled() {
			return new PickResult(null, null);
		}

		/** Factory for a chosen plugin. */
		static PickResult chosen(AUPluginInfo plugin) {
			return new PickResult(plugin, null);
		}

		/** Factory for a picker error. */
		static PickResult failed(String message) {
			return new PickResult(null, message);
		}
	}

	/**
	 * Runs the modal plugin picker on the FX thread and waits for the selection.
	 * Blocks the calling worker while {@code showAndWait} runs on the FX thread.
	 *
	 * @param plugins the picker's choices; must be non-empty
	 * @param title   dialog title
	 * @param header  dialog header text
	 * @return the outcome — see {@link PickResult}
	 */
	static PickResult pickPluginOnFx(List<AUPluginInfo> plugins,
									 String title, String header) {
		CompletableFuture<AUPluginInfo> future = new CompletableFuture<>();
		Runnable show = () -> {
			try {
				// The first plugin is preselected, which is why the list must be non-empty.
				ChoiceDialog<AUPluginInfo> dlg = new ChoiceDialog<>(plugins.get(0), plugins);
				dlg.setTitle(title);
				dlg.setHeaderText(header);
				dlg.setContentText("Plugin:");
				Optional<AUPluginInfo> chosen = dlg.showAndWait();
				future.complete(chosen.orElse(null));
			} catch (Throwable t) {
				// A failure while showing the picker completes the future exceptionally, so get()
				// returns a failed result instead of blocking.
				future.completeExceptionally(t);
			}
		};
		// On the FX thread the dialog must run inline, because blocking in future.get after
		// runLater would keep show from ever running.
		if (Platform.isFxApplicationThread()) show.run();
		else Platform.runLater(show);
		try {
			AUPluginInfo chosen = future.get();
			// A null choice, from Cancel or from closing the dialog, becomes a cancelled result.
			return chosen == null ? PickResult.cancelled() : PickResult.chosen(chosen);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Interruption is treated as a cancel, and the interrupt flag is restored so the
			// caller can still see it.
			return PickResult.cancelled();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// The cause's message is preferred when the future completed exceptionally.
			return PickResult.failed(cause == null ? e.getMessage() : cause.getMessage());
		}
	}

	/**
	 * The display name for a captured sample, derived from the plugin's
	 * {@link AUPluginInfo#getDisplayName()} and the rendered MIDI note.
	 */
	static String sampleName(AUPluginInfo plugin, int midiNote) {
		return plugin.getDisplayName() + " " + MidiNotes.noteName(midiNote);
	}

	/**
	 * Builds a capture-sourced {@link Audio.AudioLayer} from a freshly rendered WAV:
	 * content-addresses the bytes by MD5 (the audio identifier), describes them with
	 * the given wave metadata, stamps the capture pitch via {@link AudioLayerPitch},
	 * and attaches the AudioUnit parameter state when there is one.
	 *
	 * @param renderedFile    the rendered WAV on disk
	 * @param data            loaded wave data for metadata
	 * @param parameterState  raw AudioUnit parameter values, or null when none
	 * @param sampleName      the sample name, used as the layer id
	 * @param capturedPitch   key position the sample was captured at, or null
	 * @return the assembled layer
	 * @throws IOException if the WAV cannot be opened for the identifier hash
	 */
	static Audio.AudioLayer buildLayer(File renderedFile, WaveData data,
									   Audio.AudioUnitParameterState parameterState,
									   String sampleName,
									   KeyPosition<?> capturedPitch) throws IOException {
		String identifier;
		// The identifier is the MD5 hex digest of the file's full contents, so byte-identical
		// renders get the same identifier. The stream is closed before the layer is built.
		try (InputStream is = Files.newInputStream(renderedFile.toPath())) {
			identifier = DigestUtils.md5Hex(is);
		}
		Audio.WaveDetailData waveDetail = Audio.WaveDetailData.newBuilder()
				.setIdentifier(identifier)
				.setSampleRate(data.getSampleRate())
				.setChannelCount(data.getChannelCount())
				.setFrameCount(data.getFrameCount())
				.build();
		// The layer id is the sample name, so repeat captures of one plugin and note share an id
		// while their identifiers differ whenever the bytes do. The creation time is the wall
		// clock at build time.
		Audio.AudioLayer.Builder layerBuilder = Audio.AudioLayer.newBuilder()
				.setLayerId(sampleName)
				.setAudio(waveDetail)
				.setDeviceType(Audio.DeviceType.SOFTWARE)
				.setCreatedAtMillis(System.currentTimeMillis());
		// The pitch and parameter state are set only when supplied; otherwise the builder's
		// defaults for those fields stay in place.
		if (capturedPitch != null) {
			layerBuilder.setCapturedPitch(AudioLayerPitch.toKeyPositionData(capturedPitch));
		}
		if (parameterState != null) {
			layerBuilder.setAuState(parameterState);
		}
		return layerBuilder.build();
	}
}
