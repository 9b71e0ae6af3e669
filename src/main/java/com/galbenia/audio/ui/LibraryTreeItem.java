/*
 * A node in the sample library tree, whose value is a file, a layer group or a stored pattern. A
 * directory's children are its files, then the groups placed in it, then the patterns placed in
 * it; a group's children are its layers resolved to files, and patterns have no children. Only the
 * root watches the group and pattern generation counters, and it resets its children when either
 * one moves. A selection change stamps this node and every ancestor with the current time, and
 * that stamp becomes the signature. The filter built in nodeFilter hides a file claimed by a group
 * everywhere except beneath that group.
 */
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

public class LibraryTreeItem extends TreeItemBase<LibraryNode>
		implements FileWaveDataProviderTree<LibraryTreeItem>, Supplier<FileWaveDataProvider> {
	/**
	 * Null only for the root, which is where generation checks run and where update stamps stop
	 * climbing.
	 */
	private LibraryTreeItem parent;
	private long lastUpdate;
	/**
	 * Stays null for groups and patterns, and for files whose canonical path cannot be read.
	 */
	private String canonicalPath;
	/**
	 * Null when the tree was built without groups, and also for group and pattern nodes and
	 * everything below them.
	 */
	private final LibraryGroups groups;
	private final LibraryPatterns patterns;
	private final Function<String, File> memberResolver;

	/** The group generation this node's children were last built against. */
	private long builtGeneration = -1;

	/** The pattern generation this node's children were last built against. */
	private long builtPatternGeneration = -1;

	public LibraryTreeItem(File file,
						   Predicate<File> validator,
						   Predicate<TreeItemBase<LibraryNode>> filter) {
		// Builds a root with no groups and no resolver, using the filter as given, so no groups
		// appear and group nodes never resolve members.
		this(null, new LibraryNode.FileNode(file), nodeValidator(validator), filter, null,
				LibraryPatterns.NONE, null);
	}

	private LibraryTreeItem(LibraryTreeItem parent,
							LibraryNode value,
							Predicate<LibraryNode> validator,
							Predicate<TreeItemBase<LibraryNode>> filter,
							LibraryGroups groups,
							LibraryPatterns patterns,
							Function<String, File> memberResolver) {
		super(value, validator, filter);
		this.parent = parent;
		this.groups = groups;
		this.patterns = patterns == null ? LibraryPatterns.NONE : patterns;
		this.memberResolver = memberResolver;

		// Selected before the listener below is attached, so the initial state records no update.
		setSelected(true);

		File file = LibraryNode.fileOf(value);
		if (file != null) {
			try {
				canonicalPath = file.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Any selection change, to or from selected, moves lastUpdate here and on every
			// ancestor.
			if (newValue == null) return;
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
		// Only leaves yield audio, so directories and groups with several layers give null.
		if (!isLeaf()) return null;

		if (getValue() instanceof LibraryNode.GroupNode g) {
			// A single-layer group plays the first of its layers that resolves to a file, or
			// nothing when none resolves.
			List<LibraryNode> members = groupLayerNodes(g.group());
			if (members.isEmpty()) return null;

			File member = LibraryNode.fileOf(members.get(0));
			return member == null ? null : new FileWaveDataProvider(pathOf(member));
		}

		if (getCanonicalPath() == null) return null;
		return new FileWaveDataProvider(getCanonicalPath());
	}

	@Override
	public String signature() {
		// The time in milliseconds of the latest reset or selection change at or below this node,
		// so the string changes whenever anything in the subtree changes.
		return String.valueOf(lastUpdate);
	}

	public void recordUpdate() {
		lastUpdate = System.currentTimeMillis();

		// Walks up to the root, so one toggle deep in the tree changes the signature of every
		// ancestor.
		if (parent != null) {
			parent.recordUpdate();
		}
	}

	@Override
	public void reset() {
		super.reset();
		lastUpdate = System.currentTimeMillis();
	}

	@Override
	public ObservableList getChildren(boolean includeAll) {
		// Only the root compares generations; its children are rebuilt through the root's reset.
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

			// When nothing has been built yet, the new generation is only recorded, because the
			// first build reads the current groups and patterns anyway. For example, if groups
			// move from generation 3 to 4 after a listing, the next call sees that 4 differs from
			// 3 and resets.
			if (changed && hasBuiltChildren()) {
				reset();
			}
		}

		return super.getChildren(includeAll);
	}

	@Override
	public String getResourcePath() {
		return getCanonicalPath();
	}

	@Override
	protected String stateKey() {
		LibraryNode value = getValue();
		// Groups and patterns are keyed by their name, just as files are.
		return value == null ? "" : String.valueOf(value.getName());
	}

	public String getCanonicalPath() { return canonicalPath; }

	@Override
	public String getRelativePath(String path) {
		File file = LibraryNode.fileOf(getValue());
		// Groups and patterns have no file, so the path comes back unchanged.
		if (file == null) return path;

		return FileWaveDataProviderTree.getRelativePath(file, path);
	}

	@Override
	protected List<LibraryNode> listChildren(LibraryNode value) {
		if (value instanceof LibraryNode.GroupNode g) {
			return groupLayerNodes(g.group());
		}

		File file = LibraryNode.fileOf(value);
		if (file == null) return List.of();

		List<LibraryNode> children = new ArrayList<>();

		// listFiles returns null for a non-directory or on an I/O error, which leaves no file
		// children.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				children.add(new LibraryNode.FileNode(child));
			}
		}

		if (groups != null && file.isDirectory()) {
			// Groups are placed only in directories, and they come after the files.
			List<Audio.AudioLayerGroup> placed = groups.groupsIn(file);
			if (placed != null) {
				for (Audio.AudioLayerGroup group : placed) {
					children.add(new LibraryNode.GroupNode(group));
				}
			}
		}

		// Patterns come last, after files and groups.
		if (patterns != null && file.isDirectory()) {
			List<LibraryNode.PatternNode> placed = patterns.patternsIn(file);
			if (placed != null) {
				children.addAll(placed);
			}
		}

		return children;
	}

	/**
	 * The layers of a group as file nodes, in the group's own order, skipping layers
	 * whose audio cannot be resolved to a file.
	 */
	private List<LibraryNode> groupLayerNodes(Audio.AudioLayerGroup group) {
		List<LibraryNode> nodes = new ArrayList<>();
		// Without a resolver no layer can be turned into a file, so the group shows no members.
		if (memberResolver == null) return nodes;

		for (Audio.AudioLayer layer : group.getLayersList()) {
			String ref = LibraryNode.audioRef(layer);
			if (ref == null) continue;

			File file = memberResolver.apply(ref);
			if (file == null) continue;

			nodes.add(new LibraryNode.FileNode(file));
		}

		return nodes;
	}

	@Override
	protected boolean isLeaf(LibraryNode value) {
		/*
		 * A group with one layer has nothing to open, so it presents as the sound it
		 * wraps; with any more it is an expandable container of its layers.
		 */
		if (value instanceof LibraryNode.GroupNode g) {
			return g.group().getLayersCount() <= 1;
		}

		/* A pattern is never expanded. */
		if (value instanceof LibraryNode.PatternNode) {
			return true;
		}

		File file = LibraryNode.fileOf(value);
		return file == null || !file.isDirectory();
	}

	@Override
	protected TreeItemBase<LibraryNode> create(int index, LibraryNode value,
											   Predicate<LibraryNode> validator,
											   Predicate<TreeItemBase<LibraryNode>> filter) {
		/* Group and pattern nodes are given no groups or patterns of their own. */
		boolean container = !(value instanceof LibraryNode.GroupNode)
				&& !(value instanceof LibraryNode.PatternNode);
		// Passes this node as the parent, so a child's updates reach it. Beneath a group or
		// pattern there are no groups, and patterns fall back to NONE in the constructor. The
		// resolver is always passed on, so group members can still be resolved.
		return new LibraryTreeItem(this, value, validator, filter,
				container ? groups : null, container ? patterns : null, memberResolver);
	}

	public Stream<LibraryTreeItem> sounds() {
		// The leaves anywhere below this node, excluding the node itself.
		return children(false).filter(TreeItemBase::isLeaf);
	}

	@Override
	public Stream<LibraryTreeItem> children(boolean includeThis) {
		// Streams a snapshot of the built list rather than the live one.
		List built = getChildren(true);
		// Group and pattern children are skipped, so group members count only where they sit in
		// their folders; every other child contributes the stream of its own children.
		Stream<LibraryTreeItem> stream = built == null ? Stream.empty()
				: List.copyOf(built).stream()
					.filter(c -> !(((LibraryTreeItem) c).getValue() instanceof LibraryNode.GroupNode))
					.filter(c -> !(((LibraryTreeItem) c).getValue() instanceof LibraryNode.PatternNode))
					.flatMap(c -> ((Group) c).children());
		return includeThis ? Stream.concat(Stream.of(this), stream) : stream;
	}

	/*
	 * Groups and patterns contribute no leaf descendants; group members are reached
	 * at their own paths through the folder traversal.
	 */
	@Override
	protected List<LibraryNode> gatherLeafDescendants(LibraryNode value) {
		if (value instanceof LibraryNode.GroupNode
				|| value instanceof LibraryNode.PatternNode) return List.of();
		return super.gatherLeafDescendants(value);
	}

	private static Predicate<TreeItemBase<LibraryNode>> nodeFilter(Predicate<String> filter,
																   Predicate<String> nameFilter,
																   LibraryGroups groups) {
		return f -> {
			if (f.getValue() instanceof LibraryNode.GroupNode g) {
				/*
				 * A group has no path of its own, so it is kept when it has no known
				 * members or when any of its members passes the filter.
				 */
				List<File> members = groups == null ? List.of() : groups.membersOf(g.group());
				return members.isEmpty()
						|| members.stream().anyMatch(m -> filter.test(pathOf(m)));
			}

			/* A pattern has no path, so it prunes on its name. */
			if (f.getValue() instanceof LibraryNode.PatternNode p) {
				return nameFilter.test(p.getName());
			}

			// An item of another TreeItemBase subclass has no canonical path here, so it passes
			// only when it has children.
			LibraryTreeItem item = f instanceof LibraryTreeItem li ? li : null;
			File file = LibraryNode.fileOf(f.getValue());

			/*
			 * A file claimed by a group is hidden from the folder hierarchy and is
			 * shown only beneath its group.
			 */
			if (groups != null && item != null && file != null && file.isFile()
					&& !item.isGroupMember() && item.getCanonicalPath() != null
					&& groups.isClaimed(item.getCanonicalPath())) {
				return false;
			}

			// A folder stays while getChildren(false) is not empty, and any node stays when its
			// own path passes the filter; a file whose path could not be read is dropped.
			return !f.getChildren(false).isEmpty()
					|| (item != null && item.getCanonicalPath() != null
						&& filter.test(item.getCanonicalPath()));
		};
	}

	private static String pathOf(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// Falls back to the absolute path when the canonical one cannot be read.
			return file.getAbsolutePath();
		}
	}

	public boolean isGroupMember() {
		// True for files listed beneath a group, which nodeFilter then lets through even though a
		// group claims them.
		return parent != null && parent.getValue() instanceof LibraryNode.GroupNode;
	}

	private static Predicate<LibraryNode> nodeValidator(Predicate<File> validator) {
		return node -> {
			File file = LibraryNode.fileOf(node);
			// Groups and patterns have no file, so they always pass validation.
			return file == null || validator.test(file);
		};
	}

	public static LibraryTreeItem of(File file,
									 Predicate<File> validator,
									 Predicate<String> filter) {
		// Defaults to no groups and no resolver.
		return of(file, validator, filter, null, null);
	}

	public static LibraryTreeItem of(File file,
									 Predicate<File> validator,
									 Predicate<String> filter,
									 LibraryGroups groups,
									 Function<String, File> memberResolver) {
		// Patterns default to NONE.
		return of(file, validator, filter, groups, LibraryPatterns.NONE, memberResolver);
	}

	public static LibraryTreeItem of(File file,
									 Predicate<File> validator,
									 Predicate<String> filter,
									 LibraryGroups groups,
									 LibraryPatterns patterns,
									 Function<String, File> memberResolver) {
		// Every pattern name passes.
		return of(file, validator, filter, name -> true, groups, patterns, memberResolver);
	}

	/**
	 * @param nameFilter decides which patterns are shown by their {@link LibraryNode.PatternNode#getName() name},
	 *     since the {@code filter} that prunes sound paths does not apply to patterns.
	 */
	public static LibraryTreeItem of(File file,
									 Predicate<File> validator,
									 Predicate<String> filter,
									 Predicate<String> nameFilter,
									 LibraryGroups groups,
									 LibraryPatterns patterns,
									 Function<String, File> memberResolver) {
		// Unlike the public constructor, this wraps filter in nodeFilter, which applies group
		// claims and pattern names.
		return new LibraryTreeItem(null,
				new LibraryNode.FileNode(file), nodeValidator(validator),
				nodeFilter(filter, nameFilter, groups), groups, patterns, memberResolver);
	}
}
