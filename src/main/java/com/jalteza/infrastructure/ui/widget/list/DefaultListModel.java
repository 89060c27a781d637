/*
 * Keeps a list of ListElement entries (label, optional image, data value), either in insertion
 * order or kept sorted by a SortedList, and tells registered ListModelListeners of each change.
 * The add, remove and set methods change data while holding its monitor, then fire an event after
 * releasing it. Each event is built with a snapshot of the listeners and queued on one
 * DaemonQueuedExecutor, so listeners run off the caller's thread in queue order. Reads and writes
 * by index return null or do nothing for an index at or past the end. The static SWT helpers at
 * the bottom pump a display loop and open a dialog asynchronously.
 */
package com.jalteza.infrastructure.ui.widget.list;

import com.jalteza.infrastructure.ui.event.ListModelChangedEvent;
import com.jalteza.infrastructure.ui.event.ListModelListener;
import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.util.SortedList;
import com.jalteza.util.DaemonQueuedExecutor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DefaultListModel implements ListModel {

    private static final Logger logger = Logger.getLogger(DefaultListModel.class);


    /**
     * Holds ListElement objects; the constructors, setComparator and setSortOrderAscending may
     * replace it with a SortedList, which positions each added element itself.
     */
    protected ArrayList data = new ArrayList();

    /**
     * Guarded by its own monitor; fireContentsChangedEvent copies it, so listeners added or
     * removed later do not affect an event already queued.
     */
    protected ArrayList listeners = new ArrayList();

    private CellRenderer renderer = null;

    /**
     * Single queue for all listener notifications of this model, so events reach listeners in the
     * order they were queued.
     */
    DaemonQueuedExecutor listenerExecutor = new DaemonQueuedExecutor();

    /**
     * Leaves data as the unsorted list from its field initializer, so elements keep insertion
     * order.
     */
    public DefaultListModel() {

    }

    /**
     * With isSorted, elements are ordered by label through ListElementComparator; otherwise
     * insertion order is kept.
     */
    public DefaultListModel(boolean isSorted) {
        if (isSorted)
            data = new SortedList(new ListElementComparator());
        else
            data = new ArrayList();
    }

    /**
     * Always sorted, using the given comparator.
     */
    public DefaultListModel(NComparator comparator) {
        data = new SortedList(comparator);
    }

    public void addListModelListener(ListModelListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListModelListener(ListModelListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }

    }

    /*
     * Notifies all registered ListModelListeners when the list
     * changes.
     * 
     */
    protected void fireContentsChangedEvent(int updateType, int row) {
        // A rebuild (LIST_REBUILT) carries all elements, which the listeners show anew; other events carry
        // the row's element (null for a row outside the list).
        fireContentsChangedEvent(updateType, row, ListModelChangedEvent.LIST_REBUILT == updateType ? getListElements()
                : new ListElement[]{getListElement(row)});
    }

    /**
     * A removal passes the removed element, which the list no longer holds.
     */
    protected void fireContentsChangedEvent(int updateType, int row, ListElement[] changes) {
        // Row is -1 for a rebuild, as passed by setComparator and setSortOrderAscending.
        ListModelChangedEvent event = new ListModelChangedEvent(this, changes, updateType, row);

        /*
         * This method may be called from the UI thread. Therefore they
         * must be notified in the order that the events fired. We'll achieve
         * this by requiring they be called in another thread, but that
         * they always be called in the same order.
         */
        try {
            ArrayList curListeners = null;
            synchronized (listeners) {
                // Cloning under the lock gives the runnable a fixed listener set, and queuing
                // inside the same lock means events from different threads enter the executor in
                // the order they took it.
                curListeners = (ArrayList) listeners.clone();
                listenerExecutor.execute(new NotifyRunnable(curListeners, event));
            }
        } catch (Throwable t) {
            // Only failures while queuing land here and are logged at info; exceptions thrown by
            // listeners arise later, on the executor's thread.
            logger.info(new StringBuffer().append(
                    "Exception notifying list listener.\nSending event: ").append(
                    event).toString(), t);
        }
    }

    /**
     * Always fires a full rebuild, even when the comparator is unchanged.
     */
    public void setComparator(NComparator comparator) {
        if (!(data instanceof SortedList)) {
            // A plain list is converted: its elements are copied one by one into a new SortedList
            // using the given comparator.
            ArrayList oldData = data;
            data = new SortedList(comparator);
            for (int i = 0; i < oldData.size(); i++) {
                data.add(oldData.get(i)); // will cause resort.
            }
        } else {
            ((SortedList) data).setComparator(comparator);
        }
        fireContentsChangedEvent(ListModelChangedEvent.LIST_REBUILT, -1);
    }

    public void setSortOrderAscending(boolean isAscending) {

        boolean contentsChanged = false;
        if (!(data instanceof SortedList)) {
            ArrayList oldData = data;
            // Converting an unsorted list sorts by label with ListElementComparator in the
            // requested direction, and counts as a change even when the list is empty.
            data = new SortedList(isAscending, new ListElementComparator());
            if (0 != oldData.size()) {
                for (int i = 0; i < oldData.size(); i++) {
                    Object o = oldData.get(i);
                    data.add(o); // will cause resort.
                }
            }
            contentsChanged = true;
        } else {
            SortedList sortList = (SortedList) data;
            boolean wasAscending = sortList.isSortOrderAscending();
            sortList.setSortOrderIsAscending(isAscending);
            // For an already sorted list only a real change of direction fires; for example,
            // ascending to ascending fires nothing.
            if (wasAscending != isAscending) {
                contentsChanged = true;
            }
        }
        if (contentsChanged) {
            fireContentsChangedEvent(ListModelChangedEvent.LIST_REBUILT, -1);
        }
    }

    public void setLabelRenderer(CellRenderer renderer) {
        this.renderer = renderer;
    }

    public CellRenderer getLabelRenderer() {
        return this.renderer;
    }

    public void add(Object label, Image img, Object value) {
        int addedIndex;
        synchronized (data) {
            Object element = new ListElement(label, img, value);
            data.add(element);
            // The index is looked up after adding because a SortedList may place the element
            // anywhere; indexOf finds the first equal element, which rests on ListElement
            // equality.
            addedIndex = data.indexOf(element);
        }
        fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_ADDED, addedIndex);
    }


    public void add(Object label, Object value) {
        int addedIndex;
        synchronized (data) {
            Object element = new ListElement(label, value);
            data.add(element);
            addedIndex = data.indexOf(element);
        }
        fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_ADDED, addedIndex);
    }

    /**
     * On an unsorted list idx is used as given; on a SortedList it is ignored and replaced by the
     * position the element was sorted into, which the event then reports.
     */
    public void add(int idx, Object label, Image img, Object value) {
        synchronized (data) {
            if (!(data instanceof SortedList)) {
                data.add(idx, new ListElement(label, img, value));
            } else {
                ListElement element = new ListElement(label, img, value);
                data.add(element);
                idx = data.indexOf(element);
            }
        }
        fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_ADDED, idx);
    }

    public void add(int idx, Object label, Object value) {

        synchronized (data) {
            if (!(data instanceof SortedList)) {
                data.add(idx, new ListElement(label, value));
            } else {
                ListElement element = new ListElement(label, value);
                data.add(element);
                idx = data.indexOf(element);
            }
        }
        fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_ADDED, idx);
    }

    /**
     * Returns the removed element's data value; null means either no element at idx or an element
     * whose value was null.
     */
    public Object remove(int idx) {
        Object objRemoved = null;
        boolean contentsChanged = false;
        synchronized (data) {
            // An index at or past the end does nothing and fires no event.
            if (idx < data.size()) {
                objRemoved = data.remove(idx);
                contentsChanged = true;
            }
        }
        if (contentsChanged) {
            fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_REMOVED, idx, new ListElement[]{(ListElement) objRemoved});
        }
        if (null != objRemoved) {
            return (((ListElement) objRemoved).getData());
        } else {
            return (null);
        }
    }

    /**
     * Removes only the first element whose data equals value, with null matching null, scanning
     * from index 0.
     */
    public Object remove(Object value) {
        Object objRemoved = null;
        int idx = -1;
        synchronized (data) {
            for (int i = 0; i < data.size(); i++) {
                ListElement listElement = (ListElement) data.get(i);
                Object listData = listElement.getData();
                if ((listData == null && value == null)
                        || (listData != null && listData.equals(value))) {
                    objRemoved = data.remove(i);
                    idx = i;
                    break;
                }
            }
        }
        if (idx >= 0) {
            fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_REMOVED, idx, new ListElement[]{(ListElement) objRemoved});
        }
        if (null != objRemoved) {
            return (((ListElement) objRemoved).getData());
        } else {
            return (null);
        }
    }

    /**
     * Copies under the lock, so the array is a snapshot that later changes to the model do not
     * alter.
     */
    public ListElement[] getListElements() {
        ListElement[] elements = null;
        synchronized (data) {
            elements = new ListElement[data.size()];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = (ListElement) data.get(i);
            }
        }
        return elements;
    }

    /**
     * Returns null for an index below 0 or at or past the end; fireContentsChangedEvent relies on
     * this for rows outside the list.
     */
    public ListElement getListElement(int idx) {
        synchronized (data) {
            if (idx >= 0 && idx < data.size()) {
                return ((ListElement) data.get(idx));
            }
        }
        return null;
    }

    public Object getValueAt(int idx) {
        synchronized (data) {
            if (idx < data.size()) {
                ListElement elem = (ListElement) data.get(idx);
                if (null != elem) {
                    return elem.getData();
                }
            }
        }
        return null;
    }

    /**
     * Replaces the data inside the existing ListElement, so the list is not asked to re-sort;
     * ELEMENT_UPDATED fires only when an element was found.
     */
    public void setValueAt(int idx, Object value) {
        boolean valueSet = false;

        synchronized (data) {
            if (idx < data.size()) {
                ListElement elem = (ListElement) data.get(idx);
                if (null != elem) {
                    elem.setData(value);
                    valueSet = true;
                }
            }
        }
        if (valueSet) {
            fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_UPDATED, idx);
        }
    }

    public Object getLabelAt(int idx) {
        synchronized (data) {
            if (idx < data.size()) {
                ListElement elem = (ListElement) data.get(idx);
                if (null != elem) {
                    return elem.getLabel();
                }
            }
        }
        return null;
    }

    /**
     * Same pattern as setValueAt for the label; the element keeps its position even when a
     * label-based comparator would order it elsewhere.
     */
    public void setLabelAt(int idx, Object label) {
        boolean labelSet = false;

        synchronized (data) {
            if (idx < data.size()) {
                ListElement elem = (ListElement) data.get(idx);
                if (null != elem) {
                    elem.setLabel(label);
                    labelSet = true;
                }
            }
        }
        if (labelSet) {
            fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_UPDATED, idx);
        }
    }

    public Image getImageAt(int idx) {

        synchronized (data) {
            if (idx < data.size()) {
                ListElement elem = (ListElement) data.get(idx);
                if (null != elem) {
                    return elem.getImage();
                }
            }
        }
        return null;
    }

    /**
     * Same pattern as setValueAt for the image.
     */
    public void setImageAt(int idx, Image image) {
        boolean imageSet = false;

        synchronized (data) {
            if (idx < data.size()) {
                ListElement elem = (ListElement) data.get(idx);
                if (null != elem) {
                    elem.setImage(image);
                    imageSet = true;
                }
            }
        }
        if (imageSet) {
            fireContentsChangedEvent(ListModelChangedEvent.ELEMENT_UPDATED, idx);
        }
    }

    public Object[] getValues() {
        Object[] objects = new Object[0];
        // An empty model returns the zero-length array without taking the lock.
        if (data.size() > 0) {
            synchronized (data) {
                objects = new Object[data.size()];
                int size = data.size();
                for (int i = 0; i < size; i++) {
                    ListElement elem = (ListElement) data.get(i);
                    objects[i] = elem.getData();
                }
            }
        }
        return objects;
    }

    public int getSize() {
        synchronized (data) {
            return data.size();
        }
    }

    /**
     * Builds a probe ListElement with a null label, so whether it matches a stored element depends
     * on how ListElement defines equality.
     */
    public int getIndex(Object value) {
        synchronized (data) {
            return data.indexOf(new ListElement(null, value));
        }
    }


    public static void main(String[] args) {

    }


    /**
     * Pumps the shell's display, sleeping when idle, until s is null or either shell is disposed;
     * each exception is logged and the loop goes on.
     */
    private static void runEventLoop(Shell s, Shell dlg) {
        while (s != null && !s.isDisposed() && !dlg.isDisposed()) {
            try {
                if (!s.getDisplay().readAndDispatch())
                    s.getDisplay().sleep();
            } catch (Exception e) {
                // An SWTException wrapping another throwable has that inner stack trace written to
                // a buffer and logged as text.
                if (e instanceof SWTException && ((SWTException) e).throwable != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream stream = new PrintStream(baos);
                    Throwable t = ((SWTException) e).throwable;
                    t.printStackTrace(stream);
                    try {
                        // Decoding the buffer with a named charset can throw, which is then logged
                        // instead.
                        logger.error(baos.toString("UTF8"));
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                } else {
                    logger.error("", e);
                }
            } catch (Throwable t) {
                logger.error("", t);
            }
        }
    }

    /**
     * Opens dlg from a new thread by handing the call to display.asyncExec, so the open itself
     * runs on the display's UI thread.
     */
    private static void exerciseDialog(final Display display, final Shell dlg) {
        new Thread() {
            public void run() {
                display.asyncExec(new Runnable() {
                    public void run() {
                        dlg.open();
                    }
                });
            }
        }.start();
    }


    /**
     * Simple runnable to notify listeners in a background thread.
     */
    class NotifyRunnable implements Runnable {
        List listeners;
        ListModelChangedEvent event;

        public NotifyRunnable(List listeners, ListModelChangedEvent event) {
            this.listeners = listeners;
            this.event = event;
        }

        /**
         * Calls each listener in the snapshot's order, one after another on the executor's thread.
         */
        public void run() {
            for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                ListModelListener listener = (ListModelListener) iterator.next();
                listener.listChanged(event);
            }
        }
    }


}
