/*
 * Shows a fatal error in a modal dialog built from the ResourceStrings and optional image given at
 * construction, letting the user send the FatalErrorReport, skip sending, or open its mini report
 * through a link. reportError makes sure the static shared Shell exists, then runs displayMessage
 * on that shell's display, synchronously or not. displayMessage lays out the dialog, opens it and
 * runs its own event loop until the dialog's shell is disposed. The Send button calls sendReport
 * before close, and close disposes both the dialog and the shared shell, so the next report
 * creates a fresh shell.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.util.FatalErrorReport;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This error reporter is used to popup a dialog reporting a fatal error it
 * offers the user the option to send the error details.
 */
public class FatalErrorReporter {
    private final static Logger logger = Logger
            .getLogger(DefaultErrorReporter.class);

    /**
     * One shell is shared by all instances and created when none is usable; close() disposes it.
     */
    private static Shell shell = null;

    /**
     * Dialog that close() acts on; reassigned by each displayMessage call and by the button
     * listeners.
     */
    private NDialog dialog;

    private ResourceString title;

    private ResourceString mainDescription;

    private Image image;

    private ResourceString actionTitle;

    private ResourceString actionDescription;

    private ResourceString linkText;

    private ResourceString sendButtonText;

    private ResourceString dontsendButtonText;

    private ResourceString detailedCloseButtonText;

    private ResourceString detailedTitleText;

    /**
     * Only title, mainDescription, actionTitle and actionDescription are checked for null; image
     * may be null, in which case no image is drawn and the description gets the full body width.
     */
    public FatalErrorReporter(ResourceString title,
            ResourceString mainDescription, Image image,
            ResourceString actionTitle, ResourceString actionDescription,
            ResourceString linkText, ResourceString sendButtonText,
            ResourceString dontsendButtonText,
            ResourceString detailedTitleText,
            ResourceString detailedCloseButtonText) {
        Verify.argument(title != null);
        Verify.argument(mainDescription != null);
        Verify.argument(actionTitle != null);
        Verify.argument(actionDescription != null);
        this.title = title;
        this.mainDescription = mainDescription;
        this.image = image;
        this.actionTitle = actionTitle;
        this.actionDescription = actionDescription;
        this.linkText = linkText;
        this.sendButtonText = sendButtonText;
        this.dontsendButtonText = dontsendButtonText;
        this.detailedTitleText = detailedTitleText;
        this.detailedCloseButtonText = detailedCloseButtonText;
    }

    public void reportError(FatalErrorReport report) {
        reportError(report, false);
    }

    public void reportError(final FatalErrorReport report, boolean sychronous) {
        Verify.argument(report != null, "message cannot be null.");

        // Recreated when close() has disposed it, so each report after a closed dialog gets a live
        // shell.
        if (null == shell || shell.isDisposed())
            shell = new Shell();
        // displayMessage runs its own event loop, so with syncExec the caller stays blocked until
        // the dialog is closed; asyncExec returns immediately.
        if (sychronous) {
            shell.getDisplay().syncExec(new Runnable() {
                public void run() {
                    displayMessage(report);
                }
            });
        } else {
            shell.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    displayMessage(report);
                }
            });
        }
    }

    private void displayMessage(FatalErrorReport report) {
        final int mainBodyWidth = 425;
        final int canvasMargin = 15;

        int imageWidth = 0;
        // imageWidth stays 0 without an image, so the description takes the whole 425-pixel body
        // width.
        if (image != null) {
            imageWidth = image.getBounds().width;
        }
        
        Display display = Display.getCurrent();
        Color white = display.getSystemColor(SWT.COLOR_WHITE);
        GridData gridData = null;
        GridLayout layout = null;
        StyleRange styleRange = null;
        // The dialog field is replaced on every report, so each dialog's buttons point it back to
        // their own dialog before close() runs.
        dialog = new NDialog(SWT.PRIMARY_MODAL | SWT.ON_TOP | SWT.DIALOG_TRIM);
        final NDialog ownDialog = dialog;
        dialog.setText(title.toString());

        // Dialog layout
        layout = new GridLayout(1, false);
        // Zero margins and spacing let the white top canvas, separator and middle canvas sit flush
        // against each other and the dialog edges.
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        dialog.setLayout(layout);

        // Main Body Table Canvas
        Canvas topCanvas = new Canvas(dialog, SWT.NONE);
        // Two columns: description text in the first, optional image in the second.
        layout = new GridLayout(2, false);
        layout.marginWidth = canvasMargin;
        layout.marginHeight = canvasMargin;
        layout.horizontalSpacing = 0;
        topCanvas.setLayout(layout);
        topCanvas.setBackground(white);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        topCanvas.setLayoutData(gridData);

        // Main body description
        ResourceString descriptionTextValue = mainDescription;
        StyledTextWithLink descriptionText = new StyledTextWithLink(topCanvas);
        descriptionText.setText(descriptionTextValue);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        // Description and image share the body width: a 64-pixel-wide image leaves a width hint of
        // 425 - 64 = 361.
        gridData.widthHint = mainBodyWidth - imageWidth;
        descriptionText.setLayoutData(gridData);

        // A range starting at 0 with the full string length makes the whole description bold.
        styleRange = new StyleRange();
        styleRange.start = 0;
        styleRange.length = descriptionTextValue.toString().length();
        styleRange.fontStyle = SWT.BOLD;
        descriptionText.setStyleRange(styleRange);

        // Image
        if (image != null) {
            ImageCanvas imageCanvas = new ImageCanvas(topCanvas, SWT.NONE,
                    image);
            imageCanvas.setBackground(white);
        }

        // separator
        Line line = new Line(dialog);
        layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        line.setLayout(layout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        line.setLayoutData(gridData);

        // Middle canvas
        Canvas middleCanvas = new Canvas(dialog, SWT.NONE);
        layout = new GridLayout(1, false);
        layout.marginWidth = canvasMargin;
        layout.marginHeight = canvasMargin;
        // A vertical spacing of 15 separates the title, detail text, link and button row by the
        // same gap as the margins.
        layout.verticalSpacing = canvasMargin;
        middleCanvas.setLayout(layout);

        // Middle canvas bold text
        ResourceString boldTextValue = actionTitle;
        StyledTextWithLink boldText = new StyledTextWithLink(middleCanvas);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.widthHint = mainBodyWidth;
        gridData.horizontalSpan = 1;
        boldText.setLayoutData(gridData);
        boldText.setText(boldTextValue);

        // Same whole-text bold range, applied to the action title.
        styleRange = new StyleRange();
        styleRange.start = 0;
        styleRange.length = boldTextValue.toString().length();
        styleRange.fontStyle = SWT.BOLD;
        boldText.setStyleRange(styleRange);

        // Middle canvas detail text
        StyledTextWithLink detailText = new StyledTextWithLink(middleCanvas);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.widthHint = mainBodyWidth;
        gridData.horizontalSpan = 1;
        detailText.setLayoutData(gridData);
        detailText.setText(actionDescription);

        // Middle canvas link text
        StyledTextWithLink linkText = new StyledTextWithLink(middleCanvas);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.widthHint = mainBodyWidth;
        gridData.horizontalSpan = 1;
        linkText.setLayoutData(gridData);
        // this.linkText is the ResourceString field; the local StyledTextWithLink of the same name
        // shadows it here.
        linkText.setText(this.linkText);
        // The detail listener is parented to this dialog and only reacts to link selections
        // carrying the action id viewerrorreport.
        DetailedMessage detailedMessage = new DetailedMessage(dialog, report,
                "viewerrorreport");
        linkText.addSelectionListener(detailedMessage);

        // Button canvas
        Canvas bottomCanvas = new Canvas(middleCanvas, SWT.NONE);
        // The button row is nested inside the middle canvas and aligned to its right end, with two
        // columns for the two buttons.
        layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        bottomCanvas.setLayout(layout);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        bottomCanvas.setLayoutData(gridData);

        // Buttons
        Button sendButton = new Button(bottomCanvas, SWT.NONE);
        sendButton.setText(sendButtonText.toString());
        sendButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dialog = ownDialog;
                handleSend(report);
            }
        });

        Button dontSendButton = new Button(bottomCanvas, SWT.NONE);
        dontSendButton.setText(dontsendButtonText.toString());
        // Keyboard focus starts on the Don't Send button rather than on Send.
        dontSendButton.setFocus();
        dontSendButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dialog = ownDialog;
                close();
            }
        });

        dialog.pack();
        dialog.open();

        // The local shell shadows the static field; the loop keeps dispatching events until this
        // dialog's shell is disposed, which close() does from either button, and it is skipped if
        // getShell returns null.
        Shell shell = dialog.getShell();
        while ((shell != null) && (!shell.isDisposed())) {
            // Throwables from event handlers are logged and the loop continues, so one failing
            // handler does not end the dialog; a cause wrapped in SWTException.throwable is logged
            // separately.
            try {
                if (!display.readAndDispatch())
                    display.sleep();
            } catch (Throwable e) {
                logger.error("", e);
                if (e instanceof SWTException
                        && ((SWTException) e).throwable != null)
                    logger.error("Caused by:", ((SWTException) e).throwable);
            }
        }
        // Disposes ownDialog, not the dialog field, which a later report may have replaced.
        ownDialog.dispose();
    }

    /**
     * If sendReport throws, close is not reached; the exception reaches the event loop in
     * displayMessage, is logged, and the dialog stays open.
     */
    private void handleSend(FatalErrorReport report) {
        report.sendReport();
        close();
    }

    /**
     * Closes the dialog named by the field, then the shared shell if still alive; afterwards
     * reportError creates a new shell because the old one is disposed.
     */
    private void close() {
        dialog.close();
        dialog.dispose();
        if (!shell.isDisposed()) {
            shell.close();
            shell.dispose();
        }
    }

    /**
     * Selection listener for the link text that opens a resizable child dialog showing the
     * report's mini report; eventDataValue is the action id it responds to.
     */
    private class DetailedMessage extends SelectionAdapter {
        Composite parent = null;

        FatalErrorReport report = null;

        Object eventDataValue = null;

        public DetailedMessage(Composite parent, FatalErrorReport report,
                Object eventDataValue) {
            this.parent = parent;
            this.report = report;
            this.eventDataValue = eventDataValue;
        }

        public void widgetSelected(SelectionEvent e) {
            // Plain SelectionEvents carry no action id and are ignored; only an NSelectionEvent
            // whose action id equals eventDataValue opens the detail.
            if (e instanceof NSelectionEvent) {
                NSelectionEvent ne = (NSelectionEvent) e;
                if (eventDataValue.equals(ne.getActionId()))
                    displayDetailMessage(parent, report.getMiniReport());
            }
        }

        /**
         * Builds a child dialog of parent holding a read-only, scrollable text of the message and
         * a close button.
         */
        public void displayDetailMessage(Composite parent, String message) {
            GridLayout layout;
            GridData gridData;
            NDialog dialog = new NDialog(parent, SWT.PRIMARY_MODAL
                    | SWT.DIALOG_TRIM | SWT.RESIZE);
            dialog.setText(detailedTitleText.toString());
            Canvas canvas = new Canvas(dialog, SWT.NONE);
            canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
            layout = new GridLayout(1, false);
            layout.verticalSpacing = 15;
            canvas.setLayout(layout);
            Text text = new Text(canvas, SWT.MULTI | SWT.BORDER
                    | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
            gridData = new GridData(GridData.FILL_BOTH);
            text.setLayoutData(gridData);
            text.setText(message);

            Button button = new Button(canvas, SWT.WRAP);
            gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
            gridData.widthHint = 100;
            button.setLayoutData(gridData);
            button.setText(detailedCloseButtonText.toString());
            button.setFocus();
            // The close button closes and disposes only this detail dialog, leaving the report
            // dialog open.
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    dialog.close();
                    dialog.dispose();
                }
            });
            dialog.pack();
            dialog.setBlockOnOpen(true);
            // The fixed 600 by 400 size set after pack replaces the packed size, so long reports
            // scroll inside the text.
            dialog.setSize(600, 400);
            dialog.open();
            dialog.dispose();
        }
    }
}
