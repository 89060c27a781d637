package com.jalteza.infrastructure.ui.util;

import java.util.Date;

/**
 * Comparator implementation for Date objects.
 */
public class DateComparator extends NComparator {

    /**
     * Creates the comparator.
     * @param sortOrderIsAscending the sort order.
     */
    public DateComparator(final boolean sortOrderIsAscending) {
        setSortOrderIsAscending(sortOrderIsAscending);
    }

    /**
     * Both arguments must be Dates: any other type throws ClassCastException, and null throws
     * NullPointerException. Descending order negates the result.
     */
    public int compare(final Object o1, final Object o2) {
        final Date d1 = (Date) o1;
        final Date d2 = (Date) o2;
        final int compareValue = d1.compareTo(d2);
        if (isSortOrderAscending()) {
            return compareValue;
        }
        return -compareValue;
    }
}
