/*
 * A demonstration scene of the modelling dashboard: a name for the Demos menu and a function that
 * builds the scene's nodes afresh each time the demo is loaded.
 */
package com.galbenia.demos;

import java.util.List;
import java.util.function.Supplier;

import javafx.scene.Node;

/**
 * A named scene that can be built on demand.
 */
public class Demo {
	private final String name;
	private final Supplier<List<Node>> builder;

	/**
	 * A demo with the given menu name, whose nodes the builder makes.
	 */
	public Demo(String name, Supplier<List<Node>> builder) {
		this.name = name;
		this.builder = builder;
	}

	/** The name shown in the Demos menu. */
	public String getName() { return name; }

	/** Builds new nodes of the demo's scene. */
	public List<Node> build() { return builder.get(); }
}
