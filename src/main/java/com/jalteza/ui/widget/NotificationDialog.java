package com.jalteza.ui.widget;

import com.jalteza.domain.notification.Notification;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.MouseTrackManager;
import com.jalteza.infrastructure.ui.widget.ImageCanvas;
import com.jalteza.infrastructure.ui.widget.Line;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;
import com.jalteza.ui.widget.notification.LicenseExpiration;
import com.jalteza.ui.widget.notification.NotificationTitleCanvas;
import com.jalteza.ui.widget.notification.NotificationWidget;
import com.jalteza.util.ListenerList;
import com.jalteza.util.Verify;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageForwardingDisplay;

public class NotificationDialog extends NDialog implements NotificationWidget
{
   private static final Logger logger = Logger.getLogger(NotificationDialog.class);
   
   /**
    * The amount of pixels to offset the visible alerts from the right side of the screen
    */
   private static final int LOCATION_RIGHT_OFFSET = 20;

   /**
    * font name and size for the notification dialog
    */
   private static final String FONT_NAME = "Arial";
   private static final int FONT_SIZE = 11;

   /**
    * Margin settings for the detail area
    */
   private static final int MARGIN_HEIGHT_DETAIL = 5;
   private static final int MARGIN_WIDTH_DETAIL = 10;

   /**
    * Margin settings for the summary area
    */
   private static final int MARGIN_HEIGHT_SUMMARY = 6;
   private static final int MARGIN_WIDTH_SUMMARY = 10;

   /**
    * Colors used for parts of the dialog.
    */
   private Color colorSummaryForeground;
   private Color colorSummaryBackground;
   private Color colorBorderInner;
   private Color colorBorderOuter;
   private Color colorDetailForeground;
   private Color colorDetailBackground;

	/** The font to use for the summary and detail texts. */
   private Font dialogFont;

	/** text for summary and detail. */
   private StyledTextWithLink summaryLabel;
   private StyledTextWithLink detailLabel;
   
	/** The canvas for displaying the notification title. */
   private Canvas titleArea;

	/** The overall mouse listener for click-to-dismiss. */
   private MouseAdapter mouseListener;
   
	/** The listener added to the summary and detail labels as well as the expiration canvas */
   private SelectionAdapter selectionListener;
   
	/** The notification that is raising this alert. */
   private Notification notification;

	/**
 	* The image canvas that manages the title image, the close button and putting the summary and detail labels
 	* together so they can be treated as one selection target. 
 	*/
   private NotificationTitleCanvas titleImageCanvas;

	/** Cached images used in the dialog */
   private ImageCache imageCache;
   
   /** The link canvas at the bottom of the dialog. */
   private ImageCanvas expirationCanvas;

	/** The image canvas for the summary area (composed so the background of the image matches the summary background color). */
   private ImageCanvas summaryImageCanvas;

   /** 
    * The expiration image, possibly with a link. */
   private Image expirationImage;
   
   /** The summary image to use in the dialog and with the StyleTextWithLink to get callouts with embedded links working. */
   private Image summaryImage;

	/** A list of SelectionListeners registered on this dialog. */
   private ListenerList listeners;
   
   /** A handle on the license expiration text - there are various bits that need to be determined from it in various
    * parts of this class so we keep track of it as a private member field. */
   private LicenseExpiration expiration;
	
	/** The event that was used to dispatch this dialog notification to listeners */
   private SelectionEvent selectionEvent;
   
	/** The graphics context for this dialog. */
	private GC gc;
   
   /**
    * 
    * @param parent
    * @param notification
    * @param imageCache - needed for the title area.
    * @param expiration - the criteria for creating the label and image to use for the expiration image canvas. 
    */
   public NotificationDialog(Composite parent, Notification notification, ImageCache imageCache, LicenseExpiration expiration) {
		// NO_FOCUS keeps the popup from taking keyboard focus from whatever window is active, and
		// ON_TOP keeps it above other windows.
		super(parent, SWT.NO_FOCUS | SWT.ON_TOP);
		
		Verify.argument(notification != null, "notification cannot be null.");
      Verify.argument(imageCache != null, "imageCache cannot be null.");
      Verify.argument(expiration != null, "expiration cannot be null.");

      // The arguments were checked for null above, so these fields are never null after
      // construction.
      this.notification = notification;
      this.imageCache = imageCache;
      // This may be null; createContents then falls back to the plain bottom image with no action.
      this.expirationImage = expiration.getExpirationImage(notification); 
      this.expiration = expiration;

      setText(Resources.getString("notification.title"));
      
      // create a font for this dialog
      dialogFont = Resources.createFont(getDisplay(), FONT_NAME, FONT_SIZE, SWT.NORMAL);
      
		// Create a graphics context for this dialog so we can use it to measure text widths.
      gc = new GC(this);
      // The notification measures its short and long text with this GC, so it must carry the
      // dialog font before createContents runs.
      gc.setFont(dialogFont);

		//selection adapter that is used for the labels and the expiration canvas.
      selectionListener = new SelectionAdapter() {
      	public void widgetSelected(SelectionEvent e) {
         	handleSelection(e);
      	}
      };
      
      // Allow multiple selection listeners
      listeners = new ListenerList(SelectionListener.class);
      // Order matters: contents use the colors, and addListeners attaches to widgets that
      // createContents builds.
      createColors();
      createContents();
      addListeners();
  }
    
  /**
    * Returns the selection event that caused the widget to be triggered.
    * For example is the user clicked the link, we need to know which one.
    * In the case where the user clicked the summary bit vs. the follow up
    * link at the bottom.
    *  
    */
   public SelectionEvent getSelectionEvent()
   {
		return selectionEvent;
   }

   /**
    * Opens the dialog.
    */
   public void open()
   {
		setVisible(true);
   }
 
    /**
     * Closes this alert without animation once the mouse has left it.
     */
    public void close()
    {
        close(false, true);
    }

    /**
     * Closes this alert once the mouse has left it.
     * @param animate - true if this should animate while closing, false otherwise.
     */
    public void close(boolean animate)
    {
        close(animate, true);
    }
    
    /**
	  * Closes this alert.  This only works after the dialog is created.  If it
	  * isn't created, this will just do nothing.
     * @param animate - true if this should animate while closing, false otherwise.
     * @param waitForMouseExit - true if we should wait for the mouse to move off the widget, or immediately close
     */
    public void close(final boolean animate, boolean waitForMouseExit)
    {
		// With waitForMouseExit, the close is deferred to the first mouseExit if the pointer is
		// over the dialog. If the pointer is already outside, the dialog closes at once.
		if (waitForMouseExit) {
            // Figure out if the mouse is in the bounds of this composite, and leave it alone if it is
            MouseTrackManager manager = new MouseTrackManager(this);
            manager.addMouseTrackListener(new MouseTrackAdapter() {
                  public void mouseExit(MouseEvent me) {
                    // ONLY want this single callback method
                    close(animate, false);
                  }
            });
            if (manager.isMouseInComposite() == false) {
                close(animate, false);
            }
        }
        else {
		     // Fading also requires mouseListener to be set, as checked in dismissDialog.
		     if (animate == true) {
                dismissDialog();
			 }
            super.close();
        }
    }

   /**
    * 
    * @see org.eclipse.swt.widgets.Shell#setVisible(boolean)
    */
	public void setVisible(boolean visible) {
		// Every call, whatever the argument, packs, positions and fades the dialog in.
		initializeDialog();
		fadeIn();
	}

	/**
	 * Animates a dialog appearing by setting the visibility of the NDialog
	 */
	private void fadeIn()
	{
		setAlpha(0);
		// The window is shown only after its alpha is set to 0, so it appears fully transparent
		// before the ramp starts.
		super.setVisible(true);
		// Eleven steps: alpha = (255 * i * 10) / 100, giving 0, 25, 51, ... 127 at i = 5, ... 255
		// at i = 10. Each step sleeps 100 ms on the calling thread, so the call blocks for about
		// 1.1 s.
		for( int i=0; i <= 10; i++ ) {
			setAlpha(( 255 * i*10) / 100);
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				// An interrupt is only logged and the ramp continues, and the thread's interrupt
				// flag stays cleared.
				logger.error("Description of what failed:", e);
			}
		}
	}
	
	/**
	 * Animates a dialog becoming invisible by reducing the alpha from
	 * fully visible to fully transparent.
	 */
	private void fadeOut() {
		// This mirrors fadeIn: alpha steps from 255 down to 0 over about 1.1 s. The window is left
		// transparent, not hidden or disposed.
		for( int i=10; i >= 0; i-- ) {
			setAlpha(( 255 * i*10) / 100);
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				logger.error("Description of what failed:", e);
			}
		}
	}
	
	/**
	 * Initializes the dialog before it is opened.
	 */
	private void initializeDialog() {
		// pack must come first, since the placement uses the packed size.
		pack();
		setInitialLocation();
	}

	/** 
    * Places this alert in the lower right corner of the primary display.  This
    * will place the alert just a little bit to the left of the edge of the 
    * screen to give some nice breathing room, but it is also aligned at the 
    * bottom of the screen.
    */
   private Rectangle setInitialLocation()
   {
  		Rectangle dlgBounds = getBounds();
  		
  		Rectangle displayBounds;
  		// With a MessageForwardingDisplay, the primary monitor's client area is used rather than
  		// the whole display's.
  		if (getDisplay() instanceof MessageForwardingDisplay) {
    		displayBounds = ((MessageForwardingDisplay)getDisplay()).getPrimaryClientArea();
  		}
  		else {
  			displayBounds = getDisplay().getClientArea();
  		}
  		// The dialog is placed relative to the client area's origin.
  		// For example, with a 1280x1024 client area at 0,0 and a 300x200 dialog: x = 1280 - 300 - 20 =
  		// 960 and y = 1024 - 200 = 824.
  		dlgBounds.x = displayBounds.x + displayBounds.width - dlgBounds.width - LOCATION_RIGHT_OFFSET;
  		dlgBounds.y = displayBounds.y + displayBounds.height - dlgBounds.height;
  		setLocation(dlgBounds.x, dlgBounds.y);
  		return displayBounds;
   }

    /**
     * Creates the colors used for parts of the dialog.
     */
   private void createColors()
   {
    	// System colors belong to the Display and are not disposed in handleDispose. Only the
    	// three colors created with new are disposed there.
    	colorSummaryForeground = getDisplay().getSystemColor(SWT.COLOR_RED);
      colorSummaryBackground = getDisplay().getSystemColor(SWT.COLOR_WHITE);
      
    	colorBorderInner = getDisplay().getSystemColor(SWT.COLOR_GRAY);
     	colorBorderOuter = new Color(getDisplay(), 0, 0, 153);
    	colorDetailForeground  = new Color(getDisplay(), 51, 51, 51);
    	colorDetailBackground = new Color(getDisplay(), 221, 230, 255);
    }

	/**
 	*  Override NDialog's set Location so it doesn't do the animation NDialog does.
 	*/
	public void setLocation(int x, int y) {
		super.setLocation(x, y, true);
	}

	/**
 	* 
 	* Creates the contents for this alert.  This must be called before the bounds
 	* of this window can be set.
 	*/
   private void createContents()
   {
		/*
		 * The main layout consists of a title bar, a summary area, a detail area
		 * and an expiration area at the bottom.
		 */
 		GridLayout mainLayout = new GridLayout();
 		// The 1-pixel margin leaves room for the border that handlePaint draws around the client
 		// area.
 		mainLayout.marginHeight = 1;
      mainLayout.marginWidth = 1;
      // Zero spacing keeps the areas and separator lines flush with each other.
      mainLayout.verticalSpacing = 0;
      setLayout(mainLayout);
      
		// Create the title area at the top.
     	titleArea = new Canvas(this, SWT.NONE);
 			GridLayout titleLayout = new GridLayout();
			titleLayout.marginHeight = 0;
			titleLayout.marginWidth = 0;
			
			// This must exist before the label width hints below, which are taken from its bounds.
			titleImageCanvas = new NotificationTitleCanvas(titleArea, imageCache);
			
			titleArea.setLayout(titleLayout);
			titleArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
     	 
     	 /*
     	  * Make the summary area based on the summary image composite.
     	  */
			Canvas summaryArea = new Canvas(this, SWT.NONE);
			summaryArea.setEnabled(false);
			
			GridLayout summaryLayout;
			// With an image, the summary uses two columns, image then label. Otherwise it uses a
			// single column.
			if (summaryImage != null) {
				  summaryLayout = new GridLayout(2, false);
			     summaryImageCanvas = new ImageCanvas(summaryArea, SWT.NONE, summaryImage);
			     summaryImageCanvas.setBackground(colorSummaryBackground);
			     summaryImageCanvas.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING)); 
			  }
			  else {
			     summaryLayout = new GridLayout();
			  }
			summaryLayout.marginHeight = MARGIN_HEIGHT_SUMMARY;
			summaryLayout.marginWidth = MARGIN_WIDTH_SUMMARY;
			summaryArea.setLayout(summaryLayout);
			GridData summaryLayoutData = new GridData(GridData.FILL_BOTH);
			summaryArea.setLayoutData(summaryLayoutData);
			summaryArea.setBackground(colorSummaryBackground);

         /*
          * Create the summary label and set its text to the short text from the notification.
          */
			summaryLabel = new StyledTextWithLink(summaryArea);
			summaryLabel.setFont(dialogFont);
			summaryLabel.setText(notification.getShort(gc));
			summaryLabel.setForeground(colorSummaryForeground);
			summaryLabel.setBackground(colorSummaryBackground);
			
			summaryLayoutData = new GridData(GridData.FILL_BOTH);
			// The label width is the title width minus both side margins. For example, 300 - 10 -
			// 10 = 280. An image 32 wide with horizontalSpacing 5 brings it to 280 - 37 = 243.
			summaryLayoutData.widthHint = titleImageCanvas.getBounds().width - MARGIN_WIDTH_SUMMARY - MARGIN_WIDTH_SUMMARY;
			if (summaryImage != null) {
				summaryLayoutData.widthHint -= summaryImage.getBounds().width + summaryLayout.horizontalSpacing;
			}
			summaryLabel.setLayoutData(summaryLayoutData);
			
			/*
			 * Add lines below the summary area using the inner shadow and outer shadow colors.
			 */
			Line summaryLineInner = new Line(this);
			summaryLineInner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			summaryLineInner.setForeground(colorBorderInner);
			summaryLineInner.setEnabled(false);

			Line summaryLineOuter = new Line(this);
			summaryLineOuter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			summaryLineOuter.setForeground(colorBorderOuter);
			summaryLineOuter.setEnabled(false);
			
			/*
			 * The detail area is placed inside a composite for background color control.
			 */
			Canvas detailArea = new Canvas(this, SWT.NONE);
			GridLayout detailLayout = new GridLayout();
			detailLayout.marginHeight = MARGIN_HEIGHT_DETAIL;
			detailLayout.marginWidth = MARGIN_WIDTH_DETAIL;
			detailArea.setLayout(detailLayout);
			detailArea.setBackground(colorDetailBackground);
			
			/*
			 * Create the detail label and set its text to the long text from the notification.
			 */
			detailLabel = new StyledTextWithLink(detailArea);
		 	detailLabel.setFont(dialogFont);
		 	detailLabel.setText(notification.getLong(gc));
		 	detailLabel.setForeground(colorDetailForeground);
		 		  	
			GridData detailLayoutData = new GridData(GridData.FILL_BOTH);
			// The same rule applies with the detail margins: 300 - 10 - 10 = 280.
			detailLayoutData.widthHint = titleImageCanvas.getBounds().width - MARGIN_WIDTH_DETAIL - MARGIN_WIDTH_DETAIL;
			detailLabel.setLayoutData(detailLayoutData);

			/*
			 * Add lines below the detail area using the inner shadow and outer shadow colors.
			 */
			Line expirationLineInner = new Line(this);
			expirationLineInner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			expirationLineInner.setForeground(colorBorderInner);
			expirationLineInner.setEnabled(false);

			Line expirationLineOuter = new Line(this);
			expirationLineOuter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			expirationLineOuter.setForeground(colorBorderOuter);
			expirationLineOuter.setEnabled(false);
			
			/* 
			 * Create the expiration area using an ImageCanvas.
			 */
	 		if (expirationImage != null) {
	 			// Only the expiration image carries an action id and argument. The fallback image
	 			// below has no action.
	 			expirationCanvas = new ImageCanvas(this, expirationImage, expiration.getActionId(), expiration.getActionArg());
	 		}
	 		else {
	 			expirationCanvas = new ImageCanvas(this, SWT.NONE, imageCache.getImage("notify_btm.gif"));
	 		}
    }

    /**
     * Adds the needed listeners to this dialog and its content.
     */
    private void addListeners()
    {
        addDisposeListener(new DisposeListener()
            {
   				public void widgetDisposed(DisposeEvent e)
            {
         		handleDispose();
				}
         });
        
        addPaintListener(new PaintListener()
           {
   				public void paintControl(PaintEvent e)
           {
        		handlePaint(e);
			}
           });
        
		// The X close acknowledges the notification and closes at once, without waiting for the
		// mouse to leave and without fading. It does not notify this dialog's selection listeners.
		titleImageCanvas.addSelectionListener(new SelectionAdapter() {
		  	/*
		  	 * If we reach this point, then the user clicked the X Close in the upper
		  	 * right corner.  Acknowledging a notification is tied to the X Close.
		  	 * If there is a notification, dispatch here before closing it.
		  	 */
			public void widgetSelected(SelectionEvent e) {
				if (NotificationDialog.this.notification != null) {
					NotificationDialog.this.notification.acknowledge();
				}
				NotificationDialog.this.close(false, false);
			}
		});
  	 	
  	 	// The summary, detail and expiration widgets share one adapter, so any click on them
  	 	// acknowledges the notification and notifies listeners.
  	 	summaryLabel.addSelectionListener(selectionListener);
  	 	detailLabel.addSelectionListener(selectionListener);

  	 	if (expirationCanvas != null) {
  	 		expirationCanvas.addSelectionListener(selectionListener);
  	 	}
    }
    
    /**
     * Draws the border around the dialog.
     * @param e
     */
    private void handlePaint(PaintEvent e)
    {
        // The border is drawn in the inner-border color on the 1-pixel margin set in
        // createContents.
        Rectangle clientArea = getClientArea();
        e.gc.setForeground(colorBorderInner);
        e.gc.drawLine(0, 0, clientArea.width, 0);
        e.gc.drawLine(clientArea.width - 1, 0, clientArea.width - 1, clientArea.height - 1);
        e.gc.drawLine(clientArea.width - 1, clientArea.height - 1, 0, clientArea.height - 1);
        e.gc.drawLine(0, 0, 0, clientArea.height - 1);

    }

    /**
	 * Performs various cleanup functions. 
	 */
	private void handleDispose()
	{
		if(gc != null) {
			gc.dispose();
		}
	    // Only colors created with new are disposed here. Disposing the system colors would break
	    // other users of the Display.
	    if (null != colorBorderOuter) {
	        colorBorderOuter.dispose();
	    }
		
	    if (null != colorDetailForeground) {
    		colorDetailForeground.dispose();
    	}
    	
	    if (null != colorDetailBackground) {
			colorDetailBackground.dispose();
	    }
    	
	    if (dialogFont != null) {
	        dialogFont.dispose();
	    }
	    
	    // The shared listener is removed before each label is disposed.
	    if (summaryLabel != null) {
	    	summaryLabel.removeSelectionListener(selectionListener);
	    	summaryLabel.dispose();
	    }
	    
	    if (detailLabel != null) {
	    	detailLabel.removeSelectionListener(selectionListener);
	       	detailLabel.dispose();
	    }
	}
    
    /**
	 * When the notification area is clicked, acknowledge the notification 
	 * and notify the selection listeners.
	 */
	private void handleSelection(SelectionEvent event)
	{
	  	// A notification is acknowledged before listeners are told, so listeners see it already
	  	// acknowledged.
	  	if (notification != null) {
    		notification.acknowledge();
  		}
  		
	  	notifyListeners(event);
	}
	
    
    /**
     * Fades this dialog out if a mouse listener is set.  This will not
     * dispose the object.
     */
    private void dismissDialog()
    {
        if (null != mouseListener)
        {
            // animate
		    fadeOut();
		}
    }
    
 	/**
     * Adds a selection listener
     * @param listener the listener
     */
   public void addSelectionListener(SelectionListener listener) {
   	listeners.add(listener);
   }
    
 	/**
     * Removes a previously added selection listener.
     */
   public void removeSelectionListener(SelectionListener listener) {
   	listeners.remove(listener);
   }
    /**
     * Notifies all selection listeners that the selection for the text element has been made. 
     */
   void notifyListeners(SelectionEvent event) {
   	// The event is stored before dispatch, so listeners can call getSelectionEvent to tell which
   	// widget was clicked.
   	this.selectionEvent = event;
   	
   	Iterator iterator = listeners.iterator();
   	while(iterator.hasNext()) {
    		
    		// Only SelectionListener instances are added through addSelectionListener, so this
    		// cast holds.
    		SelectionListener listener = (SelectionListener)iterator.next();
    		listener.widgetSelected(event);
   	}
   }
}
