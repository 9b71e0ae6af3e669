/*
 * Supplies the waveform details drawn behind each library cell by looking up the node's file in
 * the audio library; directories and nodes with no file get none, so their background stays blank.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.LibraryNode;

import java.io.File;

import javafx.scene.control.ContextMenu;

import org.galbenia.spatial.SpatialWaveDetails;

/**
 * A specialized cell for the audio library UI.
 * 
 * @see  AudioLibraryTreeCell
 */
public class AudioLibraryFileTreeCell extends AudioLibraryTreeCell<LibraryNode> {
	public AudioLibraryFileTreeCell(AudioLibraryUI library, ContextMenu contextMenu) {
		super(library, contextMenu);
	}

	@Override
	protected SpatialWaveDetails getDetails(LibraryNode item) {
		File f = LibraryNode.fileOf(item);
		if (f == null || f.isDirectory()) return null;
		return getLibrary().getDetails(f);
	}
}
