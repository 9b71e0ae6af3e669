/*
 * Starts the composer server the way Rings does, through ComposerServerManager and the settings
 * AR_MCP_SERVER_ENABLED and AR_MCP_SERVER_PORT, over a PatternComposer on a real AudioScene whose
 * library is that of an AudioLibraryUI over a folder of short WAV files the test writes, with one
 * instrument made as the category pane makes it, and with the AudioLibraryUI receiving saved
 * patterns. Every check sends real JSON-RPC requests over HTTP on loopback: the handshake and tool
 * list, the format guide, sample, tag and instrument listings, rendering a pattern to WAV audio
 * from samples and from an instrument, saving a pattern into the library's PatternLibrary, the
 * protocol's errors, and the manager's start, stop and refusal inside an app sandbox.
 */
package com.galbenia.audio.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.audio.ui.PatternLibrary;
import com.galbenia.config.AppSandbox;
import com.galbenia.config.FeatureProperties;
import com.galbenia.config.PersistentProperties;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveTagProvider;
import org.galbenia.audio.data.WaveTags;
import org.galbenia.audio.tone.DefaultKeyboardTuning;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.clap.TagVocabulary;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.TreeNoteSource;
import org.galbenia.studio.AudioScene;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One server is started for the whole class and shared by every test. The pattern store and the
 * endpoint are shared the same way, so the tests see each other's saves.
 */
public class ComposerServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static final int RATE = 44100;
	/**
	 * PeakTags and the TagContext both return this version, so tags written during analysis carry
	 * the version the composer treats as current.
	 */
	private static final TagModelVersion TAGS = new TagModelVersion("levels", "1");
	/** The library Rings keeps, with its local folder (and so its pattern store) in a temporary one. */
	@ClassRule
	public static LibraryUiFixture local = new LibraryUiFixture(RATE);

	private static AudioLibrary library;
	private static PatternLibrary patterns;
	private static ComposerServerManager manager;
	/**
	 * Set once by startServer and used by rpc and withOrigin.
	 */
	private static String endpoint;

	@BeforeClass
	public static void startServer() throws Exception {
		// kick: 1000 frames at 0.5; hat: 500 frames at 0.25; pad: 2000 frames at 0.125.
		File root = folder.newFolder("samples");
		// Two samples sit under a drums folder and one sits at the root. The instrument's path
		// filter depends on this split.
		File drums = new File(root, "drums");
		assertTrue(drums.mkdir());
		level(new File(drums, "kick.wav"), 0.5, 1000);
		level(new File(drums, "hat.wav"), 0.25, 500);
		level(new File(root, "pad.wav"), 0.125, 2000);

		// The scene's library is the AudioLibraryUI's, as LibraryController hands it to the scene.
		AudioLibraryUI libraryUi = local.library();
		libraryUi.setRoot(root);
		library = libraryUi.getLibrary();
		patterns = libraryUi.getPatternLibrary();
		// Must be set before the refresh, because the refresh is the step that tags each sound.
		library.getWaveDetailsFactory().setTagProvider(new PeakTags());
		// The analysis tags each sound; refresh completes when every sound is analysed.
		library.refresh().get(60, TimeUnit.SECONDS);

		AudioScene<?> scene = new AudioScene<>(null, 120, 2, 1, RATE);
		scene.setLibrary(library);
		// Rings tunes the scene once its instruments are loaded.
		scene.setTuning(new DefaultKeyboardTuning());
		// An instrument as CategoryController.addCategoryWithFilter makes one: a tree source over
		// the library, rooted at C1 and tuned to the scene, filtered to the drums folder.
		NoteAudioChoice instrument = new NoteAudioChoice("Drums");
		// Marks the instrument as melodic; list_instruments and the render summary both report
		// this flag.
		instrument.setMelodic(true);
		TreeNoteSource source = new TreeNoteSource(library.getRoot());
		source.setTuning(scene.getTuning());
		source.setRoot(WesternChromatic.C1);
		// Path contains "drums": kick and hat pass this filter and pad does not, so the instrument
		// has two sounds.
		source.getFilters().add(new FileWaveDataProviderFilter(FileWaveDataProviderFilter.FilterOn.PATH,
				FileWaveDataProviderFilter.FilterType.CONTAINS, "drums"));
		instrument.getSources().add(source);
		// Registering the choice with the scene's pattern manager is what lets list_instruments
		// find it.
		scene.getPatternManager().getChoices().add(instrument);
		// These are the two names PeakTags writes; list_tags returns them in this order.
		TagVocabulary vocabulary = TagVocabulary.of(List.of("loud", "quiet"));
		TagContext tags = new TagContext() {
			@Override public TagModelVersion getCurrentTagVersion() { return TAGS; }
			@Override public TagVocabulary getTagVocabulary() { return vocabulary; }
		};

		// The port is released before the server binds it, so it is free but not held in reserve.
		int port = freePort();
		// Both properties must be set before ComposerServerSettings.load runs below, because load
		// reads them.
		PersistentProperties.setProperty(FeatureProperties.AR_MCP_SERVER_ENABLED, "enabled");
		PersistentProperties.setProperty(FeatureProperties.AR_MCP_SERVER_PORT, String.valueOf(port));
		// Rings passes LibraryController, whose savePattern is AudioLibraryUI.savePattern followed
		// by a refresh of the library tree, which this test has not built.
		PatternSaveSink sink = libraryUi::savePattern;
		// Because a save sink is passed, the tool list includes save_pattern (six tools rather
		// than five).
		manager = new ComposerServerManager(new ComposerMcpServer(
				new ComposerTools(new PatternComposer(scene, tags), sink), "test"),
				ComposerServerSettings.load(), new AppSandbox(Map.of(), "/home/someone"));
		assertTrue(manager.startIfEnabled());
		endpoint = manager.getEndpoint();
		// The server listens on loopback only, with the path /mcp.
		assertEquals("http://127.0.0.1:" + port + "/mcp", endpoint);
	}

	@AfterClass
	public static void stopServer() {
		// Calling the quit listener stops the server, as it would when the program quits.
		if (manager != null) manager.getQuitListener().getAsBoolean();
		// Sets the switch back to disabled so the enabled setting does not outlive this class.
		PersistentProperties.setProperty(FeatureProperties.AR_MCP_SERVER_ENABLED, "disabled");
		if (library != null) library.stop(5);
	}

	/** Tags every sound "loud" with its peak and "quiet" with one minus its peak. */
	static final class PeakTags implements WaveTagProvider {
		@Override public TagModelVersion getTagVersion() { return TAGS; }
		/**
		 * Without audio there is nothing to measure, so this overload tags nothing and returns
		 * false.
		 */
		@Override public boolean tag(WaveDetails details) { return false; }

		@Override
		public boolean tag(WaveDetails details, WaveData audio) {
			// Example: kick peaks at 0.5, giving loud 0.5 and quiet 0.5; hat peaks at 0.25, giving
			// loud 0.25 and quiet 0.75.
			double peak = audio.peak();
			details.putTags(new WaveTags(TAGS, Map.of("loud", peak, "quiet", 1 - peak)));
			return true;
		}
	}

	/**
	 * Writes a mono file whose every frame holds the same value, so its peak equals that value.
	 * The save must succeed.
	 */
	static void level(File file, double value, int frames) {
		PackedCollection data = new PackedCollection(1, frames);
		data.fill(value);
		assertTrue(new WaveData(data, RATE).save(file));
	}

	static int freePort() throws IOException {
		// Port 0 lets the system choose a free loopback port; try-with-resources closes the socket
		// before the number is returned.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static HttpResponse<String> post(String url, String body) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(url))
						.header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Sends one request and returns the parsed answer, which must come back with status 200. */
	static JsonNode rpc(String body) throws Exception {
		HttpResponse<String> response = post(endpoint, body);
		// Passing the body as the failure message means a non-200 answer shows what the server
		// said.
		assertEquals(response.body(), 200, response.statusCode());
		assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(null));
		return MAPPER.readTree(response.body());
	}

	/** Calls a tool and returns its result. */
	static JsonNode call(String tool, String arguments) throws Exception {
		// Uses a fixed id of 7; the next line checks that the answer echoes it.
		JsonNode answer = rpc("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/call\",\"params\":"
				+ "{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}}");
		assertEquals(7, answer.path("id").asInt());
		return answer.get("result");
	}

	/** The parsed JSON of a successful tool result's text. */
	static JsonNode json(JsonNode result) throws Exception {
		// Tool failures arrive as a result with isError set, not as a protocol error; the text is
		// used as the failure message.
		assertFalse(text(result), result.path("isError").asBoolean());
		return MAPPER.readTree(text(result));
	}

	static String text(JsonNode result) {
		// Reads the text of the first content item. For render_pattern, the WAV is the second
		// item.
		return result.path("content").get(0).path("text").asText();
	}

	@Test
	public void initializeAndListTools() throws Exception {
		JsonNode init = rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\","
				+ "\"params\":{\"protocolVersion\":\"2025-03-26\"}}");
		assertEquals("2.0", init.path("jsonrpc").asText());
		assertEquals(1, init.path("id").asInt());
		assertEquals("2025-03-26", init.at("/result/protocolVersion").asText());
		assertEquals("rings-composer", init.at("/result/serverInfo/name").asText());
		assertEquals("test", init.at("/result/serverInfo/version").asText());

		// A string id is also accepted.
		JsonNode tools = rpc("{\"jsonrpc\":\"2.0\",\"id\":\"t\",\"method\":\"tools/list\"}").at("/result/tools");
		// There are six tools, checked in this order, and each has an object input schema.
		assertEquals(6, tools.size());
		String[] names = { "list_instruments", "list_samples", "list_tags", "describe_pattern_format",
				"render_pattern", "save_pattern" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], tools.get(i).path("name").asText());
			assertEquals("object", tools.get(i).at("/inputSchema/type").asText());
		}
	}

	@Test
	public void describePatternFormatReturnsTheGuide() throws Exception {
		JsonNode result = call("describe_pattern_format", "{}");
		assertFalse(result.path("isError").asBoolean());
		assertTrue(text(result).startsWith("# The Rings pattern text format"));
	}

	@Test
	public void listsSamplesByPathAndByTag() throws Exception {
		JsonNode all = json(call("list_samples", "{}"));
		// The root is reported as a canonical path, so it is compared with the canonical form of
		// the folder.
		assertEquals(new File(folder.getRoot(), "samples").getCanonicalPath(), all.path("libraryRoot").asText());
		assertEquals(3, all.path("total").asInt());
		// Sorted by path; hat.wav is 500 frames at 44100 per second.
		assertEquals("drums/hat.wav", all.at("/samples/0/path").asText());
		assertEquals("drums/kick.wav", all.at("/samples/1/path").asText());
		assertEquals("pad.wav", all.at("/samples/2/path").asText());
		// 500 / 44100 ≈ 0.01134 s.
		assertEquals(500.0 / RATE, all.at("/samples/0/seconds").asDouble(), 1e-9);
		assertEquals(1, all.at("/samples/0/channels").asInt());

		// The query matches without regard to case, so both drums samples match. total counts
		// every match (2), and offset 1 with limit 1 returns only the second match, kick.
		JsonNode drums = json(call("list_samples", "{\"query\":\"DRUMS\",\"offset\":1,\"limit\":1}"));
		assertEquals(2, drums.path("total").asInt());
		assertEquals(1, drums.path("samples").size());
		assertEquals("drums/kick.wav", drums.at("/samples/0/path").asText());

		// "loud" is the peak: kick 0.5, hat 0.25, pad 0.125.
		JsonNode loud = json(call("list_samples", "{\"tag\":\"loud\"}"));
		// Results come sorted by score from highest to lowest: kick 0.5, hat 0.25, pad 0.125.
		assertEquals(3, loud.path("total").asInt());
		assertEquals("drums/kick.wav", loud.at("/samples/0/path").asText());
		assertEquals(0.5, loud.at("/samples/0/score").asDouble(), 1e-3);
		assertEquals("drums/hat.wav", loud.at("/samples/1/path").asText());
		assertEquals("pad.wav", loud.at("/samples/2/path").asText());

		JsonNode tags = json(call("list_tags", "{}"));
		// No note is present when tags are available.
		assertEquals("[\"loud\",\"quiet\"]", tags.path("tags").toString());
		assertTrue(tags.path("note").isMissingNode());
	}

	@Test
	public void rendersAPatternFromLibrarySamples() throws Exception {
		// Two hits of the kick half a measure apart, over one measure at 120 bpm: 2 seconds.
		JsonNode result = call("render_pattern", "{\"pattern\":\"pattern { element { position 0.0 "
				+ "repeat 2 every 0.5 note MAIN { choices [0.5] } } }\",\"samples\":[\"drums/hat.wav\","
				+ "\"drums/kick.wav\"],\"bpm\":120,\"measures\":1}");
		JsonNode summary = json(result);
		assertEquals(2.0, summary.path("seconds").asDouble(), 0);
		// 2 s × 44100 = 88200 frames. The render is stereo even though the sources are mono.
		assertEquals(88200, summary.path("frames").asInt());
		assertEquals(2, summary.path("channels").asInt());
		// With two samples listed, choice 0.5 falls in the second half of [0, 1), so it selects
		// kick.
		assertEquals("Element 1 (position 0.0) x2 every 0.5: drums/kick.wav", summary.at("/notes/0").asText());
		assertEquals(0, summary.path("warnings").size());
		// The two hits do not overlap, so the peak stays at kick's 0.5.
		assertEquals(0.5, summary.path("peak").asDouble(), 1e-3);

		// The audio item holds the WAV encoded in Base64.
		JsonNode audio = result.path("content").get(1);
		assertEquals("audio/wav", audio.path("mimeType").asText());
		File wav = folder.newFile("render.wav");
		Files.write(wav.toPath(), Base64.getDecoder().decode(audio.path("data").asText()));
		WaveData wave = WaveData.load(wav);
		assertEquals(2, wave.getChannelCount());
		assertEquals(88200, wave.getFrameCount());
		double[] left = wave.getChannelArray(0);
		// The kick sounds at frames 0 to 999 and again from 44100 (half of 88200).
		assertEquals(0.5, left[0], 1e-3);
		// Kick is 1000 frames long, so frame 999 is its last sample and frame 1000 is silent. The
		// second hit covers frames 44100 to 45099.
		assertEquals(0.5, left[999], 1e-3);
		assertEquals(0.0, left[1000], 1e-3);
		assertEquals(0.5, left[44100], 1e-3);
		assertEquals(0.0, left[45100], 1e-3);

		// A pattern that does not parse is reported as a tool error, not as a JSON-RPC error.
		JsonNode broken = call("render_pattern", "{\"pattern\":\"pattern { element { position } }\","
				+ "\"samples\":[\"pad.wav\"]}");
		assertTrue(broken.path("isError").asBoolean());
		assertTrue(text(broken), text(broken).startsWith("The pattern does not parse: "));
	}

	@Test
	public void listsTheSceneInstrumentAndRendersWithIt() throws Exception {
		JsonNode listed = json(call("list_instruments", "{}"));
		assertEquals(1, listed.path("instruments").size());
		JsonNode drums = listed.at("/instruments/0");
		assertEquals("Drums", drums.path("name").asText());
		assertTrue(drums.path("melodic").asBoolean());
		// Two sounds: each listed at the middle of its half of [0, 1).
		assertEquals("[{\"choice\":0.25,\"sample\":\"drums/hat.wav\"},"
				+ "{\"choice\":0.75,\"sample\":\"drums/kick.wav\"}]", drums.path("sounds").toString());
		// No note is present when at least one instrument exists.
		assertTrue(listed.path("note").isMissingNode());

		// Two measures of four beats at 90 bpm: 16/3 seconds.
		JsonNode result = call("render_pattern", "{\"pattern\":\"pattern { element { position 0.0 "
				+ "repeat 2 every 1.0 note MAIN { choices [0.75] } } }\",\"instrument\":\" drums \","
				+ "\"bpm\":90,\"measures\":2,\"key\":\"D3\",\"scale\":\"minor\",\"octaves\":2,"
				+ "\"rootKey\":\"C2\"}");
		// The instrument was named " drums ", and it still matches "Drums": the name is trimmed
		// and compared without regard to case.
		JsonNode summary = json(result);
		// At 90 bpm a beat lasts 2/3 s, and 8 beats last 16/3 s; 16/3 × 44100 = 235200 frames.
		int frames = (int) Math.round(16.0 / 3 * RATE);
		assertEquals(frames, summary.path("frames").asInt());
		assertEquals(2, summary.path("measures").asInt());
		assertEquals(90.0, summary.path("bpm").asDouble(), 0);
		assertTrue(summary.path("melodic").asBoolean());
		// Choice 0.75 falls in kick's half, as list_instruments reported.
		assertEquals("Element 1 (position 0.0) x2 every 1.0: drums/kick.wav", summary.at("/notes/0").asText());
		assertTrue(summary.path("peak").asDouble() > 0);

		File wav = folder.newFile("instrument.wav");
		Files.write(wav.toPath(), Base64.getDecoder().decode(result.path("content").get(1).path("data").asText()));
		WaveData wave = WaveData.load(wav);
		assertEquals(2, wave.getChannelCount());
		assertEquals(frames, wave.getFrameCount());
	}

	@Test
	public void aSecondSaveUnderTheSameNameReplacesTheFirst() throws Exception {
		String one = "pattern { element { position 0.0 note MAIN { choices [0.0] } } }";
		String two = "pattern { element { position 0.0 note MAIN { choices [0.0] } } "
				+ "element { position 0.5 note MAIN { choices [0.0] } } }";
		// The name is trimmed, so " Groove " is stored as "Groove".
		JsonNode first = json(call("save_pattern", "{\"name\":\" Groove \",\"pattern\":\"" + one + "\"}"));
		assertEquals("Groove", first.path("identifier").asText());
		assertEquals(1, first.path("elements").asInt());
		JsonNode second = json(call("save_pattern", "{\"name\":\"Groove\",\"pattern\":\"" + two + "\"}"));
		assertEquals("Groove", second.path("identifier").asText());
		assertEquals(2, second.path("elements").asInt());
		// Only one identifier remains: the second save replaced the first. The failed "Broken"
		// save elsewhere in the class adds nothing to the store.
		assertEquals(java.util.Set.of("Groove"), patterns.allIdentifiers());
		assertEquals(2, patterns.load("Groove").size());
		// The stored pattern is the second one, whose second element sits at position 0.5.
		assertEquals(0.5, patterns.load("Groove").get(1).getPosition(), 0);
	}

	@Test
	public void protocolErrors() throws Exception {
		// -32601 is the JSON-RPC code for an unknown method, and the error still carries the
		// request's id.
		JsonNode unknown = rpc("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"resources/list\"}");
		assertEquals(3, unknown.path("id").asInt());
		assertEquals(-32601, unknown.at("/error/code").asInt());

		// A batch (a JSON array) is refused as an invalid request (-32600) with a null id, since
		// no single id applies.
		JsonNode batch = rpc("[{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"ping\"}]");
		assertTrue(batch.path("id").isNull());
		assertEquals(-32600, batch.at("/error/code").asInt());

		// Truncated JSON gives a parse error (-32700), and no id can be read from it.
		JsonNode bad = rpc("{\"jsonrpc\":\"2.0\",");
		assertTrue(bad.path("id").isNull());
		assertEquals(-32700, bad.at("/error/code").asInt());
	}

	@Test
	public void managerStartsWhenEnabledAndStops() throws Exception {
		int port = freePort();
		String url = "http://127.0.0.1:" + port + "/mcp";
		String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
		// No save sink is passed here.
		ComposerMcpServer server = new ComposerMcpServer(new ComposerTools(new PatternComposer(
				new AudioScene<>(null, 120, 1, 1, RATE))), "test");
		AppSandbox desktop = new AppSandbox(Map.of(), "/home/someone");

		// The port is never bound while the switch is disabled.
		ComposerServerManager off = new ComposerServerManager(server,
				new ComposerServerSettings("disabled", String.valueOf(port)), desktop);
		assertFalse(off.startIfEnabled());

		ComposerServerManager on = new ComposerServerManager(server,
				new ComposerServerSettings("enabled", String.valueOf(port)), desktop);
		assertTrue(on.startIfEnabled());
		assertEquals(url, on.getEndpoint());
		// ping answers with an empty object.
		assertEquals("{}", MAPPER.readTree(post(url, ping).body()).path("result").toString());
		// With no save sink there is no save_pattern.
		JsonNode tools = MAPPER.readTree(post(url, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}").body());
		// Without a sink the list has five tools, and render_pattern is the last of them.
		assertEquals(5, tools.at("/result/tools").size());
		assertEquals("render_pattern", tools.at("/result/tools/4/name").asText());

		BooleanSupplier quit = on.getQuitListener();
		// The quit listener returns true after stopping the server.
		assertTrue(quit.getAsBoolean());
		assertFalse(on.isRunning());
		// Once stopped, the port refuses connections, so the send throws ConnectException.
		try {
			post(url, ping);
			fail("The server still answers after quitting");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void managerFallsBackToTheDefaultPortAndReportsABusyOne() throws Exception {
		ComposerMcpServer server = new ComposerMcpServer(new ComposerTools(new PatternComposer(
				new AudioScene<>(null, 120, 1, 1, RATE))), "test");
		AppSandbox desktop = new AppSandbox(Map.of(), "/home/someone");
		// A blank or unreadable port means 8357.
		assertEquals("http://127.0.0.1:8357/mcp",
				new ComposerServerManager(server, new ComposerServerSettings("enabled", " "), desktop).getEndpoint());
		// An unreadable port falls back to the same default as a blank one.
		assertEquals(8357, new ComposerServerSettings("enabled", "abc").getPort().getNumber());
		// An unreadable switch means off.
		assertFalse(new ComposerServerSettings("maybe", null).isEnabled());

		// Holding this socket open keeps the port busy, so the manager's start must fail.
		try (ServerSocket taken = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			int port = taken.getLocalPort();
			ComposerServerManager busy = new ComposerServerManager(server,
					new ComposerServerSettings("enabled", String.valueOf(port)), desktop);
			assertFalse(busy.startIfEnabled());
			assertFalse(busy.isRunning());
			// A failed start leaves a readable status message instead of throwing.
			assertEquals("Port " + port + " is already in use. Choose another port.", busy.getStatus());
		}
	}

	@Test
	public void anAppSandboxDoesNotOfferTheServer() throws Exception {
		int port = freePort();
		ComposerMcpServer server = new ComposerMcpServer(new ComposerTools(new PatternComposer(
				new AudioScene<>(null, 120, 1, 1, RATE))), "test");
		// A sandbox is detected in two ways: through the container variable, or through a home
		// folder inside the containers location.
		List<AppSandbox> sandboxes = List.of(
				new AppSandbox(Map.of(AppSandbox.CONTAINER_ID_VARIABLE, "com.example.rings"), "/home/someone"),
				new AppSandbox(Map.of(), "/Users/someone/Library/Containers/com.example.rings/Data"));

		for (AppSandbox sandbox : sandboxes) {
			ComposerServerManager manager = new ComposerServerManager(server,
					new ComposerServerSettings("enabled", String.valueOf(port)), sandbox);
			// Inside a sandbox the server is not offered and does not start, and enabling it
			// directly throws.
			assertFalse(manager.isOffered());
			assertFalse(manager.startIfEnabled());
			try {
				manager.enable(new ComposerServerPort(port));
				fail("The server was enabled inside a sandbox");
			} catch (IllegalStateException expected) {
			}
			assertFalse(manager.isRunning());
		}

		// Nothing ever bound the port.
		try {
			post("http://127.0.0.1:" + port + "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}");
			fail("Something answers on the port");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void httpGuardsAndNotifications() throws Exception {
		HttpResponse<String> get = HTTP.send(HttpRequest.newBuilder(URI.create(endpoint)).GET().build(),
				HttpResponse.BodyHandlers.ofString());
		// Only POST is served; a GET gets 405 with an Allow header naming POST.
		assertEquals(405, get.statusCode());
		assertEquals("POST", get.headers().firstValue("Allow").orElse(null));

		String ping = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
		// A request with a non-local Origin is refused with 403, while a localhost origin on any
		// port is accepted.
		assertEquals(403, withOrigin("http://example.com", ping).statusCode());
		assertEquals(200, withOrigin("http://localhost:3000", ping).statusCode());

		// A notification has no id and gets no answer.
		HttpResponse<String> note = post(endpoint, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
		// A notification carries no id, so it gets 202 and an empty body.
		assertEquals(202, note.statusCode());
		assertEquals("", note.body());

		// A request without "jsonrpc":"2.0" is invalid; an unlisted protocol gets the server's own.
		assertEquals(-32600, rpc("{\"id\":5,\"method\":\"ping\"}").at("/error/code").asInt());
		// When a client asks for a protocol version the server does not list, the server answers
		// with its own version.
		assertEquals("2025-06-18", rpc("{\"jsonrpc\":\"2.0\",\"id\":6,\"method\":\"initialize\","
				+ "\"params\":{\"protocolVersion\":\"1999-01-01\"}}").at("/result/protocolVersion").asText());
		// An unknown tool name is a protocol error (-32602, invalid params), whereas bad arguments
		// to a known tool come back as tool results with isError set.
		assertEquals(-32602, rpc("{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"tools/call\","
				+ "\"params\":{\"name\":\"play\"}}").at("/error/code").asInt());
	}

	static HttpResponse<String> withOrigin(String origin, String body) throws Exception {
		// Unlike post, this request sends no Content-Type header.
		return HTTP.send(HttpRequest.newBuilder(URI.create(endpoint)).header("Origin", origin)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void toolsReportBadRequestsAsToolErrors() throws Exception {
		String hit = "pattern { element { position 0.0 note MAIN { choices [0.0] } } }";
		// This file sits beside the samples folder, so "../outside.wav" names a real file that
		// lies outside the library.
		level(new File(folder.getRoot(), "outside.wav"), 0.5, 100);

		assertError("'limit' must be between 1 and 1000", call("list_samples", "{\"limit\":0}"));
		assertError("Unknown tag 'wet'", call("list_samples", "{\"tag\":\"wet\"}"));
		assertError("Name exactly one source of sounds", call("render_pattern",
				"{\"pattern\":\"" + hit + "\"}"));
		assertError("Sample '../outside.wav' is not a file in the sample library", call("render_pattern",
				"{\"pattern\":\"" + hit + "\",\"samples\":[\"../outside.wav\"]}"));
		// Choices must lie in [0, 1).
		assertError("Element 1 (position 0.0) selects choice 1.0", call("render_pattern",
				"{\"pattern\":\"" + hit.replace("0.0]", "1.0]") + "\",\"samples\":[\"pad.wav\"]}"));
		// 64 measures of 6 seconds at 40 bpm last 384 seconds.
		assertError("64 measures at 40.0 bpm last 384 seconds", call("render_pattern",
				"{\"pattern\":\"" + hit + "\",\"samples\":[\"pad.wav\"],\"bpm\":40,\"measures\":64}"));

		assertError("A non-empty 'name' is required", call("save_pattern",
				"{\"name\":\" \",\"pattern\":\"" + hit + "\"}"));
		assertError("The pattern does not parse", call("save_pattern",
				"{\"name\":\"Broken\",\"pattern\":\"pattern { element {\"}"));
		// A failed save leaves nothing behind in the store.
		assertFalse(patterns.contains("Broken"));
	}

	static void assertError(String start, JsonNode result) {
		// Checks that the result is a tool error and that its text begins with the given prefix.
		assertTrue(result.toString(), result.path("isError").asBoolean());
		assertTrue(text(result), text(result).startsWith(start));
	}
}
