package com.galbenia.ui;

import com.sun.javafx.scene.control.LabeledText;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.cell.CheckBoxTreeCell;

/**
 * An enhanced {@link CheckBoxTreeCell} that adds support for lock (read-only) state and
 * custom background rendering via a backing {@link Canvas}. Subclasses can override
 * {@link #renderBackground} to draw custom content behind the cell's text and checkbox.
 *
 * <p>The lock feature automatically disables the checkbox graphic when the cell is locked.</p>
 *
 * @param <T>  the type of the tree items
 */
public abstract class RichCheckBoxTreeCell<T> extends CheckBoxTreeCell<T> {
	private final BooleanProperty locked = new SimpleBooleanProperty(false);

	private final Canvas backgroundCanvas;
	private final GraphicsContext gc;

	public RichCheckBoxTreeCell(ContextMenu contextMenu) {
		// Empty cells carry no context menu, so right-clicking blank rows shows nothing.
		emptyProperty().addListener((obs, wasEmpty, isNowEmpty) -> {
			setContextMenu(isNowEmpty ? null : contextMenu);
		});

		locked.addListener((obs, oldVal, isLocked) -> applyLockToGraphic());
		// The graphic can be replaced at any time, so the lock state is reapplied to each new one.
		graphicProperty().addListener((obs, oldVal, newVal) -> applyLockToGraphic());

		backgroundCanvas = new Canvas();
		// Unmanaged and mouse-transparent, the canvas takes no part in layout and lets clicks
		// reach the checkbox and text.
		backgroundCanvas.setManaged(false);
		backgroundCanvas.setMouseTransparent(true);
		gc = backgroundCanvas.getGraphicsContext2D();

		// Zero-sized bounds are skipped so the canvas never gets an empty size and no redraw runs
		// with nothing to paint.
		layoutBoundsProperty().addListener((obs, oldBounds, newBounds) -> {
			if (newBounds.getWidth() > 0 && newBounds.getHeight() > 0) {
				backgroundCanvas.setWidth(newBounds.getWidth());
				backgroundCanvas.setHeight(newBounds.getHeight());
				redrawBackground();
			}
		});
	}

	public BooleanProperty lockedProperty() { return locked; }
	@SuppressWarnings("unused")
	public void setLocked(boolean value) { locked.set(value); }
	public boolean isLocked() { return locked.get(); }

	private void applyLockToGraphic() {
		Node graphic = getGraphic();
		if (graphic != null) {
			graphic.setDisable(locked.get());
		}
	}

	/**
	 * Paints a background representation to the supplied graphics context.
	 * This background is then painted behind the default representation of the
	 * cell.
	 *
	 * @param gc The graphics context to paint to.
	 * @param item The item displayed by the cell.
	 * @param width The maximum width available in which to paint.
	 * @param height The maximum height available in which to paint.
	 * @param textX The x-coordinate of where the text is located.
	 */
	public abstract void renderBackground(GraphicsContext gc, T item, int width, int height, double textX);

	@Override
	public void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
			// The canvas is detached for empty cells; layoutChildren adds it back once the cell
			// lays out again.
			getChildren().remove(backgroundCanvas);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Inserted at index 0 and sent to the back so it paints beneath the text and checkbox.
		if (backgroundCanvas != null && !getChildren().contains(backgroundCanvas)) {
			getChildren().add(0, backgroundCanvas);
		}

		if (backgroundCanvas != null) {
			backgroundCanvas.relocate(0, 0);
			backgroundCanvas.resize(getWidth(), getHeight());
			backgroundCanvas.toBack();
			// Redrawn on every layout pass, so renderBackground should be cheap.
			redrawBackground();
		}
	}

	private Bounds getTextBounds() {
		// Find the actual text label node within the cell
		Node textLabel = getChildren().stream()
				.filter(LabeledText.class::isInstance)
				.findFirst()
				.orElse(null);

		if (textLabel != null) {
			// Convert the label's bounds from scene coordinates to local coordinates
			Bounds boundsInScene = textLabel.localToScene(textLabel.getBoundsInLocal());
			// Taking the label through scene coordinates gives its position relative to this cell,
			// whatever nodes lie between.
			return sceneToLocal(boundsInScene);
		}

		// Fallback
		double cellWidth = getWidth();
		double textStart = cellWidth * 0.3; // Assume text starts at 30% width (rough guess)
		// With no text node found, text is taken to start at 30% of the width, e.g. 60 for a
		// 200-wide cell.
		return new BoundingBox(textStart, 0, cellWidth - textStart, getHeight());
	}

	private void redrawBackground() {
		double width = backgroundCanvas.getWidth();
		double height = backgroundCanvas.getHeight();
		if (width <= 0 || height <= 0) return;

		gc.clearRect(0, 0, width, height);

		if (getItem() != null) {
			// Sizes are truncated to int, so a 99.7-wide canvas is passed as 99.
			renderBackground(gc, getItem(), (int)width, (int)height, getTextBounds().getMinX());
		}
	}
}
