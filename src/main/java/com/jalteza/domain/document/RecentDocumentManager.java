package com.jalteza.domain.document;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.util.List;

/**
 * Provides a means to get recently-opened documents.
 */
public interface RecentDocumentManager extends ManagedLifeCycle
{

    // get the most recently opened documents
    public List getRecentDocuments();

    /**
     * Part of the lifecycle-managed contract alongside getRecentDocuments.
     */
    public void clear();

}
