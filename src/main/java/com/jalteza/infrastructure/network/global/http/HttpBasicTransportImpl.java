/*
 * Fetches HTTP content through a Win32 helper's postMessage, either streaming the response into a
 * caller's stream or file, or collecting it into a String. The public String overloads join path
 * and resource, then fall through to private overloads. The File overload wraps a FileOutputStream
 * and delegates to the stream overload. The helper is created only in doStart, so the lifecycle
 * must start before any fetch. The static main only prints date arithmetic and touches no
 * transport code.
 */
package com.jalteza.infrastructure.network.global.http;

import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class HttpBasicTransportImpl extends ManagedLifeCycleImpl implements HttpBasicTransport
{

  private static Logger logger = Logger.getLogger(HttpBasicTransportImpl.class);
  private InfrastructureContext context;
  /**
   * Stays null until doStart runs, and it carries every request.
   */
  private Win32 win32Instance;

  public HttpBasicTransportImpl(InfrastructureContext context)
  {
    this.context = context;
  }

  public void fetchUrlContentIntoFile(String host, int port, String path, boolean secure,
      byte [] byteBuffer, OutputStream outStream) throws ApplicationException
  {
    // The stream must be non-null, but this is checked only when assertions are enabled.
    assert outStream != null;

    // A port of -1 counts as unset, so a missing host, path or port is rejected with an
    // ApplicationException.
    if (host != null && path != null && port != -1)
    {
      if (logger.isDebugEnabled()) logger.debug("Fetching: " + host + ":" + path + ":" + port + ":" + secure);
      try
      {
        if (byteBuffer != null)
        {
          logger.debug("Posting: " + byteBuffer.toString());
        }
        // Writes the whole response into outStream, with byteBuffer as the request body when
        // non-null.
        win32Instance.postMessage(host, path, port, secure, byteBuffer, outStream);
        outStream.flush();
        outStream.close();
        // Clearing the reference after a successful close stops the finally block from closing the
        // stream a second time. That block closes it only when an IOException escaped first.
        outStream = null;
      } catch (IOException ex)
      {
        throw new ServiceCommunicationException("Failed fetching content from " + host + ":" + path + ":" + port + ":" + secure, ex);
      }
      finally
      {
        try
        {
          // Close errors here are only logged, so they never hide the
          // ServiceCommunicationException already being thrown.
          if (outStream != null) outStream.close();
        }
        catch (IOException ex1)
        {
          if (logger.isDebugEnabled()) logger.debug("Error closing file ", ex1);
        }
      }
    }
    else
    {
      throw new ApplicationException("Not enough information to contact server");
    }
  }

  /**
   * Opens fileOut (truncating it), adds buffering, and hands off to the stream overload, which
   * flushes and closes the file.
   */
  public void fetchUrlContentIntoFile(String host, int port, String path, boolean secure,
      byte [] byteBuffer, File fileOut) throws ApplicationException
  {
    FileOutputStream fout = null;
    try
    {
      fout = new FileOutputStream(fileOut);
    }
    catch (FileNotFoundException ex)
    {
      logger.error("Error getting FileOutputStream for " + fileOut.getAbsolutePath(), ex);
    }
    BufferedOutputStream bout = new BufferedOutputStream(fout);
    fetchUrlContentIntoFile(host, port, path, secure, byteBuffer, bout);
  }

  public String fetchUrlContent(String host, int port, String path, String resource, boolean secure) throws ApplicationException
  {
    // Passes a null body, so nothing is posted.
    return fetchUrlContent(host, port, path, resource, secure, null);
  }

  /**
   * Returns the whole response decoded as a String.
   */
  public String fetchUrlContent(String host, int port, String path, String resource, boolean secure, byte [] byteBuffer) throws ApplicationException
  {
    if (resource != null)
    {
      // Plain string concatenation with no separator added: path "/svc/" and resource "data.xml"
      // give "/svc/data.xml".
      return fetchUrlContent(host, port, path+resource, secure , byteBuffer);
    }
    return fetchUrlContent(host, port, path, secure , byteBuffer);
  }

  /**
   * Reports the interface type, not this class, as the registration key.
   */
  public Class getRegistrationKey()
  {
    return HttpBasicTransport.class;
  }

  protected void doStart()
  {
    super.doStart();
    // Creating the helper here ties every fetch to the started lifecycle.
    win32Instance = new Win32Impl();
  }

  private String fetchUrlContent(String host, int port, String path, boolean secure) throws ApplicationException
  {
    return fetchUrlContent(host, port, path, secure, null);
  }

  /**
   * Buffers the full response in memory, so the response size is bounded by the heap.
   */
  private String fetchUrlContent(String host, int port, String path, boolean secure,
                                 byte [] byteBuffer) throws ApplicationException
  {
    // Unlike the stream overload, incomplete host, path or port data here returns null instead of
    // throwing.
    if (host != null && path != null && port != -1)
    {
      if (logger.isDebugEnabled()) logger.debug("Fetching: " + host + ":" + path + ":" + port + ":" + secure);
      ByteArrayOutputStream rout = new ByteArrayOutputStream();
      try
      {
        if (byteBuffer != null)
        {
          logger.debug("Posting: " + byteBuffer.toString());
        }
        win32Instance.postMessage(host, path, port, secure, byteBuffer, rout);
      } catch (IOException ex)
      {
        throw new ServiceCommunicationException("Failed fetching content from " + host + ":" + path + ":" + port + ":" + secure, ex);
      }
      // ByteArrayOutputStream.toString decodes with the platform default charset.
      return rout.toString();
    }
    return null;
  }

  /**
   * Prints date samples in two formats. hh is the 12-hour field, so midnight prints as 12:00.
   */
  public static void main(String [] args) throws Exception
  {
    SimpleDateFormat mdFormat = new SimpleDateFormat("MM/dd/yy");
    SimpleDateFormat mdhFormat = new SimpleDateFormat("MM/dd/yy hh:mm");
    long now = System.currentTimeMillis();
    // 86400000 ms is 24*60*60*1000, an exact 24 hours, unlike the calendar-day step further down.
    long nowPlus24 = now + 86400000L;
    Date today = new Date();
    System.out.println("\ntoday " + mdFormat.format(today));
    System.out.println("today " + mdhFormat.format(today));


    Date todayPlus24 = new Date(nowPlus24);
    System.out.println("\ntodayPlus24 " + mdFormat.format(todayPlus24));
    System.out.println("todayPlus24 " + mdhFormat.format(todayPlus24));

    // today at 12:00am - tomorrow at 12:00am
    Calendar todayCal = Calendar.getInstance();
    todayCal.setTime(today);
    // Zeroing hour, minute, second and millisecond moves the time to the start of the current day
    // in the default time zone.
    todayCal.set(Calendar.HOUR_OF_DAY,0);
    todayCal.set(Calendar.MINUTE,0);
    todayCal.set(Calendar.SECOND,0);
    todayCal.set(Calendar.MILLISECOND,0);

    System.out.println("\ntodayCal " + mdFormat.format(todayCal.getTime()));
    System.out.println("todayCal " + mdhFormat.format(todayCal.getTime()));

    Calendar tomorrowCal = Calendar.getInstance();
    tomorrowCal.setTime(todayCal.getTime());
    // Adds one calendar day, which stays at midnight even across a daylight-saving change.
    tomorrowCal.add(Calendar.DAY_OF_YEAR, 1);
    System.out.println("\ntomorrowCal " + mdFormat.format(tomorrowCal.getTime()));
    System.out.println("tomorrowCal " + mdhFormat.format(tomorrowCal.getTime()));


    // Starts from the current time. The fields set below are resolved only when getTime is called,
    // giving 30 April 2005 at midnight.
    Calendar lastDayOfApril = Calendar.getInstance();
    lastDayOfApril.set(Calendar.MONTH, Calendar.APRIL);
    lastDayOfApril.set(Calendar.DATE, 30);
    lastDayOfApril.set(Calendar.YEAR, 2005);
    lastDayOfApril.set(Calendar.HOUR_OF_DAY,0);
    lastDayOfApril.set(Calendar.HOUR_OF_DAY,0);
    lastDayOfApril.set(Calendar.HOUR_OF_DAY,0);
    lastDayOfApril.set(Calendar.MINUTE,0);
    lastDayOfApril.set(Calendar.SECOND,0);
    lastDayOfApril.set(Calendar.MILLISECOND,0);
    
    System.out.println("\nlastDayOfApril " + mdFormat.format(lastDayOfApril.getTime()));
    System.out.println("lastDayOfApril " + mdhFormat.format(lastDayOfApril.getTime()));




    Calendar firstDayOfMay = Calendar.getInstance();
    firstDayOfMay.setTime(lastDayOfApril.getTime());
    // Adding one day of the year rolls the month, so 30 April becomes 1 May.
    firstDayOfMay.add(Calendar.DAY_OF_YEAR, 1);
    System.out.println("\nfirstDayOfMay " + mdFormat.format(firstDayOfMay.getTime()));
    System.out.println("firstDayOfMay " + mdhFormat.format(firstDayOfMay.getTime()));
  }

}
