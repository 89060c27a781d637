package com.jalteza.domain.document.documentfile;

import com.jalteza.exception.ApplicationException;

/**
 * Exception thrown for anything that goes wrong with a {@link DocumentFile} instance.
 *
 */
public class DocumentFileException extends ApplicationException {

  /**
   * Thrown for failures reading, stamping or querying a DocumentFile; integration-layer exceptions
   * are wrapped in it.
   */
  public DocumentFileException(String message) {
    super(message);
  }

  public DocumentFileException(Throwable cause) {
    super(cause);
  }

  public DocumentFileException(String message, Throwable cause) {
    super(message, cause);
  }

}
