/*
 * Wraps another table model and answers row-based calls through a cached array that maps each view
 * row to a model row, while column-based calls pass straight through. The cache is dropped
 * whenever the wrapped model reports a change, a comparator is set or the sort status changes, and
 * it is rebuilt and sorted on the next row access. A mouse listener on a header turns clicks into
 * sort status changes, which fire a data change so the table redraws in the new order.
 */
package com.jalteza.application.tools;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another table model sorted by one column. Values are
 * compared with the comparator set for the column's class, else by their natural order when
 * Comparable, else by their text. A click on a column header sorts by that column, and a second
 * click on the same header reverses the order.
 */
public class TableSorter extends AbstractTableModel
{
    /**
     * Sign applied to each comparison result: DESCENDING negates it, ASCENDING keeps it, and
     * NOT_SORTED leaves the rows in model order.
     */
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    private final TableModel tableModel;
    /**
     * Keyed by the exact column class, because getComparator looks up no superclasses or
     * interfaces, so a comparator set for Number is not used for an Integer column.
     */
    private final Map columnComparators = new HashMap();
    /**
     * -1 means no column is chosen. getViewToModel only sorts when this lies within the wrapped
     * model's column range, so a stale index left after a structure change falls back to model
     * order.
     */
    private int sortColumn = -1;
    private int sortingStatus = NOT_SORTED;
    /** View row to model row; null when it has to be computed again. */
    private Integer[] viewToModel;

    public TableSorter(TableModel tableModel)
    {
        this.tableModel = tableModel;
        tableModel.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                // Cleared before firing so that listeners reading rows during the event get an
                // order rebuilt from the new data, not an array sized for the old row count.
                viewToModel = null;
                // A HEADER_ROW first row is how Swing signals that the columns themselves may have
                // changed, so views must rebuild their columns, not just repaint rows.
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
                {
                    fireTableStructureChanged();
                }
                else
                {
                    fireTableDataChanged();
                }
            }
        });
    }

    public void setColumnComparator(Class type, Comparator comparator)
    {
        columnComparators.put(type, comparator);
        // The next row access re-sorts with this comparator.
        viewToModel = null;
    }

    /**
     * @param column the model column to sort by
     * @param status ASCENDING, DESCENDING or NOT_SORTED
     */
    public void setSortingStatus(int column, int status)
    {
        sortColumn = column;
        sortingStatus = status;
        viewToModel = null;
        fireTableDataChanged();
    }

    private int getSortingStatus(int column)
    {
        // Only the current sort column reports a status, so a click on any other header starts
        // that column at ascending.
        return column == sortColumn ? sortingStatus : NOT_SORTED;
    }

    /**
     * Sorts by the column whose header is clicked.
     */
    public void setTableHeader(final JTableHeader tableHeader)
    {
        tableHeader.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                int viewColumn = tableHeader.columnAtPoint(e.getPoint());
                // columnAtPoint returns -1 for a click to the right of the last column.
                if (viewColumn < 0)
                {
                    return;
                }
                // Header positions follow the user's column drags, but the sort needs the column's
                // index in the wrapped model.
                int column = tableHeader.getTable().convertColumnIndexToModel(viewColumn);
                // Clicks on one header alternate: NOT_SORTED or DESCENDING goes to ASCENDING, and
                // ASCENDING goes to DESCENDING.
                int status = getSortingStatus(column) == ASCENDING ? DESCENDING : ASCENDING;
                setSortingStatus(column, status);
            }
        });
    }

    /**
     * @return the model row shown at the given view row
     */
    private int modelIndex(int viewIndex)
    {
        // Builds the mapping on demand. A view row outside 0..rowCount-1 throws
        // ArrayIndexOutOfBoundsException.
        return getViewToModel()[viewIndex].intValue();
    }

    private Integer[] getViewToModel()
    {
        if (null == viewToModel)
        {
            int rows = tableModel.getRowCount();
            Integer[] order = new Integer[rows];
            for (int i = 0; i < rows; i++)
            {
                order[i] = new Integer(i);
            }
            // With no valid column, or with NOT_SORTED, the identity order is kept, so view row i
            // is model row i.
            if (NOT_SORTED != sortingStatus && sortColumn >= 0 && sortColumn < tableModel.getColumnCount())
            {
                final Comparator comparator = getComparator(sortColumn);
                // Arrays.sort on objects is stable, so rows with equal values keep their model
                // order, also when descending, since only the sign flips.
                Arrays.sort(order, new Comparator()
                {
                    public int compare(Object o1, Object o2)
                    {
                        // Values are read from the wrapped model on every comparison rather than
                        // cached.
                        Object v1 = tableModel.getValueAt(((Integer) o1).intValue(), sortColumn);
                        Object v2 = tableModel.getValueAt(((Integer) o2).intValue(), sortColumn);
                        int result;
                        if (v1 == null || v2 == null)
                        {
                            // Null counts as smaller than any value: null against 5 gives 0 - 1 =
                            // -1, and two nulls give 0. After the descending flip, nulls come
                            // last.
                            result = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
                        }
                        else
                        {
                            result = comparator.compare(v1, v2);
                        }
                        return sortingStatus == DESCENDING ? -result : result;
                    }
                });
            }
            viewToModel = order;
        }
        return viewToModel;
    }

    private Comparator getComparator(int column)
    {
        // Order of choice: a comparator set for the column class, then compareTo when the class
        // implements Comparable, then text order.
        Comparator comparator = (Comparator) columnComparators.get(tableModel.getColumnClass(column));
        if (null != comparator)
        {
            return comparator;
        }
        if (Comparable.class.isAssignableFrom(tableModel.getColumnClass(column)))
        {
            return new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    return ((Comparable) o1).compareTo(o2);
                }
            };
        }
        return new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                // Text order compares character by character, so the numbers 10 and 9 sort with
                // "10" before "9".
                return o1.toString().compareTo(o2.toString());
            }
        };
    }

    public int getRowCount()
    {
        return tableModel.getRowCount();
    }

    public int getColumnCount()
    {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int column)
    {
        return tableModel.getColumnName(column);
    }

    public Class getColumnClass(int column)
    {
        return tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column)
    {
        // Editability, reads and writes all go through modelIndex, so the row arguments here are
        // view rows.
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column)
    {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        tableModel.setValueAt(value, modelIndex(row), column);
    }
}
