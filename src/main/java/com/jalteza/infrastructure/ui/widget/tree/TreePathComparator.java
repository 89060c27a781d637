package com.jalteza.infrastructure.ui.widget.tree;

import com.jalteza.infrastructure.ui.util.NComparator;

import java.text.Collator;

public class TreePathComparator extends NComparator {

    public TreePathComparator() {
        super();
    }

    public int compare(Object obj1, Object obj2) throws IllegalArgumentException {
        // Both arguments must be TreePaths, and anything else is rejected before comparing.
        if (!(obj1 instanceof TreePath && obj2 instanceof TreePath)) {
            throw new IllegalArgumentException("o1 and o2 must be TreePath2s");
        }

        int result;
        Object sort1 = ((TreePath) obj1).getLastPathElement();
        Object sort2 = ((TreePath) obj2).getLastPathElement();

        if (sort1 instanceof String && sort2 instanceof String) {
            // A new Collator is made per call for the default locale. TERTIARY strength makes case
            // and accent differences count.
            Collator c = Collator.getInstance();
            c.setStrength(Collator.TERTIARY);
            result = c.compare((String) sort1, (String) sort2);
        } else {
            // Non-String last elements must be mutually Comparable. Mixed types throw
            // ClassCastException, and a root path's null element throws NullPointerException.
            result = ((Comparable) sort1).compareTo(sort2);
        }

        // if the model sorts ascending
        if (this.isSortOrderAscending()) {
            // return the compare results
            return result;
            // if the model sorts descending
        } else {
            // return the inverse of the compare results for the descending order
            return -result;
        }
    }

}
