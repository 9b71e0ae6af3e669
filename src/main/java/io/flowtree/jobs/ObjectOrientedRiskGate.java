/*
 * Scores a code change against a fixed set of object-oriented concerns and returns them as an
 * EnumSet of Signal values. evaluate first sets the two name-based signals from its arguments. It
 * then strips trailing comments from each added line and runs four pattern checks on it, and each
 * signal is added at most once however many lines match. The derivable-parameter check runs last
 * over all added lines together, because it compares them with field types collected from the
 * whole host source. All patterns are compiled once as static constants and the class holds no
 * instance fields, so one instance can evaluate any number of units.
 */
package io.flowtree.jobs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flags code contributions that resemble procedural misuse of an object-oriented
 * codebase: new static members, type checks, lambdas passed through calls,
 * collaborators passed as parameters when the class already holds them, and
 * release callbacks.
 * <p>
 * The checks read only the added lines of a change (and, for the
 * derivable-parameter check, the current source of the host file), using
 * regular-expression scans.
 */
class ObjectOrientedRiskGate {

	/**
	 * One detected object-oriented concern.
	 */
	enum Signal {
		/** A brand-new type was added. */
		NEW_CLASS("new class"),

		/** The type's name ends with an assertive suffix, signalling procedural grouping. */
		SUSPICIOUS_NAME("name asserts a type (Util/Helper/Model/Block/Config)"),

		/** The change adds a static member to the host. */
		NEW_STATIC("added static member"),

		/** The change adds an instanceof test or a cast. */
		INSTANCEOF_OR_CAST("added instanceof or cast"),

		/** A lambda or method reference is passed as an argument. */
		LAMBDA_ARGUMENT("lambda or method reference passed as an argument"),

		/** A public method takes a collaborator the class already holds as a field. */
		DERIVABLE_PARAMETER("public method takes a collaborator the class already holds"),

		/** The change adds a release callback, a Cleaner, a phantom reference or a finalizer. */
		RELEASE_CALLBACK("added a release callback, Cleaner or finalizer instead of an owning object");

		/** Human-readable summary used in the review report. */
		private final String description;

		/**
		 * Creates a signal carrying its review-report description.
		 *
		 * @param description one-line explanation of what was detected
		 */
		Signal(String description) {
			this.description = description;
		}

		/**
		 * Returns the one-line explanation shown in the review.
		 *
		 * @return signal description
		 */
		String description() {
			return description;
		}
	}

	/** Type-name suffixes that read as assertive procedural grouping rather than an object. */
	private static final List<String> ASSERTIVE_NAME_SUFFIXES = List.of("Util", "Helper", "Model", "Block", "Config");

	/** An added member declared {@code static}. */
	private static final Pattern STATIC_MEMBER = Pattern.compile("^(?:(?:public|private|protected|final|abstract|synchronized)\\s+)*static\\b");

	/** A cast to an uppercase type, e.g. {@code (Foo) bar}; excludes primitive and array casts. */
	private static final Pattern CAST = Pattern.compile("(?<!\\w|\\bif\\s|\\bwhile\\s)\\(\\s*[A-Z][A-Za-z0-9_.]*(?:<[^()]*>)?\\s*\\)\\s*[A-Za-z0-9_(\"'!]");

	/** A lambda ({@code ->}) in argument position, i.e. between an opening call and the end of the statement. */
	private static final Pattern LAMBDA_ARG = Pattern.compile("\\w\\s*\\([^;]*->");

	/** A method reference ({@code Owner::member}) in argument position. */
	private static final Pattern METHOD_REF_ARG = Pattern.compile("\\w\\s*\\([^;]*[\\w.]+::\\w");

	/**
	 * Release arrangement: a Runnable/Consumer named for cleanup, a release registration,
	 * an adopted Runnable, a Cleaner, a PhantomReference or a finalizer.
	 */
	private static final Pattern RELEASE_CALLBACK = Pattern.compile(
			"\\b(?:Runnable|Consumer<[^>]*>)>?\\s+\\w*(?i:release|cleanup|clean|dispose|free|finaliz)\\w*"
					+ "|\\b(?:add|register|on)\\w*(?:Release|Cleanup|Disposal)\\s*\\("
					+ "|\\badopt\\s*\\(\\s*Runnable\\b"
					+ "|\\bCleaner\\b|\\bPhantomReference\\b|\\bvoid\\s+finalize\\s*\\(");

	/** A public or protected method header, capturing its parameter list. */
	private static final Pattern PUBLIC_METHOD = Pattern.compile(
			"\\b(?:public|protected)\\b[^;{(]*[\\w>\\]]\\s+\\w+\\s*\\(([^)]*)\\)");

	/** A field declaration line, capturing its type name. */
	private static final Pattern FIELD_DECLARATION = Pattern.compile(
			"^(?:public|private|protected)\\s+(?:static\\s+|final\\s+|transient\\s+|volatile\\s+)*([A-Z][A-Za-z0-9_]*)(?:<[^;=]*>)?(?:\\[\\])?\\s+\\w+\\s*[=;]");

	/** A single parameter, capturing its type name. */
	private static final Pattern PARAMETER_TYPE = Pattern.compile(
			"^(?:final\\s+)?(?:@\\w+\\s+)*([A-Z][A-Za-z0-9_]*)(?:<[^>]*>)?(?:\\[\\])?\\s+\\w+$");

	/**
	 * Evaluates one source unit and returns the {@link Signal}s it raises, in the
	 * order {@link Signal} declares them.
	 *
	 * @param simpleClassName the unit's simple name, or {@code null} if unknown
	 * @param newClass was this type added in this change
	 * @param addedLines the contribution's added source lines
	 * @param content the full source of the host file as it stands now, or
	 *        {@code null} when it is not available
	 * @return the detected signals, possibly empty
	 */
	EnumSet<Signal> evaluate(String simpleClassName, boolean newClass, List<String> addedLines, String content) {
		// EnumSet iterates in enum declaration order, which gives the returned set the documented
		// order; adding a signal already present changes nothing.
		EnumSet<Signal> signals = EnumSet.noneOf(Signal.class);
		if (newClass) {
			signals.add(Signal.NEW_CLASS);
		}
		if (hasAssertiveName(simpleClassName)) {
			signals.add(Signal.SUSPICIOUS_NAME);
		}

		// A null line list is treated as empty, so both the loop and the derivable-parameter check
		// see no lines instead of failing.
		List<String> added = addedLines == null ? List.of() : addedLines;
		for (String line : added) {
			// The comment is removed before trimming, so a line holding only a comment becomes
			// empty and is skipped. Trimming matters because STATIC_MEMBER is anchored at the line
			// start, so an indented 'private static int x;' only matches once its leading
			// whitespace is gone.
			String code = stripComment(line).trim();
			if (code.isEmpty()) {
				continue;
			}
			// With the ^ anchor, find succeeds only when the line opens with zero or more
			// modifiers and then static, so 'public final static int N = 1;' matches, while
			// 'staticValue = 1;' fails on the word boundary after static.
			if (STATIC_MEMBER.matcher(code).find()) {
				signals.add(Signal.NEW_STATIC);
			}
			if (hasInstanceofOrCast(code)) {
				signals.add(Signal.INSTANCEOF_OR_CAST);
			}
			// Both patterns need a word character and '(' before the arrow or '::', with no
			// semicolon in between. So 'list.forEach(x -> f(x))' and 'map(Foo::bar)' match, while
			// 'Runnable r = () -> go();' does not, because the '(' before its arrow follows '= '
			// rather than a word character.
			if (LAMBDA_ARG.matcher(code).find() || METHOD_REF_ARG.matcher(code).find()) {
				signals.add(Signal.LAMBDA_ARGUMENT);
			}
			if (RELEASE_CALLBACK.matcher(code).find()) {
				signals.add(Signal.RELEASE_CALLBACK);
			}
		}
		// This runs after the loop because it needs the whole added-line list at once, together
		// with the host's field types.
		if (hasDerivableParameter(added, content)) {
			signals.add(Signal.DERIVABLE_PARAMETER);
		}
		return signals;
	}

	/**
	 * True when the type's name ends with one of the assertive procedural suffixes.
	 *
	 * @param simpleClassName the type's simple name
	 * @return whether the name ends with an assertive suffix
	 */
	private boolean hasAssertiveName(String simpleClassName) {
		// An unknown name never raises the suspicious-name signal.
		if (simpleClassName == null) {
			return false;
		}
		// Matching is a case-sensitive suffix test, so 'StringUtil' and 'AppConfig' match, while
		// 'Utilities' and 'configLoader' do not.
		for (String suffix : ASSERTIVE_NAME_SUFFIXES) {
			if (simpleClassName.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when an added line contains an instanceof test or a reference cast.
	 *
	 * @param code the added line with its trailing comment removed and trimmed
	 * @return whether the line carries a type test
	 */
	private boolean hasInstanceofOrCast(String code) {
		// The word boundaries keep an identifier like 'instanceofCheck' from matching, and
		// String.matches needs the surrounding .* because it must match the whole line.
		if (code.matches(".*\\binstanceof\\b.*")) {
			return true;
		}
		// CAST needs an uppercase-led type in parentheses followed by the start of an operand. So
		// '(Foo) bar' and '(List<String>) x' match, '(int) x' fails on the lowercase letter, and
		// 'run(Foo);' fails because ';' cannot start an operand.
		return CAST.matcher(code).find();
	}

	/**
	 * True when the change adds a public or protected method whose parameter is a
	 * type the host already holds as a field, so the object could supply the value itself.
	 *
	 * @param addedLines the added source lines
	 * @param content the full source of the host file, or {@code null}
	 * @return whether a derivable collaborator is taken as a parameter
	 */
	private boolean hasDerivableParameter(List<String> addedLines, String content) {
		// Without the host source there are no fields to compare against, so the check reports
		// nothing.
		if (content == null) {
			return false;
		}
		List<String> fieldTypes = fieldTypes(content);
		// With no field types nothing can match, so the added lines are not scanned at all.
		if (fieldTypes.isEmpty()) {
			return false;
		}
		for (String line : addedLines) {
			// Only the first public or protected header on each line is examined, and its
			// parameter list must close on that same line, since the captured group stops at the
			// first ')'.
			Matcher method = PUBLIC_METHOD.matcher(stripComment(line));
			if (!method.find()) {
				continue;
			}
			// For example, with the host field 'private final Repository repo;', an added 'public
			// void save(Repository r, int n)' yields the parameter types [Repository], and the
			// check returns true at once.
			for (String type : parameterTypes(method.group(1))) {
				if (fieldTypes.contains(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the type names the source declares as fields.
	 *
	 * @param content the host file's source
	 * @return the field type names, in declaration order
	 */
	private List<String> fieldTypes(String content) {
		List<String> types = new ArrayList<>();
		// Lines are split on newlines and trimmed so that indented fields meet the ^ anchor. A
		// declaration is collected only with an explicit access modifier and an uppercase-led
		// type, so package-private and primitive fields are never collected.
		for (String line : content.split("\n")) {
			Matcher m = FIELD_DECLARATION.matcher(line.trim());
			if (m.find()) {
				types.add(m.group(1));
			}
		}
		return types;
	}

	/**
	 * Returns the type names of the parameters in a method's parameter list.
	 *
	 * @param parameterList the contents between the method's parentheses
	 * @return the parameter type names; empty for a no-argument method
	 */
	private List<String> parameterTypes(String parameterList) {
		List<String> types = new ArrayList<>();
		// A no-argument header such as 'run()' captures an empty or blank list and yields no
		// types.
		if (parameterList == null || parameterList.isBlank()) {
			return types;
		}
		for (String parameter : splitParameters(parameterList)) {
			Matcher m = PARAMETER_TYPE.matcher(parameter.trim());
			// matches requires the whole trimmed parameter to be a type followed by a name, so
			// 'String... args' and lowercase primitive types contribute no type.
			if (m.matches()) {
				types.add(m.group(1));
			}
		}
		return types;
	}

	/**
	 * Splits a parameter list on top-level commas, keeping generic arguments together.
	 *
	 * @param parameterList the contents between the method's parentheses
	 * @return the individual parameter declarations
	 */
	private List<String> splitParameters(String parameterList) {
		List<String> parameters = new ArrayList<>();
		// depth counts open angle brackets, so a comma inside generic arguments is not treated as
		// a separator.
		int depth = 0;
		int start = 0;
		for (int i = 0; i < parameterList.length(); i++) {
			char c = parameterList.charAt(i);
			if (c == '<') {
				depth++;
			} else if (c == '>') {
				depth--;
			} else if (c == ',' && depth == 0) {
				parameters.add(parameterList.substring(start, i));
				start = i + 1;
			}
		}
		// The last segment is always added, so a list with no top-level comma yields exactly one
		// element.
		parameters.add(parameterList.substring(start));
		return parameters;
	}

	/**
	 * Removes a trailing line comment so narrative prose is never scanned as code.
	 *
	 * @param line one added source line
	 * @return the line with any {@code //} comment removed
	 */
	private String stripComment(String line) {
		// Everything from the first '//' onward is dropped, so 'x = 1; // static' becomes 'x = 1;
		// ' and the words in the comment raise no signal.
		int comment = line.indexOf("//");
		return comment >= 0 ? line.substring(0, comment) : line;
	}

}
