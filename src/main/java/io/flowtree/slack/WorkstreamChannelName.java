/*
 * Builds a channel name from a branch path and can pick a variant that no existing workstream
 * already uses. fromBranch sanitizes the path segments and prepends earlier ones while the body is
 * too short. It then adds the prefix and caps the length. uniqueAmong compares the result with
 * existing names and appends a numeric suffix on collision. Instances are immutable and compare by
 * their name string.
 */
package io.flowtree.slack;

import io.flowtree.workstream.Workstream;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * A resolved Slack channel name for a workstream, derived from the workstream's branch.
 *
 * <p>The name is {@code w-} followed by the branch's sanitized final segment. When that segment has fewer than
 * {@value #MIN_SEGMENT_CHARACTERS} characters, preceding non-empty segments are prepended (joined by {@code -})
 * until the segments together reach that count or run out. The result is truncated to {@value #MAX_LENGTH}
 * characters.</p>
 *
 * <p>Usage example:</p>
 * <pre>{@code
 * WorkstreamChannelName name = WorkstreamChannelName.fromBranch("feature/some-work");
 * // name.toString() -> "w-some-work"
 * }</pre>
 */
public final class WorkstreamChannelName
{
	/** Minimum number of segment characters gathered from the branch before earlier segments stop being prepended. */
	public static final int MIN_SEGMENT_CHARACTERS = 4;

	/** Maximum Slack channel name length. */
	public static final int MAX_LENGTH = 80;

	/** Namespace prefix marking channels owned by workstreams. */
	private static final String PREFIX = "w-";

	/** Highest numeric suffix tried when resolving a name collision. */
	private static final int MAX_COLLISION_SUFFIX = 99;

	private final String name;

	private WorkstreamChannelName(String name)
	{
		this.name = name;
	}

	/**
	 * Computes the channel name for a branch.
	 *
	 * @param branch the workstream branch (e.g. {@code feature/some-work})
	 * @return the channel name, or {@code null} if the branch is empty or its final segment has no usable characters
	 */
	public static WorkstreamChannelName fromBranch(String branch)
	{
		if (branch == null || branch.isEmpty())
		{
			return null;
		}
		// The -1 limit keeps empty segments, so a trailing slash leaves an empty final segment and
		// the method returns null.
		String[] segments = branch.split("/", -1);
		String last = sanitize(segments[segments.length - 1]);
		if (last.isEmpty())
		{
			return null;
		}
		StringBuilder joined = new StringBuilder(last);
		int characters = last.length();
		// Example: feature/ui gives last ui, 2 characters and below 4, so feature is prepended,
		// giving feature-ui and 9 counted characters. The loop then stops and the name is
		// w-feature-ui. Joining hyphens are not counted.
		for (int i = segments.length - 2; i >= 0 && characters < MIN_SEGMENT_CHARACTERS; i--)
		{
			String segment = sanitize(segments[i]);
			// Segments that sanitize to nothing, such as the empty one in a//b or a segment of
			// only symbols, are skipped and add no hyphen.
			if (segment.isEmpty())
			{
				continue;
			}
			joined.insert(0, segment + "-");
			characters += segment.length();
		}
		String name = PREFIX + joined;
		if (name.length() > MAX_LENGTH)
		{
			// Trailing hyphens left by the cut are stripped, so the result can end up shorter than
			// 80 characters.
			name = name.substring(0, MAX_LENGTH).replaceAll("-+$", "");
		}
		return new WorkstreamChannelName(name);
	}

	/**
	 * Resolves this name against the channel names already taken by existing workstreams.
	 *
	 * <p>Two workstreams can share a branch's final segment, which would collide on a single channel. When this
	 * name is already taken, a numeric suffix {@code -2}, {@code -3}, … is appended — truncating the body as needed
	 * so the result stays within {@value #MAX_LENGTH} characters — until a free name is found.</p>
	 *
	 * @param existing workstreams whose channel names must not be reused (each name may carry a leading {@code #})
	 * @return this name when it is free, otherwise a free name with a numeric de-duplication suffix, or
	 *         {@code null} if no free name can be found within the collision budget
	 */
	public WorkstreamChannelName uniqueAmong(Collection<Workstream> existing)
	{
		Set<String> taken = new HashSet<>();
		for (Workstream ws : existing)
		{
			String cn = ws.getChannelName();
			if (cn != null)
			{
				// A stored name may carry a leading #, which is removed so it compares against the
				// bare name.
				taken.add(cn.startsWith("#") ? cn.substring(1) : cn);
			}
		}
		if (!taken.contains(name))
		{
			return this;
		}
		for (int i = 2; i <= MAX_COLLISION_SUFFIX; i++)
		{
			String suffix = "-" + i;
			String candidate;
			// Example: a 78-character name takes -2 whole, reaching 80. An 80-character name is
			// cut to 78, stripped of trailing hyphens, then given -2.
			if (name.length() + suffix.length() <= MAX_LENGTH)
			{
				candidate = name + suffix;
			}
			else
			{
				candidate = name.substring(0, MAX_LENGTH - suffix.length()).replaceAll("-+$", "") + suffix;
			}
			if (!taken.contains(candidate))
			{
				return new WorkstreamChannelName(candidate);
			}
		}
		// Only suffixes -2 through -99 are tried, 98 candidates in all.
		return null;
	}

	/**
	 * Lowercases a branch segment, replacing invalid characters with single hyphens and trimming
	 * leading and trailing hyphens.
	 */
	private static String sanitize(String segment)
	{
		// Example: Fix_Bug!! lowercases to fix_bug!!, becomes fix-bug--, collapses to fix-bug- and
		// trims to fix-bug. Non-ASCII letters also become hyphens.
		return segment.toLowerCase(Locale.ROOT)
			.replaceAll("[^a-z0-9-]", "-")
			.replaceAll("-{2,}", "-")
			.replaceAll("^-+|-+$", "");
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public boolean equals(Object other)
	{
		return (other instanceof WorkstreamChannelName) && name.equals(((WorkstreamChannelName) other).name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name);
	}
}
