/*
 * Event consumer contract for the application layer: implementations receive file-opened events
 * and may reject them with an ApplicationException.
 */
package com.jalteza.application;

import com.jalteza.domain.document.documentfile.FileOpenedEvent;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.event.EventConsumer;

public interface ApplicationEventConsumerInterface extends EventConsumer {
  public void handleFileOpenEvent(FileOpenedEvent event) throws ApplicationException;
}
