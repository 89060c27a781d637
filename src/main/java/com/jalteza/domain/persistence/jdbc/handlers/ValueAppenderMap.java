/*
 * Static lookup from a Java type to the ValueAppender that writes a value of that type. The table
 * is filled once when the class loads and is only read afterwards.
 */
package com.jalteza.domain.persistence.jdbc.handlers;

import com.jalteza.infrastructure.dto.ValueAppender;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.HashMap;
import java.util.Map;

/**
 * The value appender for each field type a DTO getter returns. Unknown types give null.
 */
public class ValueAppenderMap {

	private static final Map appenders = new HashMap();

	static {
		ValueAppender booleanAppender = new BooleanValueAppender();
		ValueAppender integerAppender = new IntegerValueAppender();
		ValueAppender longAppender = new LongValueAppender();
		// A primitive and its wrapper class share one appender instance, so a getter returning int
		// or Integer is handled alike.
		appenders.put(boolean.class, booleanAppender);
		appenders.put(Boolean.class, booleanAppender);
		appenders.put(int.class, integerAppender);
		appenders.put(Integer.class, integerAppender);
		appenders.put(long.class, longAppender);
		appenders.put(Long.class, longAppender);
		appenders.put(String.class, new StringValueAppender());
		appenders.put(byte[].class, new ByteArrayValueAppender());
		appenders.put(Identifier.class, new IdentifierValueAppender());
	}

	public static ValueAppender getAppender(Class type) {
		// Exact-class lookup: a subclass, or any array type other than byte[], gets null, so
		// callers must check the result.
		return (ValueAppender) appenders.get(type);
	}
}
