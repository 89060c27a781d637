package com.jalteza.domain.persistence.jdbc.helper;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.domain.persistence.PersistenceFailureException;
import com.jalteza.domain.persistence.jdbc.JDBCPersistenceRepositoryImpl;
import com.jalteza.domain.persistence.jdbc.unmarshaller.JBDCUnmarshaller;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the object that is responsible for building
 * a <code>List</code> of <code>DataTransferObject</code>s
 * from a JDBC result set.  The construction of the dto is
 * performed using the <code>DTOFactory</code> in conjunction
 * with the <code>JBDCUnmarshaller</code>.
 *
 */
public class JDBCDTOBuilder {
    private ResultSet           rs              = null;
    private DTOFactory          dtoFactory      = null;

    /**
     * The DTO factory is taken from the repository once, here. The result set is only read and
     * never closed by this class, so the caller keeps ownership of it.
     */
    public JDBCDTOBuilder(JDBCPersistenceRepositoryImpl repository, ResultSet resultSet) {
        rs                  = resultSet;
        dtoFactory          = repository.getDTOFactory();
    }

    /**
     * Builds a <code>List</code> of <code>DataTransferObject</code>s
     * by iterating over the underlying result set and creating for each
     * row in the result set a dto using the <code>DTOFactory</code>
     * <@link #buildDTO(ResultSet) buildDTO(ResultSet)> operation.
     * The resultant <code>List</code> will contain one entry for each
     * row in the result set.
     *
     * @return the <code>List</code> of <code>DataTransferObject</code>s
     *
     * @throws PersistenceFailureException if the <code>ResultSet</code>
     * is invalid.
     */
    public List buildDtoList() {
        // An empty result set yields an empty list, never null.
        List results = new ArrayList();
        try {
            // Iteration starts from the cursor's current position, so rows already passed before
            // this call are not included.
            while (rs.next()) {
                results.add(buildDTO(rs));
            }
            return results;
        } catch (SQLException e) {
            // A SQLException from moving the cursor discards the rows built so far and is rethrown
            // with the original as its cause.
            throw new PersistenceFailureException("Unable to build dto", e);
        }
    }

    /**
     * Creates a dto based on the current row of the given <code>ResultSet</code>.
     *
     * @param rs the <code>ResultSet</code> used to build the dto
     *
     * @return the <code>DataTransferObject</code> that was built from the result set.
     */
    private DataTransferObject buildDTO(ResultSet rs) {
        Unmarshaler unmarshaller    = null;

        try {
            // A new unmarshaller is made for every row and reads whatever row the cursor is on.
            unmarshaller    = new JBDCUnmarshaller(rs);
            // Both steps use the same unmarshaller: first the factory makes an empty DTO, then it
            // fills that DTO's values from the row.
            DataTransferObject dto = dtoFactory.unmarshalEmptyDTO(unmarshaller);
            return dtoFactory.unmarshalValue(dto, unmarshaller);
        } catch (IOException e) {
            // Only the message of the IOException is kept, not the exception itself.
            throw new PersistenceFailureException(e.getMessage());
        } finally {
            unmarshaller    = null;
        }
    }
}
