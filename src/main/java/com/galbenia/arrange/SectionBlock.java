/*
 * Shows one arrangement section as a name label and a bar range label, and shortens each label on
 * its own when fit gets a width too narrow for its full text.
 */
package com.galbenia.arrange;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.galbenia.studio.arrange.SceneSection;

/**
 * View for one section of the arrangement, showing its name (see
 * {@link ArrangementTimeline#sectionName(int)}) and its bar range.
 * When the full texts don't fit ({@link #fit(double)}), a short
 * "S#" name and the bare start position are shown instead.
 */
public class SectionBlock extends VBox {
	private final int index;
	private final SceneSection section;

	private final Label name;
	private final Label bars;

	/**
	 * @param index the section's position among all scene sections (sets
	 *              its name)
	 * @param section the section this block represents
	 */
	public SectionBlock(int index, SceneSection section) {
		this.index = index;
		this.section = section;
		this.name = new Label(ArrangementTimeline.sectionName(index));
		this.bars = new Label(ArrangementTimeline.barRange(section));

		bars.getStyleClass().add("text-secondary");
		getChildren().addAll(name, bars);
		setAlignment(Pos.CENTER_LEFT);
		getStyleClass().add("timeline-section");
		Tooltip.install(this, new Tooltip(
				ArrangementTimeline.sectionName(index) + ", bars " +
						ArrangementTimeline.barRange(section)));
	}

	public SceneSection getSection() { return section; }

	/** Returns the name text {@link #fit(double)} last chose. */
	public String getShownName() { return name.getText(); }

	/** Returns the bar text {@link #fit(double)} last chose. */
	public String getShownBars() { return bars.getText(); }

	/**
	 * Shows the full name/bar range while it still fits, otherwise a
	 * shortened form for the same line.
	 */
	public void fit(double width) {
		// The insets are removed so the text is measured against the content area, not the block's
		// outer width.
		double available = width - snappedLeftInset() - snappedRightInset();
		String fullName = ArrangementTimeline.sectionName(index);
		String fullBars = ArrangementTimeline.barRange(section);
		// Example: when its text does not fit, index 0 shows S1, and the bar label falls back to
		// the section's position value.
		name.setText(fits(name, fullName, available) ? fullName : "S" + (index + 1));
		bars.setText(fits(bars, fullBars, available) ? fullBars : String.valueOf(section.getPosition()));
	}

	private static boolean fits(Label label, String text, double width) {
		// Measures with a detached Text in the label's font, so the label's own padding and
		// graphic are not counted.
		Text measure = new Text(text);
		measure.setFont(label.getFont());
		return measure.getLayoutBounds().getWidth() <= width;
	}
}
