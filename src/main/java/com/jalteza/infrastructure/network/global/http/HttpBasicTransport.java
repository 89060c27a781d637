/*
 * Fetches URL content, optionally posting a body, either into a caller's stream or file, or
 * returned as a String.
 */
package com.jalteza.infrastructure.network.global.http;

import com.jalteza.exception.ApplicationException;

import java.io.File;
import java.io.OutputStream;

public interface HttpBasicTransport
{
  /**
   * A null byteBuffer sends no body, and the response bytes are written to outStream.
   */
  public void fetchUrlContentIntoFile(String host, int port, String path, boolean secure,  byte [] byteBuffer, OutputStream outStream) throws ApplicationException;

  public void fetchUrlContentIntoFile(String host, int port, String path, boolean secure, byte [] byteBuffer,  File fileOut) throws ApplicationException;

  /**
   * The resource, when given, is appended to path before fetching.
   */
  public String fetchUrlContent(String host, int port, String path, String resource, boolean secure) throws ApplicationException;

  public String fetchUrlContent(String host, int port, String path, String resource, boolean secure, byte [] byteBuffer) throws ApplicationException;

}
