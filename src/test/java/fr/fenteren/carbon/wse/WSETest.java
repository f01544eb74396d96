/*
 * Tests WSE against the Node server in stubs/server.js, which startServer launches on a loopback
 * port before the tests run and stopServer kills after them. Connection hooks are awaited through
 * Event, a one-shot latch that records the hook's arguments and fails the test after 15 seconds.
 * Received messages are collected in blocking queues through into. The reconnection test stops and
 * restarts the server itself. The restarted server keeps the same port, because startServer only
 * picks a port while it is still zero.
 */
package fr.fenteren.carbon.wse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives WSE against the stand-in server of stubs/, started here on a free loopback port. */
public class WSETest {
	/**
	 * Zero until the first startServer. After that it is kept, so a restarted server listens where
	 * existing clients will reconnect.
	 */
	private static int port;
	private static Process server;

	private static class Event implements WSESocketListener {
		final CountDownLatch latch = new CountDownLatch(1);
		/**
		 * Written by whichever thread fires the hook and read by the test thread.
		 */
		volatile Object[] args;

		@Override
		public void action(Object... a) {
			// Stored before countDown, so await returns the arguments of the call that released
			// it.
			args = a;
			latch.countDown();
		}

		Object[] await() throws InterruptedException {
			// latch.await returns false on timeout, so a missing event fails here instead of
			// hanging.
			assertTrue(latch.await(15, TimeUnit.SECONDS));
			return args;
		}
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the OS choose a free port; the socket is closed again and only the
		// number is returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		if (port == 0)
			port = freePort();
		server = new ProcessBuilder("node", "stubs/server.js", "" + port).redirectErrorStream(true).start();
		// Blocks until the server prints its first line; stderr is merged in, so either stream
		// counts.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waiting for the process to end keeps a following startServer from overlapping the old
		// one.
		server.waitFor();
	}

	private static WSE connect(WSE wse) throws Exception {
		Event connected = new Event();
		wse.onConnection(connected);
		wse.connect();
		// Returns only after the connection hook has fired.
		connected.await();
		return wse;
	}

	private static WSEListener into(final BlockingQueue<JSONObject> queue) {
		return new WSEListener() {
			@Override
			public void onMessage(JSONObject data) {
				queue.add(data);
			}
		};
	}

	@Test
	public void connectLearnsTheSocketId() throws Exception {
		WSE wse = new WSE("http://localhost", port);
		assertEquals("", wse.getSocketId());
		connect(wse);
		// The id may be set after the connection hook, so this polls up to 100 times 50 ms, about
		// 5 seconds.
		for (int i = 0; i < 100 && wse.getSocketId().isEmpty(); i++)
			Thread.sleep(50);
		assertFalse(wse.getSocketId().isEmpty());
	}

	@Test
	public void messagesReachOnlyListenersOfJoinedSessions() throws Exception {
		WSE a = connect(new WSE("http://localhost", port)), b = connect(new WSE("http://localhost", port));
		BlockingQueue<JSONObject> room = new LinkedBlockingQueue<>(), others = new LinkedBlockingQueue<>();
		b.addListener(into(others), "other");
		// addListener returns the handle that removeListener takes; this listener is removed at
		// once and should receive nothing.
		b.removeListener(b.addListener(into(others), "room"));
		b.addListener(into(room), "room");
		Event joined = new Event();
		b.setSessionJoinedListener(joined);
		a.joinSession("room");
		b.joinSession("room");
		assertEquals("room", joined.await()[0]);

		// B's own message comes back only once the server has put B in the room.
		b.sendMessage(new JSONObject("{\"text\":\"b\"}"), "room");
		assertEquals("{\"text\":\"b\"}", room.poll(15, TimeUnit.SECONDS).toString());
		a.sendMessage(new JSONObject("{\"text\":\"hi\"}"), "room");
		assertEquals("{\"text\":\"hi\"}", room.poll(15, TimeUnit.SECONDS).toString());
		// Confirms that neither the "other" listener nor the removed "room" listener got a
		// message.
		assertTrue(others.isEmpty());
	}

	@Test
	public void joinAndSendDoNothingWhileDisconnected() throws Exception {
		WSE wse = new WSE("http://localhost", port);
		Event joined = new Event();
		wse.setSessionJoinedListener(joined);
		wse.joinSession("room");
		wse.sendMessage(new JSONObject("{\"text\":\"hi\"}"), "room");
		// A count still at 1 means the joined hook never fired.
		assertEquals(1, joined.latch.getCount());
	}

	@Test
	public void connectionEventsReachTheirHooks() throws Exception {
		// A fresh free port has nothing listening, so connecting must raise a connection error.
		WSE nowhere = new WSE("http://localhost", freePort());
		Event error = new Event();
		nowhere.onConnectionError(error);
		nowhere.connect();
		error.await();

		// The path in the URI is treated as a namespace, which this server rejects through
		// onError.
		WSE nope = new WSE(new URI("http://localhost:" + port + "/nope"));
		Event invalid = new Event();
		nope.onError(invalid);
		nope.connect();
		assertEquals("Invalid namespace", invalid.await()[0]);

		WSE wse = connect(new WSE("http://localhost", port));
		Event down = new Event(), reconnecting = new Event(), up = new Event();
		wse.onDisconnect(down);
		wse.onReconnecting(reconnecting);
		wse.onReconnect(up);
		// Stopping the server must trigger the disconnect and reconnecting hooks; restarting it on
		// the same port lets the reconnection succeed.
		stopServer();
		down.await();
		reconnecting.await();
		startServer();
		up.await();
	}
}
