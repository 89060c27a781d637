package com.jalteza.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A CompositeException represents one or more throwables that caused this
 * throwable; throwables would be added as causes via the add() method.
 * This class acts like a Collection of Throwables, so it delegates most work
 * to a List.  However, this class is not a proper Collection.
 */
public class CompositeException extends Exception
implements Collection {

    /**
     * The list is created on the first add and set back to null by clear(), so null means "no
     * causes". Every accessor must treat null as empty.
     */
    private ArrayList collection = null;


    /**
     * Constructor of a CompositeException.
     */
    public CompositeException() {
        super();
    }


    /**
     * Constructor of a CompositeException.
     * @param   message The message to use
     */
    public CompositeException(String message) {
        super(message);
    }


    /**
     * Constructor of a CompositeException.
     * @param   message The message to use
     * @param   cause   The cause of this exception.
     */
    public CompositeException(String message, Throwable cause) {
        super(message, cause);
    }


    /**
     * Constructor of a CompositeException.
     * @param   cause   The cause of this exception.
     */
    public CompositeException(Throwable cause) {
        super(cause);
    }


    /**
     * Method add.
     * @param   object
     * @return boolean
     */
    public boolean add(Object object) {
        if (object == null) {
            throw new NullPointerException(
                "object argument must not be null");
        }
        // A Collection argument is flattened: its elements become separate causes through addAll,
        // not one nested element.
        if (object instanceof Collection) {
            return addAll((Collection) object);
        }
        // Any other non-null argument must be a Throwable; if it is not, the cast throws
        // ClassCastException and nothing is added.
        Throwable throwable = (Throwable) object;
        if (collection == null) {
            collection = new ArrayList();
        }
        return collection.add(throwable);
    }


    /**
     * Method addAll.
     * @param   _collection
     * @return boolean
     */
    public boolean addAll(Collection _collection) {
        if (_collection == null) {
            throw new NullPointerException(
                "_collection argument must not be null");
        }
        for (Iterator i = _collection.iterator(); i.hasNext();) {
            Throwable throwable = (Throwable) i.next();
        }
        if (collection == null) {
            collection = new ArrayList();
        }
        return collection.addAll(_collection);
    }


    /**
     * Method clear.
     */
    public void clear() {
        collection = null;
    }


    /**
     * Method compare.
     * @param   throwable
     * @param   object
     * return boolean
     */
    private boolean compare(Throwable throwable, Object object) {
        // A String is treated as a regular expression that must match the whole message, so
        // "timeout" does not match "read timeout". A cause with no message never matches a String.
        // Any other argument is compared by equality.
        if (object instanceof String) {
            String message = throwable.getMessage();
            if (message == null) {
                return false;
            }
            return Pattern.matches((String) object, message);
        }
        return ObjectUtils.equals(throwable, object);
    }


    /**
     * Method contains.
     * @param   object
     * @return boolean
     */
    public boolean contains(Object object) {
        if (object == null) {
            throw new NullPointerException(
                "object argument must not be null");
        }
        if (collection == null) {
            return false;
        }
        // Strings are matched against cause messages as patterns rather than by equality.
        if (object instanceof String) {
            return (get(object) != null);
        }
        return collection.contains(object);
    }


    /**
     * Method containsAll.
     * @param   _collection
     * @return boolean
     */
    public boolean containsAll(Collection _collection) {
        if (_collection == null) {
            throw new NullPointerException(
                "_collection argument must not be null");
        }
        // Elements are compared by plain equality here; Strings are not treated as message
        // patterns.
        return (collection == null) ? false :
               collection.containsAll(_collection);
    }


    /**
     * Method equals.
     * @param   object
     * @return boolean
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Only the exact class can be equal, never a subclass. Equality depends only on the
        // causes, not on the message or stack trace.
        if ((object == null) ||
            !(object.getClass().equals(CompositeException.class))) {
            return false;
        }

        CompositeException rhs = (CompositeException) object;
        return (isEmpty() && rhs.isEmpty()) ||
               (ObjectUtils.equals(collection, rhs.collection));
    }


    /**
     * Method get.
     * @param   object
     * @return Object
     */
    public Object get(Object object) {
        Iterator i = iterator();
        while (i.hasNext()) {
            Throwable throwable = (Throwable) i.next();
            if (compare(throwable, object)) {
                return throwable;
            }
        }
        return null;
    }


    /**
     * Method hashCode.
     * @return int
     */
    public int hashCode() {
        // Kept in step with equals: with no causes the hash comes from the class, otherwise from the
        // list contents.
        return isEmpty() ? getClass().hashCode() :
               collection.hashCode();
    }


    /**
     * Method isEmpty.
     * @return boolean
     */
    public boolean isEmpty() {
        return (collection == null) ? true : collection.isEmpty();
    }


    /**
     * Method iterator.
     * @return Iterator
     */
    public Iterator iterator() {
        return (collection == null) ? Collections.EMPTY_LIST.iterator() :
               collection.iterator();
    }


    /**
     * Method remove.
     * @param   object
     * @return boolean
     */
    public boolean remove(Object object) {
        if (object == null) {
            throw new NullPointerException(
                "object argument must not be null");
        }
        boolean result = false;
        // Only the first cause matched by pattern or equality is removed, and the method stops
        // there.
        for (Iterator i = iterator(); i.hasNext();) {
            Throwable throwable = (Throwable) i.next();
            if (compare(throwable, object)) {
                i.remove();
                return true;
            }
        }
        return result;
    }


    /**
     * Method removeAll.
     * @param   object
     * @return boolean
     */
    public boolean removeAll(Object object) {
        if (object == null) {
            throw new NullPointerException(
                "object argument must not be null");
        }
        boolean result = false;
        // Each call rescans from the start, so removing n matching causes takes n+1 scans.
        while (remove(object)) {
            result = true;
        }
        return result;
    }


    /**
     * Method removeAll.
     * @param   _collection
     * @return boolean
     */
    public boolean removeAll(Collection _collection) {
        if (_collection == null) {
            throw new NullPointerException(
                "_collection argument must not be null");
        }
        boolean result = false;

        for (Iterator i = _collection.iterator(); i.hasNext();) {
            // Each element goes through the matching rules of removeAll(Object), so Strings in the
            // collection act as message patterns.
            if (removeAll(i.next())) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Method retainAll.
     * @param   object
     * @return boolean
     */
    public boolean retainAll(Object object) {
        if (object == null) {
            throw new NullPointerException(
                "object argument must not be null");
        }
        boolean result = false;
        // Keeps only the causes that match this single object; every other cause is removed.
        for (Iterator i = iterator(); i.hasNext();) {
            Throwable throwable = (Throwable) i.next();
            if (!compare(throwable, object)) {
                i.remove();
                result = true;
            }
        }
        return result;
    }


    /**
     * Method retainAll.
     * @param   _collection
     * @return boolean
     */
    public boolean retainAll(Collection _collection) {
        if (_collection == null) {
            throw new NullPointerException(
                "_collection argument must not be null");
        }
        // Unlike retainAll(Object), this uses plain element equality, so Strings are not patterns
        // here.
        return (collection == null) ? false :
               collection.retainAll(_collection);
    }


    /**
     * Method size.
     * @return int
     */
    public int size() {
        return (collection == null) ? 0 : collection.size();
    }


    /**
     * Method toArray.
     * @return Object[]
     */
    public Object[] toArray() {
        return (collection == null) ? new Object[0] : collection.toArray();
    }


    /**
     * Method toArray.
     * @param   values
     * @return Object[]
     */
    public Object[] toArray(Object[] values) {
        if (values == null) {
            throw new NullPointerException(
                "values argument must not be null");
        }
        if (collection == null) {
            // This follows the Collection.toArray contract: when there are no elements, the first
            // slot is set to null to mark the end.
            if (values.length > 0) {
                values[0] = null;
            }
            return values;
        }
        return collection.toArray(values);
    }


    /**
     * Method getMessage.
     * @param   localized
     * @return String
     */
    protected String getMessage(boolean localized) {
        return (localized) ? getLocalizedMessage() : getMessage();
    }


    /**
     * Method getMessages.
     * @param   localized
     * @return List
     */
    public List getMessages(boolean localized) {
        // There is one entry per cause, in order. A cause with no message gives a null entry.
        List result = new ArrayList(size());
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            Throwable throwable = (Throwable) iterator.next();
            String message = (localized) ?
                throwable.getLocalizedMessage() : throwable.getMessage();
            result.add(message);
        }
        return result;
    }


    /**
     * Method getMessages.
     * @return List
     */
    public List getMessages() {
        return getMessages(false);
    }


    /**
     * Method getLocalizedMessages.
     * @return List
     */
    public List getLocalizedMessages() {
        return getMessages(true);
    }


    /**
     * @see Throwable#printStackTrace()
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }


    /**
     * @see Throwable#printStackTrace(PrintStream)
     * @param   out
     */
    public void printStackTrace(PrintStream out) {
        Verify.argument(out != null);
        // Locking the stream keeps the combined trace from interleaving with other writers that
        // lock the same stream. The flush pushes the PrintWriter's buffered text out before the
        // lock is released.
        synchronized (out) {
            PrintWriter writer = new PrintWriter(out);
            printStackTrace(writer);
            writer.flush();
        }
    }


    /**
     * @see Throwable#printStackTrace(PrintWriter)
     * @param   out
     */
    public void printStackTrace(PrintWriter out) {
        Verify.argument(out != null);
        synchronized (out) {
            super.printStackTrace(out);
            // The composite's own trace is printed first, then each cause in order.
            printStackTraceForCauses(out);
        }
    }


    /**
     * Method printStackTraceForCauses.
     * @param   out
     */
    public void printStackTraceForCauses(PrintWriter out) {
        Verify.argument(out != null);
        synchronized (out) {
            for (int i = 0; i < size(); i++) {
                // Labels are 1-based, for example "[2 of 3] - ". With no causes size() is 0, so
                // the null list is never read.
                out.print("[" + (i + 1) + " of " + size() + "] - ");
                Throwable throwable = (Throwable) collection.get(i);
                throwable.printStackTrace(out);
            }
        }
    }

}
