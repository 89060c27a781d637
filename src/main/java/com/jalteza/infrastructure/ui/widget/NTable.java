package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.event.TableModelEvent;
import com.jalteza.infrastructure.ui.event.TableModelListener;
import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.infrastructure.ui.widget.table.TableModel;
import com.jalteza.infrastructure.ui.widget.table.TableModelRow;
import com.jalteza.util.DaemonQueuedExecutor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Table that provides enhanced api.
 */
public class NTable extends AbstractTable implements TableModelListener, DisposeListener {

   static final Logger logger = Logger.getLogger(AbstractTable.class);

   /**
    * Set while UpdateTableRunnable changes items, so that resizeColumns returns at once during an
    * update.
    */
   private boolean ignoreResize = false;   /**
    * Underlying tree model.
    */
   private TableModel model = null;
   /**
    * Column widths expressed as percentages
    */
   private float[] columnPercentages;
   /**
    * List of columns that make up the header, also reflected in the
    * TableColumn list.
    */
   private List columns = new ArrayList();
   /**
    * Whether or not sorting on columns is allowed.
    */
   private boolean allowSorting = true;
   private Composite parent;

   /**
    * Whether sorting is allowed or not.
    *
    * @return true if allowed, false otherwise.
    */
   public boolean getAllowSorting() {
       return allowSorting;
   }

   /**
    * Sets whether sorting is allowed.
    */
   public void setAllowSorting(boolean allowSorting) {
       this.allowSorting = allowSorting;
   }
/**
 * Resize requests pass through this queue and are then posted back to the display thread. It is
 * shut down when the table is disposed.
 */
DaemonQueuedExecutor executor;
/**
 * Last width seen by resizeColumns. -1 never equals a real width, so the next call always runs a
 * full resize pass.
 */
int previousTableWidth;
   /**
    * Constructs the table and fills it with the rows of the model.
    *
    * @param columns If null no columns added
    */
   public NTable(Composite parent, int style, TableModel model, List columns) {
       super(parent, style);
    	  this.executor = new DaemonQueuedExecutor();   
    	  this.previousTableWidth = -1;
       this.parent = parent;
       this.model = model;
       // Removed again on dispose, so model events do not reach a disposed table.
       model.addTableModelListener(this);
 
       this.addDisposeListener(new DisposeListener() {
           public void widgetDisposed(DisposeEvent e) {
               onDispose();
           }
       });

       if (columns != null) {
           for (int i = 0; i < columns.size(); i++) {
               // Every element must be an NTableColumn, or the cast throws ClassCastException.
               addColumn((NTableColumn) columns.get(i));
           }
       }

       this.addControlListener(new ControlAdapter() {
           public void controlResized(ControlEvent e) {
        	   // The horizontal bar is hidden on every resize, because resizeColumns fits the
        	   // columns to the visible width.
        	   NTable.this.getHorizontalBar().setVisible(false);
        	   try {
				// resizeColumns touches widgets, so it must run on the display thread. Going
				// through the executor and then asyncExec runs it after the current resize event,
				// when the new size is in place.
				executor.execute(new Runnable() {
					   public void run() {
						   
						   NTable.this.getDisplay().asyncExec(new Runnable() {
                               public void run() {

                                   resizeColumns();
                               }
                           });
					   }
				   });
			} catch (InterruptedException e1) {
				
				// If interrupted, this resize is skipped and only logged.
				logger.error("Exception executing runnable.", e1);
			}
           }
       });

       // Add initial rows.
       int rowCount = model.getRowCount();
       // The model's current rows are copied so they go through the same insert path as later
       // insert events.
       TableModelRow[] rows = new TableModelRow[rowCount];
       for (int i = 0; i < rowCount; i++) {
           Object[] displayObjects = new Object[model.getColumnCount()];
           for (int j = 0; j < displayObjects.length; j++) {
               displayObjects[j] = model.getDisplayObjectAt(i, j);
           }
           rows[i] = new TableModelRow(displayObjects, model.isTextDimmed(i), model.getValueAt(i));
       }
       // TYPE_INSERT marks an insert. With an empty model the last row is -1, so insertRows adds nothing.
       this.tableChanged(new TableModelEvent(model, rows, 0, rows.length - 1, TableModelEvent.TYPE_INSERT));
       
       	// Runs only on the first paint, then removes itself. The width is reset to -1 so that pass
       	// fully resizes the columns instead of only recalculating percentages.
       	this.addPaintListener(new PaintListener(){
       		public void paintControl(PaintEvent event){
       			NTable.this.removePaintListener(this);
       			previousTableWidth = -1;
       			try {
    				executor.execute(new Runnable() {
    					   public void run() {
    						   
    						   NTable.this.getDisplay().asyncExec(new Runnable() {
                                   public void run() {

                                       resizeColumns();
                                   }
                               });
    					   }
    				   });
    			} catch (InterruptedException e) {
    				
    				logger.error("Exception executing runnable", e);
    			}
       		}
   		  });
   }

   /**
    * Stops pending resize tasks and detaches from the model.
    */
   private void onDispose() {
       executor.shutdownNow();
       model.removeTableModelListener(this);
   }

   public void widgetDisposed(DisposeEvent e) {
	   executor.shutdownNow();
       // Guarded because the model reference may be null here.
       if (null != model) {
           model.removeTableModelListener(this);
       }
   }

   /**
    * Adds a column to this table.  Note that columns are not allowed to move.
    *
    * @param column The column to add to the end of the table.
    */
   public void addColumn(NTableColumn column) {
       // The list entry is added before the TableColumn is created, so list index and widget index
       // stay equal. Columns never move, so they stay aligned.
       columns.add(column);
       TableColumn tColumn = new TableColumn(this, column.getAlignment());
       // Pushes the stored header settings and listeners into the new widget.
       column.setColumn(tColumn);
       tColumn.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
               Widget widget = e.widget;

               if (allowSorting) {
                   // If model has any items and widget is a column attempt to do sort.
                   if ((model.getRowCount() > 0) && (widget instanceof TableColumn)) {
                       Table parent = ((TableColumn) widget).getParent();
                       TableColumn[] columns = parent.getColumns();
                       // Maps the clicked header to its position and sorts the model by that
                       // index. Nothing happens when sorting is off or the model is empty.
                       for (int i = 0; i < columns.length; i++) {
                           if (widget.equals(columns[i])) {
                               model.sort(i);
                           }
                       }
                   }
               }
           }
       });
   }

   /**
    * Removes column from this table. Note that columns are not allowed to move.
    *
    * @param index Index of column to remove.
    */
   public void removeColumn(int index) {
       // The widget and the list entry are removed at the same index to keep them aligned.
       getColumn(index).dispose();
       try {
           columns.remove(index);
       } catch (IndexOutOfBoundsException e) {
           throw new IllegalArgumentException("index out of bounds: " + index);
       }
   }

   /**
    * Get our columns.
    *
    * @return The columns that make up the header.
    */
   public List getTableColumns() {
       // Returns the internal list itself, not a copy.
       return columns;
   }

   /**
    * Get a column.
    *
    * @param index The index of the column.
    * @return The column of the specified index.
    * @throws IllegalArgumentException for an invalid index.
    */
   public NTableColumn getTableColumn(int index) {
       try {
           return (NTableColumn) columns.get(index);
       } catch (IndexOutOfBoundsException e) {
           throw new IllegalArgumentException("index out of bounds: " + index);
       }
   }

   /**
    * Return our model.
    *
    * @return The model.
    */
   public TableModel getModel() {
       return model;
   }

   /**
    * Convenience method for showing an item at the specified index.
    *
    * @param index The index of the item to show.
    */
   public void showItem(int index) {
       super.showItem(getItem(index));
   }

   /**
    * Must run this outside thread as it manipulates the UI and cannot be done
    * programmatically in another thread.
    *
    * @param event TableModelEvent
    */
   public void tableChanged(final TableModelEvent event) {
       if (event == null) {

       } else {
           // syncExec blocks the calling thread until the update has run on the display thread. A
           // null event is ignored.
           parent.getDisplay().syncExec(new UpdateTableRunnable(this, event));
       }
   }

   /**
    * Insert rows in the TableModel into this table.
    *
    * @param model    The new model.
    * @param newRows  The new rows.
    * @param firstRow The starting index.
    * @param lastRow  The ending index.
    */
   private void insertRows(TableModel model, TableModelRow[] newRows, int firstRow, int lastRow) {
       // i walks firstRow..lastRow while curNewRow indexes newRows from 0, so newRows needs
       // lastRow - firstRow + 1 entries. For rows 5..7, newRows[0..2] fill items 5..7.
       int i = firstRow;
       for (int curNewRow = 0; i <= lastRow; i++, curNewRow++) {
           TableItem item = null;
           // An index at or past the end appends the item and logs the call site.
           if (i >= getItemCount()) {
               logger.debug("WARNING: Attempting to add entry past end of tree.", new Exception("Invalid tree addition, tree size: " + getItemCount() + ", index: " + i));
               item = new TableItem(this, SWT.NONE);
           } else {
               item = new TableItem(this, SWT.NONE, i);
           }

           item.setData(newRows[curNewRow].getData());

           // Dimmed rows are drawn in dark gray.
           if (newRows[curNewRow].isDimmed()) {
               item.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
           }

           Object[] displayObjects = newRows[curNewRow].getDisplayObjects();

           for (int j = 0; j < displayObjects.length; j++) {
               Object displayElement = displayObjects[j];

               // A cell uses the renderer for its class first. Without one, an Image is shown as
               // an image and anything else as toString(). A null cell is logged and shown as one
               // space.
               if (null != displayElement) {
                   CellRenderer renderer = model.getCellRenderer(displayElement.getClass());
                   if (null != renderer) {
                       Image image = getImageForDisplayElement(renderer, displayElement);

                       String text = renderer.toString(displayElement);
                       item.setImage(j, image);

                       // A null text from the renderer leaves the cell text as it is.
                       if (null != text) {
                           item.setText(j, text);
                       }
                   } else {
                       if (displayElement instanceof Image) {
                           item.setImage(j, (Image) displayElement);
                       } else {
                           item.setText(j, displayElement.toString());
                       }
                   }
               } else {
                   logger.error("Display object is null" + ", row: " + i + ", column: " + j);
                   item.setText(j, " ");
               }
           }
       }
   }

   /**
    * Returns image for a display element.  If more than 1 row, no image is resized.
    *
    * @param renderer       Cell renderer.
    * @param displayElement Display element in the model.
    * @return The modified image.
    */
   private Image getImageForDisplayElement(CellRenderer renderer, Object displayElement) {
       Image image = renderer.toImage(displayElement);

       // The renderer's size is applied only while the table has at most one item. The item being
       // inserted already counts, so the first row inserted into an empty table is resized.
       if ((null != image) && (getItemCount() <= 1)) {
           // Resize the image to the size the renderer asks for.
           Point imageSize = renderer.getImageSize(displayElement);
           if (null != imageSize) {
               image = SWTUtils.resizeImage(image, imageSize.x, imageSize.y);
           }
       }
       return image;
   }

   /**
    * Updates rows in the specified TableModel.
    *
    * @param model    The new model.
    * @param newRows  The new rows.
    * @param firstRow The starting index.
    * @param lastRow  The end index.
    */
   private void updateRows(TableModel model, TableModelRow[] newRows, int firstRow, int lastRow) {
       int i = firstRow;
       for (int curNewRow = 0; i <= lastRow; i++, curNewRow++) {
           // Indices past the current item count are skipped; no items are created here.
           if (i < getItemCount()) {
               TableModelRow row = newRows[curNewRow];
               TableItem item = getItem(i);

               item.setData(row.getData());

               if (row.isDimmed()) {
                   item.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
               } else {
                   item.setForeground(null);
               }

               Object[] displayObjects = row.getDisplayObjects();

               for (int j = 0; j < displayObjects.length; j++) {
                   Object displayElement = displayObjects[j];

                   if (null != displayElement) {
                       CellRenderer renderer = model.getCellRenderer(displayElement.getClass());
                       if (null != renderer) {
                           Image image = getImageForDisplayElement(renderer, displayElement);
                           item.setImage(j, image);

                           String text = renderer.toString(displayElement);
                           if (null != text) {
                               item.setText(j, text);
                           }
                       } else {
                           if (displayElement instanceof Image) {
                               item.setImage(j, (Image) displayElement);
                           } else {
                               item.setText(j, displayElement.toString());
                           }
                       }
                   } else {
                       logger.error("Display object is null" + ", row: " + i + ", column: " + j);
                       item.setText(j, " ");
                   }
               }
           }
       }
   }

   /**
    * Resize columns proportionally when the table is shown or resized.
    */
   public void resizeColumns() {
	   // Refits resizable columns to the width left after fixed columns and the scroll allowance,
	   // keeping their proportions. Example: width 400, visible vertical bar 17 gives 382. A fixed
	   // 82 px column leaves 300. Shares 0.25 and 0.75 give 75 and 225.
	   boolean onlyCalculatePercentages = false;
	   if (ignoreResize || isDisposed()) return;
   	int newTableWidth = getSize().x;
    // At the same width, the current column widths (for example after a user drag) become the new
    // proportions, and nothing is resized.
    if(previousTableWidth == newTableWidth){
    	// Width unchanged: only recalculate the column percentages.
    	onlyCalculatePercentages = true;
    	columnPercentages = null;
    }
    	previousTableWidth = newTableWidth;
       // A 1 px allowance, plus the vertical bar's width when it is visible, enabled and has a
       // range.
       int scrollWidth = 1;

       ScrollBar scroll = getVerticalBar();
       if ((null != scroll) && scroll.isVisible() && scroll.isEnabled() &&
               (scroll.getMaximum() > 0)) {
           scrollWidth += scroll.getSize().x;
       }

       newTableWidth -= scrollWidth;

       int oldTableWidth = 0;
       int completeOldTableWidth = 0;
       List columns = getTableColumns();
       for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
           NTableColumn column = (NTableColumn) iterator.next();

           completeOldTableWidth += column.getWidth();

           if (column.isResizeable()) {
               oldTableWidth += column.getWidth();
           }
       }

       
       // Proportions are kept across resizes, so repeated rounding does not drift them. They are
       // rebuilt only when cleared or when the number of columns has changed.
       if (columnPercentages == null || columnPercentages.length != columns.size()) {
           columnPercentages = new float[columns.size()];
           for (int i = 0; i < columns.size(); i++) {
               NTableColumn column = (NTableColumn) columns.get(i);
               if (column.isResizeable()) {
                   columnPercentages[i] = (float) column.getWidth() / (float) oldTableWidth;
               }
           }
           
           if(onlyCalculatePercentages){
   			   return;
   		   }
       }

       // Nothing to do when the columns already fill the width exactly.
       if (this.getSize().x == completeOldTableWidth + scrollWidth) {
           return;
       }

       int newResizeableTableWidth = newTableWidth;
       for (int i = 0; i < columns.size(); i++) {
           NTableColumn column = (NTableColumn) columns.get(i);
           if (!column.isResizeable()) {
               newResizeableTableWidth -= column.getWidth();
           }
       }

       int newColumnWidths = 0;
       for (int i = 0; i < columns.size(); i++) {
           NTableColumn column = (NTableColumn) columns.get(i);

           if (column.isResizeable()) {
               column.setWidth(Math.round(columnPercentages[i] * newResizeableTableWidth));
               newColumnWidths += column.getWidth();

               // The rounding remainder goes to the last column, but only when that column is
               // resizable.
               if (i == (columns.size() - 1)) {
                   column.setWidth(column.getWidth() + (newResizeableTableWidth - newColumnWidths));
               }
           }
       }
   }

   /**
    * Runs the event loop until either shell is disposed.
    *
    * @param s   the shell whose display runs the loop
    * @param dlg the dialog being shown
    */
   private static void runEventLoop(Shell s, Shell dlg) {
       while (s != null && !s.isDisposed() && !dlg.isDisposed()) {
           try {
               if (! s.getDisplay().readAndDispatch()) {
                   s.getDisplay().sleep();
               }
           } catch (Exception e) {
               if (e instanceof SWTException &&
                   ((SWTException) e).throwable != null) {
                   // if it is a SWTException printStackTrace of the original exception instead
                   ByteArrayOutputStream baos = new ByteArrayOutputStream();
                   PrintStream stream = new PrintStream(baos);
                   Throwable t = ((SWTException) e).throwable;
                   t.printStackTrace(stream);
                   try {
                       System.err.println(baos.toString("UTF8"));
                   } catch (Exception ex) {
                       System.err.println(ex + "");
                   }
               } else {
                   System.err.println(e + "");
               }
           } catch (Throwable t) {
               System.err.println(t);
           }
       }
   }

   /**
    * Opens the dialog asynchronously on the display, starting from a new thread.
    */
   private static void exerciseDialog(final Display display, final Shell dlg) {
       new Thread() {

           public void run() {
               display.asyncExec(new Runnable() {

                   public void run() {
                       dlg.open();
                   }

               });
           }

       }.start();
   }

   /**
    * Runnable class that allows synchronous UI updating.
    */
   class UpdateTableRunnable implements Runnable {

       private TableModelEvent event;
       private NTable table;

       public UpdateTableRunnable(NTable table, TableModelEvent event) {
           this.event = event;
           this.table = table;
       }

       public void run() {
           // Read before the change so the selection can be restored afterwards.
           int idxSelected = table.getSelectionIndex();
          NTable.this.ignoreResize = true;
           // Check if we're inserting.
           if (event.getType() == TableModelEvent.TYPE_INSERT) {

               NTable.this.insertRows(event.getModel(), event.getChanges(),
                			   	   event.getFirstRow(), event.getLastRow());
               // With scroll-on-add set, the last inserted row is selected and scrolled into view.
               if(NTable.this.scrollOnAdd){
            	    NTable.this.setSelection(event.getLastRow());
           		  	table.showItem(table.getItem(event.getLastRow()));
               }
            

           } // Check if we're updating.
           else if (event.getType() == TableModelEvent.TYPE_UPDATE) {
               NTable.this.updateRows(model, event.getChanges(),
                        event.getFirstRow(), event.getLastRow());
               } // Check if we're deleting.
           else if (event.getType() == TableModelEvent.TYPE_DELETE) {
               // Removes the inclusive range firstRow..lastRow.
               NTable.this.remove(event.getFirstRow(), event.getLastRow());
               } // Check if we're refreshing the model.
           else if (event.getType() == TableModelEvent.TYPE_REBUILT) {
               // A refresh clears all items and inserts the event's rows from scratch.
               table.removeAll();
               NTable.this.insertRows(model, event.getChanges(),
                        event.getFirstRow(), event.getLastRow());
              
           }

           // If we have any rows, restore the previous selection (or the first row).
           if ((model.getRowCount() > 0)&&(!(scrollOnAdd))) {
            // No prior selection falls back to row 0. An index now past the end moves to the last
            // row: 9 with 9 rows left becomes 8. Skipped when scroll-on-add chose the selection.
            if (idxSelected < 0) {
                idxSelected = 0;
            } else if (idxSelected >= model.getRowCount()) {
                idxSelected = model.getRowCount() - 1;
            }
               table.setSelection(idxSelected);
           }
           // Resizing is allowed again only after the items and selection are settled.
           NTable.this.ignoreResize = false;
       }
   }
}
