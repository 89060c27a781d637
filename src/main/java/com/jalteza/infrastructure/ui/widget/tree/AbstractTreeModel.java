package com.jalteza.infrastructure.ui.widget.tree;

import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.NComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * A convenience implementation of TreeModel that manages the underlying
 * listener list and the notification of listeners.
 * 
 */
public abstract class AbstractTreeModel implements TreeModel {

	/* The newline character that is appropriate for the platform */
	protected static String newLine = System.getProperty("line.separator");

	/**
	 * Defaults to ordering by the last path element; setComparator replaces it without any null
	 * check.
	 */
	private NComparator comparator = new TreePathComparator();

	// List<TreeModelListener>
	private ArrayList listeners;

	// Map<Class, CellRenderer>
	HashMap renderers = new HashMap();

	/**
	 * Constructor
	 */
	public AbstractTreeModel() {
		// The listener list is created here, so it is never null and can be used as its own lock.
		super();

		listeners = new ArrayList();
	}

	/**
	 * Register a listener that will be notified when changes to the tree occur
	 * 
	 * @param l
	 *            The TreeModelListener to add
	 */
	public void addTreeModelListener(TreeModelListener l) {
		synchronized (listeners) {
			// Duplicates are skipped by equals, so registering the same listener twice still
			// yields one notification per change.
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}

	/**
	 * Unregister a listener from this model
	 * 
	 * @param l
	 *            The TreeModelListener to remove
	 */
	public void removeTreeModelListener(TreeModelListener l) {
		synchronized (listeners) {
			// Removing a listener that was never added does nothing.
			listeners.remove(l);
		}
	}

	public NComparator getComparator() {
		return comparator;
	}

	public void setComparator(NComparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Get a copy of the listeners for this model
	 * 
	 * @return The list of TreeModelListeners that are receiving change
	 *         notifications
	 */
	public List getTreeModelListeners() {
		ArrayList l = null;
		synchronized (listeners) {
			// Shallow copy: the caller may change the returned list without affecting
			// registration, but the listener objects are shared.
			l = (ArrayList) listeners.clone();
		}
		return l;
	}

	/*
	 * Notify listeners that the model changed in some way
	 * 
	 * @param e Change event, contains what has changed
	 */
	protected void notifyListeners(TreeModelChangedEvent e) {
		ArrayList l = null;
		synchronized (listeners) {
			// Copy under the lock, then call listeners outside it. A listener may then add or
			// remove listeners during modelChanged without breaking this loop. Such changes apply
			// from the next notification.
			l = (ArrayList) listeners.clone();
		}
		Iterator i = l.iterator();

		while (i.hasNext()) {
			TreeModelListener li = (TreeModelListener) i.next();
			// An exception thrown by a listener propagates and the remaining listeners are not
			// notified.
			li.modelChanged(e);
		}
	}

	/**
	 * Specify a CellRenderer for a given class of TreePath objects to be
	 * rendered in a tree view
	 * 
	 * @param clazz
	 *            The class for which this renderer will be used
	 * @param r
	 *            The CellRenderer
	 */
	public void setCellRenderer(Class clazz, CellRenderer r) {
		// Keyed by the exact class and not synchronized. Registering the same class again replaces
		// the earlier renderer.
		renderers.put(clazz, r);
	}

	/**
	 * Returns the CellRenderer for the specified class. If it does not find an
	 * instance of the renderer for the specified class, it will search the
	 * super class.
	 * 
	 * @param clazz
	 *            The class to find a CellRenderer for
	 * 
	 * @return The CellRenderer for the specified class, may return <code>null</code>
	 *         if none is found.
	 */
	public CellRenderer getCellRenderer(Class clazz) {
		CellRenderer r = null;

		Class c = clazz;
		// Walks up the superclass chain, so a renderer registered for TreePath also serves its
		// subclasses unless a subclass has its own. Interfaces are never consulted, and a null
		// class returns null.
		while (c != null) {
			r = (CellRenderer) renderers.get(c);
			if (r != null)
				break;
			c = c.getSuperclass();
		}

		return r;
	}

	/**
	 * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#add(com.jalteza.infrastructure.ui.widget.tree.TreePath)
	 */
	abstract public void add(TreePath pathToItem);

	/**
	 * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#remove(com.jalteza.infrastructure.ui.widget.tree.TreePath)
	 */
	abstract public void remove(TreePath pathToItem);

	/**
	 * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#removeChildren(com.jalteza.infrastructure.ui.widget.tree.TreePath)
	 */
	abstract public void removeChildren(TreePath parent);

	/**
	 * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#getChildren(com.jalteza.infrastructure.ui.widget.tree.TreePath)
	 */
	abstract public List getChildren(TreePath parent);

	/**
	 * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#contains(com.jalteza.infrastructure.ui.widget.tree.TreePath)
	 */
	abstract public boolean contains(TreePath pathToItem);

	/**
	 * @see com.jalteza.infrastructure.ui.widget.tree.TreeModel#hasChildren(com.jalteza.infrastructure.ui.widget.tree.TreePath)
	 */
	abstract public boolean hasChildren(TreePath pathToItem);

	/**
	 * Default implementation does nothing.
	 * 
	 * @param targetTreePath
	 * @param textValue
	 * @return returns false to indicate the drop was not successful
	 */
	public boolean dndHandleDropTextTransfer(TreePath targetTreePath,
			String textValue) {
		// Override this method if you are interested in receiving
		// this event
		return false;
	}

	/**
	 * Default implementation does nothing.
	 * 
	 * @param targetPath
	 * @param fileNames
	 * @param detail
	 * @param windowHandle
	 * @return returns false to indicate the drop was not successful
	 */
	public boolean dndHandleDropFileTransfer(TreePath targetPath,
			String[] fileNames, int detail, int windowHandle) {
		// Override this method if you are interested in receiving
		// this event
		return false;
	}

	/*
	 * Return true if all dragging paths can be dragged
	 * 
	 * @param sourceTreePaths List of paths currently being dragged
	 * @return true if the drag operation should continue
	 */
	public boolean dndDragCanDrag(List sourceTreePaths) {
		// Override this method if you need to determine different drag
		// conditions for a node in your tree based on whatever
		// supplementary data you may have on it to check.
		return false;
	}

	/**
	 * Setup a detail for the new target. The default implementation
	 * returns 0 (no drop).
	 * 
	 * @param dropTarget
	 * @param dragPaths
	 * @param originalDetail
	 * @param transferData
	 * @return the drop detail for the target
	 */
	public int dndGetDetailForTarget(TreePath dropTarget, List dragPaths,
			int originalDetail, TransferData transferData) {
		// Override if you impose security or have rules based on acute position
		// in hierarchy.
		return 0;
	}

	/**
	 * Helper function to pick the type of data to send to us. The default
	 * implementation keeps the current type.
	 * 
	 * @param dataTypes
	 * @param currentType
	 * @return the preferred data type
	 */
	public TransferData dndGetPreferredDataType(TransferData[] dataTypes,
			TransferData currentType) {
		// Ignores the offered types and keeps the type passed in.
		return currentType;
	}

	/**
	 * Builds the text transfer data for the dragged paths.
	 * 
	 * @param treePaths
	 * @return the display names of the paths, one per line
	 */
	public String dndHandleDragSetDataTextTransfer(List treePaths) {
		return setDataTextTransfer(treePaths);
	}

	/**
	 * For file type transfers
	 * 
	 * @param treePaths
	 * @return an empty array
	 */
	public String[] dndHandleDragSetDataFileTransfer(List treePaths) {
		// default implementation returns empty array
		return new String[0];
	}

	/**
	 * After drag occurs, if the event is of type MOVE the source is
	 * removed from the model.
	 * 
	 * @param treePaths
	 * @param op
	 * @param originatedInThisApplication
	 * @param windowHandle
	 */
	public void dndHandleDragFinished(List treePaths, int op,
			boolean originatedInThisApplication, int windowHandle) {
		// Only move operations remove the sources, and copy or link leave them in place. The last
		// two parameters are not used here.
		if (DND.DROP_MOVE == op || DND.DROP_TARGET_MOVE == op) {
			removeTreePaths(treePaths);
		}
	}

	/**
	 * Helper so DND functions and cut, copy & paste methods
	 * can both re-use
	 * 
	 * @param treePaths
	 * @return the display names of the paths, one per line
	 */
	protected String setDataTextTransfer(List treePaths) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < treePaths.size(); i++) {
			TreePath p = (TreePath) treePaths.get(i);
			// Every name is followed by the platform separator, the last one included. For paths
			// "a" and "b" on a "\n" platform this gives "a\nb\n", and an empty list gives "".
			buf.append(p.getDisplayName() + newLine);
		}
		return buf.toString();
	}

	/**
	 * Helper so DND functions and cut, copy & paste methods
	 * can both re-use
	 * 
	 * @param treePaths
	 */
	protected void removeTreePaths(List treePaths) {
		for (int i = 0; i < treePaths.size(); i++) {
			TreePath p = (TreePath) treePaths.get(i);
			// Each path is removed in list order through the abstract remove. If the list holds
			// both a parent and its child, the child may already be gone when it is reached.
			remove(p);
		}
	}

	/**
	 * Default implementation does nothing.
	 * 
	 * @param treePaths
	 * @return an empty array
	 */
	public String[] cnpCopyTreePathsFileTransfer(List treePaths) {
		// Override this method to implement File handling transfer logic behind
		// the "Cut" & "Copy" operations of TreeModel

		// This method is called to give you a chance to populate
		// the clipboard given a list of TreePaths.
		// The transform logic from TreePath -> filename
		// is up to you.
		return new String[0];
	}

	/**
	 * Default implementation does nothing.
	 * 
	 * @param treePaths
	 * @return an empty string
	 */
	public String cnpCopyTreePathsTextTransfer(List treePaths) {
		// Override this method to implement text handling transfer logic behind
		// the "Cut" & "Copy" operations of TreeModel

		// This method is called to give you a chance to populate
		// the clipboard given a list of TreePaths.
		return "";
	}

	/**
	 * Default implementation does nothing.
	 * 
	 * @param cutPaths
	 */
	public void cnpCutTreePaths(List cutPaths) {
		// Override to implement functionality that
		// requires special handling
	}

	/**
	 * Default implementation does nothing.
	 * 
	 * @param targetTreePath
	 * @param textValue
	 * @param isDestructive
	 * @param windowHandle
	 * @return false
	 */
	public boolean cnpDoPasteTextTransfer(TreePath targetTreePath,
			String textValue, boolean isDestructive, int windowHandle) {
		// implementors override this method to intercept paste operations in
		// the tree view
		return false;
	}

	/**
	 * Default implementation does nothing.
	 * 
	 * @param targetTreePath
	 * @param fileNames
	 * @param isDestructive
	 * @param windowHandle
	 * @return false
	 */
	public boolean cnpDoPasteFileTransfer(TreePath targetTreePath,
			String[] fileNames, boolean isDestructive, int windowHandle) {
		// implementors override this method to intercept paste operations in
		// the tree view
		return false;
	}

}
