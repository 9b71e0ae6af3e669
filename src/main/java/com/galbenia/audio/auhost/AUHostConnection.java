/*
 * Talks to the AU host over a Unix domain socket using newline-delimited JSON, one request line
 * answered by one reply line. The constructor connects at once and wraps the channel in a raw
 * output stream and a UTF-8 line reader. sendCommand writes, flushes and then blocks for the reply
 * line, and it is synchronized so replies cannot be matched to the wrong caller. close shuts the
 * channel and with it both streams.
 */
package com.galbenia.audio.auhost;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Client for the AU host's Unix domain socket.
 *
 * Protocol: newline-delimited JSON. Each command is one JSON object on a line, answered by
 * one JSON object on a line.
 *
 * Callers are responsible for ensuring the socket file exists before connecting.
 */
public class AUHostConnection implements AutoCloseable {
	/**
	 * Jackson writes compact JSON without line breaks, so each serialised command stays on the
	 * single line the protocol requires.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final SocketChannel channel;
	private final OutputStream outputStream;
	private final BufferedReader reader;

	public AUHostConnection(String socketPath) throws IOException {
		UnixDomainSocketAddress address = UnixDomainSocketAddress.of(socketPath);
		channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		// Fails with an IOException when no socket file exists at the path or nothing is listening
		// on it.
		try {
			channel.connect(address);
		} catch (IOException | RuntimeException e) {
			try {
				channel.close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
		outputStream = Channels.newOutputStream(channel);
		reader = new BufferedReader(
				new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
	}

	/**
	 * Sends a JSON command and awaits the JSON reply.
	 * Thread-safe: multiple callers are serialised because the method is synchronized.
	 */
	public synchronized AUHostReply sendCommand(Map<String, Object> command) throws IOException {
		byte[] json = MAPPER.writeValueAsBytes(command);
		outputStream.write(json);
		// The newline ends the command for the host, and the flush pushes it out before this
		// thread blocks waiting for the reply.
		outputStream.write('\n');
		outputStream.flush();

		String responseLine = reader.readLine();
		// A null line means the host closed its end, so there will be no reply to parse.
		if (responseLine == null) throw new IOException("Connection closed by RingsAUHost");

		Map<String, Object> response = MAPPER.readValue(responseLine,
				new TypeReference<Map<String, Object>>() {});
		return new AUHostReply(response);
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
