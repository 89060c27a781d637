/*
 * Dispatchable event that carries one FileEntity, set at construction and read through getFile; it
 * holds no other state.
 */
package com.jalteza.application;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class RefreshDocumentStateEvent extends DispatchableEvent {

  FileEntity file;

  public RefreshDocumentStateEvent(Context context, FileEntity file) {
    super(context);
    this.file = file;
  }

  public FileEntity getFile() {
    return file;
  }

}
