/*
 * Registers either a document file, with an optional prevent-adoption flag, or an email with its
 * version descriptor, through the document manager. A non-null versionDescriptor selects the email
 * route in both validate and execute. The command is synchronous. execute returns the registered
 * version, or null when canExecute is false.
 */
package com.jalteza.domain.document.command;

import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class RegisterCommand extends DocumentCommandImpl
{

  private static final Logger logger = Logger.getLogger(RegisterCommand.class);

  private DocumentFile documentFile;
  private boolean preventAdoption;

  private DocumentEmail documentEmail;
  /**
   * Set only by the email constructor; its presence, not documentEmail, is what selects email
   * mode.
   */
  private VersionDescriptor versionDescriptor;

  public RegisterCommand(Context context, DocumentFile file,
      boolean preventAdoption)
  {
    super(context);
    Verify.argument(file != null, "file must not be null");
    this.documentFile = file;
    this.preventAdoption = preventAdoption;
  }

/**
 * Constructor for registering an email.
 * */

  public RegisterCommand(Context context, DocumentEmail email,
                        VersionDescriptor vd)
  {
    super(context);
    Verify.argument(email != null, "email must not be null");
    this.documentEmail =  email;
    this.versionDescriptor=vd;
  }



  public boolean isSynchronous()
  {
    return true;
  }

  public void validate() throws ApplicationException
  {
    super.validate();
    // canExecute comes from the document manager's canRegister, using the descriptor in email mode
    // and the document file otherwise.
    if(versionDescriptor!=null)
    {
      canExecute = getDocumentManager().canRegister(versionDescriptor);
    }
    else
    {
      canExecute = getDocumentManager().canRegister(documentFile);
    }

  }

  public Object execute() throws ApplicationException
  {
    Object version = null;
    // Unlike the other commands, this one does not fail when canExecute is false; it returns null
    // instead.
    if(canExecute())
    {
       if(versionDescriptor!=null){
         try {
           version = getDocumentManager().register(documentEmail,versionDescriptor);
         }
         catch(RuntimeException re) {
           // Runtime failures are logged with the email's folder path and attachment name, then
           // rethrown unchanged so the caller sees the original exception.
           logger.error("Error register email "+documentEmail.getFolderNamePath()+" "+documentEmail.getAttachmentFileName());
           logger.error("Error register version "+versionDescriptor,re);
           throw re;
         }
       }
       else {
         try {
           version = getDocumentManager().register(documentFile, preventAdoption);
         }
         catch(RuntimeException re) {
           // The file route logs the absolute path and current descriptor before rethrowing.
           logger.error("Error register file "+documentFile.getFile().getAbsolutePath());
           logger.error("Error register version "+documentFile.getVersionDescriptor(),re);
           throw re;
         }
       }
    }
    else if(logger.isDebugEnabled())
    {
      // In file mode this prints a null descriptor.
      logger.debug("canExecute returned false for "+versionDescriptor);
    }
    return version;
  }
}
