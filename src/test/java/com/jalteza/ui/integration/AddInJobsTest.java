/*
 * Drives the running program's integration server through AddInStandIn, as the document program's
 * add-in would: file open, close and version events, MenuShow to list menu ids, MenuInvoke to run
 * them, and ProcessURI. Results are read back from the properties the program stamps into the
 * file, from the command library and from the program's shells, inspected on the display thread.
 * Each test starts a RunningMain with a fresh report.doc and afterwards closes the add-in, then
 * the program. openAndTrack is shared with AddInFooterJobsTest.
 */
package com.jalteza.ui.integration;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.status.StatusBaseImpl;
import com.jalteza.ui.GtkDialogs;
import com.jalteza.ui.widget.NotificationDialog;
import com.jalteza.ui.widget.VersionGraph;
import com.jalteza.ui.widget.versiongraph.VersionGraphService;

import java.io.File;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.addin.AddInStandIn;

/** The Office add-in jobs, through the add-in stand-in talking to Main's integration server. */
public class AddInJobsTest
{
    /**
     * Package-private so AddInFooterJobsTest, which reuses this class's set-up, can reach the
     * program, the add-in and the document.
     */
    RunningMain main;
    AddInStandIn addIn;
    File doc;

    @Before
    public void setUp() throws Exception
    {
        main = new RunningMain();
        addIn = main.addIn();
        doc = main.newWordFile("report.doc");
    }

    @After
    public void tearDown() throws Exception
    {
        // The null checks cover a setUp that failed part way, after which JUnit still runs
        // tearDown; the add-in closes before the program it talks to.
        if (addIn != null)
            addIn.close();
        if (main != null)
            main.close();
    }

    /**
     * The document's folder, sent as the Root field next to the file name.
     */
    private String root()
    {
        return doc.getParent();
    }

    private String menu(String menuId) throws Exception
    {
        // A null menuId asks for the file's default menu through menuShow; any other id is sent in
        // a raw MenuShow event naming that menu, such as IntegrationMenu.
        return ids(menuId == null ? addIn.menuShow(root(), doc.getName())
            : addIn.sendEvent("MenuShow", "MenuId", menuId, "Root", root(), "File1", doc.getName()));
    }

    /** The menu ids of a MenuShow reply (id is the second field of each Item). */
    private static String ids(Message reply)
    {
        StringBuilder ids = new StringBuilder();
        for (Iterator i = reply.elements().keySet().iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            // Only keys starting with Item count; a value like x|track.untrack.file|y gives
            // track.untrack.file. Ids are joined with spaces, so callers test with contains().
            if (name.startsWith("Item"))
                ids.append(((String) reply.elements().get(name)).split("\\|")[1]).append(' ');
        }
        return ids.toString();
    }

    private void invoke(String id) throws Exception
    {
        assertEquals(Message.REPLY_TYPE, addIn.menuInvoke(id, root(), doc.getName()).getType());
    }

    private boolean stampedWith(String prefix, String value) throws Exception
    {
        return RunningMain.waitFor(() -> value.equals(RunningMain.property(doc, prefix)), 20000);
    }

    void openAndTrack() throws Exception
    {
        // The pause lets the program register the opened file before the menu is asked for; the
        // DocumentId property appearing in the file shows the program tracked it and stamped it.
        addIn.fileOpened(doc);
        Thread.sleep(1500); // the program registers the opened file before the user opens its menu
        assertTrue(menu(null).contains("track.untrack.file"));
        invoke("track.untrack.file");
        assertTrue("stamped", RunningMain.waitFor(() -> RunningMain.property(doc, "NextPage DocumentId") != null, 20000));
        RunningMain.settle(doc);
    }

    @Test(timeout = 120000)
    public void anOpenedDocumentIsRegisteredAndItsMenuTracksAndUntracksIt() throws Exception
    {
        openAndTrack();
        assertNotNull(main.appContext.getCommandLibrary().getFindDocumentCommand(doc).execute());
        String menu = menu(null);
        assertTrue(menu, menu.contains("show.version.graph") && menu.contains("preserve.unpreserve"));

        Thread.sleep(2100); // the same menu item again only after the invoke tolerance
        invoke("track.untrack.file");
        assertTrue("untracked", RunningMain.waitFor(
            () -> main.appContext.getCommandLibrary().getFindDocumentCommand(doc).execute() == null, 20000));
        RunningMain.settle(doc);
        // untracking sticks: the file opened again is not tracked again
        addIn.fileClosed(doc);
        addIn.fileOpened(doc);
        // assertFalse on a 5 s wait: the document must stay unfound for the whole time.
        assertFalse("tracked again", RunningMain.waitFor(
            () -> main.appContext.getCommandLibrary().getFindDocumentCommand(doc).execute() != null, 5000));
    }

    @Test(timeout = 120000)
    public void menuInvokeShowsTheCurrentStatusThenTheVersionGraph() throws Exception
    {
        openAndTrack();
        assertTrue(menu("IntegrationMenu").contains("current.document.status"));
        invoke("current.document.status");
        final NotificationDialog status = (NotificationDialog) visibleShell(NotificationDialog.class, "status shown");
        final DocumentEntity document = (DocumentEntity) main.appContext.getCommandLibrary().getFindDocumentCommand(doc).execute();
        // the status shown is that document's
        Object shown = field(field(status, NotificationDialog.class, "notification"), StatusBaseImpl.class, "document");
        // field() reads private fields by name, so these names must match NotificationDialog and
        // StatusBaseImpl.
        assertEquals(document.getId(), ((DocumentEntity) shown).getId());
        // main.ui runs the lambda on the display thread and hands back its value.
        main.ui(() -> {
            status.close(false);
            return null;
        });

        invoke("show.version.graph");
        // The graph is fetched on the display thread; the wait then polls, also there, until it is
        // visible, shows this document and has a node for the file.
        final VersionGraph graph = (VersionGraph) main.ui(() ->
            ((VersionGraphService) main.uiContext.getService(VersionGraphService.class)).getVersionGraph());
        assertTrue("graph shown", RunningMain.waitFor(() -> main.ui(() -> graph.isVisible()
            && document.getId().equals(graph.getVersionGraphModel().getDocumentId())
            && graph.getVersionGraphModel().getNode(doc) != null), 20000));
        main.ui(() -> {
            graph.close();
            return null;
        });
    }

    @Test(timeout = 120000)
    public void toolbarMenuWithoutADocumentListsAndRunsItsItems() throws Exception
    {
        // A null root and file ask for the toolbar menu with no document.
        String menu = ids(addIn.menuShow(null, null));
        assertTrue(menu, menu.contains("static.show.dashboard") && menu.contains("static.show.version.graph")
            && menu.contains("static.status.control") && menu.contains("goto.help.online"));
        // with no document to show, its version history tells the user so
        int[] answered = new int[1];
        // The answerer is queued on the display thread before the invoke, so it waits for the
        // message box that tells the user there is nothing to show.
        main.display.asyncExec(() -> GtkDialogs.answer(main.display, SWT.OK, 1, answered));
        assertEquals(Message.REPLY_TYPE, addIn.menuInvoke("static.show.version.graph", null, null).getType());
        assertTrue("told", RunningMain.waitFor(() -> answered[0] == 1, 20000));
    }

    @Test(timeout = 120000)
    public void menuInvokeSavesAsRelatedThenAsMaster() throws Exception
    {
        openAndTrack();
        String first = RunningMain.property(doc, "NextPage DocumentId");
        // A newly tracked document is its own master: its DocumentId and MasterDocumentId match.
        assertEquals(first, RunningMain.property(doc, "NextPage MasterDocumentId"));
        assertTrue(menu("IntegrationMenu").contains("create.related.document"));

        invoke("create.related.document");
        assertTrue("a new related document", RunningMain.waitFor(() -> !first.equals(RunningMain.property(doc, "NextPage DocumentId")), 20000));
        // The related document gets a new DocumentId but keeps the first one as its master.
        assertEquals(first, RunningMain.property(doc, "NextPage MasterDocumentId"));
        String related = RunningMain.property(doc, "NextPage DocumentId");

        RunningMain.settle(doc);
        addIn.fileVersioned(doc); // the user saves it
        RunningMain.settle(doc);
        // the program offers it once the server has ratified the master's latest version
        assertTrue("master ratified", RunningMain.waitFor(() -> ((DocumentEntity) main.appContext.getCommandLibrary()
            .getFindDocumentCommand(doc).execute()).getMaster().getLatestKnownVersion().isRatifiedByServer(), 20000));
        invoke("save.as.master");
        // Saving as the master moves the DocumentId away from the related one.
        assertTrue("saved as the master", RunningMain.waitFor(() -> !related.equals(RunningMain.property(doc, "NextPage DocumentId")), 20000));
    }

    @Test(timeout = 120000)
    public void menuInvokeSavesAsUnrelated() throws Exception
    {
        openAndTrack();
        String first = RunningMain.property(doc, "NextPage DocumentId");
        invoke("create.unrelated.document");
        assertTrue("a new unrelated document", RunningMain.waitFor(() -> {
            String id = RunningMain.property(doc, "NextPage DocumentId");
            // An unrelated document is a master of its own: its new DocumentId equals its
            // MasterDocumentId.
            return !first.equals(id) && id.equals(RunningMain.property(doc, "NextPage MasterDocumentId"));
        }, 20000));
    }

    @Test(timeout = 120000)
    public void processUriSetpropSetsAPreferenceAfterItsPrompt() throws Exception
    {
        UserPreferenceManager prefs = (UserPreferenceManager) main.uiContext.getService(UserPreferenceManager.class);
        prefs.put("explorer.adornment", "true");
        int[] answered = new int[1];
        // The answerer is queued before ProcessURI so it can confirm the setprop prompt; the
        // preference then goes from true to false.
        main.display.asyncExec(() -> GtkDialogs.answer(main.display, SWT.OK, answered));

        assertEquals(Message.REPLY_TYPE, addIn.processURI("doc://np/setprop?group=user&key=explorer.adornment&value=false").getType());
        assertTrue("set", RunningMain.waitFor(() -> "false".equals(prefs.getString("explorer.adornment")), 20000));
        assertEquals(1, answered[0]);
    }

    /** Waits until a shell of that type is visible, and returns it. */
    Shell visibleShell(Class type, String what) throws Exception
    {
        final Shell[] found = new Shell[1];
        // Each poll scans the display's shells on the display thread; found keeps the last visible
        // shell of the type, and once set it stays set.
        assertTrue(what, RunningMain.waitFor(() -> main.ui(() -> {
            Shell[] shells = main.display.getShells();
            for (int i = 0; i < shells.length; i++)
                if (type.isInstance(shells[i]) && shells[i].isVisible())
                    found[0] = shells[i];
            return found[0] != null;
        }), 20000));
        return found[0];
    }

    private static Object field(Object object, Class type, String name) throws Exception
    {
        // getDeclaredField finds only fields declared by type itself, so type must be the
        // declaring class, not a subclass.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
