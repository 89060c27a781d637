/*
 * Shows a TreeModel as an SWT tree that builds child items only when their parent is expanded. A
 * node the model says has children, but whose items are not built yet, gets a single placeholder
 * child so the expand arrow appears. expandItem removes that placeholder and builds the real
 * children from the model. The private addTreeItem is the shared insertion path for initial
 * population, model additions, expansion and setSelection, and it records each item it creates in
 * the inherited path-to-item map. Together with itemToPlaceHolder, that map decides whether a
 * parent is still unloaded.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.widget.tree.TreeModel;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

public class NLazyTree extends NTree {
    private static final Logger logger = Logger.getLogger(NLazyTree.class);

    public static final String PLACEHOLDER_CHILD = "placeholder";
    
    /**
     * Static, so expansions in every NLazyTree instance are serialized on the same lock.
     */
    private static final Object TREE_UPDATE_LOCK = new Object();
    
    /**
     * Maps a parent item to its placeholder child and is created on first use. A key being present
     * means that parent's children have not been built yet.
     */
    private Map itemToPlaceHolder;

    public NLazyTree(Composite parent, int style, TreeModel treeModel) {
        super(parent, style, treeModel);
    }
    
    protected void collapseItem(TreeItem item) {
        //not sure we want to add anything here....
    }
    
    
    
    protected void expandItem(TreeItem item) {
        if (!item.getExpanded()) {
            // Children are fetched only when a placeholder was removed; an item without one
            // already holds its children and is just expanded.
            if (removePlaceHolderItem(item)) {
                Cursor cursor = null;
                try {
                    cursor = new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);
                    setCursor(cursor);
                    
                    synchronized (TREE_UPDATE_LOCK) {
                        List children = model.getChildren((TreePath) item.getData());
                        NComparator comparator =  model.getComparator();
                        if (comparator != null) {
                            Collections.sort(children, comparator);	
                        }
    
                        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                            TreePath path = (TreePath) iterator.next();
                            // The children are already sorted, so no comparator is passed and each
                            // one is appended in order. causedByExpandingParent is true so that a
                            // parent left with zero items receives its children instead of a fresh
                            // placeholder.
                            addTreeItem(path, null, true);
                        }
                    }
                }
                finally {
                    if (cursor != null && !cursor.isDisposed()) {
                        cursor.dispose();
                    }
                    setCursor(null);
                }
            }
            item.setExpanded(true);
        }
    }

    protected void removeTreeItem(TreePath removedPath) {
        TreeItem item = findTreeItem(removedPath);
        if (null == item) {
            return;
        }
        
        pathToTreeItemMap.remove(removedPath);
        
        item.dispose();
    }
    

    
    protected void updateTreeItem(TreePath updatedPath) {
        super.updateTreeItem(updatedPath);
        handleHasChildrenPlaceHolder(updatedPath);
    }



    private void handleHasChildrenPlaceHolder(TreePath updatedPath) {
        if (model.hasChildren(updatedPath)) {
            TreeItem item = findTreeItem(updatedPath);
            
            // Only an item with no child items gets a placeholder, so an item that is loaded or
            // already has a placeholder is left alone. It is then collapsed so the placeholder
            // stays hidden.
            if (item != null && item.getItemCount() == 0) {
                createPlaceHolderItem(item);
                item.setExpanded(false);
            }
        }
    }

    protected void setTreeItemData(TreePath updatedPath) {
        TreeItem item = findTreeItem(updatedPath);
        if (null != item) {
            setTreeItemData(item, updatedPath);
        }
    }
    
    protected TreeItem addTreeItem(TreePath addedPath) {
        return addTreeItem(addedPath, model.getComparator(), false);
    }

    /**
	 * Adds a tree item for the path. Children of a collapsed parent are not
	 * created; the parent gets a placeholder child instead.
	 */
	private TreeItem addTreeItem(TreePath addedPath, NComparator comparator, boolean causedByExpandingParent) {
		TreePath parentPath = addedPath.getParentPath();
        TreeItem item = null;
        if (parentPath.isRoot()) {
            if (null != comparator) {
                int index = findInsertionPoint(addedPath, getItems(), comparator);
                item = new TreeItem(this, SWT.NONE, index);
            } else {
                item = new TreeItem(this, SWT.NONE);
            }
        } else {
            TreeItem parentItem = findTreeItem(parentPath);
            // A missing parent, or one still holding its placeholder, gives null, and the child
            // will be read from the model when that parent expands. Example: adding C under an
            // unexpanded P builds nothing now.
            if (null == parentItem || itemContainsPlaceHolder(parentItem)) {
                return null;
            }
            // A parent with no items at all, reached outside an expansion, gets a placeholder
            // instead of the child, so its first child also waits for expansion.
            if (!causedByExpandingParent && 0 == parentItem.getItemCount()) {
                createPlaceHolderItem(parentItem);
                return null;
            }
            if (null != comparator) {
            	int index = findInsertionPoint(addedPath, parentItem.getItems(), comparator);
                item = new TreeItem(parentItem, SWT.NONE, index);
            } else {
                item = new TreeItem(parentItem, SWT.NONE);
            }
        }
        setTreeItemData(item, addedPath);
        pathToTreeItemMap.put(addedPath, item);
        
        handleHasChildrenPlaceHolder(addedPath);
        
        return item;
	}

	private boolean itemContainsPlaceHolder(TreeItem parentItem) {
        return itemToPlaceHolder != null && itemToPlaceHolder.containsKey(parentItem);
    }

    private boolean removePlaceHolderItem(TreeItem item) {
        if (itemContainsPlaceHolder(item)) {
            itemToPlaceHolder.remove(item);
            TreeItem[] children = item.getItems();
            // The placeholder is taken to be the first child, since createPlaceHolderItem is
            // reached only for items with no children.
            children[0].dispose();
            return true;
        }
        return false;
    }

    private void createPlaceHolderItem(TreeItem item) {
        if (itemToPlaceHolder == null) {
            itemToPlaceHolder = new HashMap();
        }
        TreeItem placeHolder = new TreeItem(item, SWT.NONE);
        placeHolder.setText(PLACEHOLDER_CHILD);
        placeHolder.setData(null);
        itemToPlaceHolder.put(item, placeHolder);
    }

    protected void doInitialPopulation() {
        List children = model.getChildren(new TreePath());
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            TreePath path = (TreePath) iterator.next();
            try {
                addTreeItem(path);
            } catch (Exception e) {
                logger.error("Exception adding tree item.", e);
            }
        }
    }
    
    /**
	 * Inserts the tree path into the tree as necessary,
	 * then selects the tree path in the tree.
	 */
	public void setSelection (TreePath path) {
		// Ancestors are expanded first so the parent item exists and is loaded before the path
		// itself is looked up.
		expandParentPathInTree(path);
		if (!containsPath(path)) {
			// The path is added as if by expansion, so an empty parent does not get a placeholder
			// in place of the item. The model is updated afterwards if it lacks the path.
			addTreeItem(path, model.getComparator(), true);
			if (!model.contains(path)) {
				model.add(path, false);
			}
		}
		super.setSelection(path);
	}

    /**
     * Ensures that the parent path is expanded.
     */
	protected void expandParentPathInTree(TreePath treePath) {
		TreePath parentPath = treePath.getParentPath();
    	if (parentPath != null) {
    		// Recurses upward until getParentPath returns null, then expands on the way back, so
    		// ancestors expand from the top down.
    		if (!containsPath(parentPath)) {
    			expandParentPathInTree(parentPath);
    		}
    		expandPath(parentPath);
    	}
	}
    
    public boolean containsPath(TreePath treePath) {
    	synchronized (pathToTreeItemMap) {
    		return pathToTreeItemMap.containsKey(treePath);
    	}
    }
}
