package com.jalteza.ui.widget;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Footer dialog. Displays a body (plain text or HTML), a top line and an
 * optional bottom line of text, two buttons that the user can select and a
 * 'Do not show again' checkbox.
 */
public class AddFooterDialog extends NDialog
{
	private static final Logger logger = Logger.getLogger(AddFooterDialog.class);
    
	public static final int BUTTON_FIRST = 0;
	public static final int BUTTON_SECOND = 1;
	
	/**********************
	 * Instance variables *
	 **********************/
	PreferenceManager prefManager;
	
	/**
	 * If the dialog is closed without either button being clicked, getSelectedButton reports
	 * BUTTON_SECOND.
	 */
	private int selectedButton = BUTTON_SECOND; // Default to second button.
	private Context context;
	private String topLine;
	private String body;
	private boolean displayHTML;
    private String bottomLine;
	private String button1Text;
	private String button2Text;
	private String ckboxDoNotShowText;
	private File tempFile;
    
	// Contols used to display text lines
	private StyledTextWithLink topLineText;
	private StyledText bodyPlainText;
	private Browser bodyHTMLText;
    private StyledTextWithLink bottomLineText;
	private boolean firstTime = true;
	private Button ckboxDoNotShow;

	/**
	 * Constructor.
	 */
	public AddFooterDialog(Context context,
			Icon titleBarIcon,
			String title,
			String topLine,
			String body,
			boolean displayHTML,
			String bottomLine,
			String button1Text,
			String button2Text,
			String ckboxDoNotShowText)
	{
		// There is no parent shell, so the dialog is top-level. The ON_TOP style is what
		// isTopMostStyleSet later reads back from the window's extended style.
		super(null, SWT.PRIMARY_MODAL | SWT.ON_TOP | SWT.CLOSE);
		Verify.argument(context != null, "Context cannot be null");
		Verify.argument(topLine != null, "topLine must not be null");
		Verify.argument(body != null, "body must not be null");
		Verify.argument(button1Text != null, "button1Text must not be null");
		Verify.argument(button2Text != null, "button2Text must not be null");
        
		setBlockOnOpen(true);
		
		if (title != null) {
			setText(title);
		}

		if (titleBarIcon != null) {
			setImage(titleBarIcon);
		}
		
		this.context = context;
		this.topLine = topLine;
		this.body = body;
		this.displayHTML = displayHTML;
        this.bottomLine = bottomLine;
		this.button1Text = button1Text;
		this.button2Text = button2Text;
		this.ckboxDoNotShowText = ckboxDoNotShowText;

		
		// See if there's body content (HTML). If so, save it out to a temp file. It needs to be passed to
		// the control that will display it as a URL.
		//
		tempFile = createTempFile(body, displayHTML);
		
		// This is used only when the 'Do not show again' checkbox is ticked at the moment a button
		// is clicked.
		prefManager = (PreferenceManager)context.getService(UserPreferenceManager.class);
		
		// Determine if the the footer is on top of any other windows when it is first painted.
		// If it is not on top, log errors and set the footer window to flash
		this.addPaintListener(new PaintListener() {
			
			public void paintControl(PaintEvent e) {
				// The top-most check runs once, on the first paint. Later repaints skip it, so the
				// window flashes at most once per dialog.
				if (firstTime) {
					firstTime = false;
					if (isTopMost()) {
						logger.info("[FOOTER PROCESSING] Dialog is the top most window upon opening");
					}
					else {
						logger.error("[FOOTER PROCESSING] Dialog is NOT the top most window upon opening");
						flashWindow();
					}
				}
				
			}
	    });        
	}

	/*
	 *  Sanity check for dialog style set
	 */
	public boolean isTopMostStyleSet() {	
		int dialogStyle = getStyle();
		if ((dialogStyle & SWT.ON_TOP) == 0 ) {
			logger.error("Dialog style NOT really set to TOPMOST. Style read was " + dialogStyle);
			return false;
		}
		else {
			logger.info("Dialog style set to TOPMOST has been verified");
			return true;
		}
	}	
	/*
	 *  Test if the footer dialog's client rect does NOT intersect with the 
	 *  window that is active on the display. We do not rely simply
	 *  on the fact that the dialog's TOPMOST style is set.
	 */
	public boolean isTopMost() {
		// If the style isn't set, we are definitely not topmost
		if (!isTopMostStyleSet()) return false;
						
		// Ok, so our style is set to TOPMOST. Is it really topmost ???
		Shell topWindow = getDisplay().getActiveShell();
			
		// Make sure we aren't intersecting with this topmost windows rectangle, if
		// so, we most certainly are not topmost		
		if (topWindow != null && topWindow != this) { // sanity check
			// The active shell is the first window in z-order. If that is another window and its
			// rectangle overlaps our client area, the dialog counts as covered, even though the
			// ON_TOP style is set.
			Rectangle topMostRect = topWindow.getBounds();
				
			Rectangle dialogRect = SWTUtils.getAbsoluteClientArea(this);
			if (dialogRect.intersects(topMostRect)) {
				return false;
			}
		}
		// This is reached when the first window is this dialog, or when it does not overlap the
		// dialog's client area.
		return true;		
	}
	
	
	public void open () {
		logger.info("[FOOTER PROCESSING] Dialog opening.");
		// The contents must be built and packed before super.open shows the shell. Because
		// block-on-open was set in the constructor, the next log line follows the close.
		createContents();
		super.open();
		logger.info("[FOOTER PROCESSING] Dialog closed.");
	}

	/*
	 * Helper used to configure the browser
	 */
	static void initialize(final Shell parent, final Display display, Browser browser) {
		
		// A popup from the page gets its own shell and Browser. Assigning event.browser hands the
		// new window to it. The recursive initialize call lets nested popups open as well.
		browser.addOpenWindowListener(new OpenWindowListener() {
			@Override
			public void open(WindowEvent event) {
				Shell shell = new Shell(parent);
				shell.setText("NextPage Document Status");
				shell.setLayout(new FillLayout());

				Browser browser = new Browser(shell, SWT.NONE);
				initialize(parent, display, browser);
				event.browser = browser;
			}
		});
		browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			@Override
			public void hide(WindowEvent event) {
				// Hiding only makes the shell invisible. It is disposed by the close listener
				// below.
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				shell.setVisible(false);
			}
			@Override
			public void show(WindowEvent event) {
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				if (event.location != null)
					shell.setLocation(event.location);
				if (event.size != null) {
					Point size = event.size;
					// computeSize turns the requested content size into a shell size that includes
					// the window trim.
					shell.setSize(shell.computeSize(size.x, size.y));
				}
				shell.open();
			}
		});
		browser.addCloseWindowListener(new CloseWindowListener() {
			@Override
			public void close(WindowEvent event) {
				System.err.println("Browser close method."); //$NON-NLS-1$
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				shell.close();
				shell.dispose();
			}
		});
	}
	
	
	 
	/*
	 * Compute the dialog contents
	 */
	private void createContents() {
		
		Canvas parentCanvas = new Canvas(this, SWT.NONE);
		parentCanvas.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 15;
		parentCanvas.setLayout(layout);
		
		// Canvas to hold a document
		Canvas buttonCanvas;
		Canvas bodyCanvas = new Canvas(parentCanvas, SWT.NONE);
		GridLayout gLayout = new GridLayout();
		gLayout.verticalSpacing = 0;
		gLayout.marginWidth = 0;
		gLayout.marginHeight = 0;
		bodyCanvas.setLayout(gLayout);
		GridData bodyData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		// These hints set the initial size of the body area. Because of GRAB/FILL, it can still
		// grow with the dialog.
		bodyData.widthHint = 650;
		bodyData.heightHint = 200;
		bodyCanvas.setLayoutData(bodyData);
		
		// Some body content has been passed in, so set up a place to display it.
		if (body != null) {
			if (displayHTML) {
				bodyHTMLText = new Browser(bodyCanvas, SWT.NONE);
				if (tempFile != null) {
					// The HTML is loaded from the file written in the constructor.
					bodyHTMLText.setUrl(tempFile.toString());
				}
				else {
					bodyHTMLText.setText(body);
				}
				bodyHTMLText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH));
				// Without this, links that open new windows in the body have no shell to open
				// into.
				initialize(this.getShell(), Display.getCurrent(), bodyHTMLText);
			}
			else {
				bodyPlainText = new StyledText(bodyCanvas, SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
				bodyPlainText.setText(body);
				bodyPlainText.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
				bodyPlainText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH ));
			}
		}
		
		// create the text area
		topLineText = new StyledTextWithLink(parentCanvas, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.NO_FOCUS | SWT.CENTER);
		topLineText.setText(topLine);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 400;
		topLineText.setLayoutData(data);

        if (bottomLine != null) {
            bottomLineText = new StyledTextWithLink(parentCanvas, SWT.WRAP | SWT.CENTER);
            bottomLineText.setText(bottomLine);
    		bottomLineText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
		
		
		// Create a new canvas to hold the buttons
		buttonCanvas = new Canvas(parentCanvas, SWT.NONE);
		layout = new GridLayout(2, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 24;
		buttonCanvas.setLayout(layout);
		GridData buttonCavasData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END);
		buttonCanvas.setLayoutData(buttonCavasData);
		
		// create the button
		Button button1 = new Button(buttonCanvas, SWT.WRAP);
		button1.setText(button1Text);
		GridData yesGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		// The width is never below 70 pixels. See getButtonSize.
		yesGridData.widthHint = getButtonSize(button1);
		button1.setLayoutData(yesGridData);
		button1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// When user checks-off 'Do not show again', we take the 1st BUTTON action
				if (ckboxDoNotShow.getSelection()) {
					// The stored value is 1-based: the first button saves "1" and the second saves
					// "2".
					prefManager.put("email.footer", Integer.toString(BUTTON_FIRST+1));
					prefManager.save();
				}
				
				selectedButton = BUTTON_FIRST;
				close();
			}
		});
		
		
		Button button2 = new Button(buttonCanvas, SWT.WRAP);
		button2.setText(button2Text);
		button2.setFocus();
		GridData noGridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		noGridData.widthHint = getButtonSize(button2);
		button2.setLayoutData(noGridData);
		button2.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// When user checks-off 'Do not show again', we take the 2nd BUTTON action
				if (ckboxDoNotShow.getSelection()) {
					prefManager.put("email.footer", Integer.toString(BUTTON_SECOND+1));
					prefManager.save();
				}
							
				selectedButton = BUTTON_SECOND;			
				close();
			}
		});
		
		// Set Tab order
		buttonCanvas.setTabList(new Control [] {button1,button2,button1});
		
		// Add checkbox to support 'Do not show again'
		ckboxDoNotShow = new Button(parentCanvas, SWT.CHECK);
		ckboxDoNotShow.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		ckboxDoNotShow.setText(ckboxDoNotShowText);
		
		// pack must come after every control exists, so the size hints above determine the shell
		// size.
		pack();
		
		// This overrides the earlier button2.setFocus(), so button1 has focus when the dialog
		// opens.
		button1.setFocus();
		
	}
	
	/*
	 * getSelectedButton()
	 */
	public int getSelectedButton() {
		return selectedButton;
	}
	
	
	/*
	 * createTempFile()
	 */
	public File createTempFile(String body, boolean displayHTML) {
		if (!displayHTML) {
			return null;
		}
		RootDirectory rootDir =
			(RootDirectory)context.getService(RootDirectory.class);
		// The file name is fixed, so each HTML dialog overwrites the same file, and close()
		// deletes it.
		File tempFile = new File(rootDir.getPreservedStagingDirectory(), "tempHTMLFile.htm");
		try {
		    FileWriter fout = new FileWriter(tempFile);
		    PrintWriter out = new PrintWriter(fout);
		    out.print(body);
		    out.close();
		    return tempFile;
		} catch (IOException e) {
		    // A write failure is not reported. The null return makes the Browser show the body
		    // with setText instead.
		    return null;
		}
	}
	
	/*
	 * Returns the width to be used for a button
	 */
	private int getButtonSize (Button button) {
		int minSize = SWTUtils.MINIMUM_BUTTON_WIDTH;
		Point pt = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// For example, a natural width of 52 gives 70, and 90 stays 90.
		return (pt.x < minSize) ? minSize : pt.x;
	}
	
	/*
	 * If there was a temp file in case the document as HTML content, delete it.
	 */
	public void close () {
		// The temp file is deleted after the shell closes. Both button handlers end here.
		super.close();
		if ((tempFile != null) && (tempFile.exists()))  {
			tempFile.delete();
		}
	}
	
	/*
	 * Flash the footer
	 */
	private void flashWindow () {
		// GTK has no window flashing; presenting the dialog is how it asks for the user's eye.
		if (!isDisposed()) {
			forceActive();
		}
	}
	
}
