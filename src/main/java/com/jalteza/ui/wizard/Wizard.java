package com.jalteza.ui.wizard;

import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.infrastructure.ui.widget.ImageCanvas;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.ui.MenuFactory;
import com.jalteza.util.Verify;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * A Wizard is a dialog that consists of a set of pages that the
 * user can step through to implement some function.
 */
public class Wizard extends NDialog {

   private static final String FONT_NAME            = "MS Sans Serif";
   private static final int    FONT_SIZE            = 8;
   private static final int    EXAMPLE_FONT_SIZE    = 6;
   public static final int     INPUT_BOX_WIDTH      = 230;


   private Map                 namesToPages;
   private Button              nextButton;
   private Button              previousButton;
   private Button              cancelButton;
   private Canvas              pageCanvas;

   private StackLayout         pageLayout;
   private Map                 properties;
   private Cursor              waitCursor;

   private Font                textFont;
   private Font                exampleFont;
   private Font                boldTextFont;
   private Canvas              footerCanvas;

   private MenuFactory         menuFactory;

   private Color               exampleColor;
       
   /**
    * Creates a new instance of the Wizard with the given title, image, and menuFactory.
    */
   public Wizard(String title, Image image, MenuFactory menuFactory) {
      super(SWT.TITLE | SWT.BORDER);

      Verify.argument(title != null, "title cannot be null.");
      Verify.argument(image != null, "image cannot be null.");
      Verify.argument(menuFactory != null, "menuFactory cannot be null.");

      this.menuFactory = menuFactory;

      waitCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);

      setText(title);

      namesToPages = new HashMap();
      properties = new HashMap();
      textFont = new Font(getDisplay(), FONT_NAME, FONT_SIZE, SWT.NORMAL);
      exampleFont = new Font(getDisplay(), FONT_NAME, EXAMPLE_FONT_SIZE, SWT.NORMAL);
      boldTextFont = new Font(getDisplay(), FONT_NAME, FONT_SIZE, SWT.BOLD);
      // System colors belong to the display, which is why the dispose listener does not free
      // exampleColor.
      exampleColor = getDisplay().getSystemColor(SWT.COLOR_BLUE);

      GridLayout layout = new GridLayout(2, false);
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      // SWT.NONE is 0, so there is no gap between the image and the page area.
      layout.horizontalSpacing = SWT.NONE;
      setLayout(layout);

      setWizardImage(image);
      createPageCanvas();
      createFooter();
      
      pack();
      
      setTabList(new Control[] { pageCanvas, footerCanvas });
      
      // The fonts returned by the getters are freed here with the dialog. Callers must not dispose
      // them or use them afterwards.
      addDisposeListener(new DisposeListener() {
         public void widgetDisposed(DisposeEvent e) {
            if (textFont != null) 
               textFont.dispose();
            
            if (exampleFont != null) 
               exampleFont.dispose();
            
            if (boldTextFont != null)
               boldTextFont.dispose();
            
            if (waitCursor != null)
               waitCursor.dispose();
            
         }
      });
   }

   /**
    * Creates the footer contain next, previous, and cancel buttons.
    */
   private void createFooter() {

      footerCanvas = new Canvas(this, SWT.NONE);
      footerCanvas.setLayout(new GridLayout(2, false));
      GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
      layoutData.horizontalSpan = 2;
      footerCanvas.setLayoutData(layoutData);

      Canvas buttonCanvas = new Canvas (footerCanvas, SWT.NONE);
      buttonCanvas.setLayout (new GridLayout (3, false));
      buttonCanvas.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL));
 
      previousButton = new Button(buttonCanvas, SWT.PUSH);
      previousButton.setText(InfrastructureResources.getString("nextpagesetup.allscreens.button.back"));
      // Back and Next stay disabled until updateButtons runs with a current page.
      previousButton.setEnabled(false);
      previousButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            previousPage();
         }
      });

      nextButton = new Button(buttonCanvas, SWT.PUSH);
      nextButton.setText(InfrastructureResources.getString("nextpagesetup.allscreens.button.next"));
      nextButton.setEnabled(false);
      nextButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            nextPage();
         }
      });

      cancelButton = new Button(buttonCanvas, SWT.PUSH);
      cancelButton.setText(InfrastructureResources.getString("nextpagesetup.allscreens.button.cancel"));
      cancelButton.setEnabled(true);
      cancelButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            close();
         }
      });
      
      // Tab order: next, cancel, then back.
      buttonCanvas.setTabList(new Control[] { nextButton, cancelButton, previousButton });
      footerCanvas.setTabList(new Control[] { buttonCanvas });
      
      // Enter triggers Next, or Finish on the last page.
      setDefaultButton(nextButton);
   }

   /**
    * Creates the canvas that contains all of the pages.
    */
   private void createPageCanvas() {
      pageCanvas = new Canvas(this, SWT.NONE);
      pageCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
      pageLayout = new StackLayout();
      pageCanvas.setLayout(pageLayout);
   }

   /**
    * Creates the wizard image for the given wizard.
    */
   private void setWizardImage(Image image) {
      ImageCanvas canvas = new ImageCanvas(this, SWT.NONE, image);
      canvas.setLayoutData(new GridData(GridData.FILL_VERTICAL));
      canvas.setStretch(true);
   }

   public String getTitle() {
      return this.getText();
   }

   /**
    * Adds a page with a given name to this wizard.
    * The given page is saved and associated with the given name.
    */
   public void addPage(String name, WizardPage page) {
      Verify.argument(name != null, "name cannot be null.");
      Verify.argument(page != null, "page cannot be null");
      // Pages are constructed with the wizard as parent and moved under pageCanvas so the
      // StackLayout manages them.
      page.setParent(pageCanvas);
      // A duplicate name replaces the earlier mapping, but the earlier page stays a child of
      // pageCanvas.
      namesToPages.put(name, page);
   }

   /**
    * Updates the buttons based on the state of the current page.
    */
   public void updateButtons() {
      // Does nothing until a current page is set.
      if (pageLayout.topControl != null) {
         WizardPage currentPage = (WizardPage) pageLayout.topControl;
         nextButton.setEnabled(currentPage.canFlipToNext());
         previousButton.setEnabled(currentPage.canFlipToPrevious());

         // On the last page Next reads Finish, and nextPage closes the wizard after it.
         if (currentPage.isLastPage()) {
            nextButton.setText(InfrastructureResources.getString("nextpagesetup.allscreens.button.finish"));
         }
         else {
            nextButton.setText(InfrastructureResources.getString("nextpagesetup.allscreens.button.next"));
         }
      }
   }

   /**
    * Opens this wizard. Overridden to ensure the initial page is created
    * before the dialog is shown.
    */
   public void open() {
      // setInitialPage must have been called before open.
      Verify.argument(pageLayout.topControl != null, "Must set an initial page.");
      // This runs before createPage, so canFlipToNext, canFlipToPrevious and isLastPage must
      // answer without the page's widgets.
      updateButtons();

      WizardPage currentPage = (WizardPage) pageLayout.topControl;
      currentPage.createPage();
      
      // Repack after the initial page is built so the dialog fits it; the pack in the constructor
      // ran with no page content.
      pack();
      
      super.open();
   }

   /**
    * Displays the previous page. If there's no previous page,
    * then this is a nop. Note, this method leverages getPreviousPage
    * of the current page to get the previous page in
    * order to decide if it should be displayed.
    */
   private void previousPage() {
      String previous = ((WizardPage) pageLayout.topControl).getPreviousPage();
      WizardPage previousPage = (WizardPage) namesToPages.get(previous);

      if (previousPage != null) {
         pageCanvas.setTabList(new Control[] { previousPage });
         pageLayout.topControl = previousPage;
         // StackLayout only shows the new topControl after pageCanvas is laid out again; the
         // dialog is laid out after that.
         pageCanvas.layout();
         layout();
         // previousPage never calls createPage, so the page named by getPreviousPage is shown in
         // whatever state it is in.
         previousPage.forceFocus();
         updateButtons();
      }
   }

   /**
    * Displays the next page, if any. Note, this method leverages getNextPage
    * of the current page to get the next page in
    * order to decide if it should be displayed. If the current page
    * is the last page, the wizard is closed afterwards.
    */
   private void nextPage() {
      WizardPage currentPage = (WizardPage) pageLayout.topControl;

      setCursor(waitCursor);

      try {
         // A null or unregistered name gives no page, so the current page stays shown; the buttons
         // are still refreshed.
         String next = currentPage.getNextPage();
         WizardPage nextPage = (WizardPage) namesToPages.get(next);
   
         if (nextPage != null) {
            // Build the page before it becomes topControl so layout sees its widgets. createPage
            // returns at once for a page already built.
            nextPage.createPage();
            pageLayout.topControl = nextPage;
            // Limiting the tab list to the shown page keeps keyboard traversal off the other
            // stacked pages.
            pageCanvas.setTabList(new Control[] { nextPage });
            pageCanvas.layout();
            layout();
            nextPage.forceFocus();
         }
   
         updateButtons();
      }
      finally {
         // The finally block restores the cursor and repacks even if getNextPage or createPage
         // throws.
         setCursor(null);
         
         pack();
      }

      if (currentPage.isLastPage()) {
         // currentPage is the page that was showing when Next/Finish was clicked, not the one just
         // switched to. super.close() skips the cancel confirmation that this class's close() asks
         // for.
         super.close();
      }
   }

   /**
    * Asks the user to confirm cancelling, then closes this wizard.
    */
   public void close() {
      // Every call to close, including from the Cancel button, asks for confirmation first.
      MessageBox msgBox = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
      msgBox.setText(InfrastructureResources.getString("nextpagesetup.allscreens.cancel.title"));
      msgBox.setMessage(InfrastructureResources.getString("nextpagesetup.allscreens.cancel.message"));
      if (msgBox.open() == SWT.YES) {
         super.close();
      }
   }

   /**
    * Sets the initial page of this wizard.
    */
   public void setInitialPage(String name) {
      Verify.argument(name != null, "name cannot be null.");

      // The page is assigned before the check, so an unknown name leaves topControl null.
      pageLayout.topControl = (WizardPage) namesToPages.get(name);

      Verify.argument(pageLayout.topControl != null, "No page associated with name: " + name);

      pageCanvas.layout();
      layout();
   }

   /**
    * Gets the current page of this wizard.
    */
   public WizardPage getCurrentPage() {
      return (WizardPage) pageLayout.topControl;
   }

   /*
    * This is available to support storing and retrieving
    * properties about a wizard. This way, when a WizardPage
    * is constructed, common properties can be retrieved. Note
    * this does not persist past the wizard.
    */
   public void put(String key, Object value) {
      // Values live only as long as this wizard, and a repeated key overwrites the earlier value.
      properties.put(key, value);
   }

   public Object get(String key) {
      return properties.get(key);
   }

   public Font getTextFont() {
      return textFont;
   }

   public MenuFactory getMenuFactory() {
      return menuFactory;
   }

   public Font getExampleFont() {
      return exampleFont;
   }

   public Font getBoldTextFont() {
      return boldTextFont;
   }

   public Color getExampleColor() {
      return exampleColor;
   }
}
