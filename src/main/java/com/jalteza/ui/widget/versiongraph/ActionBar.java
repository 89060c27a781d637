package com.jalteza.ui.widget.versiongraph;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.integration.ui.Selectable;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.MenuFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Menu;

/**
 * This class represents the ActionBar for the Version Graph box.
 * 
 */
public class ActionBar extends Canvas {

	private final static Logger logger = Logger.getLogger(ActionBar.class);

	private static Color COLOR_ACTION_LINK_TEXT = null;
	private static Color COLOR_ACTION_LINK_DISABLED = null;
	private static Color COLOR_ACTION_BACKGROUND = null;

	private static Cursor CURSOR_HAND = null;

	private static Font ACTION_FONT = null;
	final private static int COLUMN_GUTTER = 20;
	final private static int ROW_GUTTER = 2;
	private Menu popupMenu = null;

	private MenuFactory menuFactory;
	/**
	 * The action bar label
	 */
	private String label = null;

	/**
	 * list of actions available
	 */
	private ArrayList actions = null;

	private Object actionsMonitor = new Object();
	
	/**
	 * List of actions that are displayed that actually respond
	 * 
	 */
	private ArrayList actionLinks = new ArrayList();
	
	/**
	 * List of actions that don't fit
	 */
	private List actionsNoFit;

	/**
	 * monitor for syncing actionLinks
	 */
	private Object actionLinksMonitor = new Object();

	/**
	 * Parent canvas of this ActionBox
	 */
	private Canvas parent;

	/**
	 * Image Cache
	 */
	private ImageCache imgCache;

	/**
	 * various images used by in the action bar
	 */
	private Image imgActions;

	private Image imgActionsMore;

	private Image imgActionsMoreNormal;

	private Image imgActionsMoreDisabled;

	private Image imgActionsMoreOver;

	private Image imgActionsMorePressed;

	private Image imgArrow;

	private Image imgTile;

	private Image imgTileEnd;

	/**
	 * The bounds for the imgActions image
	 */
	private Rectangle actionsBounds;

	/**
	 * The bounds for the imgArrow image
	 */
	private Rectangle arrowBounds;

	/**
	 * The size of the actionbox tile
	 */
	private Rectangle tileBounds;

	/**
	 * The size of the actionbox end-tile
	 */
	private Rectangle tileEndBounds;

	/**
	 * The bounds for the imgActionsMore image
	 */
	private Rectangle moreImageBounds;

	/**
	 * Is cursor over the 'more' status image
	 */
	private boolean isInsideMoreButton = false;

	/**
	 * Is 'more' image enabled
	 */
	private boolean isMoreButtonEnabled = false;

	/**
	 * Is cursor HAND
	 */
	private boolean isCursorHand = false;

	private static final int MAX_ACTION_CELLS = 12;

	/**
	 * Number of action bars still using the shared static resources
	 */
	private static int instanceCount = 0;


	/**
	 * Constructor
	 * 
	 * @param parent
	 *            Parent for this composite
	 * @param menuFactory
	 *            Factory for the 'more' popup menu
	 * @param imgCache
	 *            Image cache
	 */
	public ActionBar(Canvas parent,MenuFactory menuFactory, ImageCache imgCache) {
		// The background is not cleared before painting. handlePaint copies a full buffer over the
		// whole area, so every pixel must be drawn there.
		super(parent, SWT.NO_BACKGROUND);
		this.parent = parent;
		this.imgCache = imgCache;
		this.menuFactory = menuFactory; 

		createResources(parent);
		instanceCount++;

		imgActions = imgCache.getImage("vg_actions.GIF");

		/*
		 * Activate tooltips
		 */
		setToolTipText("TOOL TIP");
		setToolTipText("");

		/*
		 * Add the paint handler
		 */
		this.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				handlePaint(e);
			}
		});

		/*
		 * Add a listener for the dispose event - so we can dispose of local
		 * resources allocated
		 */
		parent.addDisposeListener(new DisposeListener() {
			// This is registered on the parent, not on this bar. It releases the shared static
			// cursor, font and colors when the last parent using them goes away.
			public void widgetDisposed(DisposeEvent e) {
				handleWidgetDispose();
			}
		});

		/*
		 * Handle the mouse move event
		 */
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent event) {
				handleMouseMove(event);
			}
		});

		/*
		 * Handle the mouse click events
		 */
		addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent event) {
				handleMouseClick(event);
			}

			// The second press of a double-click is left to mouseDoubleClick.
			public void mouseDown(MouseEvent event) {
				if (event.count < 2)
					handleMouseClick(event);
			}

			public void mouseUp(MouseEvent event) {
			}
		});

		/*
		 * Handle the mouse hover/enter/exit events
		 */
		addMouseTrackListener(new MouseTrackListener() {
			public void mouseEnter(MouseEvent event) {
				handleMouseEnter(event);
			}

			public void mouseExit(MouseEvent event) {
				handleMouseExit(event);
			}

			public void mouseHover(MouseEvent event) {
				handleMouseHover(event);
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Control#computeSize(int, int)
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Size hints are ignored, and layouts always get the fixed size.
		return getSize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Control#getSize()
	 */
	public Point getSize() {
		// The height always equals the actions image, so imgActions must be loaded before any
		// layout asks for the size.
		return new Point(1024, // TODO - the width of the bar should be
								// determined by the parent
				imgActions.getBounds().height);
	}

	/**
	 * Creates all the resources needed for the Composite
	 */
	private void createResources(Canvas parent) {
		imgActions = imgCache.getImage("vg_actions.GIF");
		imgActionsMoreNormal = imgCache.getImage("vg_actions_more_normal.GIF");
		imgActionsMoreDisabled = imgCache.getImage("vg_actions_more_disable.GIF");
		imgActionsMoreOver = imgCache.getImage("vg_actions_more_over.GIF");
		imgActionsMorePressed = imgCache.getImage("vg_actions_more_pressed.GIF");
		imgActionsMore = imgActionsMoreNormal;

		imgArrow = imgCache.getImage("vg_actions_arrow.gif");

		imgTile = imgCache.getImage("vg_actions_tile.GIF");
		imgTileEnd = imgCache.getImage("vg_actions_tile_end.GIF");

		actionsBounds = imgActions.getBounds();
		arrowBounds = imgArrow.getBounds();
		tileBounds = imgTile.getBounds();
		tileEndBounds = imgTileEnd.getBounds();
		moreImageBounds = imgActionsMore.getBounds();

		// The shared label, cursor, font and colors are only set up while none exist
		if (null == CURSOR_HAND) {
			label = VersionGraphLayoutEngine
					.getStringProperty("vg.actionbox.label");
			// Once CURSOR_HAND is non-null, the font and colors here are taken as already created,
			// so they must stay inside this same block.
			CURSOR_HAND = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
			ACTION_FONT = Resources.createFont(getDisplay(), "vg.actionbox.font", "vg.actionbox.fontsize", "vg.actionbox.fontstyle");
			COLOR_ACTION_LINK_TEXT = new Color(null, VersionGraphLayoutEngine
					.getIntProperty("vg.actionbox.link.color.red"),
					VersionGraphLayoutEngine
							.getIntProperty("vg.actionbox.link.color.green"),
					VersionGraphLayoutEngine
							.getIntProperty("vg.actionbox.link.color.blue"));
			// The disabled colour is a fixed mid grey. Unlike the link and background colours, it
			// is not read from properties.
			COLOR_ACTION_LINK_DISABLED = new Color(null, 127, 127, 127);
			COLOR_ACTION_BACKGROUND = new Color(null,
					VersionGraphLayoutEngine
							.getIntProperty("vg.actionbox.bg.color.red"),
					VersionGraphLayoutEngine
							.getIntProperty("vg.actionbox.bg.color.green"),
					VersionGraphLayoutEngine
							.getIntProperty("vg.actionbox.bg.color.blue"));
		}
	}

	/**
	 * Handles the paint event
	 * 
	 * @param e
	 *            Paint event parameters
	 */
	private void handlePaint(PaintEvent e) {
		Rectangle bounds = getBounds();

		GC gcBuffer = null;
		Image imgBuffer = null;

		try {
			/*
			 * Create (and draw) the image that we will be drawing to - so we
			 * don't get any screen flickering magic.
			 */
			imgBuffer = new Image(parent.getDisplay(), bounds.width + 2,
					bounds.height);
			// The buffer is 2 px wider than the control because the 'more' image is later placed 2
			// px past the right edge. For example, with a width of 1024 and a more image 20 wide,
			// it spans 1006 to 1026.
			gcBuffer = new GC(imgBuffer);

			/*
			 * Do the background setup
			 */
			gcBuffer.setFont(ACTION_FONT);
			int descent = gcBuffer.getFontMetrics().getDescent();

			gcBuffer.drawImage(imgActions, 0, 0);
			gcBuffer.drawImage(imgArrow, actionsBounds.width, 0);

			/*
			 * Draw the middle tiles
			 */
			int x = actionsBounds.width + arrowBounds.width;
			// Middle tiles stop here. The last one may run past this point, and the end tile drawn
			// afterwards covers the overrun, so keep that order.
			int width = bounds.width - tileEndBounds.width - moreImageBounds.width;

			// draw the middle tiles
			while (x < width) {
				gcBuffer.drawImage(imgTile, x, 0);
				x += tileBounds.width;
			}

			// draw the end tiles
			gcBuffer.drawImage(imgTileEnd, bounds.width
					- tileEndBounds.width - moreImageBounds.width, 0);

			/*
			 * Relocate the bounds for the 'more' buttons
			 */
			moreImageBounds.x = bounds.width - moreImageBounds.width + 2;

			// From here on, bounds.width is the right limit for action labels. For example, 1024 -
			// (10 end tile + 20 more + 2) = 992. The line above also moves the hit rectangle used
			// by the mouse handlers, so the 'more' button is only found at its real place after a
			// paint.
			bounds.width -= tileEndBounds.width + moreImageBounds.width + 2;

			// This is replaced on every paint. The popup built on a click uses whatever the last
			// paint left here, and an empty list disables the 'more' button.
			actionsNoFit = new ArrayList();

			/*
			 * Need to synchronize access to 'actions'
			 */
			List lstActions = null;
			synchronized (actionsMonitor) {
				if(null != actions){
					// This is a shallow snapshot, so a concurrent setActions cannot change the
					// list while it is being drawn. The Action objects are shared.
					lstActions = (ArrayList) actions.clone();
				}
			}

			if(null != lstActions){
				/*
				 * Need to synchronize access to 'actionLinks'
				 */
				synchronized (actionLinksMonitor) {
					/*
					 * Write out the function links.
					 */
					actionLinks.clear();
					// Mixed ascender and descender letters give the full line height used to
					// centre the text vertically.
					Point labelExtent = gcBuffer.textExtent("Wyjg");

					int xCur = actionsBounds.width + arrowBounds.width + COLUMN_GUTTER / 2;
					final int xLeftMargin = xCur;
					// For example, an actions image 24 high and text 16 high give 12 - 8 - 1 = 3.
					int yOffset = (actionsBounds.height / 2 - labelExtent.y / 2) - 1;
					int entryNum = 0;

					for (int i = 0, size = lstActions.size(); i < size; i++) {
						/*
						 * Check for non-null (for any junk on the end)
						 */
						final Action action = (Action) lstActions.get(i);
						// Null entries and Viewables reporting not viewable are skipped entirely.
						// They are neither drawn nor put in the 'more' list, and they do not count
						// toward entryNum.
						if( (action!= null) && (!(action instanceof Viewable) || ((Viewable) action).isViewable())){
						if (action instanceof Selectable) {
							((Selectable) action).useCheckedInterface(false);
						}

							// send to the 'more' menu if actions exceed MAX_ACTION_CELLS
							if(entryNum >= MAX_ACTION_CELLS ) {
								// entryNum counts every visible action, whether drawn or sent to
								// the 'more' list. From the thirteenth on, each one goes to the
								// 'more' list.
								xCur = bounds.width + 1;
							}

							boolean isEnabled = action.isEnabled();
							if (isEnabled) {
								gcBuffer.setForeground(COLOR_ACTION_LINK_TEXT);
							} else {
								gcBuffer.setForeground(COLOR_ACTION_LINK_DISABLED);
							}

							/*
							 * Draw the label if it fits - otherwise it goes to the 'more' menu
							 */
							final String actionName = stripAmpersands(action.getName());
							final Point actionLabelExtent = gcBuffer.textExtent(actionName);
							if ((xCur + actionLabelExtent.x) <= bounds.width) {

								gcBuffer.drawText(actionName, xCur, yOffset, true);

								// Draw underline for enabled modes
								if (isEnabled) {
									// The underline sits one pixel below the baseline: top + text
									// height - descent + 1.
									gcBuffer.drawLine(xCur, yOffset + actionLabelExtent.y - descent + 1, xCur + actionLabelExtent.x, yOffset + actionLabelExtent.y - descent + 1);
								}

								// Disabled actions are stored too. getSelectedLink filters them
								// out by isEnabled when the pointer is tested.
								actionLinks.add(new ActionLink(action,
										new Rectangle(xCur, yOffset,
												actionLabelExtent.x, actionLabelExtent.y)));

							} else {
								actionsNoFit.add(action);
							}

							// xCur still advances past an action that did not fit. Once one label
							// overflows, the following ones overflow too.
							xCur += actionLabelExtent.x + COLUMN_GUTTER;
							++entryNum;
						}	
					}
				}
			}

			/*
			 * If the 'more' button cannot be enabled - don't
			 */
			if (0 == actionsNoFit.size()) {
				imgActionsMore = imgActionsMoreDisabled;
				isMoreButtonEnabled = false;
			} else {
				// This keeps the hover or pressed image while the pointer is over the button.
				if ( !isInsideMoreButton) {
					imgActionsMore = imgActionsMoreNormal;
				}
				isMoreButtonEnabled = true;
			}

			// Draw the more image always
			gcBuffer.drawImage(imgActionsMore, moreImageBounds.x, 0);

			// Draw result to screen
			e.gc.drawImage(imgBuffer, 0, 0);
		} finally {
			// The GC is disposed before the image it draws on.
			if (null != gcBuffer && !gcBuffer.isDisposed()) {
				gcBuffer.dispose();
			}

			if (imgBuffer != null && !imgBuffer.isDisposed()) {
				imgBuffer.dispose();
			}
		}
	}

	/**
	 * Strip out the ampersands.
	 * 
	 * @param s
	 *            Text to strip
	 * @return The text without ampersands
	 */
	private String stripAmpersands(String s) {
		int idxAmp = -1;

		/*
		 * Remove ampersands
		 */
		while ((idxAmp = s.indexOf('&')) >= 0) {
			/*
			 * Operating on the last character
			 */
			if (idxAmp == s.length()) {
				return s.substring(0, idxAmp);
			}

			// Every '&' is removed, doubled ones included. For example, "&Check In" becomes "Check
			// In" and "A&&B" becomes "AB". A null name throws.
			s = s.substring(0, idxAmp) + s.substring(idxAmp + 1);
		}
		return s;
	}

	/**
	 * Handles the mouse click
	 * 
	 * @param event
	 *            Event for the mouse click
	 */
	private void handleMouseClick(MouseEvent event) {
		ActionLink link = getSelectedLink(event.x, event.y);

		/*
		 * If its over a link
		 */
		if (null != link) {
			Action action = link.getAction();
			action.execute();
			/*
			 * If its over the more button
			 */
		} else if (isMoreButtonEnabled && isInsideMoreButton) {
			// Kill the old popup menu
			if (null != popupMenu && !popupMenu.isDisposed()) {
				// The previous popup is disposed before a new one is built, so at most one exists.
				popupMenu.setVisible(false);
				popupMenu.dispose();
				popupMenu = null;
			}

			// Get the new menu - show
			if(null != menuFactory){
				// The menu lists the actions the last paint could not fit.
				popupMenu = menuFactory.buildVGMenu(this,actionsNoFit);
				popupMenu.setVisible(true);
			}

			/*
			 * Change the 'more'-button to 'pressed' state
			 */
			imgActionsMore = imgActionsMorePressed;
			redraw();
		}
	}

	/**
	 * Handles the mouse hover
	 * 
	 * @param event
	 *            Event for the mouse hover
	 */
	private void handleMouseHover(MouseEvent event) {
		ActionLink link = getSelectedLink(event.x, event.y);

		/*
		 * If its over a link - set the tooltip text
		 */
		if (null != link) {
			setToolTipText(link.getAction().getDescription());
		} else {
			setToolTipText("");
		}
	}

	/**
	 * Handles the mouse move
	 * 
	 * @param event
	 *            Event for the mouse move
	 */
	private void handleMouseMove(MouseEvent event) {
		ActionLink link = getSelectedLink(event.x, event.y);

		/*
		 * If its over a link - change the cursor
		 */
		if (null != link) {
			if ( !isCursorHand) {
				isCursorHand = true;
				setCursor(CURSOR_HAND);
			}
		} else {
			/*
			 * Put back the original
			 */
			if (isCursorHand) {
				isCursorHand = false;
				setCursor(null);
			}

			// The tooltip is cleared when the pointer leaves a link, so hovering over the gaps
			// shows nothing.
			setToolTipText("");
		}

		/*
		 * Handle the more button
		 */
		if (isMoreButtonEnabled && moreImageBounds.contains(event.x, event.y)) {
			isInsideMoreButton = true;

			imgActionsMore = imgActionsMoreOver;
			redraw();
		} else if (isMoreButtonEnabled && isInsideMoreButton) {
			isInsideMoreButton = false;
			imgActionsMore = imgActionsMoreNormal;
			redraw();
		}
	}

	/**
	 * Handle the mouse exit
	 * 
	 * @param event
	 *            Event for exit
	 */
	private void handleMouseExit(MouseEvent event) {
		if (isMoreButtonEnabled && isInsideMoreButton) {
			isInsideMoreButton = false;
			imgActionsMore = imgActionsMoreNormal;
			redraw();
		}
	}

	/**
	 * Handles the mouse enter
	 * 
	 * @param event
	 *            Event for enter
	 */
	private void handleMouseEnter(MouseEvent event) {
		/*
		 * Handle the more button
		 */
		if (isMoreButtonEnabled && moreImageBounds.contains(event.x, event.y)) {
			isInsideMoreButton = true;

			imgActionsMore = imgActionsMoreOver;
			redraw();
		}
	}

	/**
	 * Handles the widget disposal
	 */
	private void handleWidgetDispose() {
		if (--instanceCount > 0) {
			return;
		}

		/*
		 * Dispose of the new resources
		 */
		if ( !CURSOR_HAND.isDisposed()) {
			CURSOR_HAND.dispose();
		}

		if ( !COLOR_ACTION_LINK_TEXT.isDisposed()) {
			COLOR_ACTION_LINK_TEXT.dispose();
		}

		if ( !COLOR_ACTION_LINK_DISABLED.isDisposed()) {
			COLOR_ACTION_LINK_DISABLED.dispose();
		}

		if ( !COLOR_ACTION_BACKGROUND.isDisposed()) {
			COLOR_ACTION_BACKGROUND.dispose();
		}


		if ( !ACTION_FONT.isDisposed()) {
			ACTION_FONT.dispose();
		}
		CURSOR_HAND = null;
	}

	/**
	 * Returns the action link selected using the mouse - will return
	 * <code>null</code> if no link found
	 * 
	 * @param x
	 *            Mouse X location
	 * @param y
	 *            Mouse Y location
	 * @return Action/link the user selected using the mouse
	 */
	private ActionLink getSelectedLink(int x, int y) {
		/*
		 * Sync the 'actionLinks'
		 */
		List links = null;
		synchronized (actionLinksMonitor) {
			/*
			 * Copy the ArrayList
			 */
			links = (List) actionLinks.clone();
		}

		/*
		 * Look for the links.
		 */
		if (null != links) {
			Iterator iterator = links.iterator();
			while (iterator.hasNext()) {
				ActionLink link = (ActionLink) iterator.next();

				/*
				 * Rectangle contains points
				 */
				if (link.containsPoint(x, y)) {
					/*
					 * Only enabled actions can be selected
					 */
					Action action = link.getAction();
					// A disabled link returns null, so it gets no hand cursor, no tooltip and no
					// execute.
					if (action.isEnabled()) {
						return link;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Sets the actions handled by this item
	 * 
	 * @param actions
	 *            An action array
	 * @see com.jalteza.infrastructure.ui.widget.Action
	 */
	public void setActions(ArrayList actions) {
		synchronized (actionsMonitor) {
			// The list is kept by reference and copied at each paint. No redraw is requested, so
			// the change shows at the next paint.
			this.actions = actions;
		}
	}

	/**
	 * Returns a `ArrayList' of ActionLinks representing the links being
	 * processed by this box
	 * 
	 * @return an ArrayList of links for this box
	 */
	public List getActionLinks() {
		synchronized (actionLinksMonitor) {
			return actionLinks;
		}
	}

	/**
	 * Returns the list of actions for this action bar
	 * @return The action list
	 */
	public List getActions(){
		synchronized (actionsMonitor) {
			return actions;	
		}
	}

}
