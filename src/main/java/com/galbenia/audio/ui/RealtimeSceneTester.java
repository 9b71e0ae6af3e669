package com.galbenia.audio.ui;

import javafx.application.Application;

/**
 * Entry point for the realtime scene tester application.
 *
 * <p>Launches {@link RealtimeSceneTesterJavaFX} with the command-line arguments.</p>
 *
 * @see RealtimeSceneTesterJavaFX
 */
public class RealtimeSceneTester {
	/**
	 * The arguments go to the JavaFX application, which reads them through its parameters.
	 */
	public static void main(String[] args) {
		Application.launch(RealtimeSceneTesterJavaFX.class, args);
	}
}
