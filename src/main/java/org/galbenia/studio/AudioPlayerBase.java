/*
 * The parts players share beyond their controls: the file the audio came from, its stems, and
 * the files a user may drag out of the player (the file, or the stem of a channel).
 */
package org.galbenia.studio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A player with the files of what it plays.
 */
public abstract class AudioPlayerBase implements AudioPlayer {
	private String fileString;
	private List<String> stems;

	/** The file being played, or null. */
	public String getFileString() { return fileString; }

	/** Sets the file being played. */
	public void setFileString(String file) { this.fileString = file; }

	/** The stems, one file per channel, or null. */
	public List<String> getStems() { return stems; }

	/** Sets the stems. */
	public void setStems(List<String> stems) { this.stems = stems; }

	/** The files that exist among the file played. */
	public List<File> getExportFiles() {
		List<File> files = new ArrayList<>();
		if (fileString != null && new File(fileString).exists()) files.add(new File(fileString));
		return files;
	}

	/** The stem of a channel, when it exists. */
	public List<File> getExportFiles(int channel) {
		if (stems == null || channel < 0 || channel >= stems.size() || stems.get(channel) == null) return List.of();
		return List.of(new File(stems.get(channel))).stream().filter(File::exists)
				.filter(Objects::nonNull).collect(Collectors.toList());
	}
}
