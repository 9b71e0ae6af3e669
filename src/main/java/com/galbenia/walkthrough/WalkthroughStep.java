/*
 * Describes one walkthrough step: its text, how to find the nodes to spotlight, the preferred side
 * for the card, and how to prepare and restore the UI around it. Steps are made with the nested
 * Builder, which keeps node references as suppliers so nodes are resolved each time they are read.
 * executeOnShow forces listed nodes visible, runs onShow, then expands collapsed TitledPane
 * ancestors of the targets. executeOnHide runs onHide and undoes both through maps filled during
 * show, so each show should be paired with its hide before the next show. TooltipPosition holds
 * the geometry tests the overlay uses to pick a side and flip it.
 */
package com.galbenia.walkthrough;

import com.galbenia.audio.ui.Workspace;
import com.galbenia.audio.ui.WorkspaceMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;

/**
 * A single step in a guided walkthrough, representing one highlighted UI element
 * with an accompanying tooltip and description.
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * WalkthroughStep step = WalkthroughStep.builder("record-button")
 *     .title("Recording")
 *     .description("Use this button to record new clips")
 *     .target(() -> recordButton)
 *     .position(TooltipPosition.BOTTOM)
 *     .build();
 * }</pre>
 *
 * @see WalkthroughTour
 * @see WalkthroughOverlay
 */
public class WalkthroughStep {

	/**
	 * Preferred position for the tooltip card relative to the highlighted element.
	 */
	public enum TooltipPosition {
		/**
		 * AUTO is a request rather than a side: it has no opposite, roomBeside gives 0 for it, and
		 * fits always rejects it.
		 */
		TOP, BOTTOM, LEFT, RIGHT, AUTO;

		/**
		 * The side directly across from this one.
		 */
		public TooltipPosition opposite() {
			switch (this) {
				case TOP:    return BOTTOM;
				case BOTTOM: return TOP;
				case LEFT:   return RIGHT;
				case RIGHT:  return LEFT;
				default:     return this;
			}
		}

		/**
		 * Width (for {@link #LEFT}/{@link #RIGHT}) or height (for
		 * {@link #TOP}/{@link #BOTTOM}) of the room available beside
		 * {@code target} — how far the gap along this side extends from the target's
		 * nearest edge to the host's edge. Zero for {@link #AUTO}.
		 */
		public double roomBeside(Bounds target, double width, double height) {
			switch (this) {
				// The target and width/height must share one coordinate space with its origin at
				// the top left; a target ending at y 740 in an 800-tall host has 60 of room below.
				case TOP:    return target.getMinY();
				case BOTTOM: return height - target.getMaxY();
				case LEFT:   return target.getMinX();
				case RIGHT:  return width - target.getMaxX();
				default:     return 0;
			}
		}

		/**
		 * The extent this side needs to hold a card of the given size: its width for
		 * {@link #LEFT}/{@link #RIGHT}, its height for {@link #TOP}/{@link #BOTTOM}.
		 */
		public double extentOf(double cardWidth, double cardHeight) {
			// AUTO would fall to cardHeight, but fits rejects AUTO before this matters.
			return (this == LEFT || this == RIGHT) ? cardWidth : cardHeight;
		}

		/**
		 * Whether a card of this size fits beside {@code target} on this side with
		 * {@code margin} to spare.
		 */
		public boolean fits(Bounds target, double width, double height,
							double cardWidth, double cardHeight, double margin) {
			// For RIGHT, a target ending at x 600 in a 1000-wide host gives 400 of room, and a
			// 350-wide card with margin 36 needs 386, so it fits.
			return this != AUTO
					&& roomBeside(target, width, height) >= extentOf(cardWidth, cardHeight) + margin;
		}

		/**
		 * Keeps this side when it fits, otherwise its {@link #opposite()} when that
		 * fits, otherwise this side.
		 */
		public TooltipPosition sideThatFits(Bounds target, double width, double height,
											double cardWidth, double cardHeight, double margin) {
			// Only this side and its opposite are tried; if BOTTOM has 60 of room and TOP has 700,
			// a 200-tall card moves to TOP, and if neither fits this side is returned unchanged.
			if (fits(target, width, height, cardWidth, cardHeight, margin)) return this;

			TooltipPosition across = opposite();
			return across.fits(target, width, height, cardWidth, cardHeight, margin) ? across : this;
		}
	}

	private final String id;
	private final String title;
	private final String description;
	/**
	 * A null supplier means the step highlights nothing and the card is centered.
	 */
	private final Supplier<Node> targetNodeSupplier;
	private final Supplier<Node> secondaryTargetSupplier;
	private final TooltipPosition preferredPosition;
	private final Runnable onShow;
	private final Runnable onHide;
	private final List<Supplier<Node>> temporarilyShowNodes;
	private final List<Supplier<? extends List<? extends Node>>> temporarilyShowNodeLists;

	/** Stores original visibility states for restoration after a step. */
	private final Map<Node, Boolean> originalVisibilityStates = new HashMap<>();

	/** The disclosure panes a step expanded to reveal its target, each mapped to the
	 *  pane of its Accordion that was open before (or null), so both can be restored. */
	private final Map<TitledPane, TitledPane> expandedPanes = new LinkedHashMap<>();

	/**
	 * The lists are copied, so builder calls made after build do not change this step; the
	 * suppliers themselves are shared.
	 */
	private WalkthroughStep(Builder builder) {
		this.id = builder.id;
		this.title = builder.title;
		this.description = builder.description;
		this.targetNodeSupplier = builder.targetNodeSupplier;
		this.secondaryTargetSupplier = builder.secondaryTargetSupplier;
		this.preferredPosition = builder.preferredPosition;
		this.onShow = builder.onShow;
		this.onHide = builder.onHide;
		this.temporarilyShowNodes = new ArrayList<>(builder.temporarilyShowNodes);
		this.temporarilyShowNodeLists = new ArrayList<>(builder.temporarilyShowNodeLists);
	}

	public String getId() { return id; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }

	/**
	 * Returns the target node for highlighting, or null if no specific node
	 * should be highlighted (center the tooltip instead).
	 */
	public Node getTargetNode() {
		// The supplier is called on every read, so it may return a different node, or null, each
		// time.
		return targetNodeSupplier != null ? targetNodeSupplier.get() : null;
	}

	/**
	 * Returns true if this step has a target node to highlight.
	 */
	public boolean hasTarget() {
		// Reports only that a supplier was set; getTargetNode can still return null.
		return targetNodeSupplier != null;
	}

	/**
	 * Returns the secondary target node for compound highlighting (e.g., mode button + content area).
	 * Returns null if no secondary target is defined.
	 */
	public Node getSecondaryTargetNode() {
		return secondaryTargetSupplier != null ? secondaryTargetSupplier.get() : null;
	}

	/**
	 * Returns true if this step has a secondary target to highlight.
	 */
	public boolean hasSecondaryTarget() {
		return secondaryTargetSupplier != null;
	}

	/**
	 * Returns the preferred tooltip position relative to the target.
	 */
	public TooltipPosition getPreferredPosition() {
		return preferredPosition;
	}

	/**
	 * Temporarily shows any required nodes and executes the on-show action.
	 *
	 * <p>The required UI elements are made visible first, then the
	 * {@code onShow()} action is executed (e.g., to switch the workspace mode),
	 * and finally any collapsed panes around the targets are expanded.</p>
	 */
	public void executeOnShow() {
		// Make required nodes visible, remembering their original visibility
		for (Supplier<Node> supplier : temporarilyShowNodes) {
			Node node = supplier.get();
			// Null nodes are skipped and not recorded, so hide leaves them alone.
			if (node != null) {
				// Store original visibility; a node supplied twice keeps its first, real state
				originalVisibilityStates.putIfAbsent(node, node.isVisible());
				// Make visible (keep it visible for tutorial use)
				node.setVisible(true);
			}
		}

		// Handle lists of nodes
		for (Supplier<? extends List<? extends Node>> supplier : temporarilyShowNodeLists) {
			List<? extends Node> nodes = supplier.get();
			// Both a null list and null entries inside it are skipped.
			if (nodes != null) {
				for (Node node : nodes) {
					if (node != null) {
						originalVisibilityStates.putIfAbsent(node, node.isVisible());
						node.setVisible(true);
					}
				}
			}
		}

		// Execute custom on-show action (e.g., open a drawer)
		if (onShow != null) {
			onShow.run();
		}

		// Make a collapsed target reachable: expand each collapsed ancestor disclosure
		// pane of the target, without animating, so the whole chain is open before the
		// overlay measures the target's bounds.
		reveal(getTargetNode());
		// The suppliers are called again here, after onShow has run, so any node that onShow puts
		// in place has its ancestor panes opened.
		reveal(getSecondaryTargetNode());
	}

	/**
	 * Expands every collapsed {@link TitledPane} between {@code node} and the scene
	 * root. Each pane opened that way is recorded with the pane that was open in its
	 * Accordion before it, if any, so {@link #executeOnHide()} can reopen that sibling.
	 *
	 * <p>Animation is switched off around each expansion so the target's bounds are
	 * final when they are measured right after this step is shown.</p>
	 */
	private void reveal(Node node) {
		// A null node, or one without a parent, leaves the loop with nothing to do.
		Node parent = node == null ? null : node.getParent();

		while (parent != null) {
			// Only collapsed panes are touched and recorded, so panes that were already open are
			// not collapsed on hide.
			if (parent instanceof TitledPane && !((TitledPane) parent).isExpanded()) {
				TitledPane pane = (TitledPane) parent;

				Accordion accordion = pane.getParent() instanceof Accordion
						? (Accordion) pane.getParent() : null;
				// Only a direct Accordion parent is checked, and its open pane is read before
				// expanding, since opening this pane closes that sibling.
				expandedPanes.put(pane, accordion == null ? null : accordion.getExpandedPane());

				// The pane's own animation setting is put back right away, so later user clicks
				// animate as before.
				boolean wasAnimated = pane.isAnimated();
				pane.setAnimated(false);
				pane.setExpanded(true);
				pane.setAnimated(wasAnimated);
			}

			// Continues to the scene root, so nested collapsed panes are all opened.
			parent = parent.getParent();
		}
	}

	/**
	 * Executes the on-hide action and restores original visibility states.
	 * This is called when the walkthrough ends or moves to another step.
	 */
	public void executeOnHide() {
		// Execute custom on-hide action
		if (onHide != null) {
			// Runs before panes are collapsed and visibility is restored, so the action still sees
			// the step's UI state.
			onHide.run();
		}

		// Collapse the disclosure panes this step opened, reopening whichever pane
		// was open before in the same Accordion.
		expandedPanes.forEach((pane, previouslyExpanded) -> {
			// A LinkedHashMap replays panes in the order they were opened, innermost first.
			pane.setExpanded(false);
			if (previouslyExpanded != null) previouslyExpanded.setExpanded(true);
		});
		// Cleared so the next show starts with an empty record.
		expandedPanes.clear();

		// Restore original visibility states
		for (Map.Entry<Node, Boolean> entry : originalVisibilityStates.entrySet()) {
			// Each node gets back the visibility recorded when this step was shown.
			entry.getKey().setVisible(entry.getValue());
		}
		originalVisibilityStates.clear();
	}

	/**
	 * Creates a new builder for constructing walkthrough steps.
	 *
	 * @param id unique identifier for this step
	 * @return a new Builder instance
	 */
	public static Builder builder(String id) {
		return new Builder(id);
	}

	/**
	 * Builder for creating WalkthroughStep instances.
	 */
	public static class Builder {
		private final String id;
		private String title = "";
		private String description = "";
		private Supplier<Node> targetNodeSupplier;
		private Supplier<Node> secondaryTargetSupplier;
		/**
		 * Defaults to AUTO, so the overlay chooses the side unless position is called.
		 */
		private TooltipPosition preferredPosition = TooltipPosition.AUTO;
		private Runnable onShow;
		private Runnable onHide;
		private final List<Supplier<Node>> temporarilyShowNodes = new ArrayList<>();
		private final List<Supplier<? extends List<? extends Node>>> temporarilyShowNodeLists = new ArrayList<>();

		private Builder(String id) {
			this.id = id;
		}

		/**
		 * Sets the title shown in the tooltip card.
		 */
		public Builder title(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Sets the description text shown in the tooltip card.
		 */
		public Builder description(String description) {
			this.description = description;
			return this;
		}

		/**
		 * Sets the target node using a supplier. The supplier is called each
		 * time the step is shown, allowing dynamic node references.
		 */
		public Builder target(Supplier<? extends Node> targetNodeSupplier) {
			// Wraps the wildcard supplier as a Supplier<Node>; a later target call replaces this
			// one.
			this.targetNodeSupplier = () -> targetNodeSupplier.get();
			return this;
		}

		/**
		 * Sets the target node directly.
		 */
		public Builder target(Node targetNode) {
			// The node is captured once, so every read returns this same instance.
			this.targetNodeSupplier = () -> targetNode;
			return this;
		}

		/**
		 * Sets the secondary target node using a supplier for compound highlighting.
		 * When both primary and secondary targets are set, each gets its own
		 * spotlight cutout.
		 */
		public Builder secondaryTarget(Supplier<? extends Node> secondaryTargetSupplier) {
			// Like target, this wraps the supplier, and a later call replaces the earlier one.
			this.secondaryTargetSupplier = () -> secondaryTargetSupplier.get();
			return this;
		}

		/**
		 * Sets the preferred position for the tooltip card relative to the target.
		 */
		public Builder position(TooltipPosition position) {
			this.preferredPosition = position;
			return this;
		}

		/**
		 * Sets an action to execute when the step is shown (before highlighting).
		 * Use this to prepare the UI state, such as switching to a relevant mode.
		 */
		public Builder onShow(Runnable action) {
			this.onShow = action;
			return this;
		}

		/**
		 * Sets an action to execute when the step is hidden.
		 * Use this to clean up, such as closing dialogs or resetting state.
		 */
		public Builder onHide(Runnable action) {
			this.onHide = action;
			return this;
		}

		/**
		 * Ensures a node is visible during this step, restoring its original
		 * visibility state when the step is hidden.
		 *
		 * <p>This is useful for elements that are normally hidden but need to
		 * be shown for the tutorial (e.g., a drawer panel that only opens on hover).
		 * The node will remain visible while on this step and return to its
		 * original visibility when the step is hidden.</p>
		 *
		 * @param nodeSupplier supplier that returns the node to show
		 * @return this builder for chaining
		 */
		public Builder temporarilyShow(Supplier<? extends Node> nodeSupplier) {
			// Each call adds another supplier; nothing is replaced.
			temporarilyShowNodes.add(() -> nodeSupplier.get());
			return this;
		}

		/**
		 * Ensures multiple nodes are visible during this step, restoring their
		 * original visibility states when the step is hidden.
		 *
		 * @param nodesSupplier supplier that returns the list of nodes to show
		 * @return this builder for chaining
		 */
		public Builder temporarilyShowAll(Supplier<? extends List<? extends Node>> nodesSupplier) {
			// Stored as given; it is called in executeOnShow each time the step is shown.
			temporarilyShowNodeLists.add(nodesSupplier);
			return this;
		}

		/**
		 * Convenience method for highlighting a workspace mode button and its
		 * corresponding content area together when using {@link Workspace#show(WorkspaceMode)}.
		 *
		 * <p>This method automatically:</p>
		 * <ul>
		 *   <li>Sets the target to the mode's content and the secondary target to its switcher</li>
		 *   <li>Calls {@code workspace.show(mode)} in onShow to display the content</li>
		 * </ul>
		 *
		 * <p><b>Important:</b> Do not add {@code onShow()} when using this method -
		 * it already sets the on-show action to switch the mode, and a later
		 * {@code onShow()} call replaces it.</p>
		 *
		 * @param workspace the workspace containing the mode
		 * @param mode the workspace mode to highlight
		 * @return this builder for chaining
		 * @see #area(Workspace, WorkspaceMode) for highlighting the whole mode area
		 */
		public Builder mode(Workspace workspace, WorkspaceMode mode) {
			// area sets both a target and onShow, then the target here replaces area's, so the
			// final primary target is the mode's content and the on-show action still switches the
			// mode.
			return area(workspace, mode)
					.target(() -> workspace.getContent(mode))
					.secondaryTarget(() -> workspace.getSwitcher(mode));
		}

		/**
		 * Highlights the area a mode occupies and shows that mode when the step is shown.
		 *
		 * @see Workspace#getArea(WorkspaceMode)
		 */
		public Builder area(Workspace workspace, WorkspaceMode mode) {
			// These calls overwrite any target or onShow set earlier on this builder.
			return target(() -> workspace.getArea(mode))
					.onShow(() -> workspace.show(mode));
		}

		/**
		 * Builds the WalkthroughStep instance.
		 */
		public WalkthroughStep build() {
			// The constructor copies the node lists, so this builder can keep being used without
			// changing the built step.
			return new WalkthroughStep(this);
		}
	}
}
