/*
 * Callback given the raw event arguments, or a joined session's name.
 */
package fr.fenteren.carbon.wse;

public interface WSESocketListener {
	void action(Object... args);
}
