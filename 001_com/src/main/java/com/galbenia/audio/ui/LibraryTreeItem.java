package com.galbenia.audio.ui;

import com.galbenia.ui.TreeItemBase;

import io.galbenia.relation.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.collections.ObservableList;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProviderTree;

/**
 * A node in the library tree.
 *
 * <p>Children are the entity's filesystem children, and — for a directory — also the
 * {@link Audio.AudioLayerGroup}s recorded as belonging there, shown as folder-like group
 * rows, and the saved patterns placed there, shown as leaves. A group row's children are
 * its member layers, resolved back to files through {@link #memberResolver}. A
 * single-layer group is a leaf: its first member is opened directly. Items created under
 * a group or pattern row carry no groups or patterns of their own.</p>
 *
 * @see LibraryNode
 * @see LibraryGroups
 */
public class LibraryTreeItem extends TreeItemBase<LibraryNode> implements FileWaveDataProviderTree<LibraryTreeItem>, Supplier<FileWaveDataProvider> {
	private LibraryTreeItem parent;
	private long lastUpdate;
	private String canonicalPath;

	private final LibraryGroups groups;
	private final LibraryPatterns patterns;
	private final Function<String, File> memberResolver;
	/**
	 * Minus one never equals a provider generation, so the first getChildren at the root always
	 * records the current values.
	 */
	private long builtGeneration = -1;
	private long builtPatternGeneration = -1;

	/** Build the tree item rooted at the given file (no groups or patterns). */
	public LibraryTreeItem(File file, Predicate<File> validator, Predicate<TreeItemBase<LibraryNode>> filter) {
		this(null, new LibraryNode.FileNode(file), nodeValidator(validator),
				filter, null, LibraryPatterns.NONE, null);
	}

	private LibraryTreeItem(LibraryTreeItem parent, LibraryNode value,
							Predicate<LibraryNode> validator,
							Predicate<TreeItemBase<LibraryNode>> filter,
							LibraryGroups groups, LibraryPatterns patterns,
							Function<String, File> memberResolver) {
		super(value, validator, filter);
		this.parent = parent;
		this.groups = groups;
		this.patterns = patterns == null ? LibraryPatterns.NONE : patterns;
		this.memberResolver = memberResolver;

		// Items start selected, so active() is true for every new node.
		setSelected(true);

		File file = LibraryNode.fileOf(value);
		if (file != null) {
			try {
				this.canonicalPath = file.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Any selection change marks this node and all ancestors as updated, which changes their
		// signature.
		selectedProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal == null) return;
			recordUpdate();
		});

		reset();
	}

	@Override
	public BooleanSupplier active() {
		return this::isSelected;
	}

	@Override
	public FileWaveDataProvider get() {
		// Only a leaf yields audio.
		if (!isLeaf()) return null;

		// A group row has no file of its own, so open its first member layer.
		if (getValue() instanceof LibraryNode.GroupNode groupNode) {
			// A single-layer group is a leaf, so its first resolved member stands in for the
			// group; with no resolvable member nothing is played.
			List<LibraryNode> members = groupLayerNodes(groupNode.group());
			if (members.isEmpty()) return null;
			File member = LibraryNode.fileOf(members.get(0));
			return member == null ? null : new FileWaveDataProvider(pathOf(member));
		}

		if (getCanonicalPath() == null) return null;
		return new FileWaveDataProvider(getCanonicalPath());
	}

	@Override
	public String signature() {
		// The signature is the last update time in milliseconds, so two updates in the same
		// millisecond give the same signature.
		return String.valueOf(lastUpdate);
	}

	/** Record a change and propagate up the tree. */
	public void recordUpdate() {
		this.lastUpdate = System.currentTimeMillis();
		if (parent != null) parent.recordUpdate();
	}

	@Override
	public void reset() {
		super.reset();
		this.lastUpdate = System.currentTimeMillis();
	}

	@Override
	public ObservableList getChildren(boolean includeAll) {
		// When groups or patterns change after the tree was built, drop the
		// lazily-built cache so the next expansion rebuilds with them present.
		if (parent == null) {
			boolean changed = false;

			if (groups != null) {
				long current = groups.generation();
				if (current != builtGeneration) {
					builtGeneration = current;
					changed = true;
				}
			}

			if (patterns != null) {
				long current = patterns.generation();
				if (current != builtPatternGeneration) {
					builtPatternGeneration = current;
					changed = true;
				}
			}

			// An unbuilt tree is not reset, since its first build already sees the new groups and
			// patterns.
			if (changed && hasBuiltChildren()) reset();
		}

		return super.getChildren(includeAll);
	}

	@Override
	public String getResourcePath() {
		return getCanonicalPath();
	}

	/** The filesystem path, or null for a node without a file. */
	public String getCanonicalPath() {
		return canonicalPath;
	}

	@Override
	public String getRelativePath(String path) {
		File file = LibraryNode.fileOf(getValue());
		// Group and pattern rows have no file, so the path is returned unchanged.
		if (file == null) return path; // nodes without a file: fall back to the raw path
		return FileWaveDataProviderTree.getRelativePath(file, path);
	}

	@Override
	protected List<LibraryNode> listChildren(LibraryNode value) {
		// A group row's children are its member layers, resolved to file nodes.
		if (value instanceof LibraryNode.GroupNode groupNode) {
			return groupLayerNodes(groupNode.group());
		}

		File file = LibraryNode.fileOf(value);
		if (file == null) return List.of();

		List<LibraryNode> children = new ArrayList<>();
		// listFiles gives null for a non-directory or unreadable directory, which yields no file
		// children.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) children.add(new LibraryNode.FileNode(f));
		}

		// Superimpose the groups recorded for this directory as folder rows.
		if (groups != null && file.isDirectory()) {
			List<Audio.AudioLayerGroup> here = groups.groupsIn(file);
			if (here != null) {
				for (Audio.AudioLayerGroup g : here) {
					children.add(new LibraryNode.GroupNode(g));
				}
			}
		}

		// Superimpose the patterns stored for this directory as leaves.
		if (patterns != null && file.isDirectory()) {
			List<LibraryNode.PatternNode> here = patterns.patternsIn(file);
			if (here != null) children.addAll(here);
		}

		return children;
	}

	/** Resolve a group's member layers to the file nodes they reference. */
	private List<LibraryNode> groupLayerNodes(Audio.AudioLayerGroup group) {
		List<LibraryNode> nodes = new ArrayList<>();
		// Without a resolver no member can be mapped to a file, so the group shows no members.
		if (memberResolver == null) return nodes;

		for (Audio.AudioLayer layer : group.getLayersList()) {
			String ref = LibraryNode.audioRef(layer);
			// Layers whose references cannot be resolved are silently dropped, so a group can list
			// fewer members than its layer count.
			if (ref == null) continue; // no reference to resolve

			File file = memberResolver.apply(ref);
			if (file != null) nodes.add(new LibraryNode.FileNode(file));
		}

		return nodes;
	}

	@Override
	protected boolean isLeaf(LibraryNode value) {
		// A group with at most one layer is displayed as a single row;
		// a multi-layer group expands to its members.
		if (value instanceof LibraryNode.GroupNode g) return g.group().getLayersCount() <= 1;
		// A saved pattern does not expand.
		if (value instanceof LibraryNode.PatternNode) return true;
		File file = LibraryNode.fileOf(value);
		return file == null || !file.isDirectory();
	}

	@Override
	protected TreeItemBase<LibraryNode> create(int index, LibraryNode value,
											   Predicate<LibraryNode> validator,
											   Predicate<TreeItemBase<LibraryNode>> filter) {
		// Only file nodes carry groups and patterns; group and pattern rows do not nest them.
		boolean container = !(value instanceof LibraryNode.GroupNode) && !(value instanceof LibraryNode.PatternNode);
		// Passing null groups stops group and pattern rows appearing beneath members; the resolver
		// is kept so nested lookups still work.
		return new LibraryTreeItem(this, value, validator, filter, container ? groups : null, container ? patterns : null, memberResolver);
	}

	@Override
	public Stream<LibraryTreeItem> children(boolean includeThis) {
		List built = getChildren(true);
		// The list is copied first, so rebuilding children during traversal does not disturb the
		// stream.
		Stream<LibraryTreeItem> stream = built == null ? Stream.empty()
				// Group and pattern rows, and everything beneath them, are left out.
				: List.copyOf(built).stream()
						.filter(v -> !(((LibraryTreeItem) v).getValue() instanceof LibraryNode.GroupNode))
						.filter(v -> !(((LibraryTreeItem) v).getValue() instanceof LibraryNode.PatternNode))
						.flatMap(v -> ((Group) v).children());

		return includeThis ? Stream.concat(Stream.of(this), stream) : stream;
	}

	@Override
	protected List<LibraryNode> gatherLeafDescendants(LibraryNode value) {
		// Group and pattern rows contribute no leaves through generic traversal.
		if (value instanceof LibraryNode.GroupNode || value instanceof LibraryNode.PatternNode) {
			return List.of();
		}
		return super.gatherLeafDescendants(value);
	}

	private static Predicate<TreeItemBase<LibraryNode>> nodeFilter(Predicate<String> filter,
																   LibraryGroups groups) {
		return f -> {
			if (f.getValue() instanceof LibraryNode.GroupNode) return true; // group rows are always shown
			if (f.getValue() instanceof LibraryNode.PatternNode) return true; // saved patterns are always shown

			LibraryTreeItem item = f instanceof LibraryTreeItem ? (LibraryTreeItem) f : null;

			// A file claimed by a group is hidden in its directory; it is shown
			// only as a member under the group's row.
			File file = LibraryNode.fileOf(f.getValue());
			// The isGroupMember check keeps a claimed file visible when it is shown under its
			// group's row.
			if (groups != null && item != null && file != null
					&& file.isFile() && !item.isGroupMember()
					&& item.getCanonicalPath() != null
					&& groups.isClaimed(item.getCanonicalPath())) {
				return false;
			}

			// A node stays when it has visible children or its own path passes the filter, so
			// directories with no matching files are hidden.
			return !f.getChildren(false).isEmpty()
					|| (item != null && item.getCanonicalPath() != null
						&& filter.test(item.getCanonicalPath()));
		};
	}

	private static String pathOf(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// If the canonical path cannot be resolved, the absolute path is used so the member
			// still opens.
			return file.getAbsolutePath();
		}
	}

	/** True when this node is a child of a group row (a member entity). */
	public boolean isGroupMember() {
		return parent != null && parent.getValue() instanceof LibraryNode.GroupNode;
	}

	private static Predicate<LibraryNode> nodeValidator(Predicate<File> validator) {
		return node -> {
			File file = LibraryNode.fileOf(node);
			// Nodes without a file, such as group and pattern rows, always pass validation.
			return file == null || validator.test(file);
		};
	}

	/**
	 * Build a tree item rooted at {@code file}, keeping nodes that have visible
	 * children or whose path passes {@code filter}. No groups or patterns are shown.
	 */
	public static LibraryTreeItem of(File file, Predicate<File> validator,
									 Predicate<String> filter) {
		return of(file, validator, filter, null, null);
	}

	/**
	 * As {@link #of(File, Predicate, Predicate)}, with grouping applied: a file claimed
	 * by a group is hidden in its directory, and every directory shows its groups as
	 * folder rows.
	 */
	public static LibraryTreeItem of(File file, Predicate<File> validator,
									 Predicate<String> filter, LibraryGroups groups,
									 Function<String, File> memberResolver) {
		return of(file, validator, filter, groups, LibraryPatterns.NONE, memberResolver);
	}

	/** As {@link #of(File, Predicate, Predicate, LibraryGroups, Function)}, also superimposing pattern leaves. */
	public static LibraryTreeItem of(File file, Predicate<File> validator,
									 Predicate<String> filter, LibraryGroups groups,
									 LibraryPatterns patterns, Function<String, File> memberResolver) {
		return new LibraryTreeItem(null, new LibraryNode.FileNode(file), nodeValidator(validator),
				nodeFilter(filter, groups), groups, patterns, memberResolver);
	}
}
