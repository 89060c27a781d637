package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.network.global.http.HttpBasicTransportImpl;
import com.jalteza.infrastructure.network.global.http.HttpGlobalServiceMessageTransportImpl;
import com.jalteza.infrastructure.network.remotable.exception.LicenseExpiredException;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.exception.ActionDocumentFileException;
import com.jalteza.infrastructure.ui.exception.ActionException;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.MenuFactory;
import com.jalteza.ui.identitywizard.CompletedPage;
import com.jalteza.ui.identitywizard.EmailVerifyPage;
import com.jalteza.ui.identitywizard.LicenseKeyPage;
import com.jalteza.ui.identitywizard.NewAccountPage;
import com.jalteza.ui.identitywizard.WelcomePage;
import com.jalteza.ui.wizard.Wizard;
import com.jalteza.util.Verify;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;

/**
 * Runs the first-time identity setup. If a local identity exists and the server confirms this
 * machine, it does nothing. Otherwise it builds a wizard with welcome, license, new-account,
 * completion and email-verification pages and opens it in blocking mode. While this runs, the
 * loggers of the two HTTP transport classes are raised to DEBUG, and the finally block restores
 * their earlier levels on every exit path, including the early return and thrown exceptions.
 */
public class CreateIdentityWizardAction extends AbstractAction {

    /** Logger for this class */
    private static final Logger logger = Logger.getLogger(CreateIdentityWizardAction.class);

    private Image wizardImage;

    private CommandLibrary library;

    /**
     * Set to true only after wizard.open() returns. It is never reset here, so it stays true on
     * later runs.
     */
    private boolean newIdentityCreated = false;

    /** The icon for the wizard */
    private Icon icon;

    private UserPreferenceManager manager;

    private final MenuFactory menuFactory;

    public CreateIdentityWizardAction(Image wizardImage, Icon icon, CommandLibrary library,
            UserPreferenceManager manager, MenuFactory menuFactory) {
        super("Create Idenity");
        // Only the image, library and preference manager are checked; icon and menuFactory are
        // stored as given.
        Verify.argument(wizardImage != null, "Wizard image cannot be null.");
        Verify.argument(library != null, "Command library cannot be null.");
        Verify.argument(manager != null, "manager cannot be null.");
        this.wizardImage = wizardImage;
        this.library = library;
        this.icon = icon;
        this.manager = manager;
        this.menuFactory = menuFactory;
    }

    /**
     * @see com.jalteza.infrastructure.ui.widget.Action#performAction()
     */
    public void performAction() throws ApplicationException {

        // Keeps the previous levels so they can be put back. With log4j a null previous level
        // means the logger inherited its level, and restoring null makes it inherit again.
        Level oldHttpGlobalLogLevel = setLogLevel(HttpGlobalServiceMessageTransportImpl.class,
                Level.DEBUG);
        Level oldHttpBasicLogLevel = setLogLevel(HttpBasicTransportImpl.class, Level.DEBUG);
        try {
            // First: check if we're already a NextPage user
            try {
                // to be a NextPage user, you need a local identity and the
                // current local identity needs to match the local identity
                // on the server.
                if (identityExists()) {
                    // User already is a NextPage user; not a new user
                    return;
                }
            } catch (DocumentFileException e) {
                // Document-file failures get their own action exception type. Every other failure
                // of the check is logged at debug level and wrapped as a general ActionException,
                // so the wizard is never shown when the check fails.
                throw new ActionDocumentFileException("DocumentFileException exception caught.", e);
            } catch (Exception e) {
                logger.debug("", e);
                throw new ActionException("Could not determine if identity exists.", e);
            }

            // User is a new user; craft the dialog
            Wizard wizard = new Wizard(Resources.getString("global.dialogtitle"), wizardImage,
                    menuFactory);
            // The machine name may be null if the lookup failed. The welcome page receives it as
            // is.
            wizard.setImage(icon);

            // Create the wizard pages
            String machineName = getMachineName();
            WelcomePage welcomePage = new WelcomePage(wizard, null, machineName);
            LicenseKeyPage licensePage = new LicenseKeyPage(wizard, null, library);
            EmailVerifyPage emailVerifyPage = new EmailVerifyPage(wizard, null, library);
            NewAccountPage newAccountPage = new NewAccountPage(wizard, null, library);
            CompletedPage completionPage = new CompletedPage(wizard, null, new ShowOverviewAction());

            // Add the pages to the wizard
            wizard.addPage("welcome", welcomePage);
            wizard.addPage("license", licensePage);
            wizard.addPage("newAccount", newAccountPage);
            wizard.addPage("completion", completionPage);
            wizard.addPage("emailVerification", emailVerifyPage);
            // Pages are registered under string keys, and the wizard starts on the one registered
            // as "welcome".
            wizard.setInitialPage("welcome");

            // Display the wizard
            wizard.setSize(630, 393);
            // The flag on the next lines is set once open() returns, whatever the user did in the
            // pages.
            wizard.setBlockOnOpen(true);
            wizard.open();
            this.newIdentityCreated = true;
        } finally {
            // restore logger
            setLogLevel(HttpGlobalServiceMessageTransportImpl.class, oldHttpGlobalLogLevel);
            setLogLevel(HttpBasicTransportImpl.class, oldHttpBasicLogLevel);
        }
    }

    /**
     * Sets a class's log4j logger to the given level and returns its old level, which may be null.
     */
    private static Level setLogLevel(Class logClass, Level level) {
        Logger logger = Logger.getLogger(logClass);
        Level oldLevel = logger.getLevel();
        logger.setLevel(level);
        return oldLevel;
    }

    /**
     * Return the machine name for this computer.
     * 
     * @return The machine name.
     */
    private String getMachineName() {

        // Stays null when the find-local-machine command throws an ApplicationException; the error
        // is logged and not passed on.
        String machineName = null;
        try {
            MachineEntity entity = (MachineEntity) library.getFindLocalMachineCommand().execute();
            machineName = entity.getLabel();
        } catch (ApplicationException e) {
            logger.error("", e);
        }

        return machineName;
    }

    /**
     * Checks if the local identity already exists.
     * 
     * @return true if the identity already exists, false otherwise.
     * @throws Exception
     */
    public boolean identityExists() throws Exception {
        // The && short-circuits, so the server is asked only when a local identity exists. Both
        // answers are cast from the commands' Object results to Boolean.
        return (Boolean) library.getExistsLocalIdentityCommand().execute() &&
               isLocalIdentityValidOnServer();
    }

    /**
     * Returns the command's confirmation result. An expired license counts as confirmed, because
     * the server still holds the identity. A document-file failure is logged and handed to
     * ApplicationException.rethrow.
     */
    private boolean isLocalIdentityValidOnServer() throws Exception {
        try {
            return (Boolean) library.getIsLocalMachineConfirmedCommand().execute();
        } catch (DocumentFileException e) {
            logger.warn("Can't write to add-in config file.", e);
            ApplicationException.rethrow(e);
        } catch (LicenseExpiredException e) {
            // servers has the id, even if it's expired.
            return true;
        } catch (ApplicationException e) {
            // Any other ApplicationException is logged as a missing server identity and falls
            // through to false.
            logger.warn("Local identity does not exist on the server", e);
        }
        return false;
    }
}
