/*
 * Makes the row add and remove operations, setValueAt and setImageAt of DefaultTableModel mutually
 * exclusive by overriding them with methods synchronized on the model instance. Every addRow
 * overload funnels into one private helper, which maps a negative index to the parent's appending
 * overload and any other index to its positional one. Methods not overridden here, such as
 * setTextAt, sort and clear, take no instance lock.
 */
package com.jalteza.infrastructure.ui.widget.table;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;

/**
 * Table model whose row add, row remove and value/image setting methods are
 * synchronized.
 */
public class ThreadSafeTableModel extends DefaultTableModel {
    private static final Logger logger = Logger.getLogger((ThreadSafeTableModel.threadSafeTableModelClass == null) ? (threadSafeTableModelClass = classForName("com.jalteza.infrastructure.ui.widget.table.ThreadSafeTableModel")) : ThreadSafeTableModel.threadSafeTableModelClass);

    public synchronized void addRow(Object value, List displayObjects) {
        // Passing -1 chooses the append path; because the parent's internalAddRow is private, this
        // call binds to the helper declared in this class.
        internalAddRow(-1,value, displayObjects, false );
    }

    public synchronized void addRow(Object value, List displayObjects,
            boolean isDimmed) {
        internalAddRow(-1, value, displayObjects, isDimmed );
    }

    /**
     * The array is copied into a list because the parent's add paths take a List; a null array
     * throws NullPointerException at length.
     */
    public synchronized void addRow(Object value, Object[] displayObjects) {
        ArrayList displayables = new ArrayList() ;
        for ( int i = 0; i < displayObjects.length ; i++ ) {
            displayables.add(displayObjects[i]);
        }
        internalAddRow(-1, value, displayables, false );
    }

    public synchronized void addRow(int rowIndex, Object value, List displayObjects) {
        internalAddRow(rowIndex,value, displayObjects, false );
    }

    public synchronized void addRow(int rowIndex, Object value, List displayObjects,
            boolean isDimmed) {
        internalAddRow(rowIndex, value, displayObjects, isDimmed );
    }

    // a negative row index appends the row
    private void internalAddRow( int rowIndex, Object value, List displayObjects, boolean isDimmed ) {
        // When a column is sorted, the parent replaces the index with the row's sorted position,
        // so a given index holds only for an unsorted model.
        if (rowIndex >= 0)
            super.addRow(rowIndex,value,displayObjects,isDimmed);
        else
            super.addRow(value,displayObjects,isDimmed);
    }

    public synchronized void removeRow(Object value) {
        super.removeRow(value);
    }

    public synchronized void removeRow(int rowIndex) {
        super.removeRow(rowIndex);
    }

    /**
     * The parent sorts the caller's array in place and calls removeRow(int) from the highest index
     * down; that call dispatches to this class's synchronized override, which re-enters the lock
     * this thread already holds.
     */
    public synchronized void removeRows(int[] indices) {
        super.removeRows(indices);
    }

	/**
	 * @see TableModel#setValueAt(int, Object)
	 */
	public synchronized void setValueAt(int rowIndex, Object value) {
		super.setValueAt(rowIndex, value);
	}

	public synchronized void setImageAt(int rowIndex, int colIndex, Image image) {
	    super.setImageAt(rowIndex, colIndex, image);
	}


	static Class threadSafeTableModelClass;
	/**
	 * Being static, it hides rather than overrides the parent's method of the same signature; it
	 * wraps ClassNotFoundException in a NoClassDefFoundError that carries the cause.
	 */
	static Class classForName( String name ) {
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException cnfe ) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( cnfe );	
		}
	}
}
