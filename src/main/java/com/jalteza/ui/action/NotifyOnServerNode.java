package com.jalteza.ui.action;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.widget.AbstractAction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.NMessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the user an informational message (when they request it) that a node exists
 * on a server and status isn't available.
 */
public class NotifyOnServerNode extends AbstractAction {
  
  private Shell parent;
  private VersionEntity version;

  /**
   * parent owns the message box; version is used only in the message text.
   */
  public NotifyOnServerNode(Shell parent, VersionEntity version) {
    super(Resources.getString("vg.actions.server.node.info"));
    this.parent = parent;
    this.version = version;
    
  }
  
  @Override
  protected void performAction() throws ApplicationException {
    NMessageBox msgBox = new NMessageBox(parent, SWT.ICON_INFORMATION | SWT.OK);
    msgBox.setText(Resources.getString("vgiconlabel.no-version.title"));
    // version is passed as an argument into the resource message.
    msgBox.setMessage(Resources.getString("vgiconlabel.no-version.message", version));
    msgBox.open();
  }


}
