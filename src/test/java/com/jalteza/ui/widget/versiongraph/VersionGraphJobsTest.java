/*
 * Drives the version graph of a tracked document in a running Main, doing every widget call on the
 * display thread through main.ui. setUp opens a Word file through the editor's add-in, tracks it
 * from the add-in's menu, and opens the graph through the menu factory's action. It also records
 * each selection the controller reports in state, then waits until the graph stops painting.
 * Clicks are synthetic mouse events at a node icon's centre. Each action run is paired with a
 * timer that answers the GTK and SWT dialogs the action opens and counts the message boxes. The
 * test checks every step's result in the domain through find-document commands.
 */
package com.jalteza.ui.widget.versiongraph;

import static org.junit.Assert.*;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.notification.RaiseNotificationEvent;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.widget.SmartMessageBox;
import com.jalteza.ui.GtkDialogs;
import com.jalteza.ui.widget.ThreeButtonDialog;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.integration.RunningMain;
import com.jalteza.ui.widget.VersionGraph;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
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
    /**
     * A one-element array, so the anonymous controller listener can write into it; it holds the
     * latest selection, which click, action and the assertions read.
     */
    private SelectionState[] state = new SelectionState[1];
    /**
     * A generation number for dialog answerers. answer() claims the next value, and run() bumps it
     * again once the action returns, so the older timer sees a mismatch and stops rescheduling
     * itself.
     */
    private volatile int answering;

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
        // Tracking is complete once the file carries a document id property; the check is retried
        // for up to 20 seconds.
        assertTrue("tracked", RunningMain.waitFor(() -> RunningMain.property(master, "NextPage DocumentId") != null, 20000));
        RunningMain.settle(master);

        // The listener is added in the same display-thread call that opens the graph, so it is in
        // place before any click reaches the controller.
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
        // At least one version node must exist; nodes() drops peripheral-vision nodes and nodes
        // without a version.
        assertTrue("graph shown", RunningMain.waitFor(() -> main.ui(() -> graph.isVisible() && nodes().size() >= 1), 20000));
        // idle, the graph paints nothing: no paint handler asks for another paint
        final int[] paints = new int[1];
        // A display-wide filter counts every Paint event, not only those of the graph's canvas.
        final org.eclipse.swt.widgets.Listener count = e -> paints[0]++;
        main.ui(() -> {
            main.display.addFilter(SWT.Paint, count);
            return null;
        });
        // Idle means the paint count did not change across one second of sleep. The pair of reads
        // repeats until that holds or 20 seconds pass.
        assertTrue("graph idle", RunningMain.waitFor(() -> {
            int before = (Integer) main.ui(() -> paints[0]);
            Thread.sleep(1000);
            return before == (Integer) main.ui(() -> paints[0]);
        }, 20000));
        // The filter is removed so that later tests of the display do not keep counting.
        main.ui(() -> {
            main.display.removeFilter(SWT.Paint, count);
            return null;
        });
    }

    /**
     * Both closes are null-checked because setUp may fail before creating them; the add-in is
     * closed before Main.
     */
    @After
    public void tearDown() throws Exception
    {
        if (addIn != null)
            addIn.close();
        if (main != null)
            main.close();
    }

    /**
     * Must run on the display thread. A null node list is handled by iterating the empty result
     * list, so the method then returns an empty list.
     */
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

    private void click(final GraphGuideNode node, final boolean ctrl) throws Exception
    {
        // Delegates to the public static form with this test's main and graph.
        click(main, graph, node, ctrl);
    }

    /** Clicks the node's icon on the graph's canvas, as the user does (ctrl: with the Ctrl key). */
    public static void click(RunningMain main, final VersionGraph graph, final GraphGuideNode node, final boolean ctrl) throws Exception
    {
        main.ui(() -> {
            VGCanvas canvas = graph.getVersionGraphSplitPane().getVGCanvas();
            // The point normalizePoint gives for (0,0) is subtracted from the icon's centre to get
            // the event's canvas coordinates. For example, an icon at x 100 with width 20 and an
            // origin x of 30 gives event.x = 100 + 10 - 30 = 80.
            Point origin = canvas.normalizePoint(new Point(0, 0));
            Rectangle icon = node.getNodeImageBounds();
            Event event = new Event();
            event.x = icon.x + icon.width / 2 - origin.x;
            event.y = icon.y + icon.height / 2 - origin.y;
            event.button = 1;
            event.stateMask = ctrl ? SWT.CTRL : 0;
            // The same event is sent as MouseDown and then MouseUp, so the canvas sees a full
            // click at one point.
            canvas.notifyListeners(SWT.MouseDown, event);
            canvas.notifyListeners(SWT.MouseUp, event);
            return null;
        });
    }

    /**
     * What the graph's info bar shows: the text of the lines it read from its message (none when
     * the message does not parse), or "" while it is hidden.
     */
    public static String infoBarText(VersionGraph graph) throws Exception
    {
        // infoBar and lineTable are private, so reflection with setAccessible reads them; a
        // missing field throws NoSuchFieldException.
        java.lang.reflect.Field bar = VGCanvas.class.getDeclaredField("infoBar");
        java.lang.reflect.Field lines = InfoBar.class.getDeclaredField("lineTable");
        bar.setAccessible(true);
        lines.setAccessible(true);
        InfoBar infoBar = (InfoBar) bar.get(graph.getVersionGraphSplitPane().getVGCanvas());
        StringBuilder text = new StringBuilder();
        // A null or hidden bar yields the empty string; otherwise the texts of the lines are
        // joined without separators.
        if (infoBar != null && infoBar.isVisible())
            for (Iterator i = ((List) lines.get(infoBar)).iterator(); i.hasNext();)
                text.append(((InfoBar.TextLine) i.next()).getText());
        return text.toString();
    }

    /** Waits until the graph's info bar shows the hint of the resource key, without its markup. */
    public static void assertHintShown(RunningMain main, VersionGraph graph, String key) throws Exception
    {
        // Every tag is stripped, so a resource such as "<b>Pick</b> a node" compares as "Pick a
        // node".
        String hint = Resources.getString(key).replaceAll("<[^>]*>", "");
        assertTrue("info bar shows " + hint, RunningMain.waitFor(() -> main.ui(() -> hint.equals(infoBarText(graph))), 20000));
    }

    /** Clicks the version's node once the graph has laid it out and painted it, until it is selected. */
    private void click(final VersionEntity version, final boolean ctrl) throws Exception
    {
        // The whole lookup and click repeats inside the display-thread call until the expected
        // node is selected or 20 seconds pass.
        assertTrue("clicked", RunningMain.waitFor(() -> main.ui(() -> {
            GraphGuideNode node = node(version);
            // A missing node or empty icon bounds mean the node is not laid out or painted yet; a
            // redraw is requested and the attempt reports false so it is retried.
            if (node == null || node.getNodeImageBounds().isEmpty())
            {
                graph.getVersionGraphSplitPane().getVGCanvas().redraw();
                return false;
            }
            click(node, ctrl); // again when a new layout moved the node under the click
            // A plain click is expected to fill node A and a ctrl-click node B. Versions are
            // compared by id because the nodes may belong to a rebuilt model.
            GraphGuideNode selected = ctrl ? state[0].getSelectedNodeB() : state[0].getSelectedNodeA();
            return selected != null && selected.getVersion().getId().equals(version.getId());
        }), 20000));
    }

    private Action action(String name) throws Exception
    {
        // The actions come from the latest recorded selection, so a click must precede this call.
        List actions = (List) main.ui(() -> state[0].getActions());
        StringBuilder names = new StringBuilder();
        for (Iterator i = actions.iterator(); i.hasNext();)
        {
            Action action = (Action) i.next();
            // Null entries in the action list are skipped.
            if (action == null)
                continue;
            // Class simple names are collected so that a failure lists every action on offer.
            names.append(action.getClass().getSimpleName()).append(' ');
            if (action.getClass().getSimpleName().equals(name))
                return action;
        }
        // fail throws, so the return after it is only there for the compiler.
        fail(name + " not among " + names);
        return null;
    }

    /** Runs the action, answering its dialogs (see answer); the number of message boxes shown. */
    private int run(final Action action, File chosen, int button) throws Exception
    {
        int[] boxes = new int[1];
        // The answerer is armed before execute. Its first tick is queued through asyncExec and
        // timerExec, so it fires inside whatever modal loop the action starts.
        final Runnable answer = answer(chosen, button, boxes);
        main.ui(() -> {
            action.execute();
            // The answer is also run once directly after execute returns, to catch dialogs whose
            // loop did not block.
            answer.run(); // a box whose loop did not block (NDialog runs one loop at a time) is left open
            return null;
        });
        // Retires this answerer: its next tick sees answering differ from its own number and
        // returns without rescheduling.
        answering++;
        return boxes[0];
    }

    private int run(Action action) throws Exception
    {
        // The default is no file to choose and the third button of a ThreeButtonDialog.
        return run(action, null, 3);
    }

    private DocumentEntity document(File file) throws Exception
    {
        return (DocumentEntity) main.appContext.getCommandLibrary().getFindDocumentCommand(file).execute();
    }

    /** The version's node in the graph's current model (on the display thread). */
    private GraphGuideNode node(VersionEntity version)
    {
        // Must run on the display thread, since nodes() reads the model; versions are matched by
        // id.
        for (Iterator i = nodes().iterator(); i.hasNext();)
        {
            GraphGuideNode node = (GraphGuideNode) i.next();
            if (node.getVersion().getId().equals(version.getId()))
                return node;
        }
        return null;
    }

    /**
     * Answers the dialogs the next action opens, from a timer that runs inside their modal loops:
     * the GTK file chooser with the file, a ThreeButtonDialog with its button (1, 2 or 3), each
     * GTK message box with OK; seen counts the message boxes.
     */
    private Runnable answer(final File chosen, final int button, final int[] seen)
    {
        // mine fixes this answerer's generation; each tick compares it with the shared counter.
        final int mine = ++answering;
        final Runnable answer = new Runnable()
        {
            // The file chooser takes two ticks: the first sets the file name and sets this flag,
            // and a later tick emits the accept response.
            boolean named;

            public void run()
            {
                // The check also covers a display that is already disposed, so a timer still
                // queued after close does nothing.
                if (answering != mine || main.display.isDisposed())
                    return; // an earlier action's
                // The native list of toplevel windows is freed after the loop; the visibility
                // check skips hidden dialogs.
                long list = GTK.gtk_window_list_toplevels();
                for (int i = 0; i < OS.g_list_length(list); i++)
                {
                    long window = OS.g_list_nth_data(list, i);
                    String type = GtkDialogs.string(OS.G_OBJECT_TYPE_NAME(window));
                    if (!GTK.gtk_widget_get_visible(window))
                        continue;
                    if (type.equals("GtkMessageDialog"))
                    {
                        // Every visible GTK message dialog gets an OK response and is counted in
                        // seen.
                        OS.g_signal_emit_by_name(window, "response\0".getBytes(), SWT.OK);
                        seen[0]++;
                    }
                    else if (type.equals("GtkFileChooserDialog") && !named)
                    {
                        // The path is NUL-terminated UTF-8, copied into a g_malloc buffer for the
                        // native call, and freed right after.
                        byte[] path = (chosen.getPath() + "\0").getBytes(StandardCharsets.UTF_8);
                        long text = OS.g_malloc(path.length);
                        C.memmove(text, path, path.length);
                        GTK3.gtk_file_chooser_set_filename(window, text);
                        OS.g_free(text);
                        named = true;
                    }
                    else if (type.equals("GtkFileChooserDialog"))
                        OS.g_signal_emit_by_name(window, "response\0".getBytes(), -3); // GTK_RESPONSE_ACCEPT
                }
                OS.g_list_free(list);
                Shell[] shells = main.display.getShells();
                for (int i = 0; i < shells.length; i++)
                    if ((shells[i] instanceof ThreeButtonDialog || shells[i] instanceof SmartMessageBox) && shells[i].isVisible())
                    {
                        List buttons = new ArrayList();
                        pushButtons(shells[i], buttons);
                        boolean box = shells[i] instanceof SmartMessageBox;
                        ((Button) buttons.get(box ? 0 : button - 1)).notifyListeners(SWT.Selection, new Event());
                        seen[0] += box ? 1 : 0;
                    }
                // Reschedules itself every 150 ms until it is retired, answering each dialog that
                // appears meanwhile.
                main.display.timerExec(150, this);
            }
        };
        // The first tick runs 150 ms after the queued call reaches the display thread.
        main.display.asyncExec(() -> main.display.timerExec(150, answer));
        return answer;
    }

    /**
     * Collects buttons depth-first in child order, which fixes the indices answer() presses.
     */
    private static void pushButtons(Composite parent, List buttons)
    {
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++)
            if (children[i] instanceof Button)
                buttons.add(children[i]);
            else if (children[i] instanceof Composite)
                pushButtons((Composite) children[i], buttons);
    }

    /** Whether the graph's canvas shows a pixel in the colour of the selection's edges. */
    private boolean showsSelectedEdge() throws Exception
    {
        // redraw followed by update forces an immediate paint before the canvas's pixels are
        // copied into an image.
        return (Boolean) main.ui(() -> {
            VGCanvas canvas = graph.getVersionGraphSplitPane().getVGCanvas();
            canvas.redraw();
            canvas.update();
            // The selection's edge colour is built from three layout-engine integer properties and
            // matched exactly against each pixel's palette colour.
            RGB selected = new RGB(VersionGraphLayoutEngine.getIntProperty("vg.arrow.selected.color.red"),
                VersionGraphLayoutEngine.getIntProperty("vg.arrow.selected.color.green"),
                VersionGraphLayoutEngine.getIntProperty("vg.arrow.selected.color.blue"));
            Rectangle area = canvas.getClientArea();
            Image image = new Image(main.display, area.width, area.height);
            GC gc = new GC(canvas);
            gc.copyArea(image, 0, 0);
            gc.dispose();
            // The pixel data is taken before the image is disposed; the scan returns at the first
            // matching pixel.
            ImageData data = image.getImageData();
            image.dispose();
            for (int y = 0; y < data.height; y++)
                for (int x = 0; x < data.width; x++)
                    if (selected.equals(data.palette.getRGB(data.getPixel(x, y))))
                        return true;
            return false;
        });
    }

    /** Grafts the file onto the node's version with the dialog's button: 1 next/master, 2 alternate. */
    private void graft(VersionEntity version, File file, int button) throws Exception
    {
        // Selects the version first, so the graft applies to it; the action must finish without
        // any message box.
        click(version, false);
        assertEquals(0, run(action("GraftFileAction"), file, button));
    }

    /** One Main start: a second one in this JVM would paint with the first display's shared fonts. */
    @Test(timeout = 240000)
    public void theGraphsActionsRunOnOneAndOnTwoSelectedNodes() throws Exception
    {
        // The first version node after setUp, which is the tracked file's only version.
        GraphGuideNode node = (GraphGuideNode) main.ui(() -> nodes().get(0));
        click(node, false);
        assertTrue(state[0] instanceof SingleNodeSelectionState);
        assertSame(node, state[0].getSelectedNodeA());
        // Each lookup fails the test when the action is missing, so these four lines assert what a
        // single selection offers.
        action("DashboardMakeMasterAction");
        action("GraftFileAction");
        action("VGIncorporateAlternateIntoMasterAction");
        action("ControlStatusIndicatorAction");

        // CompareToAction is expected to show the compare-with hint in the info bar rather than
        // open a dialog.
        run(action("CompareToAction"));
        assertHintShown(main, graph, "vg.infobar.compare.help.compare-with");

        // Preservation is toggled twice and each change is awaited in the domain, because the
        // action's effect arrives later.
        assertFalse(node.getVersion().isPreserved());
        run(action("PreserveUnpreserveAction"));
        assertTrue("preserved", RunningMain.waitFor(() -> ((DocumentEntity) main.appContext.getCommandLibrary()
            .getFindDocumentCommand(master).execute()).getLatestKnownVersion().isPreserved(), 20000));
        click(node, false); // the selection's actions now offer to unpreserve
        run(action("PreserveUnpreserveAction"));
        assertTrue("unpreserved", RunningMain.waitFor(() -> !document(master).getLatestKnownVersion().isPreserved(), 20000));

        // a ctrl-click on the selected node itself keeps the single selection
        click(node, true);
        // The ctrl-click on the same node must not turn into a multi-node selection.
        assertTrue(state[0] instanceof SingleNodeSelectionState);

        ((UserPreferenceManager) main.uiContext.getService(UserPreferenceManager.class)).put("suppress.chubby.dialog.graft.file", "true");
        // The test waits for the server's ratification of the first version before grafting onto
        // it.
        assertTrue("ratified", RunningMain.waitFor(() -> document(master).getLatestKnownVersion().isRatifiedByServer(), 20000));
        VersionEntity first = document(master).getLatestKnownVersion();

        // graft a file as the master's next version
        File next = main.newWordFile("plan-next.doc");
        // Button 1 makes plan-next.doc the master's next version.
        graft(first, next, 1);
        // Both the domain's version count and the graph's node count must reach two.
        assertTrue("next version", RunningMain.waitFor(() -> document(master).getVersions().size() == 2
            && (Boolean) main.ui(() -> nodes().size() == 2), 20000));
        VersionEntity second = document(next).getLatestKnownVersion();
        // The grafted file's version belongs to the master's document.
        assertEquals(document(master).getId(), second.getDocumentId());

        // two nodes selected together, swapped, compared
        click(first, false);
        // With the first version selected, its edge to the next version must be drawn in the
        // selection's colour.
        assertTrue("the edge to the next version in the selection's colour", RunningMain.waitFor(() -> showsSelectedEdge(), 20000));
        click(second, true);
        // The failure message prints the selection state found.
        assertTrue(String.valueOf(state[0]), state[0] instanceof MultiNodeSelectionState);
        // Swapping must exchange nodes A and B, which the two id checks confirm.
        run(action("VGSwapSelectionsAction"));
        assertEquals(second.getId(), state[0].getSelectedNodeA().getVersion().getId());
        assertEquals(first.getId(), state[0].getSelectedNodeB().getVersion().getId());
        addIn.fileClosed(master); // stamped while open, it counts as modified there and is not staged
        // The compare must finish with the message-box count still zero.
        assertEquals("compared without a message box", 0, run(action("CompareAction")));

        // control status raises the version's notification
        final RaiseNotificationEvent[] raised = new RaiseNotificationEvent[1];
        EventConsumer consumer = new EventConsumer()
        {
            public void handleRaise(RaiseNotificationEvent event)
            {
                raised[0] = event;
            }
        };
        // The consumer is registered before the action and removed once the raise event arrives,
        // so only this action's notification is captured.
        main.appContext.getEventBus().register(consumer);
        click(second, false);
        run(action("ControlStatusIndicatorAction"));
        assertTrue("notification", RunningMain.waitFor(() -> raised[0] != null, 10000));
        main.appContext.getEventBus().unregister(consumer);

        // graft an alternate, incorporate it into the master
        File alternate = main.newWordFile("plan-alt.doc");
        // Button 2 grafts plan-alt.doc onto the second version as an alternate.
        graft(second, alternate, 2);
        // The wait also requires the incorporate command to be executable, so the action that
        // follows can run.
        assertTrue("alternate", RunningMain.waitFor(() -> document(alternate) != null && document(alternate).isAlternate()
            && main.appContext.getCommandLibrary().getIncorporateAlterateIntoMasterCommand(document(alternate)).canExecute(), 30000));
        click(document(alternate).getLatestKnownVersion(), false);
        assertEquals(0, run(action("VGIncorporateAlternateIntoMasterAction")));
        // Incorporating adds a third master version, which must also be ratified before the
        // make-master step.
        assertTrue("incorporated", RunningMain.waitFor(() -> document(master).getVersions().size() == 3
            && document(master).getLatestKnownVersion().isRatifiedByServer(), 20000));

        // make master: the alternate's file becomes the master's next version
        click(document(alternate).getLatestKnownVersion(), false);
        assertEquals(0, run(action("DashboardMakeMasterAction")));
        // Make master succeeds when the alternate's file resolves to the master's document id and
        // the master has four versions.
        assertTrue("made master", RunningMain.waitFor(() -> document(alternate).getId().equals(document(master).getId())
            && document(master).getVersions().size() == 4, 20000));
    }
}
