/*
 * Checks that MenuFactoryImpl builds an Action with a name for each action id in four groups: ids
 * with no target, ids for a tracked document, for its latest known version and for its first file.
 * It also covers track.untrack.file with a plain File and expects IllegalArgumentException for an
 * unknown id. A TestStack supplies the UI and application contexts, the shell and a tracked Word
 * file, and is closed in finally whatever the outcome.
 */
package com.jalteza.ui;

import static org.junit.Assert.*;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.Action;

import java.io.File;

import org.junit.Test;

public class MenuFactoryImplTest
{
    /**
     * Ids built with no target object; each must give an action with a non-null name.
     */
    private static final String[] ACTION_IDS = { "vg.swap.selections", "show.dashboard", "static.show.dashboard",
        "exit.chrome", "show.about.dialog", "show.beanshell", "show.overview", "goto.help.knowledgebase",
        "goto.help.online", "systraymenu.invite", "appmenu.invite", "expmenu.invite", "show.preferences",
        "send.invitation", "register.nextpage", "update.checkfor", "update.nextpage", "update.postpone", "live.chat",
        "suppress.first.track.notification" };

    /**
     * Ids built with the DocumentEntity as target; the cast to Object at the call selects the
     * overload that takes an Object.
     */
    private static final String[] DOCUMENT_ACTION_IDS = { "only.I.can.edit", "anyone.can.edit", "show.version.graph",
        "show.version.graph.graft.file", "manage alternates", "open.version", "dashboard.make.master",
        "dashboard.send.email" };

    /**
     * Ids built with the document's latest known version as target; several also appear in the
     * document and file groups, so one id can take more than one kind of target.
     */
    private static final String[] VERSION_ACTION_IDS = { "show.version.graph", "vg.control.status.indicator",
        "show.version.graph.graft.file", "incorporate.into.master", "manage alternates", "vg.take.release.control",
        "graft.file", "vg.incorporate.into.master", "vg.make.master", "status.freshness", "dashboard.send.email",
        "vg.server.node.info", "dashboard.make.master" };

    /**
     * Ids built with the document's first FileEntity as target.
     */
    private static final String[] FILE_ACTION_IDS = { "open.file", "show.alternates", "create.unrelated.document",
        "create.related.document", "save.as.master", "someone.else.can.edit", "only.I.can.edit", "make.master",
        "make.alternate", "anyone.can.edit", "current.document.status", "current.document.status.timestamp",
        "refresh.document.state", "clear.history", "show.compare", "status.freshness", "status.control",
        "vg.control.status.indicator", "static.status.control", "status.branching", "preserve.unpreserve",
        "show.version.graph", "static.show.version.graph", "view.related.email", "open.in.explorer",
        "dashboard.send.email", "file.track.off" };

    /**
     * The id serves as the assertion message, so a failure names the id that gave no action or no
     * name.
     */
    private static void assertBuilt(String id, Action action)
    {
        assertNotNull(id, action);
        assertNotNull(id, action.getName());
    }

    @Test(timeout = 120000)
    public void createActionBuildsEachActionIdItRegisters() throws Exception
    {
        TestStack stack = new TestStack();
        try
        {
            MenuFactory factory = new MenuFactoryImpl(stack.uiContext, stack.appContext.getCommandLibrary(),
                    (ImageCache) stack.uiContext.getService(ImageCache.class), stack.shell);
            for (int i = 0; i < ACTION_IDS.length; i++)
            {
                assertBuilt(ACTION_IDS[i], factory.createAction(ACTION_IDS[i]));
            }
            // A Word file is created and tracked so that the document, version and file targets
            // exist.
            File file = stack.newWordFile("menu.doc");
            DocumentEntity document = stack.track(file);
            for (int i = 0; i < DOCUMENT_ACTION_IDS.length; i++)
            {
                assertBuilt(DOCUMENT_ACTION_IDS[i], factory.createAction(DOCUMENT_ACTION_IDS[i], (Object) document));
            }
            for (int i = 0; i < VERSION_ACTION_IDS.length; i++)
            {
                assertBuilt(VERSION_ACTION_IDS[i], factory.createAction(VERSION_ACTION_IDS[i], (Object) document.getLatestKnownVersion()));
            }
            FileEntity fileEntity = (FileEntity) document.getFiles().get(0);
            for (int i = 0; i < FILE_ACTION_IDS.length; i++)
            {
                assertBuilt(FILE_ACTION_IDS[i], factory.createAction(FILE_ACTION_IDS[i], fileEntity));
            }
            // The one id whose target is a java.io.File rather than an entity.
            assertBuilt("track.untrack.file", factory.createAction("track.untrack.file", file));
            try
            {
                factory.createAction("no.such.action");
                fail("an unknown id must be refused");
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        finally
        {
            stack.close();
        }
    }
}
