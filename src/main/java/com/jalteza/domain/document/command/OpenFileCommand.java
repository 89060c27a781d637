/*
 * Opens a file either through its known FileEntity or, when none exists, as a raw document file
 * from the file store. The File constructor looks up the entity at construction time. validate
 * bases canExecute on the entity's reachability when there is one, otherwise on the file's
 * existence, and execute chooses between the same two routes.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;

public class OpenFileCommand extends DocumentCommandImpl
{
  private File file;
  private FileEntity fileEntity;

  public OpenFileCommand(Context context, FileEntity path)
  {
    super(context);
    Verify.argument(path != null);
    this.fileEntity = path;
  }

  public OpenFileCommand(Context context, File file)
  {
    super(context);
    Verify.argument(file != null);
    this.file = file;
    // An unknown file yields a null entity, which sends validate and execute to the raw-File
    // route.
    this.fileEntity = getDocumentManager().findFile(file); 
  }

  public void validate() throws ApplicationException
  {
    super.validate();
    if (fileEntity != null)
    {
      canExecute = fileEntity.isReachable();  
    }
    else
    {
      // Reached only through the File constructor, so file is non-null here.
      canExecute = file.exists();
    }
  }

  public Object execute() throws ApplicationException
  {
    // An unreachable entity falls through to the raw file. With the FileEntity constructor, file
    // is null and nothing is opened.
    if (fileEntity != null && fileEntity.isReachable())
    {
      fileEntity.open();
    }
    else if (this.file != null)
    {
      DocumentFile file = getFileStore().createDocumentFile(this.file);
      file.open();
    }
    
    return null;
  }
}
