package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.os.windows.NOTIFYICONDATA;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.ui.event.StatusMessageListener;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.ListenerList;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageForwardingDisplay;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.Win32MessageListener;

import standin.win32.Icons;

/**
 * Shows one tray icon owned by the shell's window and turns the window messages the icon sends
 * back into mouse and status-message listener calls. Every shell call names the icon by the shell
 * handle plus ICON_ID.
 */
public class SystemTrayIconImpl implements SystemTrayIcon, Win32MessageListener {
	private static final Logger logger = Logger.getLogger(SystemTrayIconImpl.class);
	
	////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////
	
	private static final String MESSAGE_TASKBAR_CREATE = "TaskbarCreated";
	
	/**
	 * Together with the shell handle this identifies the icon in every add, modify and delete
	 * call, so all calls must pass the same value.
	 */
	private static final int ICON_ID = 1;
	
	////////////////////////////////////////////////////////////////////////////
	// Instance Data
	////////////////////////////////////////////////////////////////////////////
	
	private Shell shell;
	private MessageForwardingDisplay display;
	private String toolTip;
	private int iconHandle;
	/** The icon in SWT's tray, where the desktop has one. */
	private TrayItem trayItem;
	/** The tray item's image, made from iconHandle (or given as an Image); iconHandle 0 when given. */
	private Image trayImage;
	private int trayImageHandle;
	
	private ListenerList messageListeners = new ListenerList(StatusMessageListener.class);
	private ListenerList iconListeners = new ListenerList(MouseListener.class);
	
	private Win32 win32;
	
	/**
	 * Ids start at 1 and only grow, so they never equal the -1 that showStatusMessage returns on
	 * failure.
	 */
	private int statusMessageIdCount = 1;
	/**
	 * Ids of balloons requested but not yet ended, oldest first. Every access synchronizes on this
	 * list.
	 */
	private final List statusMessagesOutstanding = new ArrayList();
	
	/**
	 * Message the shell broadcasts when the taskbar is rebuilt; windowProc re-adds the icon when
	 * it arrives.
	 */
	private int taskBarCreateMessage;
	
	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Use this constructor if you need to specify a Win32 implementation.
	 * @param nativeImpl the Win32 implementation to use for this object.
	 * @param shell the window from which to receive the messages.
	 * @param toolTip the initial tool tip for the icon.
	 * @param icon an icon.
	 */
	SystemTrayIconImpl(final Win32 nativeImpl, final Shell shell, final String toolTip, final Image icon) {
		Verify.argument(nativeImpl != null, "Native implementation cannot be null");
		Verify.argument(icon != null, "Icon cannot be null");
		Verify.argument(icon.type == SWT.ICON, "Image must be an icon");
		init(nativeImpl, shell, toolTip, 0);
		trayImage = icon;
	}
	
	/**
	 * Use this constructor to use the default Win32 implementation.
	 * @param shell the window from which to receive the messages.
	 * @param toolTip the initial tool tip.
	 * @param icon an icon.
	 */
	public SystemTrayIconImpl(final Shell shell, final String toolTip, final Image icon) {
		this(new Win32Impl(), shell, toolTip, icon);
	}
	
	/**
	 * Use this constructor to use the default Win32 implementation.
	 * @param shell the window from which to receive the messages.
	 * @param toolTip the initial tool tip for the icon.
	 * @param icon an icon.
	 */
	public SystemTrayIconImpl(final Shell shell, final String toolTip, final Icon icon) {
		Verify.argument(icon != null, "Icon must not be null.");
		init(new Win32Impl(), shell, toolTip, icon.getHandle());
	}
	
	private void init(final Win32 win32, final Shell shell, final String toolTip, final int iconHandle) {
		Verify.argument(shell != null, "Shell cannot be null");
		Verify.argument(toolTip != null, "Tool tip cannot be null");
		// Only the forwarding display delivers raw window messages to windowProc, so any other
		// display type is rejected here.
		Verify.argument(shell.getDisplay() instanceof MessageForwardingDisplay,
			"Display must be a MessageForwardingDisplay.");
		
		this.win32 = win32;
		this.shell = shell;
		this.toolTip = toolTip;
		this.iconHandle = iconHandle;
		
		display = (MessageForwardingDisplay)shell.getDisplay();
		
		// RegisterWindowMessage returns the same id for the same string within a session, so every
		// instance gets the same value.
		taskBarCreateMessage = win32.RegisterWindowMessage(MESSAGE_TASKBAR_CREATE);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// SystemTrayIcon Implementation
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#addStatusMessageListener(com.jalteza.infrastructure.ui.event.StatusMessageListener)
	 */
	public void addStatusMessageListener(final StatusMessageListener listener) {
		Verify.argument(listener != null, "Listener cannot be null");
		messageListeners.add(listener);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#removeStatusMessageListener(com.jalteza.infrastructure.ui.event.StatusMessageListener)
	 */
	public void removeStatusMessageListener(final StatusMessageListener listener) {
		Verify.argument(listener != null, "Listener cannot be null");
		messageListeners.remove(listener);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#addMouseListener(org.eclipse.swt.events.MouseListener)
	 */
	public void addMouseListener(final MouseListener listener) {
		Verify.argument(listener != null, "Listener cannot be null");
		iconListeners.add(listener);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#removeMouseListener(org.eclipse.swt.events.MouseListener)
	 */
	public void removeMouseListener(final MouseListener listener) {
		Verify.argument(listener != null, "Listener cannot be null");
		iconListeners.remove(listener);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#showIcon()
	 */
	public boolean showIcon() {
		// CALLBACK_MESSAGE is the callback message the tray icon sends to the shell
		display.addWin32Listener(taskBarCreateMessage, this);
		// Listeners are registered before the icon is added, so no callback that follows the add
		// is missed.
		display.addWin32Listener(CALLBACK_MESSAGE, this);

		final NOTIFYICONDATA data = new NOTIFYICONDATA();
		// One char is kept free for the terminator; e.g. with a 64-char buffer a 100-char tip is
		// cut to 63 chars.
		final String tip = truncate(toolTip, data.szTip.length - 1);
		data.hWnd = (int) shell.handle;
		data.uID = ICON_ID;
		data.hIcon = iconHandle;
		tip.getChars(0, tip.length(), data.szTip, 0);
		data.uCallbackMessage = CALLBACK_MESSAGE;
		// NIF_MESSAGE | NIF_ICON | NIF_TIP
		data.uFlags = 7;
		
		// SWT's tray shows the icon; its clicks reach windowProc through the display as the
		// callback message. Without a tray (no desktop tray), there is no icon to show.
		final Tray tray = display.getSystemTray();
		if (tray != null && (trayItem == null || trayItem.isDisposed())) {
			trayItem = new TrayItem(tray, SWT.NONE);
			trayItem.setData(new Integer(getHandle()));
			trayItem.setToolTipText(tip);
			trayItem.setImage(getTrayImage());
		}
		// NIM_ADD
		return win32.ShellNotifyIcon(0, data);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#hideIcon()
	 */
	public boolean hideIcon() {
		// Listeners are removed before the delete, so messages stop reaching this object once the
		// icon is hidden.
		display.removeWin32Listener(taskBarCreateMessage, this);
		display.removeWin32Listener(CALLBACK_MESSAGE, this);
		
		// A delete needs only the window handle and icon id; no flags are set.
		final NOTIFYICONDATA data = new NOTIFYICONDATA();
		data.hWnd = (int) shell.handle;
		data.uID = ICON_ID;
		if (trayItem != null && !trayItem.isDisposed()) {
			trayItem.dispose();
		}
		// NIM_DELETE
		return win32.ShellNotifyIcon(2, data);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#showStatusMessage(String, String, int, int)
	 */
	public int showStatusMessage(String title, String message, final int icon, final int timeout) {
		Verify.argument(title != null, "Title cannot be null");
		Verify.argument(message != null, "Message cannot be null");
		// NIIF_NONE, NIIF_INFO, NIIF_WARNING or NIIF_ERROR
		Verify.argument(icon == ICON_NONE || icon == ICON_INFO || icon == ICON_WARNING
			|| icon == ICON_ERROR, "icon has illegal value");
		
		final int messageId;
		
		// The id is taken under the lock, so concurrent callers get distinct ids; two calls in a
		// row get 1 and 2.
		synchronized(statusMessagesOutstanding) {
			messageId = statusMessageIdCount;
			statusMessagesOutstanding.add(new Integer(statusMessageIdCount++));
		}
		
		final NOTIFYICONDATA data = new NOTIFYICONDATA();
		// Each text is cut to one less than its buffer, so the terminator fits.
		title = truncate(title, data.szInfoTitle.length - 1);
		message = truncate(message, data.szInfo.length - 1);
		
		data.hWnd = (int) shell.handle;
		data.uID = ICON_ID;
		// NIF_INFO
		data.uFlags = 16;
		title.getChars(0, title.length(), data.szInfoTitle, 0);
		message.getChars(0, message.length(), data.szInfo, 0);
		data.uTimeout = timeout;
		data.dwInfoFlags = icon;
		
		// NIM_MODIFY
		if(!win32.ShellNotifyIcon(1, data)) {
			// STATUS_MESSAGE_INVALID_ID signals that the shell refused the modify.
			synchronized(statusMessagesOutstanding) {
				statusMessagesOutstanding.remove(new Integer(messageId));
			}
			return STATUS_MESSAGE_INVALID_ID;
		}
		
		return messageId;
	}
	
	/**
	 * Returns the string unchanged when it fits, otherwise its first length chars; e.g. "abcdef"
	 * with length 4 gives "abcd".
	 */
	private String truncate(final String string, final int length) {
		if(string.length() <= length) {
			return string;
		}
		return string.substring(0, length);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#showStatusMessage(String, String, int)
	 */
	public int showStatusMessage(final String title, final String message, final int icon) {
		// Default timeout of 30000 ms, i.e. 30 seconds.
		return showStatusMessage(title, message, icon, DEFAULT_MESSAGE_TIMEOUT);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#hideStatusMessage()
	 */
	public void hideStatusMessage() {
		// Sends a modify with only the info flag and a fresh structure; the result of the call is
		// ignored.
		final NOTIFYICONDATA data = new NOTIFYICONDATA();
		data.hWnd = (int) shell.handle;
		data.uID = ICON_ID;
		data.uFlags = 16;
		"".getChars(0, 0, data.szInfo, 0);
		win32.ShellNotifyIcon(1, data);
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#setToolTip(String)
	 */
	public void setToolTip(final String toolTipText) {
		Verify.argument(toolTipText != null, "toolTipText cannot be null");
		this.toolTip = toolTipText;
		
		final NOTIFYICONDATA data = new NOTIFYICONDATA();
		final String text = truncate(toolTipText, data.szTip.length - 1);
		
		data.hWnd = (int) shell.handle;
		data.uID = ICON_ID;
		// NIF_TIP
		data.uFlags = 4;
		text.getChars(0, text.length(), data.szTip, 0);
		if (trayItem != null && !trayItem.isDisposed()) {
			trayItem.setToolTipText(text);
		}
		win32.ShellNotifyIcon(1, data);
	}
	
	/**
	 * Notifies listeners who have registered for {@link MouseListener} callbacks.
	 * @param eventType the message sent.
	 */
	private void notifyMouseListeners(final int eventType) {
		//Some constants are not used. Make sure we are not missing something.
		assert eventType != 513 || eventType != 514
			|| eventType != 515 || eventType != 516
			|| eventType != 517 || eventType != 518;
		
		// Listeners see the shell as the event's widget.
		final Event e = new Event();
		e.widget = shell;
		final MouseEvent event = new MouseEvent(e);
		
		// Right button unless the message is a left-button one.
		event.button = SWTUtils.MOUSE_RIGHT_BUTTON;
		
		// WM_LBUTTONUP, WM_LBUTTONDOWN, WM_LBUTTONDBLCLK
		if(eventType == 514 || eventType == 513 || eventType == 515) {
			event.button = SWTUtils.MOUSE_LEFT_BUTTON;
		}
		
		final Iterator iterator = iconListeners.iterator();
		
		while(iterator.hasNext()) {
			final MouseListener listener = (MouseListener)iterator.next();
			
			// Double clicks and downs of either button map to their own callbacks; every other
			// message here is an up.
			if(eventType == 515 || eventType == 518) {
				listener.mouseDoubleClick(event);
			} else if(eventType == 513 || eventType == 516) {
				listener.mouseDown(event);
			} else {
				listener.mouseUp(event);
			}
		}
	}
	
	/**
	 * Notifies listeners who have registered for {@link StatusMessageListener} callbacks.
	 * @param eventType the message sent.
	 */
	private void notifyStatusMessageListeners(final int eventType) {
		final int messageId;
		
		//Some constants are not used. Make sure we are not missing something.
		assert eventType != 1029 || eventType != 1027
			|| eventType != 1028 || eventType != 1026;
		
		// Every balloon event is credited to the oldest outstanding id. This relies on the shell
		// reporting balloons in the order they were requested.
		synchronized(statusMessagesOutstanding) {
			assert statusMessagesOutstanding.size() > 0;
			messageId = ((Integer)statusMessagesOutstanding.get(0)).intValue();
		}
		
		final Iterator iterator = messageListeners.iterator();
		
		while(iterator.hasNext()) {
			final StatusMessageListener listener = (StatusMessageListener)iterator.next();
			
			switch(eventType) {
			case 1027: // NIN_BALLOONHIDE
				listener.messageDismissed(messageId);
				break;
			case 1026: // NIN_BALLOONSHOW
				listener.messageShown(messageId);
				break;
			case 1028: // NIN_BALLOONTIMEOUT
				listener.messageTimeout(messageId);
				break;
			case 1029: // NIN_BALLOONUSERCLICK
				listener.messageSelected(messageId);
				break;
			default:
				assert false;
			}
		}
		
		// A show does not end a balloon. Hide, timeout and click each do, so only they drop the
		// oldest id.
		if(eventType != 1026) {
			synchronized(statusMessagesOutstanding) {
				statusMessagesOutstanding.remove(0);
			}
		}
	}
	
	/**
	 * The tray item's image: the one given, or one made from the icon handle's image data (the
	 * image made for an earlier handle is disposed).
	 */
	private Image getTrayImage() {
		if (iconHandle != 0 && (trayImage == null || trayImageHandle != iconHandle)) {
			if (trayImage != null && trayImageHandle != 0) {
				trayImage.dispose();
			}
			trayImage = new Image(display, Icons.imageData(iconHandle));
			trayImageHandle = iconHandle;
		}
		return trayImage;
	}
	
	protected int getTaskBarCreateMessage() {
		return taskBarCreateMessage;
	}
	
	/**
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#displayMenu(org.eclipse.swt.widgets.Menu)
	 */
	public void displayMenu(final Menu menu) {
		// Runs later on the UI thread, after the current message such as the tray click has been
		// handled.
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					// The shell is activated before the popup is placed at the cursor and shown.
					shell.forceActive();

					final Point point = shell.getDisplay().getCursorLocation();
					menu.setLocation(point.x, point.y);
					menu.setVisible(true);
				} catch(final SWTException e) {
					//The exception is only logged when the menu is missing or already disposed.
					if(menu != null && !menu.isDisposed()) {
						throw e;
					} else {
						logger.debug("", e);
					}
				}
			};
		});
	}
	
	public void setImage(final Icon icon) {
		Verify.argument(icon != null, "Icon path cannot be null.");
		setImage(icon.getHandle());
	}
	
	public void setImage(final Image icon) {
		Verify.argument(icon != null, "icon cannot be null");
		final Image oldImage = trayImageHandle != 0 ? trayImage : null;
		setImage(0);
		trayImage = icon;
		trayImageHandle = 0;
		if (trayItem != null && !trayItem.isDisposed()) {
			trayItem.setImage(icon);
		}
		if (oldImage != null && oldImage != icon) {
			oldImage.dispose();
		}
	}
	
	private void setImage(final int iconHandle) {
		// The handle is stored first, so the restart in windowProc after a taskbar rebuild shows
		// the new image.
		this.iconHandle = iconHandle;
		if (iconHandle != 0 && trayItem != null && !trayItem.isDisposed()) {
			trayItem.setImage(getTrayImage());
		}
		final NOTIFYICONDATA data = new NOTIFYICONDATA();
		data.hWnd = (int) shell.handle;
		data.uID = ICON_ID;
		data.hIcon = iconHandle;
		// NIF_ICON
		data.uFlags = 2;

		win32.ShellNotifyIcon(1, data);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Win32MessageListener Implementation
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @see org.eclipse.swt.widgets.Win32MessageListener#windowProc(int, int, int)
	 */
	public void windowProc(final int msg, final int wParam, final int lParam) {
		// A rebuilt taskbar no longer has the icon; deleting and then adding it again makes it
		// reappear.
		if(msg == taskBarCreateMessage) {
			logger.debug("Task bar created. Restarting system tray icon.");
			hideIcon();
			showIcon();
		} else {
			// For the callback message, lParam carries the mouse or balloon message. Values not
			// listed are ignored.
			switch(lParam) {
			case 515: // WM_LBUTTONDBLCLK
			case 513: // WM_LBUTTONDOWN
			case 514: // WM_LBUTTONUP
			case 518: // WM_RBUTTONDBLCLK
			case 516: // WM_RBUTTONDOWN
			case 517: // WM_RBUTTONUP
				notifyMouseListeners(lParam);
				break;
				
			case 1027: // NIN_BALLOONHIDE
			case 1026: // NIN_BALLOONSHOW
			case 1028: // NIN_BALLOONTIMEOUT
			case 1029: // NIN_BALLOONUSERCLICK
				notifyStatusMessageListeners(lParam);
				break;
			}
		}
	}
	
	/*
	 * @see com.jalteza.infrastructure.ui.widget.SystemTrayIcon#getHandle()
	 */
	public int getHandle() {
		// Handle of the owning shell window, not of the icon.
		return (int) shell.handle;
	}
}
