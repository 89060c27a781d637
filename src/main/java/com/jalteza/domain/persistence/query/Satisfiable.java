/*
 * A predicate that can test a dto in memory or render itself as an SQL WHERE fragment. It also
 * exposes an optional indexed FilterTerm and the domain class it filters.
 */
package com.jalteza.domain.persistence.query;

import com.jalteza.infrastructure.dto.DataTransferObject;

public interface Satisfiable {

    public boolean      isSatisfiedBy(DataTransferObject dto);
    public boolean      isIndexed();
    public FilterTerm   getIndexedTerm();
    public Class        getDomainClass();

    /**
     * Gather the where clause representation of this filter term.
     */
    public String       getSqlWhereClause();
    /**
     * Writes into a shared buffer, so compound terms can nest their operands without creating
     * intermediate strings.
     */
    public void         appendSqlWhereClause(StringBuffer sb);

}
