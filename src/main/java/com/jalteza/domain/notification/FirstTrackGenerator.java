/*
 * Raises a proactive notification with an image the first time a file is tracked as a new
 * document. A file tracked event first passes a user-preference check, then its version descriptor
 * is read, and the notification fires only for sequence number 1 of a master document whose
 * version holds exactly one OS file. The preference and document managers are looked up once in
 * the constructor, so both services must be in the context before this generator is built.
 */
package com.jalteza.domain.notification;

import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.FileTrackedEvent;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.status.NotificationTrigger;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.util.Verify;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * A generator for notifying upon the first autotracked of a document.
 */
public class FirstTrackGenerator extends NotificationGeneratorImpl {

  private static final Logger logger = Logger.getLogger(FirstTrackGenerator.class);
  /**
   * Default for the suppression preference: notifications stay on unless the user has set it.
   */
  private static final boolean DEFAULT = false;

  private PreferenceManager prefManager;
  private DocumentManager docManager;

  public FirstTrackGenerator(Context context) {
    super(context);
    prefManager = (PreferenceManager) getContext().getService(UserPreferenceManager.class);
    docManager = (DocumentManager) getContext().getService(DocumentManager.class);
  }

  /**
   * @see com.jalteza.domain.notification.NotificationGenerator#register(com.jalteza.infrastructure.event.EventBus)
   */
  public void register(EventBus eb) {
    eb.register(this, FileTrackedEvent.class);
  }

  public void handleFileTrackedEvent(FileTrackedEvent event) {
    Verify.argumentNotNull(event, "event");
    Verify.argumentNotNull(event.getDocumentFile(), "event.getDocumentFile()");

    // See if this functionality has been turned off
    if (prefManager.getBoolean("suppress-notification.autotracked", DEFAULT)) {
      logger.debug("Notify on First Track is suppressed");
      return;
    }

    DocumentFile docFile = event.getDocumentFile();

    VersionDescriptor desc = getVersionDescriptor(docFile);
    if (desc == null) {
      return;
    }

    // The checks short-circuit, so the document manager lookup in isFirstFile runs only for a
    // first-sequence master document.
    if (desc.getSequenceNumber() == 1 && isMasterDocument(desc) && isFirstFile(docFile.getFile())) {
      String summaryImageId = "application.bmp";
      String summaryKey = "notif.autotrack.short";
      String detailKey = "notif.autotrack.long";

      // The tracked File is the argument used when resolving both message keys.
      raiseNotification(new NotificationImpl(NotificationTrigger.PROACTIVE, summaryKey,
          summaryImageId, detailKey, event.getDocumentFile().getFile()));
    }
  }

  /**
   * True only when the file is known and its version has exactly one OS file; an unknown file or a
   * missing version counts as not first.
   */
  private boolean isFirstFile(File file) {
    FileEntity fileEntity = docManager.findFile(file);
    if (fileEntity == null)
      return false;
    VersionEntity vEntity = fileEntity.getVersion();
    if (vEntity != null)
      return vEntity.getOsFiles().size() == 1;
    return false;
  }

  /**
   * A document counts as master when its master ID equals its own ID; the equals call relies on
   * getVersionDescriptor's non-null master ID.
   */
  private boolean isMasterDocument(VersionDescriptor desc) {
    return desc.getMasterDocId().equals(desc.getDocumentId());
  }

  /**
   * Returns null for a read failure or an untracked (null or empty) descriptor so the handler
   * stops quietly; the read error is logged, not rethrown.
   */
  private VersionDescriptor getVersionDescriptor(DocumentFile docFile) {
    VersionDescriptor desc;
    try {
      desc = docFile.getVersionDescriptor();
    } catch (DocumentFileException e) {
      logger.error("Could not get version descriptor", e);
      return null;
    }

    if (desc == null || desc.isEmpty()) {
      logger.debug("File is not tracked");
      return null;
    }
    assert desc.getMasterDocId() != null;
    assert desc.getDocumentId() != null;
    return desc;
  }

}
