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
 * Synchronous JSON-line client for {@code RingsAUHost} over a Unix
 * domain socket.
 *
 * <p>One JSON object per line, terminated by {@code \n}, in both
 * directions. Request / response pairing is guarded internally so
 * concurrent callers serialise.</p>
 */
public class AUHostConnection implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final SocketChannel channel;
	private final OutputStream out;
	private final BufferedReader in;

	/**
	 * Connects to the RingsAUHost listening on the given Unix domain
	 * socket. Throws {@link IOException} if the socket can't be
	 * connected.
	 */
	public AUHostConnection(String socketPath) throws IOException {
		UnixDomainSocketAddress address = UnixDomainSocketAddress.of(socketPath);
		this.channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			this.channel.connect(address);
		} catch (IOException e) {
			this.channel.close();
			throw e;
		}

		this.out = Channels.newOutputStream(channel);
		this.in = new BufferedReader(new InputStreamReader(
				Channels.newInputStream(channel), StandardCharsets.UTF_8));
	}

	/**
	 * Sends one request and returns the parsed JSON response. Synchronous —
	 * blocks until the host emits a line.
	 *
	 * @param command JSON object to send to the host.
	 * @return parsed top-level JSON object as a Map.
	 */
	public synchronized Map<String, Object> sendCommand(Map<String, Object> command) throws IOException {
		// Holding the lock for both the write and the read keeps each response paired with its own
		// request. Jackson's default output has no line breaks, so one command stays on one line.
		byte[] line = MAPPER.writeValueAsBytes(command);
		out.write(line);
		out.write('\n');
		// The flush must happen before reading, or the host may never see the request.
		out.flush();

		// Null means the host closed the stream.
		String response = in.readLine();
		if (response == null) {
			throw new IOException("Connection closed by RingsAUHost");
		}

		return MAPPER.readValue(response, new TypeReference<Map<String, Object>>() { });
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
