package com.jalteza.domain.usage;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

/**
 * The UsageTracker service collects usage statistics of the current user. The keys and data types
 * of a usage report are exposed as constants on this interface.
 */
public interface UsageTracker
      extends ManagedLifeCycle
{
   // /////////////////////////////////////////////////////////////////////////////////////////////
   // The following are identifier types for post data
   // /////////////////////////////////////////////////////////////////////////////////////////////

   /** Postdata label indicating the type of data that follows. */
   String POST_TYPE = "type";

   /** Postdata type indicating a set of data describing what the user has been doing. */
   String USAGE_TYPE = "usage";

   /** Postdata type indicating a set of data describing how the user's preferences are set. */
   String PREFERENCE_TYPE = "preferences";

   /** Postdata type indicating a set of data describing the user's environment. */
   String SYSTEM_TYPE = "system";

   /** Postdata type for tracking user activity */
   String TRACKING_TYPE = "tracking";

   // /////////////////////////////////////////////////////////////////////////////////////////////
   // The following are types of System-level data
   // /////////////////////////////////////////////////////////////////////////////////////////////

   /** A time stamp of when an event occurs. */
   String DATE_ENTRY = "date.entry";

   /** The email address of the currently authenticated user. */
   String ID_EMAIL = "id.email";

   /** The machine-global user identifier. */
   String ID_USER = "id.user";

   /** The machine-specific id. */
   String ID_MACHINE = "id.machine";

   /** Timestamp for the very first installation. */
   String DATE_INSTALL_FIRST = "date.install.first";

   /** Timestamp for the time at which this install was performed. */
   String DATE_INSTALL_CURRENT = "date.install.current";

   /** The build number of this install. */
   String BUILD = "build";

   // /////////////////////////////////////////////////////////////////////////////////////////////
   // The following are types of User System-level data
   // /////////////////////////////////////////////////////////////////////////////////////////////

   /** A cumulative count of actions performed by the user. */
   String COUNT_ACTIONS = "count.actions";

   /** A cumulative count of all versions created by the user. */
   String COUNT_VERSIONS = "count.versions";

   /** A cumulative count of all documents the user has ever used. */
   String COUNT_DOCS = "count.docs";

   /** A cumulative count of all document families ever used. */
   String COUNT_FAMILIES = "count.families";

   /** A cumulative count of all sent files created by the user. */
   String COUNT_SENT_FILES = "count.sent-files";

   // /////////////////////////////////////////////////////////////////////////////////////////////
   // The following are types of User Usage-level data.
   // /////////////////////////////////////////////////////////////////////////////////////////////
   String COUNT_NEW_VERSIONS = "count.new-versions";

   /** A count of documents with new versions. */
   String COUNT_DOCS_NEW_VERSIONS = "count.docs.new-versions";

   /** A count of document families with new versions. */
   String COUNT_FAMILIES_NEW_VERSIONS = "count.families.new-versions";

   // /////////////////////////////////////////////////////////////////////////////////////////////
   // The following are types of User Preference data
   // /////////////////////////////////////////////////////////////////////////////////////////////

   /** Indicates whether auto-tracking is turned on. */
   String PREF_AUTO_TRACK = "pref.auto-track";

   /**
    * This is a preference key with the same "pref." prefix as its neighbours. Receivers see the
    * string value, not the constant name, so changing the value changes the report format, while
    * renaming the constant does not.
    */
   String PREF_CONTROL = "pref.control";

   /** Indicates whether document signing is enabled. */
   String PREF_DOC_SIG = "pref.doc-sig";

   /** Indicates whether or not to show alert on the first track. */
   String PREF_NOTIFY_FIRST_TRACK = "pref.notify.first-track";

   /** Indicates whether to notify users proactively. */
   String PREF_NOTIFY_PROACTIVE = "pref.notify.proactive";

   /** Indicates whether adornments are shown in the explorer. */
   String PREF_EXPLORER_ADORNMENT = "pref.explorer-adornment";

   // /////////////////////////////////////////////////////////////////////////////////////////////
   // The following are types of Revision-level data
   // /////////////////////////////////////////////////////////////////////////////////////////////

   /** The current OS identifier. */
   String REV_OS = "rev.os";

   /** The current revision of Microsoft Word. */
   String REV_WORD = "rev.word";

   /** The current revision of Microsoft PPT. */
   String REV_PPT = "rev.ppt";

   /** The current revision of Microsoft Excel. */
   String REV_EXCEL = "rev.excel";

   /** The current revision of Microsoft Outlook. */
   String REV_OUTLOOK = "rev.outlook";

   /** The current email client identifier. */
   String EMAIL_CLIENT = "email-client";

   /** The encoded email address. */
   String EMAIL_ENCODED = "email-encoded";

   /** The current revision of the JRE platform. */
   String REV_JRE = "rev.jre";

   /** The current revision of .NET 1.0. */
   String REV_NET_1 = "rev.net-1";

   /** The current revision of .NET 2.0. */
   String REV_NET_2 = "rev.net-2";

   /** The identifier for the language settings. */
   String LOCALE_DISPLAY_NAME = "locale.display-name";

   /** The identifier for the timezone of the user. */
   String TIME_ZONE = "time-zone";

   /**
    * Unlike most keys in this interface, this one has no group prefix such as "count." or "pref.".
    */
   String PROGRESS = "progress";

   /**
    * This is the only key here with a "nextpage." prefix. It follows none of the group prefixes
    * above, so code that groups keys by prefix will not place it with any of them.
    */
   String FIRST_START = "nextpage.firststart";

   /**
    * The argument is a raw Class, so nothing at compile time limits which types can be registered.
    */
   void registerExemptAction(Class aClass);
}
