package io.flowtree;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects private Claude session / app links in prose and code fragments.
 *
 * <p>The pattern <em>data</em> lives in the shared {@code private-link-patterns.json} resource; this
 * class only compiles and applies it. A matched link is <em>redacted</em> (replaced with
 * {@link #REDACTION}), not removed.</p>
 *
 * <p>Before matching, text is normalised (see {@link #normalise}): NFKC folding, zero-width
 * character removal, and percent-, HTML-entity and JSON-escape decoding. Rules marked
 * {@code collapse} are additionally matched against a whitespace-free form of the text.</p>
 */
public final class PrivateLinkDetector {

  /** Replacement token for a redacted private link. */
  public static final String REDACTION = "<REDACTED-PRIVATE-LINK>";

  /** Scan-window size (chars) for {@link #scanFileContent(Path)}: bounds detector memory. */
  static final int SCAN_WINDOW_CHARS = 1 << 20;

  /** Window overlap (chars) carried forward so a link straddling a window edge is still caught. */
  static final int SCAN_OVERLAP_CHARS = 4096;

  /** Resource path of the shared pattern specification. */
  private static final String RESOURCE = "/io/flowtree/private-link-patterns.json";

  /** One compiled pattern rule. */
  private record Rule(String name, Pattern pattern, boolean collapse, Pattern redaction) {

    /** Compiles one pattern rule; collapse rules also redact the trailing non-whitespace run. */
    static Rule compile(String name, String regex, boolean collapse) {
      Pattern pattern = Pattern.compile(regex);
      return new Rule(name, pattern, collapse, collapse ? Pattern.compile(regex + "\\S*") : pattern);
    }
  }

  /** Compiled patterns, in JSON document order. */
  private static final List<Rule> PATTERNS = new ArrayList<>();

  /** Block message returned to the caller when a private link is seen. */
  private static final String BLOCK_MESSAGE;

  /**
   * Patterns that are meaningful only in message text (a commit trailer / credit line), never in
   * file content — excluded from {@link #scanFileContent}.
   */
  private static final Set<String> MESSAGE_ONLY_PATTERNS =
      Set.of("claude_session_trailer", "claude_attribution_credit");

  /** Patterns that name a session <em>link</em>; see {@link #scanLinks}. */
  private static final Set<String> LINK_PATTERNS =
      Set.of("claude_ai_session_or_app_url", "claude_code_session_path", "bare_session_id");

  private static final Pattern ZERO_WIDTH =
      Pattern.compile("[\\u200B\\u200C\\u200D\\u2060\\uFEFF]");
  private static final Pattern PERCENT = Pattern.compile("%[0-9A-Fa-f]{2}");
  private static final Pattern WHITESPACE = Pattern.compile("\\s+");
  private static final Pattern HTML_ENTITY =
      Pattern.compile("&(#x?[0-9A-Fa-f]+|[a-zA-Z]+);");
  private static final Pattern JSON_ESCAPE =
      Pattern.compile("\\\\u([0-9A-Fa-f]{4})|\\\\(/)");

  /** Named HTML entities decoded by {@link #decodeHtmlEntities}. */
  private static final Map<String, String> NAMED_ENTITIES = new LinkedHashMap<>();
  static {
    NAMED_ENTITIES.put("amp", "&");
    NAMED_ENTITIES.put("lt", "<");
    NAMED_ENTITIES.put("gt", ">");
    NAMED_ENTITIES.put("quot", "\"");
    NAMED_ENTITIES.put("apos", "'");
    NAMED_ENTITIES.put("sol", "/");
    NAMED_ENTITIES.put("colon", ":");
    NAMED_ENTITIES.put("lpar", "(");
    NAMED_ENTITIES.put("rpar", ")");
    NAMED_ENTITIES.put("nbsp", " ");
    NAMED_ENTITIES.put("commat", "@");
    NAMED_ENTITIES.put("period", ".");
    NAMED_ENTITIES.put("lowbar", "_");
    NAMED_ENTITIES.put("num", "#");
    NAMED_ENTITIES.put("equals", "=");
    NAMED_ENTITIES.put("quest", "?");
    NAMED_ENTITIES.put("comma", ",");
    NAMED_ENTITIES.put("bsol", "\\");
    NAMED_ENTITIES.put("zerowidthspace", "\u200B");
    NAMED_ENTITIES.put("zwnj", "\u200C");
    NAMED_ENTITIES.put("zwj", "\u200D");
    NAMED_ENTITIES.put("nobreak", "\u2060");
  }

  /**
   * Loads the pattern specification from the shared JSON resource. Fails fast on a missing or
   * malformed file — a silently empty list would silently disable the guard.
   */
  static {
    ObjectMapper mapper = new ObjectMapper();
    try (InputStream in = PrivateLinkDetector.class.getResourceAsStream(RESOURCE)) {
      if (in == null) {
        throw new IllegalStateException("Missing private-link pattern resource " + RESOURCE);
      }
      JsonNode root = mapper.readTree(in);
      for (JsonNode entry : root.get("patterns")) {
        PATTERNS.add(Rule.compile(entry.get("name").asText(), entry.get("regex").asText(),
            entry.path("collapse").asBoolean(false)));
      }
      BLOCK_MESSAGE = root.get("block_message").asText();
    } catch (IOException e) {
      throw new IllegalStateException("Could not load private-link pattern resource " + RESOURCE, e);
    }
    if (PATTERNS.isEmpty() || BLOCK_MESSAGE.isEmpty()) {
      throw new IllegalStateException("Empty private-link pattern specification");
    }
  }

  /** Not instantiable — this is a stateless utility. */
  private PrivateLinkDetector() { }

  /**
   * Returns the user-facing block message used when a private link is seen.
   *
   * @return the block message
   */
  public static String blockMessage() {
    return BLOCK_MESSAGE;
  }

  /**
   * Checks whether the text mentions a private Claude session / app link.
   *
   * @param text the text to scan; may be {@code null} or empty (returns {@code false})
   * @return {@code true} if the text matches any private-link pattern
   */
  public static boolean containsPrivateLink(String text) {
    return !scan(text).isEmpty();
  }

  /**
   * Scans the text and returns the name of every private-link pattern that matches.
   *
   * @param text the text to scan; may be {@code null} or empty (returns an empty list)
   * @return the matched pattern names (empty if none, including when {@code text} is {@code null})
   */
  public static List<String> scan(String text) {
    List<String> hits = new ArrayList<>();
    if (text == null || text.isEmpty()) {
      return hits;
    }
    String normalised = normalise(text);
    String collapsed = WHITESPACE.matcher(normalised).replaceAll("");
    for (Rule rule : PATTERNS) {
      boolean matched = rule.pattern().matcher(normalised).find()
          || (rule.collapse() && rule.pattern().matcher(collapsed).find());
      if (matched && !hits.contains(rule.name())) {
        hits.add(rule.name());
      }
    }
    return hits;
  }

  /**
   * Scans one file-content body and returns the matched pattern names, excluding
   * {@linkplain #MESSAGE_ONLY_PATTERNS message-only} shapes.
   *
   * @param text the file content to scan; may be {@code null} or empty (returns an empty list)
   * @return the matched pattern names (empty if none)
   */
  public static List<String> scanFileContent(String text) {
    List<String> hits = scan(text);
    hits.removeIf(MESSAGE_ONLY_PATTERNS::contains);
    return hits;
  }

  /**
   * Scans one file with bounded memory: the body is read through a fixed
   * {@value #SCAN_WINDOW_CHARS}-char window (with {@value #SCAN_OVERLAP_CHARS}-char overlap so a
   * link straddling a window edge is still caught). Decoding is UTF-8, falling back to ISO-8859-1
   * so a file with a non-UTF-8 byte is still scanned.
   *
   * @param path the text file to scan
   * @return the matched pattern names, deduplicated, message-only shapes excluded
   * @throws IOException if the file cannot be read
   */
  public static List<String> scanFileContent(Path path) throws IOException {
    try {
      return scanFileContent(path, StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT));
    } catch (CharacterCodingException notUtf8) {
      return scanFileContent(path, StandardCharsets.ISO_8859_1.newDecoder());
    }
  }

  /** Windowed scan with one decoder (see {@link #scanFileContent(Path)}). */
  private static List<String> scanFileContent(Path path, CharsetDecoder decoder)
      throws IOException {
    List<String> hits = new ArrayList<>();
    char[] buffer = new char[SCAN_WINDOW_CHARS];
    String carry = "";
    try (Reader reader = new InputStreamReader(Files.newInputStream(path), decoder)) {
      int filled;
      while ((filled = fill(reader, buffer)) > 0) {
        // NUL chars are stripped before scanning.
        String window = (carry + new String(buffer, 0, filled)).replace("\u0000", "");
        for (String hit : scanFileContent(window)) {
          if (!hits.contains(hit)) {
            hits.add(hit);
          }
        }
        carry = window.substring(Math.max(0, window.length() - SCAN_OVERLAP_CHARS));
      }
    }
    return hits;
  }

  /**
   * Reads into the whole buffer (returns a short count only at end of input).
   *
   * @param reader the reader to drain
   * @param buffer the window buffer to fill
   * @return the number of chars read (0 at end of input)
   * @throws IOException if reading fails
   */
  private static int fill(Reader reader, char[] buffer) throws IOException {
    int filled = 0;
    int read;
    while (filled < buffer.length && (read = reader.read(buffer, filled, buffer.length - filled)) >= 0) {
      filled += read;
    }
    return filled;
  }

  /**
   * Returns only the pattern names that name a session <em>link</em>.
   *
   * @param text the text to scan; may be {@code null} or empty (returns an empty list)
   * @return the matched link pattern names (empty if none)
   */
  public static List<String> scanLinks(String text) {
    List<String> hits = scan(text);
    hits.removeIf(name -> !LINK_PATTERNS.contains(name));
    return hits;
  }

  /**
   * Redacts every private-link match in the normalised text, replacing it with {@link #REDACTION}.
   * If a collapse rule still matches the whitespace-free form of the result, the whole text is
   * replaced by {@link #REDACTION}.
   *
   * @param text the text to redact; may be {@code null} (returns {@code ""}) or empty (returned as-is)
   * @return the normalised text with private links replaced by {@link #REDACTION}
   */
  public static String redact(String text) {
    if (text == null || text.isEmpty()) {
      return (text == null) ? "" : text;
    }
    String redacted = normalise(text);
    for (Rule rule : PATTERNS) {
      redacted = rule.redaction().matcher(redacted).replaceAll(REDACTION);
    }
    String collapsed = WHITESPACE.matcher(redacted).replaceAll("");
    for (Rule rule : PATTERNS) {
      if (rule.collapse() && rule.pattern().matcher(collapsed).find()) {
        return REDACTION;
      }
    }
    return redacted;
  }

  /**
   * Normalises text to a canonical form: NFKC, zero-width character removal, then up to two
   * passes of percent-, HTML-entity, and {@code \\u####} / {@code \\/} JSON-escape decoding
   * (each followed by zero-width removal), stopping early once a pass changes nothing.
   *
   * @param text the raw text; must be non-null
   * @return the canonicalised text
   */
  static String normalise(String text) {
    String result = ZERO_WIDTH.matcher(Normalizer.normalize(text, Normalizer.Form.NFKC)).replaceAll("");
    for (int i = 0; i < 2; i++) {
      String decoded = ZERO_WIDTH.matcher(decodeJsonEscapes(decodeHtmlEntities(percentDecode(result))))
          .replaceAll("");
      if (decoded.equals(result)) {
        break;
      }
      result = decoded;
    }
    return result;
  }

  /**
   * Decodes JSON escapes: {@code \\u####} to its code point and {@code \\/} to {@code /}.
   *
   * @param text the text after percent/entity decoding
   * @return the text with JSON escapes decoded (one level)
   */
  private static String decodeJsonEscapes(String text) {
    if (text.indexOf('\\') < 0) {
      return text;
    }
    Matcher m = JSON_ESCAPE.matcher(text);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String replacement = (m.group(1) != null) ? codePoint(Integer.parseInt(m.group(1), 16)) : "/";
      m.appendReplacement(sb, Matcher.quoteReplacement(
          replacement != null ? replacement : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Percent-decodes the text as UTF-8, leaving malformed escapes literal. Returns the input
   * unchanged when it carries no decodable escape.
   *
   * @param text the text after Unicode normalisation
   * @return the text with {@code %XX} escapes decoded
   */
  private static String percentDecode(String text) {
    if (text.indexOf('%') < 0 || !PERCENT.matcher(text).find()) {
      return text;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == '%' && i + 2 < text.length()
          && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
        out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
        i += 3;
      } else {
        int n = Character.charCount(text.codePointAt(i));
        for (byte b : text.substring(i, i + n).getBytes(StandardCharsets.UTF_8)) {
          out.write(b);
        }
        i += n;
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Decodes numeric ({@code &#38;} / {@code &#x26;}) and known named HTML entities.
   *
   * @param text the text after percent-decoding
   * @return the text with entities decoded (one level)
   */
  private static String decodeHtmlEntities(String text) {
    if (text.indexOf('&') < 0) {
      return text;
    }
    Matcher m = HTML_ENTITY.matcher(text);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String body = m.group(1);
      String replacement = null;
      try {
        if (body.startsWith("#x") || body.startsWith("#X")) {
          replacement = codePoint(Integer.parseInt(body.substring(2), 16));
        } else if (body.startsWith("#")) {
          replacement = codePoint(Integer.parseInt(body.substring(1)));
        } else {
          replacement = NAMED_ENTITIES.get(body.toLowerCase(Locale.ROOT));
        }
      } catch (NumberFormatException ignored) {
        // leave the entity literal
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(
          replacement != null ? replacement : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Returns the string for a Unicode code point.
   *
   * @param value a code point
   * @return the code point as a string, or {@code null} if it is out of range
   */
  private static String codePoint(int value) {
    if (value < 0 || value > 0x10FFFF) {
      return null;
    }
    return new String(Character.toChars(value));
  }

  /**
   * Returns whether the character is an ASCII hex digit.
   *
   * @param c a character
   * @return {@code true} for 0-9 / a-f / A-F
   */
  private static boolean isHex(char c) {
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
  }

}
