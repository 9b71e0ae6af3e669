/*
 * Turns a NoteAudioNode hierarchy into tree items. listChildren expands branch nodes, isLeaf stops
 * at null values and AudioProviderNode values, and create builds each child item, giving scene
 * nodes a title based on their position.
 */
package com.galbenia.audio.ui;

import com.galbenia.ui.TreeItemBase;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.galbenia.music.notes.AudioProviderNode;
import org.galbenia.music.notes.NoteAudioNode;
import org.galbenia.studio.notes.SceneAudioNode;

public class NoteAudioTreeItem extends TreeItemBase<NoteAudioNode> {
	private String title;

	/**
	 * By default only non-null values are valid, and every item passes the filter.
	 */
	public NoteAudioTreeItem(NoteAudioNode value) {
		this(value, Objects::nonNull, n -> true);
	}

	public NoteAudioTreeItem(NoteAudioNode value, Predicate<NoteAudioNode> validator, Predicate<TreeItemBase<NoteAudioNode>> filter) {
		super(value, validator, filter);
		reset();
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	@Override
	protected List<NoteAudioNode> listChildren(NoteAudioNode value) {
		// A leaf, a null value, or a branch whose child list is null has no children.
		if (value == null || value.getChildren() == null || isLeaf(value)) {
			return Collections.emptyList();
		} else {
			// Non-leaf children without any children of their own are replaced by null
			return value.getChildren().stream()
					.map(c -> c != null && !isLeaf(c) && c.getChildren() == null ? null : c)
					.map(c -> c != null && !isLeaf(c) && c.getChildren().isEmpty() ? null : c)
					.toList();
		}
	}

	@Override
	protected boolean isLeaf(NoteAudioNode value) {
		return value == null || value instanceof AudioProviderNode;
	}

	@Override
	protected TreeItemBase<NoteAudioNode> create(int index, NoteAudioNode value,
												 Predicate<NoteAudioNode> validator,
												 Predicate<TreeItemBase<NoteAudioNode>> filter) {
		NoteAudioTreeItem item = new NoteAudioTreeItem(value, validator, filter);
		// Titles follow position: index 0 becomes "Selected" and index 3 becomes "Channel 3".
		// Other nodes keep a null title.
		if (value instanceof SceneAudioNode) item.setTitle(index == 0 ? "Selected" : "Channel " + index);
		return item;
	}
}
