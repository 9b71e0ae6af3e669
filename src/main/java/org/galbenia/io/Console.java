/*
 * A tree of text consoles. The root writes plain lines to standard output and warnings to standard
 * error; every child hands its text to its own listeners and then to its parent, so one line
 * reaches each listener on its path exactly once and is printed once, by the root. A console also
 * keeps named timing metrics and gives out ConsoleFeatures views that tag lines with a class name.
 */
package org.galbenia.io;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Destination for the text that the program reports: progress lines and warnings.
 *
 * <p>Consoles form a tree under {@link #root()}. Text written to a console goes first to the
 * listeners registered on that console, then to its parent, and finally the root prints it. A
 * listener therefore sees everything written to its console and to the consoles below it.</p>
 */
public class Console {
	/** The one console at the top of the tree. */
	private static final Console ROOT = new Console(null);

	private final Console parent;
	private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, TimingMetric> timings = new ConcurrentHashMap<>();

	private Console(Console parent) {
		this.parent = parent;
	}

	/**
	 * The console at the top of the tree, which prints to standard output and standard error.
	 *
	 * @return the root console
	 */
	public static Console root() {
		return ROOT;
	}

	/**
	 * Creates a console below this one. Its text goes to its own listeners and then on to this
	 * console.
	 *
	 * @return a new child console
	 */
	public Console child() {
		return new Console(this);
	}

	/**
	 * A view of this console for code that is not itself a {@link ConsoleFeatures}: its
	 * {@link ConsoleFeatures#log(String) log} and {@link ConsoleFeatures#warn(String) warn}
	 * write here, tagged with the simple name of the given class.
	 *
	 * @param type the class named at the start of each line
	 * @return features that write to this console
	 */
	public ConsoleFeatures features(Class<?> type) {
		return new Features(this, type);
	}

	/**
	 * Writes one line of text.
	 *
	 * @param text the line, without a line break
	 */
	public void println(String text) {
		deliver(text + System.lineSeparator(), false);
	}

	/**
	 * Writes a warning line, followed by the stack trace of the cause when there is one.
	 *
	 * @param message what went wrong
	 * @param cause   the exception behind it, or {@code null}
	 */
	public void warn(String message, Throwable cause) {
		StringBuilder text = new StringBuilder("WARN: ").append(message).append(System.lineSeparator());
		if (cause != null) {
			StringWriter trace = new StringWriter();
			cause.printStackTrace(new PrintWriter(trace));
			text.append(trace);
		}

		deliver(text.toString(), true);
	}

	/**
	 * The timing metric of the given name kept by this console, created on first use; later calls
	 * with the same name return the same metric.
	 *
	 * @param name the name of the metric
	 * @return the metric
	 */
	public TimingMetric timing(String name) {
		return timings.computeIfAbsent(name, TimingMetric::new);
	}

	/**
	 * Registers a listener that receives every piece of text written to this console or to any
	 * console below it. Each piece ends with a line break.
	 *
	 * @param listener receives the text
	 */
	public void addListener(Consumer<String> listener) {
		listeners.add(listener);
	}

	/**
	 * Hands the text to the listeners here and then up the tree; the root prints it.
	 */
	private void deliver(String text, boolean warning) {
		for (Consumer<String> listener : listeners) {
			try {
				listener.accept(text);
			} catch (RuntimeException e) {
				// A failing listener must not stop the text from reaching the others or the root.
				System.err.println("Console listener failed: " + e);
			}
		}

		if (parent != null) {
			parent.deliver(text, warning);
		} else if (warning) {
			System.err.print(text);
			System.err.flush();
		} else {
			System.out.print(text);
			System.out.flush();
		}
	}

	/**
	 * Puts the name of a class before a message: its simple name, or for an anonymous or local
	 * class its binary name without the package.
	 */
	static String tagged(Class<?> type, String message) {
		String name = type.getSimpleName();
		if (name.isEmpty()) {
			name = type.getName();
			name = name.substring(name.lastIndexOf('.') + 1);
		}

		return name + ": " + message;
	}

	/**
	 * The view given out by {@link #features(Class)}.
	 */
	private static final class Features implements ConsoleFeatures {
		private final Console console;
		private final Class<?> type;

		private Features(Console console, Class<?> type) {
			this.console = console;
			this.type = type;
		}

		@Override
		public Console console() {
			return console;
		}

		@Override
		public void log(String message) {
			console.println(tagged(type, message));
		}

		@Override
		public void warn(String message, Throwable cause) {
			console.warn(tagged(type, message), cause);
		}
	}
}
