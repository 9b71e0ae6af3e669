/*
 * Drives AUHostManager against the RingsAUHost stand-in: listing the plugins, loading one and
 * reading its parameters, a start over a socket file an earlier host left, and the errors the
 * code reports when the helper is missing, exits before it binds its socket, stops answering,
 * refuses a command, or has no window session.
 */
package com.galbenia.audio.auhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.galbenia.audio.api.Audio;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AUHostManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void forgetHelper() {
		AUHostStandIns.clear();
	}

	@Test
	public void listsPluginsLoadsOneAndReadsItsParameters() throws IOException {
		AUHostStandIns.useStandIn(folder.getRoot());
		try (AUHostManager manager = new AUHostManager()) {
			List<AUPluginInfo> plugins = manager.listPlugins();
			assertEquals(3, plugins.size());
			AUPluginInfo sine = plugins.get(0);
			assertEquals("aumu:SINE:STND", sine.getIdentifier());
			assertEquals("Sine Tone", sine.getDisplayName());

			manager.loadPlugin(sine.getIdentifier(), "capture_1");
			Audio.AudioUnitParameterState state = manager.getParameterState("capture_1");
			assertEquals("Sine Tone", state.getDisplayName());
			assertEquals("Stand-in", state.getManufacturerName());
			assertEquals(0.8f, state.getParametersOrThrow("gain"), 0f);
			assertEquals(50f, state.getParametersOrThrow("release_ms"), 0f);
			assertFalse(state.getPresetData().isEmpty());
		}
	}

	@Test
	public void aMissingHelperIsReportedBeforeAnythingStarts() {
		// Unset, the setting leads to a search of the app bundle and the build folders.
		IOException unset = assertThrows(IOException.class, AUHostManager::new);
		assertTrue(unset.getMessage(), unset.getMessage().startsWith("Could not locate the RingsAUHost executable."));

		System.setProperty(AUHostStandIns.EXECUTABLE_PROPERTY, new File(folder.getRoot(), "none").getPath());
		IOException set = assertThrows(IOException.class, AUHostManager::new);
		assertTrue(set.getMessage(), set.getMessage().startsWith("rings.auhost.executable is set to"));
	}

	@Test
	public void aSocketFileLeftByAnEarlierHostIsNotTakenForTheNewOne() throws IOException {
		Path launcher = AUHostStandIns.useStandIn(folder.getRoot());
		String socket = new File(folder.getRoot(), "auhost_left.sock").getPath();
		// A host that ended without removing its socket leaves the file behind.
		try (ServerSocketChannel earlier = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			earlier.bind(UnixDomainSocketAddress.of(socket));
		}
		AUHostProcess process = new AUHostProcess(launcher.toString(), socket);
		process.start();
		try (AUHostConnection connection = new AUHostConnection(socket)) {
			connection.sendCommand(Map.of("cmd", "list_plugins")).requireOk();
		} finally {
			process.stop();
		}
	}

	@Test
	public void aHelperThatExitsBeforeBindingIsReportedWithItsExitCode() throws IOException {
		AUHostStandIns.useScript(folder.getRoot(), "exit 3");
		IOException e = assertThrows(IOException.class, AUHostManager::new);
		assertEquals("RingsAUHost process exited prematurely with code 3", e.getMessage());
	}

	@Test
	public void aHelperThatStopsAnsweringClosesTheConnection() throws IOException {
		// Binds the socket, reads one request and hangs up without a reply.
		AUHostStandIns.useScript(folder.getRoot(), "exec python3 -c 'import socket, sys\n"
				+ "s = socket.socket(socket.AF_UNIX); s.bind(sys.argv[2]); s.listen(1)\n"
				+ "c = s.accept()[0]; c.makefile(\"rb\").readline(); c.close()\n"
				+ "import time; time.sleep(30)' \"$@\"");
		try (AUHostManager manager = new AUHostManager()) {
			IOException e = assertThrows(IOException.class, manager::listPlugins);
			assertEquals("Connection closed by RingsAUHost", e.getMessage());
		}
	}

	@Test
	public void refusalsCarryTheHostMessageAndAMissingWindowSessionIsTyped() throws IOException {
		AUHostStandIns.useStandIn(folder.getRoot(), "--no-window-server");
		AUHostManager.clearPresetCache();
		try (AUHostManager manager = new AUHostManager()) {
			IOException refused = assertThrows(IOException.class, () -> manager.loadPlugin("aumu:NONE:STND", "p"));
			assertEquals("RingsAUHost error: No Audio Unit found for 'aumu:NONE:STND'", refused.getMessage());

			manager.loadPlugin("aumu:SINE:STND", "p");
			assertFalse(manager.isWindowServerAvailable());
			assertThrows(NoWindowServerException.class, () -> manager.showPluginUI("p", "aumu:SINE:STND"));
			assertFalse(AUHostManager.hasCachedPreset("aumu:SINE:STND"));
		}
	}
}
