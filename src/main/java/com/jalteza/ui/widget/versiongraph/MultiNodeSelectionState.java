package com.jalteza.ui.widget.versiongraph;

import com.jalteza.ui.MenuFactory;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the state of a selection of two nodes in the graph.
 * <br><br>
 * It contains a reference to the current VGModel, the two selected guide
 * nodes, and the list of actions specific to the selected nodes.
 *
 */

public class MultiNodeSelectionState implements SelectionState
{
    private VGModel vgModel;
    private GraphGuideNode selectedNodeA;
    private GraphGuideNode selectedNodeB;

    /**
     * Nothing here checks the nodes, but the handlers below require both to be non-null.
     */
    public MultiNodeSelectionState (VGModel vgModel, GraphGuideNode selectedNodeA, GraphGuideNode selectedNodeB)
    {
        this.vgModel = vgModel;
        this.selectedNodeA = selectedNodeA;
        this.selectedNodeB = selectedNodeB;
    }

    /**
     * A single-click while multiple-selected.
     */
    public SelectionState onClick (GraphGuideNode selection)
    {
        // There has to be something selected, otherwise we got here by some bizarre route.
        Verify.argumentNotNull (selectedNodeA, "We should always have a selection A.");
        Verify.argumentNotNull (selectedNodeB, "We should always have a selection B.");

        // If we didn't actually select anything, then just reselect the first node.
        if (null == selection || selection.isPeripheralVisionNode())
            return new SingleNodeSelectionState (vgModel, selectedNodeA);

        // Otherwise switch to the clicked node.
        else
            return new SingleNodeSelectionState (vgModel, selection);
    }

    /**
     * A ctrl-click while multiple-selected.
     */
    public SelectionState onCtrlClick (GraphGuideNode selection)
    {
        // There has to be something selected, otherwise we got here by some bizarre route.
        Verify.argumentNotNull (selectedNodeA, "We should always have a selection A.");
        Verify.argumentNotNull (selectedNodeB, "We should always have a selection B.");

        // If we didn't actually select anything, then just reselect the first node.
        if (null == selection || selection.isPeripheralVisionNode())
            return new SingleNodeSelectionState (vgModel, selectedNodeA);

        // Otherwise replace the current multi-selected documents with the clicked node and the second-to-last node clicked.
        else
        {
            // If we clicked on A, switch selections.
            if (selectedNodeA.equals (selection))
                selectedNodeA = selectedNodeB;

            // Together with the swap above, from (A, B): ctrl-clicking C gives (A, C),
            // ctrl-clicking A gives (B, A), and ctrl-clicking B leaves (A, B). The state is
            // changed in place and returned.
            selectedNodeB = selection;
            return this;
        }
    }

    /**
     * A right-click while multiple-selected.
     */
    public SelectionState onRightClick (GraphGuideNode selection)
    {
        // If we right-clicked outside our selection, then single-select the new item.
        if (null != selection && !selection.equals (selectedNodeA) && !selection.equals (selectedNodeB))
            return new SingleNodeSelectionState (vgModel, selection);
        else
            return this;
    }

    /**
     * A ctrl-right-click while multiple-selected leaves the selection unchanged.
     */
    public SelectionState onCtrlRightClick (GraphGuideNode selection)
    {
        return this;
    }

    /**
     * A cancel gesture while multiple-selected.
     */
    public SelectionState onEscape ()
    {
        // There has to be something selected, otherwise we got here by some bizarre route.
        Verify.argumentNotNull (selectedNodeA, "We should always have a selection A.");
        Verify.argumentNotNull (selectedNodeB, "We should always have a selection B.");

        // Single-select with just the first multi-selected node as the selection.
        return new SingleNodeSelectionState (vgModel, selectedNodeA);
    }

    /**
     * Whenever the VGModel is updated, it's updated in the SelectionState
     * as well.
     */
    public SelectionState onVGUpdate (VGModel vgModel)
    {
        // There has to be something selected, otherwise we got here by some bizarre route.
        Verify.argumentNotNull (selectedNodeA, "We should always have a selection A.");
        Verify.argumentNotNull (selectedNodeB, "We should always have a selection B.");

        // Assigned first so that any SingleNodeSelectionState returned below gets the new model.
        this.vgModel = vgModel;

        // Look up both selections in the updated model.
        GraphGuideNode modelNodeA = vgModel.getNode (selectedNodeA.getId ());
        // Nodes are matched by id because the new model holds different node objects. A null
        // result means that node is gone from the model.
        GraphGuideNode modelNodeB = vgModel.getNode (selectedNodeB.getId ());

        // If both selections were deleted, fall back to the first normal node.
        if (null == modelNodeA && null == modelNodeB)
            return new SingleNodeSelectionState (vgModel, vgModel.getFirstNormalNode ());

        // Otherwise, set the valid selections and continue.
        else if (null == modelNodeA)
            return new SingleNodeSelectionState (vgModel, modelNodeB);
        else if (null == modelNodeB)
            return new SingleNodeSelectionState (vgModel, modelNodeA);
        else
        {
            // Both stored nodes are replaced with the new model's objects, so later calls work on
            // current nodes.
            setSelectedNodeA (modelNodeA);
            setSelectedNodeB (modelNodeB);
            return this;
        }
    }

    public void setSelectedNodeA (GraphGuideNode selectedNodeA)
    {
        // Null is rejected through Verify, so both selections stay set.
        Verify.argument (null != selectedNodeA, "Cannot set Selected Node A to null in a multi-node selection.");
        this.selectedNodeA = selectedNodeA;
    }

    public GraphGuideNode getSelectedNodeA ()
    {
        return selectedNodeA;
    }

    public void setSelectedNodeB (GraphGuideNode selectedNodeB)
    {
        Verify.argument (null != selectedNodeB, "Cannot set Selected Node A to null in a multi-node selection.");
        this.selectedNodeB = selectedNodeB;
    }

    public GraphGuideNode getSelectedNodeB ()
    {
        return selectedNodeB;
    }

    /**
     * Return the actions available for the two selected nodes.
     */
    public List getActions ()
    {
        // Stays empty when no menu factory is set.
        List lstActions = new ArrayList ();
        MenuFactory menuFactory = VersionGraphController.getMenuFactory ();

        if (null != menuFactory)
        {
            List argList = new ArrayList ();
            argList.add (vgModel);
            // Argument order is fixed: model, then A's version, then B's. Swapping the selections
            // swaps the versions passed to compare.
            argList.add (selectedNodeA.getVersion ());
            argList.add (selectedNodeB.getVersion ());

            lstActions.add (menuFactory.createAction ("do.compare", argList));
            lstActions.add (menuFactory.createAction ("vg.swap.selections"));
        }

        return lstActions;
    }
}
