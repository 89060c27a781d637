package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.domain.status.StatusIndicatorLocation;
import com.jalteza.domain.status.StatusManager;

/**
 * This action is used to display control state for the given document or version.
 */
public class ControlStatusIndicatorAction extends StatusIndicatorAction {

  /**
   * @param commandLibrary The command repository.
   * @param statusManager The status manager populated for the given file.
   * @param file The file for which status is being retrieved.
   */
  public ControlStatusIndicatorAction(CommandLibrary commandLibrary,
                                   StatusManager statusManager,
                                   FileEntity file) {
    // A null file, or a file without a document, resolves to a null master. The master constructor
    // then passes a null reference version to the superclass.
    this(commandLibrary,
         statusManager,
         (file == null || file.getDocument() == null)
         ? null : file.getDocument().getMaster());
  }

  /**
   * @param commandLibrary The command repository.
   * @param statusManager The status manager populated for the given version.
   * @param version The version for which status is being retrieved.
   */
  public ControlStatusIndicatorAction(CommandLibrary commandLibrary,
                                       StatusManager statusManager,
                                       VersionEntity version) {
    // Unlike the file constructor, a non-null version must have a document, because getDocument()
    // is dereferenced without a check.
    this(commandLibrary, statusManager, (version == null) ? null : version.getDocument().getMaster());
  }

  /**
   * @param commandLibrary The command repository.
   * @param statusManager The status manager populated for the given document.
   * @param masterDoc The master document for which status is being retrieved.
   */
  public ControlStatusIndicatorAction(CommandLibrary commandLibrary,
                                       StatusManager statusManager,
                                       DocumentEntity masterDoc) {
    // All three constructors end here. The indicator always shows the master's reference version,
    // never the exact file or version passed in.
    super(commandLibrary,
          statusManager,
          StatusIndicatorLocation.CONTROL_INDICATOR,
          masterDoc == null ? null : masterDoc.getReferenceVersion());
  }

  /** @see com.jalteza.infrastructure.ui.widget.AbstractAction#getName() */
  public String getName() {
    return Resources.getString("vg.actions.control");
  }

  /** @see com.jalteza.infrastructure.ui.widget.AbstractAction#getDescription() */
  public String getDescription() {
    return Resources.getString("vg.actions.control.tooltip");
  }

  /** @see com.jalteza.infrastructure.ui.widget.AbstractAction#getImageId() */
  public String getImageId() {
    // This is a literal image id, not a resource key.
    return "no.image";
  }
}
