/*
 * Rules of the JSON field helpers: absent, malformed and mistyped fields, escaping, and the map
 * fragments the window statistics are written with.
 */
package io.flowtree;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JsonFieldExtractorTest {
	@Test
	public void fieldsThatAreAbsentMalformedOrMistypedReadAsAbsent() {
		assertNull(JsonFieldExtractor.extractString("{\"a\":{\"b\":1}}", "a"));
		assertNull(JsonFieldExtractor.extractString("not json", "a"));
		assertNull(JsonFieldExtractor.extractString(null, "a"));
		assertEquals("12", JsonFieldExtractor.extractString("{\"a\":12}", "a"));
		assertFalse(JsonFieldExtractor.extractBoolean("{\"accept\":\"no\"}", "accept"));
		assertTrue(JsonFieldExtractor.extractBoolean("{\"accept\":true}", "accept"));
		assertTrue(JsonFieldExtractor.hasField("{\"maxTurns\":null}", "maxTurns"));
		assertNull(JsonFieldExtractor.getNumber("{\"maxTurns\":null}", "maxTurns"));
		assertNull(JsonFieldExtractor.getNumber("{\"maxTurns\":\"many\"}", "maxTurns"));
		assertEquals(2.5, JsonFieldExtractor.getNumber("{\"maxTurns\":2.5}", "maxTurns"), 0);
	}

	@Test
	public void escapingAndMapFragments() {
		assertEquals("a\\\"b\\\\c\\n\\u0001", JsonFieldExtractor.escapeJson("a\"b\\c\n\u0001"));
		assertEquals("", JsonFieldExtractor.escapeJson(null));
		Map<String, Long> counts = new LinkedHashMap<>();
		counts.put("x\"y", 2L);
		counts.put("z", 3L);
		StringBuilder json = new StringBuilder("{\"n\":1");
		JsonFieldExtractor.appendLongMapJson(json, "c", counts);
		JsonFieldExtractor.appendDoubleMapJson(json, "d", Map.of());
		assertEquals("{\"n\":1,\"c\":{\"x\\\"y\":2,\"z\":3},\"d\":{}", json.toString());
		Map<String, String> env = new LinkedHashMap<>();
		env.put("B", "2");
		env.put("A", "x=\"1\"");
		assertEquals(env, JsonFieldExtractor.parseStringObject(JsonFieldExtractor.toJsonObject(env)));
	}
}
