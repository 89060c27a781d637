package com.jalteza.infrastructure.ui.util;

/**
 * Comparator implementation for Image objects.
 */
public class ImageComparator extends NComparator {

    /**
     * Creates the comparator.
     * @param sortOrderIsAscending the sort order.
     */
    public ImageComparator(final boolean sortOrderIsAscending) {
        setSortOrderIsAscending(sortOrderIsAscending);
    }

    /**
     * Images have no natural order. Equal images compare as 0 and any other pair as -1, whatever
     * the sort direction.
     */
    public int compare(final Object o1, final Object o2) {
        if (o1.equals(o2)) {
            return 0;
        } else {
            return -1;
        }
    }
}
