/*
 * Checks TableSorter on a three-row model. A comparator registered for a column class orders
 * column 0, plain strings order column 1, and model changes show through the sorter.
 */
package com.jalteza.application.tools;

import static org.junit.Assert.*;

import java.util.Comparator;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TableSorterTest
{
    @Test
    public void sortsByTheColumnComparatorAndFollowsModelChanges()
    {
        DefaultTableModel model = new DefaultTableModel(new Object[] { "name", "level" }, 0)
        {
            public Class getColumnClass(int column)
            {
                // Column 0 reports StringBuilder, so the comparator registered for that class
                // applies to it; column 1 is String.
                return column == 0 ? StringBuilder.class : String.class;
            }
        };
        model.addRow(new Object[] { new StringBuilder("b.Zeta"), "INFO" });
        model.addRow(new Object[] { new StringBuilder("a.alpha"), "DEBUG" });
        model.addRow(new Object[] { new StringBuilder("c.Mid"), "WARN" });
        TableSorter sorter = new TableSorter(model);
        // by the short name, ignoring case, as LogManagerDialog's LoggerComparator
        sorter.setColumnComparator(StringBuilder.class, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                String s1 = o1.toString(), s2 = o2.toString();
                // Compares what follows the first dot, case-folded: b.Zeta, a.alpha and c.Mid
                // become ZETA, ALPHA and MID. Ascending order is therefore alpha, Mid, Zeta, with
                // the levels DEBUG, WARN, INFO.
                return s1.substring(s1.indexOf('.') + 1).toUpperCase().compareTo(s2.substring(s2.indexOf('.') + 1).toUpperCase());
            }
        });
        assertEquals("INFO", sorter.getValueAt(0, 1)); // unsorted: model order

        sorter.setSortingStatus(0, TableSorter.ASCENDING);
        assertEquals("DEBUG", sorter.getValueAt(0, 1));
        assertEquals("WARN", sorter.getValueAt(1, 1));
        assertEquals("INFO", sorter.getValueAt(2, 1));

        sorter.setSortingStatus(1, TableSorter.DESCENDING); // plain strings by natural order
        // Descending on levels gives WARN, INFO, DEBUG, so the row of c.Mid is expected first.
        assertEquals("c.Mid", sorter.getValueAt(0, 0).toString());

        // Clearing and refilling the model must reach the sorter through model events, leaving one
        // row.
        model.setRowCount(0);
        model.addRow(new Object[] { new StringBuilder("x.Only"), "ERROR" });
        assertEquals(1, sorter.getRowCount());
        assertEquals("ERROR", sorter.getValueAt(0, 1));
    }
}
