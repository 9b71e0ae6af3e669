/*
 * Builds a checkbox tree item's children lazily from the abstract listChildren and isLeaf,
 * creating child items through create. It keeps two lists: every built child, and the filtered,
 * sorted subset placed in the TreeItem's own children for display. A depth limit passed down the
 * tree flattens branches at depth zero into their valid leaf descendants. reset marks the item for
 * a rebuild and records which branches were expanded, by path, so the next build can re-expand
 * them level by level.
 */
package com.galbenia.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;

public abstract class TreeItemBase<T> extends CheckBoxTreeItem<T> {
	private volatile boolean isLeaf;
	private boolean isFirstTimeChildren;
	private volatile boolean isFirstTimeLeaf;

	private Predicate<T> validator;
	private Predicate<TreeItemBase<T>> filter;
	/**
	 * Every child built from listChildren, including the ones the filter hides; null until the
	 * first build.
	 */
	private ObservableList<? extends TreeItemBase<T>> children;
	/**
	 * Expanded branch paths relative to this item, such as "a" and "a/b", waiting to be applied to
	 * the next children that are built.
	 */
	private Set<String> pendingExpanded;

	/**
	 * Each child gets one less than its parent, so a root set to 2 gives its grandchildren depth
	 * 0, and their children are then the flattened leaves.
	 */
	private IntegerProperty maxDepth = new SimpleIntegerProperty(Integer.MAX_VALUE);

	private Comparator<? super TreeItemBase<T>> childComparator;

	public TreeItemBase(T value, Predicate<T> validator, Predicate<TreeItemBase<T>> filter) {
		super(value, null, true);
		this.validator = validator;
		this.filter = filter;
		reset();

		// A change of depth rebuilds only a branch whose children were already built; unbuilt
		// branches use the new depth when they are first built.
		maxDepth.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			if (!isLeaf && children != null) {
				reset();
				getChildren(false);
			}
		});
	}

	public IntegerProperty maxDepthProperty() {
		return maxDepth;
	}

	public int getMaxDepth() {
		return maxDepth.get();
	}

	public void setMaxDepth(int depth) {
		this.maxDepth.set(depth);
	}

	public Comparator<? super TreeItemBase<T>> getChildComparator() {
		return childComparator;
	}

	public void setChildComparator(Comparator<? super TreeItemBase<T>> comparator) {
		this.childComparator = comparator;

		if (children != null) {
			// Passes the comparator down to the children already built, then re-sorts this level's
			// visible list.
			children.forEach(child -> child.setChildComparator(comparator));
			updateChildren();
		}
	}

	@Override
	public ObservableList getChildren() {
		return getChildren(false);
	}

	public ObservableList getChildren(boolean includeAll) {
		// Always route lazy materialization through builtChildren() so that the visible
		// children are populated before they are returned.
		ObservableList<? extends TreeItemBase<T>> built = builtChildren();
		return includeAll ? built : super.getChildren();
	}

	private synchronized ObservableList<? extends TreeItemBase<T>> builtChildren() {
		if (isFirstTimeChildren) {
			children = buildChildren();
			updateChildren();
			isFirstTimeChildren = false;
			restoreExpanded();
		}

		return children;
	}

	/**
	 * Restores the branches recorded as expanded by {@link #reset()}, standing in for
	 * the user re-opening them.
	 */
	private void restoreExpanded() {
		if (pendingExpanded == null) return;

		Set<String> paths = pendingExpanded;
		pendingExpanded = null;

		// For key "a" with pending paths "a", "a/b" and "a/b/c", the child receives "b" and "b/c";
		// siblings with the same key receive the same set.
		for (TreeItemBase<T> child : children) {
			String key = child.stateKey();
			if (!paths.contains(key)) continue;

			Set<String> below = new HashSet<>();
			String prefix = key + "/";
			paths.stream()
					.filter(p -> p.startsWith(prefix))
					.forEach(p -> below.add(p.substring(prefix.length())));

			// Set before expanding, so that a build triggered by the expansion finds the paths it
			// must restore.
			child.pendingExpanded = below;
			child.setExpanded(true);

			// An already built branch will not be rebuilt, so restore it here.
			if (child.hasBuiltChildren()) child.restoreExpanded();
		}
	}

	/** Adds this subtree's expanded branch paths below {@code prefix}, including
	 * branches that were expanded before but never re-built. */
	private void appendExpandedPaths(String prefix, Set<String> paths) {
		// A collapsed branch records nothing below it, so the expanded branches inside it are
		// forgotten.
		if (!isExpanded()) return;

		String path = prefix + stateKey();
		paths.add(path);

		// Paths still waiting from an earlier reset are kept, so a second reset before this branch
		// is rebuilt does not lose them.
		if (pendingExpanded != null) {
			pendingExpanded.forEach(p -> paths.add(path + "/" + p));
		}

		if (children == null) return;

		for (TreeItemBase<T> child : children) {
			child.appendExpandedPaths(path + "/", paths);
		}
	}

	/** The identity of this node within its parent, for remembering expanded paths. */
	protected String stateKey() {
		return String.valueOf(getValue());
	}

	public boolean hasBuiltChildren() { return children != null; }

	@Override
	public boolean isLeaf() {
		if (isFirstTimeLeaf) {
			isLeaf = isLeaf(getValue());
			isFirstTimeLeaf = false;
		}

		return isLeaf;
	}

	public synchronized void reset() {
		// Records open branches only when the current children are built and in use; on a second
		// reset before any rebuild, the set recorded by the first reset is kept.
		if (children != null && !isFirstTimeChildren) {
			Set<String> open = new HashSet<>();
			for (TreeItemBase<T> child : children) {
				child.appendExpandedPaths("", open);
			}
			pendingExpanded = open;
		}

		isFirstTimeChildren = true;
		isFirstTimeLeaf = true;
	}

	public void refresh() {
		// Re-filters and re-sorts the levels already built without calling listChildren again;
		// unbuilt branches are skipped.
		if (children != null) {
			children.forEach(TreeItemBase::refresh);
			updateChildren();
		}
	}

	protected void updateChildren() {
		List<TreeItemBase<T>> visible = new ArrayList<>(children.filtered(item ->
				filter.test(item)));

		if (childComparator != null) {
			visible.sort(childComparator);
		}

		// Skipping an unchanged list avoids a setAll and the change events it would fire.
		if (super.getChildren().equals(visible)) {
			return;
		}

		super.getChildren().setAll(visible);
	}

	protected abstract List<T> listChildren(T value);
	protected abstract boolean isLeaf(T value);
	protected abstract TreeItemBase<T> create(int index,
							  T value, Predicate<T> validator,
							  Predicate<TreeItemBase<T>> filter);

	public List<T> getLeafDescendants() {
		return gatherLeafDescendants(getValue());
	}

	protected List<T> gatherLeafDescendants(T value) {
		// The starting value is returned even when the validator rejects it; below it, only
		// rejected leaves are dropped, and rejected branches are still searched.
		if (isLeaf(value)) return List.of(value);

		List<T> leaves = new ArrayList<>();

		List<T> children = listChildren(value);
		if (children != null) {
			for (T child : children) {
				if (!validator.test(child) && isLeaf(child)) {
					continue;
				}

				leaves.addAll(gatherLeafDescendants(child));
			}
		}

		return leaves;
	}

	private ObservableList<? extends TreeItemBase<T>> buildChildren() {
		T value = getValue();

		// A null value or a leaf value gives an immutable empty list.
		if (value == null) return FXCollections.emptyObservableList();
		if (isLeaf(value)) return FXCollections.emptyObservableList();

		List<T> values;

		if (getMaxDepth() == 0) {
			values = gatherLeafDescendants(value);
		} else {
			values = listChildren(value);
		}

		if (values == null) return FXCollections.emptyObservableList();

		ObservableList<TreeItemBase<T>> children = FXCollections.observableArrayList();

		int count = 0;
		// i is the position in values, so create receives indices with gaps wherever invalid
		// leaves were skipped, while count is the position in children; for values [x, y] with x
		// rejected, y is created with index 1 and stored at 0.
		for (int i = 0; i < values.size(); i++) {
			if (isLeaf(values.get(i)) && !validator.test(values.get(i))) {
				continue;
			}

			// Create the child item
			TreeItemBase<T> child = create(i, values.get(i), validator, filter);

			if (childComparator != null) {
				child.setChildComparator(childComparator);
			}

			if (getMaxDepth() > 0) {
				child.setMaxDepth(getMaxDepth() - 1);
			} else {
				child.setMaxDepth(0);
			}

			// Add the child without its own children yet
			children.add(child);
			children.get(count).addEventHandler(branchCollapsedEvent(), e -> {
				TreeItem<T> source = (TreeItem<T>) e.getSource();
				T sourceValue = source.getValue();
				if (!isLeaf(sourceValue) && !source.isExpanded()) {
					ImageView graphic = (ImageView) source.getGraphic();
				}
			});
			children.get(count).addEventHandler(branchExpandedEvent(), e -> {
				TreeItem<T> source = (TreeItem<T>) e.getSource();
				T sourceValue = source.getValue();
				if (!isLeaf(sourceValue) && source.isExpanded()) {
					ImageView graphic = (ImageView) source.getGraphic();
				}
			});
			
			count++;
		}

		return children;
	}
}
