/*
 * Renders each staged capture session as a two-line graphic that is built once per cell and
 * reused. The constructor lays out the labels, and updateItem fills them or drops the graphic for
 * empty rows. Two static formatters turn capture timestamps into short list text or fuller
 * inspector text.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUCaptureStaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * List cell rendering a {@link AUCaptureStaging.StagedGroup}: the
 * instrument name and capture time on the first line, and a summary
 * of the contained layers on the second.
 */
public class StagedCaptureCell extends ListCell<AUCaptureStaging.StagedGroup> {
	private final Label name = new Label();
	private final Label when = new Label();
	private final Label summary = new Label();
	private final VBox lines;

	/**
	 * Build the cell's child labels and lay them out once.
	 */
	public StagedCaptureCell() {
		// The spacer pushes the capture time against the right edge of
		// the row; the instrument name has the rest of the line.
		Region gap = new Region();
		HBox.setHgrow(gap, Priority.ALWAYS);

		// Secondary text uses the "text-secondary" style class.
		when.getStyleClass().add("text-secondary");
		summary.getStyleClass().add("text-secondary");

		// Six pixels separate name, spacer and time on the first line; two separate the two lines.
		HBox first = new HBox(6, new Node[]{name, gap, when});
		first.setAlignment(Pos.CENTER_LEFT);
		lines = new VBox(2, new Node[]{first, summary});
	}

	/**
	 * Repaint the cell from {@code capture}. A null or empty cell
	 * clears its graphic so a recycled cell doesn't keep its prior
	 * content.
	 */
	@Override
	protected void updateItem(AUCaptureStaging.StagedGroup capture, boolean empty) {
		super.updateItem(capture, empty);
		// The cell shows only its graphic, so any text from the base class is cleared.
		setText(null);
		if (empty || capture == null) {
			setGraphic(null);
			return;
		}
		name.setText(capture.getInstrumentName());
		// A capture with no recorded time leaves the time label empty.
		when.setText(capture.getCapturedAt().map(StagedCaptureCell::describeWhen).orElse(""));
		summary.setText(capture.getLayerSummary());
		setGraphic(lines);
	}

	/**
	 * Format {@code time} as a short user-facing label. Today's
	 * captures show the wall clock; older captures show a date.
	 *
	 * @param time wall-clock capture timestamp
	 * @return user-facing capture-time label
	 */
	public static String describeWhen(Date time) {
		Calendar then = Calendar.getInstance();
		then.setTime(time);
		Calendar now = Calendar.getInstance();
		// Today means the same calendar year and day of year in the default time zone. A capture
		// from earlier today shows as "today" plus hours and minutes; one from any earlier day
		// shows its abbreviated month and day.
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		return today
				? "today " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time)
				: new SimpleDateFormat("MMM d", Locale.getDefault()).format(time);
	}

	/**
	 * The full timestamp shown in the capture inspector: date plus
	 * hours and minutes.
	 *
	 * @param time wall-clock capture timestamp
	 * @return user-facing timestamp
	 */
	public static String describeFully(Date time) {
		// Uses the default locale, so month names follow the user's settings.
		return new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(time);
	}
}
