/*
 * Provides a clickable text link, built from a blue Label inside a zero-margin one-column grid.
 * Hovering over the label shows a hand cursor on this canvas and underlines the text until the
 * pointer leaves; setAlwaysUnderline keeps the underline shown at all times. Releasing the left
 * button over the label sends a SelectionEvent whose widget is this link to each registered
 * SelectionListener. Font and background calls are forwarded to the label so both parts look
 * alike, and the hand cursor is disposed with the control.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.ListenerList;
import com.jalteza.util.Verify;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class Link extends Canvas {
    public static final int FOREGROUND_COLOR = SWT.COLOR_BLUE;
    protected Label label;
    private boolean drawLine;
    /**
     * Owned by this instance and released in the dispose listener.
     */
    private Cursor CURSOR_HAND = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
    private boolean alwaysUnderline = false;
    private ListenerList listeners;
    /**
     * Null until setBackground is called or the first paint runs; while it is null, a paint takes
     * the parent's background.
     */
    private Color backGround = null;

    public Link(Composite parent, String text) {
        super(parent, SWT.NONE);
        // The text is checked through Verify.argument before any child is created.
        Verify.argument(text != null, "Text cannot be null.");        
        listeners = new ListenerList(SelectionListener.class);
        
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);
        
        label = new Label(this, SWT.NONE);
        label.setText(text);        
        label.setForeground(parent.getDisplay().getSystemColor(FOREGROUND_COLOR));
        
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                CURSOR_HAND.dispose();
            }
        });
        
        label.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {                
                // Reacts on release rather than press, and only to the left button.
                if (e.button == SWTUtils.MOUSE_LEFT_BUTTON) {   // left mouse
                    notifyListeners();
                }
            }
        });
        
        label.addMouseTrackListener(new MouseTrackAdapter() {                        
            public void mouseEnter(MouseEvent e) {                
                setCursor(CURSOR_HAND);                
                // The label's paint listener reads drawLine, so this redraw is what makes the
                // underline appear or vanish.
                drawLine = true;
                label.redraw();
            }
            
            public void mouseExit(MouseEvent e) {                
                setCursor(null);
                drawLine = false;
                label.redraw();
            }
        });        

        label.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (drawLine || alwaysUnderline) {
                    SWTUtils.underline(e.gc, label);
                }
            }
        });
        
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                // Because setBackground is overridden to store its argument, the first paint with
                // no stored color records the parent's background, and later paints reuse that
                // color.
                Color bgColor = backGround;
                if (null == bgColor) {
                    bgColor = getParent().getBackground();
                }
                setBackground(bgColor);
                label.setBackground(bgColor);
            }
        });
    }
    
    public void addSelectionListener(SelectionListener listener) {
        Verify.argument(listener != null, "Listener cannot be null.");
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        Verify.argument(listener != null, "Listener cannot be null.");
        listeners.remove(listener);
    }

    private void notifyListeners() {
        Event e = new Event();
        e.widget = this;
        // Only the widget field is filled in, so listeners can find the source link but get no
        // coordinates.
        SelectionEvent event = new SelectionEvent(e);
        
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            SelectionListener listener = (SelectionListener) iterator.next();
            listener.widgetSelected(event);
        }
    }
    
    public String getText() {
        return label.getText();
    }
    
    public String toString() {
        return getText();
    }

    /**
     * Applies to the label only; the canvas keeps its own font, and getFont reads the label's font
     * back.
     */
    public void setFont(Font font) {
        label.setFont(font);        
    }
    
    public Font getFont() {
        return label.getFont();
    }
    
    /**
     * Stores the color for the paint listener and applies it to both the label and the canvas.
     */
    public void setBackground(Color color) {
        backGround = color;
        label.setBackground(color);
        super.setBackground(color);
    }
    
    /**
     * Read on each label paint; no redraw is requested here.
     */
    public void setAlwaysUnderline(boolean alwaysUnderline) {
        this.alwaysUnderline = alwaysUnderline;
    }
}
