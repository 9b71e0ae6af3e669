/*
 * Shows a tree as a row of list views: each list holds the children of the item chosen in the list
 * before it, and the first list can start below the root when the tree is deeper than the row. The
 * path of chosen items and the depth shown by the first list are the shared state. User clicks,
 * focus and keys reach refreshSelection through the listeners that start installs. Each refresh
 * runs on the JavaFX thread in two passes, one right away and one after the optional selection
 * preprocessor, and a counter drops any pass that another pass has finished ahead of.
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
	private Consumer<T> selectionPreprocessor;
	private Consumer<T> selectionListener;
	private Consumer<T> deleteHandler;
	private Consumer<T> doubleClickHandler;
	private ContextMenu contextMenu;

	private List<ListView<T>> lists;
	private List<ProgressIndicator> progressIndicators;
	/**
	 * List i shows tree depth depth + i; maxDepth caps depth.
	 */
	private int depth, maxDepth;
	/**
	 * Set when depth changes or the root is reset; the next refreshSelection then rebuilds every
	 * list rather than only those below the selection.
	 */
	private boolean depthAdjusted;

	/**
	 * True while doRefresh changes items and selections, so the listeners from start ignore the
	 * events this causes.
	 */
	private volatile boolean refreshInProgress;
	/**
	 * Counts finished refreshes; a pass captures it when scheduled and is skipped if it has moved
	 * on by the time the pass runs.
	 */
	private AtomicLong refreshIndex;

	private boolean focusActive;
	/**
	 * An index into lists, not a tree depth; -1 when no list has focus.
	 */
	private volatile int focusedListIndex;

	private T root;
	private T selected;
	/**
	 * refreshLists fills the list at depth d with the children of path.get(d - 1), or of root for
	 * d = 0, and selects path.get(d) there.
	 */
	private List<T> path;

	private QueuedExecutor selectionExecutor;

	public HierarchicalMultiList(
			Function<T, String> nameFactory, Consumer<T> selectionListener) {
		this(nameFactory, selectionListener, item -> {});
	}

	public HierarchicalMultiList(
			Function<T, String> nameFactory, Consumer<T> selectionListener,
			Consumer<T> deleteHandler) {
		this.nameFactory = nameFactory;
		this.selectionListener = selectionListener;
		this.deleteHandler = deleteHandler;
		this.lists = new ArrayList<>();
		this.progressIndicators = new ArrayList<>();
		this.maxDepth = Short.MAX_VALUE;
		this.focusedListIndex = -1;
		this.selectionExecutor = new QueuedExecutor();
		this.refreshIndex = new AtomicLong(0L);
		setRoot(null);
	}

	public void setContextMenu(ContextMenu menu) {
		this.contextMenu = menu;

		for (ListView<T> list : lists) {
			list.setContextMenu(menu);
		}
	}

	public Consumer<T> getDoubleClickHandler() {
		return doubleClickHandler;
	}

	public void setDoubleClickHandler(Consumer<T> doubleClickHandler) {
		this.doubleClickHandler = doubleClickHandler;
	}

	public void addList(ListView<T> list) {
		addList(list, null);
	}

	public void addList(ListView<T> list, ProgressIndicator progressIndicator) {
		list.setContextMenu(contextMenu);
		list.setCellFactory(c ->
				new ListCell<>() {
					@Override
					protected void updateItem(T item, boolean empty) {
						super.updateItem(item, empty);
						// Also runs for empty cells, where JavaFX passes a null item, so
						// nameFactory must accept null.
						setText(nameFactory.apply(item));
					}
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
		// Added even when null, so indicators stay aligned by index with lists;
		// setProgressIndicatorsVisible skips null ones.
		progressIndicators.add(progressIndicator);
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
		// Only resets state: nothing is redrawn until refresh or select is called, and the
		// selection listener is not told that selected became null.
		this.root = root;
		this.selected = null;
		this.path = new ArrayList<>();
		this.depth = 0;
		this.depthAdjusted = true;
	}

	public T getRoot() {
		return root;
	}

	public void refresh() {
		refresh(false);
	}

	public void refresh(boolean onlySelected) {
		if (onlySelected && getSelected() == null) return;
		refresh(getSelectionDepth());
	}

	public void refresh(int depth) {
		// With an empty path, select(-1) rebuilds from the root, so the first list gets the root's
		// children.
		if (getPath().isEmpty()) {
			select(-1, focusActive);
		} else {
			refreshSelection(depth, getSelectionDepth(), selected, focusActive);
		}
	}

	public void select(int depth) {
		select(depth, true);
	}

	public void select(int depth, boolean requestFocus) {
		// Keeps depth + 1 path elements so the item at depth is last; with depth -1 the path is
		// cleared and getPathElement yields the root.
		adjustPath(depth + 1);
		refreshSelection(depth, requestFocus);
	}

	public void select(int depth, T item) {
		if (getSelected() == item) return;

		// A depth beyond the path throws from path.get rather than reaching this check.
		if (!getPathElement(depth - 1).getChildren().contains(item)) {
			throw new IllegalArgumentException();
		}

		adjustPath(depth, item);
		// Refresh depth -1 rebuilds every visible list.
		refreshSelection(-1, depth, item, focusActive);
	}

	public T getSelected() {
		return selected;
	}

	public int getSelectionDepth() {
		return IntStream.range(0, path.size()).filter(i -> path.get(i) == selected).findFirst()
				.orElse(path.size() - 1); // Default to the last element of the selection path
	}

	public List<T> getPath() {
		return Collections.unmodifiableList(path);
	}

	public T getPathElement(int index) {
		return index >= 0 ? path.get(index) : getRoot();
	}

	public String getPathString() {
		StringBuilder sb = new StringBuilder();
		for (T node : path) {
			sb.append(nameFactory.apply(node)).append(", ");
		}
		return sb.toString();
	}

	private void handleDoubleClick(T item) {
		if (doubleClickHandler != null) {
			doubleClickHandler.accept(item);
		}
	}

	/**
	 * Covers only the lists added so far; lists added later get none of these listeners, and a
	 * second call adds them twice.
	 */
	public void start() {
		for (int i = 0; i < lists.size(); i++) {
			ListView<T> list = lists.get(i);
			final int index = i;

			// Handle selection (also covers arrow key navigation since it changes selection)
			list.getSelectionModel().selectedItemProperty().addListener((obs, old, newValue) -> {
				if (refreshInProgress || newValue == null || old == newValue) return;

				int actualIndex = actualDepth(index);
				// With depth 2, a pick in list 1 maps to tree depth 3: the path keeps elements 0
				// to 2 and the pick becomes element 3.
				adjustPath(actualIndex, newValue);
				refreshSelection(actualIndex, newValue, focusActive);
			});

			// Handle focus changes
			list.focusedProperty().addListener((obs, old, newValue) -> {
				// Focus moves caused by requestFocus during a refresh are not recorded.
				if (refreshInProgress || newValue == null) return;

				focusActive = newValue;

				if (newValue) {
					focusedListIndex = index;
				} else if (focusedListIndex == index) {
					focusedListIndex = -1;
				}

				int actualIndex = actualDepth(index);

				// Focusing a column that holds a path element selects that element; if it is the
				// deepest one, the lists below it are refreshed to show its children.
				if (newValue && actualIndex < path.size()) {
					updateSelected(path.get(actualIndex));

					if (actualIndex == path.size() - 1) {
						refreshSelection(actualIndex, focusActive);
					}
				}
			});

			// Handle key events for deletion
			list.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
				if (deleteHandler != null && selected != null) {
					if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) {
						// Passes the current selection, whichever list holds it.
						deleteHandler.accept(selected);
					}
				}
			});
		}
	}

	/**
	 * Returns the number of items in the list at the specified index.
	 */
	public int getItemCount(int listIndex) {
		if (listIndex >= 0 && listIndex < lists.size()) {
			return lists.get(listIndex).getItems().size();
		}
		return 0;
	}

	/**
	 * Selects an item at the specified index in the specified list.
	 * This will trigger the selection listeners and update the path accordingly.
	 * @param listIndex The index of the list (0 is the leftmost list)
	 * @param itemIndex The index of the item to select within that list
	 */
	public void selectByIndex(int listIndex, int itemIndex) {
		if (listIndex >= 0 && listIndex < lists.size()) {
			ListView<T> list = lists.get(listIndex);
			if (itemIndex >= 0 && itemIndex < list.getItems().size()) {
				list.getSelectionModel().select(itemIndex);
				list.requestFocus();
			}
		}
	}

	/**
	 * Returns the index of the currently focused list, or -1 if no list is focused.
	 */
	public int getFocusedListIndex() {
		return focusedListIndex;
	}

	/**
	 * Focuses the list at the specified index.
	 * @param listIndex The index of the list to focus (0 is the leftmost list)
	 */
	public void focusList(int listIndex) {
		if (listIndex >= 0 && listIndex < lists.size()) {
			lists.get(listIndex).requestFocus();
		}
	}

	/**
	 * Returns the number of lists visible in the UI.
	 */
	public int getListCount() {
		return lists.size();
	}

	/**
	 * Returns the "real" index of the tree that is focused, based on
	 * the {@link #depth} of the {@link #lists visible lists} (which is also
	 * their "real" index). Returns -1 if no list is focused.
	 */
	public int getFocusedDepth() {
		return focusedListIndex >= 0 ? actualDepth(focusedListIndex) : -1;
	}

	/**
	 * Returns the number of items in a specific tree list at the tree's "real" depth.
	 * Returns 0 if the tree depth is outside the range of currently visible lists.
	 */
	public int getItemCountAtDepth(int treeDepth) {
		int listIndex = treeDepth - depth;
		if (listIndex >= 0 && listIndex < lists.size()) {
			return lists.get(listIndex).getItems().size();
		}
		return 0;
	}

	/**
	 * Selects an item in a specific tree list at the tree's "real" depth.
	 * Does nothing if the tree depth is outside the range of currently visible lists.
	 */
	public void selectAtDepth(int treeDepth, int itemIndex) {
		int listIndex = treeDepth - depth;
		if (listIndex >= 0 && listIndex < lists.size()) {
			selectByIndex(listIndex, itemIndex);
		}
	}

	protected int actualDepth(int listIndex) { return depth + listIndex; }

	protected void adjustDepth(int selectedDepth) {
		int originalDepth = depth;
		// Puts the selected depth in the second-to-last list so the last can show its children:
		// with 3 lists, selectedDepth 4 gives depth 3 (lists show 3 to 5), and selectedDepth 1
		// gives 0.
		int targetDepth = Math.min(selectedDepth - lists.size() + 2, getMaxDepth());
		depth = Math.max(targetDepth, 0);

		if (originalDepth != depth) {
			depthAdjusted = true;
		}
	}

	protected void adjustPath(int depth) {
		// depth is adjusted before the check below, so it has already changed when the exception
		// is thrown.
		adjustDepth(depth);

		if (depth > path.size()) {
			throw new IllegalArgumentException("Cannot make selections beyond the path depth");
		}

		while (!path.isEmpty() && path.size() > depth) {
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
		// After a depth change the lists have shifted, so the refresh starts at -1 and rebuilds
		// them all.
		refreshSelection(depthAdjusted ? -1 : selectedDepth, selectedDepth, selectedValue, requestFocus);
	}

	protected void refreshSelection(int refreshDepth, int selectedDepth, T selectedValue, boolean requestFocus) {
		setProgressIndicatorsVisible(selectedDepth, true);
		// The callback runs on the FX thread after the first pass has raised the counter, reads
		// it, runs the preprocessor, then schedules a second pass without focus.
		doRefresh(refreshIndex.get(), refreshDepth, selectedDepth, selectedValue, requestFocus, () -> {
			long lastRefreshIndex = refreshIndex.get();
			prepareSelection(selectedValue, () -> {
				doRefresh(lastRefreshIndex, refreshDepth, selectedDepth, selectedValue, false, null);
			});
		});
	}

	private void doRefresh(
			long currentRefreshIndex, int refreshDepth, int selectedDepth,
			T selectedValue, boolean requestFocus, Runnable next) {
		Platform.runLater(() -> {
			// With two passes both scheduled at index 5, the first raises the counter to 6 and the
			// second is skipped.
			if (currentRefreshIndex < refreshIndex.get()) {
				log("Skipping outdated refresh");
				return;
			}

			try {
				refreshInProgress = true;
				// The min keeps the refresh depth at or above the selection depth, so the list for
				// its children is always cleared before it is refilled.
				refreshLists(Math.min(refreshDepth, selectedDepth), selectedDepth, selectedValue, requestFocus);
				updateSelected(selectedValue);
				// Reached only when refreshLists succeeds; a failure leaves the counter unchanged.
				refreshIndex.incrementAndGet();
			} finally {
				// Even if the refresh throws, the listeners resume and the chain either continues
				// or hides the indicators.
				refreshInProgress = false;

				if (next == null) {
					setProgressIndicatorsVisible(-1, false);
				} else {
					next.run();
				}
			}
		});
	}

	protected void setProgressIndicatorsVisible(int selectedDepth, boolean visible) {
		for (int i = 0; i < lists.size(); i++) {
			int actualIndex = actualDepth(i);
			var indicator = progressIndicators.get(i);
			if (indicator == null) continue;

			// selectedDepth -1 covers every list, since actual depths start at 0.
			if (actualIndex > selectedDepth) {
				Platform.runLater(() -> indicator.setVisible(visible));
			}
		}
	}

	protected void prepareSelection(T selectedValue, Runnable callback) {
		if (selectionPreprocessor != null) {
			// The callback runs in finally, so the second pass still happens if the preprocessor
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
		if (selected != selectedValue) {
			selected = selectedValue;

			if (selectionListener != null) {
				selectionListener.accept(selected);
			}
		}
	}

	private void refreshLists(int refreshDepth, int selectedDepth, T selectedValue, boolean requestFocus) {
		for (int i = 0; i < lists.size(); i++) {
			ListView<T> list = lists.get(i);
			int actualIndex = actualDepth(i);

			// Lists deeper than the refresh depth are emptied; the others keep their items.
			if (actualIndex > refreshDepth) {
				list.getItems().clear();
			}

			Collection<T> children = null;
			// The list one past the selection gets the selected item's children, or stays empty
			// when nothing is selected.
			if (actualIndex == selectedDepth + 1) {
				children = selectedValue == null ? null : selectedValue.getChildren();
			} else if (actualIndex > refreshDepth && actualIndex <= selectedDepth) {
				T parent = actualIndex == 0 ? root : path.get(actualIndex - 1);
				children = parent.getChildren();
			}

			if (children != null) {
				list.getItems().addAll(children);

				if (actualIndex < path.size()) {
					// refreshInProgress keeps this selection from reaching the selection listener.
					list.getSelectionModel().select(path.get(actualIndex));
				}
			}

			if (requestFocus && actualIndex == selectedDepth) {
				list.requestFocus();
			}
		}

		// A refresh depth before the first visible list means every list was rebuilt, so the
		// pending full rebuild is done.
		if (refreshDepth < actualDepth(0)) {
			depthAdjusted = false;
		}
	}

	@Override
	public Console console() {
		return FXController.console;
	}
}
