package com.galbenia.walkthrough;

import com.galbenia.walkthrough.WalkthroughStep.TooltipPosition;

import javafx.animation.FadeTransition;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

/**
 * Overlay component that handles the spotlight effect and tooltip rendering for tours.
 *
 * <p>It uses {@link Shape#subtract(Shape, Shape)} to create the spotlight effect by
 * subtracting the target bounds from the overlay, so the pointed-to components remain
 * fully visible.</p>
 */
public class WalkthroughOverlay extends StackPane {

    /** Opacity of the darkened overlay. */
    private static final double OVERLAY_OPACITY = 0.85;

    /** Padding around the spotlight area. */
    private static final double SPOTLIGHT_PADDING = 10;

    /** Spacing between the tooltip and the spotlight. */
    private static final double TOOLTIP_OFFSET = 16;

    /** Animation duration in milliseconds. */
    private static final double ANIMATION_DURATION_MS = 200;

    /** The overlay background (fallback when no target). */
    private final Region overlayBackground;

    /** The tooltip container. */
    private final VBox tooltipContainer;

    /** The tooltip title. */
    private final Label titleLabel;

    /** The tooltip description. */
    private final Label descriptionLabel;

    /** The step indicator label. */
    private final Label stepIndicatorLabel;

    /** Navigation buttons container. */
    private final HBox navigationBox;

    /** The back button. */
    private final Button backButton;

    /** The next button. */
    private final Button nextButton;

    /** The skip button. */
    private final Button skipButton;

    /** The progress indicator container. */
    private final HBox stepDotsContainer;

    /** Currently highlighted target node. */
    private Node currentTarget;

    /** Currently highlighted secondary target node (optional). */
    private Node currentSecondaryTarget;

    /** Current tour reference. */
    private WalkthroughTour currentTour;

    /** Current step index. */
    private int currentStepIndex;

    /** Number of showStep calls, used to tell whether a hide is still current. */
    private int showCount;

    /** Preferred tooltip position from the current step. */
    private WalkthroughStep.TooltipPosition currentPreferredPosition;

    /** Callback for next button. */
    private Runnable onNext;

    /** Callback for back button. */
    private Runnable onBack;

    /** Callback for skip button. */
    private Runnable onSkip;

    /** The current overlay shape (with spotlight cut out). */
    private Shape currentOverlayShape;

    /**
     * Creates a new walkthrough overlay.
     */
    public WalkthroughOverlay() {
        // Overlay background - semi-transparent dark area
        overlayBackground = new Region();
        overlayBackground.setStyle("-fx-background-color: rgba(0, 0, 0, 0.85);");
        // Starts transparent; animateIn fades it to full opacity when no spotlight shape is used.
        overlayBackground.setOpacity(0);

        // Tooltip container
        tooltipContainer = new VBox(12);
        tooltipContainer.setMaxWidth(350);
        tooltipContainer.setMaxHeight(Region.USE_PREF_SIZE);
        tooltipContainer.setPadding(new Insets(20));
        tooltipContainer.setStyle(
            "-fx-background-color: white;" +
            "-fx-background-radius: 8;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);");

        // Title
        titleLabel = new Label();
        titleLabel.setStyle(
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-text-fill: #333;");
        titleLabel.setWrapText(true);

        // Description
        descriptionLabel = new Label();
        descriptionLabel.setStyle(
            "-fx-font-size: 14px;" +
            "-fx-text-fill: #666;");
        descriptionLabel.setWrapText(true);

        // Step indicator label
        stepIndicatorLabel = new Label();
        stepIndicatorLabel.setStyle(
            "-fx-font-size: 12px;" +
            "-fx-text-fill: #999;");

        // Step dots container
        stepDotsContainer = new HBox(6);
        stepDotsContainer.setAlignment(Pos.CENTER_LEFT);

        // Navigation buttons
        backButton = new Button("Back");
        backButton.setOnAction(e -> {
            if (onBack != null) onBack.run();
        });
        backButton.setStyle(
            "-fx-background-color: #f0f0f0;" +
            "-fx-text-fill: #333;" +
            "-fx-padding: 8 16;" +
            "-fx-background-radius: 4;");

        nextButton = new Button("Next");
        nextButton.setOnAction(e -> {
            if (onNext != null) onNext.run();
        });
        nextButton.setStyle(
            "-fx-background-color: #4a90d9;" +
            "-fx-text-fill: white;" +
            "-fx-padding: 8 16;" +
            "-fx-background-radius: 4;");

        skipButton = new Button("Skip Tour");
        skipButton.setOnAction(e -> {
            if (onSkip != null) onSkip.run();
        });
        skipButton.setStyle(
            "-fx-background-color: transparent;" +
            "-fx-text-fill: #999;" +
            "-fx-padding: 8 16;");

        // Navigation box
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        navigationBox = new HBox(10);
        navigationBox.setAlignment(Pos.CENTER_RIGHT);
        navigationBox.getChildren().addAll(skipButton, spacer, backButton, nextButton);

        // Assemble tooltip
        tooltipContainer.getChildren().addAll(
            titleLabel,
            descriptionLabel,
            stepIndicatorLabel,
            stepDotsContainer,
            navigationBox);

        // Initially hidden
        tooltipContainer.setVisible(false);
        // Unmanaged while hidden, so the hidden tooltip takes no room in the StackPane layout.
        tooltipContainer.setManaged(false);

        // The whole pane area receives mouse events
        setPickOnBounds(true);

        // Add children
        getChildren().addAll(overlayBackground, tooltipContainer);

        // Clicks on the background have no effect
        setOnMouseClicked(e -> {
            // This handler does nothing, so a click on the dimmed area never advances or closes
            // the tour.
            if (e.getTarget() != this && e.getTarget() == overlayBackground) {
                // Click on background - do nothing (user must click Next or Skip)
            }
        });

        // Update layout when size changes
        widthProperty().addListener((obs, old, val) -> updateLayout());
        heightProperty().addListener((obs, old, val) -> updateLayout());
    }

    /**
     * Shows the overlay for the given step.
     *
     * @param step the walkthrough step to display
     * @param tour the current tour
     * @param stepIndex the index of the current step
     */
    public void showStep(WalkthroughStep step, WalkthroughTour tour, int stepIndex) {
        showCount++;
        this.currentTour = tour;
        this.currentStepIndex = stepIndex;
        this.currentTarget = step.getTargetNode();
        this.currentSecondaryTarget = step.getSecondaryTargetNode();
        this.currentPreferredPosition = step.getPreferredPosition();

        // Update content
        titleLabel.setText(step.getTitle());
        descriptionLabel.setText(step.getDescription());
        // The index is 0-based, so the label shows index 0 as "Step 1".
        stepIndicatorLabel.setText(String.format("Step %d of %d",
            stepIndex + 1, tour.getStepCount()));

        // Update step dots
        updateStepDots(tour.getStepCount(), stepIndex);

        // Update buttons
        backButton.setDisable(stepIndex == 0);
        // The last step relabels the button to "Done"; what happens on click is up to the onNext
        // callback.
        boolean isLastStep = stepIndex == tour.getStepCount() - 1;
        nextButton.setText(isLastStep ? "Done" : "Next");

        // Show the overlay
        tooltipContainer.setVisible(true);
        tooltipContainer.setManaged(true);

        // Update layout to position spotlight and tooltip
        updateLayout();

        // Animate in
        animateIn();
    }

    /**
     * Hides the overlay.
     */
    public void hide() {
        int hideCount = showCount;
        animateOut(() -> {
            if (hideCount != showCount) return;
            tooltipContainer.setVisible(false);
            tooltipContainer.setManaged(false);
            currentTarget = null;
        });
    }

    /**
     * Updates the layout based on current target and window size.
     *
     * <p>The overlay covers this component (the StackPane). The spotlight effect
     * uses {@link Shape#subtract} to create a "hole" in the overlay where the
     * target component is located.</p>
     */
    private void updateLayout() {
        double width = getWidth();
        double height = getHeight();

        // Before the first layout pass the size is 0, and a shape built then would be empty. The
        // size listeners call this again once the pane has a size.
        if (width <= 0 || height <= 0) {
            // Not yet laid out - skip update
            return;
        }

        // Remove old overlay shape if present
        if (currentOverlayShape != null) {
            // The old shape is removed on every call; otherwise each resize or step would stack
            // another dark layer.
            getChildren().remove(currentOverlayShape);
            currentOverlayShape = null;
        }

        // Hide the fallback overlay background
        overlayBackground.setVisible(false);

        // A node without a scene has no usable scene coordinates, so the overlay falls back to a
        // full dark background with a centred tooltip.
        if (currentTarget == null || currentTarget.getScene() == null) {
            // No target - just show dark overlay with centered tooltip
            overlayBackground.setVisible(true);
            overlayBackground.setStyle("-fx-background-color: rgba(0, 0, 0, 0.85);");
            centerTooltip();
            return;
        }

        try {
            // Get target bounds in the scene's coordinate system
            Bounds targetScene = currentTarget.localToScene(currentTarget.getBoundsInLocal());

            // Offset of this overlay within the scene, used to convert to local coordinates
            Bounds overlayScene = this.localToScene(this.getBoundsInLocal());
            // Target bounds are in scene space and are moved into this pane's space. For example,
            // a target at scene x=300 in an overlay starting at scene x=100 is cut out from local
            // x=190 after the 10 px padding.
            double offsetX = overlayScene.getMinX();
            double offsetY = overlayScene.getMinY();

            // Create full overlay rectangle (whole component area)
            Rectangle fullRect = new Rectangle(0, 0, width, height);

            // Create spotlight cutout rectangle (subtract this from full rect)
            Rectangle spotlightRect = new Rectangle(
                targetScene.getMinX() - offsetX - SPOTLIGHT_PADDING,
                targetScene.getMinY() - offsetY - SPOTLIGHT_PADDING,
                targetScene.getWidth() + 2 * SPOTLIGHT_PADDING,
                targetScene.getHeight() + 2 * SPOTLIGHT_PADDING
            );
            spotlightRect.setArcWidth(12);
            spotlightRect.setArcHeight(12);

            // Subtract spotlight from overlay = overlay with a "hole" where target is
            Shape overlayShape = Shape.subtract(fullRect, spotlightRect);

            // If there's a secondary target, subtract it from the same shape as well
            if (currentSecondaryTarget != null && currentSecondaryTarget.getScene() != null) {
                try {
                    Bounds secondaryScene = currentSecondaryTarget.localToScene(
                            currentSecondaryTarget.getBoundsInLocal());
                    Rectangle secondaryRect = new Rectangle(
                        secondaryScene.getMinX() - offsetX - SPOTLIGHT_PADDING,
                        secondaryScene.getMinY() - offsetY - SPOTLIGHT_PADDING,
                        secondaryScene.getWidth() + 2 * SPOTLIGHT_PADDING,
                        secondaryScene.getHeight() + 2 * SPOTLIGHT_PADDING
                    );
                    secondaryRect.setArcWidth(12);
                    secondaryRect.setArcHeight(12);
                    // A failure on the secondary target only drops that hole; the primary
                    // spotlight is still drawn.
                    overlayShape = Shape.subtract(overlayShape, secondaryRect);
                } catch (Exception ex) {
                    // Secondary target invalid, continue without it
                }
            }

            currentOverlayShape = overlayShape;

            // Style the overlay shape
            currentOverlayShape.setFill(Color.rgb(0, 0, 0, OVERLAY_OPACITY));

            // The overlay shape receives mouse events outside the spotlight area
            currentOverlayShape.setMouseTransparent(false);

            // Add as first child (behind tooltip)
            getChildren().add(0, currentOverlayShape);

            // Position tooltip near the target
            positionTooltip(targetScene, offsetX, offsetY);

        } catch (Exception e) {
            // Fallback: simple overlay with centered tooltip
            overlayBackground.setVisible(true);
            overlayBackground.setStyle("-fx-background-color: rgba(0, 0, 0, 0.85);");
            centerTooltip();
        }
    }

    /**
     * Positions the tooltip near the target based on preferred position and available space.
     *
     * @param targetBounds the target bounds in scene coordinates
     * @param offsetX the x offset to convert from scene to local coordinates
     * @param offsetY the y offset to convert from scene to local coordinates
     */
    private void positionTooltip(Bounds targetBounds, double offsetX, double offsetY) {
        // Get tooltip dimensions
        double tooltipWidth = tooltipContainer.prefWidth(-1);
        double tooltipHeight = tooltipContainer.prefHeight(-1);

        double sceneWidth = getWidth();
        double sceneHeight = getHeight();

        // Convert target bounds to local coordinates
        double localTargetMinX = targetBounds.getMinX() - offsetX;
        double localTargetMinY = targetBounds.getMinY() - offsetY;
        double localTargetMaxX = targetBounds.getMaxX() - offsetX;
        double localTargetMaxY = targetBounds.getMaxY() - offsetY;

        // Determine position (use preferred if available, otherwise auto-detect)
        TooltipPosition position;
        if (currentPreferredPosition != null && currentPreferredPosition != TooltipPosition.AUTO) {
            position = currentPreferredPosition;
        } else {
            // Auto-detect is passed the target bounds in local coordinates, matching the overlay size.
            position = determineBestPosition(new BoundingBox(localTargetMinX, localTargetMinY,
                targetBounds.getWidth(), targetBounds.getHeight()),
                tooltipWidth, tooltipHeight, sceneWidth, sceneHeight);
        }

        // Targets in the lower 30% of the overlay get side tooltips placed above them
        boolean isBottomTarget = localTargetMaxY > sceneHeight * 0.7;

        // Calculate tooltip position (in local coordinates)
        double x, y;

        switch (position) {
            case TOP:
                // TOP and BOTTOM centre the tooltip horizontally on the target: with a 100 wide
                // target and a 350 wide tooltip, x = minX - 125.
                x = localTargetMinX + (targetBounds.getWidth() - tooltipWidth) / 2;
                y = localTargetMinY - tooltipHeight - TOOLTIP_OFFSET;
                break;
            case BOTTOM:
                x = localTargetMinX + (targetBounds.getWidth() - tooltipWidth) / 2;
                y = localTargetMaxY + TOOLTIP_OFFSET;
                break;
            case LEFT:
                x = localTargetMinX - tooltipWidth - TOOLTIP_OFFSET;
                if (isBottomTarget) {
                    y = localTargetMinY - tooltipHeight - TOOLTIP_OFFSET;
                } else {
                    y = localTargetMinY + (targetBounds.getHeight() - tooltipHeight) / 2;
                }
                break;
            case RIGHT:
            default:
                x = localTargetMaxX + TOOLTIP_OFFSET;
                if (isBottomTarget) {
                    y = localTargetMinY - tooltipHeight - TOOLTIP_OFFSET;
                } else {
                    y = localTargetMinY + (targetBounds.getHeight() - tooltipHeight) / 2;
                }
                break;
        }

        // Keep tooltip within bounds (local coordinates relative to this overlay)
        x = Math.max(20, Math.min(x, sceneWidth - tooltipWidth - 20));

        // Vertical position is clamped to keep the tooltip within the overlay height
        y = Math.max(20, Math.min(y, sceneHeight - tooltipHeight - 20));

        // Position using layout coordinates
        StackPane.setAlignment(tooltipContainer, Pos.TOP_LEFT);
        // A top and left margin with TOP_LEFT alignment act as absolute x/y placement inside the
        // StackPane.
        StackPane.setMargin(tooltipContainer, new Insets(y, 0, 0, x));
    }

    /**
     * Centers the tooltip (used when there's no target).
     */
    private void centerTooltip() {
        StackPane.setAlignment(tooltipContainer, Pos.CENTER);
        // Clears the margin left by positionTooltip; otherwise CENTER would be shifted by it.
        StackPane.setMargin(tooltipContainer, Insets.EMPTY);
    }

    /**
     * Determines the best tooltip position based on available space.
     *
     * @param target the target bounds in scene coordinates
     * @param tooltipWidth the tooltip width
     * @param tooltipHeight the tooltip height
     * @param sceneWidth the scene width
     * @param sceneHeight the scene height
     * @return the best position
     */
    private TooltipPosition determineBestPosition(Bounds target, double tooltipWidth, double tooltipHeight,
                                                   double sceneWidth, double sceneHeight) {
        double spaceTop = target.getMinY();
        double spaceBottom = sceneHeight - target.getMaxY();
        double spaceLeft = target.getMinX();
        double spaceRight = sceneWidth - target.getMaxX();

        // Prefer bottom, then top, then right, then left
        if (spaceBottom >= tooltipHeight + TOOLTIP_OFFSET + 20) {
            return TooltipPosition.BOTTOM;
        } else if (spaceTop >= tooltipHeight + TOOLTIP_OFFSET + 20) {
            return TooltipPosition.TOP;
        } else if (spaceRight >= tooltipWidth + TOOLTIP_OFFSET + 20) {
            return TooltipPosition.RIGHT;
        } else if (spaceLeft >= tooltipWidth + TOOLTIP_OFFSET + 20) {
            return TooltipPosition.LEFT;
        }

        // When no side has room, it falls back to BOTTOM; the clamping in positionTooltip then
        // keeps the tooltip on screen.
        return TooltipPosition.BOTTOM; // fallback
    }

    /**
     * Updates the step progress dots.
     */
    private void updateStepDots(int totalSteps, int currentStep) {
        // Dots are rebuilt from scratch on each step, one per step; a tour with zero steps shows
        // none.
        stepDotsContainer.getChildren().clear();

        for (int i = 0; i < totalSteps; i++) {
            Region dot = new Region();
            dot.setMinSize(8, 8);
            dot.setMaxSize(8, 8);

            if (i == currentStep) {
                dot.setStyle("-fx-background-color: #4a90d9;" +
                            "-fx-background-radius: 4;");
            } else if (i < currentStep) {
                dot.setStyle("-fx-background-color: #4a90d9;" +
                            "-fx-background-radius: 4;" +
                            "-fx-opacity: 0.5;");
            } else {
                dot.setStyle("-fx-background-color: #ccc;" +
                            "-fx-background-radius: 4;");
            }

            stepDotsContainer.getChildren().add(dot);
        }
    }

    /**
     * Animates the overlay appearing.
     */
    private void animateIn() {
        // Animate overlay shape opacity
        if (currentOverlayShape != null) {
            // Opacity is set to 0 before the fade so the new shape does not flash at full darkness
            // for a frame.
            currentOverlayShape.setOpacity(0);
            FadeTransition fade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), currentOverlayShape);
            fade.setFromValue(0);
            fade.setToValue(1);
            fade.play();
        } else {
            FadeTransition fade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), overlayBackground);
            fade.setFromValue(0);
            fade.setToValue(1);
            fade.play();
        }

        tooltipContainer.setOpacity(0);
        FadeTransition tooltipFade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), tooltipContainer);
        tooltipFade.setFromValue(0);
        tooltipFade.setToValue(1);
        tooltipFade.play();
    }

    /**
     * Animates the overlay disappearing.
     */
    private void animateOut(Runnable onComplete) {
        // Animate overlay shape opacity
        if (currentOverlayShape != null) {
            // Only the fade of the tooltip triggers onComplete; the overlay fade runs for the same
            // 200 ms beside it.
            FadeTransition fade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), currentOverlayShape);
            fade.setFromValue(1);
            fade.setToValue(0);
            fade.play();
        } else {
            FadeTransition fade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), overlayBackground);
            fade.setFromValue(1);
            fade.setToValue(0);
            fade.play();
        }

        FadeTransition tooltipFade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), tooltipContainer);
        tooltipFade.setFromValue(1);
        tooltipFade.setToValue(0);
        tooltipFade.setOnFinished(e -> {
            // The hide state is cleared only after the fade ends; hide skips it if a showStep
            // was called during the fade.
            if (onComplete != null) onComplete.run();
        });
        tooltipFade.play();
    }

    // ========== Setters for navigation callbacks ==========

    public void setOnNext(Runnable callback) {
        this.onNext = callback;
    }

    public void setOnBack(Runnable callback) {
        this.onBack = callback;
    }

    public void setOnSkip(Runnable callback) {
        this.onSkip = callback;
    }
}
