/*
 * Declares the two document exchanges with the server: a poll request and an update request, each
 * returning its typed reply.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.exception.ApplicationException;

public interface DocumentMessenger {

   public DocumentPollReply documentPoll(DocumentPollRequest request) throws ApplicationException;
   public DocumentUpdateReply documentUpdate(DocumentUpdateRequest request) throws ApplicationException;

}
