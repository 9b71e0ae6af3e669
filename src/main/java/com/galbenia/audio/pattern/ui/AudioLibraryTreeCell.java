/*
 * Base tree cell for the audio library that labels each item and paints a frequency background
 * behind it. Subclasses choose where waveform details come from through getDetails, and
 * renderBackground draws nothing when that returns null. Each cell keeps its own color manager and
 * spatial context for drawing.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.AudioRenderingFeatures;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.ColorManager;
import com.galbenia.ui.RichCheckBoxTreeCell;

import io.galbenia.uml.Named;

import java.io.File;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;

import org.galbenia.spatial.SpatialWaveDetails;
import org.galbenia.spatial.TemporalSpatialContext;

/**
 * A specialized cell for the audio library UI.
 * 
 * @see  AudioLibraryFileTreeCell
 */
public abstract class AudioLibraryTreeCell<T> extends RichCheckBoxTreeCell<T> implements AudioRenderingFeatures {
	private AudioLibraryUI library;
	private ColorManager colors;
	private TemporalSpatialContext context;
	
	public AudioLibraryTreeCell(AudioLibraryUI library, ContextMenu contextMenu) {
		super(contextMenu);
		this.library = library;
		this.colors = new ColorManager();
		this.context = new TemporalSpatialContext();
		// Locks the cell while the application reports busy and unlocks it when it no longer does.
		AppStatus.addBusyListener(() -> setLocked(AppStatus.isBusy()), true);
	}

	public AudioLibraryUI getLibrary() { return library; }

	@Override
	public void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);

		String name = null;
		if (!empty) {
			// Files show their file name, Named items their name, and other items their toString;
			// empty cells get no text.
			if (item instanceof File) {
				name = ((File) item).getName();
			} else if (item instanceof Named) {
				name = ((Named) item).getName();
			} else if (item != null) {
				name = item.toString();
			}
		}

		setText(name);
	}

	@Override
	public void renderBackground(GraphicsContext gc, T item, int width, int height, double viewLeft) {
		SpatialWaveDetails details = getDetails(item);
		if (details == null) return;
		renderFrequencyBackground(gc, details, colors, context, width, height, viewLeft);
	}

	protected abstract SpatialWaveDetails getDetails(T item);
}
