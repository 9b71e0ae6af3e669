/*
 * Makes an undecorated stage resizable by dragging its edges, movable by dragging a chosen area,
 * and zoomable to the screen's working area. Mouse filters on the scene root set the edge cursor.
 * A press on an edge records the starting bounds, the screen area and the pointer's screen
 * position. Each drag step recomputes the bounds from those values, and the release clears the
 * drag and reports the final bounds. The dragging field is shared with the move-area handlers, so
 * a move never runs during an edge drag. The stage needs its scene before install is called.
 */
package com.galbenia.ui;

import java.util.List;
import java.util.function.Consumer;

import javafx.event.EventTarget;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Gives a borderless {@link Stage} resizable edges, as {@link WindowEdge} describes
 * them in scene coordinates.
 *
 * <p>
 * The window resizes by <i>replacing its bounds</i>: each result is a rectangle that
 * is put onto the stage ({@link #install} and {@link #toggleZoom}) and reported to
 * the resize listener.
 * </p>
 *
 * <p>
 * During a drag the pointer is read in <i>screen</i> coordinates, because the scene
 * moves underneath the pointer as the window changes size, while screen coordinates
 * do not.
 * </p>
 */
public class WindowResizeZones {
	private final Stage stage;

	/** The depth of each edge handle. */
	private final double band;

	/**
	 * Called once per finished drag or zoom toggle; while it is null nobody is told.
	 */
	private Consumer<Rectangle2D> resizeListener;
	/**
	 * Bounds from before zooming; being non-null is what makes the window count as zoomed.
	 */
	private Rectangle2D unzoomed;

	/** The edge being dragged, which is also what decides that a drag is one. */
	private WindowEdge dragging;
	/**
	 * Stage bounds at the press; every drag step resizes from these rather than from the previous
	 * step.
	 */
	private Rectangle2D dragStart;
	/**
	 * Screen area fixed at the press, so the limits stay the same even if the window crosses onto
	 * another screen mid-drag.
	 */
	private Rectangle2D dragArea;
	/**
	 * Pointer screen position at the press; for example, a press at x=500 dragged to 530 passes a
	 * delta of 30 to resize.
	 */
	private double pressX;
	private double pressY;

	public WindowResizeZones(Stage stage, double band) {
		this.stage = stage;
		this.band = band;
	}

	/**
	 * Whoever wants to hear about the bounds afterwards, once after a drag has
	 * finished or the window has been zoomed.
	 *
	 * <p>
	 * A drag does not report as it goes, only when it ends.
	 * </p>
	 */
	public void setResizeListener(Consumer<Rectangle2D> resizeListener) {
		this.resizeListener = resizeListener;
	}

	/** Listens on the scene's root, so that it sees all of it. */
	public void install() {
		if (stage.getScene() == null) {
			throw new IllegalStateException("The stage needs its scene before its edges can be dragged");
		}

		Parent root = stage.getScene().getRoot();

		// Filters run before the children's own handlers, so edge presses are caught even over
		// child nodes.
		root.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
			// The cursor is left alone during a drag, so it keeps the edge's shape when the
			// pointer strays outside the band.
			if (dragging != null) return;

			WindowEdge edge = edgeAt(e);
			root.setCursor(edge == null ? Cursor.DEFAULT : edge.getCursor());
		});

		root.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, e -> {
			// The pointer also leaves when it meets a child node, and that has nothing to
			// do with leaving the window.
			if (dragging == null && e.getTarget() == root) {
				root.setCursor(Cursor.DEFAULT);
			}
		});

		root.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			WindowEdge edge = edgeAt(e);
			if (edge == null) return;

			// Setting this starts the drag, and the drag and release filters do nothing until it
			// is set.
			dragging = edge;
			dragStart = new Rectangle2D(stage.getX(), stage.getY(),
					stage.getWidth(), stage.getHeight());
			dragArea = visibleBounds(dragStart);
			pressX = e.getScreenX();
			pressY = e.getScreenY();

			// Consuming the press keeps children, including any move area, from also acting on it.
			e.consume();
		});

		root.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
			if (dragging == null) return;

			// Uses the total pointer movement since the press, together with the stage's minimum
			// size and the screen area from the press.
			Rectangle2D bounds = dragging.resize(dragStart,
					e.getScreenX() - pressX, e.getScreenY() - pressY,
					stage.getMinWidth(), stage.getMinHeight(), dragArea);

			stage.setX(bounds.getMinX());
			stage.setY(bounds.getMinY());
			stage.setWidth(bounds.getWidth());
			stage.setHeight(bounds.getHeight());

			e.consume();
		});

		// The release that ends a resize is consumed so that it does not also reach
		// the nodes below as the end of a click.
		root.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
			if (dragging == null) return;

			dragging = null;
			root.setCursor(Cursor.DEFAULT);
			e.consume();

			// Reports the stage's actual bounds after the last drag step, once per drag.
			if (resizeListener != null) {
				resizeListener.accept(new Rectangle2D(stage.getX(), stage.getY(),
						stage.getWidth(), stage.getHeight()));
			}
		});
	}

	private WindowEdge edgeAt(MouseEvent e) {
		// Full screen has no edges to drag.
		if (stage.isFullScreen()) return null;

		// Tests the pointer's scene position against a band of the given depth inside the stage's
		// width and height.
		WindowEdge edge = WindowEdge.at(e.getSceneX(), e.getSceneY(),
				stage.getWidth(), stage.getHeight(), band);

		// Controls along the top edge keep their presses.
		if (edge == WindowEdge.NORTH && isOnControl(e.getTarget(), stage.getScene().getRoot())) {
			return null;
		}

		return edge;
	}

	/**
	 * The part of the screen a window whose bounds are this may use.
	 *
	 * <p>
	 * This is the visual bounds of the screen the rectangle is on, or of the primary
	 * screen if it is on none. Both resizing and zooming are limited to it.
	 * </p>
	 */
	public static Rectangle2D visibleBounds(Rectangle2D bounds) {
		List<Screen> screens = Screen.getScreensForRectangle(bounds);
		// A rectangle on no screen falls back to the primary screen.
		Screen screen = screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
		return screen.getVisualBounds();
	}

	/**
	 * Replaces the bounds with the working area of the screen, and puts the previous
	 * bounds back on the next call.
	 */
	public void toggleZoom() {
		Rectangle2D bounds;

		if (unzoomed != null) {
			bounds = unzoomed;
			unzoomed = null;
		} else {
			// Remembers the current bounds before replacing them, so the next call can restore
			// them.
			unzoomed = new Rectangle2D(stage.getX(), stage.getY(),
					stage.getWidth(), stage.getHeight());
			bounds = visibleBounds(unzoomed);
		}

		stage.setX(bounds.getMinX());
		stage.setY(bounds.getMinY());
		stage.setWidth(bounds.getWidth());
		stage.setHeight(bounds.getHeight());

		if (resizeListener != null) {
			resizeListener.accept(bounds);
		}
	}

	/** Whether the next {@link #toggleZoom()} will put the bounds back. */
	public boolean isZoomed() {
		return unzoomed != null;
	}

	/**
	 * Lets the window be moved by dragging the given area.
	 *
	 * <p>
	 * Not every press moves it: a press on a control in the area, a press while an
	 * edge is being dragged, and a press in full screen are left alone.
	 * </p>
	 */
	public void installMoveArea(Node area) {
		double[] offset = new double[2];
		boolean[] moving = new boolean[1];

		area.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			// Decided once at the press; a press that starts on a control never moves the window,
			// even if it is later dragged off it.
			moving[0] = dragging == null
					&& !stage.isFullScreen()
					&& !isOnControl(e.getTarget(), area);
			// Offset from the window corner to the pointer; a window at x=100 pressed at 130 gives
			// 30, and a drag to 200 puts the window at 170.
			offset[0] = e.getScreenX() - stage.getX();
			offset[1] = e.getScreenY() - stage.getY();
		});

		area.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			if (moving[0] && dragging == null) {
				stage.setX(e.getScreenX() - offset[0]);
				stage.setY(e.getScreenY() - offset[1]);
			}
		});

		// Clearing this stops later drags until a new press qualifies.
		area.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> moving[0] = false);
	}

	/**
	 * Walks up from the target to the area, not including the area itself; a target that is not a
	 * node counts as off any control.
	 */
	private static boolean isOnControl(EventTarget target, Node area) {
		Node n = target instanceof Node ? (Node) target : null;
		while (n != null && n != area) {
			if (n instanceof Control) {
				return true;
			}

			n = n.getParent();
		}

		return false;
	}
}
