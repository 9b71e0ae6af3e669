/*
 * Builds a checkbox tree from values of type T lazily: a node creates its child items only when
 * its children are first asked for, using the subclass hooks listChildren, isLeaf and create, and
 * it caches its own leaf status until reset is called. Every built child is kept in a private
 * list, while the list that JavaFX displays (super.getChildren) holds only the children that pass
 * the filter, sorted by the child comparator when one is set. The maxDepth property limits
 * nesting: each child gets its parent's depth minus one, and a node at depth zero shows all of its
 * valid leaf descendants as direct children. Changing maxDepth on a built branch rebuilds that
 * branch right away.
 */
package com.galbenia.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;

/**
 * Basis for building {@link CheckBoxTreeItem}s based on collections
 * of objects of type {@code T}.
 *
 * @param <T>  type to represent with a tree item viewer
 */
public abstract class TreeItemBase<T> extends CheckBoxTreeItem<T> {
    /**
     * The two isFirstTime flags are set by reset and cleared once the leaf status or the child
     * list has been computed, so each is worked out once per reset.
     */
    private boolean isLeaf, isFirstTimeChildren, isFirstTimeLeaf;
    private Predicate<T> validator;
    private Predicate<TreeItemBase<T>> filter;
    /**
     * Every built child, before the filter is applied; null until the first build, and held apart
     * from the displayed list kept by the superclass.
     */
    private ObservableList<? extends TreeItemBase<T>> children;

    /**
     * Integer.MAX_VALUE means nesting is in effect unlimited; each level down receives one less
     * than its parent.
     */
    private IntegerProperty maxDepth = new SimpleIntegerProperty(Integer.MAX_VALUE);
    private Comparator<? super TreeItemBase<T>> childComparator;

    public TreeItemBase(T value, Predicate<T> validator, Predicate<TreeItemBase<T>> filter) {
        super(value, null, true);
        this.validator = validator;
        this.filter = filter;
        reset();

        // The branch is rebuilt only if its children were already built; reset followed by
        // getChildren(false) rebuilds, filters and sorts them at once.
        maxDepth.addListener((observable, oldValue, newValue) -> {
            if (!isLeaf && children != null) {
                reset();
                getChildren(false);
            }
        });
    }

    public IntegerProperty maxDepthProperty() { return maxDepth; }
    public int getMaxDepth() { return maxDepth.get(); }
    public void setMaxDepth(int depth) { this.maxDepth.set(depth); }

    public Comparator<? super TreeItemBase<T>> getChildComparator() { return childComparator; }

    public void setChildComparator(Comparator<? super TreeItemBase<T>> comparator) {
        this.childComparator = comparator;
        if (children != null) {
            // Each built child takes the comparator and re-sorts its own displayed list before
            // this node re-sorts its own.
            children.forEach(child -> child.setChildComparator(comparator));
            updateChildren();
        }
    }

    @Override
    public ObservableList getChildren() {
        return getChildren(false);
    }

    /**
     * Both branches trigger the lazy build; true returns every built child, including those the
     * filter hides, and false returns only the displayed children.
     */
    public ObservableList getChildren(boolean includeAll) {
        ObservableList<? extends TreeItemBase<T>> built = builtChildren();
        return includeAll ? built : super.getChildren();
    }

    /**
     * Synchronized so that concurrent first calls build only once; updateChildren runs after
     * buildChildren so the displayed list is filled from the new list.
     */
    private synchronized ObservableList<? extends TreeItemBase<T>> builtChildren() {
        if (isFirstTimeChildren) {
            children = buildChildren();
            updateChildren();
            isFirstTimeChildren = false;
        }

        return children;
    }

    public boolean hasBuiltChildren() { return children != null; }

    @Override
    public boolean isLeaf() {
        if (isFirstTimeLeaf) {
            isFirstTimeLeaf = false;
            isLeaf = isLeaf(getValue());
        }

        return isLeaf;
    }

    /**
     * Leaves the built list in place, so hasBuiltChildren stays true until the next build replaces
     * the list.
     */
    public synchronized void reset() {
        isFirstTimeChildren = true;
        isFirstTimeLeaf = true;
    }

    /**
     * Trigger a redraw for this {@link TreeItemBase} and its
     * children recursively.
     *
     * @see TreeItemBase#updateChildren()
     */
    public void refresh() {
        // Depth first: descendants refresh their displayed lists before this node refreshes its
        // own.
        if (children != null) {
            children.forEach(TreeItemBase::refresh);
            updateChildren();
        }
    }

    protected void updateChildren() {
        // The filter is tested against every built child; the survivors are sorted in a copy, then
        // setAll swaps the displayed list in a single change.
        List<TreeItemBase<T>> visible = new ArrayList<>(children.filtered(f -> filter.test(f)));
        if (childComparator != null) visible.sort(childComparator);
        super.getChildren().setAll(visible);
    }

    protected abstract List<T> listChildren(T f);

    protected abstract boolean isLeaf(T f);

    protected abstract TreeItemBase<T> create(int index, T value, Predicate<T> validator, Predicate<TreeItemBase<T>> filter);

    public List<T> getLeafDescendants() {
        return gatherLeafDescendants(getValue());
    }

    /**
     * A leaf parent is returned as is, without checking the validator; branches are always
     * descended and invalid leaves are dropped. Example: children a (valid leaf) and b (branch
     * holding only an invalid leaf c) give [a].
     */
    protected List<T> gatherLeafDescendants(T parent) {
        if (isLeaf(parent)) {
            return List.of(parent);
        }

        List<T> leaves = new ArrayList<>();
        List<T> children = listChildren(parent);
        if (children != null) {
            for (T child : children) {
                if (validator.test(child) || !isLeaf(child)) {
                    leaves.addAll(gatherLeafDescendants(child));
                }
            }
        }
        return leaves;
    }

    private ObservableList<? extends TreeItemBase<T>> buildChildren() {
        T f = getValue();
        // A null value or a leaf value gets an empty list of children.
        if (f != null && !isLeaf(f)) {
            List<T> values;

            // At depth zero the tree is flattened, so the children are every valid leaf descendant
            // and not only the immediate children.
            if (getMaxDepth() == 0) {
                values = gatherLeafDescendants(f);
            } else {
                values = listChildren(f);
            }

            if (values != null) {
                ObservableList<TreeItemBase<T>> children = FXCollections.observableArrayList();
                int count = 0;

                for (int i = 0; i < values.size(); i++) {
                    // Branches are always kept; leaves are kept only if the validator accepts
                    // them.
                    if (!isLeaf(values.get(i)) || validator.test(values.get(i))) {
                        TreeItemBase<T> child = create(i, values.get(i), validator, filter);
                        if (childComparator != null) child.setChildComparator(childComparator);

                        // Example: a parent at depth 3 gives its children depth 2, and a parent at
                        // depth 0 keeps its children at 0.
                        if (getMaxDepth() > 0) {
                            child.setMaxDepth(getMaxDepth() - 1);
                        } else {
                            child.setMaxDepth(0);
                        }

                        children.add(child);
                        // count is the child's position in the new list; i can run ahead of it
                        // when values are skipped, and create still receives i, the index into
                        // values.
                        children.get(count).addEventHandler(TreeItem.<T>branchCollapsedEvent(), e -> {
                            TreeItem<T> source = (TreeItem<T>) e.getSource();
                            T source2 = source.getValue();
                            if (!isLeaf(source2) && !source.isExpanded()) {
                                ImageView graphic = (ImageView) source.getGraphic();
                            }
                        });
                        children.get(count).addEventHandler(TreeItem.<T>branchExpandedEvent(), e -> {
                            TreeItem<T> source = (TreeItem<T>) e.getSource();
                            T source2 = source.getValue();
                            if (!isLeaf(source2) && source.isExpanded()) {
                                ImageView graphic = (ImageView) source.getGraphic();
                            }
                        });
                        count++;
                    }
                }
                return children;
            }
        }

        // Empty list for a null value, a leaf value, or a null result from the listing.
        return FXCollections.emptyObservableList();
    }
}
