/*
 * Gives a BeanShell debugging session a view of OS file entities. The constructor looks up the
 * file repository in the Context, and find() returns every file sorted by name and then timestamp.
 * findByWildcard filters the full list by matching the last path segment of each file's brief name
 * against a wildcard pattern. Brief names prefer the canonical filesystem path, falling back to
 * label and then URI, and that same brief form feeds both list printing and wildcard matching.
 * Missing repositories yield empty arrays or null instead of errors.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class DebugFiles
	extends DebugCollection
{
//=============================================================================
// Constants
//=============================================================================

public static final Comparator COMPARATOR = new MyComparator();
/**
 * Zero-length typed array shared as the toArray template, the empty find() result and the array
 * prototype.
 */
private static final OsFileEntity[] EMPTY_FILE_ENTITY_ARRAY = new OsFileEntity[0];

//=============================================================================
// Instance Data
//=============================================================================

private final OsFileEntityRepository fileRepository;

	
//=============================================================================
// Constructors
//=============================================================================

public
DebugFiles(Context context, Interpreter beanShell)
{
	super(context, beanShell);

	// Left null if the lookup throws, so fileRepository becomes null and the find methods return
	// empty results.
	OsFileEntityRepository foundRepository = null;

	// The Class object is loaded on first construction and cached in fileRepositoryClass. An
	// absent service shows up as IllegalArgumentException from getService.
	try { foundRepository = (OsFileEntityRepository)context.getService(fileRepositoryClass != null ? fileRepositoryClass : (fileRepositoryClass = loadClass("com.jalteza.domain.document.OsFileEntityRepository"))); }
	catch (IllegalArgumentException e)
	{
		// With no interpreter the missing repository is not reported anywhere.
		if (beanShell != null)
			beanShell.println("Context does not contain an " + "OsFileEntityRepository; debug functionality will be impaired.");
	}

	fileRepository = foundRepository;
}



//=============================================================================
// Static Methods
//=============================================================================

public static OsFileEntity[]
sort(Collection osFileCollection)
{
    // The zero-length OsFileEntity[] makes toArray return a new array of that type, so the cast
    // holds; that array is sorted in place and returned.
    OsFileEntity[] osFiles = (OsFileEntity[])osFileCollection.toArray(EMPTY_FILE_ENTITY_ARRAY);
	Arrays.sort(osFiles, DebugFiles.COMPARATOR);
	return osFiles;
}



//=============================================================================
// Open Methods
//=============================================================================

public Object[]
find()
{
	// Returns the shared empty array without a repository; otherwise all files are copied out and
	// sorted.
	return fileRepository == null ? EMPTY_FILE_ENTITY_ARRAY : sort(fileRepository.find());
}



//-----------------------------------------------------------------------------
public Object
find(Identifier id)
{
	// Null comes back both for a missing repository and for an id the repository returns null for.
	return fileRepository == null ? null : fileRepository.find(id);
}



//-----------------------------------------------------------------------------
public Object[]
findByWildcard(String wildcard)
{
	// The pattern is built before the repository check, so it is compiled even when there is
	// nothing to search.
	Pattern regex = wildcardToRegex(wildcard);
	List matchingFiles = new ArrayList();

	if (fileRepository != null)
	{
		// Every file is loaded and filtered in memory, one entity at a time.
		List allFiles = fileRepository.find();

		for (int i = 0; i < allFiles.size(); i++)
		{
			OsFileEntity osFile = (OsFileEntity)allFiles.get(i);
			String name = toStringBrief(osFile);
			// '/' is searched first and backslash only when no '/' exists. So "C:\docs\a.txt"
			// yields "a.txt", while "x/y\z.txt" yields "y\z.txt".
			int nameSeparator = name.lastIndexOf('/');

			if (nameSeparator < 0)
				nameSeparator = name.lastIndexOf('\\');

			// A separator at index 0 is stripped too, so "/a.txt" is tested as "a.txt".
			if (nameSeparator >= 0)
				name = name.substring(nameSeparator + 1);

			// matches() requires the pattern to cover the whole remaining name, not just part of
			// it.
			if (regex.matcher(name).matches())
				matchingFiles.add(osFile);
		}
	}

	// Always returns a sorted array, which is empty when there is no repository or nothing
	// matches.
	return sort(matchingFiles);
}



//-----------------------------------------------------------------------------
protected Object[]
getArrayPrototype()
{
	// Same instance find() returns when empty; its runtime type marks the element type.
	return EMPTY_FILE_ENTITY_ARRAY;
}



//-----------------------------------------------------------------------------
public String
toStringBrief(OsFileEntity osFile)
{
	String str = null;
	File file = osFile.getFile();
	
	if (file != null)
	{
		// Canonical path is tried first; if it fails with IOException, the absolute path is used
		// instead.
		try { str = file.getCanonicalPath(); }
		catch (IOException e) { str = file.getAbsolutePath(); }
	}
	
	// getCanonicalPath and getAbsolutePath do not return null, so the label is used only when the
	// entity has no File, and the URI only when the label is also null.
	if (str == null)
		str = osFile.getLabel();
	
	if (str == null)
		str = osFile.getUri();
	
	return str;
}



//-----------------------------------------------------------------------------
public String
toStringBrief(List osFileList)
{
	if (osFileList == null || osFileList.isEmpty())
		return "<none>";

	StringBuffer sb = new StringBuffer();

	for (int i = 0; i < osFileList.size(); i++)
	{
		if (i > 0)
			sb.append(", ");

		sb.append(toStringBrief((OsFileEntity)osFileList.get(i)));
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringRaw(OsFileEntity osFile)
{
	StringBuffer sb = new StringBuffer(200);

	sb.append("File:");
	sb.append("\n   fileId:             ").append(osFile.getId());
	// Document references print through the document viewer's brief form rather than as raw ids.
	sb.append("\n   anchorDocument:     ").append(Debug.documents.toStringBrief(osFile.getAnchorDocumentId()));
	sb.append("\n   document:           ").append(Debug.documents.toStringBrief(osFile.getDocumentId()));
	sb.append("\n   file:               ").append(osFile.getFile());
	sb.append("\n   isReachable:        ").append(osFile.isReachable());
	sb.append("\n   isCategoryArchived: ").append(osFile.isCategoryArchived());
	sb.append("\n   isEmail:            ").append(osFile.isEmail());
	sb.append("\n   isOsFile:           ").append(osFile.isOsFile());
	sb.append("\n   isTemporary:        ").append(osFile.isTemporary());
	sb.append("\n   label:              ").append(osFile.getLabel());
	sb.append("\n   name:               ").append(osFile.getName());
	sb.append("\n   path:               ").append(osFile.getPath());
	sb.append("\n   status:             ").append(osFile.getStatus());
	// The timestamp is read as epoch milliseconds and printed via Date.toString.
	sb.append("\n   timestamp:          ").append(new Date(osFile.getTimestamp()));
	sb.append("\n   uri:                ").append(osFile.getUri());
	sb.append("\n   version:            ").append(Debug.versions.toStringBrief(osFile.getVersionId()));

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringRaw(OsFileEntity[] osFiles)
{
	StringBuffer sb = new StringBuffer(200);

	// Dumps are separated by one newline, so an empty array gives an empty string.
	for (int i = 0; i < osFiles.length; i++)
	{
		if (i > 0)
			sb.append('\n');

		sb.append(toStringRaw(osFiles[i]));
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringSynopsis(OsFileEntity osFile) throws EvalError
{
	// A single file is shown as row f[0], and f becomes a one-element array.
	return toStringSynopsis(new OsFileEntity[] { osFile });
}



//-----------------------------------------------------------------------------
public String
toStringSynopsis(OsFileEntity[] osFiles) throws EvalError
{
	// Binds f, the shell name the file-activity synopsis also uses, so the last synopsis run
	// decides what f holds.
	if (beanShell != null)
		beanShell.set("f", osFiles);

	StringBuffer sb = new StringBuffer(200);

	sb.append("       File ID                Document ID            Version ID             File\n");
	sb.append("       ---------------------- ---------------------- ---------------------- --------------------------------");

	if (osFiles.length == 0)
	{
		sb.append("\n       <none>");
	}
	else
	{
		for (int i = 0; i < osFiles.length; i++)
		{
			OsFileEntity osFile = osFiles[i];

			sb.append('\n').append(padLeft("f[" + i + ']', 6)).append(' ');

			if (osFile == null)
			{
				sb.append("<none>");
			}
			else
			{
				sb.append(osFile.getId());
				sb.append(' ').append(osFile.getDocumentId());
				sb.append(' ').append(osFile.getVersionId());

				File file = osFile.getFile();
				// A null File prints as an empty last column. The path comes from File.toString,
				// not the canonical form used in brief names.
				String filename = file == null ? "" : file.toString();

				// As the last column on the line, the padded file name is trimmed of surrounding
				// whitespace.
				sb.append(' ').append(padRight(filename, 32).trim());
			}
		}
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public static String flagsToString(OsFileEntity osFile)
{
	// Three-character mask in the order archived, e-mail, OS file, with '-' for each false flag.
	// An unarchived OS file that is not an e-mail gives "--f".
	char[] chars = new char[3];

	chars[0] = osFile.isCategoryArchived() ? 'a' : '-';
	chars[1] = osFile.isEmail() ? 'e' : '-';
	chars[2] = osFile.isOsFile() ? 'f' : '-';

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
	// Non-OsFileEntity arguments throw ClassCastException, while nulls reach the checks below.
	OsFileEntity e1 = (OsFileEntity)o1;
	OsFileEntity e2 = (OsFileEntity)o2;

	int result = 0;

	if (e1 != null && e2 != null)
	{
		// Name decides first via compareString, and files with the same name are then ordered by
		// compareLong on their timestamps.
		result = compareString(e1.getName(), e2.getName());

		if (result == 0)
			result = compareLong(e1.getTimestamp(), e2.getTimestamp());
	}

	// compareEntity breaks remaining ties and alone decides when either side is null.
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
	// Converts ClassNotFoundException into a NoClassDefFoundError carrying it as cause, so the
	// constructor's inline lookup needs no catch for it.
	try { return Class.forName(className); }
	catch (ClassNotFoundException e)
		{ throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); }
}



//-----------------------------------------------------------------------------
// Cached class object used for the repository service lookup.
static Class fileRepositoryClass;

}
