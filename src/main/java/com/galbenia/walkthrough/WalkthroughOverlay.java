/*
 * Dims the whole pane except padded, rounded holes over one or two target nodes, and places a step
 * card beside the primary target or in the center. The card holds a title, a description, progress
 * dots and Skip/Back/Next buttons. A caller wires navigation through setOnNext, setOnBack and
 * setOnSkip, then calls showStep for each step. showStep stores the step's targets and preferred
 * side, fills the card, runs updateLayout and fades in; hide fades out and then clears the target.
 * updateLayout rebuilds the cutout shape from scratch on every call and on every size change,
 * converting target scene bounds into local space by subtracting this pane's own scene origin.
 */
package com.galbenia.walkthrough;

import java.util.List;

import javafx.animation.FadeTransition;
import javafx.css.PseudoClass;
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
 * Transparent overlay that highlights target UI elements with a spotlight cutout
 * and displays tooltip cards with step information and navigation controls.
 *
 * <p>This component handles:</p>
 * <ul>
 *   <li>Creating a semi-transparent backdrop</li>
 *   <li>Cutting out a "hole" to reveal the target element</li>
 *   <li>Positioning tooltip cards near targets</li>
 *   <li>Animating transitions between steps</li>
 * </ul>
 *
 * @see GuidedWalkthrough
 */
public class WalkthroughOverlay extends StackPane {

	/**
	 * Alpha of the dimming, used both in the background's CSS color and in the cutout shape's
	 * fill, so the full-dim fallback and the spotlight look alike.
	 */
	private static final double OVERLAY_OPACITY = 0.85;
	/**
	 * Added on every side of a target's bounds, so a hole is 20 wider and taller than its target;
	 * a 100x30 node at local (50,40) gets a hole at (40,30) sized 120x50.
	 */
	private static final double SPOTLIGHT_PADDING = 10;
	/**
	 * Gap between the target's edge, not the hole's, and the nearest edge of the card.
	 */
	private static final double TOOLTIP_OFFSET = 16;
	/**
	 * Extra room a side must have beyond the card's extent to count as fitting; with a 200-tall
	 * card, BOTTOM needs at least 236 below the target.
	 */
	private static final double CARD_MARGIN = 36;
	private static final double ANIMATION_DURATION_MS = 200;
	/**
	 * Toggled on each progress dot so the stylesheet can style current and completed steps.
	 */
	private static final PseudoClass CURRENT = PseudoClass.getPseudoClass("current");
	private static final PseudoClass DONE = PseudoClass.getPseudoClass("done");

	private final Region overlayBackground;
	private final VBox tooltipContainer;
	private final Label titleLabel;
	private final Label descriptionLabel;
	private final Label stepIndicatorLabel;
	private final Button backButton;
	private final Button nextButton;
	private final Button skipButton;
	private final HBox stepDotsContainer;
	private final HBox navigationBox;

	/**
	 * Written by showStep and read by updateLayout, which also runs on every resize; a null target
	 * means no cutout and a centered card.
	 */
	private Node currentTarget;
	private Node currentSecondaryTarget;
	private WalkthroughTour currentTour;
	private int currentStepIndex;
	private WalkthroughStep.TooltipPosition currentPreferredPosition;
	/** Number of showStep calls, used to tell whether a hide is still current. */
	private int showCount;

	private Runnable onNext;
	private Runnable onBack;
	private Runnable onSkip;

	// The currently visible full-coverage overlay shape
	private Shape currentOverlayShape;

	public WalkthroughOverlay() {
		// Picking by bounds makes the pane itself a mouse target over its whole rectangle,
		// including areas where no child is painted.
		setPickOnBounds(true);

		// Create background - used as fallback when no target, hidden when spotlight active
		overlayBackground = new Region();
		overlayBackground.setStyle("-fx-background-color: rgba(0, 0, 0, " + OVERLAY_OPACITY + ");");
		// Starts fully transparent so the first fade in animateIn rises from invisible.
		overlayBackground.setOpacity(0);

		// Create tooltip container
		tooltipContainer = new VBox(12);
		// Use smaller width and let height be determined by content for more compact look
		tooltipContainer.setMaxWidth(350);
		// This value is Region.USE_PREF_SIZE, so the StackPane never stretches the card taller
		// than its content.
		tooltipContainer.setMaxHeight(Double.NEGATIVE_INFINITY); // Let content determine height
		tooltipContainer.setPadding(new Insets(20));
		tooltipContainer.getStyleClass().add("walkthrough-card");

		// Title and description
		titleLabel = new Label();
		titleLabel.getStyleClass().add("walkthrough-title");
		titleLabel.setWrapText(true);

		descriptionLabel = new Label();
		descriptionLabel.getStyleClass().add("walkthrough-description");
		descriptionLabel.setWrapText(true);

		// Step counter text
		stepIndicatorLabel = new Label();
		stepIndicatorLabel.getStyleClass().add("walkthrough-step");

		// Step indicator dots
		stepDotsContainer = new HBox(6);
		stepDotsContainer.setAlignment(Pos.CENTER_LEFT);

		// Navigation buttons
		backButton = new Button("Back");
		// The callback is looked up at click time, so it may be set or replaced after
		// construction; while it is null the button does nothing.
		backButton.setOnAction(e -> { if (onBack != null) onBack.run(); });
		backButton.getStyleClass().add("walkthrough-button");

		nextButton = new Button("Next");
		nextButton.setOnAction(e -> { if (onNext != null) onNext.run(); });
		nextButton.getStyleClass().addAll("button-primary", "walkthrough-button");

		skipButton = new Button("Skip Tour");
		skipButton.setOnAction(e -> { if (onSkip != null) onSkip.run(); });
		skipButton.getStyleClass().addAll("walkthrough-button", "walkthrough-skip");

		// Spacer keeps Skip on the left and pushes Back / Next together to the right
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		navigationBox = new HBox(10);
		navigationBox.setAlignment(Pos.CENTER_RIGHT);
		// Order matters: the growing spacer between Skip and Back is what pushes Back and Next to
		// the right edge.
		navigationBox.getChildren().addAll(skipButton, spacer, backButton, nextButton);

		// Add elements directly to tooltipContainer
		tooltipContainer.getChildren().addAll(
			titleLabel,
			descriptionLabel,
			stepIndicatorLabel,
			stepDotsContainer,
			navigationBox
		);

		// Hidden and unmanaged until the first showStep, so the card neither draws nor takes part
		// in layout.
		tooltipContainer.setVisible(false);
		tooltipContainer.setManaged(false);

		// Layer ordering: 1st child = background, 2nd = tooltip
		// The spotlight shape is added/removed dynamically via updateLayout()
		getChildren().addAll(overlayBackground, tooltipContainer);

		// Mouse clicks on the overlay are not acted on
		setOnMouseClicked(e -> {
			if (e.getTarget() != this && e.getTarget() == overlayBackground) {
			}
		});

		// Update when size changes
		widthProperty().addListener((obs, old, val) -> updateLayout());
		// Rerunning layout on resize keeps the hole over the target as the window changes; a
		// showStep made before the pane has a size is laid out by these listeners once it gets
		// one.
		heightProperty().addListener((obs, old, val) -> updateLayout());
	}

	/**
	 * Shows a tutorial step, highlighting the target and displaying tooltip.
	 */
	public void showStep(WalkthroughStep step, WalkthroughTour tour, int stepIndex) {
		showCount++;
		// Fields are stored before updateLayout because it reads them rather than taking the step
		// as a parameter.
		currentTour = tour;
		currentStepIndex = stepIndex;
		// The step's suppliers are called once here; later resizes re-measure this same node
		// instead of asking the step again.
		currentTarget = step.getTargetNode();
		currentSecondaryTarget = step.getSecondaryTargetNode();
		currentPreferredPosition = step.getPreferredPosition();

		// Update content
		titleLabel.setText(step.getTitle());
		descriptionLabel.setText(step.getDescription());
		// stepIndex is zero-based; index 0 of a 5-step tour reads "Step 1 of 5".
		stepIndicatorLabel.setText(String.format("Step %d of %d", stepIndex + 1, tour.getStepCount()));

		// Update step indicator dots
		updateStepDots(tour.getStepCount(), stepIndex);

		// Update button states
		backButton.setDisable(stepIndex == 0);
		// On the last step Next is only relabeled; it still runs onNext, and the caller decides
		// what finishing means.
		boolean isLastStep = stepIndex == tour.getStepCount() - 1;
		nextButton.setText(isLastStep ? "Done" : "Next");

		// Show overlay elements
		tooltipContainer.setVisible(true);
		tooltipContainer.setManaged(true);

		// Update layout and animate
		updateLayout();
		// Runs after updateLayout so the fade acts on the shape updateLayout just created, not on
		// a removed one.
		animateIn();
	}

	/**
	 * Hides the overlay with animation.
	 */
	public void hide() {
		// The card is hidden only after its fade ends, unless a showStep came during the fade;
		// clearing currentTarget makes any later resize fall back to the full dim with a centered card.
		int hideCount = showCount;
		animateOut(() -> {
			if (hideCount != showCount) return;
			tooltipContainer.setVisible(false);
			tooltipContainer.setManaged(false);
			currentTarget = null;
		});
	}

	/**
	 * Updates the overlay layout to position the spotlight and tooltip.
	 * Creates a full-coverage shape that blocks all interaction except through the spotlight.
	 */
	private void updateLayout() {
		double width = getWidth();
		double height = getHeight();

		// Before the pane has a size nothing is rebuilt, and any previous shape stays in place.
		if (width <= 0 || height <= 0) return;

		// Remove previous shape if present
		if (currentOverlayShape != null) {
			// Removing the old shape first keeps repeated calls from stacking cutouts on top of
			// each other.
			getChildren().remove(currentOverlayShape);
			currentOverlayShape = null;
		}

		// Use rectangle fallback when no spotlight is active (whole screen dimmed)
		// When spotlight is active, use Shape.subtract to create the cutout
		// The dim areas have setMouseTransparent(false) to block clicks
		// The hole area is naturally transparent (not drawn)
		Shape overlayShape;
		// Hidden on the spotlight path; both fallback branches below turn it back on.
		overlayBackground.setVisible(false); // Will use shape instead

		// A node outside any scene cannot be converted to scene coordinates, so it is treated like
		// no target.
		if (currentTarget != null && currentTarget.getScene() != null) {
			try {
				// Get target bounds in scene coordinates
				Bounds targetBounds = currentTarget.localToScene(currentTarget.getBoundsInLocal());
				// The pane's own scene origin is the offset subtracted from every target's scene
				// bounds to get local coordinates.
				Bounds overlayBoundsInScene = localToScene(getBoundsInLocal());

				// Convert target bounds to local coordinates
				double offsetX = overlayBoundsInScene.getMinX();
				double offsetY = overlayBoundsInScene.getMinY();

				// Create a large rectangle covering the entire overlay area (in local coords)
				Rectangle fullRect = new Rectangle(0, 0, width, height);

				// Create spotlight rectangle with padding (in local coords)
				Rectangle spotlightRect = new Rectangle(
					targetBounds.getMinX() - offsetX - SPOTLIGHT_PADDING,
					targetBounds.getMinY() - offsetY - SPOTLIGHT_PADDING,
					targetBounds.getWidth() + 2 * SPOTLIGHT_PADDING,
					targetBounds.getHeight() + 2 * SPOTLIGHT_PADDING
				);
				spotlightRect.setArcWidth(12);
				spotlightRect.setArcHeight(12);

				// Use Shape.subtract to cut out the spotlight area
				overlayShape = Shape.subtract(fullRect, spotlightRect);

				// Also cut out the secondary target if present using nested subtract
				if (currentSecondaryTarget != null && currentSecondaryTarget.getScene() != null) {
					// Failure here only drops the second hole; the primary cutout is kept.
					try {
						Bounds secondaryBounds = currentSecondaryTarget.localToScene(
								currentSecondaryTarget.getBoundsInLocal());
						Rectangle secondaryRect = new Rectangle(
							secondaryBounds.getMinX() - offsetX - SPOTLIGHT_PADDING,
							secondaryBounds.getMinY() - offsetY - SPOTLIGHT_PADDING,
							secondaryBounds.getWidth() + 2 * SPOTLIGHT_PADDING,
							secondaryBounds.getHeight() + 2 * SPOTLIGHT_PADDING
						);
						secondaryRect.setArcWidth(12);
						secondaryRect.setArcHeight(12);
						// Use Shape.subtract again to cut out the secondary target too
						overlayShape = Shape.subtract(overlayShape, secondaryRect);
					} catch (Exception ignored) {
						// Secondary target bounds not available
					}
				}

				currentOverlayShape = overlayShape;
				currentOverlayShape.setFill(Color.rgb(0, 0, 0, OVERLAY_OPACITY));
				// The dimmed area consumes mouse events instead of passing them to the controls
				// beneath it.
				currentOverlayShape.setMouseTransparent(false);

				// Add shape at the bottom of the children list (below background and tooltip)
				getChildren().add(0, currentOverlayShape);

				// Position the tooltip
				positionTooltip(targetBounds, offsetX, offsetY);
			} catch (Exception e) {
				// Fallback to full background overlay
				overlayBackground.setVisible(true);
				// Any failure while measuring or building the shape lands here, giving a full dim
				// and a centered card.
				overlayBackground.setStyle("-fx-background-color: rgba(0, 0, 0, " + OVERLAY_OPACITY + ");");
				centerTooltip();
			}
		} else {
			// Use full background overlay when no target
			overlayBackground.setVisible(true);
			overlayBackground.setStyle("-fx-background-color: rgba(0, 0, 0, " + OVERLAY_OPACITY + ");");
			centerTooltip();
		}
	}

	/**
	 * Positions the tooltip card relative to the target element.
	 *
	 * @param targetBounds Target bounds in scene coordinates
	 * @param offsetX X offset of overlay in scene coordinates
	 * @param offsetY Y offset of overlay in scene coordinates
	 */
	private void positionTooltip(Bounds targetBounds, double offsetX, double offsetY) {
		// Width is the card's preferred width capped at its 350 maximum, and height is asked for
		// at that width so wrapped labels count; a preferred width of 420 gives 350.
		double tooltipWidth = Math.min(tooltipContainer.prefWidth(-1), tooltipContainer.getMaxWidth());
		double tooltipHeight = tooltipContainer.prefHeight(tooltipWidth);

		// Despite the names, these are this pane's size, the same space the local target bounds
		// are in.
		double sceneWidth = getWidth();
		double sceneHeight = getHeight();

		// Convert to local coords for calculations
		double localTargetMinX = targetBounds.getMinX() - offsetX;
		double localTargetMinY = targetBounds.getMinY() - offsetY;
		double localTargetMaxX = targetBounds.getMaxX() - offsetX;
		double localTargetMaxY = targetBounds.getMaxY() - offsetY;

		Bounds localTarget = new BoundingBox(localTargetMinX, localTargetMinY,
				targetBounds.getWidth(), targetBounds.getHeight());

		WalkthroughStep.TooltipPosition position;
		// An explicit side wins over the automatic choice; both null and AUTO fall through to
		// determineBestPosition.
		if (currentPreferredPosition != null && currentPreferredPosition != WalkthroughStep.TooltipPosition.AUTO) {
			position = currentPreferredPosition;
		} else {
			position = determineBestPosition(localTarget, tooltipWidth, tooltipHeight, sceneWidth, sceneHeight);
		}
		// A card that does not fit beside the target on the chosen side moves to the
		// opposite side when that one has room; otherwise the chosen side is kept.
		position = position.sideThatFits(localTarget, sceneWidth, sceneHeight,
				tooltipWidth, tooltipHeight, CARD_MARGIN);

		double x, y;
		// Check if target is in the bottom portion of the screen
		boolean isBottomTarget = localTargetMaxY > sceneHeight * 0.7;

		// TOP and BOTTOM center the card horizontally on the target. LEFT and RIGHT center it
		// vertically unless the target's bottom lies below 70% of the height, in which case the
		// card sits above the target. With height 800, a target ending at 600 passes 560 and gets
		// the raised card.
		switch (position) {
			case TOP:
				x = localTargetMinX + (targetBounds.getWidth() - tooltipWidth) / 2;
				y = localTargetMinY - tooltipHeight - TOOLTIP_OFFSET;
				break;
			case BOTTOM:
				x = localTargetMinX + (targetBounds.getWidth() - tooltipWidth) / 2;
				y = localTargetMaxY + TOOLTIP_OFFSET;
				break;
			case LEFT:
				x = localTargetMinX - tooltipWidth - TOOLTIP_OFFSET;
				// If target is at the bottom, position tooltip above it
				if (isBottomTarget) {
					y = localTargetMinY - tooltipHeight - TOOLTIP_OFFSET;
				} else {
					y = localTargetMinY + (targetBounds.getHeight() - tooltipHeight) / 2;
				}
				break;
			case RIGHT:
			default:
				x = localTargetMaxX + TOOLTIP_OFFSET;
				// If target is at the bottom, position tooltip above it
				if (isBottomTarget) {
					y = localTargetMinY - tooltipHeight - TOOLTIP_OFFSET;
				} else {
					y = localTargetMinY + (targetBounds.getHeight() - tooltipHeight) / 2;
				}
				break;
		}

		// Clamp to scene bounds
		x = Math.max(20, Math.min(x, sceneWidth - tooltipWidth - 20));
		// Keep the tooltip's top edge between 20 and height − cardHeight − 20
		y = Math.max(20, Math.min(y, sceneHeight - tooltipHeight - 20));

		// x was clamped into [20, width − cardWidth − 20], so width 1000 and a 350-wide card give
		// 20..630; a top-left alignment with top and left margins then puts the card's corner at
		// (x, y).
		StackPane.setAlignment(tooltipContainer, Pos.TOP_LEFT);
		StackPane.setMargin(tooltipContainer, new Insets(y, 0, 0, x));
	}

	/**
	 * Centers the tooltip when no target is specified.
	 */
	private void centerTooltip() {
		// Clearing the margin keeps an earlier spotlight position from shifting the centered card.
		StackPane.setAlignment(tooltipContainer, Pos.CENTER);
		StackPane.setMargin(tooltipContainer, Insets.EMPTY);
	}

	/**
	 * Determines the best tooltip position based on available space.
	 */
	private WalkthroughStep.TooltipPosition determineBestPosition(Bounds target, double tooltipWidth,
																  double tooltipHeight, double sceneWidth,
																  double sceneHeight) {
		// Try the sides in a fixed order and take the first one with room for the card;
		// fall back to BOTTOM when none fits.
		List<WalkthroughStep.TooltipPosition> candidates =
				List.of(WalkthroughStep.TooltipPosition.BOTTOM, WalkthroughStep.TooltipPosition.TOP,
						WalkthroughStep.TooltipPosition.RIGHT, WalkthroughStep.TooltipPosition.LEFT);

		// Checked in the order BOTTOM, TOP, RIGHT, LEFT. For a target spanning y 700–740 in an
		// 800-tall pane with a 200-tall card, BOTTOM has 60 < 236 while TOP has 700, so TOP is
		// chosen.
		for (WalkthroughStep.TooltipPosition pos : candidates) {
			if (pos.fits(target, sceneWidth, sceneHeight, tooltipWidth, tooltipHeight, CARD_MARGIN)) {
				return pos;
			}
		}
		// When nothing fits, BOTTOM is kept, because sideThatFits will also find TOP too small,
		// and the result is left to the clamping in positionTooltip.
		return WalkthroughStep.TooltipPosition.BOTTOM;
	}

	/**
	 * Updates the step indicator dots with completed, current, and pending states.
	 *
	 * <ul>
	 *   <li>Done: {@code :done} pseudo-class - previously visited steps</li>
	 *   <li>Current: {@code :current} pseudo-class - the active step</li>
	 *   <li>Pending: neither pseudo-class - steps not yet visited</li>
	 * </ul>
	 */
	private void updateStepDots(int totalSteps, int currentStep) {
		// Rebuilt on every step so the dot count always matches the current tour's step count.
		stepDotsContainer.getChildren().clear();

		for (int i = 0; i < totalSteps; i++) {
			Region dot = new Region();
			// Equal minimum and maximum sizes pin each dot at 8x8 whatever the HBox offers.
			dot.setMinSize(8, 8);
			dot.setMaxSize(8, 8);
			dot.getStyleClass().add("walkthrough-dot");
			// Dots before the current index are done, the dot at the index is current, and later
			// ones carry neither state.
			dot.pseudoClassStateChanged(CURRENT, i == currentStep);
			dot.pseudoClassStateChanged(DONE, i < currentStep);

			stepDotsContainer.getChildren().add(dot);
		}
	}

	/**
	 * Animates the overlay appearing.
	 */
	private void animateIn() {
		// Animate the current overlay shape (or background if no spotlight)
		if (currentOverlayShape != null) {
			// A non-null shape means the spotlight path ran; otherwise the dim is the background
			// region.
			currentOverlayShape.setOpacity(0);
			FadeTransition fade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), currentOverlayShape);
			fade.setFromValue(0);
			fade.setToValue(1);
			fade.play();
		} else {
			// After a hide the background is left at opacity 0, so each show fades it up again
			// from there.
			FadeTransition fade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), overlayBackground);
			fade.setFromValue(0);
			fade.setToValue(1);
			fade.play();
		}

		// Fade in tooltip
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
		// Animate the current overlay shape (or background if no spotlight)
		if (currentOverlayShape != null) {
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

		// Only the card's fade carries the completion callback; all fades last the same 200 ms, so
		// they end together.
		FadeTransition tooltipFade = new FadeTransition(Duration.millis(ANIMATION_DURATION_MS), tooltipContainer);
		tooltipFade.setFromValue(1);
		tooltipFade.setToValue(0);
		tooltipFade.setOnFinished(e -> {
			if (onComplete != null) {
				onComplete.run();
			}
		});
		tooltipFade.play();
	}

	// Callbacks
	public void setOnNext(Runnable callback) {
		// Stored only; the button handlers read the field on each click.
		this.onNext = callback;
	}

	public void setOnBack(Runnable callback) {
		this.onBack = callback;
	}

	public void setOnSkip(Runnable callback) {
		this.onSkip = callback;
	}
}
