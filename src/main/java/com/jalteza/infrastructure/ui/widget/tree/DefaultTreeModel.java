/*
 * Stores the tree as a MultiHashMap from each parent TreePath to its child paths. Adding a path
 * also adds any missing ancestors, and removing a path first removes its descendants; each
 * affected path fires its own TreeModelChangedEvent to the listeners held by AbstractTreeModel.
 * The drag, drop and clipboard hooks handle only text: dropped or pasted text becomes a child of
 * the target, and cut removes the paths.
 */
package com.jalteza.infrastructure.ui.widget.tree;

import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.MultiHashMap;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Implements the basic add/remove behavior of a TreeModel implementation. 
 * Events are
 * sent to all TreeModelListeners that have been added.
 * 
 */
public class DefaultTreeModel extends AbstractTreeModel {

    /**
     * Each key is a parent path and its value is a list of child paths. TreePath equality compares
     * every element but its hash uses only the last one, so parents with the same last element
     * share a bucket yet stay separate keys.
     */
    protected MultiHashMap parentToChildrenMap = new MultiHashMap();

    /**
     * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#add(com.jalteza.infrastructure.ui.widget.tree.TreePath)
     */
    synchronized public void add(TreePath pathToItem) {
        add(pathToItem, true);
    }

    synchronized public void add(TreePath pathToItem, boolean doNotify) {
        Verify.argument(pathToItem != null, "pathToItem must not be null");

        // The root is never stored as a child, and contains always reports it present, which ends
        // the ancestor recursion below.
        if (pathToItem.isRoot())
            return;

        boolean changed = false;
        synchronized (parentToChildrenMap) {
            // Without this check, put would append a second copy of the same path to the parent's
            // list.
            if (!contains(pathToItem)) {
                changed = true;
                parentToChildrenMap.put(pathToItem.getParentPath(), pathToItem);
            }

            // Adding [a,b,c] to an empty model stores it under [a,b], then adds [a,b] under [a],
            // then [a] under the root. Listeners hear [a], then [a,b], then [a,b,c]. Ancestors are
            // always announced, even when doNotify is false.
            if (!contains(pathToItem.getParentPath())) add(pathToItem.getParentPath());
        }

        // Re-adding a path already present fires no event.
        if (changed && doNotify) {
            notifyListeners(new TreeModelChangedEvent(this, pathToItem, TreeModelChangedEvent.ADDED));
        }
    }

    /**
     * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#remove(com.jalteza.infrastructure.ui.widget.tree.TreePath)
     */
    synchronized public void remove(TreePath pathToItem) {
        remove(pathToItem, true);
    }

    synchronized protected void remove(TreePath pathToItem, boolean doNotify) {
        Verify.argument(pathToItem != null, "pathToItem must not be null");

        // Descendants go first and each fires its own REMOVED event, deepest first, so no child
        // list stays keyed by a removed path.
        removeChildren(pathToItem);

        synchronized (parentToChildrenMap) {
            parentToChildrenMap.remove(pathToItem.getParentPath(), pathToItem);
        }

        // The event fires whether or not the path was in the model.
        if (doNotify) {
            notifyListeners(new TreeModelChangedEvent(this, pathToItem, TreeModelChangedEvent.REMOVED));
        }
    }

    /**
     * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#removeChildren(com.jalteza.infrastructure.ui.widget.tree.TreePath)
     */
    synchronized public void removeChildren(TreePath parent) {
        Verify.argument(parent != null, "parent cannot be null");

        synchronized (parentToChildrenMap) {
            // This is a copy, because each remove shrinks the parent's live list, and iterating
            // that list directly would skip entries.
            List children = getChildrenHelper(parent);

            for (int i = 0; i < children.size(); i++)
                remove((TreePath) children.get(i));
        }
    }

    /**
     * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#getChildren(com.jalteza.infrastructure.ui.widget.tree.TreePath)
     */
    synchronized public List getChildren(TreePath parent) {
        return getChildrenHelper(parent);
    }

    protected List getChildrenHelper(TreePath parent) {
        Verify.argument(parent != null, "parent cannot be null");

        ArrayList l = null;
        synchronized (parentToChildrenMap) {
            // Returns a clone so callers cannot change the map's list, and an empty list rather
            // than null for a childless parent.
            ArrayList al = (ArrayList) parentToChildrenMap.get(parent);
            if (null != al) {
                l = (ArrayList) al.clone();
            } else {
                l = new ArrayList();
            }
        }
        return l;
    }

    /**
     * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#contains(com.jalteza.infrastructure.ui.widget.tree.TreePath)
     */
    public boolean contains(TreePath pathToItem) {
        Verify.argument(pathToItem != null, "parent cannot be null");

        synchronized (parentToChildrenMap) {
            if (pathToItem.isRoot()) return true;

            assert (pathToItem.getParentPath() != null);
            // Membership is decided by the parent's child list, using TreePath.equals.
            List children = (List) parentToChildrenMap.get(pathToItem.getParentPath());

            if (children != null) {
                return children.contains(pathToItem);
            } else {
                return false;
            }
        }
    }

    /**
     * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#hasChildren(com.jalteza.infrastructure.ui.widget.tree.TreePath)
     */
    public boolean hasChildren(TreePath pathToItem) {
        Verify.argument(pathToItem != null, "parent cannot be null");

        synchronized (parentToChildrenMap) {
            // Here the path itself is the key; a missing or empty list means no children.
            ArrayList al = (ArrayList) parentToChildrenMap.get(pathToItem);
            if (null != al && al.size() > 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Adds the dropped text as a child of the target path.
     * 
     * @param targetTreePath
     * @param textValue
     * @return true
     */
    @Override
    public boolean dndHandleDropTextTransfer(TreePath targetTreePath, String textValue) {
        return handleAddForTextTransfer(targetTreePath, textValue);
    }

    /*
     * Return true if there is at least one path being dragged
     * 
     * @param paths List of paths currently being dragged
     * @return true if the drag operation should continue
     */
    @Override
    public boolean dndDragCanDrag(List paths) {
        // A null or empty selection refuses the drag.
        if (paths != null && paths.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public int dndGetDetailForTarget(TreePath target, List path, int detail, TransferData td) {
        Transfer allowedTransfer = TextTransfer.getInstance();
        // Only text data keeps the proposed detail; any other type returns DROP_NONE, which
        // refuses the drop.
        if (allowedTransfer.isSupportedType(td)) {
            return detail;
        }
        return DND.DROP_NONE;
    }

    @Override
    public TransferData dndGetPreferredDataType(TransferData[] availableTypes, TransferData defaultType) {
        Transfer allowedTransfer = TextTransfer.getInstance();
        // Picks the first offered type that TextTransfer supports and otherwise keeps the default.
        for (int i = 0; i < availableTypes.length; i++) {
            TransferData data = availableTypes[i];
            if (allowedTransfer.isSupportedType(data)) {
                return data;
            }
        }
        return defaultType;
    }

    protected boolean handleAddForTextTransfer(TreePath targetTreePath, String textValue) {
        TreePath dropTarget = null;
        // With no target, the text becomes a top-level path under the root; dropping "x" on [a]
        // adds [a,"x"].
        if (targetTreePath == null) {
            dropTarget = new TreePath(textValue);
        } else {
            dropTarget = new TreePath(targetTreePath, textValue);
        }
        add(dropTarget);
        return true;
    }

    /**
     * Builds the clipboard text from the display names of the given paths.
     * 
     * @param treePaths
     * @return the display names of the paths, one per line
     */
    @Override
    public String cnpCopyTreePathsTextTransfer(List treePaths) {
        return setDataTextTransfer(treePaths);
    }

    @Override
    public void cnpCutTreePaths(List cutPaths) {
        // Cut removes the paths at once, along with their descendants.
        removeTreePaths(cutPaths);
    }

    @Override
    public boolean cnpDoPasteTextTransfer(TreePath targetTreePath, String textValue, boolean isDestructive, int unused) {
        return handleAddForTextTransfer(targetTreePath, textValue);
    }

    static Class classForName(String name)  {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an error that carries it as the cause.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }

}
