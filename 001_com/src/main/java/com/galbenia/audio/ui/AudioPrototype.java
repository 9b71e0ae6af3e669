package com.galbenia.audio.ui;

import java.util.List;

/** Immutable summary of an audio prototype for display in the UI list. */
public record AudioPrototype(
	String displayName,
	String filePath,
	int communitySize,
	double centrality,
	String identifier,
	List<String> memberIdentifiers
) { }
