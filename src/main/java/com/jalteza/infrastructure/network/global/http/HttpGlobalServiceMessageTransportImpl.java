/*
 * Sends a Remotable request to an HTTP endpoint and returns the reply, or throws it if the reply
 * is an exception. doStart must run before sendMessage or the getters. It fetches the
 * MarshalService and the UrlDescriptor that a subclass selects with its security-policy and
 * service tokens. sendMessage marshals the request and passes the bytes, host, path, port and
 * secure flag to a Win32 instance. It then unmarshals what was written into the output stream. A
 * successful post and an I/O failure each dispatch an asynchronous communications event built from
 * the context.
 */
package com.jalteza.infrastructure.network.global.http;

import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.marshal.MarshalService;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.UnmarshalException;
import com.jalteza.infrastructure.network.global.GlobalServiceMessageTransport;
import com.jalteza.infrastructure.network.remotable.exception.RemotableException;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.preference.UrlDescriptor;
import com.jalteza.util.ArrayUtils;
import com.jalteza.util.Verify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class HttpGlobalServiceMessageTransportImpl extends ManagedLifeCycleImpl
implements GlobalServiceMessageTransport
{
   private static Logger logger = Logger.getLogger(HttpGlobalServiceMessageTransportImpl.class);

   /**
    * Fixed at construction; it supplies the services looked up in doStart and is handed to every
    * dispatched event.
    */
   private final InfrastructureContext context;

   /**
    * Set only in doStart, together with urlDescriptor, so both are null before start and the
    * getters and sendMessage depend on that call having happened.
    */
   private MarshalService marshalService;
   private UrlDescriptor                urlDescriptor;
   private final Win32               win32Instance;

   public abstract String getServiceToken();
   public abstract String getSecurityPolicyToken();

   public HttpGlobalServiceMessageTransportImpl(InfrastructureContext context)
   {
      super();
      this.context = context;
      win32Instance = new Win32Impl(); // create instance of Win32 object
   }

   protected void doStart()
   {
      super.doStart();
      marshalService = (MarshalService)context.getService(MarshalService.class);

      SystemPreferenceManager systemPreferenceManager =
      (SystemPreferenceManager)context.getService(SystemPreferenceManager.class);

      // The two subclass tokens pick the endpoint; if no descriptor matches, Verify.state stops
      // the start here rather than failing later on the first send.
      urlDescriptor = systemPreferenceManager.getUrlDescriptor(getSecurityPolicyToken(), getServiceToken());
      Verify.state(urlDescriptor != null, "Missing URL descriptor");
      logger.debug(urlDescriptor.toStringDebug());

      String className = this.getClass().getName();
      // Keeps only the simple name for the info log, e.g. a.b.HTTPSRatificationMessageTransport
      // becomes HTTPSRatificationMessageTransport.
      className = className.substring(className.lastIndexOf('.') + 1);
      logger.info( getServiceToken() + ": " + urlDescriptor.toUrl() + " (" + className + ")");
   }
   public String getHost() { return urlDescriptor.getHost(); }
   public String getPath() { return urlDescriptor.getPath(); }
   public int    getPort() { return urlDescriptor.getPort(); }
   public boolean isSecure() { return urlDescriptor.isSecure(); }

   public Remotable sendMessage(Remotable request)
      throws ApplicationException
   {
      if(logger.isDebugEnabled()) {
        logger.debug("[SENDING] to " + urlDescriptor + " - " + request.toLogString());
      }

      byte[] marshaledBytes;
      try {
         // A marshaling failure is wrapped before any network call, so no communications event is
         // dispatched for it.
         marshaledBytes = marshalService.marshal(request);
      } catch (IOException ex) {
         throw new ApplicationException(ex);
      }

      // Collects the reply bytes written by postMessage; it is read only if the call returns
      // without an IOException.
      ByteArrayOutputStream rout = new ByteArrayOutputStream();
      try {
         if(logger.isDebugEnabled()) {
            logger.debug("Calling native method to post message to " + urlDescriptor.toUrl());
         }
         win32Instance.postMessage(
              urlDescriptor.getHost() , urlDescriptor.getPath(), urlDescriptor.getPort(),
              urlDescriptor.isSecure(), marshaledBytes, rout);

         if(logger.isDebugEnabled()) {
            logger.debug("Received reply from " + urlDescriptor.toUrl());
         }

         // The success event follows the post alone, so it is dispatched even when the reply later
         // fails to unmarshal.
         new HttpGlobalServiceCommunicationsEvent(context).dispatchAsynchronously();
      }
      catch (IOException ex) {
         String msg = "Error communicating with server (" + urlDescriptor.toUrl() + "): " + ex;
         logger.debug(msg);

         // The error event goes out before the exception is thrown, so listeners hear of the
         // failure even if the caller swallows the exception.
         new HttpGlobalServiceCommunicationsErrorEvent(context, ex).dispatchAsynchronously();
         throw new ServiceCommunicationException(msg, ex);
      }

      byte[] bytes = rout.toByteArray();
      Remotable reply;
      try {
         reply = marshalService.unmarshal(bytes);
      }
      catch (UnmarshalException e) {
         if(logger.isDebugEnabled()) {
            // Printable-looking replies are logged as text and others as hex, so an unparseable
            // reply is still readable in the debug log.
            if(looksLikeAscii(bytes)) {
               logger.debug("Throwing UnmarshalException for the following ASCII message:\n" + new String(bytes));
            }
            else {
               logger.debug("Throwing UnmarshalException for the following binary message:\n" + ArrayUtils.byteArrayToHexString(bytes));
            }
         }
         throw new ApplicationException(e);
      } catch (IOException ex) {
         throw new ApplicationException(ex);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("[RECEIVED] from " + urlDescriptor + " - " + reply.toLogString());
      }

      // An exception remotable from the server is thrown instead of returned, so callers only get
      // non-exception replies as return values.
      if (reply instanceof RemotableException) {
        throw (RemotableException)reply;
      }
      else {
        return reply;
      }
    }

    /**
     * Guess whether byte array contains text or not.
     */
    private static boolean looksLikeAscii(byte[] bytes)
    {
        // Only the first four bytes are tested, and arrays shorter than four count as text. Java
        // bytes are signed, so 0x80 to 0xFF read as negative and fail the lower bound. For
        // example, 'H','T','T','P' passes, while a leading 0x00 or 0xC3 returns false.
        if (bytes.length >= 4)
        {
            for(int i = 0; i < 4; i++)
            {
                if ((bytes[i] < 0x20) || (0x7E < bytes[i]))
                {
                    return false;
                }
            }
        }

        return true;
    }

}
