package com.jalteza.ui.widget.versiongraph;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.resource.ResourceSubstring;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.event.VersionGraphEvent;
import com.jalteza.ui.event.VersionGraphListener;
import com.jalteza.ui.widget.model.StringMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * Canvas widget used to draw a version graph.
 *
 *
 */
public class VGCanvas extends Canvas implements VersionGraphListener, VersionGraphControllerListener {

    private static final Logger logger = Logger.getLogger(VGCanvas.class);

    /** Whether the style-related values have already been initialized. */
    private static boolean controlParametersInitialized = false;

    /**
     * The colors to use for drawing.
     */

    private static Color COLOR_MASTER_HIGHLITE = null;
    private static Color COLOR_UNCONFIRMED_REGION = null;
    private static Color COLOR_UNCONFIRMED_BORDER = null;
    private static Color COLOR_MASTER_EDGE = null;
    private static Color COLOR_ALTERNATE_EDGE = null;
    private static Color COLOR_MASTER_FONT = null;
    private static Color COLOR_ALTERNATE_FONT = null;
    private static Color COLOR_SELECTED_INFOTEXT_BACKGROUND = null;
    private static Color COLOR_MULTI_SELECTED_INFOTEXT_BACKGROUND = null;
    private static Color COLOR_INFOTEXT_LINK = null;
    private static Color COLOR_INFOTEXT_ROLLOVER = null;
    private static Color COLOR_SELECTED_EDGE = null;


    /**
     * Arrow-drawing parameters.
     */

    private static int MASTER_EDGE_THICKNESS;

    private static int ALTERNATE_EDGE_THICKNESS;
    private static int ALTERNATE_EDGE_HALO_THICKNESS;
    private static int EDGE_GAP;
    private static int BOTTOM_GAP;
    private static int TOP_GAP = 7;

    private static int MASTER_REGION_HEIGHT;

    /**
     * Offline regions.
     */

    private static int UNCONFIRMED_REGION_HEIGHT;
    private static int UNCONFIRMED_REGION_LEADING;
    private static int UNCONFIRMED_REGION_TRAILING;

    /**
     * The fonts.
     */

    private static Font MASTER_FONT = null;
    private static Font ALTERNATE_FONT = null;
    private static Font UNCONFIRMED_FONT = null;

    /** Image cache supplied through construction. Not owned by this class, so this class should not dispose this. */
    private ImageCache imgCache = null;

    /** Model supplied through construction. It will not be disposed by this class. */
    private VGModel model;

    /**
     * The paint buffer. Depending upon canvas size and graph size, this can get
     * big.
     */
    private static Image imgBuffer = null;

    /**
     * Images used to draw edges.
     */
    private static Image imgLeftElbow = VGModel.getImgLeftElbow();
    /**
     * These static fields are filled at class initialization from VGModel, and the bounds below
     * read from them, so the elbow images must exist before this class is first loaded.
     */
    private static Image imgRightElbow = VGModel.getImgRightElbow();
    private static Image imgRightDownElbow = VGModel.getImgRightDownElbow();
    private static Image imgLeftUpElbow = VGModel.getImgLeftUpElbow();

    private static Image imgLeftElbowSelected = VGModel.getImgLeftElbowSelected();
    private static Image imgRightElbowSelected = VGModel.getImgRightElbowSelected();
    private static Image imgRightDownElbowSelected = VGModel.getImgRightDownElbowSelected();
    private static Image imgLeftUpElbowSelected = VGModel.getImgLeftUpElbowSelected();

    /**
     * Frequently used bounds rectangles for images to draw edges.
     */
    private static Rectangle leftElbowBounds = imgLeftElbow.getBounds();
    private static Rectangle leftUpElbowBounds = imgLeftUpElbow.getBounds();
    private static Rectangle rightElbowBounds = imgRightElbow.getBounds();

    private static  Rectangle rightDownElbowBounds = new Rectangle(imgRightDownElbow.getBounds().x, imgRightDownElbow.getBounds().y, imgRightDownElbow.getBounds().width,
            imgRightDownElbow.getBounds().height);

    /**
     * Everything needed to paint arrowheads.
     */
    private static final int ARROWHEAD_WIDTH = 12;
    private static final int ARROWHEAD_LENGTH = 14;
    private static final double ARROW_ANGLE = Math.toRadians(45d);
    private static final double ARROW_ANGLE_SIN = Math.sin(ARROW_ANGLE);
    private static final double ARROW_ANGLE_COS = Math.cos(ARROW_ANGLE);
    /**
     * With the 45-degree angle and length 14: sin(45°) * 14 ≈ 9.9, truncated to 9.
     */
    private static final int DOWN_ARROW_VERTICAL_GAP = (int)(ARROW_ANGLE_SIN * ARROWHEAD_LENGTH);
    /**
     * cos(45°) * 14 also truncates to 9, and the right-down elbow image's width is added.
     * drawDownEdge uses this to pull an offset edge back from the target's left side.
     */
    private static final int DOWN_ARROW_HORIZONTAL_GAP = (int)(ARROW_ANGLE_COS * ARROWHEAD_LENGTH) + imgRightDownElbow.getBounds().width;

    /**
     * The parent composite class. Used to do initial painting.
     */
    private Composite parent = null;

    /** A display reference cached during listener initialization. */
    private Display parentDisplay = null;

    /**
     * Scrolling offset.
     */
    private int curX = 0;
    /**
     * Scroll offset of the view into the graph, in pixels. Every drawing helper subtracts it, so
     * drawing into the cached full-graph buffer needs both offsets set to 0.
     */
    private int curY = 0;

    /**
     * Scrollbars.
     */
    private ScrollBar horizontalScroll = null;
    private ScrollBar verticalScroll = null;

    /**
     * Unique ID of selected node.
     */
    private Identifier selectedNodeId_A = null;

    /** Selected node at point A. */
    private GraphGuideNode selectedNode_A = null;

    /**
     * Unique ID of selcted node for 'compare with'.
     */
    private Identifier selectedNodeId_B = null;

    /** Selected node at point B. */
    private GraphGuideNode selectedNode_B = null;

    /** Node that's currently rolled over. */
    private GraphGuideNode rolledOverNode = null;

    /** Link that's currently rolled over. */
    private StringMetaData rolledOverLink = null;

    /**
     * Synchronizes access to the nodes.
     */
    private Object selectedNodeAccessMonitor = new Object();

    /**
     * Indicates whether or not we should attempt to scroll the selected node into view.
     */
    private boolean tryToScrollNode = true;

    /**
     * InfoBar management.
     */
    private InfoBar infoBar = null;
    /**
     * Only its width is read, as the info bar's left edge.
     */
    private Rectangle rectMaster = null;

    /**
     * List of arrow points.
     */
    private List upDownArrowList = new ArrayList();

    /**
     * List of elbows.
     */
    private List elbowList = new ArrayList();

    /** Employed to determine whether or not the version graph tool-tip needs to be updated. */
    private String curToolTip = null;

    /** Used to control access to <code>curToolTip</code> parameter. */
    private Object toolTipSyncObject = new Object();

    /** Objects used to synchronized the Java cursor display. */
    private Object cursorSyncObject = new Object();
    private boolean cursorHandShowing = false;

    /** Determines whether or not the 'please wait' screen is drawn during paint operations. */
    private boolean showPleasWaitScreen = true;

    /**
     * The 'hand' cursor to indicate the mouse is positioned to allow mouse
     * interactions.
     */
    private Cursor CURSOR_HAND = new Cursor(getDisplay(), SWT.CURSOR_HAND);

    /* The paint listeners employed by this class. Saved off so they can be removed when the class is disposed. */
    private PaintListener parentPaintListener = null;
    private PaintListener superPaintListener = null;
    private ControlListener controlListener = null;
    private SelectionListener horizontalScrollSelectionListener = null;
    private SelectionListener verticalScrollSelectionListener = null;
    private MouseTrackListener superMouseTrackListener = null;
    private MouseMoveListener superMouseMoveListener = null;
    private KeyAdapter keyAdapter = null;
    private KeyAdapter ancestorKeyAdapter = null;

    /**
     * Canvas constructor.
     *
     * @param parent The parent Composite.
     * @param model The VG model.
     * @param imgCache An initialized image cache supplied by this application.
     */
    public VGCanvas(Composite parent, VGModel model, ImageCache imgCache) {
        // With NO_BACKGROUND, SWT does not clear the canvas before painting; the paint handler
        // covers the whole client area itself.
        super(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.NO_BACKGROUND);

        // Save off the parent, the model, and the image cache.
        this.parent = parent;
        this.model = model;
        this.imgCache = imgCache;

        // Set the version graph's background color.
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

        // Finish loading control values and initialize listeners.
        initControlValues();
        // initControlValues comes first so the shared colors and fonts exist before the paint
        // listeners are registered.
        initListeners();
    }

    /**
     * Ask the model to refresh itself.
     */
    public void refresh() {
        if (null != model) {
            model.refresh();
        }
    }

    /**
     * Initializes default style values for the version graph control.
     */
    private void initControlValues() {

        // Only the first canvas constructed, or the first after a dispose, creates the shared
        // colors and fonts; later instances reuse the static ones.
        if (!controlParametersInitialized) {

            /* Mark the style-based control values as initialized. */
            controlParametersInitialized = true;

            /* Set the colors. */
            COLOR_MASTER_HIGHLITE = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.master.region.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.master.region.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.master.region.color.blue"));

            COLOR_UNCONFIRMED_REGION = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.unconf.background.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.unconf.background.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.unconf.background.color.blue"));

            COLOR_UNCONFIRMED_BORDER = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.unconf.foreground.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.unconf.foreground.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.unconf.foreground.color.blue"));

            COLOR_MASTER_EDGE = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.arrow.master.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.arrow.master.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.arrow.master.color.blue"));

            COLOR_ALTERNATE_EDGE = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.arrow.alt.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.arrow.alt.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.arrow.alt.color.blue"));

            COLOR_SELECTED_EDGE = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.arrow.selected.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.arrow.selected.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.arrow.selected.color.blue"));

            COLOR_MASTER_FONT = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.master.font.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.master.font.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.master.font.color.blue"));

            COLOR_ALTERNATE_FONT = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.alt.font.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.alt.font.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.alt.font.color.blue"));

            COLOR_SELECTED_INFOTEXT_BACKGROUND = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.selected.bbox.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.selected.bbox.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.selected.bbox.color.blue"));

            COLOR_MULTI_SELECTED_INFOTEXT_BACKGROUND = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.multiselected.bbox.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.multiselected.bbox.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.multiselected.bbox.color.blue"));

            COLOR_INFOTEXT_LINK = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.master.link.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.master.link.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.master.link.color.blue"));

            COLOR_INFOTEXT_ROLLOVER = new Color(null, VersionGraphLayoutEngine.getIntProperty("vg.master.link.rollover.color.red"),
            VersionGraphLayoutEngine.getIntProperty("vg.master.link.rollover.color.green"), VersionGraphLayoutEngine.getIntProperty("vg.master.link.rollover.color.blue"));

            /* Set the edge draw parameters. */
            MASTER_EDGE_THICKNESS = VersionGraphLayoutEngine.getIntProperty("vg.arrow.master.weight");
            ALTERNATE_EDGE_THICKNESS = VersionGraphLayoutEngine.getIntProperty("vg.arrow.alt.weight");
            ALTERNATE_EDGE_HALO_THICKNESS = VersionGraphLayoutEngine.getIntProperty("vg.arrow.alt.halowidth");
            EDGE_GAP = VersionGraphLayoutEngine.getIntProperty("vg.arrow.gap");
            BOTTOM_GAP = VersionGraphLayoutEngine.getIntProperty("vg.bottom.arrow.gap");

            /* Set the offline region parameters. */
            UNCONFIRMED_REGION_HEIGHT = VersionGraphLayoutEngine.getIntProperty("vg.y.unconf.height");
            UNCONFIRMED_REGION_LEADING = VersionGraphLayoutEngine.getIntProperty("vg.x.unconfrl.strut");
            UNCONFIRMED_REGION_TRAILING = VersionGraphLayoutEngine.getIntProperty("vg.x.unconflr.strut");

            /* Set the size of the colored 'track' region. */
            MASTER_REGION_HEIGHT = VersionGraphLayoutEngine.getIntProperty("vg.master.region.height");

            /* Set the fonts. */
            MASTER_FONT = Resources.createFont(getDisplay(), "vg.master.font", "vg.master.fontsize", "vg.master.fontstyle");
            ALTERNATE_FONT = Resources.createFont(getDisplay(), "vg.alt.font", "vg.alt.fontsize", "vg.alt.fontstyle");
            UNCONFIRMED_FONT = Resources.createFont(getDisplay(), "vg.unconf.font", "vg.unconf.fontsize", "vg.unconf.fontstyle");
        }
    }

    /**
     * Initializes listeners for the Version Graph window.
     *
     */
    private void initListeners() {

        // Create the grid layout and set the preferred size.
        final GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;

        setLayout(layout);
        setLayoutData(new GridData(GridData.FILL_BOTH));

        parentDisplay = getDisplay();
        setBackground(parentDisplay.getSystemColor(SWT.COLOR_WHITE));

        // Register for model updates.
        model.addListener(this);

        // Add a dispose listener.
        addDisposeListener(new DisposeListener() {

            // The colors, fonts and paint buffer are static and shared by every instance.
            // Disposing this canvas disposes them and clears the flag so the next canvas
            // constructed recreates them.
            public void widgetDisposed(DisposeEvent e) {

                // Allow the style values to be re-initialized.
                controlParametersInitialized = false;

                // Dispose of any resources acquired during initialization of this class.
                if (null != CURSOR_HAND && !CURSOR_HAND.isDisposed()) {
                    CURSOR_HAND.dispose();
                }

                if (null != imgBuffer && !imgBuffer.isDisposed()) {
                    imgBuffer.dispose();
                }
                imgBuffer = null;

                /* Dispose colors. */
                if (null != COLOR_MASTER_HIGHLITE && !COLOR_MASTER_HIGHLITE.isDisposed()) {
                    COLOR_MASTER_HIGHLITE.dispose();
                }

                if (null != COLOR_UNCONFIRMED_REGION && !COLOR_UNCONFIRMED_REGION.isDisposed()) {
                    COLOR_UNCONFIRMED_REGION.dispose();
                }

                if (null != COLOR_UNCONFIRMED_BORDER && !COLOR_UNCONFIRMED_BORDER.isDisposed()) {
                    COLOR_UNCONFIRMED_BORDER.dispose();
                }

                if (null != COLOR_MASTER_EDGE && !COLOR_MASTER_EDGE.isDisposed()) {
                    COLOR_MASTER_EDGE.dispose();
                }

                if (null != COLOR_ALTERNATE_EDGE && !COLOR_ALTERNATE_EDGE.isDisposed()) {
                    COLOR_ALTERNATE_EDGE.dispose();
                }

                if (null != COLOR_SELECTED_EDGE && !COLOR_SELECTED_EDGE.isDisposed()) {
                    COLOR_SELECTED_EDGE.dispose();
                }

                if (null != COLOR_MASTER_FONT && !COLOR_MASTER_FONT.isDisposed()) {
                    COLOR_MASTER_FONT.dispose();
                }

                if (null != COLOR_ALTERNATE_FONT && !COLOR_ALTERNATE_FONT.isDisposed()) {
                    COLOR_ALTERNATE_FONT.dispose();
                }

                if (null != COLOR_SELECTED_INFOTEXT_BACKGROUND && !COLOR_SELECTED_INFOTEXT_BACKGROUND.isDisposed()) {
                    COLOR_SELECTED_INFOTEXT_BACKGROUND.dispose();
                }

                if (null != COLOR_MULTI_SELECTED_INFOTEXT_BACKGROUND && !COLOR_MULTI_SELECTED_INFOTEXT_BACKGROUND.isDisposed()) {
                    COLOR_MULTI_SELECTED_INFOTEXT_BACKGROUND.dispose();
                }

                if (null != COLOR_INFOTEXT_LINK && !COLOR_INFOTEXT_LINK.isDisposed()) {
                    COLOR_INFOTEXT_LINK.dispose();
                }

                if (null != COLOR_INFOTEXT_ROLLOVER && !COLOR_INFOTEXT_ROLLOVER.isDisposed()) {
                    COLOR_INFOTEXT_ROLLOVER.dispose();
                }

                /* Dispose fonts. */
                if (null != MASTER_FONT && !MASTER_FONT.isDisposed()) {
                    MASTER_FONT.dispose();
                }

                if (null != ALTERNATE_FONT && !ALTERNATE_FONT.isDisposed()) {
                    ALTERNATE_FONT.dispose();
                }

                if (null != UNCONFIRMED_FONT && !UNCONFIRMED_FONT.isDisposed()) {
                    UNCONFIRMED_FONT.dispose();
                }

                /* Remove listeners. */
                if (null != parentPaintListener) {
                    parent.removePaintListener(parentPaintListener);
                }

                if (null != superPaintListener) {
                    VGCanvas.super.removePaintListener(superPaintListener);
                }

                if (null != controlListener) {
                    removeControlListener(controlListener);
                }

                if (null != horizontalScrollSelectionListener && (null != horizontalScroll && !horizontalScroll.isDisposed())) {
                    horizontalScroll.removeSelectionListener(horizontalScrollSelectionListener);
                }

                if (null != verticalScrollSelectionListener && (null != verticalScroll && !verticalScroll.isDisposed())) {
                    verticalScroll.removeSelectionListener(verticalScrollSelectionListener);
                }

                if (null != superMouseTrackListener) {
                    VGCanvas.super.removeMouseTrackListener(superMouseTrackListener);
                }

                if (null != superMouseMoveListener) {
                    VGCanvas.super.removeMouseMoveListener(superMouseMoveListener);
                }

                if (null != keyAdapter) {
                    removeKeyListener(keyAdapter);
                }

                if (null != ancestorKeyAdapter) {
                    Composite ancestor = parent;
                    while (!(ancestor instanceof Shell) && !ancestor.isDisposed()) {
                        ancestor = ancestor.getParent();
                        if (null == ancestor || ancestor.isDisposed()) {
                            break;
                        }
                        ancestor.removeKeyListener(ancestorKeyAdapter);
                    }
                }
            }
        });

        // Only removes itself once the canvas is disposed. The canvas is painted after its parent
        // over the same area, so this asks no redraw of it: under GTK that paints the parent
        // again, endlessly.
        parent.addPaintListener(parentPaintListener = new PaintListener() {

            public void paintControl(PaintEvent e) {

                if (VGCanvas.this.isDisposed()) {

                    // Since the widget is disposed, go ahead and clean up listeners.
                    parent.removePaintListener(this);
                }
            }
        });

        // Add a paint listener.
        super.addPaintListener(superPaintListener = new PaintListener() {

            // Paints in two stages. The whole graph is rendered once into the static imgBuffer in
            // graph coordinates and reused until something disposes it and sets it to null. Every
            // paint then copies the visible slice into a client-sized image, adds the selection
            // overlays, header bar and info bar, and blits that image in one drawImage call.
            public void paintControl(PaintEvent e) {

                try {

                    // Get the client area and the graph rectangle.
                    final Rectangle clientRect = getClientArea();
                    final Rectangle graphRect = model.getGraphRect();

                    // Check to see if we have an error.
                    if (0 == graphRect.width && 0 == graphRect.height && 0 == graphRect.x && 0 == graphRect.y) {

                        // Something's amiss; paint an error screen.
                        final GC gc = e.gc;
                        paintErrorScreen(gc, clientRect);
                        return;
                    }

                    // Check to see if the paint buffer (image) has been initialized.
                    if (null == imgBuffer) {

                        // Reset the drawing offset. We're painting the version graph from the beginning.
                        final int saveCurX = curX, saveCurY = curY;
                        // Every drawing helper subtracts curX and curY, so both must be zero while
                        // the cached buffer is built; otherwise the cache would hold the current
                        // scroll position. The saved offsets are put back after the build.
                        curX = curY = 0;

                        // Paint the 'please wait' message.
                        final GC gc = e.gc;

                        if (showPleasWaitScreen) {

                            paintPleaseWaitScreen(gc, clientRect);
                            showPleasWaitScreen = false;
                        }

                        GC gcBuffer = null;

                        try {

                            final GraphGuideNode root = model.getRoot();
                            if (null == root) {

                                paintErrorScreen(gc, clientRect);
                                return;
                            }

                            // Set the max scroll values.
                            setMaxScrollValues(clientRect);

                            // Initialize the image buffer.
                            imgBuffer = new Image(getDisplay(), graphRect.width, (graphRect.height > MASTER_REGION_HEIGHT ? graphRect.height : MASTER_REGION_HEIGHT));
                            // The image created above is at least MASTER_REGION_HEIGHT tall, so a
                            // graph shorter than the master strip still gets the full strip from
                            // paintMainTrackHighlight.
                            gcBuffer = new GC(imgBuffer);

                            // Draw the main-track highlight.
                            paintMainTrackHighlight(gcBuffer, graphRect);

                            // Draw the tree nodes.
                            paintTreeNodes(gcBuffer, root, new ArrayList());

                            // Initialize the up/down arrow list and elbow list.
                            upDownArrowList = new ArrayList();
                            elbowList = new ArrayList();

                            // Draw the edges, and then the arrows and elbows.
                            paintEdges(gcBuffer, root, new ArrayList(), true);
                            // Order matters here. Vertical runs and their white halos are drawn
                            // after all horizontal edges, so a halo overwrites any horizontal line
                            // it crosses below the master strip. Elbow images go last and sit on
                            // top of both. paintEdges fills both lists as a side effect, which is
                            // why they are reset just before it.
                            paintUpDownArrows(gcBuffer, upDownArrowList);
                            paintElbows(gcBuffer, elbowList);

                        } finally {

                            if (null != gcBuffer) {
                                gcBuffer.dispose();
                            }
                        }

                        // Restore the drawing offset.
                        curX = saveCurX;
                        curY = saveCurY;
                    }

                    // Draw to the paint buffer.
                    GC gcBuffer = null;
                    Image viewBuffer = null;

                    try {

                        // Imitialize the buffer based upon the client area.
                        viewBuffer = new Image(getDisplay(), clientRect.width, clientRect.height);
                        gcBuffer = new GC(viewBuffer);

                        final Rectangle imageRect = imgBuffer.getBounds();

                        // Draw the image.
                        int srcX = (curX > 0 ? curX : 0);
                        int srcY = (curY > 0 ? curY : 0);

                        // The source slice starts at the scroll offset and runs to the image's
                        // right or bottom edge, copied 1:1 to the view origin. With an image 1200
                        // wide and curX 300, columns 300–1199 land at x 0–899. Once curX reaches
                        // the width, the slice width is 0.
                        int srcWidth = ((imageRect.width - curX > 0) ? imageRect.width - curX : 0);
                        int srcHeight = ((imageRect.height - curY > 0) ? imageRect.height - curY : 0);

                        int destWidth = srcWidth;
                        int destHeight = srcHeight;

                        gcBuffer.drawImage(imgBuffer, srcX, srcY, srcWidth, srcHeight, 0, 0, destWidth, destHeight);

                        // Paint the track highlight if applicable.
                        if (curY < MASTER_REGION_HEIGHT && ((graphRect.width - curX) < clientRect.width)) {

                            // Extends the master strip past the cached image when the graph ends
                            // inside the view. With graph width 500, curX 0 and client width 800,
                            // this fills x 500 to 800, MASTER_REGION_HEIGHT - curY pixels tall.
                            gcBuffer.setForeground(COLOR_MASTER_HIGHLITE);
                            gcBuffer.setBackground(COLOR_MASTER_HIGHLITE);
                            gcBuffer.fillRectangle(graphRect.width - curX, 0, clientRect.width - (graphRect.width - curX), (MASTER_REGION_HEIGHT - curY));
                        }

                        // Draw letters over nodes.
                        synchronized (selectedNodeAccessMonitor) {

                            // Selection overlays go onto the per-paint image, never into the
                            // cached buffer, so a selection change needs only a redraw, not a
                            // rebuild.
                            if (null != selectedNode_A) {

                                if (tryToScrollNode) {

                                    // Cleared before scrolling so the repaint triggered below does
                                    // not try again; selection() sets it back to true for each new
                                    // selection.
                                    tryToScrollNode = false;

                                    // Adjust the scroll bars as appropriate.
                                    Rectangle nodeBounds = selectedNode_A.getNodeBounds();
                                    final Point bottomRight = new Point((nodeBounds.x + nodeBounds.width), (nodeBounds.y + nodeBounds.height));

                                    final boolean nodeScrolledIntoView = scrollSelectionIntoView(clientRect, bottomRight);

                                    if (nodeScrolledIntoView) {

                                        // Skip the letter overlays; the triggered redraw will paint them.
                                        redraw();
                                        return;
                                    }
                                }

                                /* Paint the selected edges. */
                                if (!selectedNode_A.isPeripheralVisionNode()) {
                                    paintSelectedEdges(gcBuffer);
                                }
                            }

                            // Paint 'compare with' node and overlays.
                            if (null != selectedNode_A && null != selectedNode_B) {

                                // Paint the node.
                                paintNode(gcBuffer, selectedNode_B, model.getSelectedDocumentImage(selectedNode_B), model.getEmailAdornment(), true);

                                // Draw the overlays.
                                paintLetterOverlay(gcBuffer, selectedNode_A, model.getOverlayA(selectedNode_A.isMaster()));
                                paintLetterOverlay(gcBuffer, selectedNode_B, model.getOverlayB(selectedNode_B.isMaster()));
                            }
                        }

                        // Paint the header bar images.
                        paintMasterAlternateBar(gcBuffer, clientRect);

                        // Update the info-bar (if present).
                        if (null != infoBar && infoBar.isVisible()) {

                            // The info bar is laid out again on every paint using the current
                            // client area.
                            infoBar.setDrawArea(new Rectangle(rectMaster.width, clientRect.y, clientRect.width, clientRect.height));
                            infoBar.paint(gcBuffer);
                        }

                        final GC gc = e.gc;
                        // The canvas is created with NO_BACKGROUND, so this single blit of a full
                        // client-sized image is what covers the whole area on each paint.
                        gc.drawImage(viewBuffer, 0, 0);

                    } finally {
                        if (null != gcBuffer) {
                            gcBuffer.dispose();
                        }

                        if (null != viewBuffer) {
                            viewBuffer.dispose();
                        }
                    }

                } catch (SWTError error) {

                    // An SWTError during painting is logged together with the full-graph size and
                    // every node, and is not rethrown from the paint callback.
                    logger.error("SWT Error repainting version map: ", error);

                    final Rectangle graphRect = model.getGraphRect();

                    logger.info("Creating version map for document with ID: " + model.getDocumentId());
                    logger.info("Memory buffer needed to draw entire version map, width=" + graphRect.width + ", height=" + graphRect.height);

                    final List nodeList = model.getNodeList();

                    logger.info("Number of nodes in graph: " + nodeList.size());

                    for (final Iterator iterator = nodeList.iterator(); iterator.hasNext();) {

                        final GraphGuideNode guideNode = (GraphGuideNode) iterator.next();
                        logger.info(guideNode.toString());
                    }

                    logger.info("***********************************");
                    error.printStackTrace();
                }
            }
        });

        // Add a control listener.
        addControlListener(controlListener = new ControlListener() {

            public void controlMoved(ControlEvent e) {
                // Nothing to do.
            }

            public void controlResized(ControlEvent e) {

                // Check to see if this widget has been disposed.
                if (!VGCanvas.this.isDisposed()) {

                    // A resize changes how much of the graph fits, so the scroll limits are
                    // recomputed before redrawing.
                    final Rectangle curSize = ((Composite) e.getSource()).getClientArea();

                    setMaxScrollValues(curSize);
                    redraw();

                } else {

                    /* Remove ourselves as a listener. */
                    parent.removeControlListener(this);
                }
            }
        });

        // Initialize scroll bars with an increment and max value.
        horizontalScroll = getHorizontalBar();
        // Moves 20 pixels per arrow click; the real maximum is set by setMaxScrollValues once the
        // graph size is known.
        horizontalScroll.setIncrement(20);
        horizontalScroll.setMaximum(19);

        verticalScroll = getVerticalBar();
        verticalScroll.setIncrement(20);
        verticalScroll.setMaximum(19);

        // Listen for scrollbar movement.
        horizontalScroll.addSelectionListener(horizontalScrollSelectionListener = new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {

                // curX mirrors the bar's selection and is used as-is by every drawing helper.
                curX = horizontalScroll.getSelection();
                redraw();
            }

            public void widgetDefaultSelected(SelectionEvent e) {

                curX = horizontalScroll.getSelection();
                redraw();
            }
        });

        verticalScroll.addSelectionListener(verticalScrollSelectionListener = new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {

                curY = verticalScroll.getSelection();
                redraw();
            }

            public void widgetDefaultSelected(SelectionEvent e) {

                curY = verticalScroll.getSelection();
                redraw();
            }
        });

        // Acquire focus.
        setFocus();

        // Add a mouse track listener (used to trigger a 'first' tool-tip on 'mouse enter').
        super.addMouseTrackListener(superMouseTrackListener = new MouseTrackListener() {

            // Flag used to determine whether or not we we have yet to manually trigger the tool-tip.
            private boolean toolTipInitialized = false;

            public void mouseEnter(MouseEvent e) {

                /* Force the tool-tip to initialize. */
                if (!toolTipInitialized) {

                    setToolTipText("TOOL TIP");
                    setToolTipText("");

                    // Never do this step again.
                    toolTipInitialized = true;
                }

                /*
                 * Check to see if the mouse is rolling over any links. These could appear if the mouse re-enters the drawing area without
                 * first moving over a link.
                 */
                if (null != rolledOverNode && null != rolledOverLink) {

                    restoreRolledOverLink(rolledOverNode, rolledOverLink);
                    rolledOverNode = null;
                    rolledOverLink = null;
                }
            }

            public void mouseExit(MouseEvent e) {

                /* If we are rolling over a link, cancel it. */
                if (null != rolledOverNode && null != rolledOverLink) {

                    restoreRolledOverLink(rolledOverNode, rolledOverLink);
                    rolledOverNode = null;
                    rolledOverLink = null;
                }
            }

            public void mouseHover(MouseEvent e) {

                if (null == model || null == model.getNodeList()) {
                    return;
                }

                final List nodeList = model.getNodeList();
                final Point normalizedPoint = normalizePoint(new Point(e.x, e.y));

                // There is no break, so when several nodes return a tip for the point, the last
                // one in the list wins.
                for (final Iterator iterator = nodeList.iterator(); iterator.hasNext();) {

                    final GraphGuideNode node = (GraphGuideNode) iterator.next();

                    /* See if the node is configured to display Tool Tip text on hover. */
                    final String tooltip = node.getToolTip(normalizedPoint);

                    if (null != tooltip) {

                        /* Set the Tool Tip text so that the initial hover over the node will cause the Tool Tip to get painted. */
                        synchronized (toolTipSyncObject) {

                            curToolTip = tooltip;
                            setToolTipText(curToolTip);
                        }
                    }
                }
            }
        });

        // Listen for mouse movement.
        super.addMouseMoveListener(superMouseMoveListener = new MouseMoveListener() {

            // Flag used to determine whether or not we we have yet to manually trigger the tool-tip.
            private boolean toolTipInitialized = false;

            public void mouseMove(final MouseEvent e) {

                if (null == model || null == model.getNodeList()) {
                    return;
                }

                synchronized (toolTipSyncObject) {

                    /* Force the tool-tip to initialize. */
                    if (!toolTipInitialized) {

                        setToolTipText("TOOL TIP");
                        setToolTipText("");

                        // Never do this step again.
                        toolTipInitialized = true;
                    }

                    /* See if the current Tool Tip needs to be displayed in this area. */
                    final Point normalizedPoint = normalizePoint(new Point(e.x, e.y));

                    final String oldToolTip;

                    synchronized (toolTipSyncObject) {
                        oldToolTip = curToolTip;
                    }

                    if (null != oldToolTip) {

                        boolean toolTipShown = false;
                        final List nodes = model.getNodeList();
                        for (final Iterator iterator = nodes.iterator(); iterator.hasNext();) {

                            final GraphGuideNode node = (GraphGuideNode) iterator.next();
                            final String newToolTip = node.getToolTip(normalizedPoint);

                            if (null != newToolTip) {

                                // The pointer is still over a node with the same tip, so this
                                // returns at once; that also skips the cursor and rollover update
                                // below for this move.
                                if (newToolTip.equals(oldToolTip)) {
                                    return;
                                }

                                /* Display the new Tool Tip. */
                                synchronized (toolTipSyncObject) {

                                    curToolTip = newToolTip;
                                    setToolTipText(curToolTip);
                                }
                                toolTipShown = true;
                                break;
                            }
                        }

                        /* Kill the tool-tip since we're not here any longer. */
                        if (!toolTipShown) {
                            setToolTipText("");
                            synchronized (toolTipSyncObject) {
                                curToolTip = null;
                            }
                        }
                    }

                    // Update the cursor based on positioning.
                    final List nodes = model.getNodeList();

                    if (null != nodes) {

                        boolean isClickInNode = false;

                        for (final Iterator iterator = nodes.iterator(); iterator.hasNext();) {

                            final GraphGuideNode node = (GraphGuideNode) iterator.next();

                            // Only the first node whose link area contains the point is handled;
                            // the loop breaks after it.
                            if (!node.isInsideLink(normalizedPoint)) {
                                continue;
                            }

                            /*
                             * If we're rolling over a link, we turn off the old highlight before handling the current node.
                             */
                            if (null != rolledOverNode && null != rolledOverLink) {

                                restoreRolledOverLink(rolledOverNode, rolledOverLink);
                                rolledOverNode = null;
                                rolledOverLink = null;
                            }

                            /* Cache the clicked link. */
                            final StringMetaData link = node.getClickedLink(normalizedPoint.x, normalizedPoint.y);
                            hiliteRolledOverLink(node, link);

                            rolledOverNode = node;
                            rolledOverLink = link;

                            isClickInNode = true;

                            // The cursor is changed only on entering a link, not on every move
                            // inside one.
                            if (!cursorHandShowing) {

                                // Set the hand cursor.
                                setCursor(CURSOR_HAND);
                                cursorHandShowing = true;
                            }

                            break;
                        }

                        /*
                         * If the mouse missed all links, set the cursor back to null.
                         */
                        if (!isClickInNode && cursorHandShowing) {

                            setCursor(null);
                            cursorHandShowing = false;

                            /* Get rid of rollover highlight if necessary. */
                            if (null != rolledOverNode && null != rolledOverLink) {

                                restoreRolledOverLink(rolledOverNode, rolledOverLink);
                                rolledOverNode = null;
                                rolledOverLink = null;
                            }
                        }
                    }
                }
            }
        });

        // Add a key listener so that the user can perform a 'forced' refresh via keystrokes.
        Composite shellParent = parent;

        addKeyListener(keyAdapter = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {

                // F5 released on the canvas itself asks the model to refresh.
                if (SWT.F5 == e.keyCode) {
                    logger.debug("F5 keypress detected.");
                    model.refresh();
                }

                super.keyReleased(e);
            }
        });

        /*
         * Also add the key listener to each ancestor up to the shell.
         */
        ancestorKeyAdapter = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {

                if (SWT.F5 == e.keyCode) {

                    if (!VGCanvas.this.isDisposed()) {

                        logger.debug("F5 keypress detected.");
                        model.refresh();
                    }
                }

                super.keyReleased(e);
            }
        };

        while (!(shellParent instanceof Shell)) {

            // Walks up from the parent, adding a listener to each ancestor above it, up to and
            // including the Shell; when the parent is itself the Shell nothing is added. The
            // dispose handler removes this listener again; it still checks isDisposed before
            // refreshing.
            shellParent = shellParent.getParent();
            shellParent.addKeyListener(ancestorKeyAdapter);
        }
    }

    /**
     * Removes the highlighted state of the displayed link.
     *
     * @param node The containing node.
     * @param link The string metadata representing the link.
     */
    private void restoreRolledOverLink(GraphGuideNode node, StringMetaData link) {

        // Draws straight onto the canvas, not into the cached imgBuffer, so the change lasts only
        // until the next full paint. The link box is in graph coordinates; drawText and the
        // underline both subtract the scroll offset, and the underline runs along the box's bottom
        // row.
        final GC gc = new GC(VGCanvas.this);
        gc.setFont(node.isMaster() ? MASTER_FONT : ALTERNATE_FONT);

        try {

            gc.setForeground(COLOR_INFOTEXT_LINK);
            drawText(gc, link.getText(), link.getX(), link.getY(), link.getWidth(), link.getHeight(), node.isMaster());
            gc.drawLine(link.getX() - curX, link.getY() - curY + link.getHeight() - 1, (link.getX() - curX + link.getWidth()), link.getY()
                    - curY + link.getHeight() - 1);

        } finally {

            gc.dispose();
        }
    }

    /**
     * Colorizes the displayed link to show it's been 'rolled over'.
     *
     * @param node The containing node.
     * @param link The string metadata representing the link.
     */
    private void hiliteRolledOverLink(GraphGuideNode node, StringMetaData link) {

        // Mirrors restoreRolledOverLink with the rollover color. The two must keep the same
        // geometry so a restore exactly covers a highlight.
        final GC gc = new GC(VGCanvas.this);
        gc.setFont(node.isMaster() ? MASTER_FONT : ALTERNATE_FONT);

        try {

            gc.setForeground(COLOR_INFOTEXT_ROLLOVER);
            drawText(gc, link.getText(), link.getX(), link.getY(), link.getWidth(), link.getHeight(), node.isMaster());
            gc.drawLine(link.getX() - curX, link.getY() - curY + link.getHeight() - 1, (link.getX() - curX + link.getWidth()), link.getY()
                    - curY + link.getHeight() - 1);

        } finally {

            gc.dispose();
        }
    }

    /**
     * Shows or hides the InfoBar.
     */
    public void showInfoBar(String infoText) {

        // Check to see if the infobar has been initialized.
        if (null == infoBar) {

            // Initialize the infobar subcomponent and other related resources.
            rectMaster = new Rectangle(0, 0, 0, 0);
            // Created on first use. rectMaster stays an empty rectangle, so the info bar is drawn
            // from x 0.
            infoBar = new InfoBar(this, imgCache);
        }

        if (null != infoText) {

            // Show the infobar.
            Rectangle clientRect = getClientArea();
            infoBar.setDrawArea(new Rectangle(rectMaster.width, clientRect.y, clientRect.width, clientRect.height));
            infoBar.setText(infoText);
            infoBar.setVisible(true);

            // Each show adds the info bar's height to the vertical maximum and each hide subtracts
            // it; the next setMaxScrollValues call recomputes the value from scratch.
            verticalScroll.setMaximum(verticalScroll.getMaximum() + infoBar.getBounds().height);

        } else {

            // Disable the Infobar if it is currently enabled.
            infoBar.setVisible(false);
            verticalScroll.setMaximum(verticalScroll.getMaximum() - infoBar.getBounds().height);
        }

        /* Show the InfoBar message. */
        redraw();
    }

    /**
     * Paints the 'Master/Alternate' bar onto the canvas, taking into account the current vertical scroll bar position.
     *
     * @param gcBuffer paint buffer
     * @param clientRect The client area bounds.
     */
    private void paintMasterAlternateBar(GC gcBuffer, Rectangle clientRect) {

        final Image imgAltText = imgCache.getImage("vg_alt_text_bar.gif");
        final Image imgMasterText = imgCache.getImage("vg_master_text_bar.gif");
        final Image imgAltTile = imgCache.getImage("vg_alt_tile_bar.gif");

        final Rectangle rectMasterText = imgMasterText.getBounds();
        final Rectangle rectAltText = imgAltText.getBounds();
        final Rectangle rectAltTile = imgAltTile.getBounds();

        final int masterHeight = rectMasterText.height - curY;

        if (masterHeight > 0) {

            // The master label image scrolls with the graph, while the alternate label and tile
            // stay below it. With a master label 60 high and curY 20, rows 20–59 are drawn at the
            // top, 40 high, and the alternate label starts at y 40. The tile is stretched to fill
            // whatever height remains.
            gcBuffer.drawImage(imgMasterText, 0, curY, rectMasterText.width, masterHeight, 0, 0, rectMasterText.width, masterHeight);

            if (clientRect.height > masterHeight) {

                gcBuffer.drawImage(imgAltText, 0, 0, rectAltText.width, rectAltText.height, 0, masterHeight, rectAltText.width,
                        rectAltText.height);
            }

            if (clientRect.height > masterHeight + rectAltText.height) {

                final int tileHeight = (clientRect.height - (masterHeight + rectAltText.height));

                gcBuffer.drawImage(imgAltTile, 0, 0, rectAltTile.width, rectAltTile.height, 0, masterHeight + rectAltText.height,
                        rectAltTile.width, tileHeight);
            }

        } else {

            // Once the master label has scrolled fully out, the alternate label is pinned to the
            // top.
            gcBuffer.drawImage(imgAltText, 0, 0, rectAltText.width, rectAltText.height, 0, 0, rectAltText.width, rectAltText.height);

            if (clientRect.height > rectAltText.height) {

                final int tileHeight = (clientRect.height - rectAltText.height);

                gcBuffer.drawImage(imgAltTile, 0, 0, rectAltTile.width, rectAltTile.height, 0, rectAltText.height, rectAltTile.width,
                        tileHeight);
            }
        }
    }

    /**
     * Paints the selected question node and all edges that are touched -or- affected by the selected node.
     */
    private void paintSelectedEdges(GC gcBuffer) {

        /* Draw the question node with the overlay, then draw the edges. */
        paintNode(gcBuffer, selectedNode_A, model.getSelectedDocumentImage(selectedNode_A), model.getEmailAdornment(), true);

        /* Find the next node that will be drawn. */
        GraphGuideNode drawToNode = findNextNormalNode(selectedNode_A);

        // When no normal node follows further down the child chain, the selected edges run to the
        // end of the track instead.
        if (null == drawToNode) {
            drawToNode = findLastNodeOnTrack(selectedNode_A);
        }

        if (null != drawToNode) {

            // The selection pass reuses paintEdges, which appends to the instance lists. Swapping
            // in fresh lists keeps the selection's arrows and elbows apart from those collected
            // when the cache was built, and the originals are restored afterwards.
            final List saveUpDownArrowList = upDownArrowList;

            upDownArrowList = new ArrayList();

            final List saveElbowList = elbowList;

            elbowList = new ArrayList();

            // Passing an end node stops the walk there and keeps paintAlternateNodeEdges from
            // recursing into alternate tracks.
            paintEdges(gcBuffer, selectedNode_A, new ArrayList(), selectedNode_A.isMaster(), drawToNode);
            paintUpDownArrows(gcBuffer, upDownArrowList, true);
            paintElbows(gcBuffer, elbowList, true);

            upDownArrowList = saveUpDownArrowList;

            elbowList = saveElbowList;
        }
    }

    /**
     * Scrolls the selected node into view if necessary.
     *
     * @param clientRect The client area.
     * @param bottomRight The bottom-right corner of the node.
     * @return True if the view was scrolled.
     */
    private boolean scrollSelectionIntoView(final Rectangle clientRect, final Point bottomRight) {

        boolean nodeScrolledIntoView = false;

        // Only scroll if the view is still at its origin.
        if (0 == curX && 0 == curY) {

            // Scroll if the selected node is 'off-screen'.
            if (bottomRight.x > clientRect.width) {
                // Scrolls just far enough to show the node's bottom-right corner plus a 30-pixel
                // margin: bottomRight.x 950 in a view 800 wide gives curX 180.
                curX = (bottomRight.x - clientRect.width) + 30;
                horizontalScroll.setSelection(curX);

                nodeScrolledIntoView = true;
            }

            if (bottomRight.y > clientRect.height) {
                curY = (bottomRight.y - clientRect.height) + 30;
                verticalScroll.setSelection(curY);

                nodeScrolledIntoView = true;
            }
        }

        return nodeScrolledIntoView;
    }

    /**
     * Paints the main report track <code>Rectangle</code>.
     *
     * @param gcBuffer The current Graphics Context.
     * @param graphRect The graph bounds.
     */
    private void paintMainTrackHighlight(GC gcBuffer, Rectangle graphRect) {

        /* Save off the colors. */
        final Color foregroundColor = gcBuffer.getForeground();
        final Color backgroundColor = gcBuffer.getBackground();

        try {

            gcBuffer.setForeground(COLOR_MASTER_HIGHLITE);
            gcBuffer.setBackground(COLOR_MASTER_HIGHLITE);
            // Fills in buffer coordinates without subtracting the scroll offset; it is called only
            // while the cached buffer is built.
            gcBuffer.fillRectangle(0, 0, graphRect.width, MASTER_REGION_HEIGHT);

        } finally {

            gcBuffer.setForeground(foregroundColor);
            gcBuffer.setBackground(backgroundColor);
        }
    }

    /**
     * Sets the maximum scroll position for the horizontal and vertical scrollbars.
     *
     * @param clientRect The client area bounds.
     */
    private void setMaxScrollValues(Rectangle clientRect) {

        int nodeIconWidth = VersionGraphLayoutEngine.getIntProperty("vg.master.icon.widht");
        int nodeIconHeight = VersionGraphLayoutEngine.getIntProperty("vg.master.icon.height");

        Rectangle graphBounds = model.getGraphRect();

        // Check whether horizontal scrolling is required.
        int maxHorizontal = graphBounds.width - clientRect.width;

        // The maximum scroll is how far the graph overhangs the view: a graph 1200 wide in a
        // client 800 wide gives 400, with a page step of the client width minus one node icon.
        // When the graph fits, the bar is hidden and the offset reset to 0.
        if (maxHorizontal < 0) {

            // Disable horizontal scrolling.
            curX = 0;
            horizontalScroll.setSelection(curX);
            horizontalScroll.setPageIncrement(0);
            horizontalScroll.setMaximum(0);

            horizontalScroll.setVisible(false);

        } else {

            horizontalScroll.setVisible(true);

            horizontalScroll.setMaximum(maxHorizontal);
            horizontalScroll.setPageIncrement(clientRect.width - nodeIconWidth);
        }

        // Check whether vertical scrolling is required.
        if (null != infoBar && infoBar.isVisible()) {
            // A visible info bar adds its height to the scrollable height.
            graphBounds.height += infoBar.getBounds().height;
        }

        int maxVertical = graphBounds.height - clientRect.height;

        if (maxVertical < 0) {

            // Disable vertical scrolling.
            curY = 0;
            verticalScroll.setSelection(curY);
            verticalScroll.setPageIncrement(0);
            verticalScroll.setMaximum(0);

            verticalScroll.setVisible(false);

        } else {

            verticalScroll.setVisible(true);

            verticalScroll.setMaximum(maxVertical);
            verticalScroll.setPageIncrement(clientRect.height - nodeIconHeight);
        }
    }

    /**
     * Paints the 'please wait' message for building the version graph.
     *
     * @param gc
     *            The Graphics Context.
     * @param clientRect
     *            The client area bounds.
     */
    private void paintPleaseWaitScreen(GC gc, Rectangle clientRect) {

        String pleaseWait = Resources.getString("vg.canvas.building.graph");
        paintMessageScreen(gc, clientRect, pleaseWait);
    }

    /**
     * Paints an error message to the canvas if there was an error creating the version graph.
     *
     * @param gc The Graphics Context for the client area.
     * @param clientRect The client area rectangle.
     */
    private void paintErrorScreen(GC gc, Rectangle clientRect) {

        String error = Resources.getString("vg.canvas.error.building.graph");
        paintMessageScreen(gc, clientRect, error);
    }

    /**
     * Paints a 'simple' message screen on the canvas.
     *
     * @param gc The parent canvas' graphics context.
     * @param clientRect The canvas' client area.
     * @param message The message to paint.
     */
    private void paintMessageScreen(final GC gc, final Rectangle clientRect, final String message) {

        final Color oldBackgroundColor = gc.getBackground();

        try {

            gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
            gc.fillRectangle(0, 0, clientRect.width, clientRect.height);

            final Point bounds = gc.textExtent(message);
            // Centres the text: a client area of 800 x 600 and text of 200 x 16 put it at (300,
            // 292).
            gc.drawText(message, (clientRect.width / 2 - bounds.x / 2), (clientRect.height / 2 - bounds.y / 2), true);

        } finally {

            gc.setBackground(oldBackgroundColor);
        }
    }

    /**
     * Finds the next normal node by searching the child track.
     *
     * @param node The node to search from.
     * @return The next normal node, or null if there is none.
     */
    private GraphGuideNode findNextNormalNode(GraphGuideNode node) {

        GraphGuideNode curNode = node.getChild();

        while (null != curNode) {

            if (curNode.isNormalNode()) {
                return curNode;
            }

            // Guards against a node listing itself as its child, which would loop here forever;
            // Java assertions run only when enabled with -ea.
            assert (!curNode.equals(curNode.getChild()));

            curNode = curNode.getChild();
        }

        return null;
    }

    /**
     * Finds the last node on the track.
     *
     * @param trackRoot The root of the track to search.
     * @return The last node on the track.
     */
    private GraphGuideNode findLastNodeOnTrack(GraphGuideNode trackRoot) {

        // trackRoot must not be null; a node with no child is returned as is.
        while (null != trackRoot.getChild()) {
            trackRoot = trackRoot.getChild();
        }

        return trackRoot;
    }

    /**
     * Draws all drawable elbow images in this version graph.
     *
     * @param gc The Graphic Context of this version graph.
     * @param elbowList The list of elbow images.
     */
    private void paintElbows(GC gc, List elbowList) {

        paintElbows(gc, elbowList, false);
    }

    /**
     * Draws all drawable elbow images in this version graph.
     *
     * @param gc The Graphic Context of this version graph.
     * @param elbowList The list of elbow images.
     * @param isSelected Indicates whether or not the designated connector is currently selected.
     */
    private void paintElbows(GC gc, List elbowList, boolean isSelected) {

        Iterator iter = elbowList.iterator();

        while (iter.hasNext()) {

            ElbowMetaData metaData = (ElbowMetaData) iter.next();
            // Elbow positions are stored in graph coordinates and shifted by the scroll offset
            // here.
            gc.drawImage((isSelected ? metaData.selectedImage : metaData.image), metaData.x - curX, metaData.y - curY);
        }
    }

    /**
     * Draws all drawable up and down arrows found in in the designated <i>parent </i> graph.
     *
     * @param gc The Graphic Context of this version graph.
     * @param upDownArrowList The list of points representing all of the up and down arrows in this graph.
     */
    private void paintUpDownArrows(GC gc, List upDownArrowList) {

        paintUpDownArrows(gc, upDownArrowList, false);
    }

    /**
     * Draws all drawable up and down arrows found in in the designated <i>parent </i> graph.
     *
     * @param gc The Graphic Context of this version graph.
     * @param upDownArrowList The list of points representing all of the up and down arrows in this graph.
     * @param isSelected Indicates whether or not the designated connector is currently selected.
     */
    private void paintUpDownArrows(GC gc, List upDownArrowList, boolean isSelected) {

        Color saveColor = gc.getForeground();

        try {

            Iterator iter = upDownArrowList.iterator();

            // The edge color is set again on every pass because drawing a halo leaves the GC
            // foreground white.
            while (iter.hasNext()) {

                // Draw the edges.
                setEdgeColor(gc, false, isSelected);

                // Paint the up/down line.
                UpDownArrowMetaData arrow = (UpDownArrowMetaData) iter.next();

                // Halo extents. An up arrow's halo starts rightElbowBounds.height - 1 above yBegin
                // and ends ARROWHEAD_LENGTH below yEnd to cover the arrowhead. A down arrow's halo
                // ends leftElbowBounds.height - 1 above yEnd. Any end that would fall inside the
                // master strip is moved to MASTER_REGION_HEIGHT + 1, so the white halo stays out
                // of the colored strip.
                int yHaloBegin = (arrow.isPointingUp ? arrow.yBegin - rightElbowBounds.height + 1 : (arrow.haloBegin < MASTER_REGION_HEIGHT
                        ? MASTER_REGION_HEIGHT + 1 : arrow.haloBegin));

                int yHaloEnd = (!arrow.isPointingUp ? arrow.yEnd - leftElbowBounds.height + 1 : (arrow.yEnd < MASTER_REGION_HEIGHT
                        ? MASTER_REGION_HEIGHT + 1 : arrow.yEnd + ARROWHEAD_LENGTH));

                if (yHaloBegin < MASTER_REGION_HEIGHT) {
                    yHaloBegin = MASTER_REGION_HEIGHT + 1;
                }

                if (yHaloEnd < MASTER_REGION_HEIGHT) {
                    yHaloEnd = MASTER_REGION_HEIGHT + 1;
                }

                // The vertical run itself is two pixels wide, at xPosition and xPosition + 1,
                // whatever the configured edge thickness.
                gc.drawLine(arrow.xPosition - curX, arrow.yBegin - curY, arrow.xPosition - curX, arrow.yEnd - curY);
                gc.drawLine(arrow.xPosition + 1 - curX, arrow.yBegin - curY, arrow.xPosition + 1 - curX, arrow.yEnd - curY);

                // Halo columns sit on both sides of the two-pixel run. With a halo thickness of 2
                // and xPosition 100, they are x 99, 98 and 102, 103. Both ends must lie below the
                // strip; a halo end sitting exactly on MASTER_REGION_HEIGHT suppresses the halo.
                for (int j = 0; j < ALTERNATE_EDGE_HALO_THICKNESS; j++) {

                    if (yHaloBegin > MASTER_REGION_HEIGHT && yHaloEnd > MASTER_REGION_HEIGHT) {

                        gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

                        gc.drawLine(arrow.xPosition - 1 - j - curX, yHaloBegin - curY, arrow.xPosition - 1 - j - curX, yHaloEnd - curY);

                        gc.drawLine(arrow.xPosition + 2 + j - curX, yHaloBegin - curY, arrow.xPosition + 2 + j - curX, yHaloEnd - curY);
                    }
                }
            }

        } finally {

            /* Restore the foreground color. */
            gc.setForeground(saveColor);
        }
    }

    /**
     * Draws all edges found in the designated <i>parent </i> graph.
     *
     * @param gc The Graphic Context of this version graph.
     * @param root The GraphGuideNode to calculate the edges for.
     * @param paintedList The list of painted edges.
     * @param isMaster Indicates that an edge to be drawn from the design node <code>tree</code> is on the master track.
     */
    private void paintEdges(GC gc, GraphGuideNode root, List paintedList, boolean isMaster) {

        paintEdges(gc, root, paintedList, isMaster, null);
    }

    /**
     * Recursively draws all edges found in the designated <i>parent </i> graph. If the designated end node is not <code>null</code>,
     * edge painting <i>stops </i> at that point.
     *
     * @param gc The Graphic Context of this version graph.
     * @param root The GraphGuideNode to calculate the edges for.
     * @param paintedList The list of painted edges.
     * @param isMaster Indicates that an edge to be drawn from the design node <code>tree</code> is on the master track.
     * @param endNode The destination node where <i>all edge painting ceases </i>.
     */
    private void paintEdges(GC gc, GraphGuideNode root, List paintedList, boolean isMaster, GraphGuideNode endNode) {

        assert (null != gc);
        assert (null != root) : "Can't draw edges for a null tree.";

        // paintedList is shared across the whole recursion. A node already visited on entry is
        // skipped, so a track reached a second time through the alternates is not drawn again.
        if (paintedList.contains(root)) {
            return;
        }

        /*
         * Set the edge lineweight and color.
         */
        final Color oldForegroundColor = gc.getForeground();
        final int lineWidth = getEdgeWidth(isMaster);
        setEdgeColor(gc, isMaster, (null != endNode));

        GraphGuideNode curNode = root;
        GraphGuideNode lastNormalNode = root;

        try {

            while (null != curNode && !curNode.equals(endNode)) {

                paintedList.add(curNode);

                GraphGuideNode childNode = curNode.getChild();

                if (null == childNode) {
                    break;
                }

                /*
                 * If we hit a foreign record (TYPE_UNCONFIRMED_BEGIN), pass through to the next real node. The foreign node will be skipped altogether,
                 * since it's an empty record.
                 */
                if (GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == curNode.getType()) {
                    // The walk moves past this node without updating lastNormalNode, so the next
                    // edge still starts from the last normal node.
                    curNode = childNode;
                    continue;
                }

                if (GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == childNode.getType() || GraphGuideNode.TYPE_UNCONFIRMED_END == childNode.getType()) {

                    /* If the child is a foreign or collapsed node, just draw to it's child. */
                    paintedList.add(childNode);

                    // The bypassed child is marked painted. If there is no grandchild the method
                    // returns here, and the finally block still restores the foreground color.
                    childNode = childNode.getChild();

                    if (null == childNode) {
                        return;
                    }
                }

                /* The edge begins to the right of the normal parent. */
                final int xBegin = (curNode.isNormalNode() ? curNode.getRightSide() + EDGE_GAP : lastNormalNode.getRightSide() + EDGE_GAP);

                /* The edge ends on the left side of the child. */
                final int xEnd = childNode.getLeftSide();

                /*
                 * Draw a straight edge unless the child is a merged branch node (TYPE_JUNCTION).
                 */
                if (GraphGuideNode.TYPE_JUNCTION != childNode.getType()) {

                    // The horizontal run stops ARROWHEAD_LENGTH short of the child's left side so
                    // the filled arrowhead covers the rest. The arrowhead's y is offset by
                    // lineWidth / 2 because drawHorizontalLine stacks its rows downward from
                    // getY(). With width 3 the band covers getY() to getY() + 2, and the arrow is
                    // centred on getY() + 1.
                    drawHorizontalLine(gc, lineWidth, xBegin, xEnd - ARROWHEAD_LENGTH, curNode.getY());
                    drawArrowhead(gc, new Point(xBegin, (curNode.getY() + lineWidth / 2)), new Point(xEnd - EDGE_GAP, (childNode.getY() + lineWidth / 2)));

                    /*
                     * If the child is a merged branch node, draw all of the alternate edges.
                     */
                } else {

                    final GraphGuideNode[] altNodes = childNode.getAlternates();
                    // Alternate edges start from the current node if it is normal, otherwise from
                    // the last normal node seen, matching xBegin above.
                    paintAlternateNodeEdges(gc, altNodes, paintedList, (curNode.isNormalNode() ? curNode : lastNormalNode), childNode, lineWidth, endNode);

                }

                /* Pass through for any following nodes. */
                lastNormalNode = (curNode.isNormalNode() ? curNode : lastNormalNode);
                curNode = childNode;
            }

        } finally {

            gc.setForeground(oldForegroundColor);
        }
    }

    /**
     * Sets the edge color based upon whether or not the edge should be drawn on the 'master' or 'alternate' track.
     *
     * @param gc The version graph's graphics context.
     * @param isMaster Determines whether the color should be set for the 'master' or 'alternate' report track.
     * @param isSelected Determines whether or not the designated edge is currently selected.
     */
    private void setEdgeColor(GC gc, boolean isMaster, boolean isSelected) {

        if (isSelected) {

            gc.setForeground(COLOR_SELECTED_EDGE);

        } else if (isMaster) {

            gc.setForeground(COLOR_MASTER_EDGE);

        } else {

            gc.setForeground(COLOR_ALTERNATE_EDGE);
        }
    }

    /**
     * Returns the proper edge width for the trace being drawn.
     *
     * @param isMaster Determines whether the color should be set for the 'master' or 'alternate' report track.
     *
     * @return The edge width.
     */
    private int getEdgeWidth(boolean isMaster) {
        return (isMaster ? MASTER_EDGE_THICKNESS : ALTERNATE_EDGE_THICKNESS);
    }

    /**
     * Paints alternate-node drawing edges.
     *
     * @param gc The version graph's graphics context.
     * @param altNodes The alternate nodes to draw edges for.
     * @param paintedList The list of currently-painted edges.
     * @param curNode The currently-painted node that these alternate edges will be drawn from.
     * @param junctionNode The junction node the alternatives will merge back to.
     * @param lineWidth The edge's line width.
     * @param endNode end node to draw to.
     */
    private void paintAlternateNodeEdges(GC gc, GraphGuideNode[] altNodes, List paintedList, GraphGuideNode curNode, GraphGuideNode junctionNode, int lineWidth, GraphGuideNode endNode) {

        /* Set the color for foreground. */
        final Color oldForeGroundColor = gc.getForeground();
        setEdgeColor(gc, false, (null != endNode));

        try {

            for (int i = 0; i < altNodes.length; i++) {

                GraphGuideNode altNode = altNodes[i];
                if (null == altNode) {
                    continue;
                }

                if (GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == altNode.getType()) {

                    paintedList.add(altNodes);

                    /* If the child is a foreign record, just draw to it's child. */
                    altNode = altNode.getChild();
                }

                /*
                 * If the alternate is above the junction, draw an 'up' edge; otherwise draw a 'down' edge.
                 */
                if (altNode.getY() < junctionNode.getY()) {

                    // An up edge takes the offset route only when the current node still has a
                    // normal node after it on its child chain.
                    final boolean drawOffsetArrow = (null != findNextNormalNode(curNode));
                    drawUpEdge(gc, curNode, junctionNode, altNode, lineWidth, drawOffsetArrow);

                } else {

                    /*
                     * If the alternate has it's own normal parent further to the right, offset the edge to the target position prior to
                     * drawing:
                     */
                    final GraphGuideNode normalParent = altNode.getNormalParent();
                    // A down edge is offset when the alternate's own normal parent lies at or to
                    // the right of the current node.
                    final boolean drawOffsetArrow = (null != normalParent && normalParent.getX() >= curNode.getX());
                    drawDownEdge(gc, curNode, altNode, drawOffsetArrow);

                    /* Continue painting the alternate edge if necessary. */
                    if (null == endNode) {
                        // The alternate track is followed recursively only in the full-graph pass;
                        // a selection pass with an end node stops here.
                        paintEdges(gc, altNode, paintedList, false);
                    }
                }
            }

        } finally {

            /* Restore the foreground color. */
            gc.setForeground(oldForeGroundColor);
        }
    }

    /**
     * Draws a 'down' arrow.
     *
     * @param gc The version graph's graphics context.
     * @param parent The parent node.
     * @param altNode The alternate node.
     * @param isOffsetArrow Determines whether or not the draw-to destination should be offset to the 'right' of the actual position.
     */
    private void drawDownEdge(GC gc, GraphGuideNode parent, GraphGuideNode altNode, boolean isOffsetArrow) {

        /* Draw the down curves and arrows. */
        int yElbowCoordinate = (altNode.getY() - leftElbowBounds.height + ALTERNATE_EDGE_THICKNESS);

        if (isOffsetArrow) {
            // With an offset arrow the elbow is raised above the target's top. TOP_GAP, half the
            // right-down elbow's height, one left-elbow height and the edge thickness are all
            // subtracted from getTop().
            yElbowCoordinate = altNode.getTop() - TOP_GAP - (rightDownElbowBounds.height / 2) - leftElbowBounds.height - ALTERNATE_EDGE_THICKNESS;
        }

        int xVerticalCoordinate = parent.getX();
        int yHorizontalCoordinate = yElbowCoordinate + leftElbowBounds.height - ALTERNATE_EDGE_THICKNESS;

        if (isOffsetArrow) {
            yHorizontalCoordinate = yElbowCoordinate + leftElbowBounds.height - ALTERNATE_EDGE_THICKNESS;
        }

        // Draw the first elbow.
        elbowList.add(new ElbowMetaData(imgLeftElbow, imgLeftElbowSelected, xVerticalCoordinate, yElbowCoordinate));

        int yBegin = parent.getBottom() + BOTTOM_GAP;
        int yEnd = yElbowCoordinate + leftElbowBounds.height / 2;

        int xHorizontalBegin = xVerticalCoordinate + (leftElbowBounds.width / 2);
        int xHorizontalEnd = (altNode.getLeftSide() - EDGE_GAP);

        // Without an offset, the line stops half an arrowhead length (7 pixels) short of the gap
        // in front of the target. In the offset case it ends where the right-down elbow is placed.
        int xFixup = ARROWHEAD_LENGTH / 2;

        if (isOffsetArrow) {
            xHorizontalEnd = altNode.getLeftSide() - DOWN_ARROW_HORIZONTAL_GAP;
            xFixup = 0;
        }

        drawHorizontalLine(gc, ALTERNATE_EDGE_THICKNESS, xHorizontalBegin, xHorizontalEnd - xFixup, yHorizontalCoordinate);

        // Draw the offset arrow elbow if necessary.
        if (isOffsetArrow) {
            elbowList.add(new ElbowMetaData(imgRightDownElbow, imgRightDownElbowSelected, xHorizontalEnd, (yElbowCoordinate + leftElbowBounds.height - ALTERNATE_EDGE_THICKNESS)));
        }

        /* Create the drawing points: */
        Point pt1 = new Point(xHorizontalBegin, yHorizontalCoordinate);

        if (isOffsetArrow) {
            pt1 = new Point(xHorizontalEnd + ALTERNATE_EDGE_THICKNESS, (yElbowCoordinate + leftElbowBounds.height));
        }

        Point pt2 = new Point(xHorizontalEnd, yHorizontalCoordinate);

        if (isOffsetArrow) {
            pt2 = new Point(pt1.x + rightDownElbowBounds.width, (pt1.y + rightDownElbowBounds.height));
        }

        // The arrowhead is painted now. The vertical run and the elbows are only queued, and are
        // drawn later by paintUpDownArrows and paintElbows.
        drawArrowhead(gc, pt1, pt2);

        // Queue the vertical edge, which runs from the bottom of the parent down to the elbow.
        UpDownArrowMetaData arrowData = new UpDownArrowMetaData(false, xVerticalCoordinate, yBegin, yBegin, yEnd);
        upDownArrowList.add(arrowData);
    }

    /**
     * Draws the 'up' arrowhead as part of the version graph connectivity layout.
     *
     * @param gc The version graph's graphics context.
     * @param parentNode The parent node.
     * @param junctionNode The node we're merging back to.
     * @param altNode The current alternate node
     * @param lineWidth The line width.
     * @param isOffsetArrow Determines whether or not the draw-to destination should be offset to the 'left' of the actual position.
     */
    private void drawUpEdge(GC gc, GraphGuideNode parentNode, GraphGuideNode junctionNode, GraphGuideNode altNode, int lineWidth, boolean isOffsetArrow) {

        /* Calculate the elbow positions. */
        int xVerticalCoordinate = junctionNode.getX();

        int xElbowCoordinate = parentNode.getRightSide() + EDGE_GAP;
        int yElbowCoordinate = parentNode.getY();

        if (isOffsetArrow) {

            xElbowCoordinate = parentNode.getX();
            // With an offset arrow, the run starts above the parent instead of at its right side,
            // through a left-up elbow TOP_GAP above the parent's top.
            yElbowCoordinate = parentNode.getTop() - leftUpElbowBounds.height - TOP_GAP;

            elbowList.add(new ElbowMetaData(imgLeftUpElbow, imgLeftUpElbowSelected, xElbowCoordinate, yElbowCoordinate));
        }

        // The right elbow sits where the horizontal run meets the junction's vertical run: one
        // elbow width left of the junction's x, adjusted by the edge thickness.
        elbowList.add(new ElbowMetaData(imgRightElbow, imgRightElbowSelected, (junctionNode.getX() - rightElbowBounds.width + ALTERNATE_EDGE_THICKNESS), (yElbowCoordinate
                - rightElbowBounds.height + ALTERNATE_EDGE_THICKNESS)));

        int xHorizontalBegin = xElbowCoordinate + (leftUpElbowBounds.width / 2);
        int xHorizontalEnd = junctionNode.getX() - (rightElbowBounds.width / 2);

        /* Draw the edges and arrowheads. */
        drawHorizontalLine(gc, lineWidth, xHorizontalBegin, xHorizontalEnd, yElbowCoordinate);
        drawArrowhead(gc, new Point(junctionNode.getX(), junctionNode.getY()), new Point(junctionNode.getX(), (altNode.getY() + EDGE_GAP)));

        int yBegin = yElbowCoordinate - rightElbowBounds.height / 2;
        int yEnd = (altNode.getY() + ARROWHEAD_LENGTH);

        UpDownArrowMetaData arrowData = new UpDownArrowMetaData(true, xVerticalCoordinate, yBegin, yBegin, (yEnd + ALTERNATE_EDGE_THICKNESS));
        upDownArrowList.add(arrowData);
    }

    /**
     * Draws a horizontal edge line.
     *
     * @param gc The version graph's graphics context.
     * @param lineWidth The line width.
     * @param xBegin The starting x coordinate.
     * @param xEnd The ending x coordinate.
     * @param yCoordinate The y coordinate.
     */
    private void drawHorizontalLine(GC gc, int lineWidth, int xBegin, int xEnd, int yCoordinate) {
        for (int i = 0; i < lineWidth; i++) {
            // Thickness is built from lineWidth one-pixel lines, one row apart; a width of 0 or
            // less draws nothing.
            gc.drawLine((xBegin - curX), (yCoordinate + i - curY), (xEnd - curX), (yCoordinate + i - curY));
        }
    }

    /**
     * Draws an arrowhead for the designated line vector.
     *
     * @param gc The version graph's graphics context.
     * @param begin The begin point of the line.
     * @param end The end point of the line that becomes the point of the arrow.
     */
    private void drawArrowhead(GC gc, Point begin, Point end) {

        int arrowWidth = ARROWHEAD_WIDTH;
        int arrowLength = ARROWHEAD_LENGTH;

        int[] arrowhead = new int[6];

        calcValues((begin.x - curX), (begin.y - curY), (end.x - curX), (end.y - curY), arrowWidth, arrowLength, arrowhead);

        final Color backgroundColor = gc.getBackground();
        // fillPolygon uses the background color, so it is set to the edge color for the fill and
        // put back afterwards.
        gc.setBackground(gc.getForeground());
        gc.fillPolygon(arrowhead);
        gc.setBackground(backgroundColor);
    }

    /**
     * Recursively (depth-first) paints the nodes of the designated tree.
     *
     * @param gc The Graphics Context for the client area.
     * @param root The tree to draw nodes for.
     * @param paintedList The current list of nodes that were already painted so that painting doesn't somehow go into an
     *            infinite loop.
     */
    private void paintTreeNodes(GC gc, GraphGuideNode root, List paintedList) {

        if (paintedList.contains(root)) {
            return;
        }

        GraphGuideNode curNode = root;
        Image imgAdornment = model.getEmailAdornment();

        Image imageToDraw = null;

        while (null != curNode) {

            Image imgNode = model.getDocumentImage(curNode);
            paintedList.add(curNode);

            GraphGuideNode unconfirmBegin = null;
            GraphGuideNode unconfirmEnd = null;

            if (GraphGuideNode.TYPE_JUNCTION == curNode.getType()) {

                imageToDraw = null;

            } else if (GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == curNode.getType()) {

                // Find the first normal node (TYPE_NORMAL_NODE) of the region.
                unconfirmBegin = curNode.getChild();

                // Searches the child chain from the TYPE_UNCONFIRMED_BEGIN node for the first TYPE_NORMAL_NODE node; if the
                // chain ends first, the last node reached is used.
                while (GraphGuideNode.TYPE_NORMAL_NODE != unconfirmBegin.getType()) {

                    if (null == unconfirmBegin.getChild()) {
                        break;
                    }

                    unconfirmBegin = unconfirmBegin.getChild();
                }

                unconfirmEnd = unconfirmBegin;
                imageToDraw = null;

                // unconfirmEnd ends as the last node before the first TYPE_UNCONFIRMED_END node. Starting from
                // curNode itself means it stays curNode when the child is already TYPE_UNCONFIRMED_END.
                GraphGuideNode childNode = curNode;

                // Find the last node before the region's end marker (TYPE_UNCONFIRMED_END).
                while (null != childNode && GraphGuideNode.TYPE_UNCONFIRMED_END != childNode.getType()) {

                    unconfirmEnd = childNode;
                    childNode = childNode.getChild();
                }

                if (null != unconfirmBegin) {

                    Color backgroundColor = gc.getBackground();
                    Color foregroundColor = gc.getForeground();
                    int oldLineStyle = gc.getLineStyle();
                    gc.setLineStyle(SWT.LINE_DOT);

                    gc.setBackground(COLOR_UNCONFIRMED_REGION);
                    gc.setForeground(COLOR_UNCONFIRMED_BORDER);

                    // The region spans from the first to the last enclosed node, plus twice the
                    // trailing strut, starting the leading strut to the left. Begin x 100, end x
                    // 300, leading 20 and trailing 15 give a box from x 80, 230 wide.
                    int unconfirmWidth = (unconfirmEnd.getX() - unconfirmBegin.getX());
                    unconfirmWidth += (2 * UNCONFIRMED_REGION_TRAILING);

                    int unconfirmXBegin = (unconfirmBegin.getX() - UNCONFIRMED_REGION_LEADING);
                    // Vertically the box is centred on the first node's y, then raised by a
                    // quarter of the difference between the box height and the marker node's image
                    // height. Height 48 and image 32 give getY() - 24 - 4.
                    int unconfirmYBegin = (unconfirmBegin.getY() - UNCONFIRMED_REGION_HEIGHT / 2 - ((UNCONFIRMED_REGION_HEIGHT - imgNode.getBounds().height) / 4));

                    // Filled first, then outlined with a dotted line in the border color, both
                    // with 10-pixel corner arcs. The GC's colors, line style and font are restored
                    // afterwards because the same GC paints the following nodes.
                    gc.fillRoundRectangle(unconfirmXBegin, unconfirmYBegin, unconfirmWidth, UNCONFIRMED_REGION_HEIGHT, 10, 10);
                    gc.drawRoundRectangle(unconfirmXBegin, unconfirmYBegin, unconfirmWidth, UNCONFIRMED_REGION_HEIGHT, 10, 10);

                    String label = Resources.getString("vg.canvas.offline");

                    Font oldFont = gc.getFont();
                    gc.setFont(UNCONFIRMED_FONT);

                    gc.getFontMetrics().getHeight();

                    final Point ptText = horizontalCenterText(gc, label, unconfirmXBegin, unconfirmYBegin, unconfirmWidth);
                    final Point labelExtent = gc.textExtent(label);

                    drawText(gc, label, ptText.x, ptText.y + 1, labelExtent.x, labelExtent.y, false);

                    gc.setBackground(backgroundColor);
                    gc.setForeground(foregroundColor);

                    gc.setLineStyle(oldLineStyle);
                    gc.setFont(oldFont);

                } else {
                    logger.warn("No ending guide defined for unconfirmed region.");
                }

            } else if (GraphGuideNode.TYPE_UNCONFIRMED_END == curNode.getType()) {

                imageToDraw = null;

            } else {
                imageToDraw = imgNode;
            }

            /* Paint the node. */
            if (null != imageToDraw) {

                // TYPE_JUNCTION, TYPE_UNCONFIRMED_BEGIN and TYPE_UNCONFIRMED_END get no image here; of those, only peripheral vision nodes have
                // their text painted.
                paintNode(gc, curNode, imageToDraw, imgAdornment, false);

            } else if (curNode.isPeripheralVisionNode()) {
                paintPeripherVisionNode(gc, curNode);
            }

            curNode = curNode.getChild();
        }

        /* Recursively paint alternative-track tree nodes. */
        curNode = root;

        while (null != curNode) {

            final GraphGuideNode[] altNodes = curNode.getAlternates();

            for (int i = 0; i < altNodes.length; i++) {

                GraphGuideNode altNode = altNodes[i];

                if (null != altNode) {
                    // Alternates of every node on this track are painted recursively after the
                    // track itself; the shared paintedList keeps a node reached twice from being
                    // painted twice.
                    paintTreeNodes(gc, altNode, paintedList);
                }
            }

            curNode = curNode.getChild();
        }
    }

    /**
     * Paints the info text of a 'peripheral vision' node.
     *
     * @param gc The draw GC.
     * @param node The node.
     */
    private void paintPeripherVisionNode(GC gc, GraphGuideNode node) {

        Font oldFont = gc.getFont();

        if (node.isMaster()) {
            gc.setFont(MASTER_FONT);
        } else {
            gc.setFont(ALTERNATE_FONT);
        }

        Rectangle textBounds = node.getInfoTextBounds();

        // Finish generating meta-data for this node.
        if (0 == textBounds.x && 0 == textBounds.y && 0 == textBounds.width && 0 == textBounds.height) {
            // Info text layout is computed from this GC's font on first paint; an all-zero bounds
            // rectangle marks it as not yet done.
            node.setInfoTextMetaData(gc);
        }

        List textList = node.getInfoText();

        for (Iterator iterator = textList.iterator(); iterator.hasNext();) {

            final StringMetaData substring = (StringMetaData) iterator.next();
            final Color foreGround = gc.getForeground();

            // ResourceSubstring.TYPE_LINK is a link.
            if (ResourceSubstring.TYPE_LINK == substring.getType()) {
                gc.setForeground(COLOR_INFOTEXT_LINK);
            }

            drawText(gc, substring.getText(), substring.getX(), substring.getY(), substring.getWidth(), substring.getHeight(), node.isMaster());

            if (ResourceSubstring.TYPE_LINK == substring.getType()) {
                gc.drawLine(substring.getX() - curX, substring.getY() - curY + substring.getHeight() - 1, (substring.getX() - curX + substring.getWidth()), substring.getY()
                        - curY + substring.getHeight() - 1);
                gc.setForeground(foreGround);
            }
        }

        gc.setFont(oldFont);
    }

    /**
     * Paints a selected letter overlay (either the 'A' or the 'B') over the designated selected <code>GraphGuideNode</code>.
     *
     * @param gcBuffer The draw GC.
     * @param selectedNode The selected node.
     * @param imgOverlay The overlay image we're painting.
     */
    private void paintLetterOverlay(GC gcBuffer, GraphGuideNode selectedNode, Image imgOverlay) {

        Rectangle imgBounds = imgOverlay.getBounds();

        // Draw the selected node.
        int x = selectedNode.getX() - imgBounds.width / 2;
        int y = selectedNode.getY() - imgBounds.height / 2;

        // The overlay is centred on the node point and shifted 4 pixels right.
        gcBuffer.drawImage(imgOverlay, (x - curX + 4), y - curY);
    }

    /**
     * Paints a <code>GraphGuideNode</code> and it's associated description string.
     *
     * @param gc The Graphics Context from which to draw this version graph to.
     * @param node The node to draw.
     * @param imageToDraw The image to attach to the <code>GraphGuideNode</code>.
     * @param imageAdornment The adornment to display for nodes with e-mails.
     * @param isSelected Flag to indicate we're drawing a node as selected if true.
     */
    private void paintNode(GC gc, GraphGuideNode node, Image imageToDraw, Image imageAdornment, boolean isSelected) {

        Font oldFont = gc.getFont();
        Color oldForeground = gc.getForeground();
        Color oldBackground = gc.getBackground();

        Rectangle imgBounds = imageToDraw.getBounds();
        Rectangle nodeImageBounds = node.getNodeImageBounds();

        // Finish generating meta-data for this node.
        if (0 == nodeImageBounds.x && 0 == nodeImageBounds.y && 0 == nodeImageBounds.width && 0 == nodeImageBounds.height) {

            if (node.isMaster()) {
                // Node image bounds are computed on first paint and cached on the node; an
                // all-zero rectangle marks them as not yet computed. Master nodes use the image's
                // own size centred on the node point. Alternates use the configured icon size, and
                // the image is scaled into it below.
                nodeImageBounds = new Rectangle(node.getX() - imgBounds.width / 2, node.getY() - imgBounds.height / 2, imgBounds.width, imgBounds.height);

            } else {

                int imageWidth = VersionGraphLayoutEngine.getIntProperty("vg.alternate.icon.width");
                int imageHeight = VersionGraphLayoutEngine.getIntProperty("vg.alternate.icon.height");
                nodeImageBounds = new Rectangle(node.getX() - imageWidth / 2, node.getY() - imageHeight / 2, imageWidth, imageHeight);
            }

            node.setNodeImageBounds(nodeImageBounds);
        }

        // Paint the node.
        if (node.isMaster()) {
            gc.drawImage(imageToDraw, nodeImageBounds.x - curX, nodeImageBounds.y - curY);
        } else {
            gc.drawImage(imageToDraw, 0, 0, imgBounds.width, imgBounds.height, nodeImageBounds.x - curX, nodeImageBounds.y - curY, nodeImageBounds.width, nodeImageBounds.height);
        }

        // Paint the e-mail adornment if necessary.
        if (node.hasEmails()) {

            Rectangle adornmentBounds = imageAdornment.getBounds();
            // The adornment is aligned to the bottom-right corner of the node image: node centre
            // plus half the image size, minus the adornment size.
            gc.drawImage(imageAdornment, 0, 0, adornmentBounds.width, adornmentBounds.height, (node.getX() + nodeImageBounds.width / 2 - curX - adornmentBounds.width), (node.getY()
                    + nodeImageBounds.height / 2 - curY - adornmentBounds.height), adornmentBounds.width, adornmentBounds.height);
        }

        // Configure the GC.
        if (node.isMaster()) {

            gc.setFont(MASTER_FONT);
            gc.setForeground(COLOR_MASTER_FONT);

        } else {

            gc.setFont(ALTERNATE_FONT);
            gc.setForeground(COLOR_ALTERNATE_FONT);
        }

        Rectangle textBounds = node.getInfoTextBounds();

        // Finish generating meta-data for this node.
        if (0 == textBounds.x && 0 == textBounds.y && 0 == textBounds.width && 0 == textBounds.height) {

            node.setInfoTextMetaData(gc);
            textBounds = node.getInfoTextBounds();

            // Node bounds span the image, the gap down to the text, and the text height. Image y
            // 100, height 32, text y 136, height 20 give a height of 32 + 20 + (136 - 132) = 56.
            // The paint handler uses this rectangle's bottom-right corner to scroll a selection
            // into view.
            node.setNodeBounds(new Rectangle(nodeImageBounds.x, nodeImageBounds.y, nodeImageBounds.width, (nodeImageBounds.height + textBounds.height + (textBounds.y - (nodeImageBounds.y + nodeImageBounds.height)))));
        }

        List textList = node.getInfoText();

        // Draw the text.
        for (Iterator iterator = textList.iterator(); iterator.hasNext();) {

            final StringMetaData substring = (StringMetaData) iterator.next();
            final Color foreGround = gc.getForeground();

            // ResourceSubstring.TYPE_LINK is a link.
            if (ResourceSubstring.TYPE_LINK == substring.getType()) {
                gc.setForeground(COLOR_INFOTEXT_LINK);
            } else {
                gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
            }

            drawText(gc, substring.getText(), substring.getX(), substring.getY(), substring.getWidth(), substring.getHeight(), node.isMaster());

            if (ResourceSubstring.TYPE_LINK == substring.getType()) {

                gc.drawLine(substring.getX() - curX, substring.getY() - curY + substring.getHeight() - 1, (substring.getX() - curX + substring.getWidth()), substring.getY()
                        - curY + substring.getHeight() - 1);

                // For a selected node the link color is kept instead of restored. The next
                // substring sets the foreground either way, and the GC's original colors are
                // restored at the end.
                if (!isSelected) {
                    gc.setForeground(foreGround);
                }
            }
        }

        // Restore the GC and exit.
        gc.setForeground(oldForeground);
        gc.setBackground(oldBackground);

        gc.setFont(oldFont);
    }

    /**
     * Converts a scrolled drawing coordinate to a global drawing point.
     *
     * @param point The point to translate.
     *
     * @return The translated point.
     */
    public Point normalizePoint(Point point) {
        // Converts view coordinates to graph coordinates: a pointer at (10, 20) with curX 300 and
        // curY 0 maps to (310, 20). Node hit tests expect graph coordinates.
        return new Point(point.x + curX, point.y + curY);
    }

    /**
     * Centers text horizontally in a band that runs from <code>x</code> to <code>x + width</code>.
     *
     * @param gc The Graphics context being used to draw to.
     * @param text The text to justify.
     * @param x The x position to justify to.
     * @param y The y position to draw the text on.
     * @param width The total width of the justification 'band'.
     *
     * @return The (left) position for drawing the text.
     */
    private Point horizontalCenterText(GC gc, String text, int x, int y, int width) {

        final Point extent = gc.stringExtent(text);
        // Rounds both halves separately: x 100, width 81 and text 40 wide give 100 + 41 - 20 =
        // 121.
        return new Point(x + Math.round(width / (float) 2) - Math.round(extent.x / (float) 2), y);
    }

    /**
     * Calculates the points where an arrow should be drawn.
     *
     * @param x1 Start x location
     * @param y1 Start y location
     * @param x2 End x location
     * @param y2 End y location
     * @param aw arrowhead width
     * @param al arrowhead length
     */
    public void calcValues(int x1, int y1, int x2, int y2, int aw, int al, int[] arrowhead) {

        // Half the arrowhead width; an odd width loses a pixel, so 13 gives 6. arrowhead must hold
        // at least six ints: the tip and two corners as x, y pairs.
        int haw = aw / 2;

        if (x1 == x2) { // Straight up/down

            if (y2 < y1) { // Pointing up
                arrowCoords(x2, y2, x2 - haw, y2 + al, x2 + haw, y2 + al, arrowhead);

            } else { // Pointing down
                // Axis-aligned cases skip the trigonometry. A downward arrow with its tip at (50,
                // 80) and the class constants gets corners (44, 66) and (56, 66).
                arrowCoords(x2, y2, x2 - haw, y2 - al, x2 + haw, y2 - al, arrowhead);
            }

            return;
        }

        if (y1 == y2) { // Straight right/left

            if (x2 > x1) { // pointing right
                arrowCoords(x2, y2, x2 - al, y2 - haw, x2 - al, y2 + haw, arrowhead);

            } else { // pointing left
                arrowCoords(x2, y2, x2 + al, y2 - haw, x2 + al, y2 + haw, arrowhead);
            }

            return;
        }

        /* Calculate for the general case. */
        calcValuesQuad(x1, y1, x2, y2, aw, al, haw, arrowhead);
    }

    private void calcValuesQuad(int x1, int y1, int x2, int y2, int aw, int al, int haw, int[] arrowhead) {

        // With the class constants (width 12, length 14, so haw 6), arrowAng = atan(6/14) ≈ 23.2
        // degrees and dist = sqrt(14*14 + 12) ≈ 14.4, the distance from the tip to each back
        // corner.
        final double arrowAng = Math.toDegrees(Math.atan((double) haw / al));
        final double dist = Math.sqrt(((al * al) + aw));
        // lineAng is the line's angle from vertical. This method is reached only when neither dx
        // nor dy is zero, so the division is defined.
        final double lineAng = Math.toDegrees(Math.atan((double) Math.abs(x1 - x2) / Math.abs(y1 - y2)));

        // dirn becomes the bearing from the tip back toward the start, in degrees clockwise from
        // straight up (screen -y). A start up and to the right gives 0–90, down-right 90–180,
        // down-left 180–270, and up-left 270–360.
        double dirn = lineAng;

        // Convert the line angle into a direction depending on the quadrant.
        if (x1 > x2) {

            if (y1 > y2) {
                dirn = 180d - dirn;
            }

        } else {

            if (y1 > y2) {
                dirn = 180d + dirn;

            } else {
                dirn = 360d - dirn;
            }
        }

        // End point, arrow tip.
        arrowhead[0] = x2;
        arrowhead[1] = y2;

        // Back line sections
        calcCoords(2, x2, y2, dist, dirn - arrowAng, arrowhead);
        // Together with the call above, this places the two back corners dist away at the bearing
        // plus and minus arrowAng, filling array slots 2–3 and 4–5; slots 0–1 hold the tip.
        calcCoords(4, x2, y2, dist, dirn + arrowAng, arrowhead);
    }

    /**
     * Writes one corner into arrowhead[index] and arrowhead[index + 1].
     */
    private void calcCoords(int index, int x, int y, double dist, double dirn, int[] arrowhead) {

        // Folds the bearing into 0–360; for a bearing of 10, subtracting 23.2 gives -13.2, which
        // becomes 346.8.
        while (dirn < 0d) {
            dirn += 360d;
        }

        while (dirn > 360d) {
            dirn -= 360d;
        }

        // Bearing 0 points straight up and 90 straight right: at 0 the corner is (x, y - dist), at
        // 90 it is (x + dist, y). The int casts truncate toward zero.
        if (dirn <= 90d) {

            arrowhead[index] = x + (int) (Math.sin(Math.toRadians(dirn)) * dist);
            arrowhead[index + 1] = y - (int) (Math.cos(Math.toRadians(dirn)) * dist);

        } else if (dirn <= 180d) {

            arrowhead[index] = x + (int) (Math.cos(Math.toRadians(dirn - 90d)) * dist);
            arrowhead[index + 1] = y + (int) (Math.sin(Math.toRadians(dirn - 90d)) * dist);

        } else if (dirn <= 90d) {

            arrowhead[index] = x - (int) (Math.sin(Math.toRadians(dirn - 180d)) * dist);
            arrowhead[index + 1] = y + (int) (Math.cos(Math.toRadians(dirn - 180d)) * dist);

        } else {

            arrowhead[index] = x - (int) (Math.cos(Math.toRadians(dirn - 270d)) * dist);
            arrowhead[index + 1] = y - (int) (Math.sin(Math.toRadians(dirn - 270d)) * dist);
        }
    }

    /**
     * Fills the six-int polygon array in the order tip, first corner, second corner, the flat x, y
     * layout fillPolygon takes.
     */
    private void arrowCoords(int x1, int y1, int x2, int y2, int x3, int y3, int[] arrowhead) {

        arrowhead[0] = x1;
        arrowhead[1] = y1;
        arrowhead[2] = x2;
        arrowhead[3] = y2;
        arrowhead[4] = x3;
        arrowhead[5] = y3;
    }

    /**
     * Draws the designated text through an off-screen buffer whose background matches the track the text is on.
     *
     * @param gc The Graphics Context from which to draw this version graph to.
     * @param text The string to draw.
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param width The width of the text area.
     * @param height The height of the text area.
     * @param isMaster Indicates whether this text is on the 'master' track or the 'alternate' track. This determines the background
     *            color for drawing.
     */
    private void drawText(final GC gc, final String text, final int x, final int y, final int width, final int height, boolean isMaster) {

        Image textBuffer = null;
        GC gcTextBuffer = null;

        try {

            // Each text run is drawn into its own temporary image filled with the track's
            // background and then copied over. Redrawing a link in place therefore fully replaces
            // the pixels of its previous color. SWT rejects an Image with zero width or height, so
            // every piece of text drawn here needs a non-empty box.
            textBuffer = new Image(getDisplay(), width, height);
            gcTextBuffer = new GC(textBuffer);

            gcTextBuffer.setFont(gc.getFont());

            gcTextBuffer.setForeground(gc.getForeground());

            if (isMaster) {
                gcTextBuffer.setBackground(COLOR_MASTER_HIGHLITE);
            } else {
                gcTextBuffer.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
            }

            /* Fill the background. */
            gcTextBuffer.fillRectangle(0, 0, width, height);

            gcTextBuffer.drawText(text, 0, 0, true);

            gc.drawImage(textBuffer, (x - curX), y - curY);

        } finally {

            if (null != gcTextBuffer) {
                gcTextBuffer.dispose();
            }

            if (null != textBuffer) {
                textBuffer.dispose();
            }
        }
    }

    /**
     * Handler for when the InfoBar message has changed.
     *
     * @param event The version graph message.
     */
    public void infoBarMessageUpdated(final VersionGraphEvent event) {

        logger.debug("Received InfoBar message update.");

        try {

            // syncExec runs the update on the UI thread and blocks the calling thread until it
            // finishes, since SWT widgets may only be touched from that thread. Failures are
            // logged, not passed back to the caller.
            getDisplay().syncExec(new Runnable() {

                public void run() {

                    showInfoBar(event.getSource().getInfoMessage());
                }
            });

        } catch (Exception e) {
            logger.error("Exception drawing InfoBar: ", e);
        }
    }

    /**
     * Handler for version graph model updates.
     */
    public void versionGraphUpdated(final VersionGraphEvent event) {

        logger.debug("Received version graph model updated event.");

        /* Handle the update by dispatching off to the UI thread. */
        try {
            getDisplay().syncExec(new Runnable() {

                public void run() {

                    // If we've already drawn and cached the graph image painted, we need to clear it out.
                    if (null != imgBuffer && !imgBuffer.isDisposed()) {
                        imgBuffer.dispose();
                        imgBuffer = null;
                    }

                    // The selected nodes come from the previous model contents, so they are
                    // dropped; the paint handler reads them under the same monitor.
                    synchronized (selectedNodeAccessMonitor) {

                        selectedNode_A = null;
                        selectedNode_B = null;
                    }

                    // FILE_CHANGED, DOCUMENT_ERROR and GRAPH_REFRESHED events also reset scrolling to the origin and paint the
                    // building-graph message straight onto the canvas at once. Setting
                    // showPleasWaitScreen makes the paint handler show it again before the
                    // rebuild.
                    if (VersionGraphEvent.FILE_CHANGED == event.getType() || VersionGraphEvent.DOCUMENT_ERROR == event.getType() || VersionGraphEvent.GRAPH_REFRESHED == event.getType()) {

                        showPleasWaitScreen = true;

                        // Reset scroll bars now in case we're coming from a previous large image painting operation.
                        curX = curY = 0;
                        horizontalScroll.setSelection(0);
                        verticalScroll.setSelection(0);

                        final GC gc = new GC(VGCanvas.this);
                        final Rectangle clientRect = getClientArea();

                        try {

                            gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
                            gc.fillRectangle(0, 0, clientRect.width, clientRect.height);

                            final String pleaseWait = Resources.getString("vg.canvas.building.graph");
                            final Point bounds = gc.textExtent(pleaseWait);

                            gc.drawText(pleaseWait, (clientRect.width / 2 - bounds.x / 2), (clientRect.height / 2 - bounds.y / 2), true);

                        } finally {
                            gc.dispose();
                        }
                    }

                    /* Update the scroll bar values and redraw. */
                    setMaxScrollValues(getClientArea());

                    /* Get rid of the infobar if necessary. */
                    if (VersionGraphEvent.FILE_CHANGED == event.getType() && (null != infoBar && infoBar.isVisible())) {
                        // Only FILE_CHANGED hides the info bar.
                        infoBar.setVisible(false);
                    }

                    /* Redraw. */
                    redraw();
                }
            });

        } catch (Exception e) {
            logger.error("Exception updating version graph display. " + e);
        }
    }

    /**
     * Registers this canvas as a listener of the designated controller.
     */
    public void setController(VersionGraphController controller) {
        controller.addControllerListener(this);
    }

    /**
     * Selection handler called when the controller's selection changes.
     *
     * @param state The selection state.
     */
    public void selection(final SelectionState state) {

        synchronized (selectedNodeAccessMonitor) {

            selectedNode_A = state.getSelectedNodeA();
            selectedNode_B = state.getSelectedNodeB();
        }

        // The nodes are stored under the monitor at once. The scroll request and redraw are posted
        // with asyncExec, so the caller does not wait for the UI thread.
        getDisplay().asyncExec(new Runnable() {

            public void run() {

                if (isDisposed()) return;

                tryToScrollNode = true;
                redraw();
            }
        });
    }

    /**
     * Actions handler called when the controller's actions list changes.
     *
     * @param actions The actions list.
     */
    public void setActions(List actions) {
    }
}
