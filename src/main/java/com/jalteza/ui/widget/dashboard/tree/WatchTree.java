/*
 * Shows dashboard groups, items and activities as an SWT tree in which each TreeItem's data is a
 * TreePath whose data is a DisplayAdapter, backed by a WatchTreeModel. The constructor wires all
 * behaviour. Mouse-down works out whether a press hit a custom-painted expand/collapse image or a
 * group expander, and sets flags that the selection listener reads and resets. The paint listener
 * draws those images and an optional tutorial image. Drag-and-drop listeners pass data conversion
 * and drop handling to the model, with the drag selection kept on the controller. Model changes
 * are posted to the display thread. Selection getters first restore a remembered or fallback
 * selection, so they need at least one item in the tree.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.NTree;
import com.jalteza.infrastructure.ui.widget.tree.TreeModelChangedEvent;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.widget.dashboard.DashboardController;
import com.jalteza.ui.widget.dashboard.DashboardTransfer;
import com.jalteza.ui.widget.dashboard.DashboardUtility;
import com.jalteza.ui.widget.dashboard.DisplayAdapter;
import com.jalteza.ui.widget.dashboard.adapters.ActivityAdapter;
import com.jalteza.ui.widget.dashboard.adapters.GroupAdapter;
import com.jalteza.ui.widget.dashboard.adapters.ItemAdapter;
import com.jalteza.ui.widget.dashboard.adapters.TempItemAdapter;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree for displaying the hierarchical structure of Groups, WatchItems, Activities and Revisions.
 */
public class WatchTree extends NTree {
    /** For logging support. */
    private static final Logger logger = Logger.getLogger( WatchTree.class );

    /**
     * Fonts and colors shared by every instance. createStaticResources builds all six together,
     * but only while FONT_GROUP is null. Any instance's dispose listener disposes them and sets
     * them back to null, so the next tree that is constructed builds them again.
     */
    private static Font  FONT_GROUP;
    private static Font  FONT_ITEM_NORMAL;
    private static Font  FONT_ITEM_ITIALIC;
    private static Color COLOR_GROUP;
    private static Color COLOR_ITEM_NORMAL;
    private static Color COLOR_ITEM_DISABLED;

    private static final long ITEM_SELECTION_TIMEOUT = 1500;

    /** Last selected item, so we can revert to it when the tree has no selection. */
    private TreeItem    selectedItem   = null;

    /**
     * Set to the item on every selection event and cleared when the tree loses focus.
     */
    private TreeItem    editSelection  = null;

    /**
     * Source of the actions used by the key listener and by setItemText. Only the six-argument
     * constructor assigns it.
     */
    private MenuFactory menuFactory;

    /**
     * Images loaded by the longer constructor. The paint listener draws the expand and collapse
     * images beside second-level items, and draws the tutorial image over the tree.
     */
    private Image       imgExpand;
    private Image       imgCollapse;
    private Image       imgEraser;
    private Image       imgTutorial;

    /**
     * Image sizes. expandBounds sets both the hit-target size in mouseDown and the horizontal
     * offset at which the paint listener draws either image, so drawing and clicking use the same
     * place.
     */
    private Rectangle   expandBounds;
    private Rectangle   collapseBounds;
    private Rectangle   eraserBounds;

    /**
     * Holds the drag selection. The drag source writes it, and the drop target reads it to work
     * out the drop operation.
     */
    private DashboardController controller;

    private Shell shell;

    /** Follows the MVC pattern. */
    protected WatchTreeModel model;

    /**
     * Passed to DashboardTransfer.getInstance when the drag-and-drop transfers are set up.
     */
    private Context context;

    /**
     * Hand-off from mouseDown to the selection listener. clickOnExpander marks a left press inside
     * a group's expander area. rightMouseClickOccurred stops a right press from toggling
     * expansion. Both are reset on every selection event.
     */
    private boolean clickOnExpander;
    private boolean rightMouseClickOccurred;
    /**
     * Choose which slice of a parent's children addTreeItem inserts into. addTreeItem clears both
     * after each insertion, so a flag affects only the next add.
     */
    private boolean addingToLatestMasterActivity;
    private boolean addingToOutdatedMasterActivity;

    /**
     * Whether the last paint drew the tutorial image. modelChanged redraws when this is true and
     * the model no longer asks for the image, so the stale picture gets painted over.
     */
    private boolean tutorialImageDisplayed = false;

    /**
     * Captured after the paint listener is registered. The listener reads them to take scroll bar
     * space out of the visible area.
     */
    private ScrollBar horizontalScroll;

    private ScrollBar verticalScroll;

    /**
     * XML fragments that getTestRendering uses to close tags and mark the selected item.
     */
    private static final String TAG_EMPTY_CLOSE        = " />";
    private static final String TAG_WITH_BODY_CLOSE    = " >";
    private static final String TAG_LVL1_CLOSE_BODY    = "</item_1>";
    private static final String TAG_LVL2_CLOSE_BODY    = "</item_2>";
    private static final String ATTR_SELECTED          = " selected=\"true\"";

    /**
     * Constructs the Watch Tree.
     */
    public WatchTree( Shell shell, Composite parent, DashboardController controller, int style, Context context, WatchTreeModel treeModel, MenuFactory menuFactory,
            ImageCache imgCache ) {
        // Delegates first, so the listeners and the model exist before the images and their bounds
        // are loaded. The mouse and paint handlers read expandBounds, so they depend on this
        // constructor having run to the end.
        this( parent, controller, context, style, treeModel );
        this.menuFactory = menuFactory;

        imgExpand = imgCache.getImage( "dashboard_plus.gif" );
        expandBounds = imgExpand.getBounds();

        imgCollapse = imgCache.getImage( "dashboard_minus.gif" );
        collapseBounds = imgCollapse.getBounds();

        imgEraser = imgCache.getImage( "dashboard_button_eraser.gif" );
        imgTutorial = imgCache.getImage( "dashboard_getting_started_bubble.jpg" );
        // Gives the eraser image the tree's background color.
        imgEraser.setBackground( getBackground() );
        eraserBounds = imgEraser.getBounds();

        this.shell = shell;
    }

    /**
     * Constructs the Watch Tree.
     */
    public WatchTree( Composite parent, DashboardController controller, Context context, int style, WatchTreeModel treeModel ) {
        // SWT.NO_BACKGROUND is added to the caller's style bits, so the control does not clear its
        // background before paint events. The paint listener draws its images directly over the
        // tree content.
        super( parent, style | SWT.NO_BACKGROUND );

        this.model = treeModel;
        this.controller = controller;
        this.context = context;

        // The shell's native handle, narrowed to int. The model receives it when a drag finishes
        // and when files are dropped.
        int windowHandle = (int) this.getShell().handle;

        // Makes sure the shared fonts and colors exist before the model is attached and items
        // start being styled in setTreeItemData.
        createStaticResources();

        super.initialize( treeModel );

        // Reset the tool tip text.
        setToolTipText( null );
        setToolTipText( "" );

        // Sync the adapters' expansion state with the already expanded second-level items.
        TreeItem[] items = getItems();
        for ( int i = 0; i < items.length; i++ ) {
            TreeItem lvl1Item = items[i];
            TreeItem[] lvl2Items = lvl1Item.getItems();
            for ( int j = 0; j < lvl2Items.length; j++ ) {
                TreeItem lvl2Item = lvl2Items[j];
                // Only second-level items are checked. A top-level item's expanded state is not
                // copied to its adapter here.
                if ( lvl2Item.getExpanded() ) {
                    ( ( DisplayAdapter ) ( ( TreePath ) lvl2Item.getData() ).getData() ).setExpanded( true );
                }
            }
        }

        /**
         * Clears the editSelection and calls <code>deselectAll()</code>.
         */
        addFocusListener( new FocusAdapter() {
            // After the selection is dropped on focus loss, getSelection can still recover it from
            // selectedItem through restoreSelection.
            public void focusLost( FocusEvent e ) {
                editSelection = null;
                deselectAll();
            }
        } );

        /**
         * Overrides <code>treeCollapsed</code> and <code>treeExpanded</code>.
         */
        addTreeListener( new TreeListener() {
            /**
             * Marks the node's adapter as collapsed.
             */
            public void treeCollapsed( TreeEvent e ) {
                ( ( DisplayAdapter ) ( ( TreePath ) e.item.getData() ).getData() ).setExpanded( false );
            }

            /**
             * Marks the node's adapter as expanded.
             */
            public void treeExpanded( TreeEvent e ) {
                ( ( DisplayAdapter ) ( ( TreePath ) e.item.getData() ).getData() ).setExpanded( true );
            }
        } );

        /**
         * Remembers the selected item and toggles a group's expansion when its expander was clicked.
         */
        addSelectionListener( new SelectionListener() {
            // Toggles expansion only when the press just before was a left click inside a group
            // expander's hit area. For example, a click 20 px left of a group label sets
            // clickOnExpander in mouseDown; this handler then marks the group pending and flips
            // it. A plain click on the label only records the selection.
            public void widgetSelected( SelectionEvent e ) {
                TreeItem item = ( TreeItem ) e.item;
                if ( !rightMouseClickOccurred && clickOnExpander ) {
                    // The group adapter is marked pending before expandItem flips the item and the
                    // adapter, so the adapter already carries the pending flag when its expanded
                    // state changes.
                    setExpansionPending( item );
                    expandItem( item );
                }

                // selectedItem is what restoreSelection goes back to when the tree later has no
                // selection. Both flags are cleared so the next selection starts clean.
                selectedItem = editSelection = item;
                rightMouseClickOccurred = false;
                clickOnExpander = false;
            }

            // Default selection, such as a double-click or Enter, records the item but never
            // toggles expansion.
            public void widgetDefaultSelected( SelectionEvent e ) {
                selectedItem = editSelection = ( TreeItem ) e.item;
                clickOnExpander = false;
                rightMouseClickOccurred = false;
            }
        } );

        /**
         * Overrides <code>mouseDown</code>.
         */
        addMouseListener( new MouseAdapter() {
            /**
             * Detects clicks on the expand/collapse images and the group expanders.
             *
             * @param e the mouse event
             */
            public void mouseDown( MouseEvent e ) {
                // A right press only sets the flag and returns without the hit tests below, so the
                // selection event that follows cannot toggle a group.
                if ( e.button == SWTUtils.MOUSE_RIGHT_BUTTON ) {
                    rightMouseClickOccurred = true;
                    return;
                }

                // A press with no item under it may have landed on a custom-drawn image to the
                // left of an item's label. The point is moved right by twice the image width plus
                // 4 to find the item on that row. For example, with an image 9 px wide, a press at
                // x=10 probes x=32.
                Point point = new Point( e.x, e.y );
                TreeItem item = getItem( point );
                if ( null == item ) {
                    Point itemPoint = new Point( point.x, point.y );
                    itemPoint.x += ( expandBounds.width * 2 + 4 );
                    item = getItem( itemPoint );
                    if ( null != item ) {
                        // Only item adapters with children have an image drawn beside them, so
                        // only those can be hit.
                        if ( ( ( TreePath ) item.getData() ).getData() instanceof ItemAdapter && item.getItemCount() > 0 ) {
                            // Builds the image's rectangle from the item's bounds, shifted left by
                            // the same amount the paint listener uses. For example, a label at
                            // x=60 with a 9-px image gives a 9-px-wide target starting at x=38,
                            // which is exactly where the image is drawn.
                            Rectangle itemBounds = item.getBounds();
                            int imgWidth = expandBounds.width;
                            int imgHeight = expandBounds.height;
                            itemBounds.width = imgWidth;
                            itemBounds.height = imgHeight;
                            itemBounds.x -= ( imgWidth * 2 + 4 );
                            if ( itemBounds.contains( point ) ) {
                                // Selects the item's path and flips only the adapter's expanded
                                // flag. The TreeItem's own expanded state is not changed here.
                                setSelection( ( TreePath ) item.getData() );
                                ItemAdapter adapter = ( ItemAdapter ) ( ( TreePath ) item.getData() ).getData();
                                adapter.setExpanded( !adapter.isExpanded() ); // toggle current expansion state
                            }
                        }
                    }
                } else {
                    // For a group, the hit area is 16 px wide and starts 26 px left of the label.
                    // For example, a label at x=40 covers x=14 to 29. Only the flag is set here;
                    // the selection listener does the toggling.
                    Rectangle itemBounds = item.getBounds();
                    if ( ( ( TreePath ) item.getData() ).getData() instanceof GroupAdapter ) {
                        itemBounds.width = 16; // plus (+) sign hit target area
                        itemBounds.x -= 26;
                        if ( itemBounds.contains( point ) ) {
                            clickOnExpander = true;
                        }
                    }
                }

                super.mouseDown( e );
            }
        } );

        /**
         * Overrides <code>KeyPressed</code>
         */
        addKeyListener( new KeyAdapter() {
            /**
             *  Triggers actions based on KeyPress events:<br>
             *  <ul>
             *      <li><b>Key F2:</b> Renames the selected group
             *      <li><b>Key F5:</b> Refreshes the dashboard
             *      <li><b>Key Del:</b> Removes the selected group or item
             *  </ul>
             */
            public void keyPressed( KeyEvent e ) {
                Action action;
                // The selected path is fetched before the key is checked, so every key press goes
                // through getSelection's restore and its non-empty check.
                TreePath path = getSelectedPath();
                // F2 starts inline renaming for groups only. Other node types ignore it.
                if ( e.keyCode == SWT.F2 ) {
                    if ( path.getData() instanceof GroupAdapter ) {
                        editItem();
                    }
                } else if ( e.keyCode == SWT.F5 ) {
                    // A refresh action is built on each F5 press and runs only when it reports
                    // itself enabled.
                    action = menuFactory.createAction( "dashboard.refresh", controller, null, null );
                    if ( action.isEnabled() ) {
                        action.execute();
                    }
                } else if ( e.keyCode == SWT.DEL ) {
                    // Delete picks its action by adapter type: remove.group for groups,
                    // remove.document.from.group for items. Either action runs only when enabled.
                    if ( path.getData() instanceof GroupAdapter ) {
                        action = menuFactory.createAction( "remove.group", ( DashboardController ) null, ( DisplayAdapter ) path.getData() );
                        if ( action.isEnabled() ) {
                            action.execute();
                        }
                    }
                    if ( path.getData() instanceof ItemAdapter ) {
                        action = menuFactory.createAction( "remove.document.from.group", ( DashboardController ) null, ( DisplayAdapter ) path.getData() );
                        if ( action.isEnabled() ) {
                            action.execute();
                        }
                    }
                }
            }
        } );

        /**
         * Draws the tutorial image and the expand/collapse images of the second-level items.
         */
        addPaintListener( new PaintListener() {
            // Draws nothing when the tree has no items. Otherwise it takes the parent's client
            // area as the visible region and subtracts the width or height of any scroll bar whose
            // thumb is positive.
            public void paintControl( PaintEvent e ) {
                boolean isExpanded = false;
                TreeItem[] items = getItems();
                if ( items.length > 0 ) {
                    GC gc = e.gc;
                    Rectangle treeBounds = parent.getClientArea();
                    if ( verticalScroll.getThumb() > 0 ) {
                        treeBounds.width -= ( verticalScroll.getSize().x );
                    }

                    if ( horizontalScroll.getThumb() > 0 ) {
                        treeBounds.height -= ( horizontalScroll.getSize().y );
                    }

                    // The tutorial position is worked out once: centred horizontally and 16 px
                    // above the bottom of the visible area. It is then stored in the model, so
                    // later paints reuse it even after a resize. For example, a 400x300 area and a
                    // 200x100 image give x=100, y=184.
                    if ( model.getShowTutorialImage() ) {
                        tutorialImageDisplayed = true;
                        int x, y;
                        Point imgPosition = model.getTutorialImagePosition();
                        if ( null == imgPosition ) {
                            Rectangle imgBounds = imgTutorial.getBounds();
                            x = ( treeBounds.width - imgBounds.width ) / 2;
                            y = treeBounds.height - imgBounds.height - 16;
                            model.setTutorialImagePosition( x, y );
                        } else {
                            x = imgPosition.x;
                            y = imgPosition.y;
                        }

                        // This local shadows the field of the same name. The image is shifted by
                        // the horizontal scroll position so it moves with the content, but not
                        // vertically.
                        ScrollBar horizontalScroll = getHorizontalBar();
                        gc.drawImage( imgTutorial, x - horizontalScroll.getSelection(), y );
                    } else {
                        tutorialImageDisplayed = false;
                    }

                    // Only children of expanded top-level items get an image. A collapsed child
                    // that has children gets the expand image, and an expanded child gets the
                    // collapse image. Both are drawn at the label's x minus twice the expand width
                    // minus 4, and only when itemVisible accepts the row.
                    for ( int i = 0; i < items.length; i++ ) {
                        TreeItem item = items[i];
                        if ( item.getExpanded() ) {
                            TreeItem[] subItems = item.getItems();
                            for ( int j = 0; j < subItems.length; j++ ) {
                                TreeItem subItem = subItems[j];
                                Rectangle subBounds = subItem.getBounds();
                                TreeItem[] subSubItems = subItem.getItems();
                                if ( !subItem.getExpanded() && subSubItems.length > 0 && itemVisible( treeBounds, subBounds ) ) {
                                    gc.drawImage( imgExpand, subBounds.x - expandBounds.width * 2 - 4, subBounds.y );
                                }
                                if ( subItem.getExpanded() ) {
                                    if ( itemVisible( treeBounds, subBounds ) ) {
                                        gc.drawImage( imgCollapse, subBounds.x - expandBounds.width * 2 - 4, subBounds.y );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } );

        // The paint listener registered above reads these fields when it runs.
        horizontalScroll = this.getHorizontalBar();
        verticalScroll = this.getVerticalBar();

        // Disposes the shared statics and sets them to null, so createStaticResources rebuilds
        // them for the next tree. The isDisposed checks cover a resource that is already disposed.
        addDisposeListener( new DisposeListener() {
            public void widgetDisposed( DisposeEvent e ) {
                if ( null != FONT_GROUP && !FONT_GROUP.isDisposed() ) {
                    FONT_GROUP.dispose();
                    FONT_GROUP = null;
                }
                if ( null != FONT_ITEM_ITIALIC && !FONT_ITEM_ITIALIC.isDisposed() ) {
                    FONT_ITEM_ITIALIC.dispose();
                    FONT_ITEM_ITIALIC = null;
                }
                if ( null != FONT_ITEM_NORMAL && !FONT_ITEM_NORMAL.isDisposed() ) {
                    FONT_ITEM_NORMAL.dispose();
                    FONT_ITEM_NORMAL = null;
                }
                if ( null != COLOR_GROUP && !COLOR_GROUP.isDisposed() ) {
                    COLOR_GROUP.dispose();
                    COLOR_GROUP = null;
                }
                if ( null != COLOR_ITEM_DISABLED && !COLOR_ITEM_DISABLED.isDisposed() ) {
                    COLOR_ITEM_DISABLED.dispose();
                    COLOR_ITEM_DISABLED = null;
                }
                if ( null != COLOR_ITEM_NORMAL && !COLOR_ITEM_NORMAL.isDisposed() ) {
                    COLOR_ITEM_NORMAL.dispose();
                    COLOR_ITEM_NORMAL = null;
                }
            }
        } );

        // The drag source offers only the dashboard transfer. The drop target, set up below,
        // accepts files as well.
        DashboardTransfer dashboardXfer = DashboardTransfer.getInstance( context );
        FileTransfer fileTransfer = FileTransfer.getInstance();
        Transfer[] types = new Transfer[] {
            dashboardXfer
        };
        int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT;
        // Paths taken at drag start. The list is cleared at each drag start and again after a drop
        // has been handled.
        final List selectedPaths = new ArrayList();

        DragSource source = new DragSource( this, operations );
        source.setTransfer( types );

        source.addDragListener( new DragSourceAdapter() {
            private boolean dndInitiatedInThisWidget;
            List            treePaths;

            // Takes the selected paths and stores them on the controller. The drag is allowed only
            // if doDrag is true, and doDrag is reassigned on each pass, so the last path in the
            // list decides. For example, [item, group] refuses the drag and [group, item] allows
            // it. With no selection the drag is refused.
            public void dragStart( DragSourceEvent event ) {
                selectedPaths.clear();
                treePaths = getSelectedPaths();
                if ( treePaths != null && treePaths.size() > 0 ) {
                    boolean doDrag = true;
                    TreePath selectedPath;
                    Object pathData;
                    Iterator iterator = treePaths.iterator();

                    while ( iterator.hasNext() ) {
                        selectedPath = ( TreePath ) iterator.next();
                        pathData = selectedPath.getData();
                        doDrag = pathData instanceof ItemAdapter;
                        selectedPaths.add( selectedPath );
                    }

                    if ( null != controller ) {
                        controller.setDragSelection( selectedPaths );
                    }

                    event.doit = doDrag;
                } else {
                    event.doit = false;
                }

                // Set even when the drag is refused. dragFinished passes it to the model and then
                // clears it.
                dndInitiatedInThisWidget = true;
            }

            // The model converts the paths captured at drag start into the form asked for by
            // whichever transfer type is requested.
            public void dragSetData( DragSourceEvent event ) {
                if ( dashboardXfer.isSupportedType( event.dataType ) ) {
                    event.data = model.dndHandleDragSetDataDashboardTransfer( treePaths );
                }
                if ( fileTransfer.isSupportedType( event.dataType ) ) {
                    event.data = model.dndHandleDragSetDataFileTransfer( treePaths );
                }
            }

            // The model is told the operation that was performed and whether the drag started in
            // this tree, but only when event.doit is true.
            public void dragFinished( DragSourceEvent event ) {
                if ( event.doit ) {
                    model.dndHandleDragFinished( treePaths, event.detail, dndInitiatedInThisWidget, windowHandle );
                }

                dndInitiatedInThisWidget = false;
            }
        } );

        types = new Transfer[] {
            fileTransfer, dashboardXfer
        };
        DropTarget target = new DropTarget( this, operations );
        target.setTransfer( types );
        target.addDropListener( new DropTargetAdapter() {
            TreeItem item;
            TreePath treePath;
            TreePath dropTreePath;
            // The operation the user asked for. It is kept because event.detail is replaced by the
            // model's answer, and dragOver passes the original request again.
            int      requestedDetail = 0;

            // On entry, picks the target item, lets the model choose the preferred data type,
            // saves the requested operation and replaces it with the operation the model allows
            // for this target.
            public void dragEnter( DropTargetEvent event ) {
                setTargetItem( event );
                event.currentDataType = model.dndGetPreferredDataType( event.dataTypes, event.currentDataType );
                requestedDetail = event.detail;
                event.detail = model.dndGetDetailForTarget( treePath, controller.getDragSelection(), requestedDetail, event.currentDataType );
            }

            // When the user changes the operation, for example by pressing a modifier key, the new
            // request is saved and checked by the model again.
            public void dragOperationChanged( DropTargetEvent event ) {
                event.currentDataType = model.dndGetPreferredDataType( event.dataTypes, event.currentDataType );
                requestedDetail = event.detail;
                event.detail = model.dndGetDetailForTarget( treePath, controller.getDragSelection(), requestedDetail, event.currentDataType );
            }

            // Asks for select, scroll and expand feedback. The detail is computed against the
            // target from the previous event, and setTargetItem then moves treePath to the item
            // now under the cursor.
            public void dragOver( DropTargetEvent event ) {
                event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
                event.currentDataType = model.dndGetPreferredDataType( event.dataTypes, event.currentDataType );
                event.detail = model.dndGetDetailForTarget( treePath, controller.getDragSelection(), requestedDetail, event.currentDataType );
                setTargetItem( event );
            }

            // SWT sends dragLeave before drop, so the current target is saved in dropTreePath for
            // drop to use, and treePath is cleared.
            public void dragLeave( DropTargetEvent event ) {
                dropTreePath = treePath;
                treePath = null;
            }

            public void drop( DropTargetEvent event ) {
                // With no data or no saved target, DROP_NONE tells the drag source that nothing
                // happened.
                if ( event.data == null || ( dropTreePath == null ) ) {
                    event.detail = DND.DROP_NONE;
                } else {
                    WatchTree.this.forceFocus();

                    // A dashboard drop that the model rejects reports DROP_NONE. A file drop is
                    // handed over with the current operation and the native handle.
                    if ( dashboardXfer.isSupportedType( event.currentDataType ) ) {
                        if ( !model.dndHandleDropDashboardTransfer( dropTreePath, event.data ) ) {
                            event.detail = DND.DROP_NONE;
                        }
                    } else if ( fileTransfer.isSupportedType( event.currentDataType ) ) {
                        // FileTransfer delivers its data as an array of file path strings.
                        String[] files = ( String[] ) event.data;
                        model.dndHandleDropFileTransfer( dropTreePath, files, event.detail, windowHandle );
                    }

                    // Clears the per-drag state. Only the branch that handled a drop reaches this;
                    // the DROP_NONE branch above leaves it as it was.
                    requestedDetail = DND.DROP_NONE;
                    selectedPaths.clear();

                    dropTreePath = null;
                }
            }

            /**
             * Sets the TreeItem which is over a DropTarget.
             * 
             * @param event the drop target event
             */
            private void setTargetItem( DropTargetEvent event ) {
                // event.item is the row under the cursor. Over the empty space below the rows, the
                // last top-level item becomes the target. If the tree is empty, treePath keeps its
                // previous value.
                item = ( TreeItem ) event.item;

                //allow for drop below last item
                if ( null == item && getItemCount() > 0 ) {
                    TreeItem[] items = getItems();
                    // With no item under the cursor, the drop goes to the last top-level item.
                    treePath = ( TreePath ) items[items.length - 1].getData();
                }

                if ( item != null ) {
                    treePath = ( TreePath ) item.getData();
                }
            }
        } );

        // Goes through getSelection's restore, so after construction something is selected,
        // falling back to a group, provided the tree has at least one item.
        setSelection( getSelectedPath() );
    }

    /**
     * FONT_GROUP alone decides whether anything is created, since all six resources are created
     * together and disposed together. Font names, sizes, styles and RGB parts come from resource
     * keys.
     */
    private void createStaticResources() {
        if ( null == FONT_GROUP ) {
            FONT_GROUP = Resources.createFont( getDisplay(), "dashboard.watchtree.group.font", "dashboard.watchtree.group.fontsize",
                    "dashboard.watchtree.group.fontstyle" );
            FONT_ITEM_NORMAL = Resources.createFont( getDisplay(), "dashboard.watchtree.item.normal.font", "dashboard.watchtree.item.normal.fontsize",
                    "dashboard.watchtree.item.normal.fontstyle" );
            FONT_ITEM_ITIALIC = Resources.createFont( getDisplay(), "dashboard.watchtree.item.italic.font", "dashboard.watchtree.item.italic.fontsize",
                    "dashboard.watchtree.item.italic.fontstyle" );
            COLOR_GROUP = new Color( null, Resources.getInt( "dashboard.watchtree.group.font.color.red" ),
                    Resources.getInt( "dashboard.watchtree.group.font.color.green" ), Resources.getInt( "dashboard.watchtree.group.font.color.blue" ) );
            COLOR_ITEM_NORMAL = new Color( null, Resources.getInt( "dashboard.watchtree.item.normal.font.color.red" ),
                    Resources.getInt( "dashboard.watchtree.item.normal.font.color.green" ),
                    Resources.getInt( "dashboard.watchtree.item.normal.font.color.blue" ) );
            COLOR_ITEM_DISABLED = new Color( null, Resources.getInt( "dashboard.watchtree.item.disabled.font.color.red" ),
                    Resources.getInt( "dashboard.watchtree.item.disabled.font.color.green" ),
                    Resources.getInt( "dashboard.watchtree.item.disabled.font.color.blue" ) );
        }
    }

    /**
     * A row counts as visible when its top-left or bottom-right corner lies inside the area. For
     * example, in a 0,0,200,100 area, a row at y=95 with height 18 passes on its top-left corner,
     * and a row at y=-10 with height 18 passes on its bottom-right corner.
     */
    private boolean itemVisible( Rectangle treeBounds, Rectangle itemBounds ) {
        return treeBounds.contains( itemBounds.x, itemBounds.y ) || treeBounds.contains( itemBounds.x + itemBounds.width, itemBounds.y + itemBounds.height );
    }

    /**
     * Does nothing for adapters that are not expandable. Otherwise it flips the TreeItem, copies
     * the new state to the adapter, and refreshes the icon from the renderer registered for the
     * path's class, keeping the old image when none is returned.
     */
    protected void expandItem( TreeItem item ) {
        TreePath path = ( TreePath ) item.getData();
        DisplayAdapter adapter = ( DisplayAdapter ) path.getData();
        if ( adapter.isExpandable() ) {
            item.setExpanded( !item.getExpanded() );
            adapter.setExpanded( item.getExpanded() );
            CellRenderer renderer = model.getCellRenderer( path.getClass() );
            if ( null != renderer ) {
                Image image = getImageForDisplayElement( renderer, adapter );
                if ( null != image ) {
                    item.setImage( image );
                }
            }
        }
    }

    /**
     * Only group adapters carry the pending-expansion flag. Other node types are left alone.
     */
    private void setExpansionPending( TreeItem item ) {
        TreePath path = ( TreePath ) item.getData();
        if ( path.getData() instanceof GroupAdapter ) {
            ( ( GroupAdapter ) path.getData() ).setExpansionPending( true );
        }
    }

    /**
     * Double-clicks on item and temporary item adapters are absorbed. Every other adapter goes to
     * the base class's handling.
     */
    protected void doubleClicked( TreeItem item ) {
        // Handle the tree adapters
        TreePath path = ( TreePath ) item.getData();
        DisplayAdapter adapterData = ( DisplayAdapter ) path.getData();
        if ( adapterData instanceof ItemAdapter || adapterData instanceof TempItemAdapter ) {
        } else {
            super.doubleClicked( item );
        }
    }

    /**
     * Only sets adapter flags, over the whole tree; the TreeItems themselves are not expanded
     * here. Any Throwable raised along the way is swallowed.
     */
    public void expandAll() {
        try {
            TreeItem[] items = getItems();
            expandItems( items );
        } catch ( Throwable t ) {
        }
    }

    /**
     * Recurses depth-first into every child, marking each expandable adapter as expanded, whether
     * or not its parent was expandable.
     */
    private void expandItems( TreeItem[] items ) {
        DisplayAdapter adapter;

        for ( int i = 0; i < items.length; i++ ) {
            TreeItem item = items[i];
            adapter = ( DisplayAdapter ) ( ( TreePath ) item.getData() ).getData();
            if ( adapter.isExpandable() ) {
                adapter.setExpanded( true );
            }

            TreeItem[] subItems = item.getItems();
            if ( null != subItems && subItems.length > 0 ) {
                expandItems( subItems );
            }
        }
    }

    /**
     * Clears the expanded flag only on top-level adapters. Deeper adapters keep their state, and
     * any Throwable is swallowed.
     */
    public void collapseAll() {
        DisplayAdapter adapter;

        try {
            TreeItem[] items = getItems();
            for ( int i = 0; i < items.length; i++ ) {
                TreeItem item = items[i];
                adapter = ( DisplayAdapter ) ( ( TreePath ) item.getData() ).getData();
                adapter.setExpanded( false );
            }
        } catch ( Throwable t ) {
        }
    }

    /**
     * Edits the single selected item, which may be a restored fallback selection.
     */
    public void editItem() {
        editItem( getSingleSelection() );
    }

    /**
     * Opens an inline text editor on the given item.
     */
    public void editItem( final TreeItem item ) {
        final TreeEditor editor = new TreeEditor( this );
        final boolean isCarbon = SWT.getPlatform().equals( "carbon" );
        final Composite composite = new Composite( this, SWT.NONE );
        final Text text = new Text( composite, SWT.NONE );
        text.setFont( item.getFont() );

        final int inset = isCarbon ? 0 : 1;

        // Keeps the text field inset inside the composite whenever the editor resizes it.
        composite.addListener( SWT.Resize, new Listener() {
            public void handleEvent( Event e ) {
                Rectangle rect = composite.getClientArea();
                text.setBounds( rect.x + inset, rect.y + inset, rect.width - inset * 2, rect.height - inset * 2 );
            }
        } );
        // Disposing the composite, as commit and cancel do, also disposes the text and releases
        // the editor.
        composite.addDisposeListener( new DisposeListener() {
            public void widgetDisposed( DisposeEvent e ) {
                text.dispose();
                editor.dispose();
            }
        } );

        Listener textListener = new Listener() {
            public void handleEvent( final Event e ) {
                switch ( e.type ) {
                    case SWT.FocusOut:
                        // The text is read before the composite is disposed, because that disposes
                        // the text too. The isDisposed check means that whichever of focus loss or
                        // Return comes first commits, and a later one finds the composite gone and
                        // does nothing.
                        synchronized ( composite ) {
                            String newText = text.getText();
                            if ( !composite.isDisposed() ) {
                                composite.dispose();
                                setItemText( item, newText );
                            }
                        }

                        break;
                    case SWT.Traverse:
                        synchronized ( composite ) {
                            switch ( e.detail ) {
                                case SWT.TRAVERSE_RETURN:
                                    String newText = text.getText();
                                    if ( !composite.isDisposed() ) {
                                        composite.dispose();
                                        setItemText( item, newText );
                                    }

                                    break;
                                case SWT.TRAVERSE_ESCAPE:
                                    composite.dispose();
                                    // Escape closes without saving, and doit=false stops SWT from
                                    // treating the key as a traversal.
                                    e.doit = false;
                            }
                        }

                        break;
                    // Measures the text as it will be after the edit: the part before e.start, the
                    // inserted text, then the part after e.end. For example, typing "s" at offset
                    // 5 of "Group" measures "Groups".
                    case SWT.Verify:
                        String newText = text.getText();
                        String leftText = newText.substring( 0, e.start );
                        String rightText = newText.substring( e.end, newText.length() );
                        GC gc = null;
                        Point point;
                        try {
                            gc = new GC( text );
                            point = gc.textExtent( new StringBuffer().append( leftText ).append( e.text ).append( rightText ).toString() );
                        } finally {
                            if ( null != gc ) {
                                gc.dispose();
                            }
                        }

                        Point size = text.computeSize( point.x, SWT.DEFAULT );
                        editor.horizontalAlignment = SWT.LEFT;
                        Rectangle itemRect = item.getBounds();
                        Rectangle rect = WatchTree.this.getClientArea();
                        // The width is the larger of the text and the label plus both insets,
                        // capped at the space from the item's left edge to the client area's right
                        // edge. For example, item x=40 width 60, client width 200 and text width
                        // 180 give min(182, 160) = 160.
                        editor.minimumWidth = Math.max( size.x, itemRect.width ) + inset * 2;
                        int left = itemRect.x;
                        int right = rect.x + rect.width;
                        editor.minimumWidth = Math.min( editor.minimumWidth, right - left );
                        editor.minimumHeight = size.y + inset * 2;
                        editor.layout();
                        break;
                }
            }
        };

        // Listeners are attached before setText, so the Verify handler sizes the editor for the
        // initial label. Focus then moves to the text with all of it selected.
        text.addListener( SWT.FocusOut, textListener );
        text.addListener( SWT.Traverse, textListener );
        text.addListener( SWT.Verify, textListener );
        editor.setEditor( composite, item );
        text.setText( item.getText() );
        text.selectAll();
        text.setFocus();
    }

    /**
     * Update the tree
     * @param updatedPath
     */
    protected void updateTreeItem( final TreePath updatedPath ) {
        // A path that has no item is logged and skipped. The label comes from the renderer for the
        // path's class, or from the display name when no renderer exists. Expanded state and icon
        // follow the adapter, and the redraw repaints the custom images.
        TreeItem item = findTreeItem( updatedPath );
        if ( item == null ) {
            logger.warn( "Node updated from model is not in tree: " + updatedPath );
            return;
        }

        DisplayAdapter adapterData = ( DisplayAdapter ) updatedPath.getData();
        CellRenderer renderer = model.getCellRenderer( updatedPath.getClass() );
        if ( null != renderer ) {
            item.setText( renderer.toString( adapterData ) );
        } else {
            item.setText( updatedPath.getDisplayName() );
        }

        setTreeItemData( updatedPath );

        if ( null != adapterData ) {
            item.setExpanded( adapterData.isExpanded() );
            if ( null != renderer ) {
                item.setImage( getImageForDisplayElement( renderer, adapterData ) );
            }
        }
        this.redraw();
    }

    /**
     * Returns false when the text is unchanged or the node is not a group. For groups, the adapter
     * is marked name-update-pending before the set.group.name action runs with the new text.
     */
    private boolean setItemText( TreeItem item, String text ) {
        if ( item.getText().equals( text ) ) {
            return false;
        }

        TreePath treePath = ( TreePath ) item.getData();
        if ( treePath.getData() instanceof GroupAdapter ) {
            ( ( GroupAdapter ) treePath.getData() ).setNameUpdatePending( true );
            Action action = menuFactory.createAction( "set.group.name", ( DisplayAdapter ) treePath.getData(), text );
            action.execute();
            return true;
        }

        return false;
    }

    /**
     * Collects children up to the first divider, skipping bookends. For example, [A, bookend, B,
     * divider, C] gives [A, B].
     */
    private TreeItem[] getCurrentActivityTreeItems( TreeItem[] items ) {
        List itemList = new ArrayList();
        for ( int i = 0; i < items.length; i++ ) {
            TreeItem item = items[i];
            if ( item.getData() instanceof WatchItemActivityDividerPath ) {
                break;
            } else if ( !( item.getData() instanceof WatchItemActivityDividerPath ) && !( item.getData() instanceof WatchItemBookEndPath ) ) {
                itemList.add( item );
            }
        }

        TreeItem[] currentItems = new TreeItem[itemList.size()];
        for ( int i = 0, size = itemList.size(); i < size; i++ ) {
            TreeItem item = ( TreeItem ) itemList.get( i );
            currentItems[i] = item;
        }

        return currentItems;
    }

    private TreeItem[] getOutdatedActivityTreeItems( TreeItem[] items ) {
        List itemList = new ArrayList();
        for ( int i = 0; i < items.length; i++ ) {
            TreeItem item = items[i];
            if ( item.getData() instanceof WatchItemActivityDividerPath ) {
                if ( !( item.getData() instanceof WatchItemActivityDividerPath ) && !( item.getData() instanceof WatchItemBookEndPath ) ) {
                    itemList.add( item );
                }
            }
        }

        TreeItem[] currentItems = new TreeItem[itemList.size()];
        for ( int i = 0, size = itemList.size(); i < size; i++ ) {
            TreeItem item = ( TreeItem ) itemList.get( i );
            currentItems[i] = item;
        }

        return currentItems;
    }

    /**
     * Adding a path that is already present returns the existing item. Top-level paths go in at
     * the comparator's insertion point, or are appended when there is no comparator. A child whose
     * parent has no item raises IllegalArgumentException.
     */
    protected TreeItem addTreeItem( TreePath addedPath ) {
        TreeItem item = findTreeItem( addedPath );
        if ( null != item ) {
            return item;
        }

        TreeItem parentItem = null;
        TreePath parentPath = addedPath.getParentPath();
        NComparator comparator = model.getComparator();
        if ( parentPath.isRoot() ) {
            if ( null != comparator ) {
                int index = findInsertionPoint( addedPath, this.getItems(), comparator );
                item = new TreeItem( this, SWT.NONE, index );
            } else {
                item = new TreeItem( this, SWT.NONE );
            }
        } else {
            parentItem = findTreeItem( parentPath );
            if ( null == parentItem ) {
                throw new IllegalArgumentException( "Attempting to add a node whose parent isn't already in tree: " + addedPath );
            }

            TreeItem[] items = parentItem.getItems();
            TreeItem[] currentActivityItems = getCurrentActivityTreeItems( items );
            TreeItem[] outdatedActivityItems = getOutdatedActivityTreeItems( items );
            if ( null != comparator ) {
                int index;
                // The latest-activity flag inserts within the slice before the divider. The
                // outdated flag offsets its position by the current count plus one for the
                // divider. For example, two current items, no bookend before the divider and
                // insertion point 0 give index 3, just past the divider.
                if ( this.addingToLatestMasterActivity ) {
                    index = findInsertionPoint( addedPath, currentActivityItems, comparator );
                } else if ( this.addingToOutdatedMasterActivity ) {
                    index = findInsertionPoint( addedPath, outdatedActivityItems, comparator ) + currentActivityItems.length + 1;
                } else {
                    index = findInsertionPoint( addedPath, items, comparator );
                }
                item = new TreeItem( parentItem, SWT.NONE, index );
            } else {
                if ( this.addingToLatestMasterActivity ) {
                    item = new TreeItem( parentItem, SWT.NONE, 0 );
                } else if ( this.addingToOutdatedMasterActivity ) {
                    item = new TreeItem( parentItem, SWT.NONE, currentActivityItems.length + 1 );
                } else {
                    item = new TreeItem( parentItem, SWT.NONE );
                }
            }
        }

        // Resetting both flags here limits them to the one insertion that has just happened.
        this.addingToOutdatedMasterActivity = false;
        this.addingToLatestMasterActivity = false;

        setTreeItemData( item, addedPath );

        // The parent is expanded to match its adapter after the child exists, so the new child
        // shows at once.
        if ( !parentPath.isRoot() && ( ( DisplayAdapter ) parentPath.getData() ).isExpanded() ) {
            parentItem.setExpanded( true );
        }

        // Recorded in the base class's path map, which restoreSelection also reads as its last
        // fallback.
        pathToTreeItemMap.put( addedPath, item );

        // The first top-level item is selected as soon as it appears, so selection getters have
        // something to return.
        if ( parentPath.isRoot() && getItemCount() == 1 ) {
            setSelection( new TreeItem[] {
                item
            } );
        }

        return item;
    }

    /**
     * Sets the Image and Label to the new TreeItem
     * @param item
     * @param path
     */
    protected void setTreeItemData( TreeItem item, TreePath path ) {
        CellRenderer renderer = model.getCellRenderer( path.getClass() );
        if ( null != renderer ) {
            Image image = getImageForDisplayElement( renderer, path.getData() );
            String label = renderer.toString( path.getData() );
            item.setText( label );
            item.setImage( image );
            item.setData( path );

            if ( path.getData() instanceof GroupAdapter ) {
                item.setFont( FONT_GROUP );
                item.setForeground( COLOR_GROUP );
            } else if ( path.getData() instanceof ItemAdapter ) {
                Font font = null;
                Color color = null;
                ItemAdapter adapter = ( ItemAdapter ) path.getData();
                int state = adapter.getState();
                switch ( state ) {
                    case DashboardUtility.STATE_LV_EQUALS_LK_MASTER:
                    case DashboardUtility.STATE_LV_EQUALS_LK_ALTERNATE_TODO:
                    case DashboardUtility.STATE_LK_SEEN_PRESERVED:
                    case DashboardUtility.STATE_LK_SEEN_TEMP:
                        font = FONT_ITEM_NORMAL;
                        color = COLOR_ITEM_NORMAL;
                        break;
                    case DashboardUtility.STATE_LV_NO_MASTER_KNOWN:
                    case DashboardUtility.STATE_LK_NOT_SEEN_SOME_SEEN:
                    case DashboardUtility.STATE_LK_NOT_SEEN_NONE_SEEN:
                    case DashboardUtility.STATE_OPEN_LATEST_MASTER_NO_INFO:
                    case DashboardUtility.STATE_OPEN_LATEST_MASTER_HAVE_INFO:
                    case DashboardUtility.STATE_OPEN_OTHER_MASTER_NO_INFO:
                    case DashboardUtility.STATE_OPEN_OTHER_MASTER_HAVE_INFO:
                        font = FONT_ITEM_NORMAL;
                        color = COLOR_ITEM_DISABLED;
                        break;
                    case DashboardUtility.STATE_LV_EQUALS_LK_ALTERNATE_DONE:
                    case DashboardUtility.STATE_LK_SEEN_NO_FILE:
                    case DashboardUtility.STATE_LK_SEEN_DELETED:
                        font = FONT_ITEM_ITIALIC;
                        color = COLOR_ITEM_NORMAL;
                        break;
                }
                if ( null != font && null != color ) {
                    item.setFont( font );
                    item.setForeground( color );
                }
            } else if ( path.getData() instanceof ActivityAdapter ) {
                Font font = null;
                Color color = null;
                ActivityAdapter adapter = ( ActivityAdapter ) path.getData();
                int state = adapter.getState();
                // Unlike items, activities in STATE_LK_SEEN_PRESERVED and STATE_LK_SEEN_TEMP are shown in italic.
                switch ( state ) {
                    case DashboardUtility.STATE_LV_EQUALS_LK_MASTER:
                    case DashboardUtility.STATE_LV_EQUALS_LK_ALTERNATE_TODO:
                        font = FONT_ITEM_NORMAL;
                        color = COLOR_ITEM_NORMAL;
                        break;
                    case DashboardUtility.STATE_LV_NO_MASTER_KNOWN:
                    case DashboardUtility.STATE_LK_NOT_SEEN_SOME_SEEN:
                    case DashboardUtility.STATE_LK_NOT_SEEN_NONE_SEEN:
                    case DashboardUtility.STATE_OPEN_LATEST_MASTER_NO_INFO:
                    case DashboardUtility.STATE_OPEN_LATEST_MASTER_HAVE_INFO:
                    case DashboardUtility.STATE_OPEN_OTHER_MASTER_NO_INFO:
                    case DashboardUtility.STATE_OPEN_OTHER_MASTER_HAVE_INFO:
                        font = FONT_ITEM_NORMAL;
                        color = COLOR_ITEM_DISABLED;
                        break;
                    case DashboardUtility.STATE_LV_EQUALS_LK_ALTERNATE_DONE:
                    case DashboardUtility.STATE_LK_SEEN_NO_FILE:
                    case DashboardUtility.STATE_LK_SEEN_DELETED:
                    case DashboardUtility.STATE_LK_SEEN_PRESERVED:
                    case DashboardUtility.STATE_LK_SEEN_TEMP:
                        font = FONT_ITEM_ITIALIC;
                        color = COLOR_ITEM_NORMAL;
                        break;
                }
                if ( null != font && null != color ) {
                    item.setFont( font );
                    item.setForeground( color );
                }
            }
        } else {
            super.setTreeItemData( item, path );
        }
    }

    /**
     * Handles the model change on the UI thread once the tree has finished initializing.
     * 
     * @param event
     */
    public void modelChanged( final TreeModelChangedEvent event ) {
        // Runs on the display thread. The runnable waits in 300-ms sleeps until initializingTree
        // is false, and any Throwable is logged instead of being passed on.
        getDisplay().asyncExec( new Runnable() {
            public void run() {
                while ( initializingTree ) {
                    try {
                        Thread.sleep( 300 );
                    } catch ( InterruptedException e ) {
                    }
                }

                try {
                    // Remove a temporary item if it is the parent's only child
                    TreePath parentPath = event.getPath().getParentPath();
                    // This runs for every change, including SELECTION_CHANGED. A parent whose only child is
                    // a temporary WatchItemPath loses that child before the change is handled.
                    if ( null != parentPath ) {
                        TreeItem parentItem = findTreeItem( parentPath );
                        if ( null != parentItem ) {
                            TreeItem[] childItems = parentItem.getItems();
                            if ( 1 == childItems.length 
                                    && childItems[0].getData() instanceof WatchItemPath 
                                    && ( ( WatchItemPath ) childItems[0].getData() ).isTemporary() ) {
                                removeTreeItem( ( TreePath ) childItems[0].getData() );
                            }
                        }
                    }

                    // SELECTION_CHANGED does not reach the base modelChanged; it only moves focus and
                    // selection to the changed path. The second asyncExec queues that step behind
                    // work already posted to the display.
                    if ( TreeModelChangedEvent.SELECTION_CHANGED == event.getChange() ) {
                        getDisplay().asyncExec( new Runnable() {
                            public void run() {
                                forceFocus();
                                setSelection( event.getPath() );
                            }
                        } );
                    } else {
                        WatchTree.super.modelChanged( event );

                        // Redraw only when the tutorial image was displayed and is no longer to be shown.
                        if ( tutorialImageDisplayed && !model.getShowTutorialImage() ) {
                            redraw();
                        }
                    }
                } catch ( Throwable t ) {
                    logger.error( "Description of what failed:", t );
                }
            }
        } );
    }

    /**
     * Builds and returns an XML rendering of the tree for testing.
     * 
     * @return The tree as an XML string.
     */
    public String getTestRendering() {
        StringBuffer model = new StringBuffer( "<watchTree>" );
        TreeItem[] lvl2Items, lvl3Items;
        TreeItem item, lvl2Item, lvl3Item;
        TreePath path;
        DisplayAdapter adapter;

        // getSingleSelection restores a selection first, so the output always marks one item, and
        // the tree must not be empty.
        TreeItem selection = getSingleSelection();
        TreeItem[] items = getItems();

        for ( int i = 0; i < items.length; i++ ) {
            item = items[i];
            lvl2Items = item.getItems();
            path = ( TreePath ) item.getData();
            adapter = ( DisplayAdapter ) path.getData();

            model.append( "<item_1 label=\"" + item.getText() + "\" tooltip=\"" + DashboardUtility.convertNewLineToBreak( adapter.getToolTip() ) + "\"" );

            if ( item.equals( selection ) ) {
                model.append( ATTR_SELECTED );
            }

            // Handle lvl_1 items
            if ( 0 == lvl2Items.length ) {
                model.append( TAG_EMPTY_CLOSE );
            } else {
                model.append( TAG_WITH_BODY_CLOSE );

                for ( int j = 0; j < lvl2Items.length; j++ ) {
                    lvl2Item = lvl2Items[j];
                    lvl3Items = lvl2Item.getItems();

                    path = ( TreePath ) lvl2Item.getData();
                    adapter = ( DisplayAdapter ) path.getData();
                    model.append( "<item_2 label=\"" + lvl2Item.getText() + "\" iconstate=\"" + DashboardUtility.getIconStateForAdapter( adapter )
                            + "\" tooltip=\"" + DashboardUtility.convertNewLineToBreak( adapter.getToolTip() ) + "\"" );

                    if ( lvl2Item.equals( selection ) ) {
                        model.append( ATTR_SELECTED );
                    }

                    // Handle lvl_2 items
                    if ( 0 == lvl3Items.length ) {
                        model.append( TAG_EMPTY_CLOSE );
                    } else {
                        model.append( TAG_WITH_BODY_CLOSE );

                        for ( int k = 0; k < lvl3Items.length; k++ ) {
                            lvl3Item = lvl3Items[k];
                            path = ( TreePath ) lvl3Item.getData();
                            adapter = ( DisplayAdapter ) path.getData();
                            model.append( "<item_3 label=\"" + lvl3Item.getText() + "\" iconstate=\"" + DashboardUtility.getIconStateForAdapter( adapter )
                                    + "\" tooltip=\"" + DashboardUtility.convertNewLineToBreak( adapter.getToolTip() ) + "\"" );

                            if ( lvl3Item.equals( selection ) ) {
                                model.append( ATTR_SELECTED );
                            }

                            // Handle lvl_3 items
                            model.append( TAG_EMPTY_CLOSE );
                        }

                        model.append( TAG_LVL2_CLOSE_BODY );
                    }
                }

                model.append( TAG_LVL1_CLOSE_BODY );
            }
        }

        model.append( "</watchTree>" );

        return model.toString();
    }

    /**
     * Returns the path of the single selected item.
     */
    public TreePath getSelectedPath() {
        // Goes through getSingleSelection, so it never returns without a selection; with no items,
        // the Verify check fails instead.
        return ( TreePath ) getSingleSelection().getData();
    }

    /**
     * Returns the first selected item when several are selected.
     */
    public TreeItem getSingleSelection() {
        TreeItem[] items = getSelection();
        Verify.state( items.length != 0 );
        return items[0];
    }

    @Override
    public TreeItem[] getSelection() {
        restoreSelection();

        TreeItem[] selection = super.getSelection();
        Verify.state( selection != null && selection.length > 0 );

        return selection;
    }

    /**
     * Acts only when nothing is selected. It goes back to the last remembered item if it still
     * exists. Failing that, it takes whichever path the base class map's key set yields first,
     * lifts it to its group and selects that.
     */
    private void restoreSelection() {
        if ( 0 == getSelectionCount() ) {
            if ( null != selectedItem && !selectedItem.isDisposed() ) {
                setSelection( ( TreePath ) selectedItem.getData() );
            }

            if ( 0 == getSelectionCount() ) {
                TreePath path = ( TreePath ) pathToTreeItemMap.keySet().toArray()[0];
                path = getGroupPath( path );
                setSelection( path );
            }
        }
    }

    /**
     * Climbs until the parent is the root or absent, returning the top-level ancestor. For
     * example, root/G/I/A gives G, and G gives itself.
     */
    private TreePath getGroupPath( TreePath path ) {
        Verify.argument( path != null );
        while ( null != path.getParentPath() && !path.getParentPath().isRoot() ) {
            path = path.getParentPath();
        }
        return path;
    }

    /**
     * The group containing the current selection, or the selection itself if it is a top-level
     * item.
     */
    public TreePath getSelectionGroupPath() {
        TreePath selection = getSelectedPath();
        return getGroupPath( selection );
    }
}
