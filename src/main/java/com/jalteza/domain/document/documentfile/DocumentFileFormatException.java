package com.jalteza.domain.document.documentfile;

/**
 * Exception thrown when some piece of metadata associated with a file cannot be
 * parsed.
 *
 */
public class DocumentFileFormatException extends DocumentFileException {

  /**
   * Thrown by getVersionDescriptor when the integration layer reports the file's format as
   * unsupported.
   */
  public DocumentFileFormatException(String message) {
    super(message);
  }

  public DocumentFileFormatException(Throwable cause) {
    super(cause);
  }

  public DocumentFileFormatException(String message, Throwable cause) {
    super(message, cause);
  }
}
