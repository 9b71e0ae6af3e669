/*
 * Records a performance from the RingsAUHost stand-in, whose MIDI source plays a script the test
 * writes, and saves it to a library the test keeps: the notes become pattern elements at their
 * beat positions, the library's free name is kept, and a note above the piano is reported.
 */
package com.galbenia.audio.auhost.ui;

import static org.junit.Assert.assertEquals;

import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AUHostStandIns;
import com.galbenia.audio.auhost.AUMidiRecording;
import com.galbenia.audio.auhost.PerformanceTiming;
import com.galbenia.audio.mcp.UniquePatternSaveSink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.music.pattern.PatternElement;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AUPerformanceLibraryCaptureTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void forgetHelper() {
		AUHostStandIns.clear();
	}

	@Test
	public void aRecordedPerformanceIsSavedUnderAFreeName() throws Exception {
		// C4 for the first quarter second, E4 for the next, and D8 (above the piano) in between.
		File script = folder.newFile("performance.json");
		Files.writeString(script.toPath(), "["
				+ "{\"time\": 0.0, \"status\": 144, \"data1\": 60, \"data2\": 100},"
				+ "{\"time\": 0.1, \"status\": 144, \"data1\": 110, \"data2\": 80},"
				+ "{\"time\": 0.2, \"status\": 128, \"data1\": 110, \"data2\": 0},"
				+ "{\"time\": 0.25, \"status\": 128, \"data1\": 60, \"data2\": 0},"
				+ "{\"time\": 0.25, \"status\": 144, \"data1\": 64, \"data2\": 90},"
				+ "{\"time\": 0.5, \"status\": 128, \"data1\": 64, \"data2\": 0}]");
		AUHostStandIns.useStandIn(folder.newFolder("helper"), "--midi-source", script.getPath());

		Map<String, List<PatternElement>> library = new LinkedHashMap<>();
		library.put("Riff", List.of());
		UniquePatternSaveSink sink = new UniquePatternSaveSink() {
			@Override
			public String saveUnderAvailableName(String desired, List<PatternElement> elements) {
				String name = desired;
				for (int i = 2; library.containsKey(name); i++) name = desired + " " + i;
				library.put(name, elements);
				return name;
			}

			@Override
			public String savePattern(String name, List<PatternElement> elements) {
				return library.put(name, elements) == null ? name : null;
			}
		};

		AUPerformanceLibraryCapture.SavedPerformance saved;
		try (AUHostManager manager = new AUHostManager()) {
			manager.loadPlugin("aumu:SINE:STND", "performance");
			AUPerformanceLibraryCapture capture = new AUPerformanceLibraryCapture(manager, sink);
			assertEquals(AUMidiRecording.Clock.HOST, capture.start("performance", true));
			Thread.sleep(700);
			saved = capture.stopAndSave(PerformanceTiming.atTempo(120), "Riff");
		}

		// At 120 BPM and 480 ticks a beat a quarter second is 240 ticks, 0.125 of a 4/4 measure.
		assertEquals("Riff 2", saved.getName());
		assertEquals(List.of("Riff", "Riff 2"), List.copyOf(library.keySet()));
		List<PatternElement> elements = library.get("Riff 2");
		assertEquals(2, elements.size());
		assertEquals(0.0, elements.get(0).getPosition(), 1e-9);
		assertEquals(0.125, elements.get(1).getPosition(), 1e-9);
		assertEquals(0.125, elements.get(1).getNoteDurationSelection(), 1e-9);
		assertEquals((64 - 21) / 87.0, elements.get(1).getScalePositions().get(0), 1e-9);
		assertEquals("1 note outside the piano range (A0 to C8) could not be stored: D8.",
				saved.describeUnstorableNotes());
	}
}
