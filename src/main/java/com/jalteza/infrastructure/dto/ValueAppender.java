/*
 * Callback that writes a value's text form into a buffer.
 */
package com.jalteza.infrastructure.dto;

public interface ValueAppender
    {
    void appendValue(StringBuffer buffer, Object value);
    }
