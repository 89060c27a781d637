/*
 * Turns mouse input on the version-graph canvas and model-update events into selection-state
 * changes, then pushes each new state and its actions to registered controller listeners. Clicks
 * are hit-tested against the model's nodes and fed through the current SelectionState by button
 * and modifier keys; afterwards a right-click opens a popup, a double-click opens the node's files
 * and a click on a link runs that link's action. Model updates from other threads are moved onto
 * the UI thread before the selection is rebuilt or carried over. Canvas, context, menu factory,
 * command library and model are static, so the static getters return whatever the latest
 * constructor or update stored.
 */
package com.jalteza.ui.widget.versiongraph;

import com.jalteza.application.ApplicationContext;
import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.action.MailtoAction;
import com.jalteza.ui.action.OpenFileAction;
import com.jalteza.ui.event.VersionGraphEvent;
import com.jalteza.ui.event.VersionGraphListener;
import com.jalteza.ui.widget.model.StringMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * Controller class for version graph and version graph control surface
 */
public class VersionGraphController implements MouseListener, VersionGraphListener {
	private static final Logger	logger			= Logger.getLogger( VersionGraphController.class );
	
	/**
	 * Static fields are shared by every controller; each constructor overwrites them.
	 */
	private static VGCanvas				vgCanvas;
	private static Context				context;
	private static MenuFactory			menuFactory;
	private static CommandLibrary		library;
	
	private Menu						popupMenu;	
	private ApplicationContext			appContext;
	/**
	 * Replaced by the event source in versionGraphUpdated, so it follows the latest model that has
	 * a root.
	 */
	private static VGModel				vgModel;
    /**
     * Current selection; replaced after every click, model update or swap, then broadcast to
     * listeners.
     */
    private SelectionState				selectState;
    /**
     * Guarded by its own monitor; notification iterates over a copy.
     */
    private List						controlListeners		= new ArrayList();
	    
	/**
	 * Event type codes; in this class only the file, link and email values are compared.
	 */
	public static final int		VG_NOTHING_SELECTD		= 0;
	public static final int		VG_NODE_SELECTD			= 1;
	public static final int		VG_LINK_SELECTED		= 2;
	public static final int		VG_FILE_SELECTED		= 16;
	public static final int		VG_FOLDER_SELECTED		= 18;
	public static final int		VG_EMAIL_SELECTED		= 20;
	  
	public VersionGraphController( final VGCanvas vgCanvas, final VGModel vgModel, Context context) {
		VersionGraphController.vgCanvas	= vgCanvas;
		VersionGraphController.vgModel	= vgModel;
		VersionGraphController.context	= context;

		// The factory may be absent here; getMenuFactory and handleMouseClick look it up again
		// while it is null.
		VersionGraphController.menuFactory	= (MenuFactory)VersionGraphController.context.get("menu.factory");
		VersionGraphController.vgCanvas.addMouseListener(this);
      
		vgModel.addListener(this);
		
		this.appContext = (ApplicationContext)VersionGraphController.context.getContext(ApplicationContext.class);
		library = appContext.getCommandLibrary();
		// Must come after the static vgModel assignment, because getDefaultSelectedNode reads the
		// static field.
		this.selectState = new SingleNodeSelectionState(vgModel, getDefaultSelectedNode());
		
		// The anonymous listener captures the final constructor parameters, so disposal detaches
		// from the canvas and model given here even if an update has since replaced the static
		// model.
		VersionGraphController.vgCanvas.addDisposeListener(new DisposeListener () {
			public void widgetDisposed(DisposeEvent e) {
				vgCanvas.removeMouseListener(VersionGraphController.this);
				vgModel.removeListener(VersionGraphController.this);
			}
		});
	}

	public static VGModel getModel() {
		return vgModel;
	}
	
	public static VGCanvas getVGCanvas() {
		return vgCanvas;
	}

	public static MenuFactory getMenuFactory() {
		if (null == menuFactory) {
			menuFactory	= (MenuFactory)context.get("menu.factory");
		}
		return menuFactory;
	}

	public static CommandLibrary getLibrary() {
		return library;
	}

	public ApplicationContext getApplicationContext() {
		return appContext;
	}

	/**
	 * Add listener to version graph state changes.
	 * @param vgcl Version graph controller listener object
	 */
	public void addControllerListener (VersionGraphControllerListener vgcl) {
		synchronized(controlListeners) {
	        controlListeners.add(vgcl);
			// A new listener receives the current state at once, inside the lock, but gets no
			// setActions call until the next notification.
			vgcl.selection(selectState);
		}
	}
	
	/**
	 * Remove listener to version graph state changes.
	 * @param vgcl Version graph controller listener object
	 */
	public void removeControllerListener( VersionGraphControllerListener vgcl) {
		synchronized(controlListeners) {
			controlListeners.remove(vgcl);
		}
	}
	
    public void infoBarMessageUpdated(VersionGraphEvent versionGraphEvent) {
        // do nothing
    }

	public void versionGraphUpdated(final VersionGraphEvent versionGraphEvent) {
		// Clicks change the selection on the UI thread, so an update from another thread changes
		// it there too, and neither overwrites the other's selection.
		if ((null == Display.getCurrent()) && !vgCanvas.isDisposed()) {
			// syncExec blocks the calling thread until the update has run on the UI thread; the
			// disposal check is repeated there because the canvas can close in between.
			vgCanvas.getDisplay().syncExec(new Runnable() {
				public void run() {
					if (!vgCanvas.isDisposed()) {
						versionGraphUpdated(versionGraphEvent);
					}
				}
			});
			return;
		}
		int type = versionGraphEvent.getType();
		// A file-selected event is then handled as a link selection; the selected version is
		// copied to the incoming model only if that model holds a node for it.
		if (VG_FILE_SELECTED == type) {
			type = VG_LINK_SELECTED;
			// Carry the currently selected version over to the updated model
			Identifier selectedVersionId = vgModel.getSelectedVersionId();
			if ((null != selectedVersionId) && (null != versionGraphEvent.getSource())) {
				GraphGuideNode selectedVergionNode = versionGraphEvent.getSource().getNode(selectedVersionId);
				if (null != selectedVergionNode) {
					versionGraphEvent.getSource().setSelectedVersion(vgModel.getSelectedVersion());
				}
			}
		}
		SelectionState newSelection;
		// A missing source or root sends listeners an empty single state, while selectState itself
		// keeps its previous value.
		if (  (null == versionGraphEvent.getSource()) || (null == versionGraphEvent.getSource().getRoot()) ) {
			newSelection = new SingleNodeSelectionState(null, null);
		}
		else {
			vgModel	= versionGraphEvent.getSource();
     		// Link and email events rebuild the selection from the model's selected version, using
     		// the default node when that node is missing or peripheral; other event types let the
     		// current state remap itself.
     		if ((VG_LINK_SELECTED == type) || (VG_EMAIL_SELECTED == type)) {
     			Identifier versionId = vgModel.getSelectedVersionId();
     			GraphGuideNode selection = null;
     			if (null != versionId) {
     				selection = vgModel.getNode(versionId);
     			}
     			if ((null == selection) || selection.isPeripheralVisionNode()) {
     				selection = getDefaultSelectedNode(); 
     			}
     			
     			selectState = new SingleNodeSelectionState(vgModel, selection); 
     		}
     		else {
     			selectState = selectState.onVGUpdate(vgModel);
     		}
     		newSelection = selectState;
		}
		notifyControllerListeners(newSelection);
	}

	/**
	 * Prefers the model's selected file path, then its selected version, ignoring a peripheral
	 * match, and falls back to the first node in the list; returns null when there is no model or
	 * node list.
	 */
	private GraphGuideNode getDefaultSelectedNode() {
		GraphGuideNode selectedNode = null;
		
		if ((null != vgModel) && (null != vgModel.getNodeList())) {
			String selectedFilePath = vgModel.getSelectedFilePath();
			
			if (null != selectedFilePath) {
				selectedNode = findSelectedNodeByFileName(vgModel.getNodeList(), selectedFilePath);
			}
			else {
				Identifier selectedVersionId = vgModel.getSelectedVersionId();
				selectedNode = findSelectedNodeByVersionId(vgModel.getNodeList(), selectedVersionId);
	            if ((null != selectedNode) && selectedNode.isPeripheralVisionNode()) {
	            	selectedNode = null;
	            }
			}
			
			if (null == selectedNode) {
				selectedNode = (GraphGuideNode)vgModel.getNodeList().get(0);
			}
		}
		
		return selectedNode;
	}

	private GraphGuideNode findSelectedNodeByVersionId(List nodeList, Identifier selectedVersionId) {
		if (null != selectedVersionId) {
			Iterator itrNodes = nodeList.iterator();
			while (itrNodes.hasNext()) {
				GraphGuideNode nextNode = (GraphGuideNode)itrNodes.next();
				VersionEntity version = nextNode.getVersion();
				// getVersion is called on every node, so each node is expected to carry a version.
				if (selectedVersionId.equals(version.getId())) {
					return nextNode;
				}
			}
		}
		return null;
	}

	/**
	 * Checks each node's own file entities first, then every file of its version, matching paths
	 * exactly; the first node in list order with a match wins.
	 */
	private GraphGuideNode findSelectedNodeByFileName(List nodeList, String selectedFilePath) {
		Iterator itrNode = nodeList.iterator();
		while (itrNode.hasNext()) {
			GraphGuideNode nextNode = (GraphGuideNode)itrNode.next();
			FileEntity[]	fileEntities	= nextNode.getFileEntities();
			for (int i = 0; i < fileEntities.length; i++) {
				FileEntity nextFileEntity = fileEntities[i];
				if (selectedFilePath.equals(nextFileEntity.getPath())) {
					return nextNode;
				}
			}

			VersionEntity version = nextNode.getVersion();
			List fileList = version.getFiles();
			Iterator itrFiles = fileList.iterator();
			while (itrFiles.hasNext()){
				FileEntity nextFileEntity = (FileEntity)itrFiles.next();
				if (selectedFilePath.equals(nextFileEntity.getPath())) {
					return nextNode;
				}
			}
		}
		
		return null;
	}

	/**
	 * Invoked when the mouse is double-clicked on this window's widget by the user.
	 * @param mouseEvent Mouse listener event
	 */
	public void mouseDoubleClick(MouseEvent mouseEvent) {
		handleMouseClick(mouseEvent, true);
	}

	/**
	 * Invoked when the mouse button is pressed down on this window's widget by the user.
	 * @param mouseEvent Mouse listener event
	 */
	public void mouseDown(MouseEvent mouseEvent) {
		handleMouseClick(mouseEvent, false);
	}

	/**
	 * Hit-tests the click, updates the selection, then does at most one follow-up: a popup on
	 * right-click, opening files on double-click, or running a clicked link's action.
	 */
	private void handleMouseClick(MouseEvent mouseEvent, boolean isDoubleClick) {
		if (null == menuFactory) {
			menuFactory	= (MenuFactory)context.get("menu.factory");
		}
		if ((null != vgModel) && (null != vgModel.getNodeList())) {
			boolean isNodeSelected = false;
			boolean isLinkSelected = false;
			GraphGuideNode clickedNode = null;
			List nodeList = vgModel.getNodeList();
			StringMetaData clickedLink = null;
	        
			Iterator itrNodes = nodeList.iterator();
	        while (itrNodes.hasNext()) {
	           GraphGuideNode nextNode = (GraphGuideNode)itrNodes.next();
	           // The click point is mapped to the canvas's logical coordinates before each node is
	           // tested.
	           Point normalizedLogicalPoint = vgCanvas.normalizePoint(new Point(mouseEvent.x, mouseEvent.y));
	           if (nextNode.isInsideNode(normalizedLogicalPoint)) {
	              isNodeSelected  = true;
	              clickedNode     = nextNode;
		              
                  if (clickedNode.isInsideLink(normalizedLogicalPoint)) {
                     clickedLink = clickedNode.getClickedLink(normalizedLogicalPoint);
                     isLinkSelected = true;
                  }  
	              // The first node in list order that contains the point wins; a link hit inside
	              // it is recorded as well.
	              break;
	           }
	        }
    
			// Runs even when no node was hit, passing null to the state; SingleNodeSelectionState
			// keeps its selection on a null node.
			notifyControllerListeners(clickedNode, mouseEvent.stateMask, (SWTUtils.MOUSE_RIGHT_BUTTON == mouseEvent.button));
			
			// Any earlier popup is disposed before a new one is
			// built.
			if (SWTUtils.MOUSE_RIGHT_BUTTON == mouseEvent.button) {
	            if ((null != popupMenu) && (!popupMenu.isDisposed())) {
	            	popupMenu.setVisible(false);
	                popupMenu.dispose();
	                popupMenu = null;
	            }
	            if (null != menuFactory) {
	                // Built after the selection update, so the menu lists the actions of the new
	                // state.
	                popupMenu = menuFactory.buildVGMenu(vgCanvas, selectState.getActions());
	                popupMenu.setVisible(true);
	            }
			}
			else if (isDoubleClick && (isNodeSelected || isLinkSelected)) {
				// A double-click over a node or link opens files instead of running the link
				// action; link actions run only on a non-double left click.
				handleDoubleClickOnSelection(clickedNode);
			}
			else if (isLinkSelected && (null != menuFactory)) {

				// clickedLink is set whenever isLinkSelected is true; its link name chooses the
				// action and its argument is passed to it.
				String linkAction = clickedLink.getLink();
				Action action		= menuFactory.createAction(linkAction,clickedLink.getLinkArg());
				action.execute();
			}			   
		}
	}

	public void swapSelections() {
	   // These checks run only when assertions are enabled; the swap needs both nodes selected.
	   assert(null != selectState);
	   assert(null != selectState.getSelectedNodeA());
	   assert(null != selectState.getSelectedNodeB());
	   
	   // Always yields a MultiNodeSelectionState with A and B exchanged, whatever kind of state
	   // was current.
	   selectState	= new MultiNodeSelectionState(vgModel, selectState.getSelectedNodeB(), selectState.getSelectedNodeA()); 
	   notifyControllerListeners(selectState);
	}
	

	private void notifyControllerListeners(GraphGuideNode node, int stateMask, boolean rightClick) {
		// Shift is treated like Ctrl; e.g. Shift with the right button goes to onCtrlRightClick.
		boolean isCtrl  = (0 != (stateMask & SWT.CTRL));
		boolean isShift	= (0 != (stateMask & SWT.SHIFT));
	        
		if (isCtrl || isShift) {
			if (rightClick) {
				selectState = selectState.onCtrlRightClick(node);
			}
			else {
				selectState = selectState.onCtrlClick(node);
			}
		}
		else {
			if (rightClick) {
				selectState = selectState.onRightClick(node);
			}
			else {
				selectState = selectState.onClick(node);
			}
		}
	    notifyControllerListeners(selectState);
	}

	private void notifyControllerListeners(SelectionState selectState) {
		// Notify any version graph controller listeners of this nodes selection.
		List clonedControllerListeners;
		synchronized(controlListeners) { // clone a copy in case we reenter from a listener
			clonedControllerListeners = (List)((ArrayList)controlListeners).clone();
		}
		
		// Listeners are called outside the lock, each getting the state first and then its action
		// list.
		Iterator itrListeners = clonedControllerListeners.iterator();
		while (itrListeners.hasNext()) {
		    VersionGraphControllerListener vgcl = (VersionGraphControllerListener)itrListeners.next();
		    vgcl.selection(selectState);
			vgcl.setActions(selectState.getActions());
		}
	}

	private void handleDoubleClickOnSelection(GraphGuideNode clickedNode) {
		// Select the double-clicked node before opening its files.
		notifyControllerListeners(clickedNode, SWT.NONE, false);

		// File entities come first, then email entities; e.g. two files and one email give a
		// three-entry array with the email last. Nothing opens when both are null or empty.
		FileEntity[] fileEntities	= clickedNode.getFileEntities();
		FileEntity[] emailEntities	= clickedNode.getEmailEntities();
		
		if (   ((null !=fileEntities) && (fileEntities.length > 0))
			|| ((null !=emailEntities) && (emailEntities.length > 0)) ) {
			int numEntities = ((null != fileEntities) ? fileEntities.length : 0) ; 
			numEntities += ((null != emailEntities) ? emailEntities.length : 0);
			FileEntity[] allEntities = new FileEntity[numEntities];
			int count = 0;
			if (null != fileEntities) {
				for (int i = 0; i < fileEntities.length; i++) {
					FileEntity nextFileEntity = fileEntities[i];
					allEntities[count++] = nextFileEntity;
				}
			}
			if (null != emailEntities) {
				for (int i = 0; i < emailEntities.length; i++) {
					FileEntity nextFileEntity = emailEntities[i];
					allEntities[count++] = nextFileEntity;
				}				
			}
			executeOpenCommand(allEntities);
		}		
	}

	public void mouseUp(MouseEvent e) {
		// Nothing to do
	}
	
	/**
	 * Opens all given entities through one action, using the context's title-bar icon.
	 */
	private void executeOpenCommand(FileEntity[] fileEntities) {
		OpenFileAction open = 
			new OpenFileAction(vgCanvas, library, fileEntities, 
					(Icon)context.get("title.bar.icon"));
		open.execute();    	
	}
	
	private void executeSendMailCommand(IdentityEntity sendTo) {
		MailtoAction mailTo = new MailtoAction(sendTo.getDisplayName(),
				                               sendTo.getEmail(),
				                               null,
				                               null);
		mailTo.execute();
	}
}
