package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentemail.DocumentEmailStore;
import com.jalteza.domain.document.documentfile.EmailCheckEvent;
import com.jalteza.domain.document.documentfile.FileRemovedEvent;
import com.jalteza.domain.document.dto.EmailDTO;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.filearchive.FileArchive;
import com.jalteza.infrastructure.integration.EmailNotFoundException;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

public class EmailEntityImpl extends FileEntityImpl implements EmailEntity
{
    /**
     * Read once, when the class loads. isInDeletedFolder compares folder names against this exact
     * value.
     */
    private static final String DELETED_ITEMS_FOLDER =
        Resources.getString("emailentity.deleted.items.folder");
    private Logger logger = Logger.getLogger(emailEntityImplClass == null
        ? (emailEntityImplClass = classForName(
            "com.jalteza.domain.document.entity.EmailEntityImpl"))
        : emailEntityImplClass);

    // <editor-fold defaultstate="collapsed" desc="generated constructor">
    /**
     * Constructs a new instance of <code>EmailEntityImpl</code>.
     * @param context user provided context.
     * @param dto data transfer object representing this entity.
     * @param isPersistent true if the dto has persistence initialized values 
     * and it is to be persisted, false otherwise.
     */
    public EmailEntityImpl(EntityContext context,
        DataTransferObject dto, boolean isPersistent)
    {
        super(context, dto, isPersistent);
    }


    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Repository">
    /**
     * Get the clazz that identifies the the repository associated with this
     * entity.
     */
    public Class getRepositoryClass() {
        return emailEntityRepositoryClass == null
            ? (emailEntityRepositoryClass = classForName(
                "com.jalteza.domain.document.EmailEntityRepository"))
            : emailEntityRepositoryClass;
    }
    private static Class emailEntityImplClass;
    private static Class emailEntityRepositoryClass;

    /**
     * Getters read the current DTO, while setters write to the modified DTO from getModifiedDTO.
     */
    private EmailDTO getEmailDTO()
    {
        return (EmailDTO)getDTO();
    }

    private EmailDTO getModifiedEmailDTO()
    {
        return (EmailDTO)getModifiedDTO();
    }

    /**
     * Sets the email uri.
     */
    public void setUri(URI uri)
    {
        // A null uri throws NullPointerException here.
        setUri(uri.toString());
    }

    public String getPath()
    {
        //TODO, we need to determine the best path here we need something
        //that the user can associate with their email, such as the folder
        //path. Maybe something more in the lines of account, folder,
        //folder, folder, message. We have the pieces, we need to determine
        //what is best to display.
        return "In Email";
    }

    public boolean isEmail()
    {
        return true;
    }

    /**
     * Get the attachment file name.
     */
    public String getName()
    {
        return getAttachmentFileName();
    }

    public boolean isCategoryArchived()
    {
        return false;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Simple Getters and Setters">


    /**
     * Get the folder name.
     */
    public String getFolderName()
    {
        return getEmailDTO().getFolderName();
    }

    /**
     * Set the folder name.
     */
    public void setFolder(String folderName)
    {
        getModifiedEmailDTO().setFolderName(folderName);
    }

    /**
     * Get the folder id path.
     */
    public String getFolderIdPath()
    {
        return getEmailDTO().getFolderIdPath();
    }

    /**
     * Set the folder id path.
     */
    public void setFolderPath(String folderPath)
    {
        getModifiedEmailDTO().setFolderIdPath(folderPath);
    }

    /**
     * Get the subject value of this email.
     */
    public String getSubjectValue()
    {
        return getEmailDTO().getSubjectValue();
    }

    /**
     * Set the subject value.
     */
    public void setSubjectValue(String subject)
    {
        getModifiedEmailDTO().setSubjectValue(subject);
    }

    /**
     * Get the to value of this email.
     */
    public String getToValue()
    {
        return getEmailDTO().getToValue();
    }

    /**
     * Set the to value.
     */
    public void setToValue(String toValue)
    {
        getModifiedEmailDTO().setToValue(toValue);
    }

    /**
     * Get the from value of this email.
     */
    public String getFromValue()
    {
        return getEmailDTO().getFromValue();
    }

    /**
     * Set the from value.
     */
    public void setFromValue(String fromValue)
    {
        getModifiedEmailDTO().setFromValue(fromValue);
    }

    /**
     * Get the BCC value of this email.
     */
    public String getBccValue()
    {
        return getEmailDTO().getBccValue();
    }

    /**
     * Set the BCC value.
     */
    public void setBccValue(String bccValue)
    {
        getModifiedEmailDTO().setBccValue(bccValue);
    }

    /**
     * Get the CC value of this email.
     */
    public String getCcValue()
    {
        return getEmailDTO().getCcValue();
    }

    /**
     * Set the CC value.
     */
    public void setCcValue(String ccValue)
    {
        getModifiedEmailDTO().setCcValue(ccValue);
    }


    /**
     * The folder and path of this email.
     */
    public String getFolderNamePath()
    {
        return getEmailDTO().getFolderNamePath();
    }

    /**
     * The name of this email attachment.
     */
    public String getAttachmentFileName()
    {
        return getEmailDTO().getAttachmentFileName();
    }

    public String getProfile()
    {
        return getEmailDTO().getProfile();
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Category">
    /**
     * Set the category value; only SENT, RECEIVED or null are accepted.
     */
    public void setCategory(String category)
    {
        // Only "SENT", "RECEIVED" or null pass; null clears the category. The check is
        // case-sensitive, so "sent" fails.
        Verify.argument(
            category == null
            || "SENT".equals(category)
            || "RECEIVED".equals(category),
            "unknown category value: " + category);
        super.setCategory(category);
    }

    public boolean isCategorySent()
    {
        return "SENT".equals(getCategory());
    }

    public void setCategorySent()
    {
        setCategory("SENT");
    }

    public boolean isCategoryReceived()
    {
        return "RECEIVED".equals(getCategory());
    }

    public void setCategoryReceived()
    {
        setCategory("RECEIVED");
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Email management (open, restore, etc...)">
    protected DocumentEmailStore getDocumentEmailStore()
    {
        return (DocumentEmailStore)getContext().getService(
            documentEmailStoreClass == null
                ? (documentEmailStoreClass = classForName(
                    "com.jalteza.domain.document.documentemail.DocumentEmailStore"))
                : documentEmailStoreClass);
    }

    /**
     * Each call builds a new DocumentEmail from the uri, folder id path, folder name path and
     * profile. Changing any of these changes which message is addressed.
     */
    protected DocumentEmail getDocumentEmail()
    {
        return getDocumentEmailStore().createDocumentEmail(
            getUri(), getFolderIdPath(), getFolderNamePath(), getProfile());
    }

    /**
     * Opens the email this entity refers to.
     */
    public void open()
    {
        // Failures are logged and not rethrown, so callers never see an exception from open.
        try {
            getDocumentEmail().open();
        } catch (EmailNotFoundException enfe) {
            // A missing message is reported asynchronously as a removed file, so listeners can
            // react after open returns.
            logger.warn("Tried to open an email that no longer exists "
                            + this);
            new FileRemovedEvent(getContext(), this).dispatchAsynchronously();           
        } catch (ApplicationException exception) {
            logger.error("Error opening " + this, exception);
        }
    }

    /**
     * Returns true if this email exists in the deleted items folder.
     */
    public boolean isInDeletedFolder()
    {
        // A null folder name gives false.
        return DELETED_ITEMS_FOLDER.equals(getFolderName());
    }

    /**
     * Return true if the email exists in outlook.
     */
    public boolean isAvailableInOutlook()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("EmailEntityImpl.isAvailableInOutlook");
        }
        try {
            // A result of EXISTS_NO is treated as the message being gone: a FileRemovedEvent is dispatched
            // and false is returned. Any other value, or an ApplicationException, yields true.
            int exists = getDocumentEmailStore().emailExists(
                getUri(), getFolderIdPath(), getFolderNamePath(), getProfile());
            if (exists == DocumentEmail.EXISTS_NO) {
                new FileRemovedEvent(getContext(), this)
                        .dispatchAsynchronously();
                return false;
            }
        } catch (ApplicationException exception) {
            logger.error("Error checking for existence " + this, exception);
        }
        return true;
    }

    /**
     * Checks to see if the email resource is reachable.
     */
    public boolean isReachable()
    {
        // If the inherited availability check fails, no event is sent.
        if (!isAvailable()) {
            return false;
        }

        // Returns true before the asynchronous EmailCheckEvent has run, so the real check result
        // arrives later through that event.
        new EmailCheckEvent(getContext(), this).dispatchAsynchronously();
        return true;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="File staging / unstaging">
    private FileArchive getFileArchive()
    {
        return (FileArchive)getContext().getService(
            fileArchiveClass == null
                ? (fileArchiveClass = classForName(
                    "com.jalteza.infrastructure.filearchive.FileArchive"))
                : fileArchiveClass);
    }

    /**
     * The file returned by this method is not meant to be indexed. This method
     * is meant to create a whole file on the file system and copy the
     * contents of this email into that file.
     *
     * @return the staged local file for this documents primary location.
     * @throws com.jalteza.exception.ApplicationException if there is a problem
     * accessing the resource.
     */
    public File stagetTempFileForCompare(String originalFileName)
        throws ApplicationException, IOException
    {
        return createTempStagedFile(originalFileName, true);
    }

    /**
     * The file returned by this method is not meant to be indexed. This method
     * is meant to create a whole file on the file system and copy the
     * contents of this email into that file.
     *
     * @return the staged local file for this documents primary location.
     * @throws com.jalteza.exception.ApplicationException if there is a problem
     * accessing the resource.
     */
    public File stageTempFile(String originalFileName)
        throws ApplicationException, IOException
    {
        return createTempStagedFile(originalFileName, false);
    }

    private File createTempStagedFile(String originalFileName, boolean compare)
        throws ApplicationException, IOException
    {
        // A null name falls back to the attachment file name.
        String fileName = originalFileName != null
            ? originalFileName : getAttachmentFileName();
        File destinationFile = null;
        // The compare flag selects the separate compare staging area in the file archive.
        if (compare) {
            destinationFile =
                getFileArchive().createStageFileForCompare(fileName);
        } else {
            destinationFile = getFileArchive().createStageFile(fileName);
        }
        return copyFile(destinationFile);
    }

    /**
     * Checks out/copies this file to the specified file.
     */
    public File copyFile(File destinationFile)
        throws IOException, ApplicationException
    {
        // An empty destination file is created first if it is absent, so the attachment is staged
        // into an existing file.
        if (!destinationFile.exists()) {
            destinationFile.createNewFile();
        }

        DocumentEmail dae = getDocumentEmail();
        // The return value is whatever stageEmailAttachment returns.
        return dae.stageEmailAttachment(getAttachmentFileName(), destinationFile);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Email transit timestamp">
    public long getTransitTimestamp()
    {
        return getEmailDTO().getTransitTimestamp();
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Unimplemented attributes and methods">
    public boolean isOpen()
    {
        return false;
    }

    //TODO: Implement the is modified function for emails
    public boolean isModified()
    {
        return false;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="toString">
    public String toString()
    {
        // Used in log messages, so it reads only DTO values and makes no call to the email store.
        StringBuffer buffer = new StringBuffer("EmailEntity uri: ");
        buffer.append(getUri());
        buffer.append(" to: ");
        buffer.append(getToValue());
        buffer.append(" from: ");
        buffer.append(getFromValue());
        buffer.append(" subject: ");
        buffer.append(getSubjectValue());
        return buffer.toString();
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Generated methods">
    private static Class documentEmailStoreClass;
    private static Class fileArchiveClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            throw wrapException(exception, new NoClassDefFoundError());
        }
    }

    private static Error wrapException(Throwable cause, Error result) {
        result.initCause(cause);
        return result;
    }
    // </editor-fold>
}
