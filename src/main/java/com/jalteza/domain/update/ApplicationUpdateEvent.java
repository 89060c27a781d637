package com.jalteza.domain.update;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

/**
 * Immutable event for an available update. All three values are fixed at construction and are only
 * read afterwards.
 */
public class ApplicationUpdateEvent extends DispatchableEvent
{
   private final int buildNumber;
   private final boolean isUpdateNeeded;
   private final boolean isManualRequired;

   /**
    * Constructs a new dispatchable event carrying the application update notification.
    * <code>context</code> provides the lifecycle information at the time that the event is fired.
    *
    * @param context ApplicationUpdateEvent still alive context
    * @param buildNumber build number of update
    * @param isUpdateNeeded indicates whether or not an update is on the list
    * @param isManual indicates whether or not the install must be manually
    * performed.
    */
   public ApplicationUpdateEvent(Context context, int buildNumber, boolean isUpdateNeeded,
                                 boolean isManual)
   {
      super(context);
      this.buildNumber = buildNumber;
      this.isUpdateNeeded = isUpdateNeeded;
      // The isManual argument is stored as isManualRequired. The constructor checks nothing, so
      // any build number is accepted, including zero or a negative one.
      this.isManualRequired = isManual;
   }

   /**
    * Returns the buildNumber of the application that can be updated.
    *
    * @return the build number of the application that can be updated.
    */
   public int getBuildNumber()
   {
      return this.buildNumber;
   }

   /**
    * Returns a flag indicating if the install must be manually performed.
    *
    * @return a flag indicating if the install must be manually performed.
    */
   public boolean isManualRequired()
   {
      return isManualRequired;
   }

   /**
    * Returns false if no more update are on the list, otherwise return true.
    *
    * @return boolean indicates whether the update is on the list
    */
   public boolean isUpdateNeeded()
   {
      return isUpdateNeeded;
   }

}
