package com.galbenia.ui;

import com.galbenia.audio.ui.AudioLibraryUI;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;

/**
 * File system browser showing the contents of an {@link AudioLibraryUI}
 * rooted at the target directory.
 */
public class FileSystemController implements FXController {
	@FXML private Pane top;
	@FXML private TreeView treeView;

	private AudioLibraryUI library;
	private ContextMenu contextMenu;

	@Override
	public Pane getTop() { return top; }

	/**
	 * Must be called after FXML injection, because it uses treeView; it builds a library at the
	 * given sample rate, rooted at the directory.
	 */
	public void start(File libraryRoot, int sampleRate) {
		library = new AudioLibraryUI(sampleRate);
		// The filter accepts every file, so nothing under the root is hidden.
		library.setFilter(f -> true);
		library.setRoot(libraryRoot);

		treeView.setRoot(library.getRoot());
		// The root is expanded so its first level shows without a click.
		treeView.getRoot().setExpanded(true);
	}
}
