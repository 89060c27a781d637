package com.jalteza.infrastructure.integration.internal;

/**
 * An <i>editor delegator</i> is an agent that delegates messages to an editor
 * proxy object. These typically represent some higher-level functionality that
 * is <i>implemented</i> by one or more calls on the Editor object.
 *
 */
interface EditorDelegator {

  /**
   * Directs the receiver to start participating in the function it represents and performs
   * its necessary Editor operations using <code>editor</code> .
   *
   * @param editor The editor to use in the operation. Must not be null.
   *
   * @throws AIException For errors communication with the editor.
   */
  public void delegateTo(Editor editor) throws AIException;
}
