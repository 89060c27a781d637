package com.jalteza.infrastructure.ui.util;

import com.jalteza.util.ListenerList;
import com.jalteza.util.Verify;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Public interface for managing MouseTrackListeners added to a composite.
 * Since Composites don't know when the mouse leaves one child composite and
 * enters another, this class can be used to add one listener to a parent
 * composite that acts a proxy for all MouseTrackListeners.
 *
 */
public class MouseTrackManager {

    private ListenerList listeners;

    // We need a way of determining inter widget mouse enter/exit.  This
    // variable, combined with isMouseInComposite, tells
    // whether or not we have notified listeners of the previous "enter".
    // If this variable is true, and the current position indicates that the
    // mouse is in the widget, we have already notified listeners.  This
    // prevents multiple identical mouse enter/exit notifications.  And, if we
    // ever send an "exit", then we are no longer in the widget, so this
    // variable pairs perfectly.
    private boolean inWidget;
    private Composite parent;
    /**
     * The one proxy listener, attached to the parent and all its descendants, that forwards enter
     * and exit to the registered listeners.
     */
    private MouseTrackListener trackListener;

    /**
     * Creates the manager for the passed composite.
     *
     * @param composite the composite.
     */
    public MouseTrackManager(final Composite composite) {
        Verify.argument(composite != null, "composite cannot be null.");
        this.parent = composite;
        this.listeners = new ListenerList(MouseTrackListener.class);
        // The proxy is created here but attached only when the first listener registers.
        this.trackListener = new MyMouseTrackListener(composite);
        // Starts inWidget in step with the cursor, so a mouse that is already inside does not
        // produce a first enter.
        if (isMouseInComposite()) {
            this.inWidget = true;
        }
    }

    /**
     * Adds the track listener to all children of the passed component,
     * including children of children, etc.
     *
     * @param composite parent component.
     */
    private void addListenerToChildren(final Composite composite) {
        // all children added need to send events to the root
        final Control[] children = composite.getChildren();
        // Recurses into nested composites so the whole subtree is covered. Children created after
        // the first registration do not get the proxy.
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Composite) {
                addListenerToChildren((Composite) children[i]);
            }
            children[i].addMouseTrackListener(this.trackListener);
        }
    }

    /**
     * Removes the track listener from all children of the passed component,
     * including children of children, etc.
     *
     * @param composite the component.
     */
    private void removeAsChildrenListener(final Composite composite) {
        final Control[] children = composite.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Composite) {
                removeAsChildrenListener((Composite) children[i]);
            }
            children[i].removeMouseTrackListener(this.trackListener);
        }
    }

    /**
     * Gets whether or not the mouse is in the composite.
     *
     * @return true if so, false otherwise.
     */
    public boolean isMouseInComposite() {
        if (this.parent == null || this.parent.isDisposed()) {
            return false;
        }

        // compare bounding rect's to location
        final Point cursorPosition = this.parent.getDisplay().getCursorLocation();
        // Uses the client area in screen coordinates, so a cursor over the parent's border or trim
        // counts as outside.
        if (SWTUtils.getAbsoluteClientArea(this.parent).contains(cursorPosition.x,
          cursorPosition.y)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the passed listener to a registry, for later notification of
     * MouseTrack events.
     *
     * @param listener the listener to add.
     */
    public void addMouseTrackListener(final MouseTrackListener listener) {

        // Attaches the proxy tree only for the first listener, so it is never attached twice.
        if (this.listeners.size() < 1) {
            // only if this is the first one registered
            this.parent.addMouseTrackListener(this.trackListener);
            addListenerToChildren(this.parent);
        }

        // make sure to add this reference to listeners, so that all of it's
        // children will fire registered MouseTrackListeners
        this.listeners.add(listener);
    }

    /**
     * Removes the passed listener from the registry.
     *
     * @param listener the listener to remove.
     */
    public void removeMouseTrackListener(final MouseTrackListener listener) {
        this.listeners.remove(listener);
        // Detaches once the registry is empty, mirroring the attach in addMouseTrackListener.
        if (this.listeners.size() < 1) {
            // only if this is the last one removed, preserve symmetry.
            this.parent.removeMouseTrackListener(this.trackListener);
            removeAsChildrenListener(this.parent);
        }
    }

    /**
     * Iterates the registered listeners and fires mouse events based on given
     * event type.
     *
     * @param event the triggering event of interest.
     * @param eventType the event type.
     */
    private void notifyListeners(final MouseEvent event, final int eventType) {
        // Anything other than SWT.MouseExit is delivered as an enter.
        final Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            final MouseTrackListener listener = (MouseTrackListener) iterator.next();
            if (eventType == SWT.MouseExit) {
                listener.mouseExit(event);
            } else {
                listener.mouseEnter(event);
            }
        }
    }

    /**
     * Implementation that determines whether there was a MouseTrack event and
     * calls notifyListeners.
     *
     */
    private class MyMouseTrackListener extends MouseTrackAdapter {
        private Composite composite;

        MyMouseTrackListener(final Composite comp) {
            this.composite = comp;
        }
        /**
         * Moving between children fires an enter on each one. inWidget makes sure listeners see
         * only the first enter.
         */
        public void mouseEnter(final MouseEvent event) {
            // only send top level composite in events
            if (!MouseTrackManager.this.inWidget) {
                MouseTrackManager.this.inWidget = true;
                // The event's widget is replaced by the managed composite, so listeners never see
                // which child fired.
                event.widget = this.composite;
                notifyListeners(event, SWT.MouseEnter);
            }
        }

        public void mouseExit(final MouseEvent event) {
            // A child's exit is ignored while the cursor is still in the parent's client area,
            // i.e. when it only moved to a sibling.
            if (!isMouseInComposite()) {
                MouseTrackManager.this.inWidget = false;
                event.widget = this.composite;
                notifyListeners(event, SWT.MouseExit);
            }
        }
    }

}
