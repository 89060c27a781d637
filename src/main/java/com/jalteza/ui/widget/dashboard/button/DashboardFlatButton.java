package com.jalteza.ui.widget.dashboard.button;

import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A clickable flat button. The button contain an icon and text.
 * 
 */
public class DashboardFlatButton extends Canvas {

    /* Icons: Content to draw */
    protected Image imgNormal; // main button

    protected Image imgDisabled; // when disabled

    protected Image imgRollover; // when mouse rollover

    protected Image imgPressed; // when mouse button 1 down

    protected Image imgBackground; // to tile as the background

    protected Image imgPaint = null; // to track what image is for drawing

    protected Font labelFont = null;

    protected Color labelColor = null;

    protected String text;

    protected Color background = null;

    /* Margins: */
    protected int horizontalMargin = 3; // xSpace

    protected int verticalMargin = 3; // ySpace


    private boolean isEnabled = true;

    private Point size = null;

    private boolean clickInsideButton = false;

    private boolean trackMouseMoves = false;
    
    private String id;

    private TreePath treePath;
    
    protected Action action; 
    
    /**
     * Create a DashboardFlatButton. The parent must always use
     * computeSize to size the button on the screen. Since this can be expensive
     * the usual process is compute the size on the first draw and save it. The
     * value should never need to be changed after that.
     * 
     * @param parent
     *            parent composite
     * @param style
     *            SWT style bits
     * @param normal
     *            image for normal state
     * @param pressed
     *            image for pressed state
     * @param disabled
     *            image for disabled state
     */
    public DashboardFlatButton(Composite parent, int style,
            Image normal, Image pressed, Image disabled,Image rollover, String id) {
        // NO_BACKGROUND stops the platform from clearing the control before paint, so any pixels
        // repaintControl leaves undrawn keep their old content.
        super(parent, style | SWT.NO_BACKGROUND);
        this.imgNormal = normal;
        this.imgPaint = imgNormal;
        this.imgDisabled = disabled;
        this.imgRollover = rollover;
        this.imgPressed = pressed;
        this.id = id;
        // This replaces the field defaults of 3. Any margins set later must come before the first
        // getSize call, because the size is cached.
        setMargins(0, 0);
         
        // track buttons presses to determine clicks on the button
        addMouseListener(new MouseListener() {
            // The action also runs from the first mouseUp but not from the second release of a
            // double-click, so a double-click executes it twice.
            public void mouseDoubleClick(MouseEvent e) {
                executeAction();
            }

            /* left button pressed */
            public void mouseDown(MouseEvent e) {
                clickInsideButton = true;
                setImageToDraw(imgPressed);
                trackMouseMoves = true;
                trackMouseMoves = true;
                // Capture keeps delivering moves and the release here even after the pointer
                // leaves, so the pressed/normal toggle and mouseUp stay consistent.
                setCapture(true); // event will come to us; even outside
            }

            /* left button released */
             public void mouseUp(MouseEvent e) {
                trackMouseMoves = false;
                setCapture(false); /* control will now get events again */
                /*
                 * if releasing over the button then after the click restore the
                 * previous state. If outside then all set
                 */
                
                if (clickInsideButton) {
                    clickInsideButton = false;
                    setImageToDraw(imgNormal);
                    // The action runs only if the release happens while mouseMove last saw the
                    // pointer inside the button, and not on the second release of a double-click.
                    if (e.count < 2) {
                        executeAction();
                    }
                }
                // Whether the release was inside or outside, the button ends up showing the
                // rollover image.
                setImageToDraw(imgRollover);
                trackMouseMoves = false;
            }

            private void executeAction() {
                Action action = DashboardFlatButton.this.action;
                
                // With no action, or a disabled one, a click only changes the image.
                if ((null != action) && (action.isEnabled())) {
                    action.execute();
                }
            }
        });

        // track mouse to determine if we are on the button
        addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) {
                if (trackMouseMoves) {
                    // determine if inside or outside and toggle
                    // images if necessary and repaint
                    if (isInside(e.x, e.y)) {
                        // The image is swapped only when the pointer crosses the edge, so moves
                        // within one region do not redraw.
                        if (!clickInsideButton) {
                            setImageToDraw(imgPressed);
                        }
                        clickInsideButton = true;
                    }else {
                        if (clickInsideButton) {
                            setImageToDraw(imgNormal);
                        }
                        clickInsideButton = false;
                    }
                }
            }
        });

        addMouseTrackListener(new MouseTrackListener() {
            public void mouseEnter(MouseEvent e) {
                setImageToDraw(imgRollover);
            }

            public void mouseExit(MouseEvent e) {
                setImageToDraw(imgNormal);
            }

            public void mouseHover(MouseEvent e) {
            }
        });

        // paint
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;

                repaintControl(gc);
            }
        });

    }

    /**
     * This tests against the cached size, not the real bounds. x equal to the width and y equal
     * to the height both count as outside.
     */
    private boolean isInside(int x, int y) {
        Point size = getSize();
        return (x >= 0 && x < size.x && y >= 0 && y < size.y);
    }

    /**
     * The image may be null if that state's image was not supplied. In that case only the
     * background and caption paint.
     */
    private void setImageToDraw(Image newImage) {
        imgPaint = newImage;
        redraw();
    }


    /**
     * Get the tile background image.
     * 
     * @return background image
     */
    public Image getBackgroundImage() {
        return imgBackground;
    }

    /**
     * Set the background image and tile.
     * 
     * @param back
     *            background image
     */
    public void setBackgroundImage(Image back) {
        imgBackground = back;
    }

    /**
     * Margins in pixels. Note that when computing the size both margins are
     * doubled i.e. the left and right edges are each given the margin so the
     * button width is image width + (2 x horizontal margin).
     * 
     * @param x
     *            horizontal margin in pixels
     * @param y
     *            vertical margin in pixels
     */
    public void setMargins(int x, int y) {
        horizontalMargin = x;
        verticalMargin = y;
    }
    
    /**
     * Set the caption text drawn below the image.
     * @param str the caption text.
     */
    public void setText(String str) {
        this.text = str;
    }

    /**
     * The TreePath specific to this component.
     */
    public TreePath getTreePath() {
        return treePath;
    }

    /**
     * Set the TreePath specific to this component.
     * 
     * @param treePath
     */
    public void setTreePath(TreePath treePath) {
        this.treePath = treePath;
    }

    /**
     * The isEnabled field decides whether the disabled image is painted. isEnabled() instead
     * reports the action's state, and the two agree only after setAction or setEnabled runs.
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        isEnabled = b;
        redraw();
    }

    public boolean isEnabled() {
        // Without an action, the button reports disabled even after setEnabled(true).
        return ((null != action) && (action.isEnabled()));
    }

    public void setAction(Action action) {
        this.action = action;
        // This copies the action's current state. Later changes in the action are not repainted
        // until one of these setters is called again.
        setEnabled(isEnabled());
    }
    
    protected void repaintControl(GC gc) {
        Image img = isEnabled ? imgPaint : imgDisabled;
        Rectangle imgRect = (null != img) ? img.getBounds() : new Rectangle(0, 0, 0, 0);
        Point bounds = getSize();
        
        // paint the background image tiled if it exists
		if (null != imgBackground) {
			Rectangle bckgroundRect = imgBackground.getBounds();
			// Tiles a single row at y 0. getSize makes the button exactly as tall as the
			// background image when one is set.
			for (int i = 0; i < bounds.x; i += bckgroundRect.width) {
				gc.drawImage(imgBackground, i, 0);
			}
		}

        if (null != img) {
            int x = 0;
            if (imgRect.width < bounds.x) {
                // Example: button 80 wide, image 32 → x = 40 - 16 = 24. An image as wide as the
                // button or wider starts at 0.
                x = (bounds.x / 2) - (imgRect.width / 2);
            }
            gc.drawImage(img, x, verticalMargin);
        }

        // check if there is a caption; if so paint
        if (null != text){         	
        	int x = 0;
            //check if font is set
            if(null != labelFont)
            	gc.setFont(labelFont);
            // compute the text extent (font or default)
            Point textExtent = gc.textExtent(text);
            if ((textExtent.x) < (imgRect.width)) {
                // Text is centred over the image width, not the button width. Example: image 48,
                // text 30 → x = 24 - 15 = 9, plus horizontalMargin.
                x = ((imgRect.width) / 2) - (textExtent.x / 2);
            }
            
            //check if text color is set
            if(null != labelColor)
            	gc.setForeground(labelColor);
            
            // The extent was measured with the font the text is drawn in. The text's bottom sits
            // verticalMargin above the button's bottom edge.
            gc.drawText(text, x + horizontalMargin, bounds.y - verticalMargin - textExtent.y, true);
        }
    }

    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Hints are ignored. Layouts always get the cached size.
        return getSize();
    }

    public Point computeSize(int wHint, int hHint) {
        return getSize();
    }
  
    /**
     * Get the size of the computed button. Note this must be the de facto size
     * we will always use instead of retesting against the width and height i.e.
     * we cannot control the canvas size in this locked layout.
     * 
     * @return Size
     */
    public Point getSize() {
        // if the size is null then we have a new widget that needs the size
        // computed/cache
        if (null == size) {
            // The size is computed once and then cached. Later changes to text, font, margins or
            // images do not resize the button. The GC is disposed even if measuring throws.
            GC gc = new GC(this);
            try {
                size = getSize(gc);
            } finally {
                gc.dispose();
            }
        }
        return size;
    }
    
    /**
     * The size is computed as follows:
     * <OL>
     * <LI>width: the larger of image width and text width, plus two times the
     * horizontal margin
     * <LI>height: image height plus text height (with a divider space when
     * both exist) plus two times the vertical margin, or the background image
     * height if a background image is set
     * </OL>
     * 
     * @param gc
     *            graphics context (label font)
     * @return button size
     */
    protected Point getSize(GC gc) {
        // Example: image 32x32, text 50x15, margins 2 → 54 x (32 + 3 + 15 + 4) = 54 x 54.
        Rectangle rect = new Rectangle(0, 0, 0, 0);
        int middleBuffer = 0;
        //if image button re-use the image size.
        if (null != imgNormal)
            rect = imgNormal.getBounds();

        Point textExtent = new Point(0, 0);
        if (null != text) {
            if (null != labelFont)
                gc.setFont(labelFont);
            // compute the text extent (font or default)
            textExtent = gc.textExtent(text);
            //if image button also added image size.
            if (null != imgNormal)
            	middleBuffer = IMG_TEXT_DIVIDER_SPACE;
        }

        // This is the text height, or 0 when there is no text.
        int textHeight = textExtent.y;
        int width = (textExtent.x > rect.width) ? textExtent.x : rect.width;

        // apply margins
        if (null == imgBackground) {
        	return new Point(width + (horizontalMargin * 2), rect.height
                    + middleBuffer + textHeight + (verticalMargin * 2));
        }
       // A background image fixes the height to its own, ignoring the image, the text and the
       // vertical margins.
       return new Point(width + (2 * horizontalMargin), imgBackground.getBounds().height);
    }

	public Font getLabelFont() {
		return labelFont;
	}

	public void setLabelFont(Font labelFont) {
		this.labelFont = labelFont;
	}

	public Color getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(Color labelColor) {
		this.labelColor = labelColor;
	}

	 public String getId() {
        return id;
    }
	 
    public void setId(String id) {
        this.id = id;
    }	
	
    // space between image and text
    private static final int IMG_TEXT_DIVIDER_SPACE = 3;
    // border buffer spacing
    private static final int BTN_BORDER_BUFFER_SPACE = 2;
}
