/*
 * Makes a group of SWT menu items act like radio buttons. Each added item gets one shared
 * listener, and selecting any item clears the selection of every other registered item. Items are
 * never removed, so the list grows with each addItem call.
 */
package com.jalteza.ui.widget.dashboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.MenuItem;

public class RadioMenuItemManager {
    List items = new ArrayList();
    SelectionListener selectListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            moveRadioToken(e);
        }

        private void moveRadioToken(SelectionEvent e) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                MenuItem menuItem = (MenuItem)it.next();
                // The source item is skipped so the selection SWT just gave it remains.
                if (!menuItem.equals(e.getSource())) {
                    menuItem.setSelection(false);
                }
            }
        }
    };


    public void addItem(MenuItem item) {
        items.add(item);
        item.addSelectionListener(selectListener);
    }
}
