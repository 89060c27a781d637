/*
 * Keeps one connection object per thread in a static ThreadLocal; the target argument of get and
 * set is not used.
 */
package com.jalteza.domain.persistence.jdbc.helper;

/**
 * Holds a connection object per thread.
 */
public class JDBCThreadLocalConnection {
	
	private static ThreadLocal threadLocal = new ThreadLocal();

	public static Object get(Object target){
		return threadLocal.get();
	}

	public static void set(Object connection, Object target){
		threadLocal.set(connection);
	}
}
