/*
 * Attaches itself to a list, table or tree cell (or row) and calls doubleClicked with the cell's
 * item when the cell is double-clicked with the primary button. Empty cells are ignored.
 */
package com.galbenia.ui;

import javafx.scene.control.IndexedCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Handles primary-button double clicks on a cell.
 *
 * @param <T> the cell's item type
 */
public abstract class CellDoubleClickHandler<T> {
	private final IndexedCell<T> cell;

	/**
	 * Attaches the handler to the cell.
	 */
	protected CellDoubleClickHandler(IndexedCell<T> cell) {
		this.cell = cell;
		cell.addEventHandler(MouseEvent.MOUSE_CLICKED, this::clicked);
	}

	private void clicked(MouseEvent event) {
		if (event.getButton() != MouseButton.PRIMARY || event.getClickCount() != 2) return;
		if (cell.isEmpty() || cell.getItem() == null) return;

		doubleClicked(cell.getItem());
	}

	/** The cell this handler is attached to. */
	protected IndexedCell<T> getCell() { return cell; }

	/**
	 * Called with the cell's item on a double click.
	 */
	protected abstract void doubleClicked(T item);
}
