/*
 * Displays a ListModel's elements as table rows and keeps the rows in step with model change
 * events. The constructor adds optional columns, fills rows from the model without a rebuild
 * event, and registers for model events and disposal; setModel swaps the model being listened to.
 * Each model event runs on the display thread through UpdateListRunnable, which rebuilds all rows,
 * inserts a row, removes one or rewrites one. Labels and images come from the model's CellRenderer
 * when there is one, with the element's own image as fallback. Hovering over a row shows the
 * renderer's tooltip.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.event.ListModelChangedEvent;
import com.jalteza.infrastructure.ui.event.ListModelListener;
import com.jalteza.infrastructure.ui.util.CellRenderer;
import com.jalteza.infrastructure.ui.widget.list.ListElement;
import com.jalteza.infrastructure.ui.widget.list.ListModel;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class NList extends AbstractTable implements ListModelListener, DisposeListener
{     
    private static final Logger logger = Logger.getLogger(NList.class);
    /**
     * When set, this font is applied to every existing row and to each row added later.
     */
    private Font itemFont = null;
  
    
    public static void main(String[] args) {
    }
    
    
    /**
     * The model whose events this table listens to; it is replaced only through setModel.
     */
    private ListModel _model;

    public NList(Composite parent, int style, ListModel listModel) {
        this(parent, style, listModel, null);
    }

    
    public NList(Composite parent, int style, ListModel listModel, NTableColumn[] columns) {
        super(parent, style);
        
        // Columns are created before the model fills rows, so addEntries sees the final column
        // count.
        if (columns != null) {
        	for (int i = 0; i < columns.length; i++) {
				addColumn(columns[i]);
			}
        }
        
        setModel(listModel, false);
        Layout layout = parent.getLayout();
        
        // Fill layout data is set only when the parent uses a GridLayout, since GridData is read
        // only by that layout.
        if (layout instanceof GridLayout) {
            setLayoutData(new GridData(GridData.FILL_BOTH));
        }
        
        listenForTooltipChanges();
        
        addDisposeListener(this);
    }
    
    /**
     * The row the last tooltip was set for; hoverSync guards it between the hover and move
     * listeners.
     */
    private TableItem hoverItem;
    private final Object hoverSync = new Object();
       
  private void listenForTooltipChanges() {
      this.setToolTipText("TOOL TIP");
      this.setToolTipText("");

      this.addMouseTrackListener(new MouseTrackAdapter() {
          public void mouseHover(MouseEvent e) {
              // Looks up the row under the pointer; empty space gives null and leaves the current
              // tooltip unchanged.
              TableItem item = NList.this.getItem(new Point(e.x, e.y));
              if (item == null) {
                  return;
              }
              
              CellRenderer renderer = NList.this._model.getLabelRenderer();
              if (renderer != null) {
                  synchronized (hoverSync) {
                      hoverItem = item;
                      NList.this.setToolTipText(renderer.getToolTip(item.getData()));
                  }
              }
          } //end mouseHover
      });     
      
      this.addMouseMoveListener(new MouseMoveListener() {
          public void mouseMove(MouseEvent e) {
              synchronized(hoverSync) {
                  TableItem item = NList.this.getItem(new Point(e.x, e.y));
                  // Moving onto any other row, or off the rows, clears the tooltip; hoverItem
                  // itself stays set.
                  if (hoverItem != null && !hoverItem.equals(item)) {
                      NList.this.setToolTipText("");
                  }         
              }                
          }                 
      });      
  }


    public Font getItemFont() {
        return itemFont;
    }

    public void setItemFont(Font itemFont) {
        this.itemFont = itemFont;
        
        TableItem[] items = getItems();
        
        for (int i = 0; i < items.length; i++) {
            TableItem item = items[i];
            item.setFont(itemFont);
        }
    }
    
    protected void addEntries(ListElement[] elements) {
    	
    	// The image always goes to column 0, and the text moves to column 1 only when there are
    	// exactly two columns. Example: with 2 columns the text lands in column 1; with 1 or 3
    	// columns it lands in column 0.
    	int colImage = 0;
    	int colText = 0;
    	
    	if(2 == getColumnCount())
    		colText = 1;
    	
        for (int i = 0; i < elements.length; i++) {
            TableItem item = new TableItem(this, SWT.NONE);
            
            CellRenderer renderer = _model.getLabelRenderer();
            
            if (null != renderer) {
            	item.setText(colText, renderer.toString(elements[i].getLabel()));
                item.setImage(colImage, renderer.toImage(elements[i].getLabel()));
            }
            else {
                item.setText(colText, elements[i].getLabel().toString());
            }
            
            // The element's own image is used when there is no renderer or the renderer gives no
            // image for the label.
            if (renderer == null || renderer.toImage(elements[i].getLabel()) == null) {
                item.setImage(colImage, elements[i].getImage());
            }
            
            item.setData(elements[i].getData());
 
            
            if (null != itemFont) {
                item.setFont(itemFont);
            }
        }
    }
    
	public void addColumn(NTableColumn column)
	{
		TableColumn tColumn = new TableColumn(this, column.getAlignment());
    	tColumn.setWidth(column.getWidth());
    	// Links the wrapper to the SWT column it now describes.
    	column.setColumn(tColumn);
    	
    	tColumn.addListener(SWT.Paint, new Listener() {

			public void handleEvent(Event event) {
				System.err.println("Column paint event received");				
			}
    		
    	});
    	
	}
    
    public ListModel getModel() {
        return _model;
    }
    
    public void setModel(ListModel newModel) {
        setModel(newModel, true);
    }
    
    private void setModel(ListModel newModel, boolean rebuild) {
        
    	// The old model is detached first so its events no longer reach this table.
    	if (_model != null) {
            _model.removeListModelListener(this);
        }
        
        _model = newModel;
        
        addEntries(_model.getListElements());
        _model.addListModelListener(this);
        
        // With rebuild, the LIST_REBUILT event removes all rows, including those just added by
        // addEntries, and re-adds the model's elements, so rows from the previous model go away.
        // The constructor skips this step because the table starts empty.
        if ( rebuild ) {
        	// rebuild event
        	listChanged(new ListModelChangedEvent(_model, _model.getListElements(), ListModelChangedEvent.LIST_REBUILT));
        }    	
    }
    
    public void widgetDisposed(DisposeEvent e) {
        // Stops the current model from calling back into a disposed table.
        _model.removeListModelListener(this);
    }

    public void listChanged(ListModelChangedEvent e) {
        updateList(e);
    }
    
    protected void updateList(ListModelChangedEvent e) {
        // syncExec runs the update on the display thread and blocks the caller until it finishes,
        // so model events from other threads are applied in order.
        getDisplay().syncExec(new UpdateListRunnable(this, e));
    }
    
    class UpdateListRunnable implements Runnable {
        private ListModelChangedEvent event;
        private NList list;
        
        public UpdateListRunnable(NList list, ListModelChangedEvent event) {
            this.event = event;
            this.list = list;
        }
        
        public void run() {
        	try {
        		int colImage = 0;
        		int colText = 0;
        		
        		// Same column rule as addEntries.
        		if(2 == getColumnCount())
        			colText = 1;
        		
        		// event types: rebuild, add, remove, change
        		if (ListModelChangedEvent.LIST_REBUILT == event.getType()) {
                    list.removeAll();
                    // A rebuild discards every row and refills the table from the event's element
                    // array.
                    addEntries(event.getChanges());
                } else if (ListModelChangedEvent.ELEMENT_ADDED == event.getType()) {
                    ListModel model = event.getModel();
                    ListElement[] elements = event.getChanges();
                    // Only the first changed element is turned into a row.
                    ListElement chgElement = elements[0];

                    int updateIdx = event.getUpdateIndex();
                	
                    TableItem item = null;
                	// Inserts at the event index when it points at an existing row, otherwise
                	// appends. Example: with 5 rows, index 2 inserts before the third row, while
                	// index 5 or -1 appends.
                	if (updateIdx >= 0 && updateIdx < list.getItemCount()) {
                		item = new TableItem(list, SWT.NONE, updateIdx);
                	}
                	else {
                		item = new TableItem(list, SWT.NONE);
                	}
                    
                    CellRenderer renderer = model.getLabelRenderer();
                    if (null != renderer) {
                    	item.setText(colText, renderer.toString(chgElement.getLabel()));
                        item.setImage(colImage, renderer.toImage(chgElement.getLabel()));
                    }
                    else {
                        item.setText(colText, chgElement.getLabel().toString());
                    }
                    
                    if (renderer == null || renderer.toImage(chgElement.getLabel()) == null) {
                        item.setImage(colImage, chgElement.getImage());
                    }
                    
                    item.setData(chgElement.getData());

                    if (null != itemFont) {
                        item.setFont(itemFont);
                    }

                    // scrollOnAdd, which is not declared in this class, makes the new row selected
                    // and scrolled into view.
                    if (scrollOnAdd) {
                    	setSelection(list.indexOf(item));
                        list.showItem(item);
                    }
                } else if (ListModelChangedEvent.ELEMENT_REMOVED == event.getType()) {
                    int updateIdx = event.getUpdateIndex();
                    // SWT's getItem throws for an index outside 0 to count-1, and that exception
                    // reaches the catch below.
                    TableItem item = list.getItem(updateIdx);
                    if (null != item) {
                        item.dispose();
                    }
                } else if (ListModelChangedEvent.ELEMENT_UPDATED == event.getType()) {
                    ListModel model = event.getModel();
                    ListElement[] elements = event.getChanges();
                    ListElement chgElement = elements[0];
                    CellRenderer renderer = model.getLabelRenderer();

                    int updateIdx = event.getUpdateIndex();
                    // Updates rewrite the text, image and data of the existing row in place; no
                    // row is created or moved.
                    TableItem item = list.getItem(updateIdx);
                    if (null != item) {
                        if (null != renderer) {
                        	item.setText(colText, renderer.toString(chgElement.getLabel()));
                            item.setImage(colImage, renderer.toImage(chgElement.getLabel()));
                        }
                        else {
                            item.setText(colText, chgElement.getLabel().toString());
                        }
                        
                        if (renderer == null || renderer.toImage(chgElement.getLabel()) == null) {
                            item.setImage(colImage, chgElement.getImage());
                        }
                        
                        item.setData(chgElement.getData());
                    }
                }
            } catch (RuntimeException e ) {
                // Logs the index, row count, model size and event type, then rethrows so the
                // failure reaches the syncExec caller.
                logger.info("Exception updating list, updateIdx: " + event.getUpdateIndex() + ", list size: " + list.getItemCount());
                logger.info("Exception updating list, model size: " + event.getModel().getSize());
                logger.info("Exception updating list, event type: " + event.getType());
                logger.info("Exception updating list", e);
                throw e;
            }
        }
    }
}
