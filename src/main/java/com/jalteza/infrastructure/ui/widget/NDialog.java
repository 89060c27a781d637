/*
 * Wraps an SWT Shell as a dialog with a configurable close action, optional blocking on open,
 * screen-clamped positioning and Win32 always-on-top control. Both constructors call init, which
 * clears the tool-window extended style, gives the shell a GridLayout with border margins and
 * routes the shell's close event and Escape traversal into close, where closeOperation chooses
 * between ignoring, hiding, disposing and exiting. open centres the shell unless a location was
 * set, opens it and, when setBlockOnOpen(true) came first, runs an event loop until the shell is
 * hidden or disposed; setVisible(true) restarts that loop after a hide. The always-on-top methods
 * change the native extended style through OS calls and read it back to report success.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.Icon;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageForwardingDisplay;
import org.eclipse.swt.widgets.Shell;

public class NDialog extends Shell {

	private static final Logger logger = Logger.getLogger(NDialog.class);
	String PROPERTY_WIDTH;
	String PROPERTY_HEIGHT;
	String PROPERTY_LOCATION_X;
	String PROPERTY_LOCATION_Y;
	/**
	 * Values for setDefaultCloseOperation, read by close(ShellEvent); DISPOSE_ON_CLOSE is the
	 * default.
	 */
	public static final int DO_NOTHING_ON_CLOSE = 0;
	public static final int HIDE_ON_CLOSE = 1;
	public static final int DISPOSE_ON_CLOSE = 2;
	public static final int EXIT_ON_CLOSE = 3;
	private static final int DEFAULT_BORDER_SIZE = 10;
	/**
	 * Set by setBlockOnOpen; when true, open and a re-show after hiding run runEventLoop, so those
	 * calls return only once the shell is hidden or disposed.
	 */
	private boolean blocking = false;
	protected String className;
	protected Point initialLocation;
	protected Point initialSize;
	/**
	 * Set by any setLocation call, including the one centerDialog makes; open then places the
	 * shell at initialLocation instead of centring it.
	 */
	protected boolean locationSet = false;
	Composite parent = null;
	protected int border = DEFAULT_BORDER_SIZE;
	/**
	 * Guards runEventLoop against nesting: a call while a loop is active returns at once.
	 */
	private Boolean isRunning = new Boolean(false);
	/**
	 * Records that the last setVisible call hid the shell, so the next show of a blocking dialog
	 * resumes the event loop.
	 */
	private boolean wasSetInvisible = false;
	/**
	 * Once true, further open calls only make the shell visible again, without repositioning or
	 * reopening.
	 */
	private Boolean isOpen = new Boolean(false);
	private int closeOperation = DISPOSE_ON_CLOSE;
	protected NDialog oldDialog = null;
	private String name;

	/**
	 * Creates a dialog without a parent shell.
	 */
	public NDialog(int style) {
		// name defaults to the runtime class's fully qualified name, so subclasses report their
		// own class.
		super((Shell) null, style);
		if (name == null)
			name = getClass().getName();
		init();
	}

	/**
	 * Constructor for new shell: Create a new dialog instance which uses the
	 * input parent
	 * 
	 * @param parent
	 * The parent of this dialog
	 */
	public NDialog(Composite parent, int style) {
		// The shell is parented to the composite's shell, while parent keeps the composite itself
		// for getParent and for clamping in setLocation.
		super((parent != null) ? parent.getShell() : null, style);
		this.parent = parent;
		if (name == null)
			name = getClass().getName();
		init();
	}

	public Composite getParent() {
		return parent;
	}

	private void init() {
		// Runs after super has created the native window, since the style change needs handle.
		stripToolWindowStyle();
		GridLayout shellLayout = new GridLayout();
		shellLayout.marginHeight = border;
		shellLayout.marginWidth = border;
		setLayout(shellLayout);
		setLayoutData(new GridData(GridData.FILL_BOTH));
		addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				close(e);
				}
			});
		// Escape goes through close(), so it honours closeOperation; with DISPOSE_ON_CLOSE it
		// takes the e == null path.
		this.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE)
					close();
				}
			});

	}

	public boolean setAlwaysOnTop() {
		// SetWindowLong returns the previous value, or 0 on failure; 0 counts as failure only when
		// the old style was non-zero, because otherwise 0 is also the correct previous value.
		int styles = OS.GetWindowLong(handle, OS.GWL_EXSTYLE);
		int newStyles = OS.SetWindowLong(handle, OS.GWL_EXSTYLE, styles
				| OS.WS_EX_TOPMOST);
		if (styles != 0 && newStyles == 0) {
			logger.error("Setting TOPMOST style failed. Last error reported "
					+ "was " + OS.GetLastError() + ". Previous style was "
					+ styles + " new style = " + newStyles);
		} else {
			logger.info("Dialog style set to TOPMOST");
			}
		
		// The extended style alone does not move the window in the z-order; SetWindowPos with
		// HWND_TOPMOST does, keeping size and position, and SWP_NOACTIVATE is added for a shell
		// created with SWT.NO_FOCUS so it does not take focus.
		int windowPosStyles = OS.SWP_NOSIZE | OS.SWP_NOMOVE;
		if ((this.getStyle() & SWT.NO_FOCUS) == SWT.NO_FOCUS) {
			windowPosStyles |= OS.SWP_NOACTIVATE;
			}
		if (!OS.SetWindowPos(handle, OS.HWND_TOPMOST, 0, 0, 0, 0,
				windowPosStyles)) {
			logger.error("OS.SetWindowPos failed. Last error reported "
					+ "was " + OS.GetLastError());
		} else {
			logger.info("Dialog z-order set to TOPMOST");
			}
		
		// Read the style just to be sure that it's there
		int styleRead = OS.GetWindowLong(handle, OS.GWL_EXSTYLE);
		// The result depends only on the read-back bit, so failures logged above still return true
		// if the bit is present.
		if (0 == (styleRead & OS.WS_EX_TOPMOST)) {
			logger.error("Dialog style NOT really set to TOPMOST. Style "
					+ "read was " + styleRead);
			return false;
		} else {
			logger.info("Dialog style set to TOPMOST has been verified");
			}
		return true;
		}

	public boolean clearAlwaysOnTop() {
		int styles = OS.GetWindowLong(handle, OS.GWL_EXSTYLE);
		int newStyles = OS.SetWindowLong(handle, OS.GWL_EXSTYLE, styles
				^ OS.WS_EX_TOPMOST);
		if (styles != 0 && newStyles == 0) {
			logger.error("Setting TOPMOST style failed. Last error reported "
					+ "was " + OS.GetLastError() + ". Previous style was "
					+ styles + " new style = " + newStyles);
		} else {
			logger.debug("Dialog style set to NOT TOPMOST");
			}
		
		int windowPosStyles = OS.SWP_NOSIZE | OS.SWP_NOMOVE;
		if ((getStyle() & SWT.NO_FOCUS) == SWT.NO_FOCUS) {
			windowPosStyles |= OS.SWP_NOACTIVATE;
			}
		// HWND_NOTOPMOST moves the window out of the topmost band, with the same size, position
		// and activation rules as setAlwaysOnTop.
		if (!OS.SetWindowPos(handle, OS.HWND_NOTOPMOST, 0, 0, 0, 0,
				windowPosStyles)) {
			logger.error("OS.SetWindowPos failed. Last error reported "
					+ "was " + OS.GetLastError());
		} else {
			logger.info("Dialog z-order set to NOT TOPMOST");
			}
		
		// Read the style just to be sure that it's gone
		int styleRead = OS.GetWindowLong(handle, OS.GWL_EXSTYLE);
		// Returns false while the topmost bit is still present after both calls.
		if (0 != (styleRead & OS.WS_EX_TOPMOST)) {
			logger.error("Dialog style NOT really set to NOT TOPMOST. "
					+ "Style read was " + styleRead);
			return false;
		} else {
			logger.info("Dialog style set to NOT TOPMOST has been "
					+ "verified");
			}
		
		return true;
		}

	/**
	 * Reads the live native style, so it also reflects changes made outside these methods.
	 */
	public boolean isAlwaysOnTop() {
		int styles = OS.GetWindowLong(handle, OS.GWL_EXSTYLE);
		if (0 == (styles & OS.WS_EX_TOPMOST)) {
			return false;
		} else {
			return true;
			}
		}

	/**
	 * Displays the window
	 */
	public void open() {
		synchronized (isOpen) {
			// A repeat open only shows the shell; through setVisible this also resumes the
			// blocking loop if the dialog had been hidden.
			if (isOpen) {
				setVisible(true);
				return;
			} else {
				isOpen = new Boolean(true);
				}
			}
		// Position is applied before super.open, so the shell appears in place.
		if (!locationSet) {
			centerDialog();
		} else {
			setLocation(initialLocation.x, initialLocation.y);
			}
		super.open();
		if (blocking) {
			runEventLoop(this);
			}
		}

	/**
	 * Dispatches events until the shell is disposed or hidden, sleeping while the queue is empty.
	 * It must run on the UI thread, since Display.getCurrent returns null on other threads and
	 * readAndDispatch would then throw.
	 */
	protected void runEventLoop(Shell shell) {
		synchronized (isRunning) {
			if (isRunning) {
				return;
			} else {
				isRunning = new Boolean(true);
				}
			}

		try {
			Display display = Display.getCurrent(); // the shell may already be closed
			while ((shell != null) && (!shell.isDisposed())
					&& (shell.isVisible())) {
				if (!display.readAndDispatch()) {
					display.sleep();
					}
				}
			// Processes outstanding paint requests once the loop ends.
			display.update();
		} finally {
			// Reset in finally, so an exception in the loop does not leave later calls returning
			// at once.
			synchronized (isRunning) {
				isRunning = new Boolean(false);
				}
			}
		}

	/**
	 * Centres within the primary monitor's bounds when the display is a MessageForwardingDisplay,
	 * else within the whole display. Example: a 1280x1024 screen and a 400x300 shell give (640 -
	 * 200, 512 - 150) = (440, 362). Going through setLocation also clamps and stores the result.
	 */
	private void centerDialog() {
		Display display = getDisplay();
		Rectangle screen = getDisplay().getBounds();
		if (display instanceof MessageForwardingDisplay) {
			screen = ((MessageForwardingDisplay) display).getPrimaryBounds();
			}
		Point shellBounds = getSize();
		Point location = new Point(screen.width / 2 - shellBounds.x / 2,
				screen.height / 2 - shellBounds.y / 2);
		setLocation(location);
		}

	public void setBlockOnOpen(boolean shouldBlock) {
		blocking = shouldBlock;
		}

	protected void checkSubclass() {
	}

	public void setLocation(int x, int y) {
		setLocation(x, y, false);
		}

	/**
	 * Unless allowOffscreen, the shell is pulled inside the display's client area, first from the
	 * bottom and right and then from the top and left, so a shell larger than the area ends at 0.
	 * Example: client area 1024x768, shell 400x300, requested (900, 600) gives (624, 468).
	 */
	public void setLocation(int x, int y, boolean allowOffscreen) {
		locationSet = true;
		if (!allowOffscreen) {
			int maxHeight;
			int maxWidth;
			if (parent != null) {
				maxHeight = parent.getDisplay().getClientArea().height;
				maxWidth = parent.getDisplay().getClientArea().width;
			} else {
				maxHeight = getDisplay().getClientArea().height;
				maxWidth = getDisplay().getClientArea().width;
				}
			if (y + this.getSize().y > maxHeight) {
				y = maxHeight - this.getSize().y;
				}
			if (x + this.getSize().x > maxWidth) {
				x = maxWidth - this.getSize().x;
				}
			if (y < 0) {
				y = 0;
				}
			if (x < 0) {
				x = 0;
				}
			}
		// Stores the final clamped position, which open reuses when a location was set.
		initialLocation = new Point(x, y);
		super.setLocation(x, y);
		}

	public void setLocation(Point location) {
		setLocation(location.x, location.y);
		}

	/**
	 * Sizes the shell to its layout's preferred size through setSize, which also records
	 * initialSize.
	 */
	public void resize() {
		setSize(computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		setRedraw(true);
		}

	public void setSize(Point size) {
		// Recording the size turns later setInitialSize calls into no-ops.
		initialSize = size;
		super.setSize(size);
		}

	public void setSize(int width, int height) {
		initialSize = new Point(width, height);
		super.setSize(width, height);
		}

	public void setInitialSize(Point size) {
		setInitialSize(size.x, size.y);
		}

	/**
	 * Applies only while no size has been set through setSize, so an explicit size wins over a
	 * default.
	 */
	public void setInitialSize(int width, int height) {
		if (initialSize == null)
			setSize(width, height);
		}

	public void close() {
		close(null);
		}

	protected void close(ShellEvent e) {
		if (super.isDisposed())
			return;
		// Values other than the four constants match no case and do nothing here, leaving e.doit
		// untouched so the shell's own close goes ahead.
		switch (closeOperation) {
			case DO_NOTHING_ON_CLOSE:
				// Clearing doit cancels the native close that raised the event; a call from
				// close() has no event to cancel.
				if (e != null)
					e.doit = false;
				break;
			case HIDE_ON_CLOSE:
				if (e != null)
					e.doit = false;
				// Hiding ends a running blocking loop, whose condition checks isVisible.
				setVisible(false);
				break;
			case DISPOSE_ON_CLOSE:
				// Within the shell's own Close event (e not null), closing again would recurse.
				if (e == null)
					super.close();
				dispose();
				break;
			case EXIT_ON_CLOSE:
				// Ends the whole JVM with status 0 without disposing the shell.
				System.exit(0);
			}
		}

	public void setBorder(int size) {
		border = size;
		// Both setBorder overloads assume the layout is still the GridLayout from init; any other
		// layout type throws ClassCastException. New margins take effect on the next layout pass.
		GridLayout layout = (GridLayout) getLayout();
		layout.marginHeight = border;
		layout.marginWidth = border;
		}

	/**
	 * Unlike setBorder(int), leaves the border field unchanged.
	 */
	public void setBorder(int width, int height) {
		GridLayout layout = (GridLayout) getLayout();
		layout.marginHeight = height;
		layout.marginWidth = width;
		}

	public void setVisible(boolean visible) {
		// Showing a hidden blocking dialog restarts the event loop, so this call blocks until it
		// is hidden again, and it skips the disposed check below.
		if (blocking && wasSetInvisible && visible) {
			super.setVisible(visible);
			runEventLoop(this);
			return;
		} else if (!visible) {
			wasSetInvisible = true;
		} else {
			wasSetInvisible = false;
			}
		
		if (!super.isDisposed())
			super.setVisible(visible);
		}

	public void setDefaultCloseOperation(int operation) {
		closeOperation = operation;
		}

	public String getName() {
		return name;
		}

	public void setImage(Icon icon) {
		// Sends the icon's native handle to the window with WM_SETICON.
		OS.SendMessage(handle, OS.WM_SETICON, 1, icon.getHandle());
		}

	/**
	 * Clears only WS_EX_TOOLWINDOW, leaving the other extended style bits as they are.
	 */
	private void stripToolWindowStyle() {
		int styles = OS.GetWindowLong(handle, OS.GWL_EXSTYLE);
		OS.SetWindowLong(handle, OS.GWL_EXSTYLE, styles & ~OS.WS_EX_TOOLWINDOW);
		}

}
