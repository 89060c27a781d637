package com.jalteza.ui.action.uri;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.PreferenceValueException;
import com.jalteza.util.Verify;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A Click-To... action for viewing or setting a preference.
 * <p>The URI parameters "group" and "key" are required; "value" is optional. Without a value the
 * current value of the preference is shown, provided the key is in the group's white list. With a
 * value, the key/value pair must match a white list entry and the user must confirm the change.
 * <p>Each white list row is {key, possible value, dialog text suffix}. A row that holds only a key
 * accepts any value and uses the generic dialog text. "*" matches any key or value. The first
 * matching row is used.
 * <p>The group "all" only allows resetting every preference manager to factory defaults.
 */
public class ClickToSetAction extends URIAction {

    /**
     * Class objects are cached on first use. Each is loaded by name through loadClass while still
     * null and reused afterwards. The fields are shared by all instances.
     */
    static Class clickToSetActionClass;
    static Class userPreferenceManagerClass;
    static Class systemPreferenceManagerClass;
    static Class aiPreferenceManagerClass;
    static Class loggingPreferenceManagerClass;

    
    Logger logger = Logger.getLogger(clickToSetActionClass == null ? (clickToSetActionClass = loadClass("com.jalteza.ui.action.uri.ClickToSetAction"))
                           : clickToSetActionClass);
    
    private static final String OKDIALOG_PREFIX = "uri.setprop.okdialog.";

    private static final String OKCANCEL_PREFIX = "uri.setprop.okcancel.";

    private static final String GENERIC_SUFFIX = "param-generic";
    
    private static final String GROUP_USER = "user";
    private static final String GROUP_SYSTEM = "system";
    private static final String GROUP_AI = "ai";
    private static final String GROUP_AI_LOGGING = "ai-logging";
    private static final String GROUP_LOGGING = "logging";
    private static final String GROUP_ALL = "all";

    private static final String KEY_ALL = "all";
    private static final String VALUE_FACTORY = "factory";

    private static final int KEY_NAME_INDEX = 0;
    private static final int POSSIBLE_VALUE_INDEX = 1;
    private static final int DIALOG_TEXT_INDEX = 2;
    
    private final static String WILDCARD = "*";

    /**
     * Row order matters because getWhiteListIndex returns the first match. One-element rows allow
     * any value and use the generic dialog text. The {all, factory} row lets this group alone be
     * reset to defaults.
     */
    private final static String[][] userPreferences = {
            {"suppress-notification.autotracked", "true", "track-notif.true"},
            {"suppress-notification.autotracked", "false", "track-notif.false"},
            {"track_files_on_first_save", "true", "auto-track.true"},
            {"track_files_on_first_save", "false", "auto-track.false"},
            {"email.footer", "0", "footer.prompt"},
            {"email.footer", "1", "footer.true"},
            {"email.footer", "2", "footer.false"},
            {"explorer.adornment", "true", "adorn.true"},
            {"explorer.adornment", "false", "adorn.false"},
            {"notification.proactive.delivery.on", "true", "proactive.true"},
            {"notification.proactive.delivery.on", "false", "proactive.false"},
            {"iHaveEditControlByDefault", "true", "control.true"},
            {"iHaveEditControlByDefault", "false", "control.false"},
            {"application.toolbar"},
            {"emailfooterdialog.timeout"},
            {GROUP_ALL, VALUE_FACTORY, "param-factory-group"}};

    private static final String[][] systemPreferences = {
            {"network.polling.interval"}, {"network.polling.monitorTimeout"},
            {"network.polling.retries"}, {"network.polling.identityServerIters"},
            {"network.polling.ratificationServerIters"}, {"dashboard.group.max-latency.open"},
            {"dashboard.group.max-latency.expanded"}, {"dashboard.group.max-latency.collapsed"},
            {GROUP_ALL, VALUE_FACTORY, "param-factory-group"}};

    private final static String[][] aiPreferences = {
            {"idletimescan.interval"}, {"idletime.waittime"}, {"monitoredfolder.maxnumber"},
            {"monitoredfolder.scope"}, {"lastscan.datetime"},
            {GROUP_ALL, VALUE_FACTORY, "param-factory-group"}};
    
    /**
     * The "" (off) and "DEBUG" rows must stay before the wildcard row, or both would get the
     * "other" dialog text.
     */
    private final static String[][] aiLoggingPreferences = {
            {"logger.level", "", "param-logging-off"},
            {"logger.level", "DEBUG", "param-logging-debug"},
            {"logger.level", WILDCARD, "param-logging-other"},
            {GROUP_ALL, VALUE_FACTORY, "param-factory-group"}};

    /**
     * The wildcard rows allow every key, for viewing as well as setting. The {all, factory} row
     * must come first, or the WILDCARD/WILDCARD row would take the reset with the "other" text.
     */
    private final static String[][] loggingPreferences = {
            {GROUP_ALL, VALUE_FACTORY, "param-factory-group"},
            {WILDCARD, "", "param-logging-off"}, {WILDCARD, "DEBUG", "param-logging-debug"},
            {WILDCARD, WILDCARD, "param-logging-other"}};

    /**
     * The group "all" accepts only a full factory reset.
     */
    private final static String[][] allPreferences = {
            {GROUP_ALL, VALUE_FACTORY, "param-factory-all"}};

    
    
    /**
     * Constructs a ClickToSetAction object given a context and a map of URI parameters.
     * 
     * @param parent a Context object.
     * @param params a Map object that represents the parameters passed to the action.
     */                                  
    public ClickToSetAction(Context parent, Map params) {
        super("ClickToSetAction", parent, params);
    }
    

    protected void performAction() throws ApplicationException {

        try {
            boolean fViewOnly = false;
            String group = (String) params.get("group");
            String key = (String) params.get("key");
            String val = (String) params.get("value");
            String[][] whiteList;

            if (group == null || group.length() == 0 || key == null || key.length() == 0) {
                // "group" and "key" are required in every call.
                throw new URIException(Resources.getString(OKDIALOG_PREFIX
                        + "no-group"));
            }
            PreferenceManager preferenceManager;
            // Only an absent value means view. An empty string is still a set, for example logging
            // level "" (off).
            if (val == null)
                fViewOnly = true;

            if (group.equals(GROUP_USER)) {
                preferenceManager = getPreferenceManager(
                        userPreferenceManagerClass == null ? (userPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.UserPreferenceManager")) : userPreferenceManagerClass);
                whiteList = userPreferences;
            } else if (group.equals(GROUP_SYSTEM)) {
                preferenceManager = getPreferenceManager(
                        systemPreferenceManagerClass == null ? (systemPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.SystemPreferenceManager")) : systemPreferenceManagerClass);
                whiteList = systemPreferences;
            } else if (group.equals(GROUP_AI)) {
                preferenceManager = getPreferenceManager(
                        aiPreferenceManagerClass == null ? (aiPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.AIPreferenceManager")) : aiPreferenceManagerClass);
                whiteList = aiPreferences;
            } else if (group.equals(GROUP_AI_LOGGING)) {
                preferenceManager = getPreferenceManager(
                        aiPreferenceManagerClass == null ? (aiPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.AIPreferenceManager")) : aiPreferenceManagerClass);
                whiteList = aiLoggingPreferences;
            } else if (group.equals(GROUP_LOGGING)) {
                preferenceManager = getPreferenceManager(
                        loggingPreferenceManagerClass == null ? (loggingPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.LoggingPreferenceManager")) : loggingPreferenceManagerClass);
                whiteList = loggingPreferences;
            } else if (group.equals(GROUP_ALL)) {
                // Viewing is not supported for "all", so a missing value is rejected here.
                if (val == null)
                    throw new URIException(Resources.getString(OKDIALOG_PREFIX
                            + "bad-value"));
                
                whiteList = allPreferences;
                
                // No manager is passed, so no validation runs and the old value in the prompt
                // stays empty. One confirmation covers all four managers, applied in this order. A
                // URIException from one skips the later ones.
                if (canSetPreference(whiteList, group, key, val, null)) {
                    // Apply the setting to every preference manager
                    executeSetPreference(getPreferenceManager(
                                    userPreferenceManagerClass == null ? (userPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.UserPreferenceManager")) : userPreferenceManagerClass),
                            key, val);
    
                    executeSetPreference(getPreferenceManager(
                                    systemPreferenceManagerClass == null ? (systemPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.SystemPreferenceManager")) : systemPreferenceManagerClass),
                            key, val);
    
                    executeSetPreference(getPreferenceManager(
                                    aiPreferenceManagerClass == null ? (aiPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.AIPreferenceManager")) : aiPreferenceManagerClass),
                            key, val);
    
                    executeSetPreference(getPreferenceManager(
                                    loggingPreferenceManagerClass == null ? (loggingPreferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.LoggingPreferenceManager")) : loggingPreferenceManagerClass),
                            key, val);
                }

                // This returns early, so preferenceManager is never assigned on this path.
                return;
            } else {
                throw new URIException(Resources.getString(OKDIALOG_PREFIX + "no-group"));
            }
            
            if (fViewOnly) {
                // No value given, so show the current value of the preference.
                handleViewPreference(whiteList, key, preferenceManager);
            } else {
                // Nothing is written when the user cancels the prompt.
                if (canSetPreference(whiteList, group, key, val, preferenceManager)) {
                    executeSetPreference(preferenceManager, key, val);
                }
            }
        } catch (URIException e) {
            logger.warn("Failed to execute the setprop command. Message: "
                    + e.getMessage());
            displayErrorDialog(e.getMessage());
        }
    }


    /**
     * Given the group, key, and value, check that they are allowed, then prompt the user to allow
     * the setting.
     * 
     * @param whiteList A white list of the allowed choices
     * @param group The group to validate
     * @param key The key to validate
     * @param value The value to validate
     * @param mgr The preference manager used to validate the value and read the old value; may be null
     * @return true if the user confirmed the change, false otherwise
     */
    private boolean canSetPreference(String[][] whiteList,
                                               String group,
                                               String key,
                                               String value,
                                               PreferenceManager mgr) throws URIException {
        
        String dialogSubString;
        String oldValue = "";

        // This throws a URIException before any prompt if the key or value is not allowed.
        int wlIdx = getWhiteListIndex(whiteList, key, true, value);
        // Rows are either {key} or {key, value, dialog suffix}. The assertion is checked only when
        // assertions are enabled.
        if (whiteList[wlIdx].length > 1) {
            assert whiteList[wlIdx].length == 3;
            dialogSubString = whiteList[wlIdx][DIALOG_TEXT_INDEX];
        } else {
            dialogSubString = GENERIC_SUFFIX;
        }

        //
        // Get the key's value for constructing an informative prompt
        //
        if (mgr != null) {
            // Validation runs before the prompt, so the user is not asked to confirm a value the
            // manager rejects.
            try {
                // Validate the key and value
                mgr.validate(key, value, true);
            } catch (PreferenceValueException e) {
                logger.info("Attempted to set a preference to an invalid value. Message: "
                        + e.getMessage());
                throw new URIException(Resources.getString(OKDIALOG_PREFIX
                        + "bad-value"));
            }
            
            oldValue = mgr.getString(key);
            // A key with no value is shown using the "none" text from resources.
            if (oldValue == null)
                oldValue = Resources.getString("uri.setprop.value.none");
        }
        
        String secondaryString;
        // This builds the middle of the dialog text. For a group reset it is just the quoted
        // group, e.g. 'user'. For logging off or DEBUG the dialog suffix already names the level,
        // so only the key is shown. Otherwise it reads like 'email.footer' <from> '0' <to> '1'.
        if (key.equals(KEY_ALL))
            secondaryString = "'" + group + "'";
        else if (group.equals(GROUP_LOGGING) || group.equals(GROUP_AI_LOGGING))
            if (value.equals("") || value.equals("DEBUG"))
                secondaryString = "'" + key + "'";
            else
                secondaryString = "'" + key + "' "
                        + Resources.getString(OKCANCEL_PREFIX + GENERIC_SUFFIX + ".from") + " '"
                        + oldValue + "' "
                        + Resources.getString(OKCANCEL_PREFIX + GENERIC_SUFFIX + ".to") + " '"
                        + value + "'";
        else
            secondaryString = "'" + key + "' "
                    + Resources.getString(OKCANCEL_PREFIX + GENERIC_SUFFIX + ".from") + " '"
                    + oldValue + "' "
                    + Resources.getString(OKCANCEL_PREFIX + GENERIC_SUFFIX + ".to") + " '"
                    + value + "'";

        String dialogText = Resources.getString(OKCANCEL_PREFIX + dialogSubString, secondaryString);

        return displayOKCancelDialog(dialogText);
    }


    /**
     * If the key is in the white list, display the current value of the key.
     * 
     * @param whiteList The white list of keys that can be viewed
     * @param key The key that the user wants to view
     * @param manager The preference manager holding the key
     */
    private void handleViewPreference(String[][] whiteList, String key, PreferenceManager manager) throws URIException {

        // The call is used only as a check: it throws if the key is not in the white list. The
        // value plays no part.
        getWhiteListIndex(whiteList, key, false, null);
        assert manager != null;
        String currentValue = manager.getString(key);
        if (currentValue == null)
            currentValue = Resources.getString("uri.setprop.value.none");
        String theMiddleBit = " '" + key + "' "
                + Resources.getString(OKDIALOG_PREFIX + "show-value.is") + " '" + currentValue + "'";
        String dialogText = Resources.getString(OKDIALOG_PREFIX + "show-value", theMiddleBit);
       
        displayOKDialog(dialogText);

    }


    /**
     * Finds the first white list row matching the key and, when setting, the value.
     * 
     * @param whiteList The white list to search
     * @param key The preference key to match
     * @param canSet true to also match the value against the row's possible value
     * @param value The value to match when setting
     * @return The index of the matching row of the white list
     * @throws URIException if the key is found but not the value, or the key is not found
     */
    private int getWhiteListIndex(String[][] whiteList,
                                  String key,
                                  boolean canSet,
                                  String value)
            throws URIException {
        boolean fKeyFound = false;

        int idx = 0;
        boolean fScannedAll = true;

        // The white list must be non-empty, because row 0 is read before the loop.
        String[] currentRow = whiteList[idx];
       
        for (idx = 0; idx < whiteList.length; idx++) {
            currentRow = whiteList[idx];
            String candidateKey = currentRow[KEY_NAME_INDEX];
            // A WILDCARD key matches any key, so for viewing the later rows are never reached.
            if (candidateKey.equals(key) || candidateKey.equals(WILDCARD)) {
                fKeyFound = true;
                // When viewing (canSet false), or for a key-only row, the key match alone is
                // enough.
                if (canSet && (currentRow.length > 1)) {

                    String candidateValue = currentRow[POSSIBLE_VALUE_INDEX];
                    if (!(candidateValue.equals(value) || candidateValue.equals(WILDCARD))) {
                        // The key matched but the value did not. The scan goes on through later
                        // rows for the same key, remembering that the key was seen.
                        continue;
                    }
                }
                // The key and value match
                fScannedAll = false;
                break;
            }
        }

        // No row matched. The result is bad-value if some row had the key, and
        // disallowed-group-key if none did.
        if (fScannedAll) {
            if (fKeyFound) {
                throw new URIException(Resources.getString(OKDIALOG_PREFIX
                        + "bad-value"));
            }
            throw new URIException(Resources.getString(OKDIALOG_PREFIX + "disallowed-group-key"));
        }
        
        // This is the index of the matching row. A full scan would leave idx at whiteList.length,
        // but that path always throws above.
        return idx;
    }
    

    /**
     * Obtain an instance of the PreferenceManager interface for the specified class
     * @param managerClass
     * @return an instance of the PreferenceManager interface
     */
    private PreferenceManager getPreferenceManager(Class managerClass) {
        
        assert managerClass != null;
        // This check runs only when assertions are enabled. It loads and caches the
        // PreferenceManager interface on first use.
        assert (preferenceManagerClass == null ? (preferenceManagerClass = loadClass("com.jalteza.infrastructure.preference.PreferenceManager")) : preferenceManagerClass).isAssignableFrom(managerClass);
        
        return (PreferenceManager) context.getService(managerClass);
        
    }


    static Class preferenceManagerClass;

    /**
     * Set the key to the value in the specified preference manager
     * @param manager the PreferenceManager to access the key
     * @param key the key to set the value for
     * @param value the value to set for the key in the specified manager
     */
    protected void executeSetPreference(PreferenceManager manager, String key, String value) throws URIException {
    
        Verify.argument(key != null);
        Verify.argument(manager != null);
        
        // A null value removes the key. performAction never passes null here, since a missing
        // value means view.
        if (value == null) {
            manager.remove(key);
            manager.save();
        } else if (key.equals(KEY_ALL)) {
            if (value.equals(VALUE_FACTORY)) {
                manager.resetToDefaults();
            } else {
                throw new URIException(Resources.getString("uri.setprop.okdialog.bad-value"));
            }
        } else {
            try {
                // The true flag asks put to validate. An invalid value is reported as bad-value,
                // and save is skipped.
                manager.put(key, value, true);
                manager.save();
            } catch (PreferenceValueException e) {

                logger.warn("Attempted to set a preference to an invalid value. Message: "
                        + e.getMessage());
                throw new URIException(Resources.getString(OKDIALOG_PREFIX
                        + "bad-value"));
            }
        }
    }


    /**
     * Loads a class by name.
     */
    static Class loadClass(String className) {

        try {

            return Class.forName(className);

        } catch (ClassNotFoundException e) {

            // The checked lookup failure becomes an unchecked Error with its cause kept. This lets
            // callers in field initializers and expressions use it without a try block.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }
}
