package com.jalteza.infrastructure.ui.widget.list;

import com.jalteza.infrastructure.ui.event.QueuedExecutionEvent;
import com.jalteza.infrastructure.ui.event.QueuedExecutionListener;
import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.util.DaemonQueuedExecutor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A model for a list whose modifications are run one at a time
 * on a queue.
 */
public class ThreadSafeListModel extends DefaultListModel implements QueuedExecutionListener {

    // for thread-safety

    DaemonQueuedExecutor queue = new DaemonQueuedExecutor();

    public ThreadSafeListModel() {

    }

    public ThreadSafeListModel(boolean isSorted) {
        super(isSorted);
    }

    public ThreadSafeListModel(NComparator comparator) {
        super(comparator);
    }

    /**
     * Shuts down the execution queue and replaces it with a new one.
     */
    public void shutDownExecutionQueue() {
        if (null != queue) {
            queue.shutdownNow();
            // Commands still pending will not run, so their waiting callers are released.
            synchronized (queuedExecutionList) {
                for (Iterator iterator = queuedExecutionList.keySet().iterator(); iterator.hasNext();) {
                    Object pending = iterator.next();
                    synchronized (queuedRunnablesCompleted) {
                        if (!queuedRunnablesCompleted.containsKey(pending)) {
                            queuedRunnablesCompleted.put(pending, null);
                        }
                    }
                }
            }
            // A fresh executor replaces the old one so later calls still have a queue to run on.
            queue = new DaemonQueuedExecutor();
        }
    }


    /**
     * Add a [label, value] pair at the end of the list. if the value
     * is part of some data structure, it should be the data structure
     * that should be associated with the "value".
     */
    public void add(final Object label, final Image img, final Object value) {
        // Inside this Runnable, this is the command itself, so the completion event's source is
        // the very key the caller polls for below.
        Runnable command = new Runnable() {
            public void run() {
                internalAdd(-1, label, img, value);
                fireExecutionCompleteEvent(new QueuedExecutionEvent(this, null));
            }
        };
        // Registered before execute, because fireExecutionCompleteEvent only reaches registered
        // listeners. A command finishing first would store no result, and the wait below would
        // never end.
        addQueuedExecutionListener(this, command);
        try {
            // Submissions are serialised on the queue object.
            synchronized (queue) {
                queue.execute(command);
            }
        } catch (InterruptedException ie) {
            // Interrupted while submitting: the bookkeeping is undone and the call returns with no
            // change made.
            queuedRunnablesCompleted.remove(command);
            removeQueuedExecutionListener(command);
            return;
        }
        // Blocks the caller, polling every 30 ms, until the queue thread stores the result.
        // Interrupts are swallowed so the wait cannot end early. Never call this from a command
        // running on the same queue, or it waits for itself.
        while (!queuedRunnablesCompleted.containsKey(command)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException exception) {
                // ignore
            }
        }
        // Both entries are removed so the maps do not grow with each call.
        queuedRunnablesCompleted.remove(command);
        removeQueuedExecutionListener(command);
    }


    /**
     * Add a [label, value] pair at the end of the list. if the value
     * is part of some data structure, it should be the data structure
     * that should be associated with the "value".
     */
    public void add(final Object label, final Object value) {
        Runnable command = new Runnable() {
            public void run() {
                internalAdd(-1, label, null, value);
                fireExecutionCompleteEvent(new QueuedExecutionEvent(this, null));
            }
        };
        // Same submit-and-wait steps as add(label, img, value).
        addQueuedExecutionListener(this, command);
        try {
            synchronized (queue) {
                queue.execute(command);
            }
        } catch (InterruptedException ie) {
            queuedRunnablesCompleted.remove(command);
            removeQueuedExecutionListener(command);
            return;
        }
        while (!queuedRunnablesCompleted.containsKey(command)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException exception) {
                // ignore
            }
        }
        queuedRunnablesCompleted.remove(command);
        removeQueuedExecutionListener(command);
    }


    /**
     * Add a [label, value] pair at index "idx" of the list. if the value
     * is part of some data structure, it should be the data structure
     * that should be associated with the "value".
     */
    public void add(final int idx, final Object label, final Image img, final Object value) {
        Runnable command = new Runnable() {
            public void run() {
                internalAdd(idx, label, img, value);
                fireExecutionCompleteEvent(new QueuedExecutionEvent(this, null));
            }
        };
        // Same submit-and-wait steps. The add overloads differ only in the idx and image they pass
        // on.
        addQueuedExecutionListener(this, command);
        try {
            synchronized (queue) {
                queue.execute(command);
            }
        } catch (InterruptedException ie) {
            queuedRunnablesCompleted.remove(command);
            removeQueuedExecutionListener(command);
            return;
        }
        while (!queuedRunnablesCompleted.containsKey(command)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException exception) {
                // ignore
            }
        }
        queuedRunnablesCompleted.remove(command);
        removeQueuedExecutionListener(command);
    }


    public void add(final int idx, final Object label, final Object value) {
        Runnable command = new Runnable() {
            public void run() {
                internalAdd(idx, label, null, value);
                fireExecutionCompleteEvent(new QueuedExecutionEvent(this, null));
            }
        };
        addQueuedExecutionListener(this, command);
        try {
            synchronized (queue) {
                queue.execute(command);
            }
        } catch (InterruptedException ie) {
            queuedRunnablesCompleted.remove(command);
            removeQueuedExecutionListener(command);
            return;
        }
        while (!queuedRunnablesCompleted.containsKey(command)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException exception) {
                // ignore
            }
        }
        queuedRunnablesCompleted.remove(command);
        removeQueuedExecutionListener(command);
    }

    private void internalAdd(int idx, Object label, Image img, Object value) {
        // Negative idx means append, and the append overloads pass -1.
        if (idx < 0) {
            super.add(label, img, value);
        } else {
            super.add(idx, label, img, value);
        }
    }

    /**
     * Maps each finished command to its result. Written on the queue thread and read by the
     * waiting caller.
     */
    private HashMap queuedRunnablesCompleted = new HashMap() {
        public synchronized Object put(Object key, Object value) {
            return super.put(key, value);
        }

        public synchronized Object remove(Object key) {
            return super.remove(key);
        }

        public synchronized boolean containsKey(Object key) {
            return super.containsKey(key);
        }
    };

    /**
     * Maps each command to the listener awaiting it. Every entry's listener is this model.
     */
    private HashMap queuedExecutionList = new HashMap();

    private void fireExecutionCompleteEvent(QueuedExecutionEvent event) {
        HashMap queuedExecutionListeners = null;
        synchronized (queuedExecutionList) {
            // Cloned under the lock, so callers can register or remove entries while the queue
            // thread notifies.
            queuedExecutionListeners = (HashMap) queuedExecutionList.clone();
        }
        Collection valueSet = queuedExecutionListeners.values();
        for (Iterator iterator = valueSet.iterator(); iterator.hasNext();) {
            QueuedExecutionListener listener = (QueuedExecutionListener) iterator.next();
            // Every pending command's entry receives the event, so executionComplete may run
            // several times for one event. Storing under the same key makes the repeats harmless.
            listener.executionComplete(event);
        }
    }

    private void addQueuedExecutionListener(QueuedExecutionListener listener, Runnable command) {
        synchronized (queuedExecutionList) {
            queuedExecutionList.put(command, listener);
        }
    }

    private void removeQueuedExecutionListener(Runnable command) {
        synchronized (queuedExecutionList) {
            queuedExecutionList.remove(command);
        }
    }

    public void executionComplete(QueuedExecutionEvent event) {
        // A null return value still creates the key, which is why the wait uses containsKey rather
        // than get.
        queuedRunnablesCompleted.put(event.getSource(), event.getReturnValue());
    }

    /**
     * Removes the item at index, "idx" from the list.
     */
    public Object remove(final int idx) {
        Runnable command = new Runnable() {
            public void run() {
                // The removed data, or null when idx is past the end.
                Object removedValue = internalRemove(idx);
                fireExecutionCompleteEvent(new QueuedExecutionEvent(this, removedValue));
            }
        };
        addQueuedExecutionListener(this, command);
        try {
            synchronized (queue) {
                queue.execute(command);
            }
        } catch (InterruptedException ie) {
            queuedRunnablesCompleted.remove(command);
            removeQueuedExecutionListener(command);
            return null;
        }
        while (!queuedRunnablesCompleted.containsKey(command)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException exception) {
                // ignore
            }
        }
        // The stored result is returned. Null may mean nothing was removed.
        Object removedValue = queuedRunnablesCompleted.remove(command);
        removeQueuedExecutionListener(command);
        return removedValue;
    }

    /**
     * Removes the item for a "value". This method only works if the
     * "value" equals that exact value within the list (for example,
     * the same id).
     */
    public Object remove(final Object value) {
        Runnable command = new Runnable() {
            public void run() {
                Object removedValue = internalRemove(value);
                fireExecutionCompleteEvent(new QueuedExecutionEvent(this, removedValue));
            }
        };
        addQueuedExecutionListener(this, command);
        try {
            synchronized (queue) {
                queue.execute(command);
            }
        } catch (InterruptedException ie) {
            queuedRunnablesCompleted.remove(command);
            removeQueuedExecutionListener(command);
            return null;
        }
        while (!queuedRunnablesCompleted.containsKey(command)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException exception) {
                // ignore
            }
        }
        Object removedValue = queuedRunnablesCompleted.remove(command);
        removeQueuedExecutionListener(command);
        return removedValue;

    }

    /**
     * Removes the item at index, "idx" from the list.
     */
    private Object internalRemove(int idx) {
        return super.remove(idx);
    }

    /**
     * Removes the item for a "value". This method only works if the
     * "value" equals that exact value within the list (for example,
     * the same id).
     */
    private Object internalRemove(Object value) {
        return super.remove(value);
    }

    /**
     * Sets the label for an item in the list
     *
     * @param idx the index to set the label on
     * @param label the label to set.
     */
    public void setLabelAt(final int idx, final Object label) {
        Runnable command = new Runnable() {
            public void run() {
                internalSetLabelAt(idx, label);
                fireExecutionCompleteEvent(new QueuedExecutionEvent(this, null));
            }
        };
        // Same submit-and-wait steps as the add methods.
        addQueuedExecutionListener(this, command);
        try {
            synchronized (queue) {
                queue.execute(command);
            }
        } catch (InterruptedException ie) {
            queuedRunnablesCompleted.remove(command);
            removeQueuedExecutionListener(command);
            return;
        }
        while (!queuedRunnablesCompleted.containsKey(command)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException exception) {
                // ignore
            }
        }
        queuedRunnablesCompleted.remove(command);
        removeQueuedExecutionListener(command);
    }

    private void internalSetLabelAt(int idx, Object label) {
        super.setLabelAt(idx, label);
    }

    /**
     * Sets the image for an item in the list
     *
     * @param idx the index to set the image on
     * @param image the image to set.
     */
    public void setImageAt(final int idx, final Image image) {
        Runnable command = new Runnable() {
            public void run() {
                internalSetImageAt(idx, image);
                fireExecutionCompleteEvent(new QueuedExecutionEvent(this, null));
            }
        };
        addQueuedExecutionListener(this, command);
        try {
            synchronized (queue) {
                queue.execute(command);
            }
        } catch (InterruptedException ie) {
            queuedRunnablesCompleted.remove(command);
            removeQueuedExecutionListener(command);
            return;
        }
        while (!queuedRunnablesCompleted.containsKey(command)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException exception) {
                // ignore
            }
        }
        queuedRunnablesCompleted.remove(command);
        removeQueuedExecutionListener(command);
    }

    private void internalSetImageAt(int idx, Image image) {
        super.setImageAt(idx, image);
    }

    /**
     * This sets the value that should be associated with a list item.
     * Note that the value is different than the corresponding label.
     * Typically, the value will be the data that represents the label
     * and this is how the "model" comes into play.
     *
     * @param idx the index of the list item
     * @param value the value that will be associated with it.
     */
    public void setValueAt(final int idx, final Object value) {
        // Unlike the other mutators, this only queues the change and returns without waiting, so a
        // read right after may still see the old value.
        try {
            synchronized (queue) {
                queue.execute(new Runnable() {
                    public void run() {
                        internalSetValueAt(idx, value);
                    }
                });
            }
        } catch (InterruptedException ie) {
            return;
        }
    }

    private void internalSetValueAt(int idx, Object value) {
        super.setValueAt(idx, value);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName()).append("@").append(hashCode()).append("\n");
        int size = data.size();
        for (int i = 0; i < size; i++) {
            buffer.append("Element [").append(i).append("]: ").append(data.get(i)).append("\n");
        }
        return buffer.toString();
    }

    public static void main(String[] args) {

    }


    /**
     * Same as the DefaultListModel helper, but failures are printed to standard error rather than
     * logged.
     */
    private static void runEventLoop(Shell s, Shell dlg) {
        while (s != null && !s.isDisposed() && !dlg.isDisposed()) {
            try {
                if (!s.getDisplay().readAndDispatch())
                    s.getDisplay().sleep();
            } catch (Exception e) {
                if (e instanceof SWTException && ((SWTException) e).throwable != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream stream = new PrintStream(baos);
                    Throwable t = ((SWTException) e).throwable;
                    t.printStackTrace(stream);
                    try {
                        System.err.println(baos.toString("UTF8"));
                    } catch (Exception ex) {
                        System.err.println("" + ex);
                    }
                } else {
                    System.err.println("" + e);
                }
            } catch (Throwable t) {
                System.err.println(t);
            }
        }
    }

    /**
     * open runs later on the display thread, and this method returns at once.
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


}
