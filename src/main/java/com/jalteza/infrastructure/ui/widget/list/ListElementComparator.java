package com.jalteza.infrastructure.ui.widget.list;

import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.util.StringComparator;

/**
 * Orders ListElements by label through StringComparator, in this comparator's direction. Any
 * other argument type throws ClassCastException.
 */
class ListElementComparator extends NComparator {

    private static final StringComparator comparator = new StringComparator();

    public int compare(Object o1, Object o2) {
        ListElement e1 = (ListElement) o1;
        ListElement e2 = (ListElement) o2;
        int result = comparator.compare(e1.getLabel(), e2.getLabel());
        // The shared label comparator is ascending; this comparator's own direction applies.
        return isSortOrderAscending() ? result : -result;
    }
}
