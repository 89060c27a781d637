package com.jalteza.infrastructure.ui.widget.tree;

import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.NComparator;

import java.util.List;

import org.eclipse.swt.dnd.TransferData;

/**
 * This interface represents the minimum operational contract that's
 * necessary to allow a class to be capable of communicating its state to a
 * tree view.
 * <br>
 * A default implementation is provided in the form of the AbstractTreeModel class
 * and the DefaultTreeModel class. <br>
 * 
 * All events sent out by TreeModels are of type TreeModelChangedEvent.
 * 
 */
public interface TreeModel {

    /**
     * Ordering for paths of this model. In AbstractTreeModel the default compares the last path
     * elements. Strings are compared with a Collator and other elements as Comparable, and the
     * result is reversed when the sort is descending. getChildren itself returns children in
     * storage order and does not apply this comparator.
     */
    public NComparator getComparator();

    /**
     * AbstractTreeModel only stores the new comparator. It sends no event and does not reorder
     * anything already in the model.
     */
    public void setComparator(NComparator comparator);

    /**
     * Add a listener for when there are changes to the TreeModel
     * 
     * @param l TreeModelListener for the TreeModel
     */
    public void addTreeModelListener(TreeModelListener l);

    /**
     * Unregister an TreeModelListener from the TreeModel
     * 
     * @param l The TreeModelListener to remove
     */
    public void removeTreeModelListener(TreeModelListener l);

    /**
     * Get a copy of all the TreeModelListeners that are registered for this TreeModel
     * 
     * @return A list of TreeModelListeners
     */
    public List getTreeModelListeners();

    /**
     * Add the given TreePath in the model
     * 
     * @param path The path to add to the model
     */
    public void add(TreePath path);

    /**
     * Add the given TreePath in the model with optional notification
     * 
     * @param path The path to add to the model
     * @param doNotify True if listeners should be notified of the add
     */
    public void add(TreePath path, boolean doNotify);

    /**
     * Remove the given TreePath in the model
     * 
     * @param path The path to remove from the model
     */
    public void remove(TreePath path);

    /**
     * Given a parent TreePath, remove all children. Order of removal is not guaranteed.
     * 
     * @param parent The parent path to remove the children for
     */
    public void removeChildren(TreePath parent);

    /**
     * Returns a list of TreePaths are children of the given path.
     * Order of returned list is not guaranteed.
     * 
     * @param path The path to get children for.
     * @return A list of child paths for the given path.
     */
    public List getChildren(TreePath path);

    /**
     * Specify a CellRenderer for a given class of TreePath objects to be
     * rendered in a tree view
     * 
     * @param clazz The class for which this renderer will be used
     * @param r The CellRenderer
     */
    public void setCellRenderer(Class clazz, CellRenderer r);

    /**
     * Returns the CellRenderer for the specified class. If it does not find an instance of the renderer for the
     * specified class, it will search the super class.
     * 
     * @param c
     * @return The CellRenderer for the specified class.
     */
    public CellRenderer getCellRenderer(Class c);

    /**
     * Return true if the given TreePath is in the model
     * 
     * @param path The path to check if it is in the model
     * @return true if the path is found in the model
     */
    public boolean contains(TreePath path);

    /**
     * Returns true if the given TreePath has any children. Can
     * be considered equivalent to getChildren(path).size() > 0
     * 
     * @param path The path to check for any children
     * @return true if the path has any children in the model.
     */
    public boolean hasChildren(TreePath path);

    /*
     * 
     * Return true if all dragging paths can be dragged
     * 
     * @param paths List of paths currently being dragged
     * @return true if the drag operation should continue
     */
    public boolean dndDragCanDrag(List paths);

    /**
     * After drag occurs, if the event is of type MOVE the source can optionally
     * be removed from the model.
     * 
     * @param paths
     * @param op
     * @param originatedInThisApplication
     */
    public void dndHandleDragFinished(List paths, int op, boolean originatedInThisApplication, int unused);

    /**
     * Handle the when TextTransfer is sent toward the receiving side
     * of a drop event
     * 
     * @param targetTreePath
     * @param textValue
     * @return the status of the operation.
     */
    public boolean dndHandleDropTextTransfer(TreePath targetTreePath, String textValue);

    /**
     * @param dropTarget
     * 
     * @param stringArray
     * @param op
     * @return the status of the operation.
     */
    public boolean dndHandleDropFileTransfer(TreePath dropTarget, String[] stringArray, int op, int unused);

    /**
     * 
     * Setup a detail for the new target.
     * 
     * @param dropTarget
     * @param treePaths
     * @param op
     * @param override
     * @return the drop detail for the given tree paths.
     */
    public int dndGetDetailForTarget(TreePath dropTarget, List treePaths, int op, TransferData override);

    /**
     * Helper function to pick the type of data to send to us
     * 
     * @param dataTypes
     * @param defaultType
     * @return the preferred data type
     */
    public TransferData dndGetPreferredDataType(TransferData[] dataTypes, TransferData defaultType);

    /**
     * Builds the text transfer data for the dragged paths.
     * 
     * @param treePaths
     * @return string representing the data type specified with treePaths
     */
    public String dndHandleDragSetDataTextTransfer(List treePaths);

    /**
     * Handle the when FileTransfer is sent toward the receiving side
     * of a drag event. <br>
     * Default implementation returns an empty String array
     * 
     * @param treePaths
     * @return String array representing the filesystem names
     */
    public String[] dndHandleDragSetDataFileTransfer(List treePaths);

    /**
     * From a passed in list of TreePath objects, provide a String array
     * that can be used to identify resources on the filesystem. This method is
     * part of being able to handle copy, paste and cut operations within the tree view. <br>
     * 
     * The default implementation returns an empty String array.
     * 
     * @param treePaths
     * @return String[] containing filesystem names
     */
    public String[] cnpCopyTreePathsFileTransfer(List treePaths);

    /**
     * From a passed in list of TreePath objects, provide a String for the
     * clipboard. This method is part of being
     * able to handle copy, paste and cut operations within the tree view. <br>
     * 
     * Returns an empty String in the default implementation.
     * 
     * @param treePaths
     * @return string representing the paths
     */
    public String cnpCopyTreePathsTextTransfer(List treePaths);

    /**
     * Optional method for dealing with "Cut" attempts. if implemented, impls can
     * choose to remove cutPaths from the model which is similar to the
     * dndHandleDragFinished(...) method implementation
     * 
     * Default implementation does nothing.
     * 
     * @param cutPaths
     */
    public void cnpCutTreePaths(List cutPaths);

    /**
     * Given the target TreePath and the file names from the clipboard,
     * add to the tree view. Return true when an operation was successful. <br>
     * 
     * Default implementation returns false.
     * 
     * @param targetTreePath
     * @param fileNames
     * @param isDestructive
     * @return the status of the operation.
     */
    public boolean cnpDoPasteFileTransfer(TreePath targetTreePath, String[] fileNames, boolean isDestructive, int unused);

    /**
     * Given the target TreePath and the String from the clipboard,
     * add to the tree view. Return true when an operation was successful. <br>
     * 
     * Default implementation returns false.
     * 
     * 
     * @param target
     * @param fileNames
     * @param isDestructive
     * @return the status of the operation.
     */
    public boolean cnpDoPasteTextTransfer(TreePath target, String fileNames, boolean isDestructive, int unused);

}
