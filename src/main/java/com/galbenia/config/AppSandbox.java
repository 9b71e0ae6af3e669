/*
 * Reports whether the process runs in an app container: either the container id variable is
 * non-blank or the home path contains a Library/Containers segment. current() reads the process
 * environment and user.home once at class load, while the constructor evaluates any given map and
 * home.
 */
package com.galbenia.config;

import java.io.File;
import java.util.Map;

public final class AppSandbox {
	public static final String CONTAINER_ID_VARIABLE = "APP_SANDBOX_CONTAINER_ID";

	private static final String CONTAINER_HOME_SEGMENT =
			File.separator + "Library" + File.separator + "Containers" + File.separator;
	private static final AppSandbox CURRENT =
			new AppSandbox(System.getenv(), System.getProperty("user.home"));

	private final Map<String, String> environment;
	private final String home;

	public AppSandbox(Map<String, String> environment, String home) {
		this.environment = environment;
		this.home = home;
	}

	public static AppSandbox current() {
		return CURRENT;
	}

	public boolean isActive() {
		String container = environment.get(CONTAINER_ID_VARIABLE);
		if (container != null && !container.isBlank()) return true;

		return home != null && home.contains(CONTAINER_HOME_SEGMENT);
	}
}
