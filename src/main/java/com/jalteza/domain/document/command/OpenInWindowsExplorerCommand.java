/*
 * Opens Windows Explorer on the folder that holds a file, given either a FileEntity or a
 * java.io.File. execute resolves a full path, strips the last component and starts "explorer" with
 * the folder as its argument. validate sets canExecute to true once the superclass checks pass.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.io.File;

public class OpenInWindowsExplorerCommand extends DocumentCommandImpl
{
  private File ioFile;
  private FileEntity file;

  public OpenInWindowsExplorerCommand(Context context, FileEntity osFileEntity)
  {
    super(context);
    Verify.argument(osFileEntity != null);
    this.file = osFileEntity;
  }

  public OpenInWindowsExplorerCommand(Context context, File file)
  {
    super(context);
    Verify.argument(file != null);
    this.ioFile = file;
  }

  public void validate() throws ApplicationException
  {
    super.validate();
    canExecute = true;
  }

  public Object execute() throws ApplicationException
  {
    Verify.state(canExecute());

    try
    {
      String path = null;
      if (null != file)
      {
        if (file.isOsFile())
          path = ((OsFileEntity) file).getFile().getCanonicalPath();
        else
          path = file.getPath();
      }
      else
      {
        path = ioFile.getAbsolutePath();
      }

      // removes filename from path
      path = path.substring(0, path.lastIndexOf(File.separatorChar));

      // In the array form, the path travels as a single argument, so spaces in it do not split it.
      String[] commandArr = {"explorer", path};
      Runtime.getRuntime().exec(commandArr);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Any failure, including an IOException from getCanonicalPath, is printed and wrapped.
      throw new ApplicationException("Could not open Windows Explorer: ", ex);
    }

    return null;
  }

}
