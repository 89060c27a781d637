package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.tree.TreeModel;
import com.jalteza.infrastructure.ui.widget.tree.TreeModelChangedEvent;
import com.jalteza.infrastructure.ui.widget.tree.TreeModelListener;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class NTree extends Tree implements TreeModelListener {
	private static final Logger logger = Logger.getLogger(NTree.class);
	
	public static final String PLACEHOLDER_CHILD = "placeholder";

	protected TreeModel model;
	protected boolean initializingTree = false;
	protected HashMap pathToTreeItemMap = new HashMap();
    private final Object hoverSync = new Object();
    private TreeItem hoverItem;
    
	public NTree(Composite parent, int style) {
		super(parent, style);
		listenForTooltipChanges();
	}
	
	public NTree(Composite parent, int style, TreeModel treeModel) {
		super(parent, style);
		initialize(treeModel);
		listenForTooltipChanges();
	}
	
	public void initialize(TreeModel treeModel) {
		final int windowHandle = (int) getShell().handle;

		this.model = treeModel;
		
		this.initializingTree = true;
		this.model.addTreeModelListener(this);
        doInitialPopulation();
        this.initializingTree = false;
        
		addSelectionListener(new SelectionListener() {
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {}
            public void widgetDefaultSelected(SelectionEvent e) {
				doubleClicked((TreeItem) e.item);
			}
		});

		addTreeListener(new TreeListener() {
			public void treeCollapsed(TreeEvent e) {
				collapseItem((TreeItem) e.item);
			}
			public void treeExpanded(TreeEvent e) {
				expandItem((TreeItem) e.item);
			}
		});

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				handleDispose();
			}
		});
		
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch (e.character) {
				case '\u0003' : //CNTRL-C
					doCutOrCopy(false);
					break;
				case '\u0018' : //CNTRL-X
					doCutOrCopy(true);
					break;
				case '\u0016' : //CNTRL-V
					doPaste();
					break;
				}
			}
			
			private void doCutOrCopy(boolean move) {
                Transfer[] types = new Transfer[] { FileTransfer.getInstance(), TextTransfer.getInstance() };
				String[] fileList = new String[] {};
				String textValue = "";
				List treePaths = null;
				Clipboard cb = null;
				try {
					treePaths = getSelectedPaths();
					cb = new Clipboard(getDisplay());
					fileList = model.cnpCopyTreePathsFileTransfer(treePaths);
					textValue = model.cnpCopyTreePathsTextTransfer(treePaths);
					cb.setContents(new Object[] { fileList, textValue }, types);
				} catch (RuntimeException e) {
					throw new RuntimeException(e);
				} finally {
					if (cb != null)  
						cb.dispose();
				}
			}
			private void doPaste() {
				String[] fileList = null;
				String textValue = null;
				List treePaths = null;
				TreePath selectedTreePath = null;
				Clipboard cb = null;
				boolean shouldMove = false;
				
				try {
					boolean pasteSuccessful = false;
					treePaths = getSelectedPaths();
					if (treePaths.size() != 1)
						return;
					selectedTreePath = (TreePath) treePaths.get(0);
	                cb = new Clipboard(getDisplay());
	                fileList = (String[]) cb.getContents(FileTransfer.getInstance());
	                if (fileList != null && !pasteSuccessful) {
	                	pasteSuccessful = model.cnpDoPasteFileTransfer(selectedTreePath, fileList, shouldMove, windowHandle);
	                }
	                textValue = (String) cb.getContents(TextTransfer.getInstance());
	                if (textValue != null && !pasteSuccessful) {
	                	pasteSuccessful = model.cnpDoPasteTextTransfer(selectedTreePath, textValue, shouldMove, windowHandle);
	                }
	                if (pasteSuccessful && shouldMove) {
	                	cb.setContents(new Object[] {}, new Transfer[0]);
	                }
				} catch (RuntimeException e) {
					throw new RuntimeException(e);
				} finally {
					if (cb != null)  
						cb.dispose();
				}				
			}
		});
	}
 
	private void listenForTooltipChanges() {
	    addMouseTrackListener(new MouseTrackAdapter() {
	        boolean toolTipInitialized;
	        /* (non-Javadoc)
	         * @see org.eclipse.swt.events.MouseTrackAdapter#mouseEnter(org.eclipse.swt.events.MouseEvent)
	         */
	        @Override
	        public void mouseEnter(MouseEvent e) {
	            if (!toolTipInitialized) {
	                setToolTipText("TOOL TIP");
	                setToolTipText("");
	                toolTipInitialized = true;
	            }
	        }
	        /* (non-Javadoc)
	         * @see org.eclipse.swt.events.MouseTrackAdapter#mouseHover(org.eclipse.swt.events.MouseEvent)
	         */
	        @Override
	        public void mouseHover(MouseEvent e) {
	            TreeItem item = getItem(new Point(e.x, e.y));
	            if (item == null)
	                return; // hovered somewhere in background
	            CellRenderer renderer = model.getCellRenderer(item.getData().getClass());
	            if (renderer != null) {
	                synchronized (hoverSync) {
	                    hoverItem = item;
	                    setToolTipText(renderer.getToolTip(((TreePath) item.getData()).getData()));
	                }
	            }
	        }
	    });
	    addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) {
                synchronized (hoverSync) {
                    TreeItem item = getItem(new Point(e.x, e.y));
                    if (hoverItem != null && !hoverItem.equals(item)) {
                        setToolTipText("");
                    }
                }
            }});
	}

	public void setLinesVisible(boolean visible) {
		int TVS_LINESATROOT = 0x0004;
		int TVS_HASLINES = 0x0002;
		int GWL_STYLE = -16;
		int styles = OS.GetWindowLong(handle, GWL_STYLE);
		int newStyles = styles;
		if (visible) newStyles |= TVS_HASLINES|TVS_LINESATROOT;
		else newStyles &= ~(TVS_HASLINES|TVS_LINESATROOT);
		OS.SetWindowLong (handle, GWL_STYLE, newStyles);
	}
	
	public boolean setPlusMinusVisible(boolean visible) {
		int TVS_HASBUTTONS = 0x0001;
		int GWL_STYLE = -16;
		int styles = OS.GetWindowLong(handle, GWL_STYLE);
		int newStyles = styles;
		if (visible) newStyles |= TVS_HASBUTTONS;
		else newStyles &= ~TVS_HASBUTTONS;
		OS.SetWindowLong(handle, GWL_STYLE, newStyles);
		int stylesRead = OS.GetWindowLong(handle, GWL_STYLE);
		return (newStyles == stylesRead);
	}
	
	public TreeModel getModel() {
		return this.model;
	}

	/**
	 * An empty override lets SWT accept this subclass of Tree.
	 */
	protected void checkSubclass() {
	}
	
	protected void collapseItem(TreeItem item) {
		if (item.getExpanded()) {
			item.setExpanded(false);
		}
	}

	protected void expandItem(TreeItem item) {
		if (!item.getExpanded()) {
			item.setExpanded(true);
		}
	}
	
	private void handleDispose() {
		model.removeTreeModelListener(this);
	}

	public void modelChanged(final TreeModelChangedEvent event) {
		if (this.isDisposed())
			return;
		
		int change = event.getChange();
		switch (change) {
			case TreeModelChangedEvent.ADDED: // node added
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						while (initializingTree) {
							try {Thread.sleep(300);} catch (InterruptedException e) {}
						}
						try {
							addTreeItem(event.getPath());
						} catch (Exception e2) {
							logger.error("Exception adding tree item.", e2);
						}					
					}
				});
				break;
			case TreeModelChangedEvent.REMOVED: // node removed
				getDisplay().syncExec(new Runnable() {
					public void run() {
						while (initializingTree) {
							try {Thread.sleep(300);} catch (InterruptedException e) {}
						}
						removeTreeItem(event.getPath());
					}
				});
				break;
			case TreeModelChangedEvent.UPDATED: // node updated
				getDisplay().syncExec(new Runnable() {
					public void run() {
						while (initializingTree) {
							try {Thread.sleep(300);} catch (InterruptedException e) {}
						}
						updateTreeItem(event.getPath());
					}
				});
				break;
			default:
				logger.debug("Unknown event received: " + change);
				break;
		}
	}
	
	protected void removeTreeItem(TreePath removedPath) {
		TreeItem item = findTreeItem(removedPath);
		if (null == item) {
			logger.warn("Node removed from model is not in tree: " + 
									removedPath);
			return;
		}
		
		pathToTreeItemMap.remove(removedPath);
		item.dispose();
	}

	protected void updateTreeItem(TreePath updatedPath) {
		TreeItem item = findTreeItem(updatedPath);
		if (item == null) {
			logger.warn("Node updated from model is not in tree: " + updatedPath);
			return;
		}
		setTreeItemData(updatedPath);
	}

	protected void setTreeItemData(TreePath updatedPath) {
		TreeItem item = findTreeItem(updatedPath);		
		if (null != item) {
			setTreeItemData(item, updatedPath);
		}
	}


	protected void setTreeItemData(TreeItem item, TreePath path) {
		CellRenderer renderer = model.getCellRenderer(path.getClass());
		if (null != renderer) {
			Image image = getImageForDisplayElement(renderer, path);
			String label = renderer.toString(path);
			item.setText(label);
			item.setImage(image);
		} else {
			Object node = path.getLastPathElement();
			item.setText(node.toString());
		}
		item.setData(path);
	}
	
	protected Image getImageForDisplayElement(CellRenderer renderer, Object displayElement) {
		Image image = renderer.toImage(displayElement);
		if (image != null) {
			if (pathToTreeItemMap.size() > 0) {
				return image;
			}
			Point imageSize = renderer.getImageSize(displayElement);
			if (imageSize != null) {
				Rectangle imgBounds = image.getBounds();
				if (imgBounds.width == imageSize.x && imgBounds.height == imageSize.y) {
					//no resizing necessary
				} else {
					System.err.println("Resizing image to "+imageSize.x+" x "+imageSize.y);
					image = SWTUtils.resizeImage(image, imageSize.x, imageSize.y);
				}
			}
			return image;
		}
		return image;
	}
		
	protected TreeItem addTreeItem(TreePath addedPath) {
		// check to see if it already exists
		TreeItem item = findTreeItem(addedPath);
		if (null != item) {
			return item;
		}
		
		TreePath parentPath = addedPath.getParentPath();
		NComparator comparator = model.getComparator();

		// The root is special, ensure ordered insertion for roots.
		if (parentPath.isRoot()) {
			if (null != comparator) {
				int index = findInsertionPoint(addedPath, 
											   this.getItems(), 
											   comparator);
				item = new TreeItem(this, SWT.NONE, index);
			} else {
				item = new TreeItem(this, SWT.NONE);
			}
		} else {
			TreeItem parentItem = findTreeItem(parentPath);
			if (null == parentItem) {
				throw new IllegalArgumentException("Attempting to add a node whose parent isn't already in tree: " + 
												   addedPath);
			}
			
			if (null != comparator) {
				int index = findInsertionPoint(addedPath, 
											   parentItem.getItems(), 
											   comparator);
				item = new TreeItem(parentItem, SWT.NONE, index);
			} else {
				item = new TreeItem(parentItem, SWT.NONE);
			}
		}
		
		setTreeItemData(item, addedPath);
		pathToTreeItemMap.put(addedPath, item);
		return item;	
	}
	
	/**
	 * Finds the position to insertion of node based on comparator order.
	 * 
	 * @param path to be inserted
	 * @param items the sibling tree items
	 * @param comparator the comparator
	 * @return the index of the first item not ordered before the path, or
	 *         the number of items if there is none
	 */
	protected int findInsertionPoint(TreePath path, 
			   TreeItem[] items, 
			   NComparator comparator) {
		for (int i = 0; i < items.length; i++) {
			TreeItem item = items[i];
			if (comparator.compare(path, item.getData()) <= 0) {
				return i;
			}
		}
		return items.length;
	}
	
	/**
	 * Looks up the tree item for the path; null if there is none or it has
	 * been disposed.
	 */
	protected TreeItem findTreeItem(TreePath path) {
		TreeItem item = (TreeItem)this.pathToTreeItemMap.get(path);
		if (null == item || item.isDisposed()) {
			return null;
		}
		return item;		
	}
	
	protected void doInitialPopulation() {
		// initial population (root items here)
		List children = model.getChildren(new TreePath());
		
		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			TreePath path = (TreePath) iterator.next();
			try {
				addTreeItem(path);
				walkTreeData(path);
			} catch (Exception e2) {
				logger.error("Exception adding tree item.", e2);
			}
		}
	}
	
	private void walkTreeData(TreePath parentPath) {
		List children = model.getChildren(parentPath);
		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			try {
				TreePath path = (TreePath) iterator.next();
				addTreeItem(path);
				walkTreeData( path);
			} catch (Exception e2) {
				logger.error("Exception adding tree item.", e2);
			}
		}						
	}

	public List getSelectedPaths() {
		List list = new ArrayList();
		TreeItem[] treeItems = this.getSelection();
		for (int i = 0; i < treeItems.length; i++) {			
			list.add(treeItems[i].getData());
		}
		return list;
	}
	public void setSelection(List paths) {
		Verify.state(false,"not currently implemented");
	}
	public void setSelection(TreePath path) {
		Verify.argument(path!=null,"path to select cannot be null.");

		TreeItem item = findTreeItem(path);
		if (item != null) {
			this.setSelection(new TreeItem[] {item});
	        Event event = new Event();
	        event.item = item;
	        notifyListeners(SWT.Selection, event);
		}
	}
	
	public void expandRoots() {
		// expand all roots
		TreeItem[] treeItems = this.getItems();
		for (int i = 0; i < treeItems.length; i++) {
			TreeItem treeItem = treeItems[i];			
			expandItem(treeItem);
		}			
	}
	
	public void expandPath(TreePath path) {
		TreeItem item = findTreeItem(path);
		if (null != item)
			expandItem(item);
	}

	public void collapsePath(TreePath path) {
		TreeItem item = findTreeItem(path);
		if (null != item)
			collapseItem(item);
	}

	protected void doubleClicked(TreeItem item) {
		expandItem(item);
	}

	
}
