package org.eclipse.swt.widgets;

import com.jalteza.infrastructure.ui.event.ActionPerformedEvent;
import com.jalteza.infrastructure.ui.event.ActionPerformedListener;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.util.ListenerList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The program's display. Besides the usual SWT work it:
 * <ul>
 * <li>tells {@link ActionPerformedListener}s of every action about to run
 * ({@link #actionPerformed(Action)});</li>
 * <li>forwards window messages to {@link Win32MessageListener}s registered per message number.
 * With SWT's GTK port the messages come from SWT events: key down/up (WM_KEYDOWN, WM_KEYUP,
 * WM_SYSKEYDOWN with Alt held), the display's Close event, which the session manager sends when
 * the session ends (WM_QUERYENDSESSION, 17), and clicks on tray items (the tray callback message
 * 2035 with the mouse message in lParam; the item's data holds the owner's window handle).</li>
 * </ul>
 */
public class MessageForwardingDisplay extends Display {

	/** The message currently being forwarded. */
	public static class MSG {
		public int hwnd;
		public int message;
		public int wParam;
		public int lParam;
	}

	private static final int WM_KEYDOWN = 0x100;
	private static final int WM_KEYUP = 0x101;
	private static final int WM_SYSKEYDOWN = 0x104;
	private static final int WM_QUERYENDSESSION = 0x11;
	private static final int TRAY_CALLBACK = 2035;
	private static final int WM_LBUTTONUP = 514;
	private static final int WM_LBUTTONDBLCLK = 515;
	private static final int WM_RBUTTONUP = 517;

	/** The message being forwarded; listeners may read it during windowProc. */
	public final MSG msg = new MSG();

	private final Map win32Listeners = new HashMap();
	private final ListenerList actionListeners = new ListenerList(ActionPerformedListener.class);

	public MessageForwardingDisplay() {
		super();
		Listener keys = new Listener() {
			public void handleEvent(Event event) {
				int message = event.type == SWT.KeyUp ? WM_KEYUP
						: (event.stateMask & SWT.ALT) != 0 ? WM_SYSKEYDOWN : WM_KEYDOWN;
				forward(handleOf(event.widget), message, event.keyCode, 0);
			}
		};
		addFilter(SWT.KeyDown, keys);
		addFilter(SWT.KeyUp, keys);
		Listener tray = new Listener() {
			public void handleEvent(Event event) {
				if (!(event.widget instanceof TrayItem)) {
					return;
				}
				Object owner = event.widget.getData();
				int mouse = event.type == SWT.Selection ? WM_LBUTTONUP
						: event.type == SWT.DefaultSelection ? WM_LBUTTONDBLCLK : WM_RBUTTONUP;
				forward(owner instanceof Integer ? ((Integer) owner).intValue() : 0,
						TRAY_CALLBACK, 1, mouse);
			}
		};
		addFilter(SWT.Selection, tray);
		addFilter(SWT.DefaultSelection, tray);
		addFilter(SWT.MenuDetect, tray);
		addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				forward(0, WM_QUERYENDSESSION, 0, 0);
			}
		});
	}

	private static int handleOf(Widget widget) {
		return widget instanceof Control ? (int) ((Control) widget).handle : 0;
	}

	/**
	 * Hands a message to the listeners registered for it whose handle is -1 or hwnd.
	 */
	private void forward(int hwnd, int message, int wParam, int lParam) {
		List listeners;
		synchronized (win32Listeners) {
			List registered = (List) win32Listeners.get(new Integer(message));
			if (registered == null) {
				return;
			}
			listeners = new ArrayList(registered);
		}
		msg.hwnd = hwnd;
		msg.message = message;
		msg.wParam = wParam;
		msg.lParam = lParam;
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			Win32MessageListener listener = (Win32MessageListener) i.next();
			int handle = listener.getHandle();
			if (handle == -1 || handle == hwnd) {
				listener.windowProc(message, wParam, lParam);
			}
		}
	}

	public void addWin32Listener(int message, Win32MessageListener listener) {
		synchronized (win32Listeners) {
			List registered = (List) win32Listeners.get(new Integer(message));
			if (registered == null) {
				registered = new ArrayList();
				win32Listeners.put(new Integer(message), registered);
			}
			registered.add(listener);
		}
	}

	public void removeWin32Listener(int message, Win32MessageListener listener) {
		synchronized (win32Listeners) {
			List registered = (List) win32Listeners.get(new Integer(message));
			if (registered != null) {
				registered.remove(listener);
			}
		}
	}

	public void addActionPerformedListener(ActionPerformedListener listener) {
		actionListeners.add(listener);
	}

	/**
	 * Tells the listeners that an action is about to be executed.
	 */
	public void actionPerformed(Action action) {
		ActionPerformedEvent event = new ActionPerformedEvent(action);
		for (Iterator i = actionListeners.iterator(); i.hasNext();) {
			((ActionPerformedListener) i.next()).actionPerformed(event);
		}
	}

	public Rectangle getPrimaryBounds() {
		return getPrimaryMonitor().getBounds();
	}

	public Rectangle getPrimaryClientArea() {
		return getPrimaryMonitor().getClientArea();
	}
}
