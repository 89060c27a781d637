/*
 * Builds the activity list shown under a master document in the watch tree. The constructor
 * fetches the FileActivityManager service from the context once. getActivity then asks that
 * manager for display items, wraps each one in an ActivityAdapter and returns them as a
 * WatchItemActivity.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileActivityManager;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.ui.widget.dashboard.adapters.ActivityAdapter;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Filters file activity for our Watch tree
 */
public class WatchItemActivityFilter {
    private static final Logger logger = Logger.getLogger(WatchItemActivityFilter.class);
    private final Context context;
    private final FileActivityManager fileActivityManager;
    
    public WatchItemActivityFilter(Context context) {
        Verify.argumentNotNull(context);
        this.context = context;
        this.fileActivityManager = (FileActivityManager)this.context.getService(FileActivityManager.class);
    }
    
    public WatchItemActivity getActivity(DocumentEntity master) {
        Verify.argumentNotNull(master);
        // Only master documents get past these Verify checks, before the manager is asked for
        // anything.
        Verify.argument(master.isMaster());
        
            List displayItems = this.fileActivityManager.getActivitiesForDisplay(master);
            List adapters = new ArrayList(displayItems.size());
            for (Iterator iter = displayItems.iterator(); iter.hasNext();) {
                adapters.add(new ActivityAdapter(iter.next()));
            }
            
            // Adapters keep the manager's order, and the old list is always empty; three display
            // items give three current entries and no old ones.
            return new WatchItemActivity(adapters, new ArrayList(0));
    }
        
    
}
