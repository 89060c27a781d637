package com.jalteza.domain.persistence.jdbc;

import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.persistence.PersistenceContext;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.util.ObjectUtils;

import java.util.Iterator;

/**
 * Microsoft SQL Server (SS) DDL generator.
 */
public class SqlServerDdlGenerator extends DdlGenerator
{
    public SqlServerDdlGenerator(PersistenceContext persistenceContext)
    {
        super(persistenceContext);
    }

    /**
     * Identifiers use the case-sensitive collation, the same one as case-sensitive strings, so
     * identifier values differing only in case stay distinct.
     */
    private static final String IDENTIFIER_TYPE_COLLATION_NAME = "SQL_Latin1_General_CP1_CS_AS";
    private static final String CASE_SENSITIVE_COLLATION_NAME = "SQL_Latin1_General_CP1_CS_AS";
    private static final String CASE_INSENSITIVE_COLLATION_NAME = "SQL_Latin1_General_CP1_CI_AS";

    /**
     * Used for the CREATE TABLE statement.
     *
     * Example:
     *
     * CREATE TABLE [<Owner>].[<TableName>]
     * (
     * ColumnName             datatype,
     * PrimaryKeyName         datatype          NOT NULL
     * ) ON [<Partition>]
     * ;
     *
     * @param persistenceRepository Repository to use in obtaining DDL.
     * @param sb The string buffer used for append operations
     * @param owner The owner of the table
     * @param partition The partition to create the table on
     */
    public void appendSqlTableDefinition(StringBuffer sb, PersistenceRepository persistenceRepository, String owner, String partition)
    {
        // Declare local variables
        FieldDescriptor fd;
        boolean noComma;
        Iterator iterator;

        // Get table name from field list
        fd = (FieldDescriptor)persistenceRepository.getFieldDescriptorList().get(0);
        // The table name is taken from the first descriptor, and every descriptor is assumed to
        // share it. An empty descriptor list fails here with IndexOutOfBoundsException.
        String tableName = fd.getTableName().toUpperCase();

        // Create Statement
        sb.append("CREATE TABLE");
        // With no owner, the table name is left unqualified, separated by a single space.
        if (ObjectUtils.isNotEmpty(owner))
            sb.append(" [").append(owner).append("].");
        else
            sb.append(" ");
        sb.append("[").append(tableName).append("]");
        sb.append("\n");

        // Begin paren section
        sb.append("(");
        sb.append("\n");

        // Column Details
        noComma = true;
        // noComma suppresses the separator before the first column. Three columns A, B and C
        // produce "\tA,\n\tB,\n\tC".
        iterator = persistenceRepository.getFieldDescriptorList().iterator();
        while (iterator.hasNext())
        {
            // Separator
            if (!noComma)
            {
                sb.append(",");
                sb.append("\n");
            }
            else
                noComma = false;

            // Indent
            sb.append("\t");

            // Col Details
            fd = (FieldDescriptor)iterator.next();
            appendSqlColumnDefinition(sb, fd);
        }

        // End paren section
        sb.append("\n");
        sb.append(")");

        // Partition details
        if (ObjectUtils.isNotEmpty(partition))
            sb.append(" ON [").append(partition).append("]");
        // The newline puts the closing ";" on a line of its own.
        sb.append("\n");

        // Statement complete
        sb.append(";");
    }

    /**
     * Used for the CREATE TABLE statement within a column definition.
     *
     * Example:
     *
     * [<ColumnName>] <DataType> (<Length>) COLLATE <Collation> NULL
     *
     * @param sb The string buffer used for the append operation
     * @param fd Field descriptor to use in obtaining column definition.
     */
    public void appendSqlColumnDefinition(StringBuffer sb, FieldDescriptor fd)
    {
        // Declare local variables
        String dataType;

        // Determine datatype
        if (fd.isStringType())
            dataType = "VARCHAR";
        else if (fd.isBooleanType() || fd.isIdentifierType())
            dataType = "CHAR";
        else if (fd.isIntType())
            dataType = "INT";
        else if (fd.isLongType())
            dataType = "BIGINT";
        else if (fd.isByteArrayType())
            dataType = "VARBINARY";
        else
            throw new SystemFailureException("Unknown type for field descriptor" + fd.getName());

        // Column name
        sb.append("[").append(fd.getColumnName().toUpperCase()).append("]");
        // Types not covered above throw SystemFailureException, so a new field type needs its own
        // branch. Booleans and identifiers both become CHAR.
        sb.append(" ");

        // Data type
        sb.append(dataType);
        // The length is written only when positive. A length of 255 gives "VARCHAR (255)", while
        // zero gives a bare "INT" or "BIGINT".
        if (fd.getLength() > 0)
            sb.append(" (").append(fd.getLength()).append(")");

        // Collation type
        if (fd.isIdentifierType())
            sb.append(" COLLATE ").append(IDENTIFIER_TYPE_COLLATION_NAME);
        else if (fd.isStringType())
        {
            // Only string columns choose a collation by case sensitivity. Identifier columns
            // always use the identifier collation, and numeric and binary columns get no COLLATE.
            if (fd.isCaseSensitive())
                sb.append(" COLLATE ").append(CASE_SENSITIVE_COLLATION_NAME);
            else
                sb.append(" COLLATE ").append(CASE_INSENSITIVE_COLLATION_NAME);
        }

        // Null
        if (fd.isNullable())
            sb.append(" NULL");
        else
            sb.append(" NOT NULL");
    }

    /**
     * Used for defining the primary key using an ALTER TABLE statement.
     *
     * Example:
     *
     * ALTER TABLE [<Owner>].[<TableName>] WITH NOCHECK ADD
     * CONSTRAINT [PK_<TableName>] PRIMARY KEY
     * (
     * [PrimaryKeyName]
     * ) ON [<Partition>]
     * ;
     *
     * @param sb The string buffer used for the append operation
     * @param persistenceRepository Repository to use in obtaining DDL.
     * @param owner The owner of the table
     * @param partition The partition to place the index on.
     */
    public void appendSqlPkDefinition(StringBuffer sb, PersistenceRepository persistenceRepository, String owner, String partition)
    {
        // Declare local variables
        FieldDescriptor fd;
        // If several descriptors are PrimaryKeyFieldDescriptor, the last one found wins, so the
        // key always has a single column.
        FieldDescriptor primaryKeyFieldDescriptor;
        Iterator iterator;

        // Get table name from field list
        fd = (FieldDescriptor)persistenceRepository.getFieldDescriptorList().get(0);
        String tableName = fd.getTableName().toUpperCase();

        // Find primary key details
        primaryKeyFieldDescriptor = null;
        iterator = persistenceRepository.getFieldDescriptorList().iterator();
        while (iterator.hasNext())
        {
            fd = (FieldDescriptor)iterator.next();
            if (fd instanceof PrimaryKeyFieldDescriptor)
               primaryKeyFieldDescriptor = fd;
        }

        // # Assertion: Primary key field has to be found
        assert(primaryKeyFieldDescriptor != null);

        // Create primary key statement
        sb.append("ALTER TABLE");
        if (ObjectUtils.isNotEmpty(owner))
            sb.append(" [").append(owner).append("].");
        else
            sb.append(" ");
        sb.append("[").append(tableName).append("]");
        sb.append(" WITH NOCHECK ADD");
        sb.append("\n\t");

        // Constraint Details
        sb.append("CONSTRAINT").append(" [PK_").append(tableName).append("]")
            .append(" PRIMARY KEY");
        sb.append("\n");
        sb.append("(");
        sb.append("\n\t");
        // When assertions are disabled, a repository with no primary key field fails here with
        // NullPointerException.
        sb.append("[").append(primaryKeyFieldDescriptor.getColumnName().toUpperCase()).append("]");
        sb.append("\n");
        sb.append(")");

        // Partition details
        if (ObjectUtils.isNotEmpty(partition))
            sb.append(" ON [").append(partition).append("]");
        sb.append("\n");

        // Statement complete
        sb.append(";");
    }

    /**
     * Used for defining the secondary indexes.
     *
     * Example:
     *
     * CREATE [UNIQUE] INDEX IDX_<TableName>_<ColumnName> ON [<Owner>].[<TableName>] (ColumnName);
     *
     * @param sb The string buffer used for the append operation
     * @param persistenceRepository Repository to use in obtaining DDL.
     * @param owner The owner of the table
     * @param partition Not used for indexes.
     */
    public void appendSqlIndexDefinition(StringBuffer sb, PersistenceRepository persistenceRepository, String owner, String partition)
    {
        // Declare local variables
        FieldDescriptor fd;
        Iterator iterator;

        // Get table name from field list
        fd = (FieldDescriptor)persistenceRepository.getFieldDescriptorList().get(0);
        String tableName = fd.getTableName().toUpperCase();

        // Find secondary index details
        iterator = persistenceRepository.getFieldDescriptorList().iterator();
        while (iterator.hasNext())
        {
            fd = (FieldDescriptor)iterator.next();
            // Each secondary-index field gets its own single-column index statement, and the
            // partition argument is ignored.
            if (fd.isSecondaryIndex())
            {
                // Get index column name
                String columnName = fd.getColumnName().toUpperCase();

                // Create index statement
                sb.append("CREATE");
                if (fd.isIndexUnique())
                    sb.append(" UNIQUE");
                sb.append(" INDEX");
                // The index name is IDX_, then the table, then the column, all upper-cased. Column
                // "name" on table "document" gives IDX_DOCUMENT_NAME.
                sb.append(" ").append("IDX_").append(tableName).append("_").append(columnName)
                    .append(" ON");
                if (ObjectUtils.isNotEmpty(owner))
                    sb.append(" [").append(owner).append("].");
                else
                    sb.append(" ");
                sb.append("[").append(tableName).append("]");
                // The column name inside the parentheses is not bracketed, unlike the column names
                // in the table and key statements.
                sb.append(" (").append(columnName).append(")");
                sb.append(";");
                // Each index statement ends with ";\n". The table and key statements end with ";"
                // and no newline.
                sb.append("\n");
            }
        }
    }

    /**
     * Used for defining the foreign key constraints.
     * No foreign key constraints are generated for SQL Server.
     *
     * @param sb The string buffer used for the append operation
     * @param persistenceRepository Repositories to use in obtaining DDL.
     * @param owner The owner of the table
     * @param partition The partition to place the constraints on.
     */
    public void appendSqlFkDefinition(StringBuffer sb, PersistenceRepository persistenceRepository, String owner, String partition)
    {
    }
}
