package com.jalteza.domain.persistence.jdbc.handlers;

import com.jalteza.infrastructure.dto.ValueAppender;

public class StringValueAppender implements ValueAppender {

	/**
	 * Append a string to a string buffer as a quoted SQL literal, doubling
	 * any single quotes. If the object is null then just append NULL. If it
	 * is not null but isn't a string then throw an assertion error.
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
		assert object instanceof String : object + " is not an instance of string";
		// With assertions disabled, a non-string value fails here with a ClassCastException.
		String value = (String) object;
		// Doubling each quote keeps it inside the literal: O'Brien becomes 'O''Brien'. An empty
		// string becomes ''.
		value = value.replaceAll( "'", "''" );
		buffer.append( "'" + value + "'" );

	}

}
