/*
 * Holds a copy of an email's property map and converts three entries so the typed getters can cast
 * them safely. The constructor copies the caller's entries, then turns "IsSent" and "IsTemporary"
 * into Booleans, defaulting to FALSE, and parses a string "Date" as ISO 8601. Each getter is a
 * cast lookup by key, so a wrong-typed value stored later through setProperty or getProperties
 * makes the matching getter throw ClassCastException.
 */
package com.jalteza.infrastructure.integration;

import com.jalteza.infrastructure.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Email message data holder.
 */
public class EmailMessageData {

   public static final String FROM_KEY = "From";
   public static final String TO_KEY = "To";
   public static final String CC_KEY = "CC";
   public static final String BCC_KEY = "BCC";
   public static final String FOLDER_ID_PATH_KEY = "FolderIDPath";
   public static final String FOLDER_NAME_KEY = "FolderName";
   public static final String URI_KEY = "URI";
   public static final String DATE_KEY = "Date";
   public static final String SUBJECT_KEY = "Subject";
   public static final String IS_SENT_KEY = "IsSent";
   public static final String IS_TEMPORARY_KEY = "IsTemporary";
   public static final String FOLDER_NAME_PATH_KEY = "FolderNamePath";
   public static final String PROFILE_KEY = "Profile";
   public static final String ATTACHMENT_FILE_NAME_KEY = "AttachmentFileName";
   public static final String STAGE_PATH = "StagePath";

   private static final int MAP_CAPACITY = 20;

   /**
    * The constructor's string literals match the public key constants, e.g. "IsSent" equals
    * IS_SENT_KEY.
    */
   private HashMap propertiesMap = new HashMap(MAP_CAPACITY);

   public EmailMessageData(Map messageProperties) {
      // A null map fails here with NullPointerException from HashMap.putAll.
      propertiesMap.putAll(messageProperties);
      Object isSent = propertiesMap.get("IsSent");
      if (isSent == null) {
         propertiesMap.put("IsSent", Boolean.FALSE);
      } else {
         if (isSent instanceof String) {
            // Boolean.valueOf returns TRUE only for "true" in any case, so "yes" or "1" become
            // FALSE; values that are neither null nor String are kept unchanged.
            propertiesMap.put("IsSent", Boolean.valueOf((String) isSent));
         }
      }
      Object isTemporary = propertiesMap.get("IsTemporary");
      if (isTemporary == null) {
         propertiesMap.put("IsTemporary", Boolean.FALSE);
      } else {
         if (isTemporary instanceof String) {
            propertiesMap.put("IsTemporary", Boolean.valueOf((String) isTemporary));
         }
      }
      Object date = propertiesMap.get("Date");
      if (date != null) {
         if (date instanceof String) {
            propertiesMap.put("Date", DateUtils.parseIso8601Date((String) date));
         } else {
            // Date subclasses pass this check; any other type, such as a Long of milliseconds,
            // stops construction.
            if (!Date.class.isAssignableFrom(date.getClass())) {
               throw new IllegalArgumentException("unable to parse date property");
            }
         }
      }
   }
   public String getURI() {
      return (String) propertiesMap.get("URI");
   }

   public String getFolderIdPath() {
      return (String) propertiesMap.get("FolderIDPath");
   }

   public Date getDate() {
      return (Date)propertiesMap.get("Date");
   }

   public String getTo() {
      return (String)propertiesMap.get("To");
   }

   public String getFrom() {
      return (String)propertiesMap.get("From");
   }

   public String getCC() {
      return (String)propertiesMap.get("CC");
   }


   public String getBCC() {
      return (String)propertiesMap.get("BCC");
   }

   /**
    * This is non-null after construction unless setProperty later stored null under this key.
    */
   public Boolean isTemporary() {
      return (Boolean) propertiesMap.get("IsTemporary");
   }

   public Boolean isSent() {
      return (Boolean) propertiesMap.get("IsSent");
   }

   public String getSubject() {
      return (String)propertiesMap.get("Subject");
   }

   public String getFolderName() {
      return (String)propertiesMap.get("FolderName");
   }

   public String getFolderNamePath() {
      return (String)propertiesMap.get("FolderNamePath");
   }

   public String getProfile() {
      return (String)propertiesMap.get("Profile");
   }

   public String getAttachmentFileName() {
      return (String) propertiesMap.get("AttachmentFileName");
   }

   public String getStagePath() {
      return (String) propertiesMap.get("StagePath");
   }

   public void setProperty(String key, Object value)
   {
      propertiesMap.put(key, value);
   }

   public Object getProperty(String key)
   {
      return propertiesMap.get(key);
   }

   public Map getProperties()
   {
      // Returns the internal map itself, so changes made through it bypass the constructor's
      // conversions.
      return propertiesMap;
   }
}
