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
 * Shared helpers for the AudioUnit capture → staging → add-to-library flow:
 * plugin picking, sample naming, and layer construction.
 */
final class AUCaptureSupport {
	private AUCaptureSupport() {}

	/** Outcome of a plugin pick on the FX thread. */
	static final class PickResult {
		/** The chosen plugin, or {@code null} when the dialog was dismissed. */
		final AUPluginInfo plugin;
		/** A description of the failure, or {@code null} when no error occurred. */
		final String error;

		private PickResult(AUPluginInfo plugin, String error) {
			this.plugin = plugin;
			this.error = error;
		}

		static PickResult cancelled() {
			return new PickResult(null, null);
		}

		static PickResult chosen(AUPluginInfo plugin) {
			return new PickResult(plugin, null);
		}

		static PickResult failed(String error) {
			return new PickResult(null, error);
		}
	}

	/**
	 * Present a {@link ChoiceDialog} for plugin selection on the FX thread
	 * and return the choice. Blocks the calling thread until the user
	 * dismisses the dialog.
	 */
	static PickResult pickPluginOnFx(List<AUPluginInfo> plugins, String title, String header) {
		CompletableFuture<AUPluginInfo> result = new CompletableFuture<>();
		Runnable show = () -> {
			try {
				// Requires a non-empty list; the first plugin is preselected.
				ChoiceDialog<AUPluginInfo> dialog = new ChoiceDialog<>(plugins.get(0), plugins);
				dialog.setTitle(title);
				dialog.setHeaderText(header);
				dialog.setContentText("Plugin:");
				Optional<AUPluginInfo> picked = dialog.showAndWait();
				result.complete(picked.orElse(null));
			} catch (Throwable t) {
				// A failure while showing the dialog completes the future exceptionally, so get()
				// returns instead of blocking.
				result.completeExceptionally(t);
			}
		};
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			Platform.runLater(show);
		}
		try {
			AUPluginInfo plugin = result.get();
			return plugin == null ? PickResult.cancelled() : PickResult.chosen(plugin);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// An interrupt is reported as a cancel, with the interrupt flag restored for the
			// caller.
			return PickResult.cancelled();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			return PickResult.failed(cause == null ? e.getMessage() : cause.getMessage());
		}
	}

	/**
	 * Derive the library-listing name for a captured sample: the plugin's
	 * short name (the text after the first colon, falling back to the
	 * identifier when the name is blank) plus the note name.
	 */
	static String sampleName(AUPluginInfo plugin, int midiNote) {
		String pluginName = plugin.getName();
		if (pluginName == null || pluginName.isBlank()) {
			pluginName = plugin.getIdentifier();
		}
		int colonIdx = pluginName.indexOf(':');
		// A trailing colon is kept as is. For example, "Vendor: Synth" becomes "Synth", but
		// "Synth:" is not cut to an empty name.
		if (colonIdx >= 0 && colonIdx < pluginName.length() - 1) {
			pluginName = pluginName.substring(colonIdx + 1).trim();
		}
		return pluginName + " " + MidiNotes.noteName(midiNote);
	}

	/**
	 * Build an {@link Audio.AudioLayer} describing a freshly rendered sample,
	 * identified by the MD5 hash of the rendered file, carrying the plugin's
	 * parameter state and the captured pitch when they are given
	 * ({@code null} otherwise).
	 */
	static Audio.AudioLayer buildLayer(File renderedFile, WaveData data,
								  Audio.AudioUnitParameterState parameterState,
								  String sampleName, KeyPosition<?> capturedPitch) throws IOException {
		String identifier;
		try (InputStream is = Files.newInputStream(renderedFile.toPath())) {
			// The identifier is the content hash, so two identical renders get the same
			// identifier.
			identifier = DigestUtils.md5Hex(is);
		}

		Audio.WaveDetailData waveDetail = Audio.WaveDetailData.newBuilder()
				.setIdentifier(identifier)
				.setSampleRate(data.getSampleRate())
				.setChannelCount(data.getChannelCount())
				.setFrameCount(data.getFrameCount())
				.build();

		Audio.AudioLayer.Builder builder = Audio.AudioLayer.newBuilder()
				.setLayerId(sampleName)
				.setAudio(waveDetail)
				.setDeviceType(Audio.DeviceType.SOFTWARE)
				.setCreatedAtMillis(System.currentTimeMillis());
		if (capturedPitch != null) {
			builder.setCapturedPitch(AudioLayerPitch.toKeyPositionData(capturedPitch));
		}
		if (parameterState != null) {
			builder.setAuState(parameterState);
		}
		return builder.build();
	}
}
