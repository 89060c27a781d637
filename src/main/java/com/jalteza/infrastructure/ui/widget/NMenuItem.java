/*
 * A menu item driven by an Action: its text, image and accelerator come from the action, both
 * selection and default selection run action.execute(), and its enabled state is read again from
 * the action each time it is queried.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.util.Verify;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class NMenuItem extends MenuItem {
    private Action action;

    public NMenuItem(Menu parent, int style, Action action) {
        // Passing the current item count as the index appends the item at the end of the menu.
        this(parent, style, parent.getItemCount(), action);
    }

    public NMenuItem(Menu parent, int style, int index, Action action) {
        super(parent, style, index);
        
        Verify.argument(action != null, "action cannot be null.");
        
        setAction(action);
        setEnabled(action.isEnabled());
        
        super.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                NMenuItem.this.action.execute();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                NMenuItem.this.action.execute();
            }
        });
    }
    
    public boolean getEnabled() {
        // Refreshes the enabled flag from the action before answering, so a change in the action
        // shows on the next query.
        setEnabled(action.isEnabled());
        return super.getEnabled();
    }
    
    public boolean isEnabled() {
        setEnabled(action.isEnabled());
        return super.isEnabled();
    }
    
    public void setAction(Action action) {
        Verify.argument(action != null, "action cannot be null.");
        Verify.argument(action.getName() != null, "The action's name cannot be null");
        this.action = action;
        setText(action.getName());
        setImage(action.getImage());
        setAccelerator(action.getAccelerator());
    }
    
    /**
     * Left empty so SWT allows this subclass of MenuItem.
     */
    protected void checkSubclass() {
        
    }
}
