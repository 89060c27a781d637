package com.jalteza.infrastructure.ui.widget;

import com.jalteza.util.ListenerList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Abstract Table for a Table control.  Keeps controller and ui in sync
 * including checked elements (which does not get fired by SWT by default)
 * and correct selection event.data containing the items' data.
 * 
 */
public abstract class AbstractTable extends Table {
    
    /**
     * Listeners registered through the overridden addSelectionListener live here, not in SWT, and
     * hear only what notifyListeners sends.
     */
    private final ListenerList listeners = new ListenerList(SelectionListener.class);
    
    /**
     * Cleared by any user selection or vertical scrolling, so auto-scroll stops once the user
     * takes over.
     */
    protected boolean scrollOnAdd = false;


    /**
     * Default constructor.
     * 
     * @param parent
     * @param style
     */
    public AbstractTable(final Composite parent, final int style) {
        super(parent, style);
        
        // Must go to super: this class's addSelectionListener only fills the private list, so this
        // adapter is the one bridge from real SWT events.
        super.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Checkboxes are fixed here, before notifying with fixCheckboxes false, so one
                // click flips the check state once; it must also run before notifyListeners
                // overwrites e.detail with SWT.CHECK.
                fixupCheckboxes(e, (TableItem)e.item);
                
                // Even on selection after creation, set scrollOnAdd to false
                scrollOnAdd = false;
                notifyListeners(e, true, false);
            }
            public void widgetDefaultSelected(SelectionEvent e) {
                notifyListeners(e, false, false);
            }
        });
        
        // If the user scrolls the table, stop scrolling on add
        ScrollBar bar = getVerticalBar();
        // The vertical bar is null when the table was created without V_SCROLL.
        if (bar != null) {
            bar.addSelectionListener(new SelectionAdapter() {
               public void widgetSelected(SelectionEvent e) {
                   scrollOnAdd = false;
               }
            });
        }
    }
    
    
    /**
     * This method does the work of setting the checkbox correctly when
     * the user clicks on the item.
     * 
     * <p/>If the item is not selected and the event is a check event the
     * item only becomes selected; otherwise it is selected and its check
     * state is toggled.
     * 
     * @param e   selection event that identifies what item was just picked.
     * @param selectedItem the item table item that was clicked.
     */
    private void fixupCheckboxes(SelectionEvent e, final TableItem selectedItem) {
        // Tables without the CHECK style are left untouched.
        if ((getStyle() & SWT.CHECK) == SWT.CHECK) {
            // Only a checkbox click on a row that was not yet selected leaves the check state
            // alone; every other click selects the row and flips its check.
            if (! isSelected(selectedItem) && e.detail == SWT.CHECK) {
                super.select(indexOf(selectedItem));
            } else {
                super.select(indexOf(selectedItem));
                selectedItem.setChecked(! selectedItem.getChecked());
            }
        }
    }
    
    
    /**
     * Linear scan over the current selection, compared with equals.
     */
    private boolean isSelected(final TableItem item) {
        TableItem[] selectedItems = getSelection();
        for (int i = 0; i < selectedItems.length; i++) {
            if (selectedItems[i].equals(item)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Allows subclassing of the SWT Table.
     */
    protected void checkSubclass() {
        // Do nothing
    }

    
    /**
     * Notifies the registered selection listeners, leaving checkboxes as they are.
     * 
     * @param widgetSelected
     */
    protected void notifyListeners(boolean widgetSelected) {
        notifyListeners(widgetSelected, false /* fix checkboxes */);
    }
    
    /**
     * Notifies the registered selection listeners, optionally fixing up
     * checkboxes.
     * 
     * @param widgetSelected
     * @param fixCheckboxes
     */
    protected void notifyListeners(boolean widgetSelected, boolean fixCheckboxes) {
        notifyListeners(null, widgetSelected, fixCheckboxes);
    }

    
    /**
     * Variation for use with Select-on-hover or right/left click selection.
     * 
     * @param event if not null fix event.data correctly.
     * @param widgetSelected true to fire widgetSelected, false to fire
     * 		widgetDefaultSelected.
     * @param fixCheckboxes this deals with controlling the Table checkboxes.
     */
    protected void notifyListeners(SelectionEvent event, boolean widgetSelected, boolean fixCheckboxes) {
        // The selection is read once here; the data array and the checkbox fixup both use this
        // state.
        int[] sel = getSelectionIndices();
        setSelectionInController(sel);
        
        TableItem[] items = getSelection();
        Event e = new Event();
        e.widget = this;
        // data[i] holds the item data of the i-th selected item, in getSelection order; an empty
        // selection gives an empty array.
        Object[] data = new Object[items.length];
        
        for (int i = 0; i < data.length; i++) {
            data[i] = items[i].getData();
        }
        
        e.data = data;
        if (fixCheckboxes && (getStyle() & SWT.CHECK) != 0) {
            e.detail = SWT.CHECK;
        }
        // Programmatic calls get a synthesized event whose widget is this table.
        if (null == event) {
            event = new SelectionEvent(e);
        } else {
        	// If we are called from the selection handler then
        	// reuse its event and set its detail to check.
            event.detail = SWT.CHECK;
            // A reused event has its item data replaced by the data array of every selected item.
            event.data = e.data;
        }
        
        // Fix up the checkbox of the first selected item.
        if (fixCheckboxes && sel.length > 0) {
            // Only the first selected item's checkbox is fixed, even with several rows selected.
            fixupCheckboxes(event, getItem(sel[0]));
        }
        
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            SelectionListener listener = (SelectionListener) iterator.next();
            // widgetSelected and widgetDefaultSelected are never both fired for one call.
            if (widgetSelected) {
                listener.widgetSelected(event);
            } else {
                listener.widgetDefaultSelected(event);
            }
        }
    }
    
    /**
     * Make the controller selection match.
     * 
     * @param selectedIndices
     */
    private void setSelectionInController(int[] selectedIndices) {
        List selectedItems = new ArrayList(selectedIndices.length);
        
        for (int i = 0; i < selectedIndices.length; i++) {
            selectedItems.add(getItem(selectedIndices[i]).getData());
        }
    }
    
    /**
     * Convenience method so you don't have to add SWT events stuff to your
     * client code just for a selection events.  Normal selection happens if
     * row but NOT the image/checkbox is clicked.
     * 
     * @param listener selection listener that needs to be notified
     */
    public void addSelectionListener(SelectionListener listener) {
        // Listeners added here are reached only through notifyListeners, never straight from SWT.
        listeners.add(listener);
    }
    
    /**
     * This method will remove events registered via addSelectionListener.
     * 
     * @param listener selection listener that is no longer needing notification.
     */
    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Fire some SelectionEvents.
     */
    public void select(int[] indices) {
        // Programmatic selection fires no SWT event, so these overrides notify listeners
        // themselves. They leave the check states alone.
        super.select(indices);
        notifyListeners(true /* widgetSelected */);		
    }

    /**
     * Fire some SelectionEvents.
     */
    public void select(int index) {
        super.select(index);
        notifyListeners(true /* widgetSelected */);		
    }

    /**
     * Fire some SelectionEvents.
     */
    public void select(int start, int end) {
        super.select(start, end);
        notifyListeners(true /* widgetSelected */);		
    }

    /**
     * Fire some SelectionEvents.
     */
    public void selectAll() {
        super.selectAll();
        notifyListeners(true /* widgetSelected */);
    }
    
    /**
     * Set the status of the scroll on Add variable.
     * if scrollOnAdd is set to true then if you add an
     * item to this table it'll make sure it is in view.
     * 
     * @param scroll if true also set select added element.
     */
    public void setScrollOnAdd(boolean scroll) {
        scrollOnAdd = scroll;
    }

    /**
     * @return whether added items are scrolled into view.
     */
    public boolean isScrollOnAdd() {
        return scrollOnAdd;
    }
    
    // check related code now...
    
    /**
     * Query a table item to see if it facing a checkbox that is checked.
     * Note that if this is not a Table with CHECKBOX behavior then this
     * method will return false.
     * 
     * @param index offset into the array of Items.  See getItemCount.
     * @return true if the Item at the given offset has a checkbox that is
     * turned on.  This method always returns false if this table does not
     * support CHECKBOX behavior.
     */
    public boolean isChecked(int index) {
    	// A table without the CHECK style always reports unchecked.
    	if ((getStyle() & SWT.CHECK) == 0) {
    		return false;
    	}
    	return getItem(index).getChecked();
    }
	
    /**
     * @return the number of checked items in this Table.  No big deal but
     * its implemented with getCheckedIndices() so you won't save much.
	 */
	public int getCheckedCount() {
		return getCheckedIndices().length;
	}
	
    /**
     * @return a snapshot of the items in this table that are checked.
     * If this is not CHECKBOX tree or table then returns an array
     * of zero elements.
     */
    public int[] getCheckedIndices() {
        if ((getStyle() & SWT.CHECK) == 0) {
            return new int[0];
        }
        // Sized for the worst case, then trimmed: with five items checked at 1 and 3, temp holds
        // [1, 3, 0, 0, 0] and the result is [1, 3].
        int[] temp = new int[getItemCount()];
        int count = 0;
        TableItem[] items = getItems();
        for (int i = 0; i < items.length; i++) {
        	if (items[i].getChecked()) {
        		temp[count] = i;
        		count++;
        	}
        }
        int[] indices = new int[count];
        System.arraycopy(temp, 0, indices, 0, count);
        
        return indices;
    }
    
    /**
     * Method to turn checkboxes on or off
     * 
     * @param idx an array of item indices.
     * @param value true if the checkboxes are to be turned on
     * or false if turned off. If this is not CHECKBOX tree or
     * table then this method simply returns.
     */
    public void setChecked(int[] idx, boolean value) {
        if ((getStyle() & SWT.CHECK) == 0) {
            return;
        }
        for (int i = 0; i < idx.length; i++) {
            TableItem item = getItem(idx[i]);
            item.setChecked(value);
            // Listeners are notified once per index, not once per call.
            notifyListeners(true, false);
        }
    }
    
    /**
     * Method is just a special case invocation of the array based
     * setChecked call.
     * 
     * @param idx to turn on or off.
     * @param value whether to turn &quot;true&quot; is on &quot;false&quot; is
     * off.
     */
    public void setChecked(int idx, boolean value) {
        setChecked(new int[] { idx }, value);
    }
    
    /**
     * Method turns checkboxes on or off for all elements.
     */
    public void setAllChecked(boolean value) {
        if ((getStyle() & SWT.CHECK) == 0) {
            return;
        }
        TableItem[] items = getItems();
        for (int i = 0; i < items.length; i++) {
            items[i].setChecked(value);
        }
        // Here listeners are notified once, after every item has been set.
        notifyListeners(true, false);
    }
}
