/*
 * Scans one class's change for object-oriented risk signals and returns the set found. evaluate
 * checks the class name and whether the class is new once. It then strips the trailing `//`
 * comment from each added line and tests it against the static, cast/instanceof and lambda
 * patterns. Last, it compares parameter types of added public or protected methods with field
 * types declared in the full source. All state is the static, immutable patterns, so evaluate can
 * be called any number of times.
 */
package io.flowtree.jobs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ObjectOrientedRiskGate {

	/**
	 * Each constant carries a readable description. evaluate collects them in an EnumSet, so
	 * iterating the result follows declaration order.
	 */
	enum Signal {
		NEW_CLASS("new class"),
		SUSPICIOUS_NAME("name asserts a type (Util/Helper/Model/Block/Config)"),
		NEW_STATIC("added static member"),
		INSTANCEOF_OR_CAST("added instanceof or cast"),
		LAMBDA_ARGUMENT("lambda or method reference passed as an argument"),
		DERIVABLE_PARAMETER("public method takes a collaborator the class already holds");

		private final String description;

		Signal(String description) { this.description = description; }

		String description() { return description; }
	}

	private static final List<String> ASSERTIVE_NAME_SUFFIXES =
			List.of("Util", "Helper", "Model", "Block", "Config");

	/**
	 * Anchored at the start of the trimmed line, with any run of modifiers before `static`:
	 * "private final static int X" matches, but a line that only mentions `static` later does not.
	 */
	private static final Pattern STATIC_MEMBER =
			Pattern.compile("^(?:(?:public|private|protected|final|abstract|synchronized)\\s+)*static\\b");
	/**
	 * A parenthesised capitalised type, optionally qualified or generic, followed by the start of
	 * an operand. "(String) obj" matches, while "call(Foo) x" is rejected by the word-character
	 * lookbehind and "if (Done) run()" by the if/while lookbehind.
	 */
	private static final Pattern CAST = Pattern.compile(
			"(?<!\\w|\\bif\\s|\\bwhile\\s)\\(\\s*[A-Z][A-Za-z0-9_.]*(?:<[^()]*>)?\\s*\\)\\s*[A-Za-z0-9_(\"'!]");
	/**
	 * An arrow after a call's opening parenthesis with no semicolon between, on one line:
	 * "list.forEach(x -> f(x))" matches.
	 */
	private static final Pattern LAMBDA_ARG = Pattern.compile("\\w\\s*\\([^;]*->");
	/**
	 * A qualified name with `::` inside a call's parentheses, for example "map(Foo::bar)".
	 */
	private static final Pattern METHOD_REF_ARG = Pattern.compile("\\w\\s*\\([^;]*[\\w.]+::\\w");
	/**
	 * Group 1 is the text inside the first parentheses after the method name, up to the first `)`.
	 * Only a parameter list closed on the same line is seen whole.
	 */
	private static final Pattern PUBLIC_METHOD =
			Pattern.compile("\\b(?:public|protected)\\b[^;{(]*[\\w>\\]]\\s+\\w+\\s*\\(([^)]*)\\)");
	/**
	 * Needs an access modifier and a capitalised type, and captures the bare type name: "private
	 * final Repo repo;" gives "Repo". Package-private and primitive fields are not captured.
	 */
	private static final Pattern FIELD_DECLARATION = Pattern.compile(
			"^(?:public|private|protected)\\s+(?:static\\s+|final\\s+|transient\\s+|volatile\\s+)*"
					+ "([A-Z][A-Za-z0-9_]*)(?:<[^;=]*>)?(?:\\[\\])?\\s+\\w+\\s*[=;]");
	private static final Pattern PARAMETER_TYPE =
			Pattern.compile("^(?:final\\s+)?(?:@\\w+\\s+)*([A-Z][A-Za-z0-9_]*)(?:<[^>]*>)?(?:\\[\\])?\\s+\\w+$");

	/**
	 * addedLines may be null and is then treated as empty. A null content only disables the
	 * derivable-parameter check.
	 */
	EnumSet<Signal> evaluate(String simpleClassName, boolean newClass,
							 List<String> addedLines, String content) {
		EnumSet<Signal> signals = EnumSet.noneOf(Signal.class);

		if (newClass) signals.add(Signal.NEW_CLASS);
		if (hasAssertiveName(simpleClassName)) signals.add(Signal.SUSPICIOUS_NAME);

		List<String> added = addedLines == null ? List.of() : addedLines;
		for (String line : added) {
			// Stripping before trimming lets a comment-only line become empty and be skipped.
			String code = stripComment(line).trim();
			if (code.isEmpty()) continue;

			if (STATIC_MEMBER.matcher(code).find()) signals.add(Signal.NEW_STATIC);
			if (hasInstanceofOrCast(code)) signals.add(Signal.INSTANCEOF_OR_CAST);
			if (LAMBDA_ARG.matcher(code).find() || METHOD_REF_ARG.matcher(code).find()) {
				signals.add(Signal.LAMBDA_ARGUMENT);
			}
		}

		// Runs once after the loop on the null-safe list, because it needs the field types from
		// the whole content rather than from one line.
		if (hasDerivableParameter(added, content)) signals.add(Signal.DERIVABLE_PARAMETER);

		return signals;
	}

	private boolean hasAssertiveName(String simpleClassName) {
		if (simpleClassName == null) return false;
		for (String suffix : ASSERTIVE_NAME_SUFFIXES) {
			// Case-sensitive suffix test: "UserModel" matches, "Modeler" does not.
			if (simpleClassName.endsWith(suffix)) return true;
		}
		return false;
	}

	private boolean hasInstanceofOrCast(String code) {
		// String.matches needs the whole line to match, so the `.*` wrappers turn it into a
		// word-bounded search.
		if (code.matches(".*\\binstanceof\\b.*")) return true;
		return CAST.matcher(code).find();
	}

	/**
	 * Returns true at the first added method parameter whose type equals a declared field type.
	 * With content "private Repo repo;" and the added line "public void sync(Repo other) {", the
	 * result is true.
	 */
	private boolean hasDerivableParameter(List<String> addedLines, String content) {
		if (content == null) return false;

		List<String> fieldTypes = fieldTypes(content);
		if (fieldTypes.isEmpty()) return false;

		for (String line : addedLines) {
			Matcher method = PUBLIC_METHOD.matcher(stripComment(line));
			if (!method.find()) continue;

			for (String type : parameterTypes(method.group(1))) {
				if (fieldTypes.contains(type)) return true;
			}
		}
		return false;
	}

	/**
	 * Each line is matched on its own, one type per matching line. Duplicates are kept, which is
	 * harmless because callers only test membership.
	 */
	private List<String> fieldTypes(String content) {
		List<String> types = new ArrayList<>();
		for (String line : content.split("\n")) {
			Matcher m = FIELD_DECLARATION.matcher(line.trim());
			if (m.find()) types.add(m.group(1));
		}
		return types;
	}

	private List<String> parameterTypes(String parameterList) {
		List<String> types = new ArrayList<>();
		if (parameterList == null || parameterList.isBlank()) return types;

		for (String parameter : splitParameters(parameterList)) {
			Matcher m = PARAMETER_TYPE.matcher(parameter.trim());
			if (m.matches()) types.add(m.group(1));
		}
		return types;
	}

	/**
	 * Splits on commas outside angle brackets. "Map<K, V> m, int n" reaches the first comma at
	 * depth 1 and skips it, then splits at the second, giving "Map<K, V> m" and " int n".
	 */
	private List<String> splitParameters(String parameterList) {
		List<String> parameters = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < parameterList.length(); i++) {
			char c = parameterList.charAt(i);
			if (c == '<') depth++;
			else if (c == '>') depth--;
			else if (c == ',' && depth == 0) {
				parameters.add(parameterList.substring(start, i));
				start = i + 1;
			}
		}
		// The text after the last comma, or the whole list when there is none, is always added, so
		// a non-blank list yields at least one entry.
		parameters.add(parameterList.substring(start));
		return parameters;
	}

	/**
	 * Cuts at the first "//" anywhere in the line; a line without one is returned unchanged.
	 */
	private String stripComment(String line) {
		int comment = line.indexOf("//");
		return comment >= 0 ? line.substring(0, comment) : line;
	}
}
