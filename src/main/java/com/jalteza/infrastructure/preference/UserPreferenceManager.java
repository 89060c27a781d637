/*
 * Declares the key names for the user preference store. These cover dialog suppression flags,
 * dashboard and tutorial-image geometry, email footer handling, file tracking and toolbar options.
 * The three int constants are the allowed values stored under INCLUDE_EMAIL_FOOTER. The
 * implementation validates that key as an int range from STATE_EMAIL_FOOTER_PROMPT to
 * STATE_EMAIL_FOOTER_OFF, so any new state has to keep the constants contiguous.
 */
package com.jalteza.infrastructure.preference;

public interface UserPreferenceManager extends PreferenceManager
{
    String ARCHIVE_SPECIAL_VERSIONS_RETAINED = "archive.special_versions_retained";
    String I_HAVE_EDIT_CONTROL_BY_DEFAULT = "iHaveEditControlByDefault";
    String INCLUDE_EMAIL_FOOTER = "email.footer";
    String DO_NOT_NOTIFY_OF_XP_OUTLOOK_SECURITY = "notify.of.xp.outlook.security";
    String NOTIFICATION_PROACTIVE_DELIVERY_ON = "notification.proactive.delivery.on";
    String RECENTLY_OPENED_DOCUMENTS_MONITORED = "peripheral_vision.recently_opened_documents_monitored";
    String SUPPRESS_DASHBOARD_FILE_AUTOMATICALLY_TRACKED_DLG = "suppress.dashboard.file.automatically.tracked.dlg";
    String SUPPRESS_MRU_SHOW_VERSION_MAP_CHROMIE_HELP = "suppress.mru.show.version.map.chromie.help";
    String SUPPRESS_DASHBOARD_ADD_DOC_SHORT_DLG = "suppress.dashboard.add.document.short.dlg";
    String SUPPRESS_DASHBOARD_ADD_DOC_LONG_DLG = "suppress.dashboard.add.document.long.dlg";
    String SUPPRESS_GRAFT_FILE_CHUBBY_DIALOG = "suppress.chubby.dialog.graft.file";
    String DASHBOARD_SHOW_TUTORIAL_IMAGE = "dashboard.show.tutorial.image";
    String DASHBOARD_TUTORIAL_IMAGE_POS_X = "dashboard.tutorial.image.pos.x";
    String DASHBOARD_TUTORIAL_IMAGE_POS_Y = "dashboard.tutorial.image.pos.y";
    String DASHBOARD_POSITION_X = "dashboard.position.x";
    String DASHBOARD_POSITION_Y = "dashboard.position.y";
    String DASHBOARD_WIDTH = "dashboard.width";
    String DASHBOARD_HEIGHT = "dashboard.height";
    String DASHBOARD_SHOW_ON_STARTUP ="dashboard.show.on.startup";
    /**
     * Footer states 0, 1 and 2. PROMPT and OFF are the ends of the validated range, so ON must
     * stay between them.
     */
    int STATE_EMAIL_FOOTER_PROMPT = 0;
    int STATE_EMAIL_FOOTER_ON = 1;
    int STATE_EMAIL_FOOTER_OFF = 2;
    String TRACK_FILES_ON_SAVE = "track_files_on_first_save";
    String EXPLORER_ADORNMENT = "explorer.adornment";
    String DISABLE_URI = "prefsdialog.general.process-uris";
    String SUPRESS_NOTIIFICATION_AUTOTRACK = "suppress-notification.autotracked";
    String EMAIL_FOOTER_DIALOG_TIMEOUT = "emailfooterdialog.timeout";
    String APPLICATION_TOOLBAR = "application.toolbar";
    String RECENT_DOCUMENT_MAX_SIZE = "dashboard.group.recent.num.total";
    String SHOW_LICENSE_EXPIRED_DIALOG = "show.license.expired.dialog";

    /**
     * Saves the store; when registerChanged is true, it also reports the change asynchronously.
     */
    void save(boolean registerChanged);
}
