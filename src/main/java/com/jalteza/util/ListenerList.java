/*
 * Holds listeners that must all be instances of one class fixed at construction, in a
 * copy-on-write list so an iterator sees a snapshot while others add or remove. add puts a
 * listener first and addLast appends it, letting callers choose whether it is visited before or
 * after existing ones.
 */
package com.jalteza.util;

import EDU.oswego.cs.dl.util.concurrent.CopyOnWriteArrayList;

import java.util.Iterator;

public class ListenerList {

    private final Class listenerClass;
    private final CopyOnWriteArrayList listeners;

    public ListenerList(Class listenerClass) {
        this.listenerClass = listenerClass;
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * Shares the listener class but seeds a separate list, so later changes to either list leave
     * the other untouched.
     */
    public ListenerList(ListenerList otherList) {
        this.listenerClass = otherList.listenerClass;
        this.listeners = new CopyOnWriteArrayList(otherList.listeners);
    }

    public void add(Object listener) {

        // isInstance is false for null, so a null listener is also rejected here.
        if (!listenerClass.isInstance(listener)) {
            throw new ClassCastException("wrong listener class: " + listener + " should be an instance of " + listenerClass);
        }

        // Insert the listener at the first position.
        listeners.add(0, listener);
    }

    public void addLast(Object listener) {

        if (!listenerClass.isInstance(listener)) {
            throw new ClassCastException("wrong listener class: " + listener + " should be an instance of " + listenerClass);
        }

        // Append the listener at the last position.
        listeners.add(listener);
    }

    public void remove(Object listener) {
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
    }


    public Iterator iterator() {
        return listeners.iterator();
    }

    public int size() {
        return listeners.size();
    }

    public boolean contains(Object o) {
        return listeners.contains(o);
    }

    public Class getListenerClass() {
        return listenerClass;
    }
}
