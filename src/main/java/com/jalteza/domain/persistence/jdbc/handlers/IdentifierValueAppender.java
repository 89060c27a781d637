package com.jalteza.domain.persistence.jdbc.handlers;

import com.jalteza.infrastructure.dto.ValueAppender;
import com.jalteza.infrastructure.identifier.Base64;
import com.jalteza.infrastructure.identifier.Identifier;

public class IdentifierValueAppender implements ValueAppender {

	/**
	 * Append an identifier to a string buffer as a quoted Base64 string. If
	 * the object is null then just append NULL. If it is not null but isn't
	 * an identifier then throw an assertion error.
	 * 
	 * @param buffer
	 *            the string buffer to append to.
	 * @param object
	 *            the object to append to the string buffer. May be null.
	 */
	public void appendValue(StringBuffer buffer, Object object) {

		if( object == null ) {
			buffer.append( "NULL" );
			return;
		}
		// now if it is not null then it must be an identification.
		assert object instanceof Identifier;
		// With assertions disabled, a value that is not an Identifier fails here with a
		// ClassCastException.
		Identifier id = (Identifier) object;
		byte[] binary = id.getBytes();
		String binaryString = Base64.encode( binary );
		assert binaryString != null;
		// The encoded bytes are written as a quoted string literal, not as a binary value.
		buffer.append( "'" + binaryString + "'" );
	}

}
