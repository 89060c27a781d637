/*
 * Sends document poll and update requests through the ratification message transport and checks
 * that the reply has the expected class before handing it back. The transport is fetched from the
 * domain context on first use and kept in a field. A poll reply arrives holding only indexes into
 * the request's document list. It is therefore expanded using the very request object that was
 * sent, so the caller receives identifiers. A reply of the wrong class becomes an exception
 * instead of a return value.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.domain.DomainContext;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.marshal.MalformedDataException;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.network.remotable.RatificationMessageTransport;
import com.jalteza.infrastructure.network.remotable.exception.RemotableException;

import org.apache.log4j.Logger;

public class DocumentMessengerImpl extends ManagedLifeCycleImpl implements DocumentMessenger {

   private static final Logger logger = Logger.getLogger(DocumentMessengerImpl.class);

   private final DomainContext context;
   private RatificationMessageTransport messageTransport;

   public DocumentMessengerImpl(DomainContext context) {
      this.context = context;
   }

   /**
    * Returns the interface type, not this implementation class.
    */
   public Class getRegistrationKey() {
      return DocumentMessenger.class;
   }

   public DocumentPollReply documentPoll(DocumentPollRequest request) throws ApplicationException {
      Remotable reply = getMessageTransport().sendMessage(request);
      verifyReplyClass(reply, DocumentPollReply.class);

      DocumentPollReply documentPollReply = (DocumentPollReply)reply;
      try {
         // Decompressing needs the original request, because the reply's indexes refer to
         // positions in that request's document list. A bad index is rethrown as an
         // ApplicationException.
         documentPollReply.decompress(request);
      }
      catch (MalformedDataException e) {
         throw new ApplicationException("Could not unmarshal reply", e);
      }
      return documentPollReply;
   }

   public DocumentUpdateReply documentUpdate(DocumentUpdateRequest request) throws ApplicationException {
      Remotable reply = getMessageTransport().sendMessage(request);
      verifyReplyClass(reply, DocumentUpdateReply.class);
      // Update replies carry no index form, so the checked reply is returned unchanged.
      return (DocumentUpdateReply)reply;
   }
   
   /**
    * A mismatched reply that is a RemotableException is thrown as-is, so the server's error
    * reaches the caller. Any other mismatch, including a null reply, raises an
    * ApplicationException naming the reply.
    */
   private static void verifyReplyClass(Remotable reply, Class expectedClass) throws ApplicationException {
      if (!expectedClass.isInstance(reply)) {
         if (reply instanceof RemotableException) {
            throw (RemotableException)reply;
         }
         throw new ApplicationException("Server returned an unexpected reply type: " + reply);
      }
   }

   private RatificationMessageTransport getMessageTransport() {
      // Looked up lazily, so the transport service only has to be present in the context by the
      // first send, not at construction.
      if (messageTransport == null) messageTransport = (RatificationMessageTransport)context.getService(RatificationMessageTransport.class);
      return messageTransport;
   }

}
