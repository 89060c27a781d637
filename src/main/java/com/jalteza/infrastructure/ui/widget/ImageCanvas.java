/*
 * Draws one image on a canvas and turns clicks on it into selection events for registered
 * listeners. The paint listener draws the image at its own size, scales it to the client area when
 * stretch is set, or centers it horizontally when the SWT.CENTER style bit was given. When
 * transparency is on and a background image is set, it first paints a strip of that image tiled
 * across the canvas, so the picture sits on a matching backdrop. A mouse press builds an
 * NSelectionEvent carrying the action id and argument from construction and passes it to each
 * SelectionListener. The hand cursor belongs to the instance and is disposed with it.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.ListenerList;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ImageCanvas extends Canvas {
    /**
     * Created per instance on the default display and disposed by the dispose listener, so it is
     * released together with this control.
     */
    private Cursor CURSOR_HAND = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
    /**
     * May be null, in which case nothing is painted and computeSize falls back to 50 by 50.
     */
    private Image image;    
    private ListenerList listeners;
    /**
     * Passed unchanged into every NSelectionEvent, together with actionArg; both are null when
     * built with the three-argument constructor.
     */
    private String actionId;
    private Object actionArg;
    
    /**
     * When false, hovering leaves the cursor alone; only the three-argument constructor turns it
     * off.
     */
    private boolean changeCursor;  
    private boolean isCentered;
    private boolean stretch;
    
    //for transparent image
    private boolean transparent = false;
    /**
     * If null, the direct parent is used as the coordinate frame for sampling the background
     * image.
     */
    private Composite transparencyParent = null;
    private Image transparencyBGImage = null;
    
    public ImageCanvas(Composite parent, int style, Image image) {
        this(parent, style, image, null, null); 
        // Runs after the delegate constructor has set it to true, so this overrides that value.
        changeCursor = false;       
    }    
    
    public ImageCanvas(Composite parent, Image image, String actionId, Object actionArg) {        
        this(parent, SWT.NONE, image, actionId, actionArg);
    } 
    
    /**
     * Constructor that additionally allows use of the SWT.CENTER style to specify that 
     * the image should be horizontally centered in the client area.  This is useful when the 
     * user wants to setImage to change the image (at runtime) and the new image may have
     * a smaller width than the old image.
     */
    public ImageCanvas(Composite parent, int style, Image image, String actionId, Object actionArg) {
        super(parent, style);
        
        // Only the SWT.CENTER bit of style is read here; the full style still goes to Canvas.
        if ((style & SWT.CENTER) > 0) {
            this.isCentered = true;
        }
        
        this.image = image;      
        this.actionId = actionId;
        this.actionArg = actionArg;
        changeCursor = true;
        listeners = new ListenerList(SelectionListener.class);

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (ImageCanvas.this.image != null) {
                    Rectangle imgBounds = ImageCanvas.this.image.getBounds();      
                    Rectangle bounds = getClientArea();
                    
                    // The draw size defaults to the image's own size and stretch replaces it with
                    // the client area; in centered mode these values are not used.
                    int width = imgBounds.width;
                    int height = imgBounds.height;
                    // Stretch takes precedence, so a stretched image skips the transparency
                    // backdrop entirely.
                    if (stretch) {
                        width = bounds.width;
                        height = bounds.height;
                    } else if (transparent && null != transparencyBGImage) {
                        Composite parent = getParent();
                        Image imgBuffer = null;
                        GC gcBuffer = null;
                        if (null != transparencyParent) {
                            parent = transparencyParent;
                        }
                        try {
                            // The canvas's top-left corner in the chosen parent's coordinates; its
                            // y picks which rows of the background image lie behind this canvas.
                            Point origin = SWTUtils.convertChildPointToParentCoordinateSystem(parent, ImageCanvas.this, 
                                    new Point(0, 0));
                            // An off-screen buffer the size of the client area receives the tiled
                            // backdrop, which is then copied to the screen in one draw.
                            imgBuffer = new Image(getDisplay(), bounds.width, bounds.height );
                            gcBuffer = new GC(imgBuffer);
                            Rectangle bgImgBounds = transparencyBGImage.getBounds();
                            // Tiles horizontally: a 250-pixel-wide canvas with a 100-pixel
                            // background gets copies at x 0, 100 and 200, and the last copy is
                            // clipped by the buffer edge.
                            for (int x = 0; x < bounds.width; x += bgImgBounds.width) {
                                // Copies a band that starts at row origin.y of the background
                                // image and is as tall as the canvas, so it lines up with the same
                                // rows of the parent's backdrop.
                                gcBuffer.drawImage(transparencyBGImage, 0, origin.y, 
                                        bgImgBounds.width, bounds.height, x, 0, 
                                        bgImgBounds.width, bounds.height);
                            }
                            e.gc.drawImage(imgBuffer, 0, 0);
                        } finally {
                            // The buffer image and its GC are both disposed after every paint,
                            // even when drawing throws.
                            if (null != imgBuffer) {
                                imgBuffer.dispose();
                            }
                            if (null != gcBuffer) {
                                gcBuffer.dispose();
                            }
                        }
                    }
                    // Non-centered drawing scales the whole source image to width by height, which
                    // is a plain copy unless stretch is on.
                    if (!isCentered) {
                        e.gc.drawImage(ImageCanvas.this.image, 0, 0, 
                                imgBounds.width, imgBounds.height, 0, 0, width, height);
                    } else {
                        int x = 0;
                        int y = 0;
                        // Centers only when there is room: a 120-wide image in a 200-wide area
                        // starts at x 40, a wider image stays at x 0, and y is always 0.
                        if (imgBounds.width < bounds.width) {
                            x = (bounds.width - imgBounds.width) / 2;
                        }
                        e.gc.drawImage(ImageCanvas.this.image, x, y);
                    }
                }
            }
        });
        
        addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                // Any mouse button fires the listeners, because the button is not checked.
                notifyListeners();
            }
        });
        addMouseTrackListener(new MouseTrackAdapter() {                        
            public void mouseEnter(MouseEvent e) {
                if (changeCursor) {
                    setCursor(CURSOR_HAND);
                    redraw();
                }
            }
            
            public void mouseExit(MouseEvent e) {
                if (changeCursor) {
                    setCursor(null);
                    redraw();
                }
            }
        });        

        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // Releases the instance's own cursor; the images set on the canvas are not
                // disposed here.
                CURSOR_HAND.dispose();
            }
        });
    }

    /**
     * Ignores both hints and reports the image's natural size even when stretch or centering is
     * on; with no image it asks for 50 by 50.
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        if (image != null) {
            Rectangle imgBounds = image.getBounds();
            return new Point(imgBounds.width, imgBounds.height);
        }
        return new Point(50, 50);
    }

    /**
     * @return Returns the transparent.
     */
    public boolean isTransparent() {
        return transparent;
    }

    /**
     * @param transparent The transparent to set.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * @return Returns the transparencyParent.
     */
    public Composite getTransparencyParent() {
        return transparencyParent;
    }

    /**
     * @param transparencyParent The transparencyParent to set.
     */
    public void setTransparencyParent(Composite transparencyParent) {
        this.transparencyParent = transparencyParent;
    }

    /**
     * @return Returns the transparencyBGImage.
     */
    public Image getTransparencyBGImage() {
        return transparencyBGImage;
    }

    /**
     * @param transparencyBGImage The transparencyBGImage to set.
     */
    public void setTransparencyBGImage(Image transparencyBGImage) {
        this.transparencyBGImage = transparencyBGImage;
    }

    /**
     * Only repaints; the parent is not laid out again, although computeSize now reports a
     * different size.
     */
    public void setImage(Image image) {
        this.image = image;
        redraw();
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds one event per click and hands the same instance to every listener, in iteration
     * order.
     */
    private void notifyListeners() {
        NSelectionEvent event = new NSelectionEvent(this, actionId, actionArg);
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            SelectionListener listener = (SelectionListener) iterator.next();
            listener.widgetSelected(event);
        }
    }
    
    /**
     * Takes effect on the next paint, since no redraw is requested here.
     */
    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }
}
