package org.eclipse.swt.widgets;

/**
 * Receives the window messages a {@link MessageForwardingDisplay} forwards. A listener gets a
 * message registered for it when its handle is -1 (any window) or the handle of the window the
 * message is for.
 */
public interface Win32MessageListener {

	/**
	 * Called on the UI thread for a message this listener was registered for.
	 */
	void windowProc(int msg, int wParam, int lParam);

	/**
	 * @return the handle of the window whose messages this listener wants, or -1 for all windows.
	 */
	int getHandle();
}
