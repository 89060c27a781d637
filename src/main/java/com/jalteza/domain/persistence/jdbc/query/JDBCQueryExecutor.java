package com.jalteza.domain.persistence.jdbc.query;

import com.jalteza.domain.persistence.PersistenceException;
import com.jalteza.domain.persistence.PersistenceFailureException;
import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.query.JoinTerm;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.domain.persistence.query.ResultSet;
import com.jalteza.domain.persistence.query.Satisfiable;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * This is responsible for parsing the query descriptor and executing
 * the query SQL generated.
 *
 */
public class JDBCQueryExecutor {
    private final Query                         queryDescriptor;
    private final PersistenceService    persistenceService;
    /**
     * getTableNameForFrom overwrites this field, so after a join query it holds the repository of
     * the last table looked up.
     */
    private JDBCPersistenceRepositoryImpl repository = null;

    /**
     * Creates a new <code>JDBCQueryExecutor</code> with the underlying persistence service and the query descriptor
     *
     * @param persistenceService the underlying persistence service
     *
     * @param queryDescriptor the query descriptor
     */
    public JDBCQueryExecutor(PersistenceService persistenceService, Query queryDescriptor) {
        Verify.argumentNotNull(persistenceService, "persistenceService");
        Verify.argumentNotNull(queryDescriptor, "queryDescriptor");

        this.queryDescriptor    = queryDescriptor;
        this.persistenceService	= persistenceService;
    }

    /**
     * build a <code>ResultSet</code> from the jdbc result set
     *
     * @return A <code>ResultSet</code>
     *
     * @throws PersistenceFailureException if there is problem executing the query
     */
    public final ResultSet executeQuery() {

        List results = null;
        if (queryDescriptor == null) {
            throw new PersistenceFailureException("Query Descriptor passed is null");
        }
        // The first selected class picks the repository that runs the query. An empty array fails
        // at selectClause[0] before the try, so that failure is not wrapped.
        Class[] selectClause = queryDescriptor.getSelectClause();
        if (selectClause == null) {
            throw new PersistenceFailureException("Null select clause");
        }

        repository	= (JDBCPersistenceRepositoryImpl) persistenceService.getRepository(selectClause[0]);
        if (null == repository)  {
            throw new PersistenceFailureException("Null repository");
        }
        List filterTermList = queryDescriptor.getFilterClause();
        List joinTermList	= queryDescriptor.getJoinClause();
        String condition = "";
        try{
            results = null;
            // A simple query with no filter terms reads every row through find(). Otherwise the
            // filter terms are used to build the condition.
            if(queryDescriptor.isSimple()){
                if (filterTermList == null || filterTermList.isEmpty()){
                    results = repository.find();
                }
                else{
                    condition	= buildWhereClause(filterTermList);
                    results = repository.find(condition);
                }
                return new JDBCResultSet(results, queryDescriptor);
            }
            else{
                // The join condition starts with the other table names, e.g. ",B,C where ...", and
                // is handed as is to the repository of the first selected class.
                JDBCPersistenceRepositoryImpl mainRepository	= (JDBCPersistenceRepositoryImpl) persistenceService.getRepository(selectClause[0]);
                condition	= buildJoinClause(filterTermList,joinTermList,selectClause,mainRepository.getName());
                results = mainRepository.find(condition);
                return new JDBCJoinResultSet(results, queryDescriptor);
            }
        }
        catch (Exception e){
            throw new PersistenceFailureException("Problem during query execution ",e);
        }
        finally{
            condition = null;
        }
    }

    /**
     * This reads the whole result set into a list and always closes it, even when reading fails.
     */
    public final List executeImmediate() {
        ResultSet rs = executeQuery();
        List results = new ArrayList();
        if (null == rs) {
            throw new PersistenceFailureException("Null result set received");
        }
        try {
            while (rs.hasNext()) {
                results.add(rs.next());
            }
        }
        catch (Exception e) {
            // The original exception is not attached as the cause.
            throw new PersistenceFailureException("Error occured while execution of query.");
        }
        finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            }
            catch (Exception e) {
                throw new PersistenceFailureException("Resources couldn't be succeded successfully.");
            }
            rs = null;
        }
        return results;
    }

    /**
     *  building where clause for <code>JDBCQueryExecutor</code>
     *
     * @param filterClause The <code>List</code> of filterClause
     *
     * @return <code>String</code> condition to be executed
     *
     * @throws PersistenceException if Error occured while building where clause.
     */
    private String buildWhereClause(List filterClause) throws PersistenceException {

        String temp  = "";
        try {
            if (filterClause == null || filterClause.isEmpty()) {
                return "";
            }
            // All filter terms are used, joined by " AND ".
            StringBuffer terms = new StringBuffer();
            for (int i = 0; i < filterClause.size(); i++) {
                Satisfiable st = (Satisfiable) filterClause.get(i);
                String clause = st.getSqlWhereClause();
                if (clause.length() > 0) {
                    if (terms.length() > 0) {
                        terms.append(" AND ");
                    }
                    terms.append(clause);
                }
            }
            temp = terms.toString();
            // An empty clause returns "" so no bare " where " is produced; e.g. "a = 1" gives "
            // where a = 1".
            if (temp.length() > 0) {
                return new StringBuffer().append(" where ").append(temp).toString();
            }
            else {
                return "";
            }

        }
        catch (Exception e) {
            // The cause's message is appended directly, with no separator, and the cause itself is
            // not kept.
            throw new PersistenceException(new StringBuffer().append("Error occured while building where clause.")
                                                .append(e.getMessage()).toString());
        }
        finally {
            temp = null;
        }
    }


    /**
     * Builds join clause for <code>JDBCQueryExecutor</code>
     *
     * @param filterClause The <code>List</code> of filterClause
     *
     * @param joinClause  The <code>List</code> of joinClause
     *
     * @return <code>String</code> condition to be executed
     *
     * @throws PersistenceException if Error occured while building join clause.
     *
     */
    private String  buildJoinClause(List filterClause, List joinClause, Class[] selectClause,String mainTable) throws PersistenceException {

        StringBuffer condition  = new StringBuffer();

        // With no join terms the result is "", so any filter terms are dropped as well. A null
        // list throws here, outside the try.
        if (joinClause.size() == 0){
            return "";
        }

        /**
         * (1) find out the from part,then get table Name for that DTO and append to the from.
         * (2) find  out the join part, then join clause,and add to the condition.
         * construct query like string will be "from <tableName>  where <JoinCondition>
         */
        StringBuffer from   =   new StringBuffer(",");

        try {
            int i           = 0;
            int noOfJoinTerm                            = joinClause.size();
            JoinTerm st                                 = null;
            int count                                   = 0;
            // Only the left side of the first term and the right side of each term add tables, and
            // the main table is always skipped. E.g. main A with terms A.x=B.y and B.z=C.w gives
            // ",B,C".
            Class dtoClass                              =((JoinTerm) joinClause.get(0)).getLhFieldDescriptor().getDeclaringClass();
            if (noOfJoinTerm == 1){
                getTableNameForFrom(dtoClass,mainTable,from,"");
            }
            else{
                getTableNameForFrom(dtoClass,mainTable,from,",");
            }
            while (i < noOfJoinTerm - 1) {
                dtoClass    =   ((JoinTerm) joinClause.get(i++)).getRhFieldDescriptor().getDeclaringClass();
                getTableNameForFrom(dtoClass,mainTable,from,",");
            }
            dtoClass    =   ((JoinTerm) joinClause.get(i++)).getRhFieldDescriptor().getDeclaringClass();
            getTableNameForFrom(dtoClass,mainTable,from,"");

            // Join terms are separated by " AND ", with none after the last one.
            while (count < noOfJoinTerm - 1) {
                st = (JoinTerm) joinClause.get(count++);
                st.buildJoinClause(condition);
                condition.append(" AND ");
            }
            st = (JoinTerm) joinClause.get(count);
            st.buildJoinClause(condition);
            Satisfiable st1 = null;
            // Every filter term is added, each after " AND "; e.g. ",B,C where A.x=B.y AND
            // B.z=C.w AND f1 AND f2".
            if (filterClause != null && filterClause.size() > 0) {
                for (int j = 0; j < filterClause.size(); j++) {
                    condition.append(" AND ");
                    st1 = ((Satisfiable) filterClause.get(j));
                    st1.appendSqlWhereClause(condition);
                }
                return new StringBuffer().append(from.toString()).append(" where ").append(condition.toString()).toString();
            } else {
                return new StringBuffer().append(from).append(" where ").append(condition.toString()).toString();
            }
        }
        catch (Exception e) {
            throw new PersistenceException(new StringBuffer().append("Error occured while building join clause.")
                                                .append(e.getMessage()).toString());

        }
    }

    public ResultSet emptyResultSet() {
        return new JDBCResultSet();
    }


    /**
     * This has a side effect: it replaces the repository field. Table names are compared
     * case-sensitively with equals.
     */
    private void getTableNameForFrom(Class dtoClass, String mainTable, StringBuffer from, String concat) {
        repository      = (JDBCPersistenceRepositoryImpl)persistenceService.getRepository(dtoClass);
        String tableName= repository.getName();
        if (!mainTable.equals(tableName)){
            if (from.length() > 1) {
                from.append(",");
            }
            from.append(tableName);
        }
    }
}
