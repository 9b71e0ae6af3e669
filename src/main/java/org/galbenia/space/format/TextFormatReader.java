/*
 * Reads a line-based text file format: hands out its lines one by one, skipping blank lines and
 * '#' comments, parses numbers from them, and words errors with the format's name and the line
 * number.
 */
package org.galbenia.space.format;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The lines of a text file in some format, read in UTF-8. Each line handed out is trimmed; blank
 * lines and lines starting with '#' are skipped. Errors read
 * "{@code FORMAT line N: what is wrong}", N being the number of the line last handed out
 * (counting from 1, skipped lines included).
 */
public class TextFormatReader {
	private final String format;
	private final BufferedReader reader;
	private int lineNumber;

	/**
	 * A reader of the given stream, whose format is named in errors.
	 */
	public TextFormatReader(String format, InputStream in) {
		this.format = format;
		this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * The next line that is neither blank nor a comment, trimmed; {@code null} at the end.
	 */
	public String nextOrNull() throws IOException {
		String line;

		while ((line = reader.readLine()) != null) {
			lineNumber++;
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) return line;
		}

		return null;
	}

	/**
	 * The next line that is neither blank nor a comment, trimmed.
	 *
	 * @throws IOException the error "the file ends too early" if there is none
	 */
	public String next() throws IOException {
		String line = nextOrNull();
		if (line == null) throw error("the file ends too early");
		return line;
	}

	/**
	 * The first {@code count} numbers of the given text, which are separated by white space;
	 * anything after them is ignored.
	 *
	 * @throws IOException an error if there are fewer, or one of them is not a number
	 */
	public double[] values(String text, int count) throws IOException {
		String trimmed = text.trim();
		String[] words = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");

		if (words.length < count) {
			throw error("expected " + count + " numbers but found " + words.length);
		}

		double[] values = new double[count];

		for (int i = 0; i < count; i++) {
			try {
				values[i] = Double.parseDouble(words[i]);
			} catch (NumberFormatException e) {
				throw error("'" + words[i] + "' is not a number");
			}
		}

		return values;
	}

	/**
	 * An error about the line last handed out, for the caller to throw or report.
	 */
	public IOException error(String message) {
		return new IOException(format + " line " + lineNumber + ": " + message);
	}
}
