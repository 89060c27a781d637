/*
 * A tab folder whose items are Tabs, which can be registered under string keys for lookup and
 * selection. Selecting a tab by user action, by index or by key calls paint on the newly selected
 * tab. A dispose listener on each registered tab removes its key, so containsTab turns false once
 * the tab is gone.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.Verify;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class NTabFolder extends TabFolder {
    /**
     * Maps each key to its Tab; adding a key again replaces the earlier tab.
     */
    private HashMap keysToTabs = new HashMap();
    
    public NTabFolder(Composite parent) {
        super(parent, SWT.NONE);
        setLayoutData(new GridData(GridData.FILL_BOTH));
        
        super.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                if (e.item != null) {
                    // Assumes every item in this folder is a Tab.
                    Tab tab = (Tab) e.item;
                    tab.paint();
                }
            }
        });
    }
    
    public void addTab(final String key, Tab tab) {
        Verify.argument(key != null, "key cannot be null.");
        Verify.argument(tab != null, "tab cannot be null");
        Verify.argument(equals(tab.getParent()), "tab's parent must be this tab folder.");
        
        keysToTabs.put(key, tab);
        tab.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                // Removes the key only if it still maps to the disposed tab, so a newer tab
                // registered under the same key is kept.
                if (keysToTabs.get(key) == e.widget) keysToTabs.remove(key);
            }
        });
    }
    
    public Tab getSelectedTab() {
        int selectedIndex = getSelectionIndex();
        if (selectedIndex < 0) return null;
        return (Tab) getItem(selectedIndex);
    }
    
    public boolean containsTab(String key) {
        Verify.argument(key != null, "key cannot be null.");
        return keysToTabs.get(key) != null;
    }
    
    public int getTabCount() {
        return getItemCount();
    }
    
    public void setSelection(int index) {
        // The index must lie in 0 to tab count minus 1.
        Verify.index(index >= 0 && index < getTabCount(), "Invalid index.");
        
        super.setSelection(index);
        Tab tab = (Tab) getItem(index);
        assert tab != null;
        tab.paint();
    }
   
    public void setSelection(String key) {
        Verify.argument(key != null, "key cannot be null.");
        
        Tab tab = (Tab) keysToTabs.get(key);
        // An unknown key selects nothing and paints nothing.
        if (tab != null) {
            super.setSelection(new TabItem[] { tab });
            tab.paint();
        }
    }
    
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
    
    /**
     * Always reports SWTUtils.TAB_COLOR, whatever background was set.
     */
    public Color getBackground() {
        return SWTUtils.TAB_COLOR;
    }

}
