/*
 * Records a blocked private-link write as one JSON line appended to a log file, forwards a summary
 * to an optional process-wide alert sink, and reads those lines back as incident objects.
 * Instances are immutable: the public constructor stamps the current time, while read-back goes
 * through the private constructor with the timestamp parsed from the log. Writing and reading both
 * resolve the path through logPath on every call, so changing the system property between calls
 * redirects both. The sink is one static field shared by all instances.
 */
package io.flowtree;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * One blocked private-link incident — the <em>notification + audit</em> half of the private-link
 * privacy guard.
 *
 * <p>{@linkplain #record() Recording} appends one JSONL line (tagged {@code private_link_block})
 * and invokes the process-wide alert sink; every IO / sink failure is swallowed so the block
 * itself is never undone.</p>
 *
 * <h3>Incident log location</h3>
 * <p>The append-only incident log path is resolved, in order, from:</p>
 * <ol>
 *   <li>the system property {@code ar.privateLinkIncidentLog}</li>
 *   <li>the environment variable {@code AR_PRIVATE_LINK_INCIDENT_LOG}</li>
 *   <li>{@code ~/.flowtree/incidents/private-link-incidents.jsonl}</li>
 * </ol>
 *
 * <h3>Operator alert sink</h3>
 * <p>A process-wide {@link #installAlertSink(Consumer) alert sink} is a no-op by default; the
 * deployment (or a test) installs a sink that receives the incident summary.</p>
 *
 * <h3>Recent-incident read-back</h3>
 * <p>{@link #recent(int)} reads the newest incidents back from the append-only log (newest
 * first).</p>
 */
public final class PrivateLinkIncident {

  /** The {@code type} tag identifying this incident family. */
  private static final String TYPE = "private_link_block";

  /** JSON mapper for writing and reading log lines. */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** Optional operator alert sink (no-op by default); installed by the deployment or a test. */
  private static volatile Consumer<String> alertSink = null;

  private final String route;
  private final String target;
  private final List<String> matched;
  /**
   * Null only for an incident read back from a line that carries no timestamp.
   */
  private final Instant timestamp;

  /**
   * Creates an incident for a blocked private-link write.
   *
   * @param route   the high-level route / subsystem label; may be {@code null}.
   * @param target  the task / record the offending write was aimed at; may be {@code null}.
   * @param matched the names of the private-link patterns that matched (see
   *                {@link PrivateLinkDetector#scan}); may be {@code null}, in which case the list
   *                is empty.
   */
  public PrivateLinkIncident(String route, String target, List<String> matched) {
    this(route, target, matched, Instant.now());
  }

  /** Builds an incident at a supplied time (recent read-back). */
  private PrivateLinkIncident(String route, String target, List<String> matched, Instant timestamp) {
    this.route = route;
    this.target = target;
    // List.copyOf yields an unmodifiable list and rejects null elements, so a matched list holding
    // a null makes construction throw.
    this.matched = matched == null ? List.of() : List.copyOf(matched);
    this.timestamp = timestamp;
  }

  /** @return the high-level route / subsystem label. */
  public String route() {
    return route;
  }

  /** @return the task / record the write was aimed at. */
  public String target() {
    return target;
  }

  /** @return the offending private-link pattern names. */
  public List<String> matched() {
    return matched;
  }

  /** @return when the incident occurred. */
  public Instant timestamp() {
    return timestamp;
  }

  /**
   * Installs a process-wide operator alert sink, fired with a one-line summary on every recorded
   * incident. Pass {@code null} to disable.
   *
   * @param sink the alert sink, or {@code null} to clear it
   */
  public static void installAlertSink(Consumer<String> sink) {
    alertSink = sink;
  }

  /**
   * Records the incident: appends one JSONL line to the incident log and, if a sink is installed,
   * forwards the summary to it. No {@link IOException} or sink runtime exception propagates.
   *
   * @return the human-readable incident summary (also delivered to the sink, if any)
   */
  public String record() {
    // The log line is written before the sink runs, so the audit entry exists even when the sink
    // fails.
    append();
    // A null route or target prints as "null", and an empty match list gives "matched=" with
    // nothing after it.
    String summary = "Blocked a private Claude session link from reaching a public surface. route=" + route + " target=" + target +
        " matched=" + String.join(",", matched) + ". The link was redacted; see the private-link incident log.";
    // The volatile field is read once so the null check and the call use the same sink even if
    // another thread installs a new one meanwhile.
    Consumer<String> sink = alertSink;
    if (sink != null) {
      try {
        sink.accept(summary);
      } catch (RuntimeException ignored) {
        // A broken operator sink must not break recording.
      }
    }
    return summary;
  }

  /**
   * Reads back the most recent incidents from the append-only log, newest first. A missing or
   * unreadable log yields an empty list; a corrupt line is skipped rather than failing the whole
   * read.
   *
   * @param limit the maximum number of incidents to return
   * @return the newest-first list of recent incidents (at most {@code limit})
   */
  public static List<PrivateLinkIncident> recent(int limit) {
    Path path = logPath();
    // Only a missing file gets this immutable empty list; an existing file yields a mutable list.
    if (!Files.exists(path)) {
      return Collections.emptyList();
    }
    List<PrivateLinkIncident> records = new ArrayList<>();
    try {
      // The whole log is loaded into memory at once, so read cost grows with the total number of
      // incidents ever recorded.
      for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
        if (line.isBlank()) {
          continue;
        }
        try {
          // A timestamp that Instant.parse rejects throws a runtime exception that lands in this
          // catch, so only that line is dropped.
          records.add(fromRecord(MAPPER.readValue(line, Map.class)));
        } catch (IOException | RuntimeException ignored) {
          // skip a malformed line
        }
      }
    } catch (IOException e) {
      return Collections.emptyList();
    }
    Collections.reverse(records); // the log is append-only oldest-first; reverse for newest-first
    // The result is a subList view over the reversed list; with five records and limit 3 it holds
    // the three newest. A negative limit makes subList throw whenever any record exists.
    return records.size() > limit ? records.subList(0, limit) : records;
  }

  /**
   * Reconstructs an incident from one recorded log object.
   *
   * @param record the recorded object (string-keyed)
   * @return the reconstructed incident
   */
  private static PrivateLinkIncident fromRecord(Map<?, ?> record) {
    List<String> patterns = new ArrayList<>();
    Object matchedValue = record.get("matched_patterns");
    // An absent or non-array value leaves the pattern list empty, and null entries inside the
    // array are dropped.
    if (matchedValue instanceof List<?> list) {
      for (Object name : list) {
        if (name != null) {
          patterns.add(name.toString());
        }
      }
    }
    Object timestampValue = record.get("timestamp");
    // The value must be ISO-8601 text, which is what append writes through Instant.toString.
    Instant when = (timestampValue == null) ? null : Instant.parse(timestampValue.toString());
    return new PrivateLinkIncident(asText(record.get("route")), asText(record.get("target")), patterns, when);
  }

  /**
   * Returns a value's string form, or {@code null}.
   *
   * @param value the raw value
   * @return its string form, or {@code null}
   */
  private static String asText(Object value) {
    return (value == null) ? null : value.toString();
  }

  /** Appends one JSONL line for this incident to the log, creating the directory on demand. */
  private void append() {
    // The insertion-ordered map fixes the key order of each written JSON line; fromRecord reads
    // back these same key names.
    Map<String, Object> record = new LinkedHashMap<>();
    record.put("timestamp", timestamp.toString());
    record.put("type", TYPE);
    record.put("route", route);
    record.put("target", target);
    record.put("matched_patterns", matched);
    Path path = logPath();
    try {
      // A bare file name has no parent and is resolved against the working directory, so no
      // directory is created.
      if (path.getParent() != null) {
        Files.createDirectories(path.getParent());
      }
      // Jackson escapes newlines inside string values, so each incident stays on exactly one line,
      // which recent relies on when it splits the file by line.
      Files.writeString(path, MAPPER.writeValueAsString(record) + "\n", StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException ignored) {
      // Recording is fire-safe: never let a log failure surface to the caller.
    }
  }

  /**
   * Resolves the incident log path from the system property, environment variable, or home default.
   *
   * @return the incident log path
   */
  private static Path logPath() {
    // An empty property or variable counts as unset and falls through to the next source.
    String property = System.getProperty("ar.privateLinkIncidentLog");
    if (property != null && !property.isEmpty()) {
      return Paths.get(property);
    }
    String configured = System.getenv("AR_PRIVATE_LINK_INCIDENT_LOG");
    if (configured != null && !configured.isEmpty()) {
      return Paths.get(configured);
    }
    return Paths.get(System.getProperty("user.home"), ".flowtree", "incidents", "private-link-incidents.jsonl");
  }

}
