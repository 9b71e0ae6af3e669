/*
 * Tests the spatial view as the arrangement builds it from a scene: with the context the
 * arrangement gives it (one time unit a measure), AudioSceneUserExperience lays the scene's beats
 * on the timeline, a row of measure cells per channel pattern (cells past the pattern's length
 * marked), the selected render of the scene on the same time axis, and moves the playhead with
 * playback; the render's heat map (AudioRenderingFeatures) spans the plot right of its offset.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.ui.ColorManager;
import com.galbenia.ui.FxTestSupport;

import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.color.ShadableSurface;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.space.Animation;
import org.galbenia.spatial.SpatialGroup;
import org.galbenia.spatial.SpatialSurface;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.SpatialWaveDetails;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.AudioSceneTest;
import org.junit.BeforeClass;
import org.junit.Test;

public class AudioSceneUserExperienceTest {
	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Test
	public void buildsTimelineGridPlayheadAndHeatMapFromAScene() throws Exception {
		// Two measures at 120 BPM (4 s), two channels each playing a 0.2 s ramp from a pattern one
		// measure long.
		AudioScene<ShadableSurface> scene = new AudioScene<>(new Animation<>(), 120.0, 2, 0, 1000);
		scene.setTotalMeasures(2);
		NoteAudioChoice choice = new NoteAudioChoice("ramp");
		choice.getSources().add(new FileNoteSource(AudioSceneTest.ramp().getPath(), WesternChromatic.C4));
		scene.getPatternManager().getChoices().add(choice);
		scene.getPatternManager().addPattern(0, 1.0, false).setLayerCount(1);
		scene.getPatternManager().addPattern(1, 1.0, false).setLayerCount(1);
		scene.setPatternActivityBias(1.0);

		TemporalSpatialContext context = new TemporalSpatialContext(() -> 1.0 / scene.getMeasureDuration(), true);
		AudioSceneUserExperience view = new AudioSceneUserExperience(scene, context);
		SpatialWaveDetails render = new SpatialWaveDetails(new WaveDetailsFactory(1000).forAudio("render",
				new WaveData(scene.renderChannel(0, scene.getTotalSamples()), 1000), null));
		view.selected(render);
		view.updateScene();

		// The whole scene spans the 360 of the time axis: 180 a measure, 45 a beat.
		assertEquals(1, scene.getScene().size());
		SpatialGroup shown = (SpatialGroup) ((SpatialSurface) scene.getScene().get(0)).getElement();
		assertEquals(2.0, context.getDuration(), 0.0);
		List<?> beats = ((SpatialGroup) shown.getElements().get(0)).getElements();
		assertEquals(8, beats.size());
		assertEquals(225.0, ((SpatialValue<?>) beats.get(5)).getPosition().getX(), 1e-9);

		// One row per channel, one cell per measure; the second measure is past the pattern's length.
		List<?> rows = ((SpatialGroup) shown.getElements().get(1)).getElements();
		assertEquals(2, rows.size());
		SpatialGroup pattern = (SpatialGroup) ((SpatialGroup) rows.get(1)).getElements().get(0);
		SpatialValue<?> first = (SpatialValue<?>) pattern.getElements().get(0);
		SpatialValue<?> second = (SpatialValue<?>) pattern.getElements().get(1);
		assertEquals(2, pattern.getElements().size());
		assertFalse(first.isAlt());
		assertTrue(second.isAlt());
		assertEquals(180.0, second.getPosition().getX(), 1e-9);
		// Rows are a sixth of a channel row apart: channel 1 at 70 / 6.
		assertEquals(70.0 / 6, second.getPosition().getY(), 1e-9);

		// The render's sound, the ramp's 0.2 s at the start of each measure, lies on the same axis.
		SpatialGroup selected = (SpatialGroup) ((SpatialGroup) shown.getElements().get(2)).getElements().get(0);
		List<Double> times = selected.getElements().stream()
				.map(v -> ((SpatialValue<?>) v).getPosition().getX()).distinct().toList();
		assertTrue(times.toString(), times.stream().allMatch(x -> x % 180 <= 18 + 1e-9));
		assertTrue(times.toString(), times.stream().anyMatch(x -> x < 180) && times.stream().anyMatch(x -> x > 180));

		// The playhead follows playback (1 s is half a measure), ignoring moves of 0.05 s or less.
		view.scan(1.0);
		assertEquals(-180 + 90.0, view.getPlayhead().getTranslateX(), 1e-9);
		view.scan(1.04);
		assertEquals(-180 + 90.0, view.getPlayhead().getTranslateX(), 1e-9);

		// The heat map of the render fills the plot right of the offset and nothing left of it.
		WritableImage image = FxTestSupport.onFx(() -> {
			Canvas canvas = new Canvas(200, 100);
			new AudioRenderingFeatures() { }.renderFrequencyBackground(canvas.getGraphicsContext2D(),
					render, new ColorManager(), new TemporalSpatialContext(), 200, 100, 50, true);
			return canvas.snapshot(null, null);
		});
		PixelReader pixels = image.getPixelReader();
		int left = 200;
		int right = -1;
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 100; y++) {
				if (pixels.getColor(x, y).getRed() < 0.99 || pixels.getColor(x, y).getBlue() < 0.99) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		assertTrue("heat map from " + left + " to " + right, left >= 48 && left <= 50 && right >= 196);
	}
}
