/*
 * Draws a push button's image and label itself on top of the native SWT button, and sizes the
 * button from that content. getSize measures the image bounds and text extent, stores vertical
 * centring offsets in fields and returns the content size plus margins; both computeSize overloads
 * return the same value, so layouts use it. repaintControl calls getSize, fills the button with
 * its background, then draws the enabled or disabled image with the label to its right. Painting
 * is triggered by the paint listener, by setEnabled, and by a listener the constructor registers
 * on the MessageForwardingDisplay for three Win32 message codes, which the dispose listener
 * unregisters.
 */
package com.jalteza.infrastructure.ui.widget;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageForwardingDisplay;
import org.eclipse.swt.widgets.Win32MessageListener;

public class NButton extends Button {

	private static final Logger logger = Logger.getLogger(NButton.class);
	/**
	 * Drawn only by repaintControl; setImage keeps it here and does not pass it to the native
	 * button.
	 */
	private Image image = null;
	private Image imageDisabled;
	private String text = null;
	/**
	 * Last measured label size; it is only refreshed when text is non-null, so it stays (0, 0)
	 * until a label is set.
	 */
	private Point textExtent = new Point(0, 0);
	protected int horizontalBorder = 8;
	protected int verticalBorder = 5;
	/**
	 * Vertical offsets written by getSize to centre the shorter of image and label against the
	 * taller one; with a 16-pixel image and 13-pixel text, extraTextVerticalBuffer becomes (16 -
	 * 13) / 2 = 1.
	 */
	private int extraButtonVerticalBuffer = 0;
	private int extraTextVerticalBuffer = 0;
	/**
	 * When true, repaintControl first fills the whole button with the background, covering
	 * whatever the native button painted.
	 */
	private boolean clearOriginalText = true;
	/**
	 * Gap in pixels between image and label, added only when both are present.
	 */
	private int divider = 5;
	private Win32MessageListener winListener = null;

	public NButton(Composite parent, int style) {
		super(parent, style);
		super.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				repaintControl(e.gc);
				}
			});
		// windowProc opens its own GC because it runs outside a paint event; the finally block
		// disposes it even if painting throws.
		winListener = (new Win32MessageListener() {
			public void windowProc(int msg, int wParam, int lParam) {
				GC gc = null;
				try {
					// Reached after disposal only if the dispose listener did not unregister it;
					// nothing is painted then.
					if (!NButton.this.isDisposed()) {
						gc = new GC(NButton.this);
						repaintControl(gc);
					} else {
						logger.warn("Window listener on NButton wasn't "
								+ "removed on disposal.");
						}
					} finally {
						if (null != gc) {
							gc.dispose();
							}
						}
				}
				// The handle comes from the display's current message, so the display must be a
				// MessageForwardingDisplay or the cast fails.
				public int getHandle() {
				return ((MessageForwardingDisplay) parent.getDisplay()).msg.hwnd;
					}
		});

		// Repaint the button whenever key messages are dispatched
		((MessageForwardingDisplay) getDisplay()).addWin32Listener(0x104,
				winListener);
		((MessageForwardingDisplay) getDisplay()).addWin32Listener(0x100,
				winListener);
		((MessageForwardingDisplay) getDisplay()).addWin32Listener(0x101,
				winListener);
		// Unregisters the same listener for the same three codes, so the display stops calling
		// into a disposed button.
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				((MessageForwardingDisplay) getDisplay()).removeWin32Listener(
						0x104, winListener);
				((MessageForwardingDisplay) getDisplay()).removeWin32Listener(
						0x100, winListener);
				((MessageForwardingDisplay) getDisplay()).removeWin32Listener(
						0x101, winListener);
				}
			});
		}

	/**
	 * Allows application to set the internal margin for the button.
	 * 
	 * @param horizontalMargin
	 * Internal spacing on both sides of label (left and right)
	 * 
	 * @param verticalMargin
	 * Internal spacing on top and bottom of label
	 * 
     */
	public void setMargins(int horizontalMargin, int verticalMargin)
    {
		horizontalBorder = horizontalMargin;
		verticalBorder = verticalMargin;
		}

	/* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Button#setEnabled(boolean)
     */
	public void setEnabled(boolean enabled) {
		// Repaints at once instead of waiting for a paint event, so the grey label and disabled
		// image appear as soon as the state changes; while hidden nothing is drawn, though the GC
		// is still created and disposed.
		super.setEnabled(enabled);
		GC gc = new GC(this);
		try {
			if (isVisible()) {
				repaintControl(gc);
				}
			} finally {
			gc.dispose();
				}
		}
	public void setClearOriginalText(boolean clearOriginalText) {
		this.clearOriginalText = clearOriginalText;
	}
	protected void repaintControl(GC gc) {
		Rectangle rect = new Rectangle(0, 0, 0, 0);
		int middleBuffer = 0;
		gc.setBackground(getBackground());
		// getSize also refreshes the centring offsets used below, so it runs before anything is
		// drawn.
		Point size = getSize();
		if (clearOriginalText)
			gc.fillRoundRectangle(0, 0, size.x, size.y, 2, 2);
		if (null != image) {
			rect = image.getBounds();
			// Falls back to the normal image when disabled and no disabled image was set.
			if (isEnabled() || null == imageDisabled) {
				gc.drawImage(image, horizontalBorder, verticalBorder
						+ extraButtonVerticalBuffer);
			} else {
				gc.drawImage(imageDisabled, horizontalBorder, verticalBorder
						+ extraButtonVerticalBuffer);
				}
			middleBuffer = divider;
			}
		if (null != text) {
			// Grey is set only when disabled; when enabled the GC's current foreground is used.
			if (!isEnabled())
				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
			// With horizontalBorder 8, a 16-pixel-wide image and divider 5, the label starts at x
			// = 8 + 16 + 5 = 29; without an image it starts at 8. The final true draws it with a
			// transparent background.
			gc.drawText(text, horizontalBorder + rect.width + middleBuffer,
					verticalBorder + extraTextVerticalBuffer, true);
			}
		}

	protected void checkSubclass() {
	}

	/**
	 * Image.setBackground sets the colour used for transparent pixels, so both images follow the
	 * button colour.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		if (null != image) {
			image.setBackground(color);
			}
		if (null != imageDisabled) {
			imageDisabled.setBackground(color);
			}
		}

	public void setImage(Image image) {
		this.image = image;
		if (null != this.image) {
			this.image.setBackground(getBackground());
			}
		}

	/**
	 * A null argument is ignored, so a disabled image cannot be cleared once set.
	 */
	public void setDisabledImage(Image image) {
		if (image != null) {
			imageDisabled = image;
			imageDisabled.setBackground(getBackground());
			}
		}

	/**
	 * Only a string starting with '&' reaches the native button, keeping the mnemonic marker
	 * there, while the painted label drops that first character; other strings are stored only for
	 * painting. A null string throws NullPointerException at startsWith.
	 */
	public void setText(String string) {
		if (string.startsWith("&")) {
			super.setText(string);
			string = string.substring(1);
			}
		text = string;
		}

	/**
	 * Both overloads ignore the hints and the changed flag and return the content size from
	 * getSize.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return getSize();
		}

	public Point computeSize(int wHint, int hHint) {
		return getSize();
		}

	/**
	 * Returns the content size rather than the current bounds. Example: a 16x16 image, 40x13 text,
	 * borders 8 and 5 and divider 5 give width 40 + 16 + 16 + 5 = 77 and height max(13, 16) + 2 *
	 * 5 = 26.
	 */
	public Point getSize() {
		Rectangle rect = new Rectangle(0, 0, 0, 0);
		int middleBuffer = 0;
		if (null != image) {
		     rect = image.getBounds();
			}
		GC gc = new GC(this);
		if (null != text) {
			textExtent = gc.textExtent(text);
			if (null != image)
				middleBuffer = divider;
			}
		int stringHeight = textExtent.y;
		int stringWidth = textExtent.x;
		// Only one offset is written per call and the other keeps its previous value; equal
		// heights write 0 to extraButtonVerticalBuffer.
		if (rect.height > stringHeight) {
			extraTextVerticalBuffer = (rect.height - stringHeight) / 2;
		} else {
			extraButtonVerticalBuffer = (stringHeight - rect.height) / 2;
			}
		gc.dispose();
		int btnHeight = (stringHeight > rect.height) ? stringHeight
				: rect.height;
		return new Point(stringWidth + (2 * horizontalBorder) + middleBuffer
				+ rect.width, btnHeight + (2 * verticalBorder));
		}
	}
