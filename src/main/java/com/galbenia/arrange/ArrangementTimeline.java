/*
 * A custom Pane that draws scene sections as blocks and breaks as marker columns, spaced across
 * its width in proportion to bars. setArrangement rebuilds every child from copied lists.
 * layoutChildren then positions the children by mapping bar numbers to x through getTotalMeasures
 * and xOf. Two selection properties record the clicked section or break, with a click on one
 * clearing the other, and updateSelection sets the selected CSS pseudo-class to match. blocks and
 * markers stay index-aligned with sections and breaks.
 */
package com.galbenia.arrange;

import com.galbenia.audio.ui.DragSupport;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;

import org.galbenia.studio.arrange.SceneSection;

/**
 * A horizontal canvas of sections, with breaks drawn as vertical markers.
 * Sections are addressed by position and length, so each lays out in
 * proportion to its length and its index number is its place in the order.
 * Clicking a block or marker selects it.
 */
@SuppressWarnings({"DataFlowIssue", "unchecked"})
public class ArrangementTimeline extends Pane {
	// Height of every section block; it also sets the marker line length and the pane height.
	public static final double BLOCK_HEIGHT = 38;

	// Trimmed from the right of each block so that neighbouring blocks don't touch.
	private static final double GAP = 2;

	private final List<SceneSection> sections = new ArrayList<>();
	private final List<Integer> breaks = new ArrayList<>();
	// blocks.get(i) always matches sections.get(i), and markers.get(i) matches breaks.get(i);
	// setArrangement rebuilds both together.
	private final List<SectionBlock> blocks = new ArrayList<>();
	private final List<Node> markers = new ArrayList<>();
	private final ObjectProperty<SceneSection> selectedSection = new SimpleObjectProperty<>();
	private final ObjectProperty<Integer> selectedBreak = new SimpleObjectProperty<>();

	public ArrangementTimeline() {
		getStyleClass().add("arrangement-timeline");
		// Minimum and preferred height are both the block height plus 22 pixels.
		setMinHeight(BLOCK_HEIGHT + 22);
		setPrefHeight(BLOCK_HEIGHT + 22);

		selectedSection.addListener((o, was, now) -> updateSelection());
		selectedBreak.addListener((o, was, now) -> updateSelection());
	}

	/**
	 * Populate the timeline with sections and the ordered absolute bar
	 * positions of the breaks.
	 */
	public void setArrangement(List<SceneSection> sections, List<Integer> breaks) {
		this.sections.clear();
		// The contents are copied, so later changes to the caller's lists leave the timeline alone
		// until the next call.
		this.sections.addAll(sections);
		this.breaks.clear();
		this.breaks.addAll(breaks);

		blocks.clear();
		markers.clear();
		// All children are discarded, along with their click and drag handlers, and rebuilt from
		// scratch.
		getChildren().clear();

		for (int i = 0; i < this.sections.size(); i++) {
			blocks.add(block(i, this.sections.get(i)));
		}

		for (Integer b : this.breaks) {
			markers.add(marker(b));
		}

		getChildren().addAll(blocks);
		// Markers are added after blocks, so they draw above the blocks and get clicks first where
		// the two overlap.
		getChildren().addAll(markers);

		// A selection whose item has gone is cleared, and setting null fires the selection
		// listeners.
		if (!this.sections.contains(selectedSection.get())) selectedSection.set(null);
		if (!this.breaks.contains(selectedBreak.get())) selectedBreak.set(null);

		// Called explicitly because an unchanged selection fires no listener, yet the freshly
		// built nodes still need their selected state.
		updateSelection();
		requestLayout();
	}

	public List<SceneSection> getSections() { return List.copyOf(sections); }

	public List<Integer> getBreaks() { return List.copyOf(breaks); }

	public ObjectProperty<SceneSection> selectedSectionProperty() { return selectedSection; }

	public ObjectProperty<Integer> selectedBreakProperty() { return selectedBreak; }

	/** The blocks, in section order. */
	public List<SectionBlock> getBlocks() { return List.copyOf(blocks); }

	/** The total width that proportional layout is measured against. */
	public int getTotalMeasures() {
		// Sections ending at 16 and a break at 20 give 20; with neither sections nor breaks the
		// total is 0.
		int end = sections.stream().mapToInt(s -> s.getPosition() + s.getLength()).max().orElse(0);
		int lastBreak = breaks.stream().mapToInt(Integer::intValue).max().orElse(0);
		return Math.max(end, lastBreak);
	}

	/** The x coordinate at which a bar position lies within this timeline. */
	public double xOf(int measure) {
		int total = getTotalMeasures();
		double width = getWidth() - snappedLeftInset() - snappedRightInset();
		// A content width of 800 with no insets and a total of 16 puts measure 4 at 200; a total
		// of 0 puts every x at the left inset.
		return snappedLeftInset() + (total <= 0 ? 0 : width * measure / total);
	}

	@Override
	protected void layoutChildren() {
		for (int i = 0; i < sections.size(); i++) {
			SceneSection s = sections.get(i);
			double x0 = xOf(s.getPosition());
			double x1 = xOf(s.getPosition() + s.getLength());
			// Each block loses GAP from its width, and a block narrower than the gap collapses to
			// zero rather than going negative.
			double width = Math.max(0, x1 - x0 - GAP);

			SectionBlock b = blocks.get(i);
			// The block gets its final width before it is resized and moved.
			b.fit(width);
			b.resizeRelocate(x0, snappedTopInset(), width, BLOCK_HEIGHT);
		}

		// Each marker is positioned by its left edge at the bar of its break.
		for (int i = 0; i < breaks.size(); i++) {
			Node m = markers.get(i);
			// This override replaces the Pane's own layout, so each marker has to be sized to its
			// preferred size here.
			m.autosize();
			m.relocate(xOf(breaks.get(i)), snappedTopInset());
		}
	}

	public static String sectionName(int index) {
		// Display names are 1-based, so index 0 gives "Section 1".
		return "Section " + (index + 1);
	}

	/** The bar span a section covers - e.g. "3 – 5". */
	public static String barRange(SceneSection s) {
		// The end is position plus length, which is the bar where the next adjacent section would
		// start.
		return s.getPosition() + " \u2013 " + (s.getPosition() + s.getLength());
	}

	private SectionBlock block(int index, SceneSection section) {
		SectionBlock block = new SectionBlock(index, section);
		// The break is cleared before the section is set, so a block click never leaves both
		// selected.
		block.setOnMouseClicked(e -> { selectedBreak.set(null); selectedSection.set(section); });
		// A section at index 1, position 8 and length 4 gives "section:1:8-12". The string is
		// fixed when the block is built.
		String reference = "section:" + index + ":" +
				section.getPosition() + "-" + (section.getPosition() + section.getLength());
		DragSupport.installReferenceDragSource(block, () -> reference, DragSupport.SECTION_REF);
		return block;
	}

	private Node marker(int measure) {
		// The line runs 4 pixels past the block height.
		Line line = new Line(0, 0, 0, BLOCK_HEIGHT + 4);
		line.getStyleClass().add("timeline-break-line");

		Label label = new Label("break " + measure);
		label.getStyleClass().add("timeline-break");

		VBox marker = new VBox(line, label);
		marker.getStyleClass().add("timeline-break-marker");

		// Only the marker's visible parts pick; the line picks across its bounds.
		marker.setPickOnBounds(false);
		// Without bounds picking on the marker, clicks in the VBox's empty area fall through to
		// blocks underneath. With it on the line, the whole bounding box of the thin stroke
		// responds to clicks.
		line.setStrokeWidth(1.5);
		line.setPickOnBounds(true);

		// Mirrors the block click: the section is cleared first, then the break is set.
		marker.setOnMouseClicked(e -> { selectedSection.set(null); selectedBreak.set(measure); });
		DragSupport.installReferenceDragSource(marker, () -> "break:" + measure, DragSupport.BREAK_REF);
		return marker;
	}

	private void updateSelection() {
		for (int i = 0; i < blocks.size(); i++) {
			// Sections are compared by identity, so an equal but distinct section object is not
			// shown as selected.
			blocks.get(i).pseudoClassStateChanged(SELECTED, sections.get(i) == selectedSection.get());
		}
		for (int i = 0; i < markers.size(); i++) {
			// Breaks use equals, because two boxed Integers with the same value need not be the
			// same object. The non-null list element goes on the left, so a null selection just
			// compares as false.
			markers.get(i).pseudoClassStateChanged(SELECTED, breaks.get(i).equals(selectedBreak.get()));
		}
	}

	// A static field is initialised when the class loads, before any instance exists, so the
	// listeners can use it even though it is declared last.
	private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
}
