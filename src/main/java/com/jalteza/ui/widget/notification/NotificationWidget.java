/*
 * Abstracts the popup that shows one notification: the manager opens it, closes it with or without
 * animation and event firing, and attaches dispose and selection listeners.
 */
package com.jalteza.ui.widget.notification;

import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public interface NotificationWidget {
    void open();

    void close();

    void close(boolean animate);

    void close(boolean animate, boolean fireEvent);

    boolean isDisposed();

    boolean isVisible();

    void addDisposeListener(DisposeListener listener);

    void addSelectionListener(SelectionListener suppressListener);

    void removeSelectionListener(SelectionListener suppressListener);

    SelectionEvent getSelectionEvent();
}
