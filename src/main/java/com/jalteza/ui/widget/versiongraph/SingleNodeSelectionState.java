/*
 * Holds a single selected graph node and decides how clicks and model updates change it. Plain and
 * right clicks replace the selection unless the new node is null or peripheral. A ctrl-click on a
 * different, eligible node moves to a MultiNodeSelectionState holding both nodes. A pair is
 * eligible only when the graph's document resolves to a doc extension. getActions turns the
 * selected node's version into the context-menu action list.
 */
package com.jalteza.ui.widget.versiongraph;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.ui.MenuFactory;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single node selection.
 * 
 */
public class SingleNodeSelectionState implements SelectionState {
   /**
    * Replaced by onVGUpdate and handed on to any MultiNodeSelectionState created from this state.
    */
   private VGModel vgModel;
   /**
    * Null only when the controller builds an empty state; the event methods check it through
    * Verify before acting, and getActions tolerates it.
    */
   private GraphGuideNode selectedNode;
   
   public SingleNodeSelectionState(VGModel vgModel, GraphGuideNode selectedNode) {
      this.vgModel = vgModel;
      this.selectedNode = selectedNode;
   }

   @Override
   public SelectionState onClick(GraphGuideNode newNode) {
      Verify.argumentNotNull(selectedNode, "We should always have a selection.");
      if (null == newNode) {
         return this;
      }
      
      // Peripheral-vision nodes are never selected; the click leaves the current selection in
      // place.
      if (newNode.isPeripheralVisionNode()) {
         return this;
      }
      
      selectedNode = newNode;
      return this;
   }

   @Override
   public SelectionState onCtrlClick(GraphGuideNode newNode) {
      Verify.argumentNotNull(selectedNode, "We should always have a selection.");
      if (null == newNode) {
         return this;
      }
      // Ctrl-clicking the node already selected does nothing, so a node is never paired with
      // itself.
      if (selectedNode.equals(newNode)) {
         return this;
      }    
      
      if (newNode.isPeripheralVisionNode()) {
         return this;
      }
      
      // An ineligible pair falls back to a plain click: the new node replaces the old one and the
      // state stays single.
      if (!isOkForMultiSelection(selectedNode, newNode)) {
         selectedNode = newNode;
         return this;
      }

      // Node A keeps the earlier selection and node B is the ctrl-clicked node.
      return new MultiNodeSelectionState(vgModel, selectedNode, newNode);
   }

   private boolean isOkForMultiSelection(GraphGuideNode selectionA, GraphGuideNode selectionB) {
      // Pairs qualify only when isWordDocumentGraph finds a doc extension.
      return isWordDocumentGraph(selectionA, selectionB); 
   }
   
   private boolean isWordDocumentGraph(GraphGuideNode selectionA, GraphGuideNode selectionB) {
      boolean isWordDocumentGraph = false;
      
      // Takes the first non-empty array in the order A files, A emails, B files, B emails; e.g. if
      // A has neither and B has files, B's first file decides.
      FileEntity[] files = selectionA.getFileEntities();
      
      if ((null == files) || (0 == files.length)) {
         files = selectionA.getEmailEntities();
      }
      
      if ((null == files) || (0 == files.length)) {
         files = selectionB.getFileEntities();
      }
      
      if ((null == files) || (0 == files.length)) {
         files = selectionB.getEmailEntities();
      }
      
      if ((null != files) && (files.length > 0)) {
    	 String ext = "";
         // Only the first file of that entity's document is inspected; its lower-cased extension
         // must equal doc, so DOC matches but docx does not.
         List versionFiles =  files[0].getDocument().getFiles();
         FileEntity file = null;
         if ((null != versionFiles) && (versionFiles.size() > 0)) {
            file = (FileEntity)versionFiles.get(0);

            if (file instanceof EmailEntity) {
               EmailEntity emailEntity = (EmailEntity)file;
               String attachmentName = emailEntity.getAttachmentFileName();
               // With no dot in the name, lastIndexOf gives -1, so the whole lower-cased name
               // becomes the extension.
               int pos = attachmentName.lastIndexOf('.');           
               ext = attachmentName.substring(pos + 1).toLowerCase();
            }
            else {
            	ext = file.getFileExtension().toLowerCase();
            }
         }         

         isWordDocumentGraph = ("doc".equals(ext));
      }
      
      return isWordDocumentGraph;      
   }

   @Override
   public SelectionState onRightClick(GraphGuideNode newNode) {
      // Right-click variants act as a plain click, so they never start a two-node selection.
      return onClick(newNode);
   }

   @Override
   public SelectionState onCtrlRightClick(GraphGuideNode newNode) {
      return onClick(newNode);
   }

   public GraphGuideNode getSelectedNodeA() {
      return selectedNode;
   }

   @Override
   public SelectionState onVGUpdate(VGModel vgModel) {
      Verify.argumentNotNull(selectedNode, "We should always have a selection.");
      this.vgModel = vgModel;
      // Keeps the node with the same id in the new model; otherwise the first normal node is
      // offered, and since onClick ignores a null or peripheral node, the old node object stays
      // selected in that case.
      if (null != vgModel.getNode(selectedNode.getId())) {
         return onClick(vgModel.getNode(selectedNode.getId()));
      }
      else {
         return onClick(vgModel.getFirstNormalNode());
      }
   }
   
   @Override
   public SelectionState onEscape() {
      Verify.argumentNotNull(selectedNode, "We should always have a selection.");
      return this;
   }
   
   /**
    * Sets the node directly, without the null and peripheral checks that onClick applies.
    */
   public void setSelectedNodeA(GraphGuideNode selectedNode) {
      this.selectedNode = selectedNode;
   }

   public GraphGuideNode getSelectedNodeB() {
      return null;
   }

   /**
    * Returns an empty list when there is no selection, no menu factory or no version; null entries
    * split the actions into groups.
    */
   public List getActions() {
      List lstActions = new ArrayList();
      
      if (null != selectedNode) {
         MenuFactory menuFactory = VersionGraphController.getMenuFactory();
         lstActions = new ArrayList();

         if (null != menuFactory) {
            VersionEntity selectedVersion = selectedNode.getVersion();

            // Make-master, incorporate and preserve need a display file, so they are added only
            // when the version has one.
            boolean hasFile = (null != selectedVersion) && (null != selectedVersion.getFileEntityForDisplay());
            if (null != selectedVersion) {
               lstActions.add(menuFactory.createAction("dashboard.send.email",
                                             selectedVersion));
               if (hasFile) {
            	   lstActions.add(menuFactory.createAction("dashboard.make.master",
                           selectedVersion));
               }
               lstActions.add(null);
               // Unlike the other actions, compare.to receives the controller's current model
               // rather than the selected version.
               lstActions.add(menuFactory.createAction("compare.to",
                     VersionGraphController.getModel()));
               lstActions.add(menuFactory.createAction("graft.file", 
                     selectedVersion));
               lstActions.add(menuFactory.createAction("vg.control.status.indicator", 
                     selectedVersion));  
               if (hasFile) {
                  lstActions.add(null);
                  lstActions.add(menuFactory.createAction("vg.incorporate.into.master", 
                        selectedVersion));             
                  lstActions.add(menuFactory.createAction("preserve.unpreserve", 
                           selectedVersion.getFileEntityForDisplay()));
               }
            }
         }
      }
      return lstActions;
   }

}
