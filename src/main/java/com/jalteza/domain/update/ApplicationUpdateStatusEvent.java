package com.jalteza.domain.update;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

/**
 * This event class carries information on the status of an application update.
 */
public class ApplicationUpdateStatusEvent extends DispatchableEvent
{
   /** Event state indicating that download is in progress. */
   public static final int DOWNLOADING = 1;
   /** Event state indicating that an update failed. */
   public static final int FAILED = 2;
   /** Event state indicating download is a success. */
   public static final int DOWNLOAD_COMPLETE = 3;
   /** Event state indicating that the update has been installed. */
   public static final int INSTALLED = 4;


   /**
    * Only state is validated; any build number is stored as given.
    */
   private final int buildNumber;
   private final int state;

   /**
    * Creates a new ApplicationUpdateStatusEvent Object.
    *
    * @param context ApplicationUpdateStatusEvent's live context;
    * @param buildNumber Build number that the update checker is working now
    * @param state Indicate the event state
    */
   public ApplicationUpdateStatusEvent(Context context, int buildNumber, int state)
   {
      super(context);

      // Any state other than the four constants is rejected. Because the constants are distinct,
      // each event answers true to exactly one of the is... queries.
      Verify.argument(isStateValid(state));

      this.buildNumber = buildNumber;
      this.state = state;
   }

   /**
    * Each constant is compared one by one rather than as a range, so a new state must also be
    * added here or construction will reject it.
    */
   private boolean isStateValid(int state)
   {
      return state == DOWNLOADING
          || state == FAILED
          || state == DOWNLOAD_COMPLETE
          || state == INSTALLED;
   }

   public int getBuildNumber()
   {
      return buildNumber;
   }

   public boolean isDownloadComplete()
   {
      return state == DOWNLOAD_COMPLETE;
   }

   public boolean isDownloading()
   {
      return state == DOWNLOADING;
   }

   public boolean isFailure()
   {
      return state == FAILED;
   }

   public boolean isInstalled()
   {
      return state == INSTALLED;
   }
}
