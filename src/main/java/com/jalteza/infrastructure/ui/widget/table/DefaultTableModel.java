package com.jalteza.infrastructure.ui.widget.table;

import com.jalteza.infrastructure.ui.event.TableModelEvent;
import com.jalteza.infrastructure.ui.event.TableModelListener;
import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.util.SortedList;
import com.jalteza.util.DaemonQueuedExecutor;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;

/**
 * Rows are kept as a list of Row, and each column as a parallel list of Cell. An unsorted column's
 * cell at index i belongs to row i, while the one sorted column orders its cells by
 * CellComparator. Listener events are passed to listenerExecutor instead of being called inline.
 */
public class DefaultTableModel implements TableModel {
	/**
	 * defaultTableModelClass is declared with no initializer, so the value assigned here during
	 * static initialization is kept.
	 */
	private static final Logger logger = Logger
			.getLogger((DefaultTableModel.defaultTableModelClass == null) ? 
					(defaultTableModelClass = classForName( "com.jalteza.infrastructure.ui.widget.table.DefaultTableModel") ) :	
							DefaultTableModel.defaultTableModelClass );

	ArrayList rows = new ArrayList();
	ArrayList columns = new ArrayList();
	HashMap comparators = new HashMap();
	HashMap renderers = new HashMap();

	private List listeners = new ArrayList();

	/**
	 * -1 means unsorted. Otherwise this is the index in columns of the SortedColumn, and every add
	 * must place the row by that column's order.
	 */
	int sortedColumn = -1;
	boolean isAscendingSortOrder = true;

	DaemonQueuedExecutor listenerExecutor = new DaemonQueuedExecutor();

	/**
	 * A null search value matches a row whose value is null. Other values are matched with equals
	 * on the row value.
	 */
	public boolean contains(Object searchValue) {
		synchronized (rows) {
			for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				Object value = row.getValue();
				if (null == value && null == searchValue)
					return true;
				if (null != value && value.equals(searchValue))
					return true;
			}
		}
		return false;
	}

	/**
	 * Adds a new row to the table model.
	 * 
	 * @param value
	 *            the unique table value for this new row.
	 * @param displayObjects
	 *            the list of objects to display in each column.
	 */
	public void addRow(Object value, List displayObjects) {
		// Appends at the current size, unless a sort is active, in which case doActualRowAdd picks
		// the position.
		internalAddRow(rows.size(), value, displayObjects, false);
	}

	/**
	 * Adds a new row to the table model.
	 * 
	 * @param value
	 *            the unique table value for this new row.
	 * @param displayObjects
	 *            the list of objects to display in each column.
	 * @param isDimmed
	 *            a flag indicating if this text should be dimmed.
	 */
	public void addRow(Object value, List displayObjects, boolean isDimmed) {
		internalAddRow(rows.size(), value, displayObjects, isDimmed);
	}

	/**
	 * Adds a new row to the table model.
	 * 
	 * @param value
	 *            the unique table value for this new row.
	 * @param displayObjects
	 *            the objects to display in each column.
	 */
	public void addRow(Object value, Object[] displayObjects) {
		/*
		 * TODO: If performance becomes an issue, change to add new rows using
		 * arrays as opposed to lists.
		 */
		ArrayList list = new ArrayList();
		// Each array element becomes one column's display object. An empty array gives a row with
		// no cells.
		for (int i = 0; i < displayObjects.length; i++) {
			list.add(displayObjects[i]);
		}
		internalAddRow(rows.size(), value, list, false);
	}

	/**
	 * Adds a new row to the table model.
	 * 
	 * @param value
	 *            the unique table value for this new row.
	 * @param displayObjects
	 *            the list of objects to display in each column.
	 */
	public void addRow(int rowIndex, Object value, List displayObjects) {
		internalAddRow(rowIndex, value, displayObjects, false);
	}

	/**
	 * Adds a new row to the table model.
	 * 
	 * @param value
	 *            the unique table value for this new row.
	 * @param displayObjects
	 *            the list of objects to display in each column.
	 * @param isDimmed
	 *            a flag indicating if this text should be dimmed.
	 */
	public void addRow(int rowIndex, Object value, List displayObjects,
			boolean isDimmed) {
		internalAddRow(rowIndex, value, displayObjects, isDimmed);
	}

	private void internalAddRow(int rowIndex, Object value,
			List displayObjects, boolean isDimmed) {
		/*
		 * setDisplayObject() handles changing the size of the columns list.
		 */
		rowIndex = doActualRowAdd(rows, columns, rowIndex, value, displayObjects,
				isDimmed);

		// rowIndex here is the index where the row actually went, which can differ from the
		// requested index when the table is sorted.
		TableModelRow row = new TableModelRow(displayObjects.toArray(),
				isDimmed, value);
		notifyListeners(new TableModelEvent(this, row, rowIndex, TableModelEvent.TYPE_INSERT));
	}

	/**
	 * When sorted, the requested rowIndex is ignored. Precondition: displayObjects has more than
	 * sortedColumn entries, otherwise get throws. The Row holds displayObjects itself, not a copy.
	 */
	private int doActualRowAdd(List rowTable, List colTable, int rowIndex, Object value, List displayObjects,
			boolean isDimmed) {
		Row row = new Row(value, displayObjects);
		row.setDimmed(isDimmed);
		synchronized (rowTable) {
			if (sortedColumn >= 0) {
				// we have to find out where we should insert this row
				Column column = (Column) columns.get(sortedColumn);
				// This probe cell finds where the sorted column would place the new value. It is
				// removed again so that setDisplayObject adds the real cell.
				Cell cell = new Cell(row, displayObjects.get(sortedColumn));
				column.add(cell);
				rowIndex = column.indexOf(cell);
				column.remove(cell);
			}
			// The row must be in rowTable before the column loop, because setDisplayObject looks
			// it up by rowIndex.
			rowTable.add(rowIndex, row);
		}

		int size = displayObjects.size();
		// Columns are created in index order here. setDisplayObject can only append a column at
		// index size, so a larger gap would throw.
		for (int i = 0; i < size; i++) {
			Object displayObject = displayObjects.get(i);
			setDisplayObject(rowTable, colTable, rowIndex, i, displayObject);
		}
		return rowIndex;
	}

	/**
	 * An unknown value is ignored. A null value throws NullPointerException inside getIndex.
	 */
	public void setRowDimmed(Object value, boolean dimmed) {
		synchronized (rows) {
			int index = getIndex(value);
			if (index >= 0)
				setRowDimmed(index, dimmed);
		}
	}

	/**
	 * rows.get throws for an out-of-range index, so the null check only covers a stored null.
	 */
	public void setRowDimmed(int index, boolean dimmed) {
		synchronized (rows) {
			Row row = (Row) rows.get(index);
			if (null != row) {
				row.setDimmed(dimmed);
				TableModelRow tmRow = getTableModelRow(index);

				notifyListeners(new TableModelEvent(this, tmRow, index, TableModelEvent.TYPE_UPDATE));
			}
		}
	}

	/**
	 * Removing a value not in the table does nothing.
	 */
	public void removeRow(Object value) {
		int index = getIndex(value);
		if (index < 0)
			return;
		internalRemoveRow(index);
	}

	public void removeRow(int rowIndex) {
		internalRemoveRow(rowIndex);
	}

	/**
	 * Builds a snapshot from the columns. For the sorted column this reads the cell at that
	 * position in sorted order.
	 */
	private TableModelRow getTableModelRow(int index) {
		Object[] displayObjects = new Object[getColumnCount()];
		for (int j = 0; j < displayObjects.length; j++) {
			Object cellValue = getDisplayObjectAt(index, j);
			displayObjects[j] = cellValue;
		}

		return new TableModelRow(displayObjects, isTextDimmed(index),
				getValueAt(index));
	}

	private void internalRemoveRow(int rowIndex) {
		TableModelRow oldRow = null;
		synchronized (rows) {
			// The snapshot is taken before removal so the event still describes the deleted row.
			oldRow = getTableModelRow(rowIndex);

			// remove this row from every column
			int size = columns.size();
			for (int i = 0; i < size; i++) {
				Column column = (Column) columns.get(i);
				if (null != column)
					column.remove(rowIndex);
			}
			rows.remove(rowIndex);
		}

		// TYPE_DELETE is only sent from here.
		notifyListeners(new TableModelEvent(this, oldRow, rowIndex, TableModelEvent.TYPE_DELETE));
	}

	/**
	 * The caller's array is sorted in place. Out-of-range indices are skipped. A duplicate index
	 * removes the row that has moved into that slot, so [2, 2] removes the original rows 2 and 3.
	 */
	public void removeRows(int[] indices) {
		Arrays.sort(indices);

		// remove in descending order so that earlier removals don't shift the
		// indices still to be removed
		for (int i = indices.length - 1; i >= 0; i--) {
			try {
				removeRow(indices[i]);
			} catch (IndexOutOfBoundsException iobe) {
			}
		}
	}

	/**
	 * The lists are replaced rather than cleared. Any reference taken earlier under
	 * synchronized(rows) guards the old list.
	 */
	public void clear() {
		this.rows = new ArrayList();
		this.columns = new ArrayList();

		// now reset the sort ( recreate a new sorted column)
		if (sortedColumn >= 0) {
			// The sort survives clear. For example, sortedColumn 2 gives [UnSorted, UnSorted,
			// Sorted], so a later add can still read columns.get(sortedColumn).
			for (int i = 0; i <= sortedColumn; i++) {
				if (i == sortedColumn) {
					SortedColumn sortColumn = new SortedColumn(
							isAscendingSortOrder);
					sortColumn.setComparator(new CellComparator());
					columns.add(sortColumn);
				} else {
					columns.add(new UnSortedColumn());
				}
			}
		}

		notifyListeners(new TableModelEvent(this, new TableModelRow[0], 0, 0,
				TableModelEvent.TYPE_REBUILT));
	}

	/**
	 * A column is created only when columnIndex equals colTable.size(). In a SortedColumn the cell
	 * goes where the comparator puts it. In an unsorted column it is inserted at rowIndex,
	 * shifting the later cells down.
	 */
	private void setDisplayObject(List rowTable, List colTable, int rowIndex,
			int columnIndex, Object displayObject) {
		Row row = (Row) rowTable.get(rowIndex);

		Column column = null;

		if (colTable.size() <= columnIndex) {
			if ((sortedColumn >= 0) && (columnIndex == sortedColumn)) {
				column = new SortedColumn(isAscendingSortOrder);
			} else {
				column = new UnSortedColumn();
			}
			colTable.add(columnIndex, column);
		} else {
			column = (Column) colTable.get(columnIndex);
		}

		if (column instanceof SortedColumn) {
			column.add(new Cell(row, displayObject));
		} else {
			column.add(rowIndex, new Cell(row, displayObject));
		}
	}

	/**
	 * @see TableModel#getRowCount()
	 */
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * @see TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * @see TableModel#getValueAt(int)
	 */
	public Object getValueAt(int rowIndex) {
		Row row = (Row) rows.get(rowIndex);
		return row.getValue();
	}

	/**
	 * Returns an empty array when there are no rows.
	 */
	public Object[] getValues() {
		Object[] values = new Object[0];
		if (rows.size() > 0) {
			synchronized (rows) {
				values = new Object[rows.size()];
				int size = rows.size();
				for (int i = 0; i < size; i++) {
					Row row = (Row) rows.get(i);
					values[i] = row.getValue();
				}
			}
		}
		return values;
	}

	/**
	 * @see TableModel#setValueAt(int, Object)
	 */
	public void setValueAt(int rowIndex, Object value) {
		Row row = (Row) rows.get(rowIndex);
		if (null != row) {
			row.setValue(value);
			notifyListeners(new TableModelEvent(this,
					getTableModelRow(rowIndex), rowIndex, TableModelEvent.TYPE_UPDATE));
		}
	}

	public void setImageAt(int rowIndex, int colIndex, Image image) {
		// A rowIndex at or past the row count is ignored. Negative indexes are not checked here.
		if (rowIndex < getRowCount()) {
			replaceDisplayObject(rowIndex, colIndex, image);
			notifyListeners(new TableModelEvent(this,
					getTableModelRow(rowIndex), rowIndex, TableModelEvent.TYPE_UPDATE));
		}
	}

	public void setTextAt(int rowIndex, int colIndex, String text) {
		if (rowIndex < getRowCount()) {
			replaceDisplayObject(rowIndex, colIndex, text);
			notifyListeners(new TableModelEvent(this,
					getTableModelRow(rowIndex), rowIndex, TableModelEvent.TYPE_UPDATE));
		}
	}

	private void replaceDisplayObject(int rowIndex, int colIndex, Object displayObject) {
		Row row = (Row) rows.get(rowIndex);
		if (colIndex < columns.size()) {
			Column column = (Column) columns.get(colIndex);
			Cell cell = new Cell(row, displayObject);
			if (column instanceof SortedColumn) {
				column.remove(rowIndex);
				column.add(cell);
			} else {
				column.set(rowIndex, cell);
			}
		} else {
			setDisplayObject(rows, columns, rowIndex, colIndex, displayObject);
		}
		List list = new ArrayList(row.getDisplayObjects());
		if (colIndex < list.size())
			list.set(colIndex, displayObject);
		else if (colIndex == list.size())
			list.add(displayObject);
		row.setDisplayObjects(list);
		// The edited cell may move in the sorted column, so the rows follow it.
		if (colIndex == sortedColumn)
			sort(colIndex);
	}

	public void setTextDimmed(int rowIndex, boolean dimmed) {
		Row row = (Row) rows.get(rowIndex);
		if (null != row) {
			row.setDimmed(dimmed);
			notifyListeners(new TableModelEvent(this,
					getTableModelRow(rowIndex), rowIndex, TableModelEvent.TYPE_UPDATE));
		}
	}

	/**
	 * @see TableModel#isTextDimmed(int)
	 */
	public boolean isTextDimmed(int rowIndex) {
		Row row = (Row) rows.get(rowIndex);
		if (null != row) {
			return row.isDimmed();
		}
		return false;
	}

	/**
	 * @see TableModel#addTableModelListener(TableModelListener)
	 */
	public void addTableModelListener(TableModelListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * @see TableModel#removeTableModelListener(TableModelListener)
	 */
	public synchronized void removeTableModelListener(TableModelListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * @return a shallow copy of the table model listeners
	 */
	protected List getListeners() {
		List list = null;
		synchronized (listeners) {
			list = (ArrayList) ((ArrayList) listeners).clone();
		}
		return list;
	}

	/**
	 * @see TableModel#getDisplayObjectAt(int, int)
	 */
	public Object getDisplayObjectAt(int rowIndex, int columnIndex) {
		Column column = (Column) columns.get(columnIndex);
		return ((Cell) column.get(rowIndex)).getDisplayObject();
	}

	/**
	 * @see TableModel#setComparator(Class, Comparator)
	 */
	public void setComparator(Class clazz, Comparator comparator) {
		comparators.put(clazz, comparator);
	}

	public boolean isSorted() {
		return (sortedColumn >= 0);
	}

	/**
	 * @see TableModel#sort(int )
	 */
	public void sort(int colIndex) {
		/* Use the current sort order */
		sort(colIndex, isAscendingSortOrder);
	}

	/**
	 * Rebuilds rows and columns in the order of the sorted column. For example, column values b,
	 * a, c give rows a, b, c.
	 */
	public void sort(int colIndex, boolean ascending) {
		/*
		 * The idea is to copy the column into a sorted list, dump the data
		 * from the original rows and columns into new rows and columns, then
		 * replace the column in the new list with the sorted column; at the
		 * end, replace the original rows and columns with the new rows and
		 * columns
		 */
		isAscendingSortOrder = ascending;

		Column column = (Column) columns.get(colIndex);
		if (column instanceof SortedColumn) {
			// re-sort the existing sorted column
			((SortedColumn) column).setSortOrderIsAscending(ascending);
			((SortedColumn) column).sort();
		} else {
			SortedColumn sortColumn = new SortedColumn(ascending);
			sortColumn.setComparator(new CellComparator());
			sortColumn.addAll(column);
			column = sortColumn;
		}

		// This must be -1 during the rebuild so that doActualRowAdd appends in iteration order and
		// setDisplayObject creates only UnSortedColumns.
		sortedColumn = -1;
		ArrayList newRows = new ArrayList();
		ArrayList newCols = new ArrayList();

		Row row;
		Cell cell;
		for (Iterator iterator = column.iterator(); iterator.hasNext();) {
			cell = (Cell) iterator.next();
			row = cell.getRow();
			doActualRowAdd(newRows, newCols, newRows.size(), row.getValue(),
					row.getDisplayObjects(), row.isDimmed());
		}

		columns = newCols;
		while (columns.size() <= colIndex)
			columns.add(new UnSortedColumn());
		
		// Swaps the rebuilt unsorted column at colIndex for the sorted one.
		columns.remove(colIndex);
		columns.add(colIndex,column);
		this.rows = newRows;
		
		sortedColumn = colIndex;

		// This local array shadows the rows field. getTableModelRow still reads the field that was
		// just replaced.
		TableModelRow[] rows = new TableModelRow[getRowCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = getTableModelRow(i);

		// On an empty table the end index passed is -1.
		notifyListeners(new TableModelEvent(this, rows, 0, rows.length - 1,
				TableModelEvent.TYPE_REBUILT));

	}

	/**
	 * @see TableModel#setCellRenderer(Class, CellRenderer)
	 */
	public void setCellRenderer(Class clazz, CellRenderer renderer) {
		renderers.put(clazz, renderer);
	}

	/**
	 * @see TableModel#getCellRenderer(Class)
	 */
	public CellRenderer getCellRenderer(Class clazz) {
		return (CellRenderer) renderers.get(clazz);
	}

	/**
	 * Compares the cells on the basis of the display object.
	 */
	class CellComparator extends NComparator {
		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object o1, Object o2) {
			// Strings are compared with the default-locale Collator at TERTIARY strength. Other
			// Comparables use compareTo, which can throw ClassCastException for mixed types.
			// Non-comparables, such as images, and null display objects compare as 0, whatever
			// the sort order.
			Object sort1 = ((Cell) o1).getDisplayObject();
			Object sort2 = ((Cell) o2).getDisplayObject();
			if (sort1 instanceof Comparable && sort2 instanceof Comparable) {
				int result;
				if (sort1 instanceof String && sort2 instanceof String) {
					Collator collator = Collator.getInstance();
					collator.setStrength(Collator.TERTIARY);
					result = collator.compare((String) sort1, (String) sort2);
				} else {
					result = ((Comparable) sort1).compareTo(sort2);
				}
				if (isSortOrderAscending()) {
					return result;
				}
				return -result;
			}
			return 0;
		}
	}

	/**
	 * @see TableModel#getIndex(Object)
	 */
	public int getIndex(Object value) {
		// Returns the first matching row, or -1. A null value throws NullPointerException.
		synchronized (rows) {
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				Row row = (Row) rows.get(i);
				if (value.equals(row.getValue()))
					return i;
			}
		}

		return -1;
	}

	private void notifyListeners(TableModelEvent event) {
		// should queue up all the notifies so that they occur in the order
		// we want
		try {
			synchronized (listeners) {
				// Copies the listener list under the lock so that adds and removes after this call
				// do not change who receives this event. Only failures while queuing are logged
				// here.
				List list = (ArrayList) ((ArrayList) listeners).clone();
				listenerExecutor.execute(new NotifyRunnable(list, event));

			}
		} catch (Throwable t) {
			logger.info("Exception notifying table listener.\nSending event: "
					+ event, t);
		}
	}

	/**
	 * An exception from one listener ends delivery of this event to the remaining listeners.
	 */
	class NotifyRunnable implements Runnable {
		List listeners;
		TableModelEvent event;

		public NotifyRunnable(List listeners, TableModelEvent event) {
			this.listeners = listeners;
			this.event = event;
		}

		public void run() {
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				TableModelListener listener = (TableModelListener) iterator
						.next();
				listener.tableChanged(event);
			}
		}
	}

	class UnSortedColumn extends ArrayList implements Column {
	}

	class SortedColumn extends SortedList implements Column {
		public SortedColumn(boolean isAscending) {
			super(isAscending);
		}
	}

	/**
	 * Lets the rows and columns lists hold both sorted and unsorted columns.
	 */
	interface Column extends List {
	}

	class Row {
		private boolean dimmed = false;
		private Object value;
		private List displayObjects;

		public Row(Object value, List displayObjects) {
			this.value = value;
			this.displayObjects = displayObjects;
		}

		public Object getValue() {
			return value;
		}

		public boolean isDimmed() {
			return dimmed;
		}

		public void setDimmed(boolean dimmed) {
			this.dimmed = dimmed;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public List getDisplayObjects() {
			return displayObjects;
		}

		public void setDisplayObjects(List displayObjects) {
			this.displayObjects = displayObjects;
		}

		public void setDisplayObject(int index, Object displayObject) {
			this.displayObjects.set(index, displayObject);
		}
	}

	/**
	 * The cell keeps its Row so that the sorted column's order can be turned back into rows.
	 */
	class Cell {
		private Row row;
		private Object displayObject;

		public Cell(Row row, Object displayObject) {
			this.row = row;
			this.displayObject = displayObject;
		}

		public Row getRow() {
			return row;
		}

		public Object getDisplayObject() {
			return displayObject;
		}

	}
	static Class defaultTableModelClass;
	/**
	 * A missing class is rethrown as NoClassDefFoundError, with the original exception kept as the
	 * cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName( className );
		} catch (ClassNotFoundException  cnfe ) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( cnfe );
		}
	}
}
