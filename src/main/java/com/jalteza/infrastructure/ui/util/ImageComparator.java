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
     * Images have no natural order. Any pair of images compares as 0, whatever
     * the sort direction.
     */
    public int compare(final Object o1, final Object o2) {
        return 0;
    }
}
