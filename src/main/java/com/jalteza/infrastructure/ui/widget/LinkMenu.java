/*
 * Builds a vertical menu of titled groups of action links. Callers register group ids in display
 * order with addGroup and attach Action objects with addLink. The default group is registered
 * first with an empty title, so its links appear without a heading. Nothing is built until the
 * first paint, when createMenu makes one canvas per group that has links, adds a bold title and a
 * rule under it when the title is non-empty, and then adds one ActionLink per action. A static
 * bold font is shared by all menus and freed when the last live menu is disposed.
 */
package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.MultiHashMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LinkMenu extends Canvas {
    private static final String DEFAULT_GROUP = "default_group";
    private static final String DEFAULT_GROUP_LABEL = "";
    /**
     * Static, so all instances share one font, and disposing the last live instance disposes it;
     * getBoldFont creates it again once it is disposed.
     */
    private static Font BOLD_FONT;
    /**
     * Counts menus that have been constructed and not yet disposed; when it drops to zero, the
     * dispose listener disposes BOLD_FONT.
     */
    private static int liveMenus = 0;
    /**
     * Maps each group id to the list of actions added for it, in the order they were added.
     */
    private MultiHashMap groupIdToActionMap;
    private HashMap groupToTitle;
    /**
     * Display order of groups; a link whose group id never appears here is never shown.
     */
    private List orderedGroups;
    /**
     * Set before createMenu runs so the menu is built only once; groups and links added after the
     * first paint are not shown.
     */
    private boolean alreadyPainted = false;
    
    public LinkMenu(Composite parent) {
        super(parent, SWT.NONE);
        groupIdToActionMap = new MultiHashMap();
        groupToTitle = new HashMap();
        orderedGroups = new ArrayList();

        addGroup(DEFAULT_GROUP, DEFAULT_GROUP_LABEL);
        GridLayout layout = new GridLayout(1, false);
        setLayout(layout);
        
        setLayoutData(new GridData(GridData.FILL_BOTH));
        setBackground(parent.getBackground());
        
        liveMenus++;
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (--liveMenus == 0 && BOLD_FONT != null) {
                    BOLD_FONT.dispose();
                }
            }
        });        
        
        // the menu is built lazily on first paint
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (!alreadyPainted) {
                    alreadyPainted = true;
                    createMenu();
                }
            }
        });
    }
    
    public void addGroup(String groupId, String title) {
        Verify.argument(groupId != null, "The group id cannot be null.");
        // Repeating an id adds it to the order twice, so its links are built twice, and the latest
        // title replaces the earlier one.
        orderedGroups.add(groupId);
        groupToTitle.put(groupId, title);
    }
    
    public void addLink(String groupId, Action action) {
        Verify.argument(groupId != null, "The group id cannot be null.");
        Verify.argument(action != null, "The action cannot be null.");
        groupIdToActionMap.put(groupId, action);
    }
    
    public void addLink(Action action) {
        Verify.argument(action != null, "The action cannot be null.");
        groupIdToActionMap.put(DEFAULT_GROUP, action);
    }
    
    void createMenu() {        
        for (Iterator iterator = orderedGroups.iterator(); iterator.hasNext();) {
            String groupId = (String) iterator.next();
            // Groups with no links are skipped, so they produce neither a title nor an empty
            // canvas.
            List actions = (List) groupIdToActionMap.get(groupId);
            if (actions == null || actions.size() < 1) {
                continue;
            } else {
                String title = (String) groupToTitle.get(groupId);                
                Canvas group = createCanvas();
                addGroupTitle(group, title);
                addLinks(group, actions);
            }
        }
        // Lays out the group canvases just created so they get positions and sizes.
        layout();
    }

    private Canvas createCanvas() {
        Canvas group = new Canvas(this, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 0;
        // Each group gets 4 pixels above and below and a 12-pixel indent on both sides, with no
        // gap between rows.
        layout.marginHeight = 4;
        layout.marginWidth = 12;
        group.setLayout(layout);        
        group.setBackground(getBackground());
        return group;
    }

    private void addLinks(Composite parent, List actions) {
        for (Iterator linksIterator = actions.iterator(); linksIterator.hasNext();) {
            ActionLink link = new ActionLink(parent, (Action) linksIterator.next());
            link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
    }

    private void addGroupTitle(Composite parent, String title) {
        // Null and empty titles add nothing, which is how the default group stays without a
        // heading.
        if (title != null && title.length() >= 1) {            
            Label label = new Label(parent, SWT.NONE);
            label.setText(title);
            label.setFont(getBoldFont());
            label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            label.setBackground(getBackground());
            
            Line underline = new Line(parent);
            underline.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            underline.setBackground(getBackground());
        }
    }

    /**
     * Derived from the font of whichever menu first needs it, then reused by all menus until it is
     * disposed.
     */
    private Font getBoldFont() {
        if (BOLD_FONT == null || BOLD_FONT.isDisposed()) {
            BOLD_FONT = SWTUtils.createBoldFont(getFont());
        }
        return BOLD_FONT;
    }
}
