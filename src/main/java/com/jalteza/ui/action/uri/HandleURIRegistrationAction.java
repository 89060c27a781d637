/*
 * Offers to register the "doc" URI scheme in the Windows registry so that such links start the
 * installed launcher. performAction checks several conditions in order: the scheme is already
 * registered, the preference flag is already true, or no install path is found under
 * HKEY_CURRENT_USER. It shows a yes/no dialog only when none of them holds. A yes calls register,
 * which writes four values under HKEY_CLASSES_ROOT\doc, while a no or a failed registration sets
 * the flag so the prompt does not return. The dialog's "no.op" action opens a second box listing
 * the current registry entries from getCurrentURIRegistration.
 */
package com.jalteza.ui.action.uri;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.ui.widget.YesNoDialog;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Display a dialog to ask the user if they want NextPage
 * to register its URI protocol handler with the OS.
 * 
 */
public class HandleURIRegistrationAction extends AbstractAction {
    
    private static Logger logger = Logger.getLogger(HandleURIRegistrationAction.class);

    /**
     * This subkey and value give the install directory; the launcher path is built as
     * <dir>\bin\<launcher>.
     */
    private static final String INSTALLATION_LOCATION_KEY = "Software\\Chrome Ice";
    private static final String INSTALLATION_LOCATION_VALUE = "ParallelInstall";
    private static final String NEXTPAGE_BIN_DIR = "bin";
    private static final String SCHEME_KEYNAME = "doc";
    private static final String FULL_KEYNAME = "doc\\shell\\open\\command";
    private static final String NEXTPAGE_LAUNCHER = "nplaunch.exe";
    /**
     * An empty value with this name marks the key as a URL scheme handler for Windows.
     */
    private static final String URL_PROTOCOL = "URL Protocol";
    private static final String URL_DESCRIPTION = "URL:NextPage Protocol";
    private static final String DEFAULT_ICON = "DefaultIcon";
    /**
     * Capacity passed to each registry read.
     */
    private static int BUFFER_SIZE = 512;
    private PreferenceManager manager;
    private Win32 win32;
    private Icon icon;
    /**
     * Cached across clicks and rebuilt only when null or disposed.
     */
    private SmartMessageBox messageBox;
    /**
     * Constructor
     * 
     * @param manager Preference Manager
     */
    public HandleURIRegistrationAction(PreferenceManager manager, Win32 win32, Icon icon) {
        super("HandleURIRegistrationAction");
        // The icon is not checked and may be null.
        Verify.argument(manager != null);
        Verify.argument(win32 != null);
        this.manager = manager;
        this.win32 = win32;
        this.icon = icon;
    }

    protected void performAction() throws ApplicationException {
         // This method writes true under this key after a decline or a failure, and a true value
         // suppresses the prompt on later runs.
         String preferenceKeyName = "prefsdialog.general.process-uris";
        if (isRegistered()) {
            // already registered: do nothing
        } else if (manager.getBoolean(preferenceKeyName, false)) {
            // user said no: do nothing
        } else if (getNextPageInstallationPath() == null) {
            // if there isn't an installation
        } else {
            // ask the user if they want to enable this feature
            if (showDialog()) {
                try {
                    register();
                } catch (ApplicationException e) {
                    // The failure is logged and not rethrown, so the action itself still
                    // completes.
                    logger.error("Failed to register the URIHandler", e);
                    // if there was an error, don't ask again

                    manager.put(preferenceKeyName, "true");
                    // save persists the flag so it survives a restart.
                    manager.save();
                }
            } else {
                // don't register, save the prefs
                manager.put(preferenceKeyName, "true");
                manager.save();
            }
        }
    }
    
    /**
     * True only when the open command's default value contains the launcher file name, so a
     * handler that points at another program counts as not registered.
     */
    public boolean isRegistered() {
        //Check to see if full name key exists
        String value = win32.getRegistryValue(
                Integer.MIN_VALUE, //HKEY_CLASSES_ROOT
                FULL_KEYNAME,
                "",
                BUFFER_SIZE);

        // verify that is set up to launch NextPage.
        if ((value != null) && (value.indexOf(NEXTPAGE_LAUNCHER) != -1)) {
            return true;
        }

        return false;
    }
    
    /**
     * Writes the display name, the icon, the URL Protocol marker and the open command. For an
     * install path C:\App, the command becomes "\"C:\App\bin\<launcher>\" %1", where Windows
     * substitutes the URI for %1.
     */
    public void register() throws ApplicationException {
        if (isRegistered()) {
            return;
        }
        
        // performAction calls this only after confirming that the path is non-null.
        String path = getNextPageInstallationPath();

        win32.setRegistryKeyAndValue(
            Integer.MIN_VALUE, //hKey: HKEY_CLASSES_ROOT
            SCHEME_KEYNAME, //subKey
            "", //value
            URL_DESCRIPTION, //data
            1); //type: REG_SZ

        win32.setRegistryKeyAndValue(
            Integer.MIN_VALUE, //hKey: HKEY_CLASSES_ROOT
            SCHEME_KEYNAME + "\\" + DEFAULT_ICON, //subKey
            "", //value
            path, //data
            1); //type: REG_SZ

        win32.setRegistryKeyAndValue(
            Integer.MIN_VALUE, //hKey: HKEY_CLASSES_ROOT
            SCHEME_KEYNAME, //subKey
            URL_PROTOCOL, //value
            "", //data
            1); //type: REG_SZ

        // This subkey equals FULL_KEYNAME, so isRegistered reads back exactly this value.
        win32.setRegistryKeyAndValue(
                Integer.MIN_VALUE, //hKey: HKEY_CLASSES_ROOT
                SCHEME_KEYNAME + "\\shell\\open\\command", //subKey
                "", //value
                "\"" + path + "\" %1", //data
                1); //type: REG_SZ
       
    }
    
    /**
     * Returns null when the HKEY_CURRENT_USER value is absent.
     */
    private String getNextPageInstallationPath() {
        String path = win32.getRegistryValue(
                -2147483647, //hKey: HKEY_CURRENT_USER
                INSTALLATION_LOCATION_KEY, //subKey
                INSTALLATION_LOCATION_VALUE, //value
                BUFFER_SIZE); //size
        if (path != null) {
            return path + "\\" + NEXTPAGE_BIN_DIR + "\\" + NEXTPAGE_LAUNCHER;
        }
        return null;
    }
    
    /**
     * Returns "NONE" when the scheme key has no default value. Otherwise it returns three
     * "HKCR\<key>: <value>" lines, and a missing sub-value prints as "null" through string
     * concatenation.
     */
    private String getCurrentURIRegistration() {
        // This local shadows the static BUFFER_SIZE with the same value.
        int BUFFER_SIZE = 512;
        StringBuffer buffer = new StringBuffer("NONE");
        String keyName = SCHEME_KEYNAME;
        String valueName = "";
        String value = win32.getRegistryValue(
            Integer.MIN_VALUE, //hKey: HKEY_CLASSES_ROOT
            keyName, //subKey
            valueName, //value
            BUFFER_SIZE); //size
        if (value != null) {
            buffer.setLength(0);
            buffer.append("HKCR\\"+keyName+": "+value+"\n");
            
            keyName = SCHEME_KEYNAME + "\\" + DEFAULT_ICON;
            value = win32.getRegistryValue(
                Integer.MIN_VALUE, //hKey: HKEY_CLASSES_ROOT
                keyName, //subKey
                valueName, //value
                BUFFER_SIZE); //size
            buffer.append("HKCR\\"+keyName+": "+value+"\n");

            keyName = FULL_KEYNAME;
            value = win32.getRegistryValue(
                Integer.MIN_VALUE, //hKey: HKEY_CLASSES_ROOT
                keyName, //subKey
                valueName, //value
                BUFFER_SIZE); //size
            buffer.append("HKCR\\"+keyName+": "+value+"\n");
        }
        return buffer.toString();
    }

    /**
     * Reads the selected button after open returns; only BUTTON_YES counts as consent.
     */
    protected boolean showDialog() {
        String title = Resources.getString("uri.register-scheme.dialogtitle.main");
        ResourceString message = Resources.get("uri.register-scheme.main");
        String button1Text = Resources.getString("uri.register-scheme.yes");
        String button2Text = Resources.getString("uri.register-scheme.no");
        final YesNoDialog dialog = new YesNoDialog(icon, title, message, button1Text, button2Text);
        // The listener reacts only to the "no.op" action id and opens the details box, using the
        // dialog as its parent.
        dialog.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                NSelectionEvent event = (NSelectionEvent)e;
                String actionId = event.getActionId();
                if ("no.op".equals(actionId)) {
                    showDetailedDialog(dialog, icon);
                }
            }
        });
        dialog.open();
        int selection = dialog.getSelectedButton();
        // the first button is "yes"
        return selection == YesNoDialog.BUTTON_YES;
    }
    
    /**
     * The details text is recomputed on each call, but a reused message box keeps the text from
     * when it was created.
     */
    private void showDetailedDialog(Composite parent, Icon icon) {
        ResourceString title = Resources.get("uri.register-scheme.dialogtitle.technical");
        String details = getCurrentURIRegistration();
        ResourceString messageText = Resources.get("uri.register-scheme.extra", details);
        Resources.getString("global.button.ok");
        if(messageBox == null || messageBox.isDisposed()) {
            messageBox = new SmartMessageBox(
                        parent, //parent
                        SWT.BORDER | SWT.YES | SWT.OK, //style
                        icon, //icon
                        title, //title
                        messageText, //message
                        false, //editable
                        null, //buttonLabels
                        null, //actionIds
                        null); //disabledButtons
        }
        messageBox.open();
    }
}
