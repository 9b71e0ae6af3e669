/*
 * Reads three optional limits from a submission body, checks them, and writes them to a job
 * factory, capping turns and budget at the workstream's own limits. Each field is held twice, as
 * whether the key was present and as its numeric value, so a present but unusable value can be
 * told from an absent one. Callers run validationError first and then applyTo. Only after that do
 * getClamped and appendClampedJson have anything to report, since only applyTo records entries.
 */
package io.flowtree.submission;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.jobs.CodingAgentJobFactory;
import io.flowtree.workstream.Workstream;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-submission resource-limit overrides — maximum turns, maximum budget in USD, and inactivity timeout — extracted
 * from a submission JSON body.
 *
 * <p>The requested maximum turns and maximum budget are <em>clamped</em> to the owning {@link Workstream}'s
 * configuration ceilings: a positive workstream ceiling that is lower than the requested value wins, so a caller can
 * never exceed what the workstream permits. Clamping is silent but recorded in {@link #getClamped()} for the
 * dispatch response. The inactivity timeout is applied as given.</p>
 */
public final class ResourceLimitOverrides
{
	/**
	 * A true given flag with a null value marks a field that was present but not read as a number;
	 * validationError turns that into an error.
	 */
	private final boolean maxTurnsGiven;
	private final Double maxTurns;
	private final boolean maxBudgetGiven;
	private final Double maxBudgetUsd;
	private final boolean inactivityTimeoutGiven;
	private final Double inactivityTimeoutSeconds;
	/**
	 * Filled only by applyTo, in insertion order, so clamped fields are reported turns first, then
	 * budget.
	 */
	private final Map<String, String> clamped = new LinkedHashMap<>();

	/**
	 * Parses the three resource-limit override fields from a submission JSON body.
	 *
	 * @param body the raw submission JSON body
	 */
	public ResourceLimitOverrides(String body)
	{
		this.maxTurnsGiven = JsonFieldExtractor.hasField(body, "maxTurns");
		this.maxTurns = JsonFieldExtractor.getNumber(body, "maxTurns");
		this.maxBudgetGiven = JsonFieldExtractor.hasField(body, "maxBudgetUsd");
		this.maxBudgetUsd = JsonFieldExtractor.getNumber(body, "maxBudgetUsd");
		this.inactivityTimeoutGiven = JsonFieldExtractor.hasField(body, "inactivityTimeoutSeconds");
		this.inactivityTimeoutSeconds = JsonFieldExtractor.getNumber(body, "inactivityTimeoutSeconds");
	}

	/**
	 * Validates the parsed override values.
	 *
	 * <p>The overrides are read as floating-point numbers from the submission JSON, so a given field may be
	 * non-numeric, non-finite, fractional or outside the {@code int} range. Checking here lets the caller reject the
	 * submission up front instead of applying an unusable value.</p>
	 *
	 * @return a human-readable validation error, or {@code null} when the overrides are usable
	 */
	public String validationError()
	{
		// Zero and negative turn counts pass validation; applyTo then ignores them rather than
		// rejecting them.
		if (maxTurnsGiven && (maxTurns == null || !isWholeInt(maxTurns)))
		{
			return "maxTurns must be a whole number";
		}
		if (maxBudgetGiven && (maxBudgetUsd == null || !Double.isFinite(maxBudgetUsd)))
		{
			return "maxBudgetUsd must be a finite number";
		}
		if (inactivityTimeoutGiven)
		{
			if (inactivityTimeoutSeconds == null || !isWholeInt(inactivityTimeoutSeconds))
			{
				return "inactivityTimeoutSeconds must be a whole number";
			}
			// This runs after the whole-number check, so 0 or -5 reach this branch while 2.5 has
			// already been rejected as not whole.
			if (inactivityTimeoutSeconds <= 0.0)
			{
				return "inactivityTimeoutSeconds must be positive";
			}
		}
		return null;
	}

	/**
	 * Returns true when the value is finite, carries no fractional part, and fits in a signed {@code int}, so it
	 * can be narrowed to {@code int} without loss.
	 */
	private static boolean isWholeInt(double value)
	{
		// Example: 3.0 passes; 3.5 fails the rint check; 3e10 fails the upper bound of 2147483647;
		// NaN and infinities fail isFinite.
		return Double.isFinite(value)
			&& value == Math.rint(value)
			&& value >= Integer.MIN_VALUE
			&& value <= Integer.MAX_VALUE;
	}

	/**
	 * Applies the requested overrides to the {@link CodingAgentJobFactory}, clamping to the workstream ceilings.
	 *
	 * @param workstream the owning workstream (supplies the ceiling values)
	 * @param factory    the job factory to mutate
	 * @throws IllegalStateException when the parsed override values are unusable (the caller should have validated
	 *                               first)
	 */
	public void applyTo(Workstream workstream, CodingAgentJobFactory factory)
	{
		// Revalidating here keeps the intValue narrowing below lossless even if a caller skipped
		// validationError.
		final String error = validationError();
		if (error != null)
		{
			throw new IllegalStateException(error);
		}
		if (maxTurns != null && maxTurns > 0)
		{
			final int requested = maxTurns.intValue();
			final int ceiling = workstream.getMaxTurns();
			// A ceiling of zero or below means the workstream sets no limit. Example: requested 50
			// with ceiling 20 applies 20 and records maxTurns=20; requested 10 with ceiling 20
			// applies 10 and records nothing.
			final int turns = (ceiling > 0) ? Math.min(requested, ceiling) : requested;
			if (turns != requested)
			{
				clamped.put("maxTurns", String.valueOf(turns));
			}
			factory.setMaxTurns(turns);
		}
		// A budget of zero or below is not set on the factory, so the factory's existing budget
		// stays in effect.
		if (maxBudgetUsd != null && maxBudgetUsd > 0)
		{
			final double ceiling = workstream.getMaxBudgetUsd();
			final double budget = (ceiling > 0.0) ? Math.min(maxBudgetUsd, ceiling) : maxBudgetUsd;
			if (budget != maxBudgetUsd)
			{
				// The value is recorded in Double's string form; for example a ceiling of 5 is
				// recorded as 5.0.
				clamped.put("maxBudgetUsd", String.valueOf(budget));
			}
			factory.setMaxBudgetUsd(budget);
		}
		if (inactivityTimeoutGiven)
		{
			// Validation guarantees a positive whole int here, and no workstream ceiling applies
			// to this field.
			factory.setInactivityTimeoutSeconds(inactivityTimeoutSeconds.intValue());
		}
	}

	/**
	 * Returns the values that were clamped to a workstream ceiling.
	 *
	 * @return an unmodifiable map of clamped field names to their applied string values
	 */
	public Map<String, String> getClamped()
	{
		// The wrapper is a live view, so it also shows entries added by later applyTo calls.
		return Collections.unmodifiableMap(clamped);
	}

	/**
	 * Appends a {@code "clampedLimits"} JSON object to the dispatch response when any value was clamped.
	 *
	 * @param json the response buffer to append to
	 */
	public void appendClampedJson(StringBuilder json)
	{
		if (!clamped.isEmpty())
		{
			// The text starts with a comma, so the buffer must already hold an open JSON object
			// with at least one field.
			json.append(",\"clampedLimits\":").append(JsonFieldExtractor.toJsonObject(clamped));
		}
	}
}
