package com.jalteza.ui.widget.versiongraph;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.domain.document.event.DocumentEntityChangedEvent;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.event.IdentityEntityChangedEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.ImageNotFoundException;
import com.jalteza.ui.event.VersionGraphEvent;
import com.jalteza.ui.event.VersionGraphListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class VGModel implements EventConsumer {
	private static final Logger logger = Logger.getLogger(VGModel.class);
	/**
	 * Both retry settings are read once, when the class loads.
	 */
	private static final int VG_RETRIEVE_GRAPH_MAX_RETRY = VersionGraphLayoutEngine.getIntProperty("vg.graph.retrieve.max.retry");
	private static final int VG_RETRIEVE_GRAPH_SLEEP_BETWEEN_RETRY = VersionGraphLayoutEngine.getIntProperty("vg.graph.retrieve.sleep.between.retry");
	// Elbow Images
	private static Image imgLeftElbow			= null;
	private static Image imgRightElbow			= null;
	private static Image imgRightDownElbow		= null;
	private static Image imgLeftUpElbow			= null;
	private static Image imgLeftElbowSelected	= null;
	private static Image imgRightElbowSelected	= null;
	private static Image imgLeftUpElbowSelected	= null;
	private static Image imgRightDownElbowSelected = null;
	// Overlay Images
	private static Image imgOverlayABig = null;
	private static Image imgOverlayBBig = null;
	private static Image imgOverlaySmallA = null;
	private static Image imgOverlaySmallB = null;
	// Me-Identity
	private static IdentityEntity me				= null;
	
	private final Object monitor = new Object();
	private GraphGuideNode root = null;
	private List nodeList = null;
	private List allNodesList = null;
	private String infoBarMessage = null;
	private static MockNode mockRoot = null;
	private Rectangle graphRect = null;
	private ImageCache imgCache = null;
	private ApplicationContext appContext = null;
	private Identifier documentId = null;
	private DocumentEntityRepository docRepository;
	private VersionEntity selectedVersion = null;
	private File selectedFile = null;
	private List modelChangeListeners = new ArrayList();
	private static final Object syncObject = new Object();
	
	/**
	 * Constructor
	 * @param docRepository
	 */
	public VGModel(DocumentEntityRepository docRepository, DocumentEntity document, ImageCache imageCache, ApplicationContext appContext) {
		// The images are static and loaded once for all instances; imgLeftElbow alone serves as
		// the marker that loading has happened.
		if (null == imgLeftElbow) {
			imgLeftElbow = imageCache.getImage("vgLeftElbow.GIF");
			imgLeftUpElbow = imageCache.getImage("vgLeftUpElbow.gif");
			imgRightElbow = imageCache.getImage("vgRightElbow.GIF");
			imgLeftElbowSelected		= imageCache.getImage("vgLeftElbow_selected.GIF");
			imgLeftUpElbowSelected		= imageCache.getImage("vgLeftUpElbow_selected.gif");
			imgRightElbowSelected		= imageCache.getImage("vgRightElbow_selected.GIF");
			imgRightDownElbow			= imageCache.getImage("vgRightDownElbow.GIF");
			imgRightDownElbowSelected	= imageCache.getImage("vgRightDownElbow_selected.GIF");
			
			imgOverlayABig = imageCache.getImage("a__lrg_overlay.gif");
			imgOverlayBBig = imageCache.getImage("b__lrg_overlay.gif");
			imgOverlaySmallA = imageCache.getImage("a__small_overlay.gif");
			imgOverlaySmallB = imageCache.getImage("b__small_overlay.gif");			
		}
		// Initialize the Identity of "Me", the local user.
		if (null == me) {
			try {
				me = (IdentityEntity)appContext.getCommandLibrary().getFindLocalIdentityCommand().execute();
			} catch (ApplicationException ae) {
				logger.error("Couldn't retrieve the local identity: ", ae);
				me = null; // Hope for another better chance another time
			}			
		}
		// These fields are set before registering on the event bus, because the event handlers
		// read docRepository as soon as this is registered.
		this.docRepository = docRepository;
		this.imgCache = imageCache;
		this.appContext = appContext;
		appContext.getEventBus().register(this);
		setDocument(document);
	}
	
	/**
	 * @return Returns the selectedFile's path.
	 */
	public String getSelectedFilePath() {
		if (null != this.selectedFile) {
			return this.selectedFile.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * Get the selected file
	 * @return File - The selected file, or null if not
	 *                selected.
	 */
	public File getSelectedFile() {
		return this.selectedFile;
	}

	/**
	 * @return Returns the selectedVersion's id.
	 */
	public Identifier getSelectedVersionId() {
		if (null != this.selectedVersion) {
			return this.selectedVersion.getId();
		}
		return null;
	}
	
	/**
	 * @return Returns the selectedVersion.
	 */
	public VersionEntity getSelectedVersion() {
		return this.selectedVersion;
	}

	/**
	 * @param selectedVersion The selectedVersion to set.
	 */
	public void setSelectedVersion(VersionEntity selectedVersion) {
		this.selectedVersion = selectedVersion;
		this.notifyListeners(VersionGraphEvent.SELECTION_CHANGED);
	}

	public static IdentityEntity getMe() {
		return me;
	}
	
	/**
	 * Only INFOBAR_MESSAGE_UPDATED goes to infoBarMessageUpdated. Every other type, including SELECTION_CHANGED from
	 * setSelectedVersion, goes to versionGraphUpdated. Callbacks run on the copy and outside the
	 * lock, so a listener may add or remove listeners while being notified.
	 */
	private void notifyListeners(int eventType) {
		List listeners = null;
		synchronized (modelChangeListeners) {
			// Do a shallow copy and operate on it, to avoid
			// issues with concurrent modification during callback.
			listeners = (List)((ArrayList)modelChangeListeners).clone();
		}
		VersionGraphEvent event = new VersionGraphEvent(this, eventType);
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			VersionGraphListener listener = (VersionGraphListener)i.next();
			// info bar message update
			if (VersionGraphEvent.INFOBAR_MESSAGE_UPDATED == eventType) {
				listener.infoBarMessageUpdated(event);	
			} else {
				listener.versionGraphUpdated(event);	
			}
			
		}
	}
	public void addListener(VersionGraphListener listener) {
		synchronized (modelChangeListeners) {
			modelChangeListeners.add(listener);
		}
	}
	
	public void removeListener(VersionGraphListener listener) {
		synchronized (modelChangeListeners) {
			modelChangeListeners.remove(listener);
		}
	}
	
	public Identifier getDocumentId() {
		return documentId;
	}
	
	public static Image getImgLeftElbow() {
		return imgLeftElbow;
	}

	public static Image getImgRightElbow() {
		return imgRightElbow;
	}

	public static Image getImgRightDownElbow() {
		return imgRightDownElbow;
	}

	public static Image getImgLeftUpElbow() {
		return imgLeftUpElbow;
	}

	/**
	 * @return Returns the imgLeftElbowSelected.
	 */
	public static Image getImgLeftElbowSelected() {
		return imgLeftElbowSelected;
	}

	/**
	 * @return Returns the imgRightElbowSelected.
	 */
	public static Image getImgRightElbowSelected() {
		return imgRightElbowSelected;
	}

	/**
	 * @return Returns the imgLeftUpElbowSelected.
	 */
	public static Image getImgLeftUpElbowSelected() {
		return imgLeftUpElbowSelected;
	}
	public static Image getImgRightDownElbowSelected() {
		return imgRightDownElbowSelected;
	}
		
	/**
	 * Refresh this object.
	 */
	public void refresh() {
		if (null != documentId) {
			setDocument(this.docRepository.find(documentId), true);	
		}
	}	

	public void setInfoMessage(String message) {
		this.infoBarMessage = message;
		notifyListeners(VersionGraphEvent.INFOBAR_MESSAGE_UPDATED);
	}
	
	public String getInfoMessage() {
		return this.infoBarMessage;
	}
	
	/**
	 * Sets the file whose version graph we wish to
	 * display. This is the alternative method to setting
	 * the DocumentEntity using the <code>setDocument()</code>
	 * method.
	 * 
	 * @param file
	 */
	public void setFile(File file) {
		// Earlier selection and graph are cleared first. For a directory nothing is loaded and
		// listeners are not notified. A null file throws here.
		root = null;
		nodeList = null;
		selectedFile = null;
		selectedVersion = null;		
		if (!file.isDirectory()) {
			try {
				selectedFile = file;
				// syncObject is static, so lookups from every VGModel instance run one at a time.
				// Each retry sleeps while holding it, so one slow file can block other models for
				// up to VG_RETRIEVE_GRAPH_MAX_RETRY * VG_RETRIEVE_GRAPH_SLEEP_BETWEEN_RETRY ms;
				// for example 5 retries of 200 ms is one second. The loop also sleeps after the
				// last failed attempt.
				synchronized (syncObject) {
					boolean docSuccessfullySet = false;
					// We do a series of retries in case the version history
					// of a recently-created file is not yet available.
					for (int i = 0; i < VG_RETRIEVE_GRAPH_MAX_RETRY && !docSuccessfullySet; i++) {
						// An ApplicationException here leaves the loop at once, so the remaining
						// retries are not tried.
						DocumentEntity docEntity = (DocumentEntity)this.appContext.getCommandLibrary().getFindDocumentCommand(file).execute();
						docSuccessfullySet = setDocument(docEntity);
						if (!docSuccessfullySet) {
							// Sleep for x ms. between retry attempts
							try {
								Thread.sleep(VG_RETRIEVE_GRAPH_SLEEP_BETWEEN_RETRY);
							} catch (InterruptedException iex) {
								// Don't worry, just retry and hope for the best.
							}
						}
					}
				}				
			} catch (ApplicationException se) {
				logger.error("Exception finding DocumentEntity:", se);
			}			
		}
	}
	
	/**
	 * Sets the version whose version graph we wish to
	 * display.
	 * <p>
	 * In this case, the associated DocumentEntity containing
	 * this version will be displayed. Like the SetDocument() 
	 * method, the variables of this class will be set
	 * accordingly.
	 * @param version The version to view.
	 * @return True if successful, else false.
	 */
	public boolean setVersion(VersionEntity version) {
		// The version is stored before the document is set, and setDocument does not clear it, so
		// getSelectedNode can find it after layout.
		synchronized (monitor) {
			this.selectedFile = null;
			this.selectedVersion = version;
			return setDocument(version.getDocument(), VersionGraphEvent.FILE_CHANGED);
		}
	}
	
	/**
	 * Set Document.
	 * <p>
	 * This method is intended to set the given DocumentEntity
	 * as the one whose Version Graph should be displayed.
	 * <p>
	 * The value of the 'refresh' variable only selects the
	 * event type our listeners are alerted with.
	 * 
	 * @param document The DocumentEntity whose graph we wish to view/edit.
	 * @param refresh True to report a refresh, false to report an update.
	 * @return Returns true if the graph was set, otherwise false.
	 */
	public boolean setDocument(DocumentEntity document, boolean refresh) {
		synchronized (monitor) {
			int eventType = VersionGraphEvent.FILE_CHANGED;
			if (refresh) {
				eventType = VersionGraphEvent.GRAPH_REFRESHED;
			}
			return setDocument(document, eventType);
		}		
	}
	
	/**
	 * Set Document with default refresh 'off'.
	 * 
	 * @param document
	 * @return Whether or not we were able to process the request successfully.
	 */
	public boolean setDocument(DocumentEntity document) {
		synchronized (monitor) {
			return setDocument(document, VersionGraphEvent.FILE_CHANGED);		
		}
	}
	
	/**
	 * Set Document
	 * <p>
	 * This method is intended to set the given DocumentEntity
	 * as the one whose Version Graph should be displayed.
	 * 
	 * @param documentToSet The DocumentEntity whose graph we wish to view/edit.
	 * @param eventType The event type to alert our listeners with.
	 * @return Returns false if the document is null, the layout fails or an
	 *         exception occurs, otherwise returns true.
	 */
	public boolean setDocument(DocumentEntity documentToSet, int eventType) {
		// All graph state is cleared before anything else, so a null document, a failed layout or
		// an exception leaves an empty graph rather than the previous one. mockRoot is static, so
		// this also clears the mock data for every instance.
		try {
			synchronized (monitor) {
				root = null;
				nodeList = null;
				mockRoot = null;
				graphRect = null;
				documentId = null;
				// A null document still notifies listeners with the caller's event type, so views
				// redraw empty.
				if (null == documentToSet) {
					notifyListeners(eventType);
					return false;
				}
				// The master replaces the given document only when the master has versions;
				// otherwise the given document itself is laid out.
				if (documentToSet.getMaster().getVersions().size() > 0) {
					documentToSet = documentToSet.getMaster();
				}
				documentId = documentToSet.getId();
				
				long startTime = System.currentTimeMillis();
				VersionNode rootNode = documentToSet.getGraphLayoutVersionHistory();
				long elapsedTime = System.currentTimeMillis();
				
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer().append("Time to retrieve version history from db: ").append(elapsedTime - startTime).append(" ms").toString());
				}
				
				startTime = System.currentTimeMillis();
				VersionGraphLayoutEngine engine = new VersionGraphLayoutEngine();
				root = engine.layoutGraph(rootNode);
	
				elapsedTime = System.currentTimeMillis();
	
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer().append("Time to lay out version graph: ").append(elapsedTime - startTime).append(" ms").toString());
				}
				
				// A null layout returns false without notifying listeners and with nodeList still
				// null.
				if (null == root) { // Check for exception...
					return false;
				}
				// allNodesList keeps the filler nodes of TYPE_JUNCTION, TYPE_UNCONFIRMED_BEGIN and TYPE_UNCONFIRMED_END because getNodesForTrack
				// and findIndexOfNode walk positions in the full layout order. nodeList becomes a
				// separate filtered list, so removeNode never changes allNodesList.
				allNodesList = nodeList = engine.getNodeList();
				// Install actual nodes into nodeList (in contrast
				// to our internal 'dead-weight' filler nodes of TYPE_JUNCTION, TYPE_UNCONFIRMED_BEGIN and TYPE_UNCONFIRMED_END)...
				List onlyNodesList = new ArrayList();
				for (Iterator i = nodeList.iterator(); i.hasNext(); ) {
					GraphGuideNode node = (GraphGuideNode)i.next();
					if (GraphGuideNode.TYPE_JUNCTION != node.getType() && 
							GraphGuideNode.TYPE_UNCONFIRMED_BEGIN != node.getType() &&
							GraphGuideNode.TYPE_UNCONFIRMED_END != node.getType()) {
						onlyNodesList.add(node);
					}				
				}
				nodeList = onlyNodesList;				
			}
			// Listeners are notified after the monitor is released, so callbacks do not run while
			// holding it.
			notifyListeners(eventType);
			return true;
		} catch (Exception e) {
			logger.error("Exception setting Document object for Version History: ", e);
			documentId = null;
			root = null;
			notifyListeners(VersionGraphEvent.DOCUMENT_ERROR);
			return false;
		}
	}
	
	/** 
	 * Get Ghost Document Image.
	 * <p>
	 * Return the Image used to symbolize a document whose document has been deleted.
	 * @return The Image used to symbolize a document whose document has been deleted.
	 */
	public Image getGhostImage() {
		return imgCache.getImage("vgX_doc32.gif");
	}
	
	
	public Image getSelectedGhostImage() {
		return imgCache.getImage("vgX_doc_sel32.gif");		
	}
	
	
	/**	
	 * Get Document Image.
	 * @param gNode
	 * @return Returns an appropriate doc image representing the document.
	 *         If none is available, returns generic icon.
	 */	
	public Image getDocumentImage(GraphGuideNode gNode) {
		// Peripheral-vision nodes get no image at all, not the ghost image. File entities are
		// checked before emails, only the first entity of each kind decides, and a deleted one
		// gives the ghost image.
		if (null != gNode) {
			if (gNode.isPeripheralVisionNode()) {
				return null;
			}
			FileEntity[] entities = gNode.getFileEntities();
			if ((null != entities) && (0 != entities.length)) {
				if (entities[0].isStatusDeleted()) {
					return getGhostImage();
				}
				return getLargeFileSystemImage(imgCache, entities[0], null, false);
			}
			EmailEntity[] emails = gNode.getEmailEntities();
			if ((null != emails) && (0 != emails.length)) {
				if (emails[0].isStatusDeleted()) {
					return getGhostImage();
				}
				return getLargeFileSystemImage(imgCache, emails[0], null, false);
			}
		}
		
		return getGhostImage();
	}
	
	/**
	 * Get Email Adornment.
	 * <p>
	 * Return the Image used as a general symbol of an email message.
	 * @return The Image used as a symbol of an email message.
	 */
	public Image getEmailAdornment(){
		return imgCache.getImage("email.gif");	
	}
	
	/**
	 * Get Main Overlay A.
	 * @return Get the "main-vision" Overlay-A.
	 */
	public Image getOverlayA(boolean larger) {
		if (larger) {
			return imgOverlayABig;	
		}
		return imgOverlaySmallA;
	}
	
	/**
	 * Get Main Overlay B.
	 * @return Get the "main-vision" Overlay-B.
	 */
	public Image getOverlayB(boolean larger) {
		if (larger) {
			return imgOverlayBBig;
		}
		return imgOverlaySmallB;
	}
	
	/**
	 * @param gNode
	 * @return Returns an appropriate selected doc image representing
	 *         the document. If none is available, returns generic icon.
	 */
	public Image getSelectedDocumentImage(GraphGuideNode gNode) {
		// Same rules as getDocumentImage, using the selected variants.
		if (null != gNode) {
			if (gNode.isPeripheralVisionNode()) {
				return null;
			}	
			FileEntity[] entities = gNode.getFileEntities();
			if ((null != entities) && (0 != entities.length)) {
				if (entities[0].isStatusDeleted()) {
					return getSelectedGhostImage();
				}				
				return getLargeFileSystemImage(imgCache, entities[0], null, true);
			}
			EmailEntity[] emails = gNode.getEmailEntities();
			if ((null != emails) && (0 != emails.length)) {
				if (emails[0].isStatusDeleted()) {
					return getSelectedGhostImage();
				}				
				return getLargeFileSystemImage(imgCache, emails[0], null, true);
			}			
		}
		
		return getSelectedGhostImage();
	}	

	/**
	 * Get Graph Rect.
	 * <p>
	 * Get a Rectangle describing the graph's dimensions,
	 * including some spare room on the right-hand side and
	 * on the bottom.
	 * @return The Graph's basic dimension Rectangle.
	 */
	public Rectangle getGraphRect() {
		// The rectangle is cached and rebuilt only when null or empty, so a graph whose nodes all
		// sit at the origin area is recomputed on every call. Callers get a copy and cannot change
		// the cached one.
		if (null == graphRect || graphRect.isEmpty()) {
			graphRect = new Rectangle(0, 0, 0, 0);
			if (null != root) {
				calculateClientArea(graphRect);
			}		
		}
		// Return a copy since someone else might be holding on
		// to the Rect for some reason:
		return new Rectangle(graphRect.x, graphRect.y, graphRect.width, graphRect.height);
	}	
	
	/**
	 * Calculate Client Area
	 * <p>
	 * Figure out the area needed to display all of
	 * the nodes together...(in their proper locations).
	 * <p>
	 * Side-effect, sets <code>clientRect</code> to the calculated
	 * area for the node graph. 
	 * @param clientRect
	 */
	private void calculateClientArea(Rectangle clientRect) {
		// Only nodeList is measured, so filler nodes do not widen the area. Adding 80 leaves one
		// empty node slot. For example, a rightmost edge at 400 and a lowest bottom at 150 give
		// 480 by 230.
		for (Iterator i = this.nodeList.iterator(); i.hasNext(); ) {
			GraphGuideNode gNode = (GraphGuideNode)i.next();
			// Add an addition spacing on the width and height,
			// so that there will always be 1 empty 'node' slot in both
			// directions, for adding layers...
			if (gNode.getRightSide() + 80 > clientRect.width) {
				clientRect.width = gNode.getRightSide() + 80;
			}
			if (gNode.getBottom() + 80 > clientRect.height) {
				clientRect.height = gNode.getBottom() + 80;
			}
		}
	}
	
	/**
	 * @return Returns the nodeList.
	 */
	public List getNodeList() {
		synchronized (monitor) {
			return nodeList;	
		}
	}
	/**
	 * Get Root Node.
	 * <p>
	 * Retrieve the Root Node, the first node in the graph.
	 * @return Returns the root.
	 */
	public GraphGuideNode getRoot() {
		synchronized (monitor) {
			return root;
		}
	}
	
	/**
	 * Get the first normal node, starting at the root
	 * and following the child nodes.
	 * @return The first normal node, 
	 *         else null if none.
	 */
	public GraphGuideNode getFirstNormalNode() {
		synchronized (monitor) {
			GraphGuideNode curNode = root;
			if (null != root) {
				// Non-normal nodes along the child chain are skipped; the result is null if the
				// chain has no normal node.
				while (null != curNode && !curNode.isNormalNode()) {
					curNode = curNode.getChild();
				}
			}
			return curNode;
		}
	}
	
	/**
	 * Remove Node
	 * <p>
	 * Because we want to destroy nodes that have been
	 * deleted, we sometimes need to bypass the 'public'
	 * methods of this object to access the nodeList directly.
	 * @param id The id of the node that we wish to remove
	 *           from the graph.
	 * @return GraphGuideNode - The actual node that was removed, or
	 *                          null if not found.
	 */
	public GraphGuideNode removeNode(Identifier id) {
		synchronized (monitor) {
			if (null != nodeList) {
				int index = 0;
				// Removing by index and returning at once avoids continuing an iterator over a
				// list that was just changed.
				for (Iterator i = nodeList.iterator(); i.hasNext(); ) {
					GraphGuideNode node = (GraphGuideNode)i.next();
					// Nodes of TYPE_JUNCTION never match, even when they carry the requested id.
					if (node.getId().equals(id) && GraphGuideNode.TYPE_JUNCTION != node.getType()) {
						nodeList.remove(index);
						return node;
					}
					index++;
				}			
			}
			return null;
		}
	}
	
	/**
	 * Get Node
	 * <p>
	 * Retrieve the node specified by <code>id</code>.
	 * @param id The Identifier of the node to retrieve.
	 * @return The specified GraphGuideNode, or null if
	 *         the node could not be found.
	 */
	public GraphGuideNode getNode(Identifier id) {
		synchronized (monitor) {
			if (null != nodeList) {
				for (Iterator i = nodeList.iterator(); i.hasNext(); ) {
					GraphGuideNode gNode = (GraphGuideNode)i.next();
					if (gNode.getId().equals(id) && GraphGuideNode.TYPE_JUNCTION != gNode.getType()) {
						return gNode;
					}
				}			
			}
		}
		return null;
	}
	
	/**
	 * Get Node.
	 * <p>
	 * Search through all displayed nodes and return the
	 * one containing a <code>FileEntity</code> whose path
	 * matches this given <code>File</code>.
	 * @param file The File whose associated Node should be returned.
	 * @return GraphGuideNode - The node or null if not found.
	 */
	public GraphGuideNode getNode(File file) {
		synchronized (monitor) {
			if (null != nodeList) {
				// The path comparison ignores case, and only the filtered nodeList is searched.
				String filename = file.getAbsolutePath();
				for (Iterator i = nodeList.iterator(); i.hasNext(); ) {
					GraphGuideNode gNode = (GraphGuideNode)i.next();
					FileEntity[] files = gNode.getFileEntities();
					for (int j = 0; j < files.length; j++) {
						FileEntity fe = files[j];
						if (filename.equalsIgnoreCase(fe.getPath())) {
							return gNode;
						}
					}
				}			
			}
			return null;
		}
	}
	
	/**
	 * Get the Selected Node.
	 * <p>
	 * Get the Node that is currently displayed as
	 * selected. Note that this can incur a <i>possible</i>
	 * performance penalty, if the node cannot be found
	 * quickly in the currently loaded nodeList. 
	 * @return GraphGuideNode - The selected node, or null if
	 *                          none is currently selected.
	 */
	public GraphGuideNode getSelectedNode() {
		// A selected version takes precedence over a selected file.
		synchronized (monitor) {
			if (null != this.selectedVersion) {
				return this.getNode(selectedVersion.getId());
			} else if (null != this.selectedFile) {
				return this.getNode(selectedFile);
			} else {
				return null;
			}			
		}
	}

	/**
	 * Get Nodes for a Track
	 * <p>
	 * Get a List of GraphGuideNodes for the specified Track Node.
	 * <p>
	 * Notes: Because of the *wacky* data structure this is dealing
	 *        with, this functionality had to be somewhat tricky.
	 *        This method returns only nodes on the same vertical
	 *        level as the given track root.
	 * <p> 
	 * @param root The root node to start from.
	 * @return List - The List of nodes. Never null.
	 */
	public List getNodesForTrack(GraphGuideNode root) {
		// Each chain node is looked up from the previous match onward, and every node in between
		// on the root's vertical level is considered. For example, with root at index 0 and its
		// child found at 5, indices 1 to 5 are examined. A node that is not found (-1) is skipped,
		// and lastAddedIndex stays where it was.
		List track = new ArrayList();
		// The root is added even if it is not in allNodesList; findIndexOfNode then returns -1 and
		// the first range starts at index 0.
		int lastAddedIndex = findIndexOfNode(root, 0); // Should be 0
		track.add(root);
		GraphGuideNode curNode = root.getChild();
		while (null != curNode) {
			int nextAddIndex = findIndexOfNode(curNode, lastAddedIndex);
			if (nextAddIndex > 0) {
				for (int i = lastAddedIndex + 1; i <= nextAddIndex; i++) {
					GraphGuideNode addNode = (GraphGuideNode)this.allNodesList.get(i);
					if ((addNode.getVerticalLevel() == root.getVerticalLevel()) 
							&& !track.contains(addNode) )
					{
						track.add(addNode);
					}
				}
				lastAddedIndex = nextAddIndex;
			}
			curNode = curNode.getChild();
		}
		return track;
	}

	/**
	 * Test-populate the model with mock data.
	 */
	public void testPopulate() {
		// This fills the static mockRoot shared by all instances; the next setDocument on any
		// instance clears it.
		main(null);
	}
	/**
	 * Find an index.
	 * @param srchNode The node to search for.
	 * @param startIndex The index to start at.
	 * @return The found index, else -1.
	 */
	private int findIndexOfNode(GraphGuideNode srchNode, int startIndex) {
		// A match needs type, subtype and id together, since the same id can appear on nodes of
		// different types. This method reads allNodesList, so it fails if no document has been
		// laid out yet.
		int count = allNodesList.size();
		for (int i = startIndex; i < count; i++) {
			GraphGuideNode node = (GraphGuideNode)allNodesList.get(i);
			if ((node.getType() == srchNode.getType()) &&
				(node.getSubtype() == srchNode.getSubtype()) &&
				(node.getId().equals(srchNode.getId()))
				)
			{
				return i;
			}
		}
		return -1;
	}
	public static void main(String[] args) {
		createMockNodes();
		new VersionGraphLayoutEngine();		
	}
	
	/**
	 * Retrieves an Image from the given file.
	 * @param file
	 * @return Image
	 */
	private static Image getImageFromFile(File file) {
		assert(null != file);
		Image image = null;
		ImageLoader imageLoader = new ImageLoader();
		ImageData[] imagesData = imageLoader.load(file.getAbsolutePath());
		
		if (null != imagesData && imagesData.length > 0) {
			int imageType = imagesData[0].type; 			
			// In an icon file, a 32x32 image of depth 8 is preferred. Without one, the last 32x32
			// entry is used, and with no 32x32 entry at all, the first image is used. For example,
			// for 16x16x8, 32x32x4 and 32x32x24 the result is index 2.
			if (imageType == SWT.IMAGE_ICO) {
				// An icon file may hold several images.
				// Determine the best format given width, height and depth:
				int PREFERREDWIDTHHEIGHT = 32;
				int PREFERREDDEPTH = 8;
				int imageIndex = -1;
				for (int i = 0; i < imagesData.length; i++) {
					ImageData imageData = imagesData[i];
					// Skip unmatching image sets...
					if (imageData.width == PREFERREDWIDTHHEIGHT &&
						imageData.height == PREFERREDWIDTHHEIGHT   )
					{
						imageIndex = i;
						// Found an exact match. We're done...							
						if (imageData.depth == PREFERREDDEPTH) { 
							break;
						}
					}									
				}
				// No icon of desired height and width exists?
				// Settle for image #1...
				imageIndex = (imageIndex == -1) ? 0 : imageIndex; 
				// Each call creates a new Image on the default Display; whoever keeps it is
				// responsible for disposing it.
				image = new Image(Display.getDefault(), imagesData[imageIndex]);						
				
			} else {
				image = new Image(Display.getDefault(), imagesData[0]);				
			}
		}
		return image;		
	}
	
	/**
	 * Create Mock Nodes
	 */
	private static void createMockNodes() {
		// Main-track nodes are created 300 ms apart so their creation times differ. Branch nodes
		// take times offset by 20 or 40 ms from main-track nodes so they fall between them.
		mockRoot = new MockNode("mockRoot", new Date().getTime());
		mockRoot.addFile(new File("C:\\Documents and Settings\\user.sample.CORP\\My Documents\\tempVG\\root.doc"));
		MockNode curNode = mockRoot;		
		MockNode lastChildNode = null;			
		
		// create a 'main' track
		for (int i = 1; i <= 4; i++) {
			pause(300);
			MockNode newNode = new MockNode("mainTrack#" + i, new Date().getTime());
			newNode.addFile(new File("C:\\Documents and Settings\\user.sample.CORP\\My Documents\\tempVG\\main_" + i + ".doc"));
			if (4 == i) {
				newNode.setRatified(false);	
			}
			curNode.setChild(newNode);				
			curNode = newNode;			
		}
		
		MockNode childNode1 = null;
		MockNode childNode2 = null;
		MockNode childNode11 = null;
		MockNode childNode12 = null;
		MockNode childNode13 = null;
		
		curNode = mockRoot;
		// At step 0 the branches hang off the root. At steps 2 and 3 existing main-track nodes are
		// added as alternate versions of branch nodes, which joins the branches back to the main
		// track.
		for (int i = 0; null != curNode;) {
			if (i == 2) {
				childNode2.addAltVersion(curNode);
			}
			if (i == 3) {
				childNode13.addAltVersion(curNode);
			}			
			if (i == 0) {			
				childNode1 = new MockNode("childNode01", curNode.getCreationTime() + 20);
				childNode1.addFile(new File("C:\\Documents and Settings\\user.sample\\My Documents\\tempVG\\childNode01.doc"));
				childNode2 = new MockNode("childNode02", curNode.getChild().getCreationTime() - 20);
				childNode2.addFile(new File("C:\\Documents and Settings\\user.sample.CORP\\My Documents\\tempVG\\childNode02.doc"));
				curNode.addAltVersion(childNode1);
				childNode1.setChild(childNode2);
				
				childNode11 = new MockNode("childNode11", curNode.getCreationTime() + 40);
				childNode11.addFile(new File("C:\\Documents and Settings\\user.sample.CORP\\My Documents\\tempVG\\childNode11.doc"));
				curNode.addAltVersion(childNode11);
				childNode12 = new MockNode("childNode12", curNode.getChild().getCreationTime() + 20);
				childNode12.addFile(new File("C:\\Documents and Settings\\user.sample.CORP\\My Documents\\tempVG\\childNode12.doc"));
				childNode11.setChild(childNode12);
				
				childNode13 = new MockNode("childNode13", curNode.getChild().getChild().getCreationTime() + 20);
				childNode13.addFile(new File("C:\\Documents and Settings\\user.sample.CORP\\My Documents\\tempVG\\childNode13.doc"));
				childNode12.setChild(childNode13);
				
			}			
			curNode = curNode.getChild();
			i++;
		}	
	}
	
	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			// Nothing to do...
		}
	}

	/**
	 * Re-lays out the graph when the displayed document, or one
	 * sharing its master, has been modified.
	 * @param event The document change event.
	 */
	public void handleDocumentModifiedEvent(DocumentEntityChangedEvent event) {
		// The graph is reloaded when the current document and the changed one match directly or
		// through either master. Nothing is reloaded while no document is shown.
		DocumentEntity curDocument = null;
		DocumentEntity newDocument = event.getDocument();
		if (null != this.documentId) {
			curDocument = this.docRepository.find(this.documentId);
		}
		if (logger.isDebugEnabled()) {
			List entities = event.getDocument().getFiles();
			if (!entities.isEmpty()) {					
				logger.debug(new StringBuffer().append("Document Modified, updated file: ").append(((FileEntity)entities.get(0)).getPath()).toString() );
			} else {
				logger.debug("Document Modified, no associated files");						
			}
			logger.debug(
				new StringBuffer().append("@@@@@ Received document modified event, current doc: ")	
					.append(null != curDocument ? curDocument.getId().toString(): "unknown")
					.append(", new doc: ")
					.append(event.getDocument().getId().toString())
					.append(", new doc's master: ")
					.append(event.getDocument().getMaster().getId().toString()).toString()
			);
			// This logs a stack trace at debug level to show which caller raised the event; no
			// exception is thrown.
			logger.debug("Stack Trace", new Exception("DEBUG EXCEPTION"));
		}
		
		if (null != curDocument) {
			if (
				curDocument.equals(newDocument) || 
				curDocument.getMaster().equals(newDocument) || 
				curDocument.equals(newDocument.getMaster()) || 
				curDocument.getMaster().equals(newDocument.getMaster()))
			{
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer().append("Received document modified event that we're handling. Document: ").append(curDocument).toString());					
				}
				// GRAPH_UPDATED marks an update caused by a change event.
				setDocument(newDocument, VersionGraphEvent.GRAPH_UPDATED);	
			}
		}
	}

	public void handleIdentityModifiedEvent(IdentityEntityChangedEvent event) {
		if (logger.isDebugEnabled()) {
			String changedIdentity = event.getIdentity().getDisplayName();
			logger.debug(new StringBuffer().append("Identity Modified, identity: ").append(changedIdentity).toString() );
		}	
		// Any identity change reloads the shown document, whichever identity changed.
		if (null != this.documentId) {
			setDocument(this.docRepository.find(this.documentId), VersionGraphEvent.GRAPH_UPDATED);
		}
	}
	
	/**
	 * Convenience method to retrieve either an Email System Image or
	 * a regular file system Image, in the large size.
	 * @param imgCache The ImageCache implementation to use.
	 * @param fe The FileEntity to use. This FileEntity will be used to decide
	 *           which concrete Image instance should be returned.
	 * @param overlayState The OverlayState to use. Can be normal, modified, conflict,
	 *                     or mainVision. As well, can also be null.
	 * @param isSelected true for the selected variant of the icon.
	 * @return The Image instance meeting the criteria, with any designated 
	 *         associated Overlays populated.
	 * @throws ImageNotFoundException if the Image could not be found
	 */
	public static Image getLargeFileSystemImage(ImageCache imgCache, FileEntity fe, String overlayState, boolean isSelected) throws ImageNotFoundException {
		// Email entities are looked up by name and archived entities by URI. When the lookup finds
		// nothing, the generic unknown-application icon is used. Size code 0 selects the large
		// icon.
		if (fe.isEmail() || fe.isCategoryArchived()) {
			Image imgFromUri = null;
			if (!fe.isEmail()) {
				imgFromUri = imgCache.lookupImageForUri(fe.getUri(), overlayState, 0, isSelected);	
			} else {
				imgFromUri = imgCache.lookupImageForUri(fe.getName(), overlayState, 0, isSelected);					
			}											
			if (null == imgFromUri) {
				logger.info(
						new StringBuffer().append("Retrieving large icon for unknown application, FileEntity info: uri=")
							.append(fe.getUri())
							.append(", name=")
							.append(fe.getName())
							.append(", isEmail=")
							.append(fe.isEmail())
							.toString()
						);
				// Didn't find an associated icon for this uri? Use default icon...						
				imgFromUri = imgCache.getUnknownApplicationFileSystemImage(0, isSelected);
			}		
			return imgFromUri;
		}
		// Any other entity must be an OsFileEntity, or the cast throws ClassCastException.
		return imgCache.getFileSystemImage(((OsFileEntity)fe).getFile(), overlayState, 0, isSelected);						
	}
	
	/**
	 * Convenience method to retrieve either an Email System Image or
	 * a regular file system Image, in the small size.
	 * @param imgCache The ImageCache implementation to use.
	 * @param fe The FileEntity to use. This FileEntity will be used to decide
	 *           which concrete Image instance should be returned.
	 * @param overlayState The OverlayState to use. Can be normal, modified, conflict,
	 *                     or mainVision. As well, can also be null.
	 * @param isSelected true for the selected variant of the icon.
	 * @return The Image instance meeting the criteria, with any designated 
	 *         associated Overlays populated.
	 * @throws ImageNotFoundException if the Image could not be found
	 */
	public static Image getSmallFileSystemImage(ImageCache imgCache, FileEntity fe, String overlayState, boolean isSelected) throws ImageNotFoundException {
		// Same rules as getLargeFileSystemImage, with size code 1 for the small icon.
		if (fe.isEmail() || fe.isCategoryArchived()) {
			Image imgFromUri = null;
			if (!fe.isEmail()) {				
				imgFromUri = imgCache.lookupImageForUri(fe.getUri(), overlayState, 1, isSelected);
			} else {
				imgFromUri = imgCache.lookupImageForUri(fe.getName(), overlayState, 1, isSelected);
			}							
			if (null == imgFromUri) {
				logger.info(
						new StringBuffer().append("Retrieving small icon for unknown application, FileEntity info: uri=")
							.append(fe.getUri())
							.append(", name=")
							.append(fe.getName())
							.append(", isEmail=")
							.append(fe.isEmail())
							.toString()
						);				
				// Didn't find an associated icon for this uri? Use default icon...						
				imgFromUri = imgCache.getUnknownApplicationFileSystemImage(1, isSelected);
			}		
			return imgFromUri;
		}
		return imgCache.getFileSystemImage(((OsFileEntity)fe).getFile(), overlayState, 1, isSelected);					
	}

}
