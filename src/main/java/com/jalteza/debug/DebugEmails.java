/*
 * Gives a BeanShell debugging session a view of e-mail entities. The constructor looks up the
 * e-mail repository in the Context once. find() pulls every entity from that repository and sorts
 * them with COMPARATOR. The toString methods render one entity or an array as a one-line label, a
 * full field dump or a column table. When the repository is missing, the find methods return an
 * empty array or null instead of failing, and the synopsis table binds its array to the shell
 * variable e so a row labelled e[2] can be inspected by typing that expression.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DebugEmails
    extends DebugCollection
{
//=============================================================================
// Constants
//=============================================================================

public static final Comparator COMPARATOR = new MyComparator();
/**
 * Zero-length typed array with three uses: the toArray template in sort, the empty result of
 * find() and the array prototype. Because it has no slots, sharing one instance is harmless.
 */
private static final EmailEntity[] EMPTY_EMAIL_ENTITY_ARRAY = new EmailEntity[0];

//=============================================================================
// Instance Data
//=============================================================================

private final EmailEntityRepository emailRepository;

	
//=============================================================================
// Constructors
//=============================================================================

public
DebugEmails(Context context, Interpreter beanShell)
{
	super(context, beanShell);

	// Stays null if the lookup throws, so emailRepository ends up null and the find methods
	// degrade instead of the constructor failing.
	EmailEntityRepository foundRepository = null;

	// The Class object is loaded by name on first construction and cached in the static
	// emailRepositoryClass, so later constructions skip Class.forName. An absent repository is
	// reported here by getService throwing IllegalArgumentException.
	try { foundRepository = (EmailEntityRepository)context.getService(emailRepositoryClass != null ? emailRepositoryClass : (emailRepositoryClass = loadClass("com.jalteza.domain.document.EmailEntityRepository"))); }
	catch (IllegalArgumentException e)
	{
		// Without an interpreter there is nowhere to print, so a missing repository then goes
		// unreported.
		if (beanShell != null)
			beanShell.println("Context does not contain a " + "EmailEntityRepository; debug functionality will be impaired.");
	}

	emailRepository = foundRepository;
}



//=============================================================================
// Static Methods
//=============================================================================

public static EmailEntity[]
sort(Collection emailCollection)
{
    // Passing a zero-length EmailEntity[] makes toArray allocate a new array of that runtime type,
    // which is why the cast holds. Any element that is not an EmailEntity raises
    // ArrayStoreException here.
    EmailEntity[] emails = (EmailEntity[])emailCollection.toArray(EMPTY_EMAIL_ENTITY_ARRAY);
	// Sorts in place and returns that same freshly allocated array, so the caller owns it and the
	// collection is left untouched.
	Arrays.sort(emails, DebugEmails.COMPARATOR);
	return emails;
}



//=============================================================================
// Open Methods
//=============================================================================

public Object[]
find()
{
	// With no repository this returns the shared empty array; otherwise the repository's full list
	// is copied and sorted by COMPARATOR.
	return emailRepository == null ? EMPTY_EMAIL_ENTITY_ARRAY : sort(emailRepository.find());
}



//-----------------------------------------------------------------------------
public Object
find(Identifier id)
{
	// Returns null both when no repository was found and whenever the repository returns null for
	// the id.
	return emailRepository == null ? null : emailRepository.find(id);
}



//-----------------------------------------------------------------------------
protected Object[]
getArrayPrototype()
{
	// The zero-length array's runtime type carries the element type, and it is the same instance
	// find() returns when empty.
	return EMPTY_EMAIL_ENTITY_ARRAY;
}



//-----------------------------------------------------------------------------
public String
toStringBrief(EmailEntity email)
{
	// The URI alone is the brief form of an e-mail, and it is what the list form joins together.
	return email.getUri();
}



//-----------------------------------------------------------------------------
public String
toStringBrief(List emailList)
{
	if (emailList == null || emailList.isEmpty())
		return "<none>";

	StringBuffer sb = new StringBuffer();

	for (int i = 0; i < emailList.size(); i++)
	{
		if (i > 0)
			sb.append(", ");

		sb.append(toStringBrief((EmailEntity)emailList.get(i)));
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringRaw(EmailEntity email)
{
	// Builds one labelled line per property. Referenced document and version ids go through the
	// shared viewers' brief form instead of printing as raw ids.
	StringBuffer sb = new StringBuffer(200);

	sb.append("Email:");
	sb.append("\n   emailId:                ").append(email.getId());
	sb.append("\n   anchorDocument:         ").append(Debug.documents.toStringBrief(email.getAnchorDocumentId()));
	sb.append("\n   attachmentFileName:     ").append(email.getAttachmentFileName());
	sb.append("\n   bcc:                    ").append(email.getBccValue());
	sb.append("\n   cc:                     ").append(email.getCcValue());
	sb.append("\n   document:               ").append(Debug.documents.toStringBrief(email.getDocumentId()));
	sb.append("\n   folderIdPath:           ").append(email.getFolderIdPath());
	sb.append("\n   folderName:             ").append(email.getFolderName());
	sb.append("\n   folderNamePath:         ").append(email.getFolderNamePath());
	sb.append("\n   from:                   ").append(email.getFromValue());
	sb.append("\n   isReachable:            ").append(email.isReachable());
	sb.append("\n   isCategoryArchived:     ").append(email.isCategoryArchived());
	sb.append("\n   isCategoryReceived:     ").append(email.isCategoryReceived());
	sb.append("\n   isCategorySent:         ").append(email.isCategorySent());
	sb.append("\n   isInDeletedItemsFolder: ").append(email.isInDeletedFolder());
	sb.append("\n   isEmail:                ").append(email.isEmail());
	sb.append("\n   isOsFile:               ").append(email.isOsFile());
	sb.append("\n   isTemporary:            ").append(email.isTemporary());
	sb.append("\n   label:                  ").append(email.getLabel());
	sb.append("\n   name:                   ").append(email.getName());
	sb.append("\n   path:                   ").append(email.getPath());
	sb.append("\n   profile:                ").append(email.getProfile());
	sb.append("\n   status:                 ").append(email.getStatus());
	sb.append("\n   subject:                ").append(email.getSubjectValue());
	// The timestamp is treated as milliseconds since the epoch and printed through Date.toString
	// in the JVM's default time zone.
	sb.append("\n   timestamp:              ").append(new Date(email.getTimestamp()));
	sb.append("\n   to:                     ").append(email.getToValue());
	sb.append("\n   uri:                    ").append(email.getUri());
	sb.append("\n   version:                ").append(Debug.versions.toStringBrief(email.getVersionId()));

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringRaw(EmailEntity[] emails)
{
	StringBuffer sb = new StringBuffer(200);

	// Entries are separated by one newline with none trailing, so an empty array yields an empty
	// string.
	for (int i = 0; i < emails.length; i++)
	{
		if (i > 0)
			sb.append('\n');

		sb.append(toStringRaw(emails[i]));
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringSynopsis(EmailEntity email) throws EvalError
{
	// Wraps the single entity so it prints as row e[0] of the same table, and the shell variable e
	// becomes that one-element array.
	return toStringSynopsis(new EmailEntity[] { email });
}



//-----------------------------------------------------------------------------
public String
toStringSynopsis(EmailEntity[] emails) throws EvalError
{
	// Binding e before rendering lets the user type e[i] for any row label shown. This replaces
	// any earlier value of e and is where EvalError can arise.
	if (beanShell != null)
		beanShell.set("e", emails);

	StringBuffer sb = new StringBuffer(200);

	sb.append("       File ID                Document ID            Version ID             Subject\n");
	sb.append("       ---------------------- ---------------------- ---------------------- --------------------------------");

	if (emails.length == 0)
	{
		sb.append("\n       <none>");
	}
	else
	{
		for (int i = 0; i < emails.length; i++)
		{
			EmailEntity email = emails[i];

			// The row label is padded to 6 characters and followed by a space, matching the
			// 7-space indent of the header lines.
			sb.append('\n').append(padLeft("e[" + i + ']', 6)).append(' ');

			if (email == null)
			{
				sb.append("<none>");
			}
			else
			{
				sb.append(email.getId());
				sb.append(' ').append(email.getDocumentId());
				sb.append(' ').append(email.getVersionId());
				// Subject is the last column on the line, so trim drops surrounding whitespace
				// from the padded value.
				sb.append(' ').append(padRight(email.getSubjectValue(), 32).trim());
			}
		}
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public static String flagsToString(EmailEntity email)
{
	// Fixed three-character mask in the order archived, e-mail, OS file, with '-' for each false
	// flag. An archived e-mail that is not an OS file gives "ae-".
	char[] chars = new char[3];

	chars[0] = email.isCategoryArchived() ? 'a' : '-';
	chars[1] = email.isEmail() ? 'e' : '-';
	chars[2] = email.isOsFile() ? 'f' : '-';

	return new String(chars);
}



//=============================================================================
// Local Methods
//=============================================================================

private static class MyComparator
	implements Comparator
{
//-----------------------------------------------------------------------------
public int
compare(Object o1, Object o2)
{
	// Either cast throws ClassCastException for a non-EmailEntity argument, while null passes
	// through to the checks below.
	EmailEntity e1 = (EmailEntity)o1;
	EmailEntity e2 = (EmailEntity)o2;

	int result = 0;

	// Timestamp decides first, and equal timestamps fall to status. The status result is negated,
	// so status order is reversed relative to compareString.
	if (e1 != null && e2 != null)
	{
		result = compareLong(e1.getTimestamp(), e2.getTimestamp());

		if (result == 0)
			result = -compareString(e1.getStatus(), e2.getStatus());
	}

	// compareEntity is the final tie-breaker and the only test when either side is null.
	if (result == 0)
		result = compareEntity(e1, e2);

	return result;
}

}



//=============================================================================
// Reflection Helper Methods
//=============================================================================

static Class
loadClass(String className)
{
	// Turns the checked ClassNotFoundException into a NoClassDefFoundError with the original as
	// cause, so the inline lookup in the constructor needs no catch for it.
	try { return Class.forName(className); }
	catch (ClassNotFoundException e)
		{ throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); }
}



//-----------------------------------------------------------------------------
// Cached class object used for the repository service lookup.
static Class emailRepositoryClass;

}
