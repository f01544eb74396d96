/*
 * Connects to the host and port given as the first two arguments and joins the session named by
 * the third once the connection hook fires. Each connection event and each message received for
 * that session is printed. While the connection runs in the background, the main thread reads
 * standard input and sends every line to the session until input ends, then exits.
 */
package fr.fenteren.carbon.wse.example;

import fr.fenteren.carbon.wse.WSE;
import fr.fenteren.carbon.wse.WSEListener;
import fr.fenteren.carbon.wse.WSESocketListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Joins a session and sends each line typed on standard input to it as {"text": line}.
 * Arguments: host port session.
 */
public class Chat {
	public static void main(String[] args) throws Exception {
		final String session = args[2];
		final WSE wse = new WSE(args[0], Integer.parseInt(args[1]));

		wse.onConnection(new WSESocketListener() {
			@Override
			public void action(Object... a) {
				System.out.println("Connected");
				// Joining inside the connection hook means it is never attempted before a
				// connection is reported.
				wse.joinSession(session);
			}
		});
		wse.onConnectionError(print("Connection error"));
		wse.onDisconnect(print("Disconnected"));
		wse.onReconnect(print("Reconnected"));
		wse.setSessionJoinedListener(print("Joined"));
		wse.addListener(new WSEListener() {
			@Override
			public void onMessage(JSONObject data) {
				System.out.println("Received " + data);
			}
		}, session);
		wse.connect();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			wse.sendMessage(new JSONObject().put("text", line), session);
		// System.exit ends the JVM even if threads belonging to the connection are still running.
		System.exit(0);
	}

	/**
	 * The printed arguments are whatever the event passed, for example "Disconnected []" when it
	 * passes none.
	 */
	private static WSESocketListener print(final String event) {
		return new WSESocketListener() {
			@Override
			public void action(Object... args) {
				System.out.println(event + " " + Arrays.toString(args));
			}
		};
	}
}
