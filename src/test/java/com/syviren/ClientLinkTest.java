/*
 * Checks outbound links. The program dials a local listener, the link gets a session under the
 * listener's port as an inbound connection would, the link is announced to the platform with an
 * empty $00B2, and it accepts a 376.1 login. A second createLink to the same endpoint opens no new
 * connection. A connect that fails throws and leaves no session behind.
 */
package com.syviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syviren.com.client.SocketClientPool;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The program connects out to a device listening on 127.0.0.1.
 */
class ClientLinkTest extends ComTestBase {
	@Autowired
	SocketClientPool socketClientPool;

	@Test
	void createLinkConnectsOutAndTheLinkWorksLikeAServerPort() throws Exception {
		// Port 0 takes any free loopback port, so the test does not clash with the configured
		// ports.
		try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			String port = String.valueOf(listener.getLocalPort());
			socketClientPool.createLink("127.0.0.1", listener.getLocalPort(), "terminal", "3", 0L);
			try (Device device = new Device(listener.accept())) {
				List<String> sessions = sessionManager.getOnlineDevices(port, null);
				assertEquals(1, sessions.size());
				// A session string reads sid/addr(ip:port); the part before the slash is the
				// session id used below.
				assertTrue(sessions.get(0).endsWith("(127.0.0.1:" + port + ")"));
				String sid = sessions.get(0).split("/")[0];
				// With no tag and empty data, the $00B2 shows that the link was announced before
				// any device frame arrived.
				assertEquals("", awaitMessage(null, "$00B2", b -> sid.equals(b.getJSONObject("content").getString("sid")))
						.getJSONObject("content").getString("data"));

				assertEquals("684A004A00680B21000100000060000004000200000100009416", device.send(login3761("2100", "0100")));
				// After login the bound address appears between the slash and the endpoint.
				assertEquals(List.of(sid + "/002100001(127.0.0.1:" + port + ")"), sessionManager.getOnlineDevices(port, null));

				socketClientPool.createLink("127.0.0.1", listener.getLocalPort(), "terminal", "3", 0L);
				// Only half a second is allowed, so the timeout shows that the second createLink
				// reused the open link instead of dialing again.
				listener.setSoTimeout(500);
				assertThrows(SocketTimeoutException.class, listener::accept);
				assertEquals(1, sessionManager.getOnlineDevices(port, null).size());
			}
		}

		int closedPort;
		// The socket is closed at once, which leaves a known port that refuses connections.
		try (ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			closedPort = closed.getLocalPort();
		}
		assertThrows(Exception.class, () -> socketClientPool.createLink("127.0.0.1", closedPort, "terminal", "3", 0L));
		// Gives the failed link time to be cleaned up before checking that no session for that
		// port remains.
		Thread.sleep(300);
		assertEquals(List.of(), sessionManager.getOnlineDevices(String.valueOf(closedPort), null));
	}
}
