/*
 * Shows a fatal error dialog after an unexpected failure, preparing each input so that any single
 * failure still lets the dialog appear. handleUnexpectedError picks resource keys based on whether
 * the install failed. It loads the dialog texts, falling back to built-in English if resource
 * lookup throws. Next it obtains the logo through an image cache, shuts the UI down through
 * Main.shutDown, and finally hands a report built from the cause and the product version to
 * FatalErrorReporter. Each stage catches and logs its own exceptions, so the method itself returns
 * normally. The static main builds a resource service and runs the handler with an
 * IllegalStateException, a new Display and no image cache.
 */
package com.jalteza.ui;

import com.jalteza.infrastructure.resource.InfrastructureMacroFactoryImpl;
import com.jalteza.infrastructure.resource.InfrastructureResourceServiceImpl;
import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.ImageCachePath;
import com.jalteza.infrastructure.ui.util.ImageCachePathImpl;
import com.jalteza.infrastructure.ui.util.WindowsImageCache;
import com.jalteza.infrastructure.ui.widget.FatalErrorReporter;
import com.jalteza.infrastructure.util.ChromeErrorReportImpl;
import com.jalteza.infrastructure.util.FatalErrorReport;
import com.jalteza.util.ProductVersion;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageForwardingDisplay;

public class PanicHandler {
    /**
     * Class logger; every failure inside handleUnexpectedError is recorded here instead of being
     * rethrown.
     */
    private final static Logger logger = Logger.getLogger(PanicHandler.class);

    private Display display;

    private Throwable cause;

    /**
     * When true, the dialog texts come from the "bad-install." variants of the three body keys.
     */
    private boolean installFailed;

    /**
     * May be null; handleUnexpectedError then creates a WindowsImageCache on first use.
     */
    private ImageCache imageCache;

    /**
     * Action: Creates and launches the PanicHandler.
     */
    public static void main( String[] args ) {
        // Initializes the resource service with null arguments so that InfrastructureResources
        // lookups can succeed in the handler run below.
        InfrastructureResourceServiceImpl resourceService = new InfrastructureResourceServiceImpl(null, new InfrastructureMacroFactoryImpl());
        resourceService.doInitialize(null);
        InfrastructureResources.get("global.dialogtitle");
        IllegalStateException ise = new IllegalStateException("test");
        // A null image cache makes the handler build its own, and false selects the normal error
        // texts.
        PanicHandler ph = new PanicHandler(null, ise, new Display(), false);
        ph.handleUnexpectedError();
    }

    /**
     * Package-private constructor that only stores its arguments; all work happens in
     * handleUnexpectedError.
     */
    PanicHandler(ImageCache imageCache, Throwable cause, Display display, boolean installFailed) {
        this.display = display;
        this.cause = cause;
        this.installFailed = installFailed;
        this.imageCache = imageCache;
    }

    /**
     * Action: Will perform all of the reasonable actions to handle an unanticipated error.
     */
    void handleUnexpectedError() {
        System.getProperty("line.separator");

        // With no display supplied, a MessageForwardingDisplay is created, so a display exists
        // before shutdown and the dialog.
        display = display == null ? new MessageForwardingDisplay() : display;

        String bodyTopKey = "baderrdialog.bodytop";
        String bodyTitleKey = "baderrdialog.bodytitle";
        String bodyMain1Key = "baderrdialog.bodymain1";

        // Only the three body keys are swapped; for example "baderrdialog.bodytop" becomes
        // "bad-install.baderrdialog.bodytop". The other six texts are the same for both cases.
        if (installFailed) {
            bodyTopKey = "bad-install." + bodyTopKey;
            bodyTitleKey = "bad-install." + bodyTitleKey;
            bodyMain1Key = "bad-install." + bodyMain1Key;
        }

        // These are declared without values; both the try and the catch branch assign all nine,
        // which Java requires before they are passed to the reporter.
        ResourceString clientName;
        ResourceString bodyTop;
        ResourceString bodyTitle;
        ResourceString bodyMain1;
        ResourceString bodyMain2;
        ResourceString btnSend;
        ResourceString btnDontSend;
        ResourceString txtViewReportTitle;
        ResourceString btnClose;

        try {
            clientName = InfrastructureResources.get("global.dialogtitle");
            bodyTop = InfrastructureResources.get(bodyTopKey);
            bodyTitle = InfrastructureResources.get(bodyTitleKey);
            bodyMain1 = InfrastructureResources.get(bodyMain1Key);
            bodyMain2 = InfrastructureResources.get("baderrdialog.bodymain2");
            btnSend = InfrastructureResources.get("baderrdialog.buttonsend");
            btnDontSend = InfrastructureResources.get("baderrdialog.buttondont");
            txtViewReportTitle = InfrastructureResources.get("baderrdialog.detailedtitle");
            btnClose = InfrastructureResources.get("baderrdialog.detailedbuttonclose");
        }
        catch (Exception e) {
            // The built-in texts below do not vary with installFailed.
            logger.error("InfrastructureResources is not initialized", e);

            clientName = new ResourceString("NextPage v.2");
            bodyTop = new ResourceString("The application encountered an unexpected problem.");
            bodyTitle = new ResourceString("Please tell us about this problem");
            bodyMain1 = new ResourceString("We have created an error report that you can e-mail in order to help us improve your service. "
                    + "After reviewing and sending this report, you will need to restart the application from the Windows Start menu.");
            bodyMain2 = new ResourceString("");
            btnSend = new ResourceString("Create Error Report");
            btnDontSend = new ResourceString("Don't Create");
            txtViewReportTitle = new ResourceString("Error Report Contents");
            btnClose = new ResourceString("Close");
        }

        if (imageCache == null) {
            ImageCachePath cacheDir = new ImageCachePathImpl();
            // The cache uses the default path object and a null second argument.
            imageCache = new WindowsImageCache(cacheDir, null);
        }

        // The logo stays null if loading throws, and the dialog is still built with a null image.
        Image logo = null;
        try {
            logo = imageCache.getImage("logo.gif");
        }
        catch (Exception e) {
            logger.warn("Could not get product logo image", e);
        }

        // The UI is shut down before the dialog is shown. A failure here is logged without the
        // exception and the dialog still follows.
        try {
            /**
             * Shutdown the UI...
             */
            Main.shutDown();
        }
        catch (Exception e) { // Not a fatal error.
            logger.error("Failed to shutdown UI on critical error");
        }

        try {
            /**
             * Display the error dialog.
             */
            FatalErrorReport chromeReport = new ChromeErrorReportImpl(cause, new ProductVersion().getVersionNumberAsString(), null, null, 0);
            FatalErrorReporter reporter = new FatalErrorReporter(
                    clientName,
                    bodyTop,
                    logo,
                    bodyTitle,
                    bodyMain1,
                    bodyMain2,
                    btnSend,
                    btnDontSend,
                    txtViewReportTitle,
                    btnClose);
            reporter.reportError(chromeReport, true);
        }
        catch (Exception e) {
            // Any failure while building or showing the dialog is logged with an empty message,
            // ending the handler quietly.
            logger.error("", e);
        }
    }
}
