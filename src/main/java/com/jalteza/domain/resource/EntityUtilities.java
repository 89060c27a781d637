package com.jalteza.domain.resource;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.macro.DirMacro;

import java.io.File;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Class containing utility methods for NextPage entities.
 *
 */
public class EntityUtilities
{
    //=========================================================================
    // Class fields
    //=========================================================================

    // Logger
    private static final Logger logger =
        Logger.getLogger((EntityUtilities.entityUtilitiesClass == null) ?
                         (entityUtilitiesClass =
                              classForName("com.jalteza.domain.resource.EntityUtilities")) :
                         EntityUtilities.entityUtilitiesClass);

    //=========================================================================
    // Constructors
    //=========================================================================

    /** No-arg constructor is private because all methods are static */
    private EntityUtilities()
    {
    }

    //=========================================================================
    // Public methods
    //=========================================================================

    /**
     * Return the path and filename displayed in a hint for a file entity.
     *
     * @param fileEntity the fileEntity
     * @return the directory path followed by the file name
     */
    public static String getPathName(FileEntity fileEntity)
    {
       // The separator is platform dependent. Example: a directory path "a" and a name "b.txt"
       // give "a/b.txt" on Unix-like systems.
       StringBuffer path = new StringBuffer().append(DirMacro.getDirectoryPath(fileEntity)).append(File.separator).append(fileEntity.getName());
       return path.toString();
    }

    /**
     * Return the email label displayed in a hint for a file entity.
     *
     * @param fileEntity the fileEntity to check; must be an email entity
     * @return the label, or null if no label format is available
     */
    public static String getEmailLabel(FileEntity fileEntity)
    {
        // Starts with an empty pattern, which applyPattern() replaces once a label format is
        // known.
        MessageFormat formatter = new MessageFormat("");
        String emailLabel = null;
        // Throws ClassCastException if the entity is not an EmailEntity.
        EmailEntity email = (EmailEntity)fileEntity;
        String subject = email.getSubjectValue();
        String folder = email.getFolderName();
        // Used in place of any missing subject, sender or recipient, or folder.
        String none = Resources.getString("openfileaction.none");
        String emailLabelFormat;
        String tofrom;
        // Received mail shows the sender, anything else shows the recipient.
        if(email.isCategoryReceived())
        {
            emailLabelFormat = Resources.getString("openfileaction.email.received.label");
            tofrom = email.getFromValue();
        }
        else
        {
            emailLabelFormat = Resources.getString("openfileaction.email.sent.label");
            tofrom = email.getToValue();
        }
        // A null format leaves the label null instead of failing.
        if(null != emailLabelFormat)
        {
            // Argument order is fixed: {0} subject, {1} sender or recipient, {2} folder. Example:
            // "{0} from {1} in {2}" gives "Hi from ann in Inbox".
            String labels[] = new String[] {(null != subject?subject:none),(null != tofrom?tofrom:none),(null != folder?folder:none)};
            formatter.applyPattern(emailLabelFormat);
            // MessageFormat rules apply to the resource text, so single quotes in it act as
            // escapes.
            emailLabel = formatter.format(labels);
        }
        return emailLabel;
    }

    
    // Loads a class by name; a missing class is rethrown as NoClassDefFoundError.
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Cached class for the logger lookup, filled on first use.
     */
    static Class entityUtilitiesClass;
}
