/*
 * What the library UI tests share: an AudioLibraryUI that keeps every file, with the program's local
 * folder in a temporary folder for the length of a test, and short tones written as WAV files.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

public class LibraryUiFixture extends ExternalResource {
	private final int sampleRate;
	private final TemporaryFolder local = new TemporaryFolder();
	private String previousLocal;
	private AudioLibraryUI library;

	public LibraryUiFixture(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	@Override
	protected void before() throws Throwable {
		local.create();
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", local.getRoot().getPath());
		library = new AudioLibraryUI(sampleRate);
		library.setFilter(path -> true);
	}

	@Override
	protected void after() {
		library.dispose();
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
		local.delete();
	}

	/** The library of the current test. */
	public AudioLibraryUI library() { return library; }

	/** A mono tone of the given frequency and length, at half scale, written as a WAV file. */
	public static File tone(File dir, String name, double hz, int sampleRate, int frames) {
		PackedCollection data = new PackedCollection(1, frames);
		for (int i = 0; i < frames; i++) data.setMem(i, 0.5 * Math.sin(2 * Math.PI * hz * i / sampleRate));
		File f = new File(dir, name);
		assertTrue(new WaveData(data, sampleRate).save(f));
		return f;
	}
}
