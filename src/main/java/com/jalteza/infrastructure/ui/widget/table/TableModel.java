/*
 * Defines the contract of a table model: rows are addressed by zero-based index, and each row
 * carries one value object, a dimmed flag and one display object per column, with listeners told
 * of changes.
 */
package com.jalteza.infrastructure.ui.widget.table;

import com.jalteza.infrastructure.ui.event.TableModelListener;
import com.jalteza.infrastructure.ui.util.CellRenderer;

import java.util.Comparator;

import org.eclipse.swt.graphics.Image;

public interface TableModel {
    public int getRowCount();
    public int getColumnCount();

    public Object getValueAt(int rowIndex);
    public void setValueAt(int rowIndex, Object value);
    public void setImageAt(int rowIndex, int colIndex, Image image);

    public boolean isTextDimmed(int rowIndex);

    public void addTableModelListener(TableModelListener listener);
    public void removeTableModelListener(TableModelListener listener);

    public Object getDisplayObjectAt(int rowIndex, int columnIndex);

    public void setComparator(Class clazz, Comparator comparator);

    public void sort(int colIndex);

    public void setCellRenderer(Class clazz, CellRenderer renderer);
    public CellRenderer getCellRenderer(Class clazz);

    /**
     * DefaultTableModel returns the first row whose value equals the argument, or -1 if none does;
     * it calls equals on the argument, so null throws.
     */
    public int getIndex(Object value);
    
}
