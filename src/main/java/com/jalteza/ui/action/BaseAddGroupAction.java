/*
 * Shows an informational dialog after a file is added to a group, and runs whatever follow-up
 * action the user picks in that dialog. The constructor looks up the activity manager, the user
 * preference manager and the menu factory from the context. showInfoMessage combines the private
 * checks on the file's version, its reference file name and its displayed activity to choose a
 * short message, a long message or no dialog. A selection in the dialog comes back through
 * executeAction, which builds an Action from the event's id and argument using the menu factory.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileActivityManager;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.ui.MenuFactory;
import com.jalteza.util.Verify;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public abstract class BaseAddGroupAction extends AbstractAction {

    private Context context;

    private FileActivityManager activityManager;

    private PreferenceManager prefManager;

    private MenuFactory menufactory;

    /**
     * The context must be non-null. All three collaborators are resolved here once, so the context
     * must already hold these services and the "menu.factory" entry when a subclass is
     * constructed.
     */
    public BaseAddGroupAction(String name, Context context) {
        super(name);
        Verify.argumentNotNull(context);
        this.context = context;

        activityManager = (FileActivityManager) context
                .getService(FileActivityManager.class);

        prefManager = (PreferenceManager) context
                .getService(UserPreferenceManager.class);

        menufactory = (MenuFactory) context
                .get("menu.factory");
    }

    protected void executeAction(SelectionEvent e) {
        // The cast assumes the event comes from the message box listener registered in
        // showInfoMessage. A plain SelectionEvent would throw ClassCastException here.
        NSelectionEvent event = (NSelectionEvent) e;

        // A null action id means the user chose nothing actionable, so no Action is created.
        if (event.getActionId() != null) {
            Action action = menufactory.createAction(event.getActionId(),
                    event.getActionArg());

            action.execute();
        }
    }

    protected void showInfoMessage(FileEntity file, String groupName) {
        ResourceString message = null;
        ResourceString title = null;
        String dontShowKey = null;

        Verify.argumentNotNull(file);

        // No dialog is shown only when the file is the latest master, matches the reference file,
        // and has no displayed activity. Every other combination produces a message.
        if (!isLatestMaster(file) || !matchesReferenceFile(file)
                || hasFileActivity(file)) {

            // Example: a latest-master file matching the reference file with two displayed
            // activities gets the short message. A file that is neither latest master nor latest
            // alternate falls through to the long message.
            if (isLatestMaster(file) && matchesReferenceFile(file)
                    && hasFileActivity(file)) {
                title = Resources
                        .get("dashboard.action.add.document.tracked-short.title");
                message = Resources.get(
                        "dashboard.action.add.document.tracked-short", file);
                dontShowKey = "suppress.dashboard.add.document.short.dlg";
            } else if (isLatestAlternate(file) && matchesReferenceFile(file)
                    && isNotFiltered(file)) {
                title = Resources
                        .get("dashboard.action.add.document.tracked-short.title");
                message = Resources.get(
                        "dashboard.action.add.document.tracked-short", file);
                dontShowKey = "suppress.dashboard.add.document.short.dlg";

            } else {
                title = Resources
                        .get("dashboard.action.add.document.tracked-long.title");
                message = Resources.get(
                        "dashboard.action.add.document.tracked-long", file);
                dontShowKey = "suppress.dashboard.add.document.long.dlg";
            }
        }

        // message stays null when the outer condition skipped every branch, and in that case no
        // box is built.
        if (message != null) {
            SmartMessageBox msgBox = new SmartMessageBox(
                    SWT.DIALOG_TRIM | SWT.ON_TOP, (Icon) context.get("title.bar.icon"), title,
                    message, true,
                    Resources.getString("dashboard.auto.track.dontshow"),
                    prefManager, dontShowKey);
            msgBox.addMessageListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    BaseAddGroupAction.this.executeAction(e);
                }

            });
            msgBox.open();

            // Once the long dialog has been suppressed, the short one is also marked suppressed
            // and saved. A suppressed short dialog is not carried over to the long key.
            if (prefManager
                    .getBoolean("suppress.dashboard.add.document.long.dlg")) {
                prefManager.put(
                        "suppress.dashboard.add.document.short.dlg",
                        Boolean.TRUE);
                prefManager.save();
            }

        }
    }

    /**
     * True only when the display activity list fetched for the master contains this file's own
     * document.
     */
    private boolean isNotFiltered(FileEntity fileEntity) {

        DocumentEntity document = fileEntity.getDocument();
        List activity = getFileActivity(fileEntity);
        return activity.contains(document);
    }

    private List getFileActivity(FileEntity fileEntity) {
        // Activities are always requested for the master document, so a master and its alternates
        // share one list.
        return activityManager.getActivitiesForDisplay(fileEntity.getDocument().getMaster());
    }

    private boolean hasFileActivity(FileEntity fileEntity) {
        return getFileActivity(fileEntity).size() > 0;
    }

    /**
     * Returns false when the document has no latest known version. Otherwise it returns true only
     * if the file's version is that version and the file name equals the document's reference file
     * name.
     */
    private boolean matchesReferenceFile(FileEntity fileEntity) {
        VersionEntity version = fileEntity.getVersion();
        DocumentEntity document = fileEntity.getDocument();
        VersionEntity latestKnown = document.getLatestKnownVersion();

        if (latestKnown == null) {
            return false;
        } else if (version.equals(latestKnown)
                && document.getReferenceFileName().equals(fileEntity.getName())) {

            return true;
        }
        return false;
    }

    private boolean isLatestAlternate(FileEntity fileEntity) {
        DocumentEntity document = fileEntity.getDocument();
        return document.isAlternate()
                && document.isVersionLatestKnown(fileEntity.getVersion());
    }

    private boolean isLatestMaster(FileEntity fileEntity) {
        VersionEntity version = fileEntity.getVersion();

        // The check goes through the version's own document rather than fileEntity.getDocument().
        return version.getDocument().isVersionLatestKnownMaster(version);
    }

}
