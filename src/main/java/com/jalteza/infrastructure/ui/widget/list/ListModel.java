/*
 * Declares a list model of label, image and value elements that supports listeners, a sort
 * comparator and direction, and a label renderer. Elements are read and changed by index.
 */
package com.jalteza.infrastructure.ui.widget.list;

import com.jalteza.infrastructure.ui.Model;
import com.jalteza.infrastructure.ui.event.ListModelListener;
import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.NComparator;

import org.eclipse.swt.graphics.Image;

public interface ListModel extends Model {

    public abstract void addListModelListener(ListModelListener listener);

    public abstract void removeListModelListener(ListModelListener listener);

    public abstract void setComparator(NComparator comparator);

    public abstract void setSortOrderAscending(boolean isAscending);

    public abstract void setLabelRenderer(CellRenderer renderer);

    public abstract CellRenderer getLabelRenderer();

    public abstract ListElement[] getListElements();

    public abstract ListElement getListElement(int idx);

    public abstract Object getValueAt(int idx);

    public abstract void setValueAt(int idx, Object value);

    public abstract Object getLabelAt(int idx);

    public abstract void setLabelAt(int idx, Object label);

    public abstract Image getImageAt(int idx);

    public abstract void setImageAt(int idx, Image image);

    public abstract int getSize();

    /**
     * DefaultListModel answers through indexOf on a probe ListElement built from the value, so the
     * result rests on ListElement equality.
     */
    public abstract int getIndex(Object value);


}
