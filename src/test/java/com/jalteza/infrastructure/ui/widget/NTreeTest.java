/*
 * Tests that NTree shows a DefaultTreeModel built from TreePath values: the path docs/a.doc yields
 * one root item docs with one child, and expandPath and collapsePath set the root's expanded
 * state. Later adds and removes in the model change the root's children, and each item's data is
 * its TreePath.
 */
package com.jalteza.infrastructure.ui.widget;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.ui.widget.tree.DefaultTreeModel;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

public class NTreeTest {

    @Test(timeout = 20000)
    public void treeExpandsAndFollowsTheModel() {
        SwtTestSupport.withDisplay(display -> {
            Shell shell = new Shell(display);
            shell.setLayout(new FillLayout());
            DefaultTreeModel model = new DefaultTreeModel();
            TreePath docs = new TreePath("docs");
            model.add(new TreePath(docs, "a.doc"));
            NTree tree = new NTree(shell, SWT.SINGLE, model);
            tree.setLinesVisible(false);
            shell.open();

            assertEquals(1, tree.getItemCount());
            TreeItem root = tree.getItem(0);
            assertEquals("docs", root.getText());
            assertEquals(1, root.getItemCount());
            tree.expandPath(docs);
            assertTrue(root.getExpanded());

            model.add(new TreePath(docs, "b.doc"));
            // The add is awaited by spinning the event loop, while the removal below is checked at
            // once.
            SwtTestSupport.spin(display, () -> root.getItemCount() == 2, 10000);
            assertEquals("b.doc", root.getItem(1).getText());
            // Item data equals a freshly built TreePath with the same parts, so TreePath compares
            // by value.
            assertEquals(new TreePath(docs, "b.doc"), root.getItem(1).getData());

            model.remove(new TreePath(docs, "a.doc"));
            assertEquals(1, root.getItemCount());
            assertEquals("b.doc", root.getItem(0).getText());
            tree.collapsePath(docs);
            assertFalse(root.getExpanded());
        });
    }
}
