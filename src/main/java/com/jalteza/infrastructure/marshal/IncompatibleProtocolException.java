package com.jalteza.infrastructure.marshal;

/**
 * An exception which is thrown when an incompatible marshaled object
 * is encountered.
 */
public class IncompatibleProtocolException extends UnmarshalException {
  /**
   * Raised when a marshaled header's version differs from this code's version. Both the major and
   * the minor number must match exactly.
   */
  public IncompatibleProtocolException() {
    super();
  }
  public IncompatibleProtocolException(String s) {
    super(s);
  }
  public IncompatibleProtocolException(Throwable cause) {
    super(cause);
  }
  public IncompatibleProtocolException(String s, Throwable cause) {
    super(s, cause);
  }
}
