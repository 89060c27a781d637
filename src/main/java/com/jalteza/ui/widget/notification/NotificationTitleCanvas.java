/*
 * Draws the notification title image with a close button in its top-right corner and turns a click
 * on that button into a selection event for registered listeners. Mouse moves and presses update
 * the hover and pressed flags and repaint only the button area. The paint listener then picks the
 * matching button image. A release fires the listeners when the press began inside the button,
 * wherever the release happens.
 */
package com.jalteza.ui.widget.notification;

import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.ImageNotFoundException;
import com.jalteza.util.ListenerList;
import com.jalteza.util.Verify;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class NotificationTitleCanvas extends Canvas {
    private Image titleImage;
    private Image closeButton;
    private Image closeButtonMouseOver;
    private Image closeButtonPressed;
    /**
     * Size of the unpressed close image, used to place the button area for all three button
     * states.
     */
    private Rectangle buttonSize;
    private Rectangle buttonArea;
    /**
     * Hover and pressed flags read by the paint listener; the pressed state takes precedence over
     * hover.
     */
    private boolean mouseOver;
    private boolean buttonPressed;
    private ListenerList listeners = new ListenerList(SelectionListener.class);

    public NotificationTitleCanvas(Composite parent, ImageCache imageCache) {
        super(parent, SWT.NONE);
        getImages(imageCache);
        // getImages must run first, because this line reads titleImage and buttonSize.
        buttonArea = new Rectangle(titleImage.getBounds().width - buttonSize.width - 5, 5, buttonSize.width, buttonSize.height);

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                e.gc.drawImage(titleImage, 0, 0);

                // buttonArea is set in the constructor and recomputed here, and the mouse handlers read it.
                // For example, a 300-wide title and a 16-wide button give x = 279, y = 5.
                buttonArea = new Rectangle(titleImage.getBounds().width - buttonSize.width - 5, 5, buttonSize.width, buttonSize.height);
                if (buttonPressed) {
                    e.gc.drawImage(closeButtonPressed, buttonArea.x, buttonArea.y);
                }
                else if (mouseOver) {
                    e.gc.drawImage(closeButtonMouseOver, buttonArea.x, buttonArea.y);
                }
                else {
                    e.gc.drawImage(closeButton, buttonArea.x, buttonArea.y);
                }
            }
        });

        addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) {
                mouseOver = buttonArea.contains(e.x, e.y);
                // Repaints only the button rectangle; false keeps child controls out of the
                // repaint.
                redraw(buttonArea.x, buttonArea.y, buttonArea.width, buttonArea.height, false);
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                // A press outside the button clears the pressed state, so only presses that start
                // on the button count.
                buttonPressed = buttonArea.contains(e.x, e.y);
                redraw(buttonArea.x, buttonArea.y, buttonArea.width, buttonArea.height, false);
            }

            public void mouseUp(MouseEvent e) {
                // The flag is read before being cleared, so listeners fire when the press began in
                // the button even if the mouse was released elsewhere.
                boolean isButtonPressed = buttonPressed;

                buttonPressed = false;
                redraw(buttonArea.x, buttonArea.y, buttonArea.width, buttonArea.height, false);
                if (isButtonPressed) {
                    notifyListeners();
                }
            }
        });
    }

    /**
     * Any missing image becomes a failed Verify.argument carrying the exception text; buttonSize
     * comes only from the unpressed image.
     */
    private void getImages(ImageCache imageCache) {
        try {
            titleImage = imageCache.getImage("notify_top.gif");
            closeButton = imageCache.getImage("close_off.gif");
            closeButtonMouseOver = imageCache.getImage("close_on.gif");
            closeButtonPressed = imageCache.getImage("close_push.gif");
            buttonSize = closeButton.getBounds();
        }
        catch (ImageNotFoundException e) {
            Verify.argument(false, e.toString());
        }
    }

    /**
     * Ignores the hints: the canvas is always exactly the size of the title image.
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(titleImage.getBounds().width, titleImage.getBounds().height);
    }

    /**
     * Returns the image's bounds, whose origin is 0,0, not the control's position in its parent.
     */
    public Rectangle getBounds() {
        return titleImage.getBounds();
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds one SelectionEvent whose widget is this canvas and passes it to each listener in
     * turn.
     */
    public void notifyListeners() {
        Event event = new Event();
        event.widget = this;
        SelectionEvent e = new SelectionEvent(event);
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            SelectionListener listener = (SelectionListener) iterator.next();

            listener.widgetSelected(e);
        }
    }
}
