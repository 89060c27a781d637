/*
 * Single entry point for requesting a file-system scan from a given root directory.
 */
package com.jalteza.application;

public interface FileWatcher {
  public void examineFileSystem(String rootDirectory);

}
