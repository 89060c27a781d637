package com.jalteza.domain.persistence.jdbc.handlers;

import com.jalteza.infrastructure.dto.ValueAppender;

public class LongValueAppender implements ValueAppender {

	/**
	 * Append a long to a string buffer. If the object is null then just
	 * append NULL. If it is not null but isn't a Long then throw an
	 * assertion error.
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
		assert object instanceof Long;
		// The value is appended unquoted with no L suffix, so 5L becomes 5. With assertions
		// disabled, any other object's string form is appended as it is.
		buffer.append( object );
	}

}
