package com.galbenia.walkthrough;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.scene.Node;

/**
 * Represents a single step in a walkthrough/help tour.
 *
 * <p>Each step defines:
 * <ul>
 *   <li>A title and description explaining the concept</li>
 *   <li>The UI element to highlight (optional)</li>
 *   <li>The preferred tooltip position</li>
 *   <li>Actions to execute when the step is shown/hidden</li>
 * </ul>
 * </p>
 */
public class WalkthroughStep {

    /**
     * Preferred position for the tooltip relative to the highlighted node.
     */
    public enum TooltipPosition {
        /** Tooltip appears above the target node */
        TOP,
        /** Tooltip appears below the target node */
        BOTTOM,
        /** Tooltip appears to the left of the target node */
        LEFT,
        /** Tooltip appears to the right of the target node */
        RIGHT,
        /** Automatically position based on available space */
        AUTO
    }

    /**
     * The id comes straight from builder(id) and is never checked here; a null or repeated id is
     * kept as given.
     */
    private final String id;
    private final String title;
    private final String description;
    private final Supplier<Node> targetNodeSupplier;
    private final Supplier<Node> secondaryTargetSupplier;
    private final TooltipPosition preferredPosition;
    private final Runnable onShow;
    private final Runnable onHide;
    private final List<Supplier<Node>> temporarilyShowNodes;
    private final List<Supplier<? extends List<? extends Node>>> temporarilyShowNodeLists;

    /**
     * Tracks original visibility states of nodes we temporarily showed, so we can restore them.
     */
    private final Map<Node, Boolean> originalVisibilityStates = new HashMap<>();

    private WalkthroughStep(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.description = builder.description;
        this.targetNodeSupplier = builder.targetNodeSupplier;
        this.secondaryTargetSupplier = builder.secondaryTargetSupplier;
        this.preferredPosition = builder.preferredPosition;
        this.onShow = builder.onShow;
        this.onHide = builder.onHide;
        // The builder's lists are copied so that adding more suppliers to the same builder after
        // build() leaves this step unchanged.
        this.temporarilyShowNodes = new ArrayList<>(builder.temporarilyShowNodes);
        this.temporarilyShowNodeLists = new ArrayList<>(builder.temporarilyShowNodeLists);
    }

    /**
     * Returns the unique identifier for this step.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the step title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the step description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the current target node to highlight, or null if none.
     * This is evaluated dynamically to support tabs and other context-dependent elements.
     */
    public Node getTargetNode() {
        // The supplier is called on every request, so the result can differ between calls, for
        // example after a tab switch, and may be null even when hasTarget() is true.
        return targetNodeSupplier != null ? targetNodeSupplier.get() : null;
    }

    /**
     * Returns true if this step has a target node.
     */
    public boolean hasTarget() {
        // This reports only that a supplier was set, not that it currently yields a node.
        return targetNodeSupplier != null;
    }

    /**
     * Returns the current secondary target node to highlight (e.g., a tab header), or null if none.
     * This allows highlighting a tab button in addition to the tab content.
     */
    public Node getSecondaryTargetNode() {
        return secondaryTargetSupplier != null ? secondaryTargetSupplier.get() : null;
    }

    /**
     * Returns true if this step has a secondary target node.
     */
    public boolean hasSecondaryTarget() {
        return secondaryTargetSupplier != null;
    }

    /**
     * Returns the preferred tooltip position.
     */
    public TooltipPosition getPreferredPosition() {
        return preferredPosition;
    }

    /**
     * Executes the on-show action if defined.
     * Also temporarily shows any hidden nodes that need to be visible during this step.
     */
    public void executeOnShow() {
        // Temporarily show hidden nodes (remembering original visibility state)
        for (Supplier<Node> nodeSupplier : temporarilyShowNodes) {
            // The node is resolved at show time, not build time, so nodes created after the step
            // was built are still found. A null result is skipped.
            Node node = nodeSupplier.get();
            if (node != null) {
                // If the same node is supplied twice, only the first recorded state is kept, so
                // hiding restores the real original state rather than the already-forced true.
                originalVisibilityStates.putIfAbsent(node, node.isVisible());
                node.setVisible(true);
            }
        }
        // Each list is fetched once per show. A null list or null elements are skipped rather than
        // failing the whole step.
        for (Supplier<? extends List<? extends Node>> listSupplier : temporarilyShowNodeLists) {
            List<? extends Node> nodes = listSupplier.get();
            if (nodes != null) {
                for (Node node : nodes) {
                    if (node != null) {
                        originalVisibilityStates.putIfAbsent(node, node.isVisible());
                        node.setVisible(true);
                    }
                }
            }
        }

        // The onShow action runs after the nodes are made visible, so it can rely on them being
        // shown, for example to lay them out or select a tab.
        if (onShow != null) {
            onShow.run();
        }
    }

    /**
     * Executes the on-hide action if defined.
     * Also restores any temporarily shown nodes to their original visibility state.
     */
    public void executeOnHide() {
        // The onHide action runs while the temporarily shown nodes are still visible; restoration
        // happens afterwards.
        if (onHide != null) {
            onHide.run();
        }

        // Restore original visibility states
        for (Map.Entry<Node, Boolean> entry : originalVisibilityStates.entrySet()) {
            // Restoration uses the recorded nodes, not fresh supplier calls, so nodes the
            // suppliers no longer return are still reset.
            entry.getKey().setVisible(entry.getValue());
        }
        // Clearing the map makes a repeated executeOnHide a no-op for visibility and lets the next
        // executeOnShow record fresh states.
        originalVisibilityStates.clear();
    }

    /**
     * Creates a new builder for a walkthrough step.
     *
     * @param id Unique identifier for the step
     * @return A new builder instance
     */
    public static Builder builder(String id) {
        return new Builder(id);
    }

    /**
     * Builder for creating walkthrough steps.
     */
    public static class Builder {
        private final String id;
        /**
         * Title and description default to empty strings rather than null, so a step built without
         * them still yields non-null text.
         */
        private String title = "";
        private String description = "";
        private Supplier<Node> targetNodeSupplier;
        private Supplier<Node> secondaryTargetSupplier;
        /**
         * AUTO is the default when position() is never called.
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
         * Sets the step title.
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets the step description.
         */
        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Sets the target node to highlight using a supplier.
         * The supplier is called each time the node is needed, allowing
         * dynamic resolution of the target (e.g., for tab content).
         */
        public Builder target(Supplier<? extends Node> targetNodeSupplier) {
            // This wraps the Supplier<? extends Node> as a Supplier<Node>. The argument is not
            // null-checked here; a null supplier fails only when the target is requested.
            this.targetNodeSupplier = () -> targetNodeSupplier.get();
            return this;
        }

        /**
         * Sets a static target node to highlight.
         */
        public Builder target(Node targetNode) {
            // This fixes a node at build time. A null node still counts as having a target,
            // because hasTarget() checks only the supplier.
            this.targetNodeSupplier = () -> targetNode;
            return this;
        }

        /**
         * Sets a secondary target node to highlight using a supplier.
         * This is useful for highlighting a tab header in addition to the tab content.
         */
        public Builder secondaryTarget(Supplier<? extends Node> secondaryTargetSupplier) {
            // The wrapper is used for the same widening as target(); resolution is deferred until
            // the secondary target is requested.
            this.secondaryTargetSupplier = () -> secondaryTargetSupplier.get();
            return this;
        }

        /**
         * Sets the preferred tooltip position.
         */
        public Builder position(TooltipPosition position) {
            this.preferredPosition = position;
            return this;
        }

        /**
         * Sets an action to execute when the step is shown.
         */
        public Builder onShow(Runnable onShow) {
            this.onShow = onShow;
            return this;
        }

        /**
         * Sets an action to execute when the step is hidden.
         */
        public Builder onHide(Runnable onHide) {
            this.onHide = onHide;
            return this;
        }

        /**
         * Specifies a node that should be temporarily shown during this step.
         * The node's original visibility state will be restored when the step is hidden.
         *
         * @param nodeSupplier Supplier for the node to temporarily show
         * @return This builder
         */
        public Builder temporarilyShow(Supplier<? extends Node> nodeSupplier) {
            // Each call appends another supplier, and repeated calls accumulate rather than
            // replace.
            this.temporarilyShowNodes.add(() -> nodeSupplier.get());
            return this;
        }

        /**
         * Specifies a list of nodes that should be temporarily shown during this step.
         * The nodes' original visibility states will be restored when the step is hidden.
         *
         * @param nodesSupplier Supplier for the list of nodes to temporarily show
         * @return This builder
         */
        public Builder temporarilyShowAll(Supplier<? extends List<? extends Node>> nodesSupplier) {
            // The list supplier is stored as given, and the list it returns is read afresh each
            // time the step is shown.
            this.temporarilyShowNodeLists.add(nodesSupplier);
            return this;
        }

        /**
         * Builds the step.
         */
        public WalkthroughStep build() {
            return new WalkthroughStep(this);
        }
    }
}
