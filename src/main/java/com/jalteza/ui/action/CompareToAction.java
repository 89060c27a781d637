/*
 * Offers a compare action in the version graph that can be seen only when some node in the model's
 * node list has a first file or email entity whose name ends in ".doc", ignoring case. Performing
 * it compares nothing itself: it only puts a help message in the model's info bar.
 */
package com.jalteza.ui.action;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.Viewable;
import com.jalteza.infrastructure.ui.widget.AbstractAction;
import com.jalteza.ui.widget.versiongraph.GraphGuideNode;
import com.jalteza.ui.widget.versiongraph.VGModel;

import java.util.Iterator;
import java.util.List;

/**
 * Action to compare the currently selected document in the version graph to another version.
 */
public class CompareToAction extends AbstractAction implements Viewable {

  /**
   * Supplies the node list that decides visibility and receives the info message when the action
   * runs.
   */
  private VGModel vgModel;

  /**
   * Create the action.
   * @param vgModel the view model
   */
  public CompareToAction(VGModel vgModel) {
    super(Resources.getString("vg.actions.compare.oneselection"));
    setDescription(Resources.getString("vg.actions.compare.oneselection.tooltip"));
    this.vgModel = vgModel;
  }

  /**
   * Perform the action.
   * @throws ApplicationException
   */
  public void performAction() throws ApplicationException {
      vgModel.setInfoMessage(Resources.getString(
          "vg.infobar.compare.help.compare-with"));
  }

  /**
   * Scans the nodes in order and returns true at the first match, so a node whose first file is
   * "Report.DOC" is enough. Only index 0 of each array is checked, and a node's files are checked
   * before its emails. A null list, empty arrays or no ".doc" names give false.
   */
  private boolean allowCompare() {
    List list = vgModel.getNodeList();
    if (null != list) {
      Iterator it = list.iterator();
      while (it.hasNext()) {
        GraphGuideNode node = (GraphGuideNode)it.next();
        FileEntity[] file = node.getFileEntities();
        EmailEntity[] email = node.getEmailEntities();
        if (null != file && file.length > 0
            && file[0].getName().toLowerCase().endsWith(".doc")) {
          return true;
        } else if (null != email && email.length > 0
            && email[0].getName().toLowerCase().endsWith(".doc")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @see com.jalteza.infrastructure.ui.Viewable#isViewable()
   */
  public boolean isViewable() {
    // Recomputed on each call, so visibility follows the current node list.
    return allowCompare();
  }
}
