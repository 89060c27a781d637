/*
 * Holds the sort direction for comparators; it starts ascending, and the string and date
 * subclasses negate their result when it is false.
 */
package com.jalteza.infrastructure.ui.util;

import java.util.Comparator;

public abstract class NComparator  implements Comparator {

    boolean sortOrderIsAscending = true;

    public boolean isSortOrderAscending() {
        return sortOrderIsAscending;
    }

    public void setSortOrderIsAscending(boolean newSortOrderIsAscending) {
        this.sortOrderIsAscending = newSortOrderIsAscending;
    }
}
