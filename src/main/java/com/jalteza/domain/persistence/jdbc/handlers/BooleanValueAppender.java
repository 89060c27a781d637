package com.jalteza.domain.persistence.jdbc.handlers;

import com.jalteza.infrastructure.dto.ValueAppender;

public class BooleanValueAppender implements ValueAppender {

	/**
	 * Append a boolean value to a string buffer as 'Y' or 'N'. The object
	 * must be a non-null Boolean, otherwise an assertion error is thrown.
	 * 
	 * @param buffer
	 *            the string buffer to append to.
	 * @param object
	 *            the object to append to the string buffer.
	 */
	public void appendValue(StringBuffer buffer, Object object) {

		// Assertions run only when enabled; without them null or any non-Boolean value falls
		// through to 'N'.
		assert object != null && object instanceof Boolean;
		// Only Boolean.TRUE gives 'Y'; Boolean.FALSE gives 'N'.
		if( Boolean.TRUE.equals( object ) ) buffer.append( "'Y'" );
		else buffer.append( "'N'" );

	}

}
