/*
 * Builds the status strip shown with a version graph: an area with a tiled background holding a
 * document icon, two lines of link text, an action bar and a thin spacer. The constructor builds
 * this widget tree and wires one selection listener to both text lines, so clicking a link creates
 * an action through the context's menu factory and executes it. setVgCanvas must be called before
 * the controller delivers selections, because selection() gets its display from that canvas. The
 * selection is queued onto the UI thread and passed to nodeClicked, which picks the icon and
 * splits the node's footer text across the two lines. Three colours are static and counted across
 * instances: the first window creates them, and they are disposed when the parent of the last live
 * window is disposed.
 */
package com.jalteza.ui.widget.versiongraph;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.ResourceSubstring;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.ImageCanvas;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.action.StatusIndicatorAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class VersionGraphStatusWindow  implements VersionGraphControllerListener{

    /**
     * The colours are static and shared by every instance. The flag makes initialize() create them
     * only once, until the parent dispose of the last live window clears it.
     */
    private static boolean isInitialized = false ;
    /**
     * Raised once per constructor call in initialize() and lowered once per parent dispose; only
     * the step down to zero disposes the shared colours.
     */
    private static int instanceCount = 0 ;
    private static Color COLOR_STATUS_BACKGROUND = null;
    private static Color COLOR_STATUS_BORDER = null;
    private static Color COLOR_STATUS_ACTIONBOX_LINK = null;

    /**
     * Static formatter shared by every instance.
     */
    private static SimpleDateFormat revisionDateFormatter = new SimpleDateFormat("MM/dd/yy h:mm a");



    /**
     * Source of the "menu.factory" entry, which is looked up again on each link click.
     */
    private Context context ;
    private Canvas infoArea = null;
    private Canvas topCanvas = null;
    private Canvas linkAreaCanvas = null;
    /**
     * Must be set before selection() runs, since that method queues its work on this canvas's
     * display.
     */
    private VGCanvas vgCanvas = null;
    /**
     * Tile image that every paint listener here draws, and that the icon and both text lines are
     * given as their transparency background.
     */
    private Image imgBackground = null;

    private VersionGraphController controller = null;

    private VersionGraphInfoLine topLabel = null;
    private VersionGraphInfoLine middleLabel = null;

    private ActionBar actionBar = null;
    private ImageCanvas imgCanvas = null;
    private MenuFactory menuFactory = null;
    private String meDisplayName;
    private ImageCache imageCache;
    /**
     * Kept in a field so the parent's dispose listener can detach it from both text lines.
     */
    private SelectionListener selectListener = null ;

    //CONSTRUCTOR
    public VersionGraphStatusWindow(   Composite parent
                                        ,ImageCache imageCache
                                        ,String meDisplayName
                                        ,final Context context
    ) {

        this.context = context ;
        // May be null at this point; nodeClicked fetches it again from the context if so.
        menuFactory = (MenuFactory)context.get("menu.factory");
        this.imageCache = imageCache ;
        this.meDisplayName = meDisplayName ;

        // Must run before the widgets are built, because the text lines take the link colour and
        // the spacer takes the background colour from the static fields it fills.
        initialize();

        // The dispose listener goes on the caller's parent, so the count and the colours are
        // released when that parent goes, not when any child here does.
        addListeners(parent);

        imgBackground = imageCache.getImage("vg_infoArea_tile.gif");

        // Canvas whose reported size keeps the current width but always takes its height from the
        // tile image. For example, a 300-pixel-wide area with a 40-pixel-high tile reports 300x40,
        // so the layout never stretches or shrinks it vertically.
        class InfoArea extends Canvas{
                public InfoArea (Composite parent, int style){
                        super(parent, style);
                }

                /**
                 * Ignores both hints, so the parent layout gets the current width and the tile
                 * height.
                 */
                public Point computeSize(int wHint,int hHint,boolean changed){
                        return getSize();
                }


                public Point getSize(){
                        Point pt = super.getSize();
                        pt.y = imageCache.getImage("vg_infoArea_tile.gif").getBounds().height;
                        return pt;
                }
        }

        // NO_BACKGROUND leaves every pixel to the paint listener, which covers the area with
        // tiles.
        infoArea = new InfoArea(parent, SWT.NO_BACKGROUND);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 2;
        gridLayout.marginWidth = 14;
        infoArea.setLayout(gridLayout);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        infoArea.setLayoutData(data);

        infoArea.addPaintListener(new PaintListener(){
                public void paintControl(PaintEvent e){

                    Rectangle bounds = infoArea.getBounds();

                  GC gc = e.gc;

                    Rectangle imgBounds = imgBackground.getBounds();

                  // Steps across the width one tile at a time. With a width of 250 and a 100-pixel
                  // tile, tiles go at x = 0, 100 and 200, and the last one is clipped. Tiles are
                  // drawn only at y = 0, so one row covers the height set by InfoArea.
                  for (int x = 0; x < bounds.width; x += imgBounds.width) {
                        gc.drawImage(imgBackground, x, 0);
                  }

                  // Children are painted after the background over the same area, so their
                  // transparent areas pick up the fresh tile. They are asked no redraw here or in
                  // topCanvas: under GTK that paints this area again, endlessly.
                }
        });

        //TOP CANVAS
        // contains:  Icon - (canvas), infoText (2 canvases) - in middle vertical span 2
        topCanvas = new Canvas( infoArea,SWT.NO_BACKGROUND);
        // Two columns: the icon in the first, spanning two rows, and the link area in the second.
        gridLayout = new GridLayout(2, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 6;
        gridLayout.marginHeight = 2;
        gridLayout.marginWidth = 0;
        topCanvas.setLayout(gridLayout);

        data = new GridData(GridData.FILL_HORIZONTAL);
        topCanvas.setLayoutData(data);

        topCanvas.addPaintListener(new PaintListener(){
                public void paintControl(PaintEvent e){

                    Rectangle bounds = topCanvas.getBounds();

                    GC gc = e.gc;

                    Rectangle imgBounds = imgBackground.getBounds();

                  for (int x = 0; x < bounds.width; x += imgBounds.width) {
                        // topCanvas is the first child of infoArea, whose marginHeight of 2 places
                        // it 2 pixels down. Copying the tile from source row 2 lines it up with
                        // the parent's tiles. With a 40-pixel tile, rows 2 to 39 go to y = 0.
                        gc.drawImage(imgBackground,0,2,imgBounds.width,imgBounds.height-2,x,0,imgBounds.width, imgBounds.height-2);
                  }
                }
        });

        //ICON CANVAS
        imgCanvas = new ImageCanvas(topCanvas,SWT.NONE, imageCache.getImage("vg-doc_32.gif"));
        data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
        // Lets the icon sit beside both rows of the two-column grid instead of pushing the link
        // area down.
        data.verticalSpan = 2 ;
        imgCanvas.setLayoutData(data);
        imgCanvas.setBackground(infoArea.getBackground());
        imgCanvas.setTransparent(true);
        imgCanvas.setTransparencyParent(infoArea);
        imgCanvas.setTransparencyBGImage(imgBackground);

        //LINK AREA CANVAS
        linkAreaCanvas = new Canvas(topCanvas, SWT.NONE);
        linkAreaCanvas.setBackground(infoArea.getBackground());
         gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        linkAreaCanvas.setLayout(gridLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        linkAreaCanvas.setLayoutData(data);

        //LINK AREA LINE 1
        topLabel = new VersionGraphInfoLine(linkAreaCanvas,SWT.NO_FOCUS);
        data = new GridData(GridData.FILL_HORIZONTAL);
        topLabel.setLayoutData(data);
        topLabel.setBackground(infoArea.getBackground());
        topLabel.setLinkForeground(COLOR_STATUS_ACTIONBOX_LINK);
        // Starts as a single space instead of empty.
        topLabel.setText(" ");
        topLabel.setTransparencyParent(infoArea);
        topLabel.setTransparencyBGImage(imgBackground);

        //LINK AREA LINE 2
        middleLabel = new VersionGraphInfoLine(linkAreaCanvas,SWT.NO_FOCUS);
        data = new GridData(GridData.FILL_HORIZONTAL);
        middleLabel.setLayoutData(data);
        middleLabel.setBackground(infoArea.getBackground());
        middleLabel.setLinkForeground(COLOR_STATUS_ACTIONBOX_LINK);
        middleLabel.setTransparencyParent(infoArea);
        middleLabel.setTransparencyBGImage(imgBackground);



        // Added to infoArea after topCanvas, so it is the second row of the one-column grid.
        actionBar = new ActionBar(infoArea,menuFactory, imageCache);


        data = new GridData(GridData.FILL_HORIZONTAL);
        actionBar.setLayoutData(data);

        // spacer canvas
        final Canvas spacer = new Canvas(infoArea,SWT.NO_BACKGROUND | SWT.NO_FOCUS);
        spacer.setBackground(COLOR_STATUS_BACKGROUND);


        data = new GridData(GridData.FILL_HORIZONTAL);
        // Fixed 4-pixel strip below the action bar.
        data.heightHint = 4;
        spacer.setLayoutData(data);


        spacer.addPaintListener(new PaintListener() {

                public void paintControl(PaintEvent e) {

                        // The spacer's top edge in infoArea coordinates becomes the source row, so
                        // its tiles continue the parent's tiles. If the spacer starts at y = 36
                        // and is 4 high, tile rows 36 to 39 are copied to y = 0.
                        Point origin = SWTUtils.convertChildPointToParentCoordinateSystem(infoArea, spacer, new Point(0, 0));
                        Rectangle bounds = spacer.getBounds();
                        GC gc = e.gc;                   // Tile the background image over the bounds of the spacer

                        Rectangle imgBounds = imgBackground.getBounds();

                        for (int x = 0; x < bounds.width; x += imgBounds.width) {
                                gc.drawImage(imgBackground, 0, origin.y, imgBounds.width, bounds.height, x, 0, imgBounds.width, bounds.height);
                        }
                }
        });



        selectListener = new SelectionListener() {

                public void widgetSelected(SelectionEvent e) {

                        // The cast expects the labels to fire NSelectionEvent; any other
                        // SelectionEvent would throw a ClassCastException here.
                        NSelectionEvent ne = (NSelectionEvent) e;
                        String link = ne.getActionId();

                        // A click that carries no action id does nothing.
                        if (null != link) {

                                // Looked up in the context on each click rather than taken from
                                // the field.
                                MenuFactory menuFactory = (MenuFactory) context.get("menu.factory");
                                Action action = menuFactory.createAction(link, ne.getActionArg());

                                action.execute();
                        }
                }

                public void widgetDefaultSelected(SelectionEvent e) {

                        // A default selection, such as a double-click or Enter, is treated like a
                        // plain selection.
                        widgetSelected(e);
                }
        };



        topLabel.addSelectionListener(selectListener);
        middleLabel.addSelectionListener(selectListener);
    }

    private void addListeners(Composite parent){
        parent.addDisposeListener(new DisposeListener(){
                public void widgetDisposed(DisposeEvent e){
                        // When the last window goes, disposes the shared static colours and clears
                        // the flag, so the next constructed window recreates them.
                        if (--instanceCount == 0) {
                        if (!COLOR_STATUS_BACKGROUND.isDisposed()) COLOR_STATUS_BACKGROUND.dispose();
                        if (!COLOR_STATUS_BORDER.isDisposed()) COLOR_STATUS_BORDER.dispose();
                        if (!COLOR_STATUS_ACTIONBOX_LINK.isDisposed()) COLOR_STATUS_ACTIONBOX_LINK.dispose();
                        isInitialized = false ;
                        }
                        // Each label may already be disposed along with the parent, so it is
                        // checked before the listener is removed.
                        if ( null != selectListener && null != topLabel && !topLabel.isDisposed() )
                            {
                                topLabel.removeSelectionListener(selectListener);
                            }
                        if ( null != selectListener && null != middleLabel && !middleLabel.isDisposed() )
                            {
                                middleLabel.removeSelectionListener(selectListener);
                            }
                        // Unregisters from the controller so it stops delivering selections to a
                        // window that is gone.
                        if (null != controller ) controller.removeControllerListener(VersionGraphStatusWindow.this);
                }
        });
    }

    private void initialize(){
        // Counts every construction, even when the colours already exist, to match the decrement
        // in each dispose.
        instanceCount++;
        if ( !isInitialized ){
                isInitialized = true;
                // Each channel comes from a layout-engine property, so the colours can change
                // without touching this class.
                COLOR_STATUS_BACKGROUND = new Color(null,VersionGraphLayoutEngine.getIntProperty("vg.status.area.background.red"), VersionGraphLayoutEngine.getIntProperty("vg.status.area.background.green"), VersionGraphLayoutEngine.getIntProperty("vg.status.area.background.blue"));
                COLOR_STATUS_BORDER = new Color(null,VersionGraphLayoutEngine.getIntProperty("vg.status.area.border.red"), VersionGraphLayoutEngine.getIntProperty("vg.status.area.border.green"), VersionGraphLayoutEngine.getIntProperty("vg.status.area.border.blue"));
                COLOR_STATUS_ACTIONBOX_LINK = new Color(null,VersionGraphLayoutEngine.getIntProperty("vg.status.area.link.red"), VersionGraphLayoutEngine.getIntProperty("vg.status.area.link.green"), VersionGraphLayoutEngine.getIntProperty("vg.status.area.link.blue"));
        }
    }

    public VGCanvas getVgCanvas(){
        return vgCanvas;
    }

    public void setVgCanvas(VGCanvas vgCanvas){
        this.vgCanvas = vgCanvas;
    }

    public void setVersionGraphController(VersionGraphController controller){
        this.controller = controller;
        // From here on the controller may call selection(), which needs vgCanvas to have been set
        // already.
        controller.addControllerListener(this);
    }

    // maps freshness icon names to image ids
    private static final Map freshnessImageMap = new HashMap() ;
    private static final String defaultFreshness = "vg-doc_32.gif";
    static {
         freshnessImageMap.put("freshness_yes.bmp", "vg-doc_32.gif" );
         freshnessImageMap.put("freshness_yes_popup.bmp", "vg-doc_32.gif" );
         freshnessImageMap.put("freshness_no.bmp", "vg-doc_32.gif" );
         freshnessImageMap.put("freshness_no_popup.bmp", "vg-doc_32.gif" );
    }

    /**
     * Fills the status area for one graph node. The icon comes from the freshness status of the
     * node's first entity, and the node's footer text is split at newline control substrings into
     * the two link lines. A null node blanks both lines to a single space and leaves the icon
     * unchanged.
     */
    public void nodeClicked(GraphGuideNode selected)  {

        if (null != selected){

            // The GC on topLabel is handed to Resources.get and released in the finally block,
            // even if formatting throws.
            GC gc = new GC(topLabel);
            try{

                // first set the freshness icon
                if ( null == menuFactory ) {
                        menuFactory = (MenuFactory)context.get("menu.factory");
                }
                FileEntity[] fileEntities = selected
                    .getFileEntities();

                // Falls back to the node's email entities when it has no file entities.
                if (null == fileEntities || 0 == fileEntities.length) fileEntities = selected.getEmailEntities();
                if( null != fileEntities && fileEntities.length > 0){
                        // Only the first entity's freshness is shown, however many the node holds.
                        StatusIndicatorAction freshnessAction = (StatusIndicatorAction)menuFactory.createAction("status.freshness"
                                                                                                                                                 ,fileEntities[0] // ALWAYS TAKE THE FIRST ONE
                                                                                                                                                 );
                        // Every mapped freshness id resolves to the same document icon; any
                        // other id gets the default one.
                        String freshnessImage = (String)freshnessImageMap.get(freshnessAction.getImageId() );
                        imgCanvas.setImage(imageCache.getImage(null != freshnessImage ? freshnessImage : defaultFreshness));

                }else{
                        // A node with no entities of either kind gets the plain document icon.
                        imgCanvas.setImage(imageCache.getImage("vg-doc_32.gif"));
                }

                ResourceString strings = Resources
                    .get("vg.box.footer", selected
                         .getVersionNode(), gc);

                ResourceString topStrings = new ResourceString();
                ResourceString mdlStrings = new ResourceString();
                boolean newlineSeen = false ;
                // split the footer into two lines at the newline substrings
                List substrings = strings.getSubstrings();
                Iterator iterator = substrings.iterator();
                while(iterator.hasNext()){
                    ResourceSubstring substring = (ResourceSubstring)iterator.next();
                    if ( ( ResourceSubstring.TYPE_CONTROL == substring.getType() ) &&
                                            "\n".equals(substring.getSubstring()) ) {
                        newlineSeen = true;
                        break;
                    } else {
                        topStrings.addSubstring(substring);
                    }
                }
                topLabel.setText(topStrings);
                if (newlineSeen){
                    newlineSeen = false;
                    while(iterator.hasNext()){
                        ResourceSubstring substring = (ResourceSubstring)iterator.next();
                        if ( ( ResourceSubstring.TYPE_CONTROL == substring.getType() ) &&
                                                "\n".equals(substring.getSubstring()) ){
                            newlineSeen = true ;
                            break;
                        }else {
                            mdlStrings.addSubstring(substring);
                        }
                    }
                    // Case [\n, B]: the top line is empty, so B moves up to the top line and the
                    // middle line becomes a single space.
                    if ( topStrings.getSubstrings().size() > 0 ) {
                                middleLabel.setText(mdlStrings);
                    } else {
                        // first line was empty - shift the second line up
                        topLabel.setText(mdlStrings);
                        middleLabel.setText(" ");
                    }
                } else {
                    // With no newline at all, the whole footer sits on the top line.
                    middleLabel.setText(" ");
                }

                }finally{
                    gc.dispose();
                }

        }else{
            topLabel.setText(" ");
            middleLabel.setText(" ");
        }


    }

   /**
    * Called by the controller, possibly off the UI thread, so the work is queued with asyncExec.
    * Node B is shown when set, otherwise node A, which may be null and then blanks both lines. The
    * dispose check matters because the window can be disposed before the queued runnable runs.
    */
   public void selection(final SelectionState state) {

    vgCanvas.getDisplay().asyncExec(new Runnable()
        {
            public void run() {

                if (topLabel.isDisposed()) return;

                GraphGuideNode selected = (state.getSelectedNodeB()!=null)
                    ?state.getSelectedNodeB()
                    :state.getSelectedNodeA();

                nodeClicked(selected);
            }
        });

    }

   public ActionBar getActionBar() {

    return actionBar;
    }

   /**
    * Blocks the caller through syncExec until the bar is updated on the UI thread. The list must
    * be an ArrayList because of the cast, and nothing happens if the bar is already disposed.
    */
   public void setActions(final List actions) {

        actionBar.getDisplay().syncExec(new Runnable() {

                public void run() {

                        if (actionBar.isDisposed()) return;

                        actionBar.setActions((ArrayList)actions);
                        // Forces a repaint so the new actions show without waiting for another
                        // paint.
                        actionBar.redraw();
                }
        });

   }
}
