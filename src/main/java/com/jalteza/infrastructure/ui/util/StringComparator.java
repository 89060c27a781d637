/*
 * Orders strings with the default locale's Collator at tertiary strength, negating the result for
 * descending order.
 */
package com.jalteza.infrastructure.ui.util;

import java.text.Collator;

/**
 * Comparator implementation for String objects.
 */
public class StringComparator extends NComparator {

    /**
     * Creates an ascending comparator.
     */
    public StringComparator() {
        setSortOrderIsAscending(true);
    }

    /**
     * Creates the comparator.
     * @param sortOrderIsAscending the sort order.
     */
    public StringComparator(final boolean sortOrderIsAscending) {
        setSortOrderIsAscending(sortOrderIsAscending);
    }

    public int compare(final Object o1, final Object o2) {
        final String s1 = (String) o1;
        final String s2 = (String) o2;
        final Collator collator = Collator.getInstance();
        // Tertiary strength counts case and accent differences, so "a" and "A" differ but sort
        // next to each other.
        collator.setStrength(Collator.TERTIARY);
        final int compareValue = collator.compare(s1, s2);
        if (isSortOrderAscending()) {
            return compareValue;
        }
        // Descending flips the sign: "alpha" before "beta" gives a negative value, which is
        // returned here as positive.
        return -compareValue;
    }
}
