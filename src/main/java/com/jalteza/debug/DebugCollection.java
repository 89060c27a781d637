package com.jalteza.debug;

import bsh.Interpreter;

import com.jalteza.domain.entity.Entity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An abstract representation of a collection of objects matching a
 * particular type of database entity (i.e., Document, Version, etc.). The goal
 * is to provide a knowledgeable collection that appears in BeanShell under a
 * plural name to make object lookups less tedious.
 */
public abstract class DebugCollection {

    //////////////////////////////// VARIABLES ////////////////////////////////

    /** The run context */
    protected final Context context;

    /** The BeanShell interpreter */
    protected Interpreter beanShell;



    /////////////////////////// CONSTRUCTOR METHODS ///////////////////////////

    /**
     * Construct the Collection.
     * @param context the Context
     * @param beanShell a BeanShell interpreter or null for none
     */
    protected DebugCollection(Context context, Interpreter beanShell) {

        // verify arguments
        Verify.argument(context != null, "context cannot be null");

        // context is checked non-null above. beanShell may stay null, so any use of it has to
        // allow for that.
        this.context = context;
        this.beanShell = beanShell;
    }



    ///////////////////////////// ACCESS METHODS //////////////////////////////

    /**
     * Find an object matching the currently set criteria
     * @param id the identifier
     * @return the object matching the identifier, or null if non-existent
     */
    public abstract Object find(Identifier id);

    /**
     * Find all objects.
     * @return all objects matching the currently set criteria
     */
    public abstract Object[] find();

    /**
     * Get an array prototype for toArray() use.
     * @return an array prototype for toArray() use
     */
    protected abstract Object[] getArrayPrototype();

    /**
     * Find objects. The object numbers cannot end in a period (period is
     * reserved for looking up Versions).
     * @param ids the object identifiers (may be separated with commas or
     *        spaces)
     * @return the objects. NOTE: The array class will always be the same
     * as the array prototype, but null entries are possible.
     */
    public Object[] find(String ids) {

        // pull out the identifiers
        String[] idStrings = ids.split("(\\.\\d+)?(\\s|,\\s?|$)");

        // get the objects
        List list = new ArrayList(idStrings.length);
        // The split treats whitespace, a comma with an optional space, or the string's end as a
        // separator, and drops any ".digits" just before it. For example, "12.3, 45 67" gives
        // "12", "45", "67". Leading or doubled separators leave empty strings, which are still
        // looked up.
        for (int i = 0; i < idStrings.length; ++i) {
            Identifier id;
            id = new IdentifierImpl(idStrings[i]);
            list.add(find(id));
        }

        // The component type comes from the prototype, so callers can cast to the concrete array
        // type. Slots follow the input order and are null where nothing matched.
        return list.toArray(getArrayPrototype());
    }

    /**
     * Find Entities. May return null entries.
     * @param idList a List of Identifiers to look up
     * @return the Entities as a List
     */
    public List find(List idList) {

        // find the entities
        List list = new ArrayList(idList.size());
        for (int i = 0; i < idList.size(); i++) {
            // Every element must be an Identifier or the cast throws ClassCastException. Results
            // keep idList's order, with null for misses.
            list.add(find((Identifier) idList.get(i)));
        }
        return list;
    }



    /////////////////////////////// SORTING METHODS ///////////////////////////

    /**
     * Compare two booleans; false orders before true.
     * @param b1 the first boolean
     * @param b2 the second boolean; >0 if b1 > b2, etc.
     */
    protected static int compareBoolean(boolean b1, boolean b2) {

        if (!b1 & b2) {
            return -1;
        } else if (b1 & !b2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Compare two longs.
     * @param l1 the first long
     * @param l2 the second long; >0 if l1 > l2, etc.
     */
    protected static int compareLong(long l1, long l2) {
        // Explicit tests avoid returning l1 - l2, which would overflow and lose its sign when
        // narrowed to int.
        if (l1 < l2) {
            return -1;
        } else if (l1 > l2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Compare two strings. If either is null, they are ordered by identity
     * hash.
     * @param s1 the first string
     * @param s2 the second string
     */
    protected static int compareString(String s1, String s2) {

        final int ret;
        // With one null, order falls back to identity hashes, so null does not reliably sort first
        // and the order holds only within one run.
        if (s1 == null || s2 == null) {
            ret = compareObject(s1, s2);
        } else {
            ret = s1.compareTo(s2);
        }

        return ret;
    }

    /**
     * Compare two Entities. Null Entities and null ids order first.
     * @param e1 the first Entity
     * @param e2 the second Entity
     */
    protected static int compareEntity(Entity e1, Entity e2) {

        int ret;
        if (e1 == null) {
            if (e2 == null) {
                ret = 0;
            } else {
                ret = -1;
            }

        } else if (e2 == null) {
            ret = 1;

        } else if (e1.getId() == null) {
            if (e2.getId() == null) {
                // Two id-less Entities order by identity hash, so distinct ones usually differ but
                // return 0 on a hash collision.
                ret = compareObject(e1, e2);
            } else {
                ret = -1;
            }

        } else if (e2.getId() == null) {
            ret = 1;

        } else {
            // Ids compare as strings, not numbers: "10" orders before "9".
            ret = e1.getId().toString().compareTo(e2.getId().toString());
        }

        return ret;
    }

    /**
     * Compare two objects. The goal here is to consistently order, not
     * support equality; therefore, this simply compares the object hashes
     * @param o1 the first object
     * @param o2 the second object; >0 if o1 > o2, etc.
     */
    protected static int compareObject(Object o1, Object o2) {
       // Identity hashes are ints widened to long, so this cannot overflow. Distinct objects with
       // equal hashes compare as 0, and null hashes to 0.
       return compareLong(System.identityHashCode(o1),
               System.identityHashCode(o2));
    }



    ///////////////////////////// FORMATTING METHODS //////////////////////////

    /**
     * Left-pad a string being displayed.
     */
    protected static String padLeft(String s, int length) {

        if (s == null) {
            s = "null";
        }
        final int len = s.length();
        final StringBuffer sb;
        if (len < length) {
            sb = new StringBuffer(length);
            for (int i = len; i < length; ++i) {
                sb.append(' ');
            }
            sb.append(s);

            return sb.toString();

        } else if (len > length) {
            sb = new StringBuffer();
            // Truncation keeps the first length - 3 characters and appends "...", so "abcdefgh" at
            // 6 gives "abc...". For a length of 3 or less, only "..." is returned, which can
            // exceed length.
            final int start = (length > 3) ? (length - 3) : 0;
            return sb.append(s.substring(0, start))
                    .append("...")
                    .toString();

        } else {
            return s;
        }
    }

    /**
     * Return a string of comma-separated Entities.
     * @param e the Entities
     */
    protected static String entitiesToString(Entity[] e) {

        // handle zero
        if (e.length == 0) {
            return "<none>";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < e.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(e[i].getId());
        }

        return sb.toString();
    }

    /**
     * Right-pad an integer being displayed.
     */
    protected static String padRight(int i, int length) {
        String s = Integer.toString(i);
        return padRight(s, length);
    }
    
    /**
     * Right-pad a string being displayed.
     */
    protected static String padRight(String s, int length) {

        if (s == null) {
            s = "null";
        }
        final int len = s.length();
        final StringBuffer sb;

        if (len < length) {
            sb = new StringBuffer(s);
            for (int i = len; i < length; ++i) {
                sb.append(' ');
            }

            return sb.toString();

        } else if (len > length) {
            sb = new StringBuffer();
            // Truncation keeps the last length - 3 characters after "...", so "abcdefgh" at 6
            // gives "...fgh".
            return sb.append("...")
                    .append(s.substring(len - length + 3))
                    .toString();

        } else {
            return s;
        }
    }

    /**
     * Collapse whitespace and control characters in a string being
     * displayed into single spaces, dropping leading whitespace.
     */
    protected static String trimAll(String s) {

        final StringBuffer sb = new StringBuffer(s);
        for (int i = 0; i < sb.length(); ++i) {
            // Control characters become spaces first, so the whitespace test below collapses them
            // too.
            if (Character.isISOControl(sb.charAt(i))) {
                sb.setCharAt(i, ' ');
            }
            if (Character.isWhitespace(sb.charAt(i))) {
                if (i == 0
                        || Character.isWhitespace(sb.charAt(i - 1))) {
                    // Leading whitespace and whitespace following another whitespace are deleted,
                    // leaving single spaces. One trailing space survives, so "  a\t\tb " becomes
                    // "a b ".
                    sb.deleteCharAt(i);
                    // re-examine the character shifted into this position
                    --i;
                } else {
                    sb.setCharAt(i, ' ');
                }
            }
        }

        s = sb.toString();

        return s;
    }


    
    ///////////////////////////////////// MISC. METHODS ///////////////////////

    /**
     * Convert a wildcard String to a regular expression. Supports '*'.
     * @param wildcard the wildcard String
     * @return the regular expression Pattern
     */
    protected static Pattern wildcardToRegex(String wildcard) {

        // escape all non-alphanumeric characters, except '*'
        wildcard = wildcard.replaceAll(
                "([\\P{Alnum}&&[^*]])", "\\\\$1");

        // replace '*' with '.*'
        wildcard = wildcard.replaceAll("\\*", "\\.\\*");

        // compile and return into a regular expression
        return Pattern.compile(wildcard, Pattern.CASE_INSENSITIVE);
    }





}
