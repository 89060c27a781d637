/*
 * Orders watch tree paths by their data objects, which must be Comparable. The sign flips when the
 * sort order is descending, so a result of 1 becomes -1.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

public class WatchTreeComparator extends NComparator {
	
	public int compare(Object o1, Object o2) {
		if ((o1 instanceof TreePath) && (o2 instanceof TreePath)) {
			TreePath path1 = (TreePath) o1; 
			TreePath path2 = (TreePath) o2;
			
			Object fData1 = path1.getData();
			Object fData2 = path2.getData();
			
			int rv = ((Comparable) fData1).compareTo(fData2);
			if (isSortOrderAscending()) {
				return rv;
			} else {
				return -rv;
			}
		}
		// Any argument that is not a TreePath ends here.
		throw new IllegalArgumentException("o1 and o2 must be TreePath2s"); 
	}
}
