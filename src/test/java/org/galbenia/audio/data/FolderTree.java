/*
 * A library tree over a plain folder, for tests: each node is a file or folder, folders list
 * their entries in name order, and a file node supplies the provider of its file.
 */
package org.galbenia.audio.data;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

/**
 * A {@link FileWaveDataProviderTree} over a folder.
 */
public class FolderTree implements FileWaveDataProviderTree<FolderTree>, Supplier<FileWaveDataProvider> {
	private final File file;

	public FolderTree(File file) {
		this.file = file;
	}

	@Override
	public List<FolderTree> getChildren() {
		File[] files = file.listFiles();
		if (files == null) return List.of();
		return Arrays.stream(files).sorted(Comparator.comparing(File::getName)).map(FolderTree::new).toList();
	}

	@Override
	public FileWaveDataProvider get() {
		return file.isFile() ? new FileWaveDataProvider(file) : null;
	}

	@Override
	public String getResourcePath() {
		return file.getAbsolutePath();
	}
}
