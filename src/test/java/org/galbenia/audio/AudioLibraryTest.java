/*
 * Tests of AudioLibrary over a folder of short WAV files the test writes: indexing and background
 * analysis (frequency analysis and features for each sound, progress reaching the total, details
 * asked for while their sound is analysed passed once its analysis is stored), the details
 * surviving in the store, requests that run while analysis is paused, an unreadable file reaching
 * the error listener, the removal of details whose files are gone, and the audio found for details
 * kept only in memory that hold a frequency analysis but no audio (a drawing).
 */
package org.galbenia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.FolderTree;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataFeatureProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.persistence.ProtobufWaveDetailsStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioLibraryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AudioLibrary library;
	private ProtobufWaveDetailsStore store;

	@After
	public void stop() {
		if (library != null) library.stop(5);
		if (store != null) store.close();
	}

	/** Features of one frame per 1000 samples: the frame's mean absolute value and its peak. */
	static class LevelFeatures implements WaveDataFeatureProvider {
		@Override public String getModelIdentifier() { return "levels"; }
		@Override public int getAudioSampleRate() { return 8000; }
		@Override public double getFeatureSampleRate() { return 8.0; }

		@Override
		public PackedCollection computeFeatures(WaveData waveData) {
			double[] x = waveData.getChannelArray(0);
			int frames = (x.length + 999) / 1000;
			PackedCollection out = new PackedCollection(frames, 2);
			for (int f = 0; f < frames; f++) {
				double sum = 0, peak = 0;
				int end = Math.min(x.length, (f + 1) * 1000);
				for (int i = f * 1000; i < end; i++) {
					sum += Math.abs(x[i]);
					peak = Math.max(peak, Math.abs(x[i]));
				}
				out.setMem(f * 2, sum / (end - f * 1000), peak);
			}
			return out;
		}
	}

	static File sine(File dir, String name, double hz, int frames) {
		PackedCollection data = new PackedCollection(1, frames);
		double[] x = new double[frames];
		for (int i = 0; i < frames; i++) x[i] = 0.5 * Math.sin(2 * Math.PI * hz * i / 8000.0);
		data.setMem(0, x);
		File f = new File(dir, name);
		assertTrue(new WaveData(data, 8000).save(f));
		return f;
	}

	private AudioLibrary open(File root) {
		store = new ProtobufWaveDetailsStore(new File(folder.getRoot(), "store"));
		library = new AudioLibrary(new FolderTree(root), 8000, store);
		library.getWaveDetailsFactory().setFeatureProvider(new LevelFeatures());
		return library;
	}

	@Test
	public void indexesAndAnalysesAFolder() throws Exception {
		File root = folder.newFolder("samples");
		File a = sine(root, "a.wav", 220, 2000);
		File b = sine(root, "b.wav", 440, 2000);
		File sub = new File(root, "sub");
		assertTrue(sub.mkdir());
		File c = sine(sub, "c.wav", 880, 2500);

		// The first analysis waits in its features until the details of every sound are asked for.
		CountDownLatch analysing = new CountDownLatch(1);
		CountDownLatch asked = new CountDownLatch(1);
		open(root).getWaveDetailsFactory().setFeatureProvider(new LevelFeatures() {
			@Override
			public PackedCollection computeFeatures(WaveData waveData) {
				analysing.countDown();
				try {
					asked.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return super.computeFeatures(waveData);
			}
		});
		CompletableFuture<Void> analysed = library.refresh();
		assertTrue(analysing.await(30, TimeUnit.SECONDS));
		Map<File, CompletableFuture<WaveDetails>> requested = new HashMap<>();
		for (File f : List.of(a, b, c)) {
			requested.put(f, new CompletableFuture<>());
			library.getDetails(new FileWaveDataProvider(f).getIdentifier(), requested.get(f)::complete, false);
		}
		asked.countDown();
		analysed.get(30, TimeUnit.SECONDS);

		assertEquals(3, library.getTotalJobs());
		assertEquals(0, library.getPendingJobs());
		assertEquals(1.0, library.getProgress(), 0);
		assertEquals(3, library.getAllIdentifiers().size());

		for (File f : List.of(a, b, c)) {
			String id = new FileWaveDataProvider(f).getIdentifier();
			assertEquals(f.getPath(), library.fileFor(id).getPath());

			WaveDetails d = library.get(id);
			// Each request has the stored details, that of the sound analysed when it came too.
			assertSame(d, requested.get(f).get(30, TimeUnit.SECONDS));
			assertEquals(8000, d.getSampleRate());
			assertNotNull(d.getFreqData());
			// The analysis runs at 20 frames per second: a frame every 400 samples.
			assertEquals((int) Math.ceil(d.getFrameCount() / 400.0), d.getFreqFrameCount());
			// The sine's mean absolute value is 0.5 * 2 / pi = 0.3183 and its peak near 0.5.
			PackedCollection levels = d.getFeatures("levels").getFeatureData();
			assertEquals(0.3183, levels.toDouble(0), 0.005);
			assertEquals(0.5, levels.toDouble(1), 0.01);
			// Library details do not hold their audio.
			assertNull(d.getData());
		}

		// A second library over the same store finds everything analysed.
		library.stop(5);
		store.close();
		open(root).refresh().get(30, TimeUnit.SECONDS);
		assertEquals(0, library.getTotalJobs());
		assertEquals(3, library.getAllIdentifiers().size());
	}

	@Test
	public void requestsRunWhilePaused() throws Exception {
		File root = folder.newFolder("samples");
		sine(root, "a.wav", 220, 1000);
		File b = sine(root, "b.wav", 440, 1000);

		open(root).pause();
		library.refresh();
		awaitJobs(2);
		// The request goes ahead of the paused background jobs.
		WaveDetails d = library.getDetailsForFile(b.getPath(), true).get(30, TimeUnit.SECONDS);
		assertNotNull(d.getFeatures("levels"));
		assertTrue(library.isPaused());
		assertEquals(1, library.getPendingJobs());

		library.resume();
		long end = System.currentTimeMillis() + 30000;
		while (library.getPendingJobs() > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(0, library.getPendingJobs());
		assertEquals(2, library.getTotalJobs());
		assertEquals(1.0, library.getProgress(), 0);
	}

	/** Waits until the given number of jobs have been queued. */
	private void awaitJobs(int jobs) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (library.getTotalJobs() < jobs && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(jobs, library.getTotalJobs());
	}

	@Test
	public void unreadableFileReachesTheErrorListener() throws Exception {
		File root = folder.newFolder("samples");
		sine(root, "good.wav", 220, 1000);
		Files.writeString(new File(root, "bad.wav").toPath(), "not audio");

		List<Exception> errors = new CopyOnWriteArrayList<>();
		open(root).setErrorListener(errors::add);
		library.refresh().get(30, TimeUnit.SECONDS);

		assertEquals(1, errors.size());
		assertEquals(1, library.getAllIdentifiers().size());

		// The unreadable file is not tried again until the providers change.
		library.refresh().get(30, TimeUnit.SECONDS);
		assertEquals(1, errors.size());
	}

	@Test
	public void cleanupRemovesDetailsOfMissingFiles() throws Exception {
		File root = folder.newFolder("samples");
		File a = sine(root, "a.wav", 220, 1000);
		File b = sine(root, "b.wav", 440, 1000);
		File c = sine(root, "c.wav", 660, 1000);
		String idA = new FileWaveDataProvider(a).getIdentifier();
		String idB = new FileWaveDataProvider(b).getIdentifier();
		String idC = new FileWaveDataProvider(c).getIdentifier();

		open(root).refresh().get(30, TimeUnit.SECONDS);
		assertTrue(b.delete());
		assertTrue(c.delete());

		// c is preserved by the predicate, b is gone.
		library.cleanup(idC::equals);
		assertEquals(Set.of(idA, idC), library.getAllIdentifiers());
		assertFalse(store.containsKey(idB));
		assertTrue(store.containsKey(idC));
	}
	/** The amplitude of the given frequency in x[from, to), which must hold whole cycles of it. */
	private static double amplitude(double[] x, int from, int to, double hz) {
		double re = 0, im = 0;
		for (int i = from; i < to; i++) {
			re += x[i] * Math.cos(2 * Math.PI * hz * i / 8000);
			im += x[i] * Math.sin(2 * Math.PI * hz * i / 8000);
		}
		return 2 * Math.hypot(re, im) / (to - from);
	}

	@Test
	public void frequencyOnlyDetailsAreResynthesised() throws Exception {
		library = new AudioLibrary(new FolderTree(folder.newFolder("empty")), 8000, null);
		// 8 bands up to 4000 Hz at 10 frames per second (a frame every 800 samples); band 2,
		// 1000 to 1500 Hz, rises from 0 to 0.5 to 1 over the three frames.
		PackedCollection freq = new PackedCollection(3 * 8);
		freq.setMem(8 + 2, 0.5);
		freq.setMem(16 + 2, 1.0);
		for (boolean persistent : new boolean[] { false, true }) {
			WaveDetails d = new WaveDetails(persistent ? "stored" : "drawing", 8000);
			d.setFrameCount(2400);
			d.setFreqSampleRate(10);
			d.setFreqChannelCount(1);
			d.setFreqBinCount(8);
			d.setFreqFrameCount(3);
			d.setFreqData(freq);
			d.setPersistent(persistent);
			library.include(d);
		}

		WaveData audio = library.find("drawing").get(8000);
		assertEquals(1, audio.getChannelCount());
		assertEquals(2400, audio.getFrameCount());
		double[] x = audio.getChannelArray(0);
		// From the last frame's centre on, a full-scale sine at the band's centre, 1250 Hz, and
		// nothing in the next band; before the second frame's centre the amplitude ramps from 0
		// to 0.5, a mean of 0.25.
		assertEquals(1.0, amplitude(x, 1600, 2400, 1250), 0.01);
		assertEquals(0.0, amplitude(x, 1600, 2400, 1750), 0.01);
		assertEquals(0.25, amplitude(x, 0, 800, 1250), 0.01);

		// Persistent details without audio stand for a file, so they are not resynthesised.
		assertNull(library.find("stored"));
	}
}
