/*
 * Hands out footers of one category in round-robin order. The constructor resolves the entity
 * context and footer repository from the given context. It then runs a single category query and
 * keeps the ids of the matching entities as a fixed candidate list. Each getNextFooter call
 * reloads the entity for the current id from the repository, so later edits to a footer are seen,
 * but footers added after construction are not.
 */
package com.jalteza.domain.footer.service;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.footer.FooterEntityRepository;
import com.jalteza.domain.footer.dto.FooterDTO;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Used to fetch footers of a given category (HTML, RTF, TXT).
 *
 */
class FooterFetcher {
    private static final Logger logger = Logger.getLogger(FooterFetcher.class);

    private EntityContext context;
    private String category;
    private FooterEntityRepository repository;
    /**
     * Identifiers of the matching footers, in query result order. The list is filled once in the
     * constructor and is not rebuilt later.
     */
    private List candidates;
    /**
     * Position of the next candidate. getNextFooter keeps it between 0 and size-1 by wrapping it
     * back to 0.
     */
    private int index = 0;

    FooterFetcher(Context context, String category) {
        Verify.argument(context != null);
        // Only the exact uppercase names are accepted, so "html" fails here.
        Verify.argument("HTML".equals(category) || "RTF".equals(category) || "TXT".equals(category));

        this.context = (EntityContext) context.getContext(EntityContext.class);
        this.category = category;
        this.repository = (FooterEntityRepository) context.getService(FooterEntityRepository.class);
        initializeCandidates();
    }

    private void initializeCandidates() {
        candidates = new ArrayList();
        // Equality match on the CATEGORY property. Each result is cast to FooterEntity below, so
        // the query must return entities rather than DTOs.
        Query query = new EntityQuery(context, FooterDTO.CATEGORY, "=", category);
        List results = query.executeImmediate();
        if (!results.isEmpty()) {
            for (Iterator iterator = results.iterator(); iterator.hasNext();) {
                FooterEntity footer = (FooterEntity) iterator.next();
                candidates.add(footer.getId());
            }
        }
        logger.debug(new StringBuffer().append(candidates.size()).append(" footers of type: ").append(category).toString());
    }

    String getCategory() {
        return category;
    }

    /**
     * @return the next candidate, cycling round-robin, or null if there are none
     */
    synchronized FooterEntity getNextFooter() {
        if (candidates.isEmpty()) {
            return null;
        }
        // The index is read, then incremented, then wrapped. With 3 candidates, successive calls
        // use ids 0, 1, 2, 0, and so on. The method is synchronized, so callers sharing this
        // fetcher never see the same step twice.
        Identifier id = (Identifier) candidates.get(index++);
        if (index >= candidates.size()) {
            index = 0;
        }
        // If find returns null, the debug message and an enabled assertion both dereference it and
        // throw NullPointerException.
        FooterEntity footer = repository.find(id);
        if (logger.isDebugEnabled()) {
            logger.info(new StringBuffer().append(category).append(" + footer fetcher fetched: ").append(footer.toDebugString()).toString());
        }
        // Runs only with assertions enabled. It compares without regard to case, unlike the exact
        // check in the constructor.
        assert footer.getCategory().equalsIgnoreCase(category) : new StringBuffer().append(category).append(" footer fetcher fetched incorrect footer type: ").append(footer.toDebugString()).toString();
        return footer;
    }

}
