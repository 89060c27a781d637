/*
 * Opens the files of a document's latest known version. When that version is no longer available,
 * it first shows a warning that can be suppressed and switches to the latest available version.
 * The version's visible files are opened through OpenFileAction, which prompts for a choice when
 * there are several. With no visible file, a backup chosen by the version is opened, or an
 * unreachable message is shown. Links in the warning run actions built by the MenuFactory.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.Icon;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.ui.MenuFactory;
import com.jalteza.util.Verify;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Display a warning that there are newer versions of the document then the one
 * being opened.
 */
public class OpenVersionAction extends AbstractAction {
  /**
   * Preference key passed to SmartMessageBox together with the preference manager, for its "Don't
   * ask me again" option.
   */
  private static final String PREF_KEY =
    "dashboard.open-version.confirm.suppress";

  private DocumentEntity document;
  private Icon titleIcon;
  private Composite parent;
  private PreferenceManager prefManager;
  private CommandLibrary library;
  private MenuFactory menuFactory;

  public OpenVersionAction(Composite parent,
    Icon titleIcon,
    CommandLibrary library,
    PreferenceManager prefManager,
    MenuFactory menuFactory,
    DocumentEntity document) {
    // This fixed label is only the initial text; getName chooses the label on each call.
    super(Resources.getString("dashboard.menu.open-version.latestKnown"));
    Verify.argumentNotNull(document);
    Verify.argumentNotNull(titleIcon);
    Verify.argumentNotNull(parent);
    Verify.argumentNotNull(prefManager);
    Verify.argumentNotNull(library);
    Verify.argumentNotNull(menuFactory);
    this.document = document;
    this.titleIcon = titleIcon;
    this.parent = parent;
    this.prefManager = prefManager;
    this.library = library;
    this.menuFactory = menuFactory;
  }

  protected void performAction() throws ApplicationException {
    // isEnabled returns false when this version is null; performAction checks it only through this
    // assert.
    VersionEntity version = document.getLatestKnownVersion();
    assert version != null;
 
    // When the latest known version is unavailable, the rest of the method works on the latest
    // available version. The warning does not stop the open, because the result of show is not
    // checked.
    if (!version.isAvailable()) {
      // there is a newer version of this document backup
      version = document.getLatestAvailableVersion();
      
      // ask the user if he really wants to open the out of date backup
      
      ResourceString title =
        Resources.get("dashboard.action.open-version.confirm.title");
        
      ResourceString message =
        Resources.get("dashboard.action.open-version.confirm", document);
        
      String supressText = Resources.getString(
        "dashboard.action.open-version.confirm.suppress.text");
       
      SmartMessageBox msgBox;
      SelectionAdapter listener;
      msgBox = new SmartMessageBox(parent,
            SWT.DIALOG_TRIM,
            titleIcon,
            title,
            message,
            true, //support "Don't ask me again" option
            supressText,
            prefManager,
            PREF_KEY);

      // Each selection from the message box is cast to NSelectionEvent, whose action id and
      // argument the MenuFactory turns into an action that runs at once.
      listener =  new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          NSelectionEvent event  = (NSelectionEvent)e;
          menuFactory.createAction(event.getActionId(), event.getActionArg()).execute();
        }
      };
      msgBox.addMessageListener(listener);
      msgBox.show();       
    }
   
    // it prefers to open an is available file.  If that fails, it will open
    // a backup. (including the lastest backup)
    List visibleFiles = version.getVisible();
    // Example: one visible file is opened directly, three are passed as an array so the user picks
    // one, and zero fall back to the version's selected backup.
    if (visibleFiles.size() == 1) {
      openFile(((FileEntity)visibleFiles.get(0)));
    } else if (visibleFiles.size() > 1) {
      openFiles(visibleFiles);
    } else {
      FileEntity selectedBackup = version.selectBackup();
      if (selectedBackup != null) {
        openFile(selectedBackup);
      } else {
        // Reached only when no file is visible and selectBackup returns null; the message names
        // the document rather than a file.
        MessageBox msgBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION | SWT.OK);
        msgBox.setText(Resources.getString("file-primitive.unreachable.title"));
        msgBox.setMessage(Resources.getString("file-primitive.unreachable", document));
        msgBox.open();
      }
    }
  }

  /**
   * Both versions must exist, because performAction reads the latest known version and may switch
   * to the latest available one.
   */
  public boolean isEnabled() {
    return document != null &&
           document.getLatestKnownVersion() != null &&
           document.getLatestAvailableVersion() != null;
  }
  private void openFile(FileEntity fileEntity) {
    new OpenFileAction(parent, library, fileEntity, titleIcon).execute();
  }
  /**
   * toArray fills the presized array, so the cast holds as long as the list contains only
   * FileEntity objects.
   */
  private void openFiles(List fileEntities) {
    FileEntity[] entities = new FileEntity[fileEntities.size()];
    entities = (FileEntity[])fileEntities.toArray(entities);
    new OpenFileAction(parent, library, entities, titleIcon).execute();
  }
  /**
   * The label depends on whether the latest known master version is available, so it can change
   * from call to call as the document's state changes.
   */
  public String getName() {
    if (document.isLatestKnownMasterVersionAvailable()) {
      return Resources.getString("dashboard.menu.open-version.latestKnown");
    } else {
      // would like to put up the real version of that available, but we
      // do not want to do that for a master.  Always want to open the master.
      return Resources.getString("dashboard.menu.open-version");
    }
  }
}
