package com.jalteza.domain.persistence.jdbc.unmarshaller;

import com.jalteza.infrastructure.identifier.Base64;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads the fields of the current row in column order, with each read taking the next column.
 * Callers must read in the same order and with the same types as the selected columns.
 * SQLExceptions are rethrown as IOExceptions that keep only the message.
 */
public class JBDCUnmarshaller implements Unmarshaler {
    private ResultSet rs;
    /**
     * JDBC column indexes start at 1. The index advances before the driver call, so even a read
     * that throws moves on to the next column.
     */
    private int count = 1;

    public JBDCUnmarshaller(ResultSet rs) {
        this.rs = rs;
    }

    public boolean readBoolean() throws IOException {
        try {
            // Booleans are stored as 'Y'/'N' text, matching BooleanTerm. SQL NULL and any value
            // other than Y or y read as false.
            String str = rs.getString(count++);
            if(str == null){
                return  false;
            }else{
                return (str.equalsIgnoreCase("Y"));
            }
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public byte readByte() throws IOException {
        try {
            return rs.getByte(count++);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public char readChar() throws IOException {
        try {
            String str = rs.getString(count++);
            // SQL NULL and empty text read as '\u0000', matching JDBC's zero for null primitives.
            if(str == null || str.length() == 0){
                return '\u0000';
            }
            // Only the first character of the column value is used.
            return str.charAt(0);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public short readShort() throws IOException {
        try {
            return rs.getShort(count++);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public int readInt() throws IOException {
        try {
            // Per JDBC, SQL NULL reads as 0 here and cannot be told apart from a stored zero.
            return rs.getInt(count++);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public long readLong() throws IOException {
        try {
            return rs.getLong(count++);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public BigInteger readBigInteger() throws IOException {
        return  null;
    }

    public float readFloat() throws IOException {
        try {
            return rs.getFloat(count++);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public double readDouble() throws IOException {
        try {
            return rs.getDouble(count++);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public String readString() throws IOException {
        try {
            return rs.getString(count++);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public Identifier readIdentifier() throws IOException {
        try {
            // Identifiers are stored as Base64 text, the same form IdentifierTerm writes into
            // where clauses.
            String identifierValue = rs.getString(count++);
            return buildIdentifier(identifierValue);
        } catch (SQLException e) {
            System.out.println("build identifier.." + e.getMessage());
            throw new java.io.IOException(e.getMessage());
        }
    }

    public byte[] readByteArray() throws IOException {
        try {
            return rs.getBytes(count++);
        } catch (SQLException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    public Remotable readObject() throws IOException {
        return null;
    }

    public Remotable readObject(RemotableFactory remotableFactory) throws IOException {
        return null;
    }

    public List readList() throws IOException {
        return null;
    }

    public int[] readIntArray() throws IOException {
        return  null;
    }

    public Identifier[] readIdentifierArray() throws IOException {
        return  null;
    }

    public int skipBytes(int n) throws IOException {
        return  0;
    }

    private Identifier buildIdentifier(String identifierValue) {
        // SQL NULL maps to a null Identifier.
        if(identifierValue == null){
            return  null;
        }
        // Surrounding whitespace in the stored value is ignored before decoding.
        byte[] identifierBytes = Base64.decode(identifierValue.trim());
        return new IdentifierImpl(identifierBytes);

    }

}
