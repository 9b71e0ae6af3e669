/*
 * Drives a row of ListView columns that browse a Tree one level per column. The field path holds
 * the chosen node at each tree depth, and the column at tree depth d lists the children of path
 * element d - 1, or of root when d is 0. The offset depth scrolls the columns so that the
 * selection and its children stay visible. Clicks, focus changes and the public select and refresh
 * methods edit path and then call refreshSelection. That method refills the columns on the JavaFX
 * thread in two passes, one on each side of the optional selection preprocessor. start must be
 * called after the last addList.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.ui.FXController;
import com.galbenia.ui.QueuedExecutor;

import io.galbenia.relation.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.galbenia.io.Console;
import org.galbenia.io.ConsoleFeatures;

public class HierarchicalMultiList<T extends Tree<T>> implements ConsoleFeatures {
	private Function<T, String> nameFactory;
	private Function<T, String> detailFactory;
	private Consumer<T> selectionPreprocessor;
	private Consumer<T> selectionListener;
	private Consumer<T> deleteHandler;
	private Consumer<T> doubleClickHandler;
	private ContextMenu contextMenu;

	/**
	 * Columns in left-to-right order; progressIndicators is kept parallel to it, holding null for
	 * a column added without an indicator.
	 */
	private List<ListView<T>> lists;
	private List<ProgressIndicator> progressIndicators;
	/** Number of lists to display, or negative to show them all. */
	private int visibleListCount = -1;
	private final List<Runnable> refreshListeners = new ArrayList<>();

	/**
	 * Tree depth shown by the first column, so column i shows depth + i; moved by adjustDepth and
	 * reset to 0 by setRoot.
	 */
	private int depth;
	private int maxDepth;
	/**
	 * Set whenever depth changes so that the next refreshSelection rebuilds every column;
	 * refreshLists clears it once every visible column has been rebuilt.
	 */
	private boolean depthAdjusted;
	/**
	 * True while refreshLists repopulates the columns, so the selection and focus listeners ignore
	 * the events that the repopulation causes.
	 */
	private volatile boolean refreshInProgress;
	/**
	 * Counts completed refresh passes; each pass remembers this value when it is scheduled and is
	 * dropped if another pass completes first.
	 */
	private AtomicLong refreshIndex;
	private boolean focusActive;
	private volatile int focusedListIndex;

	private T root;
	private T selected;
	/**
	 * Chosen node at each tree depth from 0, so path.get(d) is a child of path.get(d - 1), or of
	 * root when d is 0.
	 */
	private List<T> path;

	private QueuedExecutor selectionExecutor;
	/**
	 * Numbers each refreshSelection call, letting a scroll request wait for the refresh that was
	 * the latest when the request was made.
	 */
	private final AtomicLong refreshRequests = new AtomicLong();
	/**
	 * Column depth waiting to be scrolled to its top, or Integer.MIN_VALUE when no scroll is
	 * pending.
	 */
	private int scrollToTopDepth = Integer.MIN_VALUE;
	private long scrollToTopRequest;

	public HierarchicalMultiList(Function<T, String> nameFactory,
								 Consumer<T> selectionListener) {
		this(nameFactory, selectionListener, content -> {});
	}

	public HierarchicalMultiList(Function<T, String> nameFactory,
								 Consumer<T> selectionListener,
								 Consumer<T> deleteHandler) {
		this.nameFactory = nameFactory;
		this.selectionListener = selectionListener;
		this.deleteHandler = deleteHandler;
		this.lists = new ArrayList<>();
		this.progressIndicators = new ArrayList<>();
		this.maxDepth = Short.MAX_VALUE;
		this.focusedListIndex = -1;
		this.selectionExecutor = new QueuedExecutor();
		this.refreshIndex = new AtomicLong(0);
		// Leaves path empty, depth at 0 and depthAdjusted set, so the first refresh builds every
		// column from root.
		setRoot(null);
	}

	/**
	 * Sets the context menu for all lists.
	 */
	public void setContextMenu(ContextMenu menu) {
		this.contextMenu = menu;
		for (ListView<T> list : lists) {
			list.setContextMenu(menu);
		}
	}

	/**
	 * Gets the double-click handler.
	 */
	public Consumer<T> getDoubleClickHandler() {
		return doubleClickHandler;
	}

	/**
	 * Sets a handler to be called on double-click.
	 */
	public void setDoubleClickHandler(Consumer<T> doubleClickHandler) {
		this.doubleClickHandler = doubleClickHandler;
	}

	public void addList(ListView<T> list) {
		addList(list, null);
	}

	public void addList(ListView<T> list, ProgressIndicator progressIndicator) {
		list.setContextMenu(contextMenu);
		list.setCellFactory(c -> {
			ListCell<T> cell = new ListCell<>() {
				@Override
				protected void updateItem(T item, boolean empty) {
					super.updateItem(item, empty);
					// Computed against the list's current items, so duplicate names in the same
					// column get their detail suffix.
					setText(displayName(item, getListView() == null ? List.of() : getListView().getItems()));
				}
			};
			// A zero preferred width keeps long names from widening the column.
			cell.setPrefWidth(0);
			return cell;
		});
		list.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				T selectedItem = list.getSelectionModel().getSelectedItem();
				if (selectedItem != null) {
					handleDoubleClick(selectedItem);
				}
			}
		});
		lists.add(list);
		// Added even when null, so the index of an indicator always matches the index of its list.
		progressIndicators.add(progressIndicator);
	}

	/**
	 * Sets the factory used to derive secondary detail text for an item, shown only
	 * when two items share the same display name.
	 */
	public void setDetailFactory(Function<T, String> detailFactory) {
		this.detailFactory = detailFactory;
	}

	/**
	 * Returns the display name of an item, qualified with its secondary detail when
	 * another item in the given column shares the same display name so that the two
	 * cannot be told apart.
	 */
	public String displayName(T item, Collection<T> column) {
		String name = nameFactory.apply(item);
		if (item == null || detailFactory == null || name == null) return name;

		// Compared by identity so an item never conflicts with itself; two different children both
		// named Kick show as Kick (a) and Kick (b) when the detail factory returns a and b.
		boolean conflict = column.stream().anyMatch(other -> other != item && name.equals(nameFactory.apply(other)));
		if (!conflict) return name;

		String detail = detailFactory.apply(item);
		return detail == null || detail.isEmpty() ? name : name + " (" + detail + ")";
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public Consumer<T> getSelectionPreprocessor() {
		return selectionPreprocessor;
	}

	public void setSelectionPreprocessor(Consumer<T> selectionPreprocessor) {
		this.selectionPreprocessor = selectionPreprocessor;
	}

	public void setRoot(T root) {
		this.root = root;
		this.selected = null;
		this.path = new ArrayList<>();
		this.depth = 0;
		this.depthAdjusted = true;
	}

	public T getRoot() {
		return root;
	}

	/**
	 * Updates the lists based on the current path (use
	 * {@link #setRoot(Tree)} to establish the root node
	 * prior to using this method).
	 *
	 * @see  #setRoot(Tree)
	 */
	public void refresh() {
		refresh(false);
	}

	/**
	 * Updates the lists based on the current path.
	 *
	 * @param onlySelected  Only perform refresh if at least
	 *                      one node is currently selected.
	 */
	public void refresh(boolean onlySelected) {
		if (onlySelected && getSelected() == null) return;
		// The selection depth doubles as the refresh depth, so the columns up to the selection
		// stay as they are and only deeper columns are refilled.
		refresh(getSelectionDepth());
	}

	/**
	 * Updates the lists based on elements of the current path.
	 *
	 * @param depth  Recursion depth, {@code -1} for root.
	 */
	public void refresh(int depth) {
		// With nothing chosen, falls back to showing the root's children.
		if (getPath().isEmpty()) {
			select(-1, focusActive);
		} else {
			refreshSelection(depth, getSelectionDepth(), selected, focusActive);
		}
	}

	/**
	 * Updates the lists based on the specified depth.
	 *
	 * @param depth  Recursion depth, {@code -1} for root.
	 */
	public void select(int depth) {
		select(depth, true);
	}

	/**
	 * Updates the lists based on the specified depth and
	 * indicates whether the list should request focus.
	 *
	 * @param depth  Recursion depth, {@code -1} for root.
	 */
	public void select(int depth, boolean requestFocus) {
		// Keeps path entries 0 through depth, so the node at depth becomes the deepest choice;
		// depth -1 empties the path and makes root the selection, and a depth past the end of path
		// throws.
		trimPath(depth + 1);
		adjustDepth(depth);
		refreshSelection(depth, requestFocus);
	}

	/**
	 * Updates the lists based on the specified depth and
	 * specified leaf value.
	 *
	 * @throws IllegalArgumentException  If {@code leaf} is
	 *                                   not a child of the
	 *                                   list at {@code depth}.
	 */
	public void select(int depth, T leaf) {
		// Identity check: re-selecting the current node does nothing.
		if (getSelected() == leaf) return;

		if (!getPathElement(depth - 1).getChildren().contains(leaf)) {
			throw new IllegalArgumentException();
		}

		adjustPath(depth, leaf);
		// Refresh depth -1 rebuilds every visible column.
		refreshSelection(-1, depth, leaf, focusActive);
	}

	/**
	 * Returns the current selection.
	 */
	public T getSelected() { return selected; }

	/**
	 * Returns the depth of the current selection.
	 */
	public int getSelectionDepth() {
		// First index whose entry is the selected node by identity; when the selection is not on
		// the path, the deepest index is used, which is -1 for an empty path.
		return IntStream.range(0, path.size())
				.filter(i -> path.get(i) == selected)
				.findFirst().orElse(path.size() - 1);
	}

	/**
	 * Returns the current selection path.
	 */
	public List<T> getPath() {
		return Collections.unmodifiableList(path);
	}

	/**
	 * Returns the element of the path at the specified depth.
	 *
	 * @param dep  Recursion depth, {@code -1} for root.
	 */
	public T getPathElement(int dep) {
		return dep >= 0 ? path.get(dep) : getRoot();
	}

	/**
	 * Returns the names of all elements in the selection path
	 * as a comma-separated string.
	 */
	public String getPathString() {
		StringBuilder sb = new StringBuilder();
		for (T node : path) {
			// Every name, the last one included, is followed by a comma and a space, so a path A
			// then B gives "A, B, ".
			sb.append(nameFactory.apply(node)).append(", ");
		}
		return sb.toString();
	}

	private void handleDoubleClick(T item) {
		if (doubleClickHandler != null) {
			doubleClickHandler.accept(item);
		}
	}

	public void start() {
		for (int i = 0; i < lists.size(); i++) {
			ListView<T> list = lists.get(i);
			int index = i;

			list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				// Skips events fired by refreshLists itself, as well as cleared selections.
				if (refreshInProgress || newValue == null || oldValue == newValue) return;

				// For example, with depth 2 a click in column 1 picks a node at tree depth 3,
				// which replaces path element 3 and drops every entry after it.
				int d = actualDepth(index);
				adjustPath(d, newValue);
				refreshSelection(d, newValue, focusActive);
			});

			list.focusedProperty().addListener((observable, oldValue, newValue) -> {
				// Ignores focus changes caused by requestFocus inside refreshLists.
				if (refreshInProgress || newValue == null) return;

				focusActive = newValue;

				if (newValue) {
					this.focusedListIndex = index;
				} else if (focusedListIndex == index) {
					this.focusedListIndex = -1;
				}

				int d = actualDepth(index);
				// Focusing a column whose depth lies on the path makes that column's chosen node
				// the selection and notifies the listener; only the deepest path column triggers a
				// refresh, which rebuilds its children column.
				if (newValue && d < path.size()) {
					updateSelected(path.get(d));
					if (d == path.size() - 1) refreshSelection(d, focusActive);
				}
			});

			// Register keyboard handler for delete
			list.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
				if (deleteHandler == null || selected == null) return;

				// The handler receives the current selection rather than the item in the list that
				// has focus.
				if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) {
					deleteHandler.accept(selected);
				}
			});
		}
	}

	/**
	 * Returns the number of items in a specific list.
	 */
	public int getItemCount(int listIndex) {
		if (listIndex < 0 || listIndex >= getListCount()) return 0;
		return lists.get(listIndex).getItems().size();
	}

	/**
	 * Selects an item by index in a specific list.
	 */
	public void selectByIndex(int listIndex, int itemIndex) {
		if (listIndex < 0 || listIndex >= getListCount()) return;
		ListView<T> list = lists.get(listIndex);
		if (itemIndex >= 0 && itemIndex < list.getItems().size()) {
			// Goes through the selection model, so the listener attached by start updates path and
			// refreshes the columns just as a click would.
			list.getSelectionModel().select(itemIndex);
			list.requestFocus();
		}
	}

	/**
	 * Returns the index of the list that currently has focus.
	 */
	public int getFocusedListIndex() {
		return focusedListIndex;
	}

	/**
	 * Focuses a specific list by index.
	 */
	public void focusList(int listIndex) {
		if (listIndex < 0 || listIndex >= getListCount()) return;
		lists.get(listIndex).requestFocus();
	}

	public int getListCount() {
		return visibleListCount < 0 ? lists.size() : Math.min(visibleListCount, lists.size());
	}

	/**
	 * Limits how many of the registered lists are displayed. The hidden lists are
	 * cleared and the displayed path is refreshed into the remaining columns.
	 * <p>
	 * The count is kept between one and the number of registered lists.
	 * </p>
	 */
	public void setVisibleListCount(int count) {
		// For example, with four lists a request of 0 becomes 1 and a request of 9 becomes 4.
		int requested = Math.max(1, Math.min(count, lists.size()));
		if (requested == getListCount()) return;

		visibleListCount = requested;
		// Starts at 1, so the first list is never hidden.
		for (int i = 1; i < lists.size(); i++) {
			ListView<T> list = lists.get(i);
			// A list can share its container with another list, so hide the container
			// only when no other registered list is inside it.
			Node column = columnOf(list);
			column.setVisible(i < requested);
			column.setManaged(i < requested);
			// Hidden lists are emptied so that they hold no stale children.
			if (i >= requested) list.getItems().clear();
		}

		// Lays the path out again for the new column count; after adjustDepth, a refresh depth of
		// depth - 1 lies left of the first column, so every visible column is rebuilt.
		if (path.isEmpty()) {
			depth = 0;
			select(-1, false);
		} else {
			adjustDepth(getSelectionDepth());
			refreshSelection(depth - 1, getSelectionDepth(), selected, false);
		}
	}

	private Node columnOf(ListView<T> list) {
		Parent parent = list.getParent();
		if (parent == null) return list;

		// A container shared with another registered list must stay visible, so only
		// the list itself is hidden in that case.
		boolean shared = parent.getChildrenUnmodifiable().stream()
				.anyMatch(child -> child != list && lists.contains(child));
		return shared ? list : parent;
	}

	/**
	 * Shows as many of the registered lists as fit across the given width, hiding the
	 * rest, and keeps doing so as the width changes.
	 *
	 * @param width           The width available to the columns.
	 * @param minColumnWidth  The narrowest width a column is usefully drawn at.
	 */
	public void fitColumns(ReadOnlyDoubleProperty width, double minColumnWidth) {
		width.addListener((observable, was, now) -> fitColumns(now.doubleValue(), minColumnWidth));
		// Applies the current width once now, because the listener fires only on later changes.
		fitColumns(width.get(), minColumnWidth);
	}

	private void fitColumns(double width, double minColumnWidth) {
		if (width <= 0) return;
		// The count is truncated: a width of 650 with a minimum of 200 gives 3 columns, which
		// setVisibleListCount then clamps.
		setVisibleListCount((int) (width / minColumnWidth));
	}

	public int getViewportOffset() {
		return depth;
	}

	/**
	 * Returns the name of an item.
	 */
	public String getName(T item) {
		return nameFactory.apply(item);
	}

	/**
	 * Returns the name of the path element at a specific depth.
	 */
	public String getPathName(int depth) {
		T parent = getPathElement(depth - 1);
		// Uses the element's siblings so duplicate names get the same suffix as in the column; a
		// null root gives an empty sibling set.
		Collection<T> column = parent == null ? null : parent.getChildren();
		return displayName(getPathElement(depth), column == null ? List.of() : column);
	}

	/**
	 * Registers a listener invoked after each list refresh.
	 */
	public void addRefreshListener(Runnable listener) {
		// Listeners run on the JavaFX thread at the end of every refreshLists pass, which can
		// happen twice per selection.
		refreshListeners.add(listener);
	}

	/**
	 * Returns the current depth of the focused list.
	 */
	public int getFocusedDepth() {
		return focusedListIndex >= 0 ? actualDepth(focusedListIndex) : -1;
	}

	/**
	 * Returns the number of items in the list at this depth.
	 */
	public int getItemCountAtDepth(int treeDepth) {
		// For example, with depth 2 tree depth 3 maps to column 1; depths scrolled off the left or
		// past the visible columns give 0.
		int listIndex = treeDepth - depth;
		if (listIndex < 0 || listIndex >= getListCount()) return 0;
		return lists.get(listIndex).getItems().size();
	}

	/**
	 * Selects an item by index in the list at this depth.
	 */
	public void selectAtDepth(int treeDepth, int itemIndex) {
		int listIndex = treeDepth - depth;
		if (listIndex < 0 || listIndex >= getListCount()) return;
		selectByIndex(listIndex, itemIndex);
	}

	/**
	 * Scrolls to the first child&mdash;specifically the
	 * top of the list in the column immediately right of
	 * the specified depth&mdash;now and again when the
	 * refresh triggered by the current selection completes.
	 */
	public void scrollToFirstChild(int parentDepth) {
		// Records the target depth and the current request count; settleScrollRequest repeats the
		// scroll once the refresh with that number finishes, and refreshLists also scrolls that
		// column while refilling it.
		scrollToTopDepth = parentDepth + 1;
		this.scrollToTopRequest = refreshRequests.get();
		scrollToTop(scrollToTopDepth);
	}

	boolean isScrollToFirstChildPending() {
		return scrollToTopDepth != Integer.MIN_VALUE;
	}

	private void settleScrollRequest(long request) {
		// Refreshes with lower request numbers neither scroll nor clear the request; the first
		// matching or later refresh to finish, or to be skipped, does both.
		if (scrollToTopDepth == Integer.MIN_VALUE || request < scrollToTopRequest) return;
		scrollToTop(scrollToTopDepth);
		scrollToTopDepth = Integer.MIN_VALUE;
	}

	/**
	 * Redraws the displayed lists at the specified depth.
	 * This has no effect if the lists at the specified depth are not displayed.
	 */
	public void redrawDepth(int treeDepth) {
		for (int i = 0; i < getListCount(); i++) {
			// Redraws the cells only, for example to recompute duplicate-name suffixes; the items
			// are not reloaded.
			if (actualDepth(i) == treeDepth) lists.get(i).refresh();
		}
	}

	private void scrollToTop(int treeDepth) {
		for (int i = 0; i < getListCount(); i++) {
			if (actualDepth(i) == treeDepth && !lists.get(i).getItems().isEmpty()) {
				lists.get(i).scrollTo(0);
			}
		}
	}

	protected int actualDepth(int listIndex) { return depth + listIndex; }

	protected void adjustDepth(int selectedDepth) {
		int originalDepth = this.depth;
		// Puts the selected node in the second-to-last column so its children fill the last one;
		// with three columns and selected depth 4, 4 - 3 + 2 = 3, so the columns show depths 3, 4
		// and 5, and shallow selections clamp to 0.
		int targetDepth = Math.min(selectedDepth - getListCount() + 2, getMaxDepth());
		this.depth = Math.max(targetDepth, 0);
		if (originalDepth != depth) depthAdjusted = true;
	}

	protected void adjustPath(int depth) {
		adjustDepth(depth);
		// Keeps the first depth entries of path, dropping the node at depth and everything after
		// it.
		trimPath(depth);
	}

	private void trimPath(int length) {
		if (length > path.size()) {
			throw new IllegalArgumentException("Cannot make selections beyond the path depth");
		}

		while (!path.isEmpty() && path.size() > length) {
			path.remove(path.size() - 1);
		}
	}

	protected void adjustPath(int depth, T leaf) {
		adjustPath(depth);
		path.add(leaf);
	}

	protected void refreshSelection(int selectedDepth, boolean requestFocus) {
		refreshSelection(selectedDepth, getPathElement(selectedDepth), requestFocus);
	}

	protected void refreshSelection(int selectedDepth, T selectedValue, boolean requestFocus) {
		// A pending viewport change forces refresh depth -1, which rebuilds every column.
		refreshSelection(depthAdjusted ? -1 : selectedDepth, selectedDepth, selectedValue, requestFocus);
	}

	protected void refreshSelection(int refreshDepth, int selectedDepth, T selectedValue, boolean requestFocus) {
		// Shows the indicators on columns deeper than the selection; the final pass hides them
		// again.
		setProgressIndicatorsVisible(selectedDepth, true);

		long request = refreshRequests.incrementAndGet();
		// The first pass uses the refresh index as read now; its callback reads the index again
		// after that pass has incremented it, then runs the preprocessor followed by a second,
		// unfocused pass, so the columns reflect whatever the preprocessor changed.
		doRefresh(request, refreshIndex.get(), refreshDepth, selectedDepth, selectedValue, requestFocus, () -> {
			long lastRefreshIndex = refreshIndex.get();
			prepareSelection(selectedValue, () ->
					doRefresh(request, lastRefreshIndex, refreshDepth, selectedDepth, selectedValue, false, null));
		});
	}

	private void doRefresh(long request, long currentRefreshIndex, int refreshDepth, int selectedDepth, T selectedValue, boolean requestFocus, Runnable next) {
		Platform.runLater(() -> {
			// A pass scheduled before another pass completed is stale and is dropped along with
			// its follow-up, but it still settles a pending scroll.
			if (currentRefreshIndex < refreshIndex.get()) {
				log("Skipping outdated refresh");
				settleScrollRequest(request);
				return;
			}

			try {
				refreshInProgress = true;
				// Uses the smaller of the two depths, so the columns between them are refilled as
				// well.
				refreshLists(Math.min(refreshDepth, selectedDepth), selectedDepth, selectedValue, requestFocus);
				updateSelected(selectedValue);
				// Marks this pass complete, which outdates every pass scheduled before it.
				refreshIndex.incrementAndGet();
			} finally {
				refreshInProgress = false;

				// Only the last pass of a refresh hides the indicators and settles the scroll; the
				// first pass hands off to next even if refreshLists threw.
				if (next == null) {
					setProgressIndicatorsVisible(-1, false);
					settleScrollRequest(request);
				} else {
					next.run();
				}
			}
		});
	}

	protected void setProgressIndicatorsVisible(int depth, boolean visible) {
		for (int i = 0; i < getListCount(); i++) {
			int d = actualDepth(i);
			ProgressIndicator progressIndicator = progressIndicators.get(i);
			// Skips columns that have no indicator and columns at or left of depth, so -1 covers
			// every visible column.
			if (progressIndicator == null || d <= depth) continue;
			Platform.runLater(() -> progressIndicator.setVisible(visible));
		}
	}

	protected void prepareSelection(T selectedValue, Runnable callback) {
		if (selectionPreprocessor != null) {
			// The callback runs in finally, so the second pass happens even if the preprocessor
			// throws.
			selectionExecutor.submitPreemptive(() -> {
				try {
					selectionPreprocessor.accept(selectedValue);
				} finally {
					callback.run();
				}
			});
		} else {
			callback.run();
		}
	}

	protected void updateSelected(T selectedValue) {
		// Compared by identity; the listener fires only on a real change and may receive null.
		if (selected != selectedValue) {
			selected = selectedValue;
			if (selectionListener != null) selectionListener.accept(selected);
		}
	}

	private void refreshLists(int refreshDepth, int selectedDepth, T selectedValue, boolean requestFocus) {
		for (int i = 0; i < getListCount(); i++) {
			ListView<T> list = lists.get(i);
			int d = actualDepth(i);

			// Columns past the refresh depth are emptied; shallower columns keep their items and
			// their selection.
			if (d > refreshDepth) list.getItems().clear();

			Collection<T> children = null;
			// The column right after the selection lists the selected node's children, or stays
			// empty when the selection is null.
			if (d == selectedDepth + 1) {
				children = selectedValue == null ? null : selectedValue.getChildren();
			} else if (d > refreshDepth && d <= selectedDepth) {
				T parent = d == 0 ? root : path.get(d - 1);
				children = parent.getChildren();
			}

			if (children != null) {
				list.getItems().addAll(children);
				if (d == this.scrollToTopDepth) list.scrollTo(0);
				// Reselects the path node in the refilled column; refreshInProgress keeps this
				// from re-entering the selection listener.
				if (d < path.size()) list.getSelectionModel().select(path.get(d));
			}

			if (requestFocus && d == selectedDepth) list.requestFocus();
		}

		// Clears the pending viewport change only when the refresh depth lies left of the first
		// column, meaning every visible column was rebuilt.
		if (refreshDepth < actualDepth(0)) depthAdjusted = false;
		refreshListeners.forEach(Runnable::run);
	}

	@Override
	public Console console() {
		return FXController.console;
	}
}
