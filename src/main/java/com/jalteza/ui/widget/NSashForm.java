/*
 * Extends SashForm so that each sash paints its own decoration: background images, an aligned
 * image and a text label. On every paint of the form, reflection reads SashForm's private sash
 * array, and a paint listener and a resize listener are moved onto the current sashes. The paint
 * listener composes each sash in an off-screen image and copies it to the screen. Setters only
 * store values, which show on the next sash paint. computeSize and getSize both report 40 pixels
 * more height than the superclass.
 */
package com.jalteza.ui.widget;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Sash;

public class NSashForm extends SashForm {

	/**
	 * Alignment codes: the alignment setters accept only 1 to 3 and ignore any other value.
	 */
	public static final int ALIGNMENT_LEFT = 1;
	public static final int ALIGNMENT_CENTER = 2;
	public static final int ALIGNMENT_RIGHT = 3;
	
	/**
	 * Copy of SashForm's private sash array, re-read on every paint of the form; null until the
	 * first paint.
	 */
	private Sash[] sashes = null;
	
	private String label = null;
	private Image image = null;
	private Image bgImage = null;
	private Image bgImageRight = null;
	private Image bgImageLeft = null;

	private Font labelfont = null;
	private Color labelColor = null;

	/**
	 * Gap in pixels between the label and the sash edge for left and right label alignment;
	 * centered labels ignore it.
	 */
	private int horizontalMargin = 2;
	private int labelAlignment = ALIGNMENT_LEFT;
	private int imageAlignment = ALIGNMENT_CENTER;
	private boolean tileImage = false;
	
	// redraws a sash whenever it is resized
	private ControlAdapter resizeListener = new ControlAdapter() {
		public void controlResized(ControlEvent e) {
			 Sash source = (Sash)e.getSource();
			 source.redraw();
		}
	};
	
	// paints the sash background, image and label through an off-screen buffer
	private PaintListener paintListener = new PaintListener() {
		public void paintControl(PaintEvent e) {
			Image imgBuffer = null;			
			GC gcBuffer = null;
			try {								
				if (null != sashes && sashes.length > 0) {
					// The buffer is sized from the first sash's bounds and reused as the drawing
					// area for whichever sash is painting.
					Rectangle rect = sashes[0].getBounds();
					if (null == rect || rect.width <= 0 || rect.height <= 0) {
						return;
					}
					
					// Everything is drawn into this buffer and copied to the screen in a single
					// drawImage.
					imgBuffer = new Image(getDisplay(), rect.width, rect.height);
		    	
		    		gcBuffer = new GC(imgBuffer);

		    		if (null !=  bgImage) {
		    			Rectangle imageRect = bgImage.getBounds();

		    			// Tiles by stepping x by the image width; a 100-pixel sash with a 30-pixel
		    			// image draws at 0, 30, 60 and 90, and the last tile is clipped.
		    			if (tileImage) {
		    				for (int x=0; x < rect.width; x += imageRect.width) {
		    					gcBuffer.drawImage(bgImage, x, 0);
		    				}
		    			} else {
		    				gcBuffer.drawImage(bgImage, 0, 0);
		    			}
		    		}
		    		
		    		if (null != bgImageLeft) {
		    			// left aligned
		    			gcBuffer.drawImage(bgImageLeft, 0, 0);
		    		}
		    		
		    		if (null != bgImageRight) {
		    			Rectangle imageRect = bgImageRight.getBounds();

		    			// right aligned
		    			gcBuffer.drawImage(bgImageRight, rect.width - imageRect.width , 0);
		    		}
		    		
		    		if (null !=  image) {
		    			Rectangle imageRect = image.getBounds();
		    			
		    			// get the x
		    			int x = 0;
		    			// Centering a 50-pixel image in a 200-pixel sash gives x = 75; negative
		    			// results are clamped to 0, so oversized images start at the left edge.
		    			switch (imageAlignment) {
		    			case ALIGNMENT_LEFT:
		    				x = 0;
		    				break;
		    			case ALIGNMENT_CENTER:
		    				x = (rect.width / 2) - (imageRect.width / 2);
		    				x = x < 0 ? 0:x;
		    				break;
		    			case ALIGNMENT_RIGHT:
		    				x = rect.width - imageRect.width;
		    				x = x < 0 ? 0:x;
		    				break;
		    			}
		    			
		    			// get the y
		    			int y = (rect.height / 2) - (imageRect.height / 2) ;
		    			y = y < 0 ? 0:y;
		    			
		    			// draw
		    			gcBuffer.drawImage(image, x, y);
		    		}

		    		// draw label
		    		if (null != label) {
		    			if (null != labelfont) {
		    				gcBuffer.setFont(labelfont);
		    			}

		    			// get the x & y
		    			Point extent = gcBuffer.textExtent(label, 0);

		    			int x = 0;
		    			switch (labelAlignment) {
		    			case ALIGNMENT_LEFT:
		    				x = horizontalMargin;
		    				break;
		    			case ALIGNMENT_CENTER:
		    				x = (rect.width / 2) - (extent.x / 2);
		    				x = x < 0 ? 0:x;
		    				break;
		    			case ALIGNMENT_RIGHT:
		    				x = rect.width - (extent.x + horizontalMargin);
		    				x = x < 0 ? 0:x;
		    				break;
		    			}
		    			// get the y
		    			int y = (rect.height / 2) - (extent.y / 2) + 2;
		    			y = y < 0 ? 0:y;
		    			
		    			// draw
		    			if (null != labelColor) {
		    				gcBuffer.setForeground(labelColor);
		    			}
		    			// Transparent drawing leaves the background images visible behind the
		    			// text.
		    			gcBuffer.drawText(label, x, y, true);
		    		}
				}
	    		
				// copy the buffer to the screen
	    		e.gc.drawImage(imgBuffer, 0, 0);
			} finally {
				// Releases the buffer GC and image on every exit, including the early return for
				// empty bounds.
				if (null != gcBuffer) {
					gcBuffer.dispose();
					if (!imgBuffer.isDisposed()) {
						imgBuffer.dispose();
					}
				}
			}
		}
	};
	
	public NSashForm(Composite parent, int style) {
		// NO_BACKGROUND stops SWT from clearing the form's background before paint events.
		super(parent, style | SWT.NO_BACKGROUND);

		// Runs on every paint of the form, so sashes present since the last paint get the
		// listeners too.
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				
				// remove old paint and control listeners
				if (null != sashes && sashes.length > 0 ) {
					for (int i = 0; i < sashes.length; i++) {
						if (sashes[i].isDisposed()) {
							continue;
						}
						sashes[i].removePaintListener(paintListener);
						sashes[i].removeControlListener(resizeListener);
					}
				}
				
				// install new paint and control listeners
				try {
					// getDeclaredField searches only the class it is called on, so the lookup must
					// target SashForm, which declares the private field, not this subclass.
					Class hierarchyClass = SashForm.class;
					Field field = hierarchyClass.getDeclaredField("sashes");
					
					// the field is private in SashForm
					field.setAccessible(true);
					
					sashes = (Sash[])field.get(e.widget);

					for (int i = 0; i < sashes.length; i++) {
						sashes[i].addPaintListener(paintListener);
						sashes[i].addControlListener(resizeListener);
					}
				} catch (NoSuchFieldException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	public int getHorizontalMargin() {
		return horizontalMargin;
	}

	public void setHorizontalMargin(int horizontalMargin) {
		this.horizontalMargin = horizontalMargin;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Font getLabelfont() {
		return labelfont;
	}

	public void setLabelfont(Font labelfont) {
		this.labelfont = labelfont;
	}

	public Color getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(Color labelColor) {
		this.labelColor = labelColor;
	}

	public int getLabelAlignment() {
		return labelAlignment;
	}

	/**
	 * An out-of-range value is ignored and the previous alignment stays.
	 */
	public void setLabelAlignment(int labelAlignment) {
		if (labelAlignment >= ALIGNMENT_LEFT && labelAlignment <= ALIGNMENT_RIGHT) {
			this.labelAlignment = labelAlignment;
		}
	}

	public int getImageAlignment() {
		return imageAlignment;
	}

	public void setImageAlignment(int imageAlignment) {
		if (imageAlignment >= ALIGNMENT_LEFT && imageAlignment <= ALIGNMENT_RIGHT) {
			this.imageAlignment = imageAlignment;
		}
	}

	public boolean isTileImage() {
		return tileImage;
	}

	public void setTileImage(boolean tileImage) {
		this.tileImage = tileImage;
	}

	/**
	 * Left empty so the check does nothing; SWT's default checkSubclass rejects widget subclasses
	 * outside SWT itself.
	 */
	protected void checkSubclass() {
	}

	/**
	 * Adds 40 pixels to the preferred height; a preferred size of 100 by 200 is reported as 100 by
	 * 240.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);

		return new Point(size.x, size.y + 40);
	}
	
	/**
	 * Reports 40 pixels more height than the actual bounds, matching computeSize.
	 */
	public Point getSize() {
		Point size = super.getSize();
		return new Point(size.x, size.y + 40);
	}
	
	/**
	 * @param bgImage the bgImage to set
	 */
	public void setBackgroundImage(Image bgImage) {
		this.bgImage = bgImage;
	}
	
	public void setBgImageRight(Image bgImageRight) {
		this.bgImageRight = bgImageRight;
	}

	public void setBgImageLeft(Image bgImageLeft) {
		this.bgImageLeft = bgImageLeft;
	}
}
