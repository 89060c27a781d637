/*
 * Builds a resizable activity dialog: a header strip, a vertical splitter with a group tree above
 * a recent-activity list, and a thin spacer at the bottom, all styled with colors and a font read
 * from resource keys. Both constructors store the contexts, then call createResources (colors,
 * font, header image, and the dispose, resize, move and paint listeners) before createContents,
 * which reads those resources while it builds the widgets. createContents then links one
 * DashboardController to the tree, list, tree model, activity center and this dialog, and builds
 * the menu last. The colors and font sit in static fields shared by every instance.
 * getTestRendering collects the text renderings of the parts on the UI thread.
 */
package com.jalteza.ui.widget.dashboard;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.group.GroupEntityFactory;
import com.jalteza.domain.group.GroupEntityRepository;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.UIContext;
import com.jalteza.ui.widget.NSashForm;
import com.jalteza.ui.widget.dashboard.list.WatchList;
import com.jalteza.ui.widget.dashboard.list.WatchListModel;
import com.jalteza.ui.widget.dashboard.tree.DisplayAdapterRenderer;
import com.jalteza.ui.widget.dashboard.tree.WatchTree;
import com.jalteza.ui.widget.dashboard.tree.WatchTreeComparator;
import com.jalteza.ui.widget.dashboard.tree.WatchTreeModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageForwardingDisplay;

/**
 * Holds the widgets and models it builds, so the controller, the menu manager and getTestRendering
 * can reach them after construction.
 */
public class Dashboard extends NDialog
{
     private static final Logger logger = Logger.getLogger(Dashboard.class);
     private GroupEntityFactory groupFactory;
     private GroupEntityRepository groupRepository;
     private ImageCache imgCache;
     private ApplicationContext appContext;
     private UIContext uiContext;
     private WatchTreeModel treeModel;
     private WatchTree tree;
     private WatchListModel listModel;
     private WatchList list;
     /**
      * Created at the end of createContents; getTestRendering uses it first.
      */
     private DashboardMenuManager mgrMenu;
     private ActivityCenter activityCenter;
     /**
      * Header image painted by the dialog's paint listener; its cached bounds set the tile width
      * of the off-screen buffer.
      */
     private Image imgTop;
     private Rectangle imgTopBounds;
     /**
      * Static, so each new Dashboard overwrites them in createResources, and the dispose listener
      * of whichever instance is disposed first frees them and sets them to null.
      */
     private static Color COLOR_DIALOG_BG = null,
    	 								COLOR_RECENT_ACTIVITY_LABEL = null,
										COLOR_TREE_LIST_BACKGROUND = null,
										COLOR_BORDER_TOP_LEFT = null,
										COLOR_BORDER_HILITE_TOP_LEFT = null,
										COLOR_BORDER_BTM_RIGHT = null,
										COLOR_BORDER_HILITE_BTM_RIGHT = null;
     
     public static final String RECENT_LIST_GROUP_IDENTIFIER = "Recent Activity";

     private static Font FONT_RECENT_ACTIVITY_LABEL = null;
     
     /**
      * SHELL_TRIM gives a resizable window with title-bar buttons; NO_BACKGROUND stops the system
      * from clearing the client area, so the paint listener and the children must cover it.
      */
     public Dashboard(ApplicationContext appContext, UIContext uiContext, ImageCache imgCache)
     {
          super(SWT.SHELL_TRIM | SWT.NO_BACKGROUND);
          this.appContext = appContext;
          this.uiContext = uiContext;
          this.imgCache = imgCache;
          setDefaultCloseOperation(HIDE_ON_CLOSE);
          setBlockOnOpen(false);
          setImage((Icon)uiContext.get("title.bar.icon"));
          setText("NextPage Activity Center");
          // createResources must run first: createContents and the child widgets read the static
          // colors and font, and the paint listener needs imgTopBounds.
          createResources();
          createContents();
     }
     
     /**
      * Creates the dashboard inside the given parent.
      */
     public Dashboard(Composite parent, ApplicationContext appContext, UIContext uiContext, ImageCache imgCache)
     {
          super(parent, SWT.SHELL_TRIM | SWT.NO_BACKGROUND);
          this.appContext = appContext;
          this.uiContext = uiContext;
          this.imgCache = imgCache;
          createResources();
          createContents();
     }
     
     /**
      * Loads the header image, builds the seven colors and the font, and registers the listeners
      * that free them, save size and position, and paint the header.
      */
     private void createResources()
     {
        // If the cache returns null here, getBounds throws and the dashboard is not built.
        imgTop = imgCache.getImage("dashboard_activity_center_bckgrnd.GIF");
        imgTopBounds = imgTop.getBounds();
        
    	// A null device in an SWT Color means the current display; each component must be 0 to
    	// 255, or SWT throws IllegalArgumentException.
    	COLOR_DIALOG_BG = new Color(null,
    									Resources.getInt("dashboard.background.color.red"),
    									Resources.getInt("dashboard.background.color.green"),
    									Resources.getInt("dashboard.background.color.blue"));

    	COLOR_RECENT_ACTIVITY_LABEL = new Color(null,
    											Resources.getInt("dashboard.recent.activity.label.font.color.red"),
    											Resources.getInt("dashboard.recent.activity.label.font.color.green"),
    											Resources.getInt("dashboard.recent.activity.label.font.color.blue"));
        			
    	COLOR_TREE_LIST_BACKGROUND = new Color(null,
    											Resources.getInt("dashboard.tree.list.background.color.red"),
    											Resources.getInt("dashboard.tree.list.background.color.green"),
    											Resources.getInt("dashboard.tree.list.background.color.blue"));

    	COLOR_BORDER_TOP_LEFT = new Color(null,
    										Resources.getInt("dashboard.tree.list.border.top.left.color.red"),
    										Resources.getInt("dashboard.tree.list.border.top.left.color.green"),
    										Resources.getInt("dashboard.tree.list.border.top.left.color.blue"));
    	
    	COLOR_BORDER_HILITE_TOP_LEFT = new Color(null,
    											Resources.getInt("dashboard.tree.list.border.hilite.top.left.color.red"),
    											Resources.getInt("dashboard.tree.list.border.hilite.top.left.color.green"),
    											Resources.getInt("dashboard.tree.list.border.hilite.top.left.color.blue"));

    	COLOR_BORDER_BTM_RIGHT = new Color(null,
    										Resources.getInt("dashboard.tree.list.border.btm.right.color.red"),
    										Resources.getInt("dashboard.tree.list.border.btm.right.color.green"),
    										Resources.getInt("dashboard.tree.list.border.btm.right.color.blue"));
    	
    	COLOR_BORDER_HILITE_BTM_RIGHT = new Color(null,
    												Resources.getInt("dashboard.tree.list.border.hilite.btm.right.color.red"),
    												Resources.getInt("dashboard.tree.list.border.hilite.btm.right.color.green"),
    												Resources.getInt("dashboard.tree.list.border.hilite.btm.right.color.blue"));

    	// Unlike the colors, the font is bound explicitly to this dialog's display; name, size and
    	// style come from three resource keys.
    	FONT_RECENT_ACTIVITY_LABEL = Resources.createFont(getDisplay(),
															"dashboard.recent.activity.label.font",
															"dashboard.recent.activity.label.font.size",
															"dashboard.recent.activity.label.font.style");
        
        // Each resource is checked for null and for being disposed before it is freed, so a second
        // dispose, from this or another instance, skips it instead of failing.
        this.addDisposeListener(new DisposeListener()
        {
        	public void widgetDisposed(DisposeEvent e)
        	{
        		if(null != COLOR_DIALOG_BG &&
        			!COLOR_DIALOG_BG.isDisposed())
        		{
        			COLOR_DIALOG_BG.dispose();
        			COLOR_DIALOG_BG = null;
        		}
        		
        		if(null != COLOR_RECENT_ACTIVITY_LABEL &&
            			!COLOR_RECENT_ACTIVITY_LABEL.isDisposed())
            		{
            			COLOR_RECENT_ACTIVITY_LABEL.dispose();
            			COLOR_RECENT_ACTIVITY_LABEL = null;
            		}
        		
        		if(null != COLOR_TREE_LIST_BACKGROUND &&
            			!COLOR_TREE_LIST_BACKGROUND.isDisposed())
            		{
            			COLOR_TREE_LIST_BACKGROUND.dispose();
            			COLOR_TREE_LIST_BACKGROUND = null;
            		}
        		
        		if(null != COLOR_BORDER_TOP_LEFT &&
        				!COLOR_BORDER_TOP_LEFT.isDisposed())
        		{
        			COLOR_BORDER_TOP_LEFT.dispose();
        			COLOR_BORDER_TOP_LEFT = null;
        		}
        		
        		if(null != COLOR_BORDER_HILITE_TOP_LEFT &&
        				!COLOR_BORDER_HILITE_TOP_LEFT.isDisposed())
        		{
        			COLOR_BORDER_HILITE_TOP_LEFT.dispose();
        			COLOR_BORDER_HILITE_TOP_LEFT = null;
        		}
        		
        		if(null != COLOR_BORDER_BTM_RIGHT &&
        				!COLOR_BORDER_BTM_RIGHT.isDisposed())
        		{
        			COLOR_BORDER_BTM_RIGHT.dispose();
        			COLOR_BORDER_BTM_RIGHT = null;
        		}
        		
        		if(null != COLOR_BORDER_HILITE_BTM_RIGHT &&
        				!COLOR_BORDER_HILITE_BTM_RIGHT.isDisposed())
        		{
        			COLOR_BORDER_HILITE_BTM_RIGHT.dispose();
        			COLOR_BORDER_HILITE_BTM_RIGHT = null;
        		}
        		
        		if(null != FONT_RECENT_ACTIVITY_LABEL &&
        				!FONT_RECENT_ACTIVITY_LABEL.isDisposed())
        		{
        			FONT_RECENT_ACTIVITY_LABEL.dispose();
        			FONT_RECENT_ACTIVITY_LABEL = null;
        		}
        	}
        });
        
        // Saves the new size to the user preferences on every resize event, then redraws so the
        // right-hand copy of the header moves to the new right edge.
        this.addListener(SWT.Resize, new Listener()
        {
			public void handleEvent(Event event)
			{
				// The preference service is looked up on each event rather than kept in a field.
				PreferenceManager prefManager = (PreferenceManager)appContext.getService(UserPreferenceManager.class);
				Rectangle bounds = Dashboard.this.getBounds();
				prefManager.put("dashboard.width", new Integer(bounds.width));
				prefManager.put("dashboard.height", new Integer(bounds.height));
				prefManager.save();
				Dashboard.this.redraw();
			}
        });
        
        // Stores the window position under the keys that createContents reads back on the next
        // construction.
        this.addListener(SWT.Move, new Listener()
        {
			public void handleEvent(Event event)
			{
				Rectangle bounds = Dashboard.this.getBounds();
				PreferenceManager prefManager = (PreferenceManager)appContext.getService(UserPreferenceManager.class);
				prefManager.put("dashboard.position.x", new Integer(bounds.x));
				prefManager.put("dashboard.position.y", new Integer(bounds.y));
				prefManager.save();
			}
        });
        
        // Paints the header image into an off-screen buffer two tiles wide, then copies it once at
        // the left edge and once flush with the right edge. The children are painted after it
        // over the same area, so it asks none of them to redraw: under GTK that request would
        // paint this area again, endlessly.
        this.addPaintListener(new PaintListener()
        {
			// Worked example: a 100-pixel tile and a 500-pixel client area give a 200-pixel buffer
			// drawn at x 0 and x 300, leaving 200 to 300 unpainted here; a 150-pixel area puts the
			// second copy at x -50, overlapping the first.
			public void paintControl(PaintEvent e)
			{
				Rectangle clientArea = Dashboard.this.getClientArea();
				
				// An empty or zero-sized client area skips painting, which also avoids creating a
				// zero-sized image, which SWT rejects.
				if(null != clientArea &&
						clientArea.width > 0 &&
						clientArea.height > 0)
				{
					Image imgBuffer = null;
					GC gcBuffer = null;
					
					try
					{
						// The buffer is exactly two tiles wide; the client width never changes its
						// size.
						int doubleTileWidth = imgTopBounds.width * 2;
						
						// The buffer spans the full client height, so the part below the image is
						// filled with the dialog background color.
						imgBuffer = new Image(getDisplay(),
								doubleTileWidth,
								clientArea.height);
						
						gcBuffer = new GC(imgBuffer);

						final GC gc = e.gc;
						
						//by default, the page will be initialized with dialog background color
						gcBuffer.setBackground(COLOR_DIALOG_BG);
						gcBuffer.setForeground(COLOR_DIALOG_BG);

						//Fill in the background;
						gcBuffer.fillRectangle(0,
								0,
								doubleTileWidth,
								clientArea.height);
						//Create double img tile
		                int x = 0;

						// Draws the two tiles side by side; after the loop x equals
						// doubleTileWidth.
						for(int i=0;i < 2;i++)
						{
			                gcBuffer.drawImage(imgTop, x, 0);
							x += imgTopBounds.width;
						}
			                
						//draw buffer to the actual GC used to paint;
						gc.drawImage(imgBuffer, 0, 0);
						
						//draw buffer to the right side
						gc.drawImage(imgBuffer,clientArea.width - doubleTileWidth,0);
					}
					finally 
					{
						// The GC is disposed before the image it draws on, and the image only when
						// a GC was made.
						if(null != gcBuffer)
						{
							gcBuffer.dispose();
							if(!imgBuffer.isDisposed())
								imgBuffer.dispose();
						}
					}
				}
			}
        });
     }
     
     /**
      * Sizes and places the dialog from saved preferences or resource defaults, then builds the
      * header, splitter and spacer in that top-to-bottom order and wires the controller.
      */
     private void createContents()
     {
		PreferenceManager prefManager = (PreferenceManager)this.appContext.getService(UserPreferenceManager.class);

		// Zero is the default for absent keys; a width or height of zero or less means no saved
		// size.
		int width = prefManager.getInt("dashboard.width", 0);
		int height = prefManager.getInt("dashboard.height", 0);
		int xPosition = prefManager.getInt("dashboard.position.x", 0);
		int yPosition = prefManager.getInt("dashboard.position.y", 0);
		
		//Set default position and size of dashboard if not initialized in cfg
		if(width <= 0 || height <= 0)
		{
			width = Resources.getInt("dashboard.initial.width");
			height = Resources.getInt("dashboard.initial.height");
			int xOffset = Resources.getInt("dashboard.x.offset-init");
			int yOffset = Resources.getInt("dashboard.y.offset-init");
        	// The cast throws ClassCastException if the display is not a MessageForwardingDisplay.
        	Rectangle monitorBounds = ((MessageForwardingDisplay)getDisplay()).getPrimaryBounds();
        	xPosition = monitorBounds.width - width - xOffset;
        	xPosition = xPosition < 0 ? 0 : xPosition;
        	yPosition = yOffset;
		}
		
		this.setSize(width,height);
		this.setLocation(xPosition, yPosition);
		this.setBorder(6, 0);
     	
		// Assumes the dialog's layout is a GridLayout; zero vertical spacing stacks header,
		// splitter and spacer with no gaps.
		GridLayout gridLayout = (GridLayout)this.getLayout();
		gridLayout.verticalSpacing = 0;
     	this.setBackground(COLOR_DIALOG_BG);
     	
     	// Created before the tree and list so both receive it in their constructors; its links to
     	// them are set only after they exist.
     	DashboardController controller = new DashboardController((MenuFactory)uiContext.get("menu.factory"));
     	
     //////////////////////////////////
     //Activity Center composite
     //////////////////////////////////
     	activityCenter = createActivityCenter();
     	
     //////////////////////////////////////////////////////////////
     //Composite to contain tree and grabber
     //////////////////////////////////////////////////////////////
     	NSashForm splitter = new NSashForm(this, SWT.NO_BACKGROUND | SWT.VERTICAL);
     	splitter.setLayoutData(new GridData(GridData.FILL_BOTH));
     	
     	//Background image for the sash
     	Image bgImage = imgCache.getImage("dashboard_grabber_bar_bckgrnd.gif");
     	
     	splitter.setBackgroundImage(bgImage);
     	splitter.setBgImageLeft(imgCache.getImage("dashboard_grabber_bar_lft_end.gif"));
     	splitter.setBgImageRight(imgCache.getImage("dashboard_grabber_bar_rght_end.gif"));
     	splitter.setTileImage(true);
     	
     	// The sash is exactly as tall as its background image.
     	splitter.SASH_WIDTH = bgImage.getBounds().height;
     	splitter.setImage(imgCache.getImage("dashboard_grabber.gif"));
     	splitter.setImageAlignment(NSashForm.ALIGNMENT_CENTER);
     	splitter.setLabel(Resources.getString("dashboard.list.recent.title"));
     	splitter.setLabelAlignment(NSashForm.ALIGNMENT_LEFT);
     	splitter.setHorizontalMargin(10);
     	splitter.setLabelColor(COLOR_RECENT_ACTIVITY_LABEL);
     	splitter.setLabelfont(FONT_RECENT_ACTIVITY_LABEL);
     	
     	///////////////////////////
     	//Add group tree to form
     	///////////////////////////
     	createGroupTree(splitter, controller);
     	
     	///////////////////////////
     	//Add recent watch list to view
     	///////////////////////////
     	createRecentActivityList(splitter, controller);
     	
     	// The tree, created first, gets 60 parts of the height and the list 40; in a 500-pixel
     	// splitter that is about 300 and 200 pixels, less the sash.
     	splitter.setWeights(new int[]{60,40});
     	
     	//Create a canvas to act as a spacer for the tree/list
     	Canvas spacerCanvas = new Canvas(this, SWT.NONE);
     	GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
     	gridData.heightHint = 8;
     	spacerCanvas.setLayoutData(gridData);
     	spacerCanvas.setBackground(COLOR_DIALOG_BG);
     	
     	// Must follow the creation of tree, list and treeModel; before that these fields are null.
     	controller.setWatchList(list);
     	controller.setWatchTree(tree);
     	controller.setWatchModel(treeModel);
     	controller.setActivityCenter(activityCenter);
     	controller.setDashBoard(this);
     	activityCenter.setDashboardController(controller);
     	
     	mgrMenu = new DashboardMenuManager(uiContext, controller);
     	// Built last, once the controller is fully linked, from the tree's selection at that
     	// moment.
     	mgrMenu.createMenu(this, tree.getSingleSelection());
     }
     
     /**
      * Builds the lower pane: a bordered canvas holding a header label row and a two-column row
      * with a 28-pixel padding column to the left of the list.
      */
     private void createRecentActivityList(final Composite parent, DashboardController controller)
     {
     	//Container for the recent activity widget (label and list)
    	final Canvas listCanvas = new Canvas(parent, SWT.NO_BACKGROUND);
     	listCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
     	GridLayout listCanvasLayout = new GridLayout(1, false);
     	listCanvasLayout.verticalSpacing = 0;
     	listCanvasLayout.horizontalSpacing = 0;
     	listCanvasLayout.marginHeight = 0;
     	listCanvasLayout.marginWidth = 0;
     	listCanvas.setLayout(listCanvasLayout);
     	listCanvas.setBackground(COLOR_TREE_LIST_BACKGROUND);
     	
     	listCanvas.addListener(SWT.Resize, new Listener()
     	{
     		//Forces repaint of listcanvas bg
			public void handleEvent(Event event)
			{
				listCanvas.redraw();
			}
		});
     	
     	// Draws a two-pixel bevel: outer and inner top-left lines, then outer and inner
     	// bottom-right lines. For a 100 by 50 area the outer right line runs at x 99 from y 0 to
     	// 49, and the inner one at x 98 from 1 to 48.
     	listCanvas.addPaintListener(new PaintListener()
     	{
			public void paintControl(PaintEvent e)
			{
				Rectangle bounds = listCanvas.getClientArea();
	    		GC gc = e.gc;
	    		
	    		//Paint border
	    		gc.setForeground(COLOR_BORDER_HILITE_TOP_LEFT);
	    		gc.drawLine(0, 0, (bounds.width - 2), 0);
	    		gc.drawLine(0, 0, 0, (bounds.height - 2));
	    		
	    		gc.setForeground(COLOR_BORDER_TOP_LEFT);
	    		gc.drawLine(1, 1, (bounds.width - 3), 1);
	    		gc.drawLine(1, 1, 1, (bounds.height - 3));
	    		
	    		gc.setForeground(COLOR_BORDER_HILITE_BTM_RIGHT);
	    		gc.drawLine(0, (bounds.height - 1), (bounds.width - 1), bounds.height - 1);
	    		gc.drawLine((bounds.width - 1), 0, (bounds.width - 1), (bounds.height - 1));
	    		
	    		gc.setForeground(COLOR_BORDER_BTM_RIGHT);
	    		gc.drawLine(1, (bounds.height - 2), (bounds.width - 2), bounds.height - 2);
	    		gc.drawLine((bounds.width - 2), 1, (bounds.width - 2), (bounds.height - 2));
			}
     	});
     	
     	// Row for the header label, with 2 pixels above and below and 6 pixels at the sides.
     	final Canvas spacer = new Canvas(listCanvas, SWT.NONE);
     	GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
     	spacer.setLayoutData(gridData);
     	spacer.setBackground(COLOR_TREE_LIST_BACKGROUND);
     	GridLayout gridLayout = new GridLayout(1,false);
     	gridLayout.marginHeight = 2;
     	gridLayout.marginWidth = 6;
    	spacer.setLayout(gridLayout);
     	
     	final Label lblList = new Label(spacer, SWT.NONE);
     	lblList.setBackground(COLOR_TREE_LIST_BACKGROUND);
     	lblList.setText(Resources.getString("dashboard.mru.list.header"));

     	//Add a canvas inside the canvas so that we have an extra layer of insets
    	final Canvas realListCanvas = new Canvas(listCanvas, SWT.NONE);
    	realListCanvas.setBackground(COLOR_TREE_LIST_BACKGROUND);
     	realListCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
     	listCanvasLayout = new GridLayout(2, false);
     	listCanvasLayout.verticalSpacing = 0;
     	listCanvasLayout.horizontalSpacing = 0;
     	listCanvasLayout.marginHeight = 0;
     	listCanvasLayout.marginWidth = 0;
     	realListCanvas.setLayout(listCanvasLayout);
     	
     	//Create an array of canvas to give the illusion of padding and wrap around
     	//the list
     	Canvas leftCanvas = new Canvas(realListCanvas, SWT.NONE);
     	gridData = new GridData(GridData.FILL_VERTICAL);
     	gridData.widthHint = 28;
     	leftCanvas.setLayoutData(gridData);
     	leftCanvas.setBackground(COLOR_TREE_LIST_BACKGROUND);

     	// The renderer is attached to the model before the list is constructed over it.
     	listModel = new WatchListModel(appContext, imgCache);
     	
     	//Create a Label/Icon renderer
     	listModel.setLabelRenderer(new DisplayAdapterRenderer(imgCache));
     	
     	list = new WatchList(realListCanvas, controller, appContext, SWT.NONE, listModel);
     	list.setBackground(COLOR_TREE_LIST_BACKGROUND);
     	list.setLayoutData(new GridData(GridData.FILL_BOTH));
     }
     
     /**
      * Builds the upper pane: a tree model with a comparator and a TreePath renderer, and a
      * bordered canvas holding an 8-pixel top row and a row with a 6-pixel padding column before
      * the tree.
      */
     private void createGroupTree(final Composite parent, final DashboardController controller)
     {
     	//Create model
     	treeModel = new WatchTreeModel(uiContext);
     	treeModel.setComparator(new WatchTreeComparator());
     	
     	//Create a Label/Icon renderer
     	treeModel.setCellRenderer(TreePath.class, new DisplayAdapterRenderer(imgCache));
     	
     	//Look up the group services
     	if(null != appContext)
     	{
	     	groupRepository = (GroupEntityRepository)appContext.getService(GroupEntityRepository.class);
	     	groupFactory = (GroupEntityFactory)appContext.getService(GroupEntityFactory.class);
     	}
     	
     	// Margins of 2 keep the children inside the area the two-pixel bevel border is drawn on.
     	final Canvas treeCanvas = new Canvas(parent, SWT.NO_BACKGROUND);
     	
     	GridLayout gridLayout = new GridLayout(1, false);
     	gridLayout.marginHeight = 2;
     	gridLayout.marginWidth = 2;
     	gridLayout.verticalSpacing = 0;
     	gridLayout.horizontalSpacing = 0;
     	treeCanvas.setLayout(gridLayout);
     	treeCanvas.setBackground(COLOR_TREE_LIST_BACKGROUND);
     	
     	treeCanvas.addListener(SWT.Resize, new Listener()
     	{
     		//Forces repaint of treecanvas bg
			public void handleEvent(Event event)
			{
				treeCanvas.redraw();
			}
		});
     	
     	treeCanvas.addPaintListener(new PaintListener()
     	{
			public void paintControl(PaintEvent e)
			{
				Rectangle bounds = treeCanvas.getClientArea();
	    		GC gc = e.gc;
	    		
	    		//Paint border
	    		gc.setForeground(COLOR_BORDER_HILITE_TOP_LEFT);
	    		gc.drawLine(0, 0, (bounds.width - 2), 0);
	    		gc.drawLine(0, 0, 0, (bounds.height - 2));
	    		
	    		gc.setForeground(COLOR_BORDER_TOP_LEFT);
	    		gc.drawLine(1, 1, (bounds.width - 3), 1);
	    		gc.drawLine(1, 1, 1, (bounds.height - 3));
	    		
	    		gc.setForeground(COLOR_BORDER_HILITE_BTM_RIGHT);
	    		gc.drawLine(0, (bounds.height - 1), (bounds.width - 1), bounds.height - 1);
	    		gc.drawLine((bounds.width - 1), 0, (bounds.width - 1), (bounds.height - 1));
	    		
	    		gc.setForeground(COLOR_BORDER_BTM_RIGHT);
	    		gc.drawLine(1, (bounds.height - 2), (bounds.width - 2), bounds.height - 2);
	    		gc.drawLine((bounds.width - 2), 1, (bounds.width - 2), (bounds.height - 2));
			}
     	});
     	
     	///////////
     	//Create an array of canvas to give the illusion of padding
     	///////////
     	
     	//Top inset canvas to adjust for imbedded tree controls
     	Canvas topCanvas = new Canvas(treeCanvas, SWT.NONE);
     	GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
     	gridData.heightHint = 8;
     	topCanvas.setLayoutData(gridData);
     	topCanvas.setBackground(COLOR_TREE_LIST_BACKGROUND);
     	
     	//Add a canvas inside the canvas so that we have an extra layer of insets
     	final Canvas innerCanvas = new Canvas(treeCanvas, SWT.NONE);
     	innerCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
     	gridLayout = new GridLayout(2, false);
     	gridLayout.marginHeight = 0;
     	gridLayout.marginWidth = 0;
     	gridLayout.verticalSpacing = 0;
     	gridLayout.horizontalSpacing = 0;
     	innerCanvas.setLayout(gridLayout);
     	
     	//Create an array of canvas to give the illusion of padding around
     	//the tree
     	Canvas leftCanvas = new Canvas(innerCanvas, SWT.NONE);
     	gridData = new GridData(GridData.FILL_VERTICAL);
     	gridData.widthHint = 6;
     	leftCanvas.setLayoutData(gridData);
     	leftCanvas.setBackground(COLOR_TREE_LIST_BACKGROUND);
     	
     	//Create viewer; associate the model, and set the provider for content
     	tree = new WatchTree(this, innerCanvas, controller, SWT.NONE, uiContext.getContext(ApplicationContext.class), treeModel, (MenuFactory)uiContext.get("menu.factory"), imgCache);
     	// Connecting lines and expand markers are hidden.
     	tree.setLinesVisible(false);
     	tree.setPlusMinusVisible(false);
     	tree.setLayoutData(new GridData(GridData.FILL_BOTH));
     	tree.setBackground(COLOR_TREE_LIST_BACKGROUND);
     }
     
     /**
      * Builds the header strip as a four-column grid whose margins and spacing come from
      * resources, backed by the same image file the dialog paints as its header.
      */
     private ActivityCenter createActivityCenter()
     {
         ActivityCenter activityCenter = new ActivityCenter(this, SWT.NONE, imgCache);
         activityCenter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         
         //Create the grid layout
         GridLayout activityCenterLayout = new GridLayout(4, false);
         activityCenterLayout.marginHeight = Resources.getInt("dashboard.activity.ctr.marginHeight");
         activityCenterLayout.marginWidth = Resources.getInt("dashboard.activity.ctr.marginWidth");
         activityCenterLayout.horizontalSpacing = Resources.getInt("dashboard.activity.ctr.horizontalSpacing");
         activityCenter.setLayout(activityCenterLayout);
         
         activityCenter.setBackground(COLOR_DIALOG_BG);
         activityCenter.setBackgroundImage(imgCache.getImage("dashboard_activity_center_bckgrnd.GIF"));

         return activityCenter;
     }

    /**
     * syncExec runs the block on the UI thread and blocks the caller until it finishes, so
     * buffer[0] is set before it is returned; the one-element array lets the inner class store the
     * result.
     */
    public String getTestRendering()
    {
        final String[] buffer = new String[1];

        getDisplay().syncExec(new Runnable()
        {
            public void run()
            {
               String menusContent = mgrMenu.getTestRendering();
               String activityCenterContent = activityCenter.getTestRendering();
               String treeContent = tree.getTestRendering();
               String listContent = list.getTestRendering();

               // Order is fixed: menus, activity center, tree, then list, wrapped in a dashboard
               // element.
               buffer[0] = "<dashboard>"
                     + menusContent
                     + activityCenterContent
                     + treeContent
                     + listContent
                     + "</dashboard>";
            }
        });

        return buffer[0];
    }

}
