/*
 * Wraps a Socket.IO client so callers can join named sessions, send JSON messages tagged with a
 * session, and receive incoming messages through WSEListener objects. The constructor registers
 * handlers for the server's "socket-id" and "msg" events, and connect() then opens the socket.
 * joinSession and sendMessage act only while the socket is connected. Incoming messages are routed
 * by matching each listener's session against the sessions joined here. The on* methods attach
 * WSESocketListener callbacks to lifecycle events and belong before connect() so early events
 * reach them.
 */
package fr.fenteren.carbon.wse;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WSE {
	private URI url;
	private Socket socket;
	/**
	 * Filled only by joinSession and never emptied; the "msg" handler reads it to decide delivery.
	 */
	private List<String> sessions = new CopyOnWriteArrayList<String>();
	private String socketId = "";
	private List<WSEListener> listeners;
	private WSESocketListener sessionListener = null;

	public WSE() throws URISyntaxException {
		this("http://wse-server.example");
	}

	public WSE(String host) throws URISyntaxException {
		this(host, 8080);
	}

	public WSE(String host, int port) throws URISyntaxException {
		this(new URI(host + ":" + port));
	}

	public WSE(URI url) throws URISyntaxException {
		this.url = url;
		socket = IO.socket(this.url);

		socket.on("socket-id", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				WSE.this.socketId = (String) args[0];
			}
		});

		// Deliver incoming messages only to listeners whose session has been joined
		socket.on("msg", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				JSONObject data = (JSONObject) args[0];
				// Listeners is a copy-on-write list, so a callback may add or remove listeners
				// without disturbing this loop.
				for (WSEListener l : WSE.this.listeners)
					if (WSE.this.sessions.contains(l.getSession()))
						l.onMessage(data);
			}
		});

		listeners = new CopyOnWriteArrayList<>();
	}

	public void connect() {
		this.socket.connect();
	}

	public void joinSession(String sessionName) {
		// While disconnected the join is skipped silently and the session is not recorded, so
		// later messages for it are not delivered.
		if (socket.connected()) {
			socket.emit("joinSession", sessionName);
			sessions.add(sessionName);

			if (sessionListener != null) {
				// Runs after the session is recorded and receives the session name as its only
				// argument.
				sessionListener.action(sessionName);
			}
		}
	}

	public void sendMessage(JSONObject data, String session) {
		if (socket.connected()) {
			// Goes out under "sendMsg" as an object with "session" and "data" keys; nothing is
			// sent or queued while disconnected.
			JSONObject o = new JSONObject();
			try {
				o.accumulate("session", session);
				o.accumulate("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			socket.emit("sendMsg", o);
		}
	}

	/**
	 * Keeps whatever session the listener already holds, so it only receives messages once that
	 * session is joined.
	 */
	public WSEListener addListener(WSEListener l) {
		listeners.add(l);
		return l;
	}

	public WSEListener addListener(WSEListener l, String session) {
		l.setSession(session);
		listeners.add(l);
		return l;
	}

	public void removeListener(WSEListener l) {
		listeners.remove(l);
	}

	public void setSessionJoinedListener(WSESocketListener sl) {
		sessionListener = sl;
	}

	/**
	 * Each call adds another handler for the event; earlier handlers stay registered.
	 */
	public void onConnection(final WSESocketListener listener) {
		socket.on("connect", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	public void onConnectionError(final WSESocketListener listener) {
		socket.on("connect_error", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	public void onConnectionTimeout(final WSESocketListener listener) {
		socket.on("connect_timeout", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	public void onDisconnect(final WSESocketListener listener) {
		socket.on("disconnect", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	public void onError(final WSESocketListener listener) {
		socket.on("error", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	public void onReconnect(final WSESocketListener listener) {
		socket.on("reconnect", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	public void onReconnectError(final WSESocketListener listener) {
		socket.on("reconnect_error", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	public void onReconnectFailed(final WSESocketListener listener) {
		socket.on("reconnect_failed", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	public void onReconnecting(final WSESocketListener listener) {
		socket.on("reconnecting", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				listener.action(args);
			}
		});
	}

	/**
	 * Empty until the server's "socket-id" event has arrived.
	 */
	public String getSocketId() {
		return socketId;
	}
}
