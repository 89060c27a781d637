package com.jalteza.ui.widget;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.ui.widget.versiongraph.VGModel;
import com.jalteza.ui.widget.versiongraph.VersionGraphSplitPane;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

/**
 * Document version graph dialog.
 */
public class VersionGraph extends NDialog {

    /**
     * The background color.
     */
    private static Color COLOR_BACKGROUND = null;

    /**
     * Default dialog width.
     */
    private static final int WIDTH = 840;

    /**
     * Context.
     */
    private Context context;
    /**
     * The application's image cache.
     */
    private ImageCache imageCache;

    /**
     * The model to use for this dialog.
     */
    private VGModel vgModel;

    /**
     * The split pane holding the version graph.
     */
    private VersionGraphSplitPane vgSplitPane;
    /**
     * Instantiates a new VersionGraph.
     *
     * @param imageCache
     *            The image cache
     * @param context
     *            Context
     */
    public VersionGraph(ImageCache imageCache, Context context) {
        this(imageCache, context, null);
    }

    /**
     * Instantiates a new VersionGraph.
     *
     * @param imageCache
     *            The image cache
     * @param context
     *            Context
     * @param titlebarIcon
     *            The icon to use in the top left corner of this dialog
     */
    public VersionGraph(ImageCache imageCache, Context context, Icon titlebarIcon) {
        // Resizable top-level window with minimize, maximize and close.
        super(SWT.TITLE | SWT.MAX | SWT.RESIZE | SWT.MIN | SWT.CLOSE);
        Verify.argument(imageCache != null, "imageCache cannot be null.");
        // Must run before setBackground below, because it creates the shared background color.
        initializeResources();
        this.context = context;
        this.imageCache = imageCache;

        if (titlebarIcon != null) {
            setImage(titlebarIcon);
        }
        setBorder(0);
        // Assumes NDialog's layout is a GridLayout. Zero margins let the split pane reach the
        // window edges.
        GridLayout layout = (GridLayout) getLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setBackground(COLOR_BACKGROUND);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // Non-blocking, unlike the button dialogs, so open returns while the graph stays up.
        setBlockOnOpen(false);
        setText(Resources.getString("vg.titlebar"));
        setSize(WIDTH, 519);
        createContents();
    }

    /**
     * Initializes any resources used by this dialog.
     */
    private void initializeResources() {

        // listen for the dispose event and release resources
        addDisposeListener(new DisposeListener() {

            /**
             * {@inheritDoc}
             */
            public void widgetDisposed(DisposeEvent e) {
                // The color is static and shared. Disposing any VersionGraph releases it and
                // clears the field, so the next construction creates a new one.
                if (null != COLOR_BACKGROUND) {
                    COLOR_BACKGROUND.dispose();
                    COLOR_BACKGROUND = null;
                }
            }
        });

        // create shared resources
        if (null == COLOR_BACKGROUND) {
            // Created only when no shared color exists. A null device means the current display;
            // the RGB parts come from resources.
            COLOR_BACKGROUND = new Color(null, Resources.getInt("vg.dlg.background.red"), Resources.getInt("vg.dlg.background.green"),
                    Resources.getInt("vg.dlg.background.blue"));
        }
    }

    /**
     * Returns the version graph model.
     * 
     * @return the VGModel
     */
    public VGModel getVersionGraphModel() {
        return vgModel;
    }

    /**
     * Gets the split pane.
     * 
     * @return the VersionGraphSplitPane
     */
    public VersionGraphSplitPane getVersionGraphSplitPane() {
        return vgSplitPane;
    }

    /**
     * Creates the widget contents.
     */
    private void createContents() {
        setLayoutData(new GridData(GridData.FILL_BOTH));
        // The model is taken from the split pane, so it is set whenever the constructor returns
        // normally.
        vgSplitPane = new VersionGraphSplitPane(this, null, imageCache, context);
        vgModel = vgSplitPane.getModel();
    }
    
    /**
     * {@inheritDoc}
     */
    protected void close(ShellEvent e) {
    
        // The model is cleared only after the superclass close has run.
        super.close(e);
    
        // Notify the model that the dialog has closed.
        vgModel.setDocument(null);
    }
}
