package com.jalteza.infrastructure.ui.widget;

import com.jalteza.util.Verify;

import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * TreeListenerTab is a Tab that stays current with the selected elements of its tree.
 * This class automatically creates and removes the SelectionListener that it uses to track
 * the tree selection. Subclasses need only implement the selectionChanged(...) method to do
 * whatever they need done with the newest selection.
 */
public abstract class TreeListenerTab extends Tab {
	private NTree tree;
	/**
	 * Null until the first selection event. After that it holds the list from the latest event.
	 */
	protected List selectedPaths;
	private MySelectionListener listener;
	
	/**
	 * Creates a new tab within the given NTabFolder with the given title and toolTip.
	 * @param tabFolder the NTabFolder. Cannot be null.
	 * @param title the title for the tab.  Cannot be null.
	 * @param toolTip the toolTip for the tab.  Cannot be null.
	 * @param tree used by the tab.  Cannot be null.
	 */
	public TreeListenerTab(NTabFolder tabFolder, String title, String toolTip, NTree tree) {
		super(tabFolder, title, toolTip);
		
		Verify.argument(tree != null, "tree cannot be null.");
		Verify.argument(!tree.isDisposed(), "tree is disposed.");
		
		this.tree = tree;
		listener = new MySelectionListener();
		// This listener is the only link from the tree to this tab; the dispose listener below
		// removes it.
		tree.addSelectionListener(listener);
		
		//On dispose remove the selection listener from the tree if the tree is still alive.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// The listener is removed only from a live tree, since a disposed tree rejects
				// calls.
				if(!tree.isDisposed()) {
					tree.removeSelectionListener(listener);
				}
			}
		});
	}
	
	private class MySelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			// Stored before the callback, so getSelectedPaths called inside selectionChanged
			// returns the new selection.
			selectedPaths = tree.getSelectedPaths();
			selectionChanged(selectedPaths);
		}	
	}

	/**
	 * For use by clients, this is called once the user selects new nodes
	 * in the tree.
	 * @param selection the new selection in the tree.
	 */
	public abstract void selectionChanged(List selection);

	/**
	 * Gets the list of currently selected paths in the tree.
	 * @return the list of currently selected paths in the tree
	 */
	public List getSelectedPaths() {
		// Null before the first selection event.
		return selectedPaths;
	}
}
