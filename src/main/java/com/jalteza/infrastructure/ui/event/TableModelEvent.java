package com.jalteza.infrastructure.ui.event;

import com.jalteza.infrastructure.ui.widget.table.TableModel;
import com.jalteza.infrastructure.ui.widget.table.TableModelRow;

import java.util.EventObject;

/**
 * The <code>TableModelEvent</code> is fired by a <code>Table</code>
 * when changes to that table occur.
 */
public class TableModelEvent extends EventObject {

    /*----------------------------------------------------------------------*
     * definitions
     *----------------------------------------------------------------------*/

    /**
     * Inserted rows were added into the table.
     */
    public static final int TYPE_INSERT  = 0;

    /**
     * One or more rows in the table were updated.
     */
    public static final int TYPE_UPDATE  = 1;

    /**
     * One or more rows in the table were deleted.
     */
    public static final int TYPE_DELETE = 2;

    /**
     * getModel().getRows() should be call to get the current rows.
     */
    public static final int TYPE_REBUILT = 3;

    /*----------------------------------------------------------------------*
     * attributes
     *----------------------------------------------------------------------*/

    /*
     * index of the first row updated
     */
    private int firstRow;

    /*
     * index of the last row updated
     */
    private int lastRow;

    /*
     * the type of event TYPE_INSERT, TYPE_UPDATE, TYPE_DELETE
     */
    private int type;

    /*
     * the list of rows which were changed.
     */
    private TableModelRow[] changes;

    /*----------------------------------------------------------------------*
     * model event methods.
     *----------------------------------------------------------------------*/

    /**
     * ctor for multiple rows updated.
     */
    public TableModelEvent(
      TableModel source,
      TableModelRow[] changedRows,
      int firstRow,
      int lastRow,
      int type) {
      // EventObject throws IllegalArgumentException for a null source, which getModel later casts
      // back.
      super(source);
      // The array is stored by reference. firstRow and lastRow are not checked against its length
      // or against each other.
      this.changes = changedRows;
      this.firstRow = firstRow;
      this.lastRow = lastRow;
      this.type = type;
    }

    /**
     * ctor for a single row updated.
     */
    public TableModelEvent(TableModel source, TableModelRow changedRow, int row, int type) {
        super(source);
        // A single row becomes a one-element array with firstRow equal to lastRow; for example,
        // row 5 gives first 5 and last 5.
        this.changes = new TableModelRow[] { changedRow };
        this.firstRow = row;
        this.lastRow = row;
        this.type = type;
    }

    /**
     * get the index of the first row updated.
     * @return updated row index
     */
    public int getFirstRow() {
        return firstRow;
    }

    /**
     * get the index of the last row updated.
     * @return updated row index
     */
    public int getLastRow() {
        return lastRow;
    }

    /**
     * get the type of event
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * get the model.
     * @return The model.
     */
    public TableModel getModel() {
        // Both constructors accept only a TableModel source, so this cast always succeeds.
        return (TableModel)getSource();
    }

    /**
     * get the rows that were added, changed, or deleted.
     * @return array of changed rows.
     */
    public TableModelRow[] getChanges() {
        return changes;
    }

	public String toString() {
		
		StringBuffer buffer = new StringBuffer("TableModelEvent {\n");
		
		buffer.append("firstRow="+firstRow);
		buffer.append("\nlastRow="+lastRow);
		// source is the protected field inherited from EventObject.
		buffer.append("\nsource="+source);
		
		// Lists every changed row. The single-row constructor always supplies one element, which
		// may itself be null.
		for (int i=0; i<changes.length; i++) {
			buffer.append("\nchange["+i+"]="+changes[i]);
		}

		String type = null;

		// A type outside the four constants prints type=null.
		switch (this.type) {
		
			case TYPE_INSERT :
				type = "TYPE_INSERT";
				break;
			case TYPE_UPDATE : 
				type = "TYPE_UPDATE";
				break;
			case TYPE_REBUILT : 
				type = "TYPE_REBUILT";
			
				break;
				
			case TYPE_DELETE :
				type = "TYPE_DELETE";
				break;
		}
		
		buffer.append("\ntype="+type + "\n}");
		return buffer.toString();
				
	}

}
