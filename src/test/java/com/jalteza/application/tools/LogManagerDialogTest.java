/*
 * Drives LogManagerDialog on the Swing event thread and finds its table, buttons and text area by
 * walking the component tree with find. One test selects a probe logger's row, clicks WARN, and
 * checks the logger's level and the dialog's log text. The other reorders the table's columns and
 * checks that rendering still follows the model columns.
 */
package com.jalteza.application.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/** The log manager lists the loggers, changes the selected logger's level and shows new log lines. */
public class LogManagerDialogTest
{
    @Test(timeout = 30000)
    public void listsLoggersChangesALevelAndShowsNewLines() throws Exception
    {
        final Logger probe = Logger.getLogger("com.jalteza.application.tools.probe");
        // invokeAndWait runs the body on the event thread and rethrows its failures wrapped in
        // InvocationTargetException, which fails the test.
        SwingUtilities.invokeAndWait(() -> {
            LogManagerDialog dialog = new LogManagerDialog();
            try
            {
                JTable table = find(dialog, JTable.class, null);
                int row = -1;
                for (int i = 0; i < table.getRowCount(); i++)
                {
                    // Cells are compared by identity, since log4j hands out one Logger per name;
                    // the whole table is scanned and the last matching row wins.
                    if (table.getValueAt(i, 0) == probe)
                    {
                        row = i;
                    }
                }
                assertTrue("probe logger not listed", row >= 0);
                table.setRowSelectionInterval(row, row);
                JButton warn = find(dialog, JButton.class, "WARN");
                assertTrue(warn.isEnabled());
                warn.doClick();
                assertEquals(Level.WARN, probe.getLevel());

                // The level just set is WARN, so a warn call passes the threshold; the text area
                // is checked at once, with no wait.
                probe.warn("a line logged after the dialog opened");
                assertTrue(find(dialog, JTextArea.class, null).getText().contains("a line logged after the dialog opened"));
            }
            finally
            {
                dialog.dispose();
                // A null level makes the probe inherit from its parent again, so later tests see
                // log4j's default level.
                probe.setLevel(null);
            }
        });
    }

    @Test(timeout = 30000)
    public void rendersRowsAfterTheUserMovesAColumnFirst() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            LogManagerDialog dialog = new LogManagerDialog();
            try
            {
                JTable table = find(dialog, JTable.class, null);
                // Moves the second model column to view position 0; getValueAt and getCellRenderer
                // take view indices, so view column 1 now holds the logger.
                table.moveColumn(1, 0);
                table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
                // the logger column, now second, still shows the short name
                String name = ((Logger) table.getValueAt(0, 1)).getName();
                JLabel cell = (JLabel) table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1);
                // Expects the text after the last dot, so a logger named a.b.probe renders as
                // probe.
                assertEquals(name.substring(name.lastIndexOf('.') + 1), cell.getText());
            }
            finally
            {
                dialog.dispose();
            }
        });
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text)
    {
        for (Component component : container.getComponents())
        {
            // The text filter casts to JButton, so only button lookups may pass non-null text; the
            // search is depth first and returns the first hit, or null.
            if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText())))
            {
                return type.cast(component);
            }
            if (component instanceof Container)
            {
                T found = find((Container) component, type, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
