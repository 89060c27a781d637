/*
 * Tests NList against DefaultListModel: the list mirrors the model's labels in sorted order and
 * follows adds, relabels, removals and a change of sort order. It also checks that the model finds
 * elements by their data rather than their label, that select calls on a check list set no check
 * marks, and that removal events carry the removed element's data. After each model change the
 * widget tests wait for the list by spinning the event loop through SwtTestSupport.spin.
 */
package com.jalteza.infrastructure.ui.widget;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.ui.event.ListModelChangedEvent;
import com.jalteza.infrastructure.ui.widget.list.DefaultListModel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class NListTest {

    /**
     * Joins the labels of all items with commas, so one comparison such as "apple,fig,pear" checks
     * both content and order; an empty list gives an empty string.
     */
    private static String texts(NList list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getItemCount(); i++) {
            b.append(i > 0 ? "," : "").append(list.getItem(i).getText());
        }
        return b.toString();
    }

    @Test(timeout = 20000)
    public void listShowsSortsAndUpdatesTheModelsElements() {
        SwtTestSupport.withDisplay(display -> {
            Shell shell = new Shell(display);
            shell.setLayout(new FillLayout());
            // Built with true; the asserts below expect the labels in ascending alphabetical
            // order.
            DefaultListModel model = new DefaultListModel(true);
            model.add("pear", Integer.valueOf(1));
            NList list = new NList(shell, SWT.SINGLE, model);
            shell.open();
            assertEquals("pear", texts(list));

            model.add("apple", Integer.valueOf(2));
            model.add("fig", Integer.valueOf(3));
            SwtTestSupport.spin(display, () -> list.getItemCount() == 3, 10000);
            assertEquals("apple,fig,pear", texts(list));
            // Item data holds the model's data object, so after sorting the first item, apple,
            // carries 2.
            assertEquals(Integer.valueOf(2), list.getItem(0).getData());

            // Relabels through the index found for data 3, so fig becomes kiwi and the list is
            // sorted again.
            model.setLabelAt(model.getIndex(Integer.valueOf(3)), "kiwi");
            SwtTestSupport.spin(display, () -> texts(list).contains("kiwi"), 10000);
            model.remove(Integer.valueOf(1));
            SwtTestSupport.spin(display, () -> list.getItemCount() == 2, 10000);
            assertEquals("apple,kiwi", texts(list));

            // A descending order reverses the shown labels to kiwi,apple.
            model.setSortOrderAscending(false);
            SwtTestSupport.spin(display, () -> texts(list).equals("kiwi,apple"), 10000);
        });
    }

    @Test
    public void modelFindsElementsByDataNotByLabel() {
        // Two elements share the label "same", yet getIndex("b") gives 1, so lookup goes by data;
        // null data is found too, at 2, and unknown data gives -1.
        DefaultListModel model = new DefaultListModel(false);
        model.add("same", "a");
        model.add("same", "b");
        model.add("other", null);
        assertEquals(1, model.getIndex("b"));
        assertEquals(2, model.getIndex(null));
        assertEquals(-1, model.getIndex("c"));
    }

    @Test(timeout = 20000)
    public void programmaticSelectLeavesCheckStatesAlone() {
        SwtTestSupport.withDisplay(display -> {
            Shell shell = new Shell(display);
            DefaultListModel model = new DefaultListModel(false);
            model.add("pear", Integer.valueOf(1));
            model.add("fig", Integer.valueOf(2));
            NList list = new NList(shell, SWT.CHECK | SWT.MULTI, model);
            // select and selectAll change only the selection; getCheckedCount stays 0 on an
            // SWT.CHECK list.
            list.select(0);
            assertEquals(0, list.getCheckedCount());
            list.selectAll();
            assertEquals(0, list.getCheckedCount());
        });
    }

    @Test(timeout = 20000)
    public void removalEventsCarryTheRemovedElement() throws Exception {
        // No display is needed here, since only the model's events are checked.
        DefaultListModel model = new DefaultListModel(false);
        model.add("pear", "p");
        model.add("fig", "f");
        model.add("kiwi", "k");
        BlockingQueue<ListModelChangedEvent> events = new LinkedBlockingQueue<>();
        model.addListModelListener(events::add);
        // One removal by index 0, then one by data "f"; each event is read with a ten-second poll
        // on a blocking queue, so the test also holds if events arrive on another thread.
        model.remove(0);
        model.remove("f");
        assertEquals("p", events.poll(10, TimeUnit.SECONDS).getChanges()[0].getData());
        assertEquals("f", events.poll(10, TimeUnit.SECONDS).getChanges()[0].getData());
    }
}
