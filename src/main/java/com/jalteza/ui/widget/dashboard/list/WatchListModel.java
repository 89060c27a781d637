package com.jalteza.ui.widget.dashboard.list;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.RecentDocumentManager;
import com.jalteza.domain.document.documentfile.RecentDocumentsAddedEvent;
import com.jalteza.domain.document.documentfile.RecentDocumentsDeletedEvent;
import com.jalteza.domain.document.documentfile.RecentDocumentsMovedEvent;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.widget.list.DefaultListModel;
import com.jalteza.ui.widget.dashboard.adapters.MRUAdapter;
import com.jalteza.ui.widget.dashboard.adapters.TempMRUAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * Model of the dashboard's recent-activity list. Each row's label and data is a MRUAdapter for a
 * recent document, newest first, as the RecentDocumentManager lists them; the model follows the
 * manager's added, moved and deleted events. While there is no recent document the list holds a
 * single TempMRUAdapter placeholder, which getSize does not count.
 */
public class WatchListModel extends DefaultListModel implements EventConsumer
{
    private RecentDocumentManager recentDocumentManager;

    /**
     * With a null context nothing is registered or populated.
     */
    public WatchListModel(ApplicationContext appContext, ImageCache imgCache)
    {
        super(false);

        if (null != appContext)
        {
            recentDocumentManager = (RecentDocumentManager) appContext.getService(RecentDocumentManager.class);
            appContext.getEventBus().register(this);
            populate();
        }
    }

    private synchronized void populate()
    {
        List documents = recentDocumentManager.getRecentDocuments();
        for (Iterator iter = documents.iterator(); iter.hasNext();)
        {
            addAdapter(getSize(), new MRUAdapter((FileEntity) iter.next()));
        }
        updatePlaceholder();
    }

    private void addAdapter(int idx, MRUAdapter adapter)
    {
        add(idx, adapter, adapter);
    }

    /**
     * Shows the placeholder row when there are no recent documents and drops it when there are.
     */
    private void updatePlaceholder()
    {
        boolean placeholderShown = isPlaceholderShown();
        int rows = super.getSize();
        if (0 == rows)
        {
            TempMRUAdapter emptyAdapter = new TempMRUAdapter(Resources
                    .getString("dashboard.list.recent.empty"), null);
            add(0, emptyAdapter, emptyAdapter);
        }
        else if (placeholderShown && rows > 1)
        {
            remove(indexOfPlaceholder());
        }
    }

    private int indexOfPlaceholder()
    {
        for (int i = 0; i < super.getSize(); i++)
        {
            if (getValueAt(i) instanceof TempMRUAdapter)
            {
                return i;
            }
        }
        return -1;
    }

    private boolean isPlaceholderShown()
    {
        return indexOfPlaceholder() >= 0;
    }

    /**
     * @return the row of the recent document with the given id, or -1
     */
    private int indexOf(Identifier fileId)
    {
        for (int i = 0; i < super.getSize(); i++)
        {
            Object value = getValueAt(i);
            if (!(value instanceof TempMRUAdapter) && value instanceof MRUAdapter
                    && fileId.equals(((MRUAdapter) value).getId()))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The number of recent documents in the list; the placeholder is not counted.
     */
    public int getSize()
    {
        int rows = super.getSize();
        return isPlaceholderShown() ? rows - 1 : rows;
    }

    /**
     * Clears the recent documents through the RecentDocumentManager and empties the list.
     */
    public synchronized void clear()
    {
        if (null != recentDocumentManager)
        {
            recentDocumentManager.clear();
        }
        while (super.getSize() > 0)
        {
            remove(0);
        }
        updatePlaceholder();
    }

    public synchronized void handleRecentDocumentsAddedEvent(RecentDocumentsAddedEvent event)
    {
        moveToTop(event.getFileEntity());
    }

    public synchronized void handleRecentDocumentsMovedEvent(RecentDocumentsMovedEvent event)
    {
        moveToTop(event.getFileEntity());
    }

    private void moveToTop(FileEntity fileEntity)
    {
        int idx = indexOf(fileEntity.getId());
        if (idx >= 0)
        {
            remove(idx);
        }
        addAdapter(0, new MRUAdapter(fileEntity));
        updatePlaceholder();
    }

    public synchronized void handleRecentDocumentsDeletedEvent(RecentDocumentsDeletedEvent event)
    {
        int idx = indexOf(event.getDeletedId());
        if (idx >= 0)
        {
            remove(idx);
        }
        updatePlaceholder();
    }
}
