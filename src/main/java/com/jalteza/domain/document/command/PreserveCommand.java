/*
 * Copies a version into the archive unless an archive file already exists for it. canPreserve,
 * called from validate, decides whether preserving is possible and records its findings in fields:
 * an existing archive entity, the first live OS file, or the first email. execute works only from
 * those fields, so validate must run before execute.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class PreserveCommand extends DocumentCommandImpl
{
  private VersionEntity version;
  /**
   * A non-null value after canPreserve means the version is already archived, and execute does
   * nothing.
   */
  OsFileEntity archiveEntity;
  OsFileEntity fileEntity;
  EmailEntity email;

  public PreserveCommand(Context context, VersionEntity version)
  {
    super(context);
    this.version = version;
  }

  private boolean canPreserve(VersionEntity version)
  {
    if(version == null)
      return false;
    // An existing archive file makes the version preservable only when that file is not in the
    // archived category.
    this.archiveEntity = getOsFileRepository().findArchiveFile(version);
    //already archived
    if(archiveEntity!=null){
      //this means that it was tracked by the archiver,
      //but the user may have untracked it
       return !this.archiveEntity.isCategoryArchived();

    }

    List files = version.getOsFiles();
    if (files != null && !files.isEmpty())
    {
      Iterator it = files.iterator();
      while (it.hasNext())
      {
        OsFileEntity osfile = (OsFileEntity) it.next();
        // Deleted or unreachable files are skipped, and the first remaining file is used.
        if (osfile.isStatusDeleted() || !osfile.isReachable())
          continue;
        fileEntity = osfile;
        return true;
      }
    }
    //check if the version has an email file.
    List emails = version.getEmails();
    if(null == emails || emails.isEmpty())
      return false;
    // Only the first email is considered; an email is used only when no usable OS file was found.
    email = (EmailEntity) emails.get(0);
    return true;
  }

  public void validate() throws ApplicationException
  {
    super.validate();    
    canExecute = canPreserve(version);
  }

  public Object execute() throws ApplicationException
  {
    Verify.state(canExecute());
    //all checks were performed in canPreserve
    if(archiveEntity ==null){
      try {
        assert fileEntity!=null ||  null!= email;
        //archive the online version of the file
        if(null!=fileEntity)
          archiveEntity = getArchiveService().archiveFile(fileEntity);
        else if (null!=email){
          // If no temp file is staged, nothing is archived.
          File tempFile = email.stageTempFile(null);
          if(null!=tempFile)
            archiveEntity = getArchiveService().archiveFile(version,tempFile);//use the version instead of the email
        }
        assert archiveEntity!=null;
      } catch (IOException e) {
        throw new ApplicationException("unable to copy file into the archive",e);
      }
    }
    return null;
  }
}
