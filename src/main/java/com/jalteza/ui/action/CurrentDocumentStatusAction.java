package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.domain.status.StatusIndicatorLocation;
import com.jalteza.domain.status.StatusManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.ui.Viewable;

/**
 * Action showing the status of the current document. Performing it runs the
 * {@link RefreshDocumentStateAction} and then the {@link StatusContextAction}.
 */
public class CurrentDocumentStatusAction extends FileAction implements Viewable {

  private RefreshDocumentStateAction refreshAction;
  private StatusContextAction freshnessAction;

  private boolean showStatus;
  private boolean showTimestamp;

  /**
   * @param context The application context.
   * @param commandLibrary The command repository.
   * @param statusManager The status manager populated for the given file.
   * @param showCurrentStatus Whether the current status is shown in the name.
   * @param showTimestamp Whether the timestamp is shown in the name.
   * @param file The file for which status is being retrieved.
   */
  public CurrentDocumentStatusAction(Context context,
                                   CommandLibrary commandLibrary,
                                   StatusManager statusManager,
                                   boolean showCurrentStatus,
                                   boolean showTimestamp,
                                   OsFileEntity file) {
    // The empty name is a placeholder, since getName is overridden and builds the text on every
    // call.
    super("", commandLibrary, file);

    this.showStatus = showCurrentStatus;
    this.showTimestamp = showTimestamp;

    refreshAction = new RefreshDocumentStateAction(context, commandLibrary, file);

    this.freshnessAction = new StatusContextAction(commandLibrary,
                                           statusManager,
                                           StatusIndicatorLocation.FRESHNESS_INDICATOR,
                                           file);
  }

  /** @see com.jalteza.infrastructure.ui.widget.AbstractAction#performAction() */
  protected void performAction() throws ApplicationException {
    // The refresh runs first. If it throws, the freshness action does not run.
    refreshAction.execute();
    freshnessAction.execute();
  }


  public String getActionKey() {
    return "current.document.status";
  }

  /**
   * @see com.jalteza.infrastructure.ui.widget.Action#getName()
   */
  public String getName() {
    // The name is rebuilt on each call from the two flags and the file's tracking state.
    if (!showStatus) {
      // only one action ever present, return that name
      setDescription(refreshAction.getDescription());
      return refreshAction.getName();
    } else if (isFileTracked()) {
      if (showTimestamp) {
        return  Resources.getString("nextpagemenu.refresh.context.timestamp",
                getOsFileEntity());
      } else {
        return  Resources.getString("nextpagemenu.refresh.context",
                getOsFileEntity());
      }
    } else {
      return Resources.getString("nextpagemenu.refresh.context.notTracked");
    }
  }

  /**
   * @see com.jalteza.infrastructure.ui.widget.Action#getDescription()
   */
  public String getDescription() {
    // description determined by executed delegate
    return freshnessAction.getDescription();
  }

  /**
   * @see com.jalteza.infrastructure.ui.widget.Action#getImageId()
   */
  public String getImageId() {
    // image id determined by executed delegate
    return freshnessAction.getImageId();
  }

  /**
   * @see com.jalteza.infrastructure.ui.Viewable#isViewable()
   */
  public boolean isViewable() {
    // Hidden whenever no file entity is attached.
    return getFileEntity() != null;
  }

  /**
   * @see com.jalteza.infrastructure.ui.widget.Action#isEnabled()
   */
  public boolean isEnabled() {
    // enablement determined by executed delegate
    return freshnessAction.isEnabled();
  }
}
