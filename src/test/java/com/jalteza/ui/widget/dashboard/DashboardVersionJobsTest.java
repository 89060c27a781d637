package com.jalteza.ui.widget.dashboard;

import static org.junit.Assert.*;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.ui.GtkDialogs;
import com.jalteza.ui.Main;
import com.jalteza.ui.action.CompareAction;
import com.jalteza.ui.action.MainSession;
import com.jalteza.ui.integration.RunningMain;
import com.jalteza.ui.widget.VersionGraph;
import com.jalteza.ui.widget.versiongraph.GraphGuideNode;
import com.jalteza.ui.widget.versiongraph.MultiNodeSelectionState;
import com.jalteza.ui.widget.versiongraph.SelectionState;
import com.jalteza.ui.widget.versiongraph.VersionGraphJobsTest;
import com.jalteza.ui.widget.versiongraph.VersionGraphControllerListener;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.addin.AddInStandIn;

/**
 * The dashboard's version jobs (make master, compare), chosen from its Actions menu, on a document
 * with an alternate: proposal.doc, tracked in the editor (the add-in stand-in), added to the group
 * and then made an alternate from its context menu, so that its master keeps the first version
 * (preserved) and the file belongs to the alternate.
 */
public class DashboardVersionJobsTest
{
    private static RunningMain main;
    private static AddInStandIn addIn;
    private static File file;
    private static Dashboard dashboard;

    @BeforeClass
    public static void start() throws Exception
    {
        main = new RunningMain();
        addIn = main.addIn();
        file = main.newWordFile("proposal.doc");
        addIn.fileOpened(file);
        Thread.sleep(1500); // the program registers the opened file before the user opens its menu
        addIn.menuShow(file.getParent(), file.getName());
        addIn.menuInvoke("track.untrack.file", file.getParent(), file.getName());
        assertTrue("tracked", RunningMain.waitFor(() -> documentId() != null, 20000));
        RunningMain.settle(file);
        addIn.fileClosed(file);
        addIn.showDashboard();
        assertTrue("dashboard", RunningMain.waitFor(() -> Main.getDashboard() != null, 20000));
        dashboard = Main.getDashboard();
        // the file dropped on the group, as its user drops it
        main.ui(() -> {
            GtkDialogs.answer(main.display, SWT.OK, 1, new int[1]);
            DashboardJobsTest.closeDialogs(dashboard, 20000);
            DashboardJobsTest.drop(dashboard, "My Documents", file);
            return null;
        });
        DashboardJobsTest.closing = false;
        RunningMain.settle(file);
        String first = documentId();
        assertNotNull(first);
        addIn.menuShow(file.getParent(), file.getName());
        addIn.menuInvoke("make.alternate", file.getParent(), file.getName());
        assertTrue("alternate", RunningMain.waitFor(() -> documentId() != null && !first.equals(documentId()), 20000));
        assertTrue("alternate registered", RunningMain.waitFor(() -> document() != null && !document().isMaster(), 20000));
    }

    @AfterClass
    public static void stop() throws Exception
    {
        if (addIn != null)
            addIn.close();
        if (main != null)
            main.close();
    }

    @Test(timeout = 120000)
    public void makeMasterOnTheAlternatesRowMakesItsFileTheMastersNextVersion() throws Exception
    {
        waitForAlternatesRow();
        final DocumentEntity alternate = document();
        final int sequence = alternate.getMaster().getLatestKnownVersion().getSequence();
        final int[] boxes = new int[1];
        main.ui(() -> {
            GtkDialogs.answer(main.display, SWT.OK, 1, boxes);
            Tree tree = MainSession.tree(dashboard);
            TreeItem row = MainSession.select(dashboard, "proposal").getItems()[0];
            tree.setSelection(row);
            Event event = new Event();
            event.item = row;
            tree.notifyListeners(SWT.Selection, event);
            MainSession.choose(dashboard, "Actions", label("docrelationship.savemaster"));
            return null;
        });
        assertTrue("the master's", RunningMain.waitFor(() -> document().isMaster(), 20000));
        assertEquals(0, boxes[0]);
        assertEquals(alternate.getMasterId(), document().getId());
        assertEquals(sequence + 1, document().getLatestKnownVersion().getSequence());
    }

    @Test(timeout = 120000)
    public void compareOpensTheVersionGraphWhoseCompareHandsTwoVersionsToTheEditor() throws Exception
    {
        waitForAlternatesRow();
        final VersionGraph graph = (VersionGraph) main.ui(() -> {
            MainSession.select(dashboard, "proposal");
            MainSession.choose(dashboard, "Actions", label("nextpagemenu.showcompare"));
            return ((VersionGraphService) main.uiContext.getService(VersionGraphService.class)).getVersionGraph();
        });
        assertTrue("graph shown", RunningMain.waitFor(() -> main.ui(() -> graph.isVisible() && nodes(graph).size() >= 2), 20000));
        VersionGraphJobsTest.assertHintShown(main, graph, "vg.infobar.compare.help.compare-versions");
        // two versions chosen with a click and a ctrl-click, which offer the compare action (the
        // link the action bar shows); again if the graph is rebuilt meanwhile
        final SelectionState[] selected = new SelectionState[1];
        main.ui(() -> {
            graph.getVersionGraphSplitPane().getVGController().addControllerListener(new VersionGraphControllerListener()
            {
                public void selection(SelectionState state)
                {
                    selected[0] = state;
                }

                public void setActions(List actions)
                {
                }
            });
            return null;
        });
        final Action[] compare = new Action[1];
        assertTrue("compare offered", RunningMain.waitFor(() -> {
            List nodes = (List) main.ui(() -> nodes(graph));
            VersionGraphJobsTest.click(main, graph, (GraphGuideNode) nodes.get(0), false);
            VersionGraphJobsTest.click(main, graph, (GraphGuideNode) nodes.get(1), true);
            return main.ui(() -> {
                if (selected[0] instanceof MultiNodeSelectionState)
                    for (Iterator i = selected[0].getActions().iterator(); i.hasNext();)
                    {
                        Object action = i.next();
                        if (action instanceof CompareAction)
                            compare[0] = (Action) action;
                    }
                return compare[0] != null;
            });
        }, 30000));
        main.display.asyncExec(() -> compare[0].execute());
        // both versions staged for the editor
        assertTrue("staged", RunningMain.waitFor(() -> {
            String[] staged = new File(main.dir, "temp").list((dir, name) -> name.endsWith(".doc"));
            return staged != null && staged.length >= 2;
        }, 20000));
        // the editor (the add-in stand-in) is asked to compare and shows the comparison: the hint is
        // cleared, and no error box shows
        final String[] outcome = new String[1];
        assertTrue("compared", RunningMain.waitFor(() -> main.ui(() -> {
            for (Shell shell : main.display.getShells())
                if (shell instanceof SmartMessageBox && shell.isVisible())
                {
                    outcome[0] = shell.getText();
                    shell.close();
                }
            return outcome[0] != null || graph.getVersionGraphModel().getInfoMessage() == null;
        }), 20000));
        assertNull(outcome[0]);
        main.ui(() -> {
            graph.close();
            return null;
        });
    }

    /** A menu entry's text, as the menus show it. */
    private static String label(String key)
    {
        return Resources.getString(key).replace("&", "");
    }

    /** The file's stamped document id; null also while the program writes the file. */
    private static String documentId()
    {
        try
        {
            return RunningMain.property(file, "NextPage DocumentId");
        }
        catch (Exception whileWritten)
        {
            return null;
        }
    }

    private static DocumentEntity document() throws Exception
    {
        return (DocumentEntity) main.appContext.getCommandLibrary().getFindDocumentCommand(file).execute();
    }

    /** Waits until the tree shows the alternate's row under the document's. */
    private static void waitForAlternatesRow() throws Exception
    {
        assertTrue("alternate row", RunningMain.waitFor(() -> main.ui(() -> MainSession.select(dashboard, "proposal").getItemCount() > 0), 20000));
    }

    /** The graph's version nodes whose version has a file to show. */
    private static List nodes(VersionGraph graph)
    {
        List nodes = new ArrayList();
        List all = graph.getVersionGraphModel().getNodeList();
        for (Iterator i = all == null ? nodes.iterator() : all.iterator(); i.hasNext();)
        {
            GraphGuideNode node = (GraphGuideNode) i.next();
            if (!node.isPeripheralVisionNode() && node.getVersion() != null && node.getVersion().getFileEntityForDisplay() != null)
                nodes.add(node);
        }
        return nodes;
    }
}
