/*
 * Checked exception carrying a message, declared by FileStore.serialize.
 */
package com.jalteza.domain.clientstore;

public class FileStoreException extends Exception {
    
    public FileStoreException(String string) {
        super(string);
    }
}
