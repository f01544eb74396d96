/*
 * Base for message receivers; WSE calls onMessage only when this listener's session has been
 * joined.
 */
package fr.fenteren.carbon.wse;

import org.json.JSONObject;

public abstract class WSEListener {
	private String session = "";

	public void setSession(String s) {
		this.session = s;
	}

	public String getSession() {
		return this.session;
	}

	public abstract void onMessage(JSONObject data);
}
