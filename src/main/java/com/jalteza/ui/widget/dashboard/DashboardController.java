/*
 * Connects a dashboard's watch tree and watch list to outside listeners. setWatchList and
 * setWatchTree hook selection, default-selection, focus and mouse-up events on each widget, wrap
 * them as dashboard events and fan them out to typed listener lists. Default selection on either
 * widget goes through handleDoubleClick, which asks the menu factory for an action chosen by the
 * type of the selected data and runs it when enabled. The controller also holds the dashboard,
 * activity center, tree model and a copy of the current drag selection, and passes tree and list
 * commands through. Both setters must have run before getFocusWidget, the tree commands or the MRU
 * methods are used, since those dereference the widget fields directly.
 */
package com.jalteza.ui.widget.dashboard;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.dashboard.event.DashboardFocusEvent;
import com.jalteza.ui.widget.dashboard.event.DashboardFocusListener;
import com.jalteza.ui.widget.dashboard.event.DashboardListSelectionEvent;
import com.jalteza.ui.widget.dashboard.event.DashboardListSelectionListener;
import com.jalteza.ui.widget.dashboard.event.DashboardTreeSelectionEvent;
import com.jalteza.ui.widget.dashboard.event.DashboardTreeSelectionListener;
import com.jalteza.ui.widget.dashboard.list.WatchList;
import com.jalteza.ui.widget.dashboard.list.WatchListModel;
import com.jalteza.ui.widget.dashboard.tree.WatchTree;
import com.jalteza.ui.widget.dashboard.tree.WatchTreeModel;
import com.jalteza.util.ListenerList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class DashboardController 
{
	private WatchList watchList;
	private WatchTree watchTree;
	private WatchTreeModel watchModel;
	private Dashboard dashBoard;
	private ActivityCenter activityCenter;
	/**
	 * Null until setDragSelection is first called; afterwards it is a private copy, so later
	 * changes to the caller's list do not reach it.
	 */
	private List dragSelection;
	private ListenerList treeSelectionListeners;
	private ListenerList listSelectionListeners;
	private ListenerList focusListeners;
	private ListenerList mouseListeners;
	private MenuFactory menuFactory;
	
	/**
	 * The menu factory is used only by handleDoubleClick, to build actions by key for the selected
	 * data.
	 */
	public DashboardController(MenuFactory menuFactory)
	{
		this.menuFactory = menuFactory;
		treeSelectionListeners = new ListenerList(DashboardTreeSelectionListener.class);
		listSelectionListeners = new ListenerList(DashboardListSelectionListener.class);
		focusListeners = new ListenerList(DashboardFocusListener.class);
		mouseListeners = new ListenerList(MouseListener.class);
	}
	
	public Dashboard getDashBoard()
	{
		return dashBoard;
	}
	
	public void setDashBoard(Dashboard dashBoard)
	{
		this.dashBoard = dashBoard;
	}
	
	public ActivityCenter getActivityCenter()
	{
		return activityCenter;
	}
	
	public void setActivityCenter(ActivityCenter activityCenter)
	{
		this.activityCenter = activityCenter;
	}
	
	public void setWatchList(final WatchList watchList)
	{
		this.watchList = watchList;
		
		watchList.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) 
			{
				// Listeners receive the selected item's data in e.data, replacing whatever data
				// the event carried.
				e.data = watchList.getSingleSelection().getData();
				notifyMouseListeners(e);		
			}
		});
		
		watchList.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) 
			{
				notifyListSelectionListeners(e);		
			}
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				// Default selection on the list casts the selection's data to DisplayAdapter and
				// hands the wrapped object to handleDoubleClick; list selection listeners are not
				// notified here.
				DisplayAdapter displayAdapter = 
					(DisplayAdapter) watchList.getSingleSelection().getData();
				Object data = displayAdapter.getData();
				handleDoubleClick(data);
			}			
		});
		watchList.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e)
			{
				notifyFocusListeners(e);
			}
		});
	}
	/**
	 * The tree is checked before the list; if neither holds focus an IllegalStateException is
	 * thrown, so call this only while one of them is focused.
	 */
	public Composite getFocusWidget()
	{
		if (watchTree.isFocusControl())
		{
			return watchTree;
		}
		else if (watchList.isFocusControl())
		{
			return watchList;
		}
		throw new IllegalStateException(
			"Either the WatchTree or WatchList must have focus");
	}
	
	public void setWatchTree(final WatchTree watchTree)
	{
		this.watchTree = watchTree;
		watchTree.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) 
			{
				notifyTreeSelectionListeners(e);
			}
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				// Unlike the list, a tree default selection runs the double-click action and then
				// also notifies tree selection listeners.
				TreePath path = watchTree.getSelectedPath();
				DisplayAdapter displayAdapter = 
					(DisplayAdapter) path.getData();
				Object data = displayAdapter.getData();
				handleDoubleClick(data);
				notifyTreeSelectionListeners(e);
			}			
		});
		watchTree.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e)
			{
				notifyFocusListeners(e);
			}
		});
		watchTree.addMouseListener(new MouseAdapter(){
			public void mouseUp(MouseEvent e) 
			{
				TreePath treePath = watchTree.getSelectedPath();
				e.data = treePath.getData();
				notifyMouseListeners(e);		
			}
		});
	}
	
	/**
	 * For a DocumentEntity, "open.version" is tried first; if that action is disabled,
	 * "show.version.graph" is built instead and run only if it is enabled. A FileEntity gets
	 * "open.file". Any other data, including null (instanceof fails), returns without creating an
	 * action.
	 */
	private void handleDoubleClick(Object data) {
		Action action;
		if (data instanceof DocumentEntity)
		{
			action = menuFactory.createAction("open.version", data);
			if (!action.isEnabled())
				action = menuFactory.createAction("show.version.graph", data);
		}
		else if (data instanceof FileEntity)
		{
			action = menuFactory.createAction("open.file", data);
		}
		else
			return;
		if (action.isEnabled())
			action.execute();
	}
	
	public WatchTreeModel getWatchModel() 
	{
		return watchModel;
	}
	
	public void setWatchModel(WatchTreeModel watchModel)
	{
		this.watchModel = watchModel;
	}
	
	/**
	 * Each add method checks contains first, so registering the same listener twice still yields
	 * one notification per event.
	 */
	public void addTreeSelectionListener(DashboardTreeSelectionListener listener)
	{
		if (!treeSelectionListeners.contains(listener))
		{
			treeSelectionListeners.add(listener);
		}
	}
	
	public void removeTreeSelectionListener(DashboardTreeSelectionListener listener)
	{
		treeSelectionListeners.remove(listener);
	}

	public void addListSelectionListener(DashboardListSelectionListener listener)
	{
		if (!listSelectionListeners.contains(listener))
		{
			listSelectionListeners.add(listener);
		}
	}
	
	public void addFocusListener(DashboardFocusListener listener)
	{
		if (!focusListeners.contains(listener))
		{
			focusListeners.add(listener);
		}
	}

	public void removeFocusListener(DashboardFocusListener listener)
	{
		focusListeners.remove(listener);
	}

	public void addMouseListener(MouseListener listener)
	{
		if (!mouseListeners.contains(listener))
		{
			mouseListeners.add(listener);
		}
	}
	
	public void removeMouseListener(MouseListener listener)
	{
		mouseListeners.remove(listener);
	}

	/**
	 * Only mouseUp is forwarded, because only mouse-up events are hooked on the tree and list.
	 */
	private void notifyMouseListeners(MouseEvent e)
	{
		Iterator it = this.mouseListeners.iterator();
		while (it.hasNext())
		{
			MouseListener listener = (MouseListener) it.next();
			listener.mouseUp(e);
		}		
	}
	
	private void notifyTreeSelectionListeners(SelectionEvent e)
	{
		// Events with no item are dropped; the item's data must be a TreePath or the cast fails.
		if (null != e.item)
		{
			DashboardTreeSelectionEvent dse = new DashboardTreeSelectionEvent(
					(TreePath) e.item.getData());
			Iterator it = this.treeSelectionListeners.iterator();
			while (it.hasNext())
			{
				DashboardTreeSelectionListener listener = 
					(DashboardTreeSelectionListener) it.next();
				listener.itemSelected(dse);
			}
		}
	}

	private void notifyListSelectionListeners(SelectionEvent e)
	{
		if (null != e.item)
		{
			// List listeners get an event wrapping the TableItem itself, not its data.
			DashboardListSelectionEvent dse = new DashboardListSelectionEvent(
					(TableItem) e.item);
			Iterator it = this.listSelectionListeners.iterator();
			while (it.hasNext())
			{
				DashboardListSelectionListener listener = 
					(DashboardListSelectionListener) it.next();
				listener.itemSelected(dse);
			}
		}
	}

	private void notifyFocusListeners(FocusEvent e)
	{
		DisplayAdapter display;
		// The source is chosen by comparing the widget with watchTree; any other widget is treated
		// as the list, and that widget's current selection supplies the DisplayAdapter.
		if (e.widget.equals(watchTree))
			display = (DisplayAdapter) watchTree.getSelectedPath().getData();
		else
			display = (DisplayAdapter) watchList.getSingleSelection().getData();
		DashboardFocusEvent dfe = new DashboardFocusEvent(display);
		Iterator it = this.focusListeners.iterator();
		while (it.hasNext())
		{
			DashboardFocusListener listener = 
				(DashboardFocusListener) it.next();
			listener.focusGained(dfe);
		}
	}

	public void setDragSelection(List list)
	{
		// Each call replaces the previous selection with a new list filled element by element.
		dragSelection = new ArrayList();
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			dragSelection.add(iter.next());
		}
	}
	
	public List getDragSelection()
	{
		return dragSelection;
	}

	public Object getDragSelectionData()
	{
		// Only the first dragged element counts: a TableItem or TreePath yields its data, and any
		// other type, an empty selection or no selection yields null.
		if (null!= dragSelection && dragSelection.size() > 0)
		{
			Object object = dragSelection.get(0);
			if (object instanceof TableItem)
			{
				return ((TableItem) object).getData();
			}
			if (object instanceof TreePath)
			{
				return ((TreePath) object).getData();
			}
		}
		
		return null;
	}
	
	public void collapseTree()
	{
		watchTree.collapseAll();
	}
	
	public void expandTree()
	{
		watchTree.expandAll();
	}
	
	public void editTreeItem()
	{
		watchTree.editItem();
	}
	
	public TreePath getTreeSelectionGroupPath()
	{
		return watchTree.getSelectionGroupPath();
	}
	
	public void clearMRUList()
	{
		// The list model is cast to WatchListModel so it can be cleared.
		WatchListModel model = (WatchListModel) watchList.getModel();
		model.clear();
	}
	
	public boolean isClearMRUListEnabled()
	{
		// Clearing is offered only when the list model holds at least one entry.
		return watchList.getModel().getSize() > 0;
	}
}
