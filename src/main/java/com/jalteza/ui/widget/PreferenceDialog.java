/*
 * Builds a modeless, resizable preferences dialog whose three tabs (general, control, identity)
 * bind SWT widgets to a PreferencesModel supplied by the caller. Radio and check buttons write
 * each change into the model as soon as they are selected. The two name fields reach the model
 * when they lose focus and again when OK is pressed. OK then calls save on the model and closes
 * the dialog, or keeps it open and shows an error box if saving throws; Cancel only closes. The
 * constructor must set the model before building the tabs, because each tab reads its initial
 * state from it, and a paint listener draws the logo below the tab folder.
 */
package com.jalteza.ui.widget;

import com.jalteza.domain.identity.ServerAccessException;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.NDialog;
import com.jalteza.infrastructure.ui.widget.NLabel;
import com.jalteza.infrastructure.ui.widget.NList;
import com.jalteza.infrastructure.ui.widget.NTabFolder;
import com.jalteza.infrastructure.ui.widget.Tab;
import com.jalteza.ui.widget.model.PreferencesModel;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Extends NDialog, whose layout the constructor casts to GridLayout; the tab folder and the button
 * row are placed by that grid in the order they are created.
 */
public class PreferenceDialog extends NDialog {
    
    private static final Logger logger = Logger.getLogger(PreferenceDialog.class);
    /**
     * Size set in the constructor; it lasts only until open() packs the shell.
     */
    private static final Point DIALOG_SIZE = new Point(460, 379);
    /**
     * Text limits for the two name fields come from the lengths declared on IdentityDTO, so typing
     * stops at those lengths.
     */
    private static final int MAX_DISPLAY_NAME = IdentityDTO.LABEL.getLength();
    private static final int MAX_SHORT_NAME = IdentityDTO.SHORT_NAME.getLength();
    /**
     * Keys under which createContents registers the tabs with the tab folder.
     */
    private static final String TAB_KEY_GENERAL = "GENERAL";
    private static final String TAB_KEY_IDENTITY = "IDENTITY";
    private static final String TAB_KEY_CONTROl = "CONTROL";
    /**
     * Margins shared by the dialog's own grid and the general and control tab canvases; the
     * identity tab uses its own fixed 10-pixel margins.
     */
    private static final int MARGIN_WIDTH = 10;
    private static final int MARGIN_HEIGHT = 5;
    
    /**
     * Wait cursor owned by this dialog; the dispose listener releases it, because SWT cursors hold
     * native resources that garbage collection does not free.
     */
    private Cursor waitCursor;
    private NTabFolder tabFolder;
    private PreferencesModel model;
    private Composite generalCanvas;
    private Button okButton;
    private Button tagFilesButton;
    private Button showDashboardButton;
    private Button iHaveEditControlButton;
    private Button anyoneHasEditControlButton;
    private Button proactiveDeliveryOn;
    private Button proactiveDeliveryOff;
    private Button emailFooterOn;
    private Button emailFooterOff;
    private Button adornmentButton;
    private Button uriButton;
    /**
     * Label colour captured before setVerification can turn the label red, so the verified case
     * can restore the original colour.
     */
    private Color defaultForegroundColor;
    /**
     * Held as fields because the OK handler reads both texts again just before saving.
     */
    private Text displayName;
    private Text shortName;
    
    /**
     * Convenience constructor that passes a null parent to the full constructor.
     */
    public PreferenceDialog(PreferencesModel model, Image logo) {
        this(null, model, logo);
    }

    public PreferenceDialog(Composite parent, PreferencesModel model, Image logo) {
        // MODELESS keeps other windows usable while the dialog is open; RESIZE lets the user
        // enlarge it.
        super(parent, SWT.CLOSE | SWT.MODELESS | SWT.DIALOG_TRIM | SWT.RESIZE);
        
        // Both checks run before any widget is built, so a null model or logo fails at once
        // instead of failing inside a tab builder or the paint listener.
        Verify.argument(model != null, "Model cannot be null.");
        Verify.argument(logo != null, "Logo icon cannot be null.");
        
        this.waitCursor = new Cursor(Display.getCurrent(), SWT.CURSOR_WAIT);
        this.model = model;
        
        // The inherited layout is cast to GridLayout and its margins are changed before
        // createContents; drawImage later reads this same layout object to place the logo.
        final GridLayout layout = (GridLayout) getLayout();
        layout.marginHeight = MARGIN_HEIGHT;
        layout.marginWidth = MARGIN_WIDTH;

        setSize(DIALOG_SIZE);
        setText(Resources.getString("prefsdialog.titlebar"));

        // Must follow the model assignment, since every tab builder reads its initial values from
        // the model.
        createContents();
        
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(@SuppressWarnings("unused") final DisposeEvent e) {
                waitCursor.dispose();
            }
        });
        
        // Redraws the logo on every paint event of the shell; tabFolder already exists by then
        // because createContents has run.
        addPaintListener(new PaintListener() {
            public void paintControl(@SuppressWarnings("unused") PaintEvent e) {
                drawImage(logo, layout);
            }           
        });
        
    }
    
    /**
     * Draws the logo at the left margin just under the tab folder. Its top is marginHeight plus
     * folder height minus verticalSpacing: with marginHeight 5, a folder 300 pixels high and
     * verticalSpacing 5, the logo's top sits at y = 300.
     */
    private void drawImage(final Image logo, final GridLayout layout) {
        final Rectangle folderBounds = tabFolder.getBounds();
        // A GC holds a native graphics context, so a new one is created for each paint and
        // disposed straight after drawing.
        final GC gc = new GC(this);
        gc.drawImage(logo, layout.marginWidth, layout.marginHeight + folderBounds.height
            - layout.verticalSpacing);
        gc.dispose();
    }

    /**
     * Builds all three tabs first, registers them with the folder in the order general, control,
     * identity, and creates the button row last so it follows the tab folder among the dialog's
     * children.
     */
    private void createContents() {
        tabFolder = new NTabFolder(this);
        
        final Tab generalTab = createGeneralTab(tabFolder);
        final Tab controlTab = createControlTab(tabFolder);
        final Tab identityTab = createIdentityTab(tabFolder);
        
        tabFolder.addTab(TAB_KEY_GENERAL, generalTab);
        tabFolder.addTab(TAB_KEY_CONTROl, controlTab);
        tabFolder.addTab(TAB_KEY_IDENTITY, identityTab);
        createButtons();
    }

    /**
     * Builds the edit-control tab: two radio buttons in one Group, which SWT treats as mutually
     * exclusive because they share a parent.
     */
    private Tab createControlTab(NTabFolder tabFolder) {
        final Tab controlTab = new Tab(tabFolder, 
            Resources.getString("prefsdialog.control.tab"),
            Resources.getString("prefsdialog.control.tooltip"));
        
        final Composite controlCanvas = new Composite(tabFolder, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.marginWidth = MARGIN_WIDTH;
        layout.marginHeight = MARGIN_HEIGHT;
        layout.verticalSpacing = 10;
        controlCanvas.setLayout(layout);
        controlCanvas.setBackground(tabFolder.getBackground());
        
        final GridData layoutData = new GridData(SWT.NONE);
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.verticalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        controlCanvas.setLayoutData(layoutData);
        
        final Group group  = new Group(controlCanvas, SWT.NONE);
        group.setText(Resources.getString("prefsdialog.control.group"));
        group.setBackground(tabFolder.getBackground());
        group.setLayout(new GridLayout());
        final GridData data = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(data);
        
        // Initial selections are complementary, so exactly one radio starts selected whatever
        // isIHaveControl returns.
        iHaveEditControlButton = new Button(group, SWT.RADIO);
        iHaveEditControlButton.setText(Resources.getString("prefsdialog.control.me"));
        iHaveEditControlButton.setSelection(model.isIHaveControl());
        iHaveEditControlButton.setBackground(tabFolder.getBackground());
        // SWT fires widgetSelected on both the newly selected and the deselected radio. Moving
        // from this button to the other gives getSelection() false here and true there, and both
        // listeners then call setIhaveControl(false), so the model sees one consistent value.
        iHaveEditControlButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setIhaveControl(iHaveEditControlButton.getSelection());
            }
        });
        
        anyoneHasEditControlButton = new Button(group, SWT.RADIO);
        anyoneHasEditControlButton.setText(Resources.getString("prefsdialog.control.nobody"));
        anyoneHasEditControlButton.setSelection(!model.isIHaveControl());
        anyoneHasEditControlButton.setBackground(tabFolder.getBackground());
        anyoneHasEditControlButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Inverted because selecting this button means the user does not hold control: a
                // selection of true is stored as false.
                model.setIhaveControl(!anyoneHasEditControlButton.getSelection());
            }
        });
        
        controlTab.setControl(controlCanvas);
        
        return controlTab;
    }

    /**
     * Builds the identity tab: an email Group showing the address and its verification state, a
     * row of name titles above their text fields, and a list of machines below.
     */
    private Tab createIdentityTab(NTabFolder tabFolder) {
        assert tabFolder != null;
        final Tab identityTab = new Tab(tabFolder, 
            Resources.getString("prefsdialog.identity.tab"),
            Resources.getString("prefsdialog.identity.tooltip"));
        final Composite canvas = new Composite(tabFolder, SWT.NONE);
        
        final GridLayout layout = new GridLayout();
        layout.verticalSpacing = 10;
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        canvas.setLayout(layout);
        canvas.setBackground(tabFolder.getBackground());
        final GridData canvasData = new GridData(SWT.NONE);
        canvasData.horizontalAlignment = SWT.FILL;
        canvasData.verticalAlignment = SWT.FILL;
        canvasData.grabExcessHorizontalSpace = true;
        canvasData.grabExcessVerticalSpace = true;
        canvas.setLayoutData(canvasData);
        
        final Group emailCanvas = new Group(canvas, SWT.NONE);
        emailCanvas.setText(Resources.getString("prefsdialog.identity.email.group"));
        // Three columns: the address title plus the address spanning two columns fill the first
        // row, and the verification title and its label start the second row.
        final GridLayout emailLayout = new GridLayout(3, false);
        emailLayout.marginHeight = 5;
        emailLayout.marginWidth = 5;
        emailLayout.verticalSpacing = 0;
        emailCanvas.setLayout(emailLayout);
        final GridData outerEmailCanvasData = new GridData(GridData.FILL_HORIZONTAL);
        emailCanvas.setLayoutData(outerEmailCanvasData);
        emailCanvas.setBackground(tabFolder.getBackground());
        
        final Label emailAddressTitle = new Label(emailCanvas, SWT.NONE);
        emailAddressTitle.setText(Resources.getString("prefsdialog.identity.email.current.label"));
        emailAddressTitle.setBackground(tabFolder.getBackground());
        final NLabel emailAddress = new NLabel(emailCanvas, SWT.NONE);
        emailAddress.setText(model.getEmailAddress());
        emailAddress.setBackground(tabFolder.getBackground());
        final GridData emailAddressData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
        emailAddressData.horizontalSpan = 2;
        emailAddress.setLayoutData(emailAddressData);
        
        final Label verificationTitle = new Label(emailCanvas, SWT.NONE);
        verificationTitle.setText(Resources.getString("prefsdialog.identity.email.verified.label"));
        verificationTitle.setBackground(tabFolder.getBackground());
        final Label verification = new Label(emailCanvas, SWT.NONE);
        verification.setBackground(tabFolder.getBackground());
        final GridData verificationData = new GridData(GridData.FILL_HORIZONTAL);
        verification.setLayoutData(verificationData);
        //for resetting back later
        defaultForegroundColor = verification.getForeground();
        // Must follow the assignment of defaultForegroundColor, which setVerification reads in the
        // verified case.
        setVerification(verification);
        
        final Composite nameCanvas = new Composite(canvas, SWT.NONE);
        // Two columns, filled row by row in creation order: the display-name and short-name titles
        // form the first row and the two text fields the second.
        final GridLayout nameCanvasLayout = new GridLayout(2, false);
        nameCanvasLayout.marginHeight = 0;
        nameCanvasLayout.marginWidth = 0;
        nameCanvas.setLayout(nameCanvasLayout);
        final GridData nameCanvasData = new GridData(GridData.FILL_HORIZONTAL);
        nameCanvasData.horizontalSpan = 3;
        nameCanvas.setLayoutData(nameCanvasData);
        nameCanvas.setBackground(tabFolder.getBackground());
        
        final Label displayNameTitle = new Label(nameCanvas, SWT.NONE);
        displayNameTitle.setText(Resources.getString("prefsdialog.identity.user.label"));
        displayNameTitle.setBackground(tabFolder.getBackground());
        final Label shortNameTitle = new Label(nameCanvas, SWT.NONE);
        shortNameTitle.setText(Resources.getString("prefsdialog.identity.alias.label"));
        shortNameTitle.setBackground(tabFolder.getBackground());
        displayName = new Text(nameCanvas, SWT.BORDER | SWT.SINGLE);
        // Only the display name stretches horizontally; the short name keeps the fixed width hint
        // set below.
        displayName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        displayName.setText(model.getIdentityDisplayName());
        displayName.setTextLimit(MAX_DISPLAY_NAME);
        // The display name reaches the model when the field loses focus or OK is pressed, not on
        // each keystroke.
        displayName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(@SuppressWarnings("unused") FocusEvent e) {
                model.setIdentityDisplayName(displayName.getText());
            }
        });
        
        shortName = new Text(nameCanvas, SWT.BORDER | SWT.SINGLE);
        shortName.setText(model.getIdentityShortName());
        shortName.setTextLimit(MAX_SHORT_NAME);
        final GridData shortNameData = new GridData();
        // Width is the character limit times the width of 'W', a wide glyph, so a full-length
        // short name stays visible: a limit of 8 with a 'W' 11 pixels wide gives 88 pixels.
        shortNameData.widthHint = MAX_SHORT_NAME * SWTUtils.getCharWidth(getDisplay(), 'W', getFont());
        shortName.setLayoutData(shortNameData);
        // As with the display name, the short name is written to the model on focus loss or OK.
        shortName.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(@SuppressWarnings("unused") FocusEvent e) {
                model.setIdentityShortName(shortName.getText());
            }
        });
        
        final Composite machineCanvas = new Composite(canvas, SWT.NONE);
        final GridLayout machineCanvasLayout = new GridLayout();
        machineCanvasLayout.marginHeight = 0;
        machineCanvasLayout.marginWidth = 0;
        machineCanvas.setLayout(machineCanvasLayout);
        
        // The machine canvas takes leftover space in both directions, but inside it the list keeps
        // the fixed 80-pixel height hint.
        final GridData machineCanvasData = new GridData(SWT.NONE);
        machineCanvasData.horizontalAlignment = SWT.FILL;
        machineCanvasData.verticalAlignment = SWT.FILL;
        machineCanvasData.grabExcessHorizontalSpace = true;
        machineCanvasData.grabExcessVerticalSpace = true;
        machineCanvasData.horizontalSpan = 3;
        machineCanvas.setLayoutData(machineCanvasData);
        machineCanvas.setBackground(tabFolder.getBackground());

        final Label machineTitle = new Label(machineCanvas, SWT.NONE);
        machineTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        machineTitle.setText(Resources.getString("prefsdialog.identity.computers.label"));
        machineTitle.setBackground(tabFolder.getBackground());
        
        // The list draws its rows from the model's machines list model rather than from items
        // added here.
        final NList machineList = new NList(machineCanvas, SWT.V_SCROLL | SWT.BORDER, model.getMachinesListModel());
        final GridData machineListData = new GridData(GridData.FILL_HORIZONTAL);
        machineListData.heightHint = 80;
        machineList.setLayoutData(machineListData);
        
        identityTab.setControl(canvas);
        
        return identityTab;
    }

    /**
     * Sets the verification label from the model: the default colour and verified text when
     * isEmailAddressVerified is true, otherwise the system red and the pending text. Resetting the
     * colour in the verified branch returns a label that was red to its normal colour.
     */
    private void setVerification(final Label verification) {
        if (model.isEmailAddressVerified()) {
            verification.setForeground(defaultForegroundColor);
            verification.setText(Resources.getString("prefsdialog.identity.email.verified.verified"));
        } else {
            verification.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
            verification.setText(Resources.getString("prefsdialog.identity.email.verified.pending"));
        }
    }
    
    /**
     * Sizes the shell to the preferred size of its contents each time before the base open shows
     * it.
     */
    @Override
    public void open() {
        
        pack();
        
        super.open();
    }

    /**
     * Builds the general tab: delivery radios, email-footer radios and four check boxes, each
     * initialised from the model and writing back on selection.
     */
    private Tab createGeneralTab(final NTabFolder tabFolder) {
        final Tab generalTab = new Tab(tabFolder, 
            Resources.getString("prefsdialog.general.tab"),
            Resources.getString("prefsdialog.general.tooltip"));
        
        generalCanvas = new Composite(tabFolder, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = MARGIN_WIDTH;
        layout.marginHeight = MARGIN_HEIGHT;
        layout.verticalSpacing = 10;
        generalCanvas.setLayout(layout);
        generalCanvas.setBackground(tabFolder.getBackground());
        
        GridData layoutData = new GridData(SWT.NONE);
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.verticalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        generalCanvas.setLayoutData(layoutData);
        
        Group notificationGroup  = new Group(generalCanvas, SWT.NONE);
        notificationGroup.setText(Resources.getString("prefsdialog.delivery.group"));
        notificationGroup.setBackground(tabFolder.getBackground());
        notificationGroup.setLayout(new GridLayout());
        GridData deliveryLayout = new GridData(GridData.FILL_HORIZONTAL);
        notificationGroup.setLayoutData(deliveryLayout);
        
        proactiveDeliveryOn = new Button(notificationGroup, SWT.RADIO);
        proactiveDeliveryOn.setText(Resources.getString("prefsdialog.delivery.on"));
        proactiveDeliveryOn.setSelection(model.isNotifyImmediately());
        proactiveDeliveryOn.setBackground(tabFolder.getBackground());
        // Same complementary pattern as the control tab: the on button stores its own selection
        // and the off button stores the inverse, so either event during a switch stores the same
        // value.
        proactiveDeliveryOn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setNotifyImmediately(proactiveDeliveryOn.getSelection());
            }
        });
        
        proactiveDeliveryOff = new Button(notificationGroup, SWT.RADIO);
        proactiveDeliveryOff.setText(Resources.getString("prefsdialog.delivery.off"));
        proactiveDeliveryOff.setSelection(!model.isNotifyImmediately());
        proactiveDeliveryOff.setBackground(tabFolder.getBackground());
        proactiveDeliveryOff.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setNotifyImmediately(!proactiveDeliveryOff.getSelection());
            }
        });
        
        // Read once so all three footer radios compare against one value; if it matches none of
        // the three constants, no footer radio starts selected.
        final int emailFooterState = model.getEmailFooterState();
      
        final Group emailFooterGroup = new Group(generalCanvas, SWT.NONE);
        emailFooterGroup .setText(Resources.getString("prefsdialog.emailfooters.group"));
        emailFooterGroup .setBackground(tabFolder.getBackground());
        emailFooterGroup .setLayout(new GridLayout());
        final GridData emailFooterLayout = new GridData(GridData.FILL_HORIZONTAL);
        emailFooterGroup.setLayoutData(emailFooterLayout);
        
        // footer states: prompt, on, off
        emailFooterOn = new Button(emailFooterGroup, SWT.RADIO);
        emailFooterOn.setText(Resources.getString("prefsdialog.emailfooters.prompt"));
        emailFooterOn.setSelection(emailFooterState == UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT);
        emailFooterOn.setBackground(tabFolder.getBackground());
        // Each footer listener stores its own state constant without checking getSelection().
        emailFooterOn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setEmailFooterState(UserPreferenceManager.STATE_EMAIL_FOOTER_PROMPT);
            }
        });
        
        emailFooterOn = new Button(emailFooterGroup, SWT.RADIO);
        emailFooterOn.setText(Resources.getString("prefsdialog.emailfooters.on"));
        emailFooterOn.setSelection(emailFooterState == UserPreferenceManager.STATE_EMAIL_FOOTER_ON);
        emailFooterOn.setBackground(tabFolder.getBackground());
        emailFooterOn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setEmailFooterState(UserPreferenceManager.STATE_EMAIL_FOOTER_ON);
            }
        });
        
        emailFooterOff = new Button(emailFooterGroup, SWT.RADIO);
        emailFooterOff.setText(Resources.getString("prefsdialog.emailfooters.off"));
        emailFooterOff.setSelection(emailFooterState == UserPreferenceManager.STATE_EMAIL_FOOTER_OFF);
        emailFooterOff.setBackground(tabFolder.getBackground());
        emailFooterOff.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setEmailFooterState(UserPreferenceManager.STATE_EMAIL_FOOTER_OFF);
            }
        });
    
        // Check boxes are independent: each mirrors one boolean model property and writes its new
        // state straight back on every toggle.
        tagFilesButton = new Button(generalCanvas, SWT.CHECK);
        tagFilesButton.setText(Resources.getString("prefsdialog.general.track"));
        tagFilesButton.setBackground(tabFolder.getBackground());
        tagFilesButton.setSelection(model.trackFiles());
        tagFilesButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setTrackFiles(tagFilesButton.getSelection());
            }
        });
        
        showDashboardButton = new Button(generalCanvas, SWT.CHECK);
        showDashboardButton.setText(Resources.getString("prefsdialog.general.display-dashboard"));
        showDashboardButton.setBackground(tabFolder.getBackground());
        showDashboardButton.setSelection(model.showDashboardAtStartup());
        showDashboardButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setShowDashboardAtStartup(showDashboardButton.getSelection());
            }
        });
        
        adornmentButton = new Button(generalCanvas, SWT.CHECK);
        adornmentButton.setText(Resources.getString("prefsdialog.general.icon-overlay"));
        adornmentButton.setBackground(tabFolder.getBackground());
        adornmentButton.setSelection(model.isDisplayAdornment());
        adornmentButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setDisplayAdornment(adornmentButton.getSelection());
            }            
        });
        
        uriButton = new Button(generalCanvas, SWT.CHECK);
        uriButton.setText(Resources.getString("prefsdialog.general.process-uris"));
        uriButton.setBackground(tabFolder.getBackground());
        // Checked state follows isURIDisabled and is written back through setDisableURI, so
        // checked corresponds to true in the model.
        uriButton.setSelection(model.isURIDisabled());
        uriButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                model.setDisableURI(uriButton.getSelection());
            }            
        });
        
        generalTab.setControl(generalCanvas);
        
        return generalTab;
    }
    
    /**
     * Builds a two-column row holding OK and Cancel, aligned toward the end of the dialog.
     */
    private void createButtons() {
        final Composite buttonCanvas = new Composite(this, SWT.NONE);
        buttonCanvas.setLayout(new GridLayout(2, false));
        buttonCanvas.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END));
        
        okButton = new Button(buttonCanvas, SWT.NONE);
        okButton.setText(Resources.getString("prefsdialog.button.ok"));
        final GridData okButtonData = new GridData();
        // Width hint computed by SWTUtils from the OK button; Cancel reuses the same call below,
        // so both buttons get the same width.
        okButtonData.widthHint = SWTUtils.getButtonWidth(okButton);
        okButton.setLayoutData(okButtonData);
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent event) {
                
                // Stays null when save succeeds; only a caught exception sets it, and that decides
                // whether the error box appears.
                String errorMessage = null;
                try {
                    // Copies both name fields even if one still has focus, since focusLost may not
                    // have fired yet, for example when Enter activates the default button.
                    model.setIdentityDisplayName(displayName.getText());
                    model.setIdentityShortName(shortName.getText());
                    model.save();
                    // close() runs only after save returns normally, so a failed save leaves the
                    // dialog open with the user's edits in place.
                    close();
                } catch (ServerAccessException e) {
                    logger.error("", e);
                    errorMessage = Resources.getString("changeemail.errorchanging.cantcontact");
                } catch (ApplicationException e) {
                    logger.error("", e);
                    errorMessage = Resources.getString("changeemail.errorchanging.cantsave");
                }
                
                if (errorMessage != null) {
                    // The message box is parented to this dialog, which is still open because
                    // close() was skipped.
                    final MessageBox msgBox = new MessageBox(PreferenceDialog.this, SWT.OK | SWT.ICON_ERROR);
                    msgBox.setText(Resources.getString("changeemail.errorchanging.title"));
                    msgBox.setMessage(errorMessage);
                    msgBox.open();
                }
            }
        });
        final Button cancelButton = new Button(buttonCanvas, SWT.NONE);
        cancelButton.setText(Resources.getString("prefsdialog.button.cancel"));
        cancelButton.setSize(SWTUtils.MINIMUM_BUTTON_WIDTH, cancelButton.getSize().y);
        final GridData cancelButtonData = new GridData();
        cancelButtonData.widthHint = SWTUtils.getButtonWidth(okButton);
        cancelButton.setLayoutData(cancelButtonData);
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@SuppressWarnings("unused") SelectionEvent e) {
                // Closes without calling save; changes already written to the model by the
                // selection listeners are not reverted here.
                close();
            }           
        });
        
        // Enter triggers OK through the default button. The OK handler pushes the name fields'
        // text to the model before saving.
        setDefaultButton(okButton);
    }
}
