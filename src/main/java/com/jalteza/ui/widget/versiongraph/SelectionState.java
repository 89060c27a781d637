/*
 * Each event method returns the selection state to use next, which may be the same object or a new
 * one; every state exposes up to two selected nodes and its menu actions.
 */
package com.jalteza.ui.widget.versiongraph;

import java.util.List;

/**
 * Node selection state machine.
 * 
 */
public interface SelectionState {
   SelectionState onClick(GraphGuideNode node);
   SelectionState onCtrlClick(GraphGuideNode node);
   SelectionState onRightClick(GraphGuideNode node);
   SelectionState onCtrlRightClick(GraphGuideNode node);
   SelectionState onEscape();
   SelectionState onVGUpdate(VGModel model);

   GraphGuideNode getSelectedNodeA();
   GraphGuideNode getSelectedNodeB();
   List getActions();
}
