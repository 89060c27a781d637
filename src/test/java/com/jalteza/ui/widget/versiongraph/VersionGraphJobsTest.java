package com.jalteza.ui.widget.versiongraph;

import static org.junit.Assert.*;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.integration.RunningMain;
import com.jalteza.ui.widget.VersionGraph;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.addin.AddInStandIn;

/**
 * The version graph of a document opened in the editor and tracked, opened in Main through
 * the menu factory's action as the program's menus open it.
 */
public class VersionGraphJobsTest
{
    private RunningMain main;
    private AddInStandIn addIn;
    private File master;
    private VersionGraph graph;
    private SelectionState[] state = new SelectionState[1];

    @Before
    public void setUp() throws Exception
    {
        main = new RunningMain();
        addIn = main.addIn();
        master = main.newWordFile("plan.doc");
        CommandLibrary library = main.appContext.getCommandLibrary();
        // opened in the editor and tracked from its menu
        String root = master.getParent();
        addIn.fileOpened(master);
        Thread.sleep(1500); // the program registers the opened file before the user opens its menu
        addIn.menuShow(root, master.getName());
        addIn.menuInvoke("track.untrack.file", root, master.getName());
        assertTrue("tracked", RunningMain.waitFor(() -> RunningMain.property(master, "NextPage DocumentId") != null, 20000));
        RunningMain.settle(master);

        graph = (VersionGraph) main.ui(() -> {
            main.menuFactory().createAction("show.version.graph", master).execute();
            VersionGraph shown = ((VersionGraphService) main.uiContext.getService(VersionGraphService.class)).getVersionGraph();
            shown.getVersionGraphSplitPane().getVGController().addControllerListener(new VersionGraphControllerListener()
            {
                public void selection(SelectionState selected)
                {
                    state[0] = selected;
                }

                public void setActions(List actions)
                {
                }
            });
            return shown;
        });
        assertTrue("graph shown", RunningMain.waitFor(() -> main.ui(() -> graph.isVisible() && nodes().size() >= 1), 20000));
    }

    @After
    public void tearDown() throws Exception
    {
        if (addIn != null)
            addIn.close();
        if (main != null)
            main.close();
    }

    private List nodes()
    {
        List nodes = new ArrayList();
        List all = graph.getVersionGraphModel().getNodeList();
        for (Iterator i = all == null ? nodes.iterator() : all.iterator(); i.hasNext();)
        {
            GraphGuideNode node = (GraphGuideNode) i.next();
            if (!node.isPeripheralVisionNode() && node.getVersion() != null)
                nodes.add(node);
        }
        return nodes;
    }

    /** Clicks the node's icon on the canvas, as the user does (ctrl: with the Ctrl key). */
    private void click(final GraphGuideNode node, final boolean ctrl) throws Exception
    {
        main.ui(() -> {
            VGCanvas canvas = graph.getVersionGraphSplitPane().getVGCanvas();
            Point origin = canvas.normalizePoint(new Point(0, 0));
            Rectangle icon = node.getNodeImageBounds();
            Event event = new Event();
            event.x = icon.x + icon.width / 2 - origin.x;
            event.y = icon.y + icon.height / 2 - origin.y;
            event.button = 1;
            event.stateMask = ctrl ? SWT.CTRL : 0;
            canvas.notifyListeners(SWT.MouseDown, event);
            canvas.notifyListeners(SWT.MouseUp, event);
            return null;
        });
    }

    private Action action(String name) throws Exception
    {
        List actions = (List) main.ui(() -> state[0].getActions());
        StringBuilder names = new StringBuilder();
        for (Iterator i = actions.iterator(); i.hasNext();)
        {
            Action action = (Action) i.next();
            if (action == null)
                continue;
            names.append(action.getClass().getSimpleName()).append(' ');
            if (action.getClass().getSimpleName().equals(name))
                return action;
        }
        fail(name + " not among " + names);
        return null;
    }

    private void run(final Action action) throws Exception
    {
        main.ui(() -> {
            action.execute();
            return null;
        });
    }

    @Test(timeout = 180000)
    public void aClickSelectsANodeAndItsActionsRun() throws Exception
    {
        GraphGuideNode node = (GraphGuideNode) main.ui(() -> nodes().get(0));
        click(node, false);
        assertTrue(state[0] instanceof SingleNodeSelectionState);
        assertSame(node, state[0].getSelectedNodeA());
        action("DashboardMakeMasterAction");
        action("GraftFileAction");
        action("VGIncorporateAlternateIntoMasterAction");
        action("ControlStatusIndicatorAction");

        run(action("CompareToAction"));
        assertNotNull(main.ui(() -> graph.getVersionGraphModel().getInfoMessage()));

        assertFalse(node.getVersion().isPreserved());
        run(action("PreserveUnpreserveAction"));
        assertTrue("preserved", RunningMain.waitFor(() -> ((DocumentEntity) main.appContext.getCommandLibrary()
            .getFindDocumentCommand(master).execute()).getLatestKnownVersion().isPreserved(), 20000));

        // a ctrl-click on the selected node itself keeps the single selection
        click(node, true);
        assertTrue(state[0] instanceof SingleNodeSelectionState);
    }
}
