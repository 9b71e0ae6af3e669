/*
 * The local audio server: it keeps named streams, each a player of several slots whose mixer and
 * shared line it owns, and serves them over HTTP on the loopback interface. GET /streams lists the
 * stream names (JSON); GET /stream/<name> gives a WAV of what the stream has played recently. While
 * the server runs, every stream pumps its blocks in the background. The port comes from the
 * setting AR_AUDIO_SERVER_PORT (7799 by default); 0 takes a free port.
 */
package org.galbenia.studio.stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.galbenia.audio.line.OutputLine;
import org.galbenia.io.SystemUtils;
import org.galbenia.studio.SampleMixer;
import org.galbenia.studio.ScheduledOutputAudioPlayer;
import org.galbenia.studio.StreamingAudioPlayer;

/**
 * Named audio streams and the loopback server for them.
 */
public class AudioStreamManager {
	/** The default port of the server. */
	public static final int DEFAULT_PORT = 7799;

	/** The frames of each block a stream plays. */
	public static final int BUFFER_FRAMES = 1024;

	/**
	 * The least seconds each player slot's row holds, so that live playback can write a pattern
	 * of up to this length into channel 0 (a longer sample gets a longer row).
	 */
	public static int ROW_SECONDS = 30;

	/** The seconds of audio a stream's shared line remembers. */
	public static final int REMEMBERED_SECONDS = 10;

	/** A device line and the player slots that play on it. */
	public static class DeviceGroup {
		private final OutputLine line;
		private final List<Integer> indices;

		/**
		 * @param line    the device line
		 * @param indices the player slots
		 */
		public DeviceGroup(OutputLine line, List<Integer> indices) {
			this.line = line;
			this.indices = List.copyOf(indices);
		}

		/**
		 * @param line    the device line
		 * @param indices the player slots
		 */
		public DeviceGroup(OutputLine line, int... indices) {
			this(line, java.util.Arrays.stream(indices).boxed().collect(Collectors.toList()));
		}

		/** The device line. */
		public OutputLine getLine() { return line; }

		/** The player slots. */
		public List<Integer> getIndices() { return indices; }
	}

	private final int port;
	private final int sampleRate;
	private final Map<String, StreamingAudioPlayer> streams = new ConcurrentHashMap<>();
	private final Map<String, StreamOutputLine> lines = new ConcurrentHashMap<>();
	private HttpServer server;

	/** A manager on the configured port at the output sample rate. */
	public AudioStreamManager() {
		this(SystemUtils.getInt("AR_AUDIO_SERVER_PORT").orElse(DEFAULT_PORT), OutputLine.sampleRate);
	}

	/**
	 * @param port       the port, or 0 for a free one
	 * @param sampleRate frames per second of the streams
	 */
	public AudioStreamManager(int port, int sampleRate) {
		this.port = port;
		this.sampleRate = sampleRate;
	}

	/**
	 * Creates a stream playing on the shared line (or a device line in direct mode).
	 *
	 * @param name        the stream name
	 * @param playerCount the player slots
	 * @param recording   receives every block too, or null
	 * @param mode        the initial mode
	 */
	public StreamingAudioPlayer createStream(String name, int playerCount, OutputLine recording,
											 StreamingAudioPlayer.OutputMode mode) {
		StreamOutputLine line = new StreamOutputLine(sampleRate, REMEMBERED_SECONDS * sampleRate);
		ScheduledOutputAudioPlayer player = new ScheduledOutputAudioPlayer(
				new SampleMixer(playerCount, ROW_SECONDS * sampleRate), sampleRate, BUFFER_FRAMES, null);
		StreamingAudioPlayer stream = new StreamingAudioPlayer(player, line, recording, mode);
		StreamingAudioPlayer old = streams.put(name, stream);
		if (old != null) old.destroy();
		lines.put(name, line);
		if (getPort() >= 0) stream.start(sampleRate);
		return stream;
	}

	/**
	 * Creates a stream whose direct output is split among the groups' device lines: each line
	 * plays only the mix of its group's slots. The shared line (and the recording) receives the
	 * whole mix as for {@link #createStream}.
	 *
	 * @param groups the device groups, by name
	 */
	public StreamingAudioPlayer createMultiDeviceStream(String name, int playerCount, OutputLine recording,
														StreamingAudioPlayer.OutputMode mode,
														Map<String, DeviceGroup> groups) {
		StreamingAudioPlayer stream = createStream(name, playerCount, recording, mode);
		Map<OutputLine, List<Integer>> routes = new LinkedHashMap<>();
		groups.values().forEach(g ->
				routes.computeIfAbsent(g.getLine(), l -> new ArrayList<>()).addAll(g.getIndices()));
		stream.setDirectOutputs(routes);
		return stream;
	}

	/** The mixer of a stream, or null. */
	public SampleMixer getMixer(String name) {
		StreamingAudioPlayer s = streams.get(name);
		return s == null ? null : s.getPlayer().getMixer();
	}

	/** The stream of a name, or null. */
	public StreamingAudioPlayer getStream(String name) { return streams.get(name); }

	/** The shared line of a stream, or null. */
	public StreamOutputLine getLine(String name) { return lines.get(name); }

	/**
	 * Starts the server on the loopback interface, and the pumping of every stream.
	 *
	 * @throws IOException if the port cannot be opened
	 */
	public synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/streams", ex -> respond(ex, 200, "application/json",
				("[" + streams.keySet().stream().sorted().map(n -> "\"" + n.replace("\"", "\\\"") + "\"")
						.collect(Collectors.joining(",")) + "]").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/stream/", this::serveStream);
		server.start();
		streams.values().forEach(s -> s.start(sampleRate));
	}

	/** The port the server listens on, or -1 when stopped. */
	public synchronized int getPort() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	private void serveStream(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/stream/".length());
		StreamOutputLine line = lines.get(name);
		if (line == null) {
			respond(ex, 404, "text/plain", ("No stream " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}

		File file = File.createTempFile("stream", ".wav");
		try {
			if (!line.snapshot().save(file)) throw new IOException("Could not write the stream");
			respond(ex, 200, "audio/wav", Files.readAllBytes(file.toPath()));
		} finally {
			Files.deleteIfExists(file.toPath());
		}
	}

	private static void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Stops the server and every stream. */
	public synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
		streams.values().forEach(StreamingAudioPlayer::destroy);
		streams.clear();
		lines.clear();
	}
}
