package com.jalteza.ui.wizard;

import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.ImageCanvas;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * An abstract class that provides function regarding Wizard
 * implementation. Subclasses should override the abstract functions
 * that provide function on how to interact with the user.
 */
public abstract class WizardPage extends Composite {

   public static final double  FONT_SIZE_FACTOR   = 1.5;

   private static final String FONT_NAME          = "Verdana";
   private static final int    FONT_SIZE          = 12;

   private Font                headerFont;
   private Image               infoImage;

   /**
    * The parent wizard of this page.
    */
   protected Wizard            wizard;
   protected Canvas            messageCanvas;
   protected StyledTextWithLink       messageText;

   private boolean             pageCreated;
   private Label               header;

   /**
    * Creates a new instance of a WizardPage.
    */
   protected WizardPage(Wizard parent, int style, Image infoImage) {
      super(parent, style);

      // Keeps the wizard reference even after Wizard.addPage moves this page under its page
      // canvas.
      this.wizard = parent;
      this.infoImage = infoImage;
   }

   public boolean isPageCreated() {
      return pageCreated;
   }

   /**
    * Creates the page. This method is called by Wizard
    * when a page is about to be displayed. The widgets are
    * only built once; later calls do nothing.
    */
   void createPage() {
      // Wizard calls this from open and on every Next, so the widgets are built only on the first
      // call.
      if (pageCreated) {
         return;
      }

      GridLayout layout = new GridLayout();
      layout.verticalSpacing = 3;
      layout.marginWidth = 10;

      setLayout(layout);
      // Child widgets copy getBackground, so this one color sets the background of the whole page.
      setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

      // The header must exist before createMessage, which measures the header's width.
      createHeader(getTitle());
      createMessage(getMessage(), infoImage);

      Canvas contentCanvas = new Canvas(this, SWT.NONE);
      GridLayout contentLayout = new GridLayout();
      contentLayout.marginHeight = 0;
      contentLayout.marginWidth = 0;
      contentCanvas.setLayout(contentLayout);
      contentCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
      contentCanvas.setBackground(getBackground());
      
      
      createContent(contentCanvas);
      createFooter();
      
      // headerFont is created only when the page is built, so the listener is registered at the
      // same point and frees it with the page.
      addDisposeListener(new DisposeListener() {
         public void widgetDisposed(DisposeEvent e) {
            if (headerFont != null) {
               headerFont.dispose();
            }
         }
      });

      layout();
      pageCreated = true;
   }

   /**
    * Creates the footer content, e.g. click next to continue.
    */
   private void createFooter() {
      String continueMessage = InfrastructureResources.getString("nextpagesetup.allscreens.clicknext");
      // isLastPage is read once at build time, so this text does not change afterwards.
      if (isLastPage())
      {
         continueMessage = InfrastructureResources.getString("nextpagesetup.complete.clickfinish");
      }
      Label footer = new Label(this, SWT.NONE);
      footer.setText(continueMessage);
      // Grabbing vertical space and aligning to the end pins the footer to the bottom of the page.
      footer.setLayoutData(new GridData(GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_END));
      footer.setBackground(getBackground());
      footer.setFont(wizard.getTextFont());
   }

   Font getHeaderFont() {
      return headerFont;
   }

   /**
    * Creates the title label of the page.
    */
   private void createHeader(String title) {
      headerFont = new Font(getDisplay(), FONT_NAME, FONT_SIZE, SWT.BOLD);

      header = new Label(this, SWT.NONE);
      header.setText(title);
      header.setFont(headerFont);
      header.setBackground(getBackground());
   }

   /**
    * Creates the message area with an optional image.
    */
   private void createMessage(ResourceString message, Image image) {

      messageCanvas = new Canvas(this, SWT.NONE);

      GridLayout layout = new GridLayout(2, false);
      layout.verticalSpacing = 0;
      layout.marginWidth = 0;
      messageCanvas.setLayout(layout);
      messageCanvas.setBackground(getBackground());

      messageCanvas.setLayoutData(new GridData(GridData.FILL_BOTH));
      // An empty tab list keeps keyboard focus out of the message area.
      messageCanvas.setTabList(new Control[] {});

      if (image != null) {
         ImageCanvas imageCanvas = new ImageCanvas(messageCanvas, SWT.NONE, image);
         imageCanvas.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
         imageCanvas.setBackground(getBackground());
      }

      messageText = new StyledTextWithLink(messageCanvas);
      messageText.setText(message);
      messageText.setFont(wizard.getTextFont());
      GridData layoutData = new GridData(GridData.FILL_VERTICAL);
      		
      final int MINIMUM_WIDTH = 380;
      // Use at least the minimum width, or the header's width if that is wider.
      int width = Math.max(MINIMUM_WIDTH, header.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
      layoutData.widthHint = width; 
            
      messageText.setLayoutData(layoutData);
      messageText.setBackground(getBackground());
      messageText.setLinkForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
      
      messageText.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            NSelectionEvent event = (NSelectionEvent) e;
            // Only links that carry an action id run an action; other selections are ignored.
            if (event.getActionId() != null) {
               Action action = wizard.getMenuFactory().createAction(event.getActionId(), event.getActionArg());
               action.execute();
            }
         }
      });
   }

   /**
    * This is a callback from Wizard. It is used to decide
    * if there's a chance to flip to the next page.
    */
   public boolean canFlipToNext() {
      // Wizard.updateButtons uses this to enable Next; override it to block moving forward.
      return true;
   }

   /**
    * This is a callback from Wizard. It is used to decide
    * if there's a chance to flip to the previous page.
    */
   public boolean canFlipToPrevious() {
      return true;
   }

   /**
    * Returns whether this page allows finishing the wizard later.
    * False by default.
    */
   public boolean canFinishLater() {
      return false;
   }

   /**
    * This is a callback from Wizard. It is used to display
    * the next page when the user clicks "next".
    * The Wizard knows the names of the pages it was given
    * so it gives a return value that represents which page to display next.
    * A null string will leave the current page shown.
    */
   public abstract String getNextPage();

   /**
    * This is a callback from Wizard. It is used to display
    * the previous page when the user clicks "back".
    * The Wizard knows the names of the pages it was given
    * so it gives a return value that represents which page to display.
    * A null string will leave the current page shown.
    */
   public abstract String getPreviousPage();

   /**
    * Returns the title of this page.  This will appear as the first line.
    */
   protected abstract String getTitle();

   /**
    * Returns the message for this page.  This will appear after the title.
    */
   protected abstract ResourceString getMessage();

   /**
    * Creates the body of this page.
    */
   protected abstract void createContent(Composite comp);
   
   /**
    * Returns whether or not this is the last page in the wizard.  This should be overridden for the last page in a wizard.
    */
   public boolean isLastPage() {
      // Drives the Finish label, the footer text and closing the wizard after Next.
      return false;
   }   
}
