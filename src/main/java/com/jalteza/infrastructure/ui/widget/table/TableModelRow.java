package com.jalteza.infrastructure.ui.widget.table;

/**
 * 
 * This class is immutable so that a TableModelRow can be copied by
 * reference (so equality doesn't have to be implemented)  You can tell when two
 * TableModelRows are equal because they will be the same object.
 */
public class TableModelRow {
    /**
     * The display objects array is stored and returned as passed, without copying.
     */
    Object[] displayObjects;
    boolean isDimmed;
    Object data;

    public TableModelRow(Object[] displayObjects, boolean isDimmed, Object data) {
        this.displayObjects = displayObjects;
        this.isDimmed = isDimmed;
        this.data = data;
    }

    public Object[] getDisplayObjects() {
        return displayObjects;
    }

    public boolean isDimmed() {
        return this.isDimmed;
    }

    public Object getData() {
        return data;
    }
}
