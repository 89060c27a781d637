/*
 * Gives a BeanShell debugging session a view of file-activity entities. The constructor fetches
 * the activity repository from the Context, and find() returns every activity sorted by
 * COMPARATOR. The toString methods render an activity as a brief document.sequence label, a field
 * dump or a column table. Activity type and category come from the entity's boolean flags through
 * activityTypeToString and categoryToString, which the dump, the table and flagsToString all
 * share. Related documents, identities, machines and versions are printed through the shared Debug
 * viewers.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DebugFileActivities
    extends DebugCollection
{
//=============================================================================
// Constants
//=============================================================================

public static final Comparator COMPARATOR = new MyComparator();
/**
 * Zero-length typed array used as the toArray template, the empty find() result and the array
 * prototype.
 */
private static final FileActivityEntity[] EMPTY_FILE_ACTIVITY_ARRAY = new FileActivityEntity[0];

//=============================================================================
// Instance Data
//=============================================================================

private final FileActivityEntityRepository fileActivityRepository;

	
//=============================================================================
// Constructors
//=============================================================================

public
DebugFileActivities(Context context, Interpreter beanShell)
{
	super(context, beanShell);

	// Here a missing repository is detected by getService returning null rather than by a caught
	// exception. The Class object is loaded on first construction and cached in
	// fileActivityRepositoryClass.
	fileActivityRepository = (FileActivityEntityRepository)context.getService(fileActivityRepositoryClass != null ? fileActivityRepositoryClass : (fileActivityRepositoryClass = loadClass("com.jalteza.domain.document.FileActivityEntityRepository")));

	// The message appears only when an interpreter is present. In either case the null field makes
	// the find methods return empty results.
	if (fileActivityRepository == null && beanShell != null)
		beanShell.println("Context does not contain a FileEntityRepository; debug functionality will be impaired.");
}



//=============================================================================
// Static Methods
//=============================================================================

public static FileActivityEntity[]
sort(Collection fileActivityCollection)
{
    // A zero-length FileActivityEntity[] template makes toArray allocate an array of that runtime
    // type, so the cast holds. The array is then sorted in place and returned.
    FileActivityEntity[] fileActivities = (FileActivityEntity[])fileActivityCollection.toArray(EMPTY_FILE_ACTIVITY_ARRAY);
	Arrays.sort(fileActivities, DebugFileActivities.COMPARATOR);
	return fileActivities;
}



//=============================================================================
// Open Methods
//=============================================================================

public Object[]
find()
{
	// With no repository this returns the shared empty array; otherwise every activity is copied
	// out and sorted.
	return fileActivityRepository == null ? EMPTY_FILE_ACTIVITY_ARRAY : sort(fileActivityRepository.find());
}



//-----------------------------------------------------------------------------
public Object
find(Identifier id)
{
	// Yields null when no repository was found as well as when the repository has nothing for the
	// id.
	return fileActivityRepository == null ? null : fileActivityRepository.find(id);
}



//-----------------------------------------------------------------------------
protected Object[]
getArrayPrototype()
{
	// Same instance as the empty find() result; its runtime type identifies the element type.
	return EMPTY_FILE_ACTIVITY_ARRAY;
}



//-----------------------------------------------------------------------------
public String
toStringBrief(FileActivityEntity fileActivity)
{
	// The brief form is documentId.versionSequence, so a document id printing as D with sequence 3
	// gives "D.3".
	return new StringBuffer().append(fileActivity.getDocumentId()).append(".").append(fileActivity.getVersionSequence()).toString();
}



//-----------------------------------------------------------------------------
public String
toStringBrief(List fileActivities)
{
	if (fileActivities == null || fileActivities.isEmpty())
		return "<none>";

	StringBuffer sb = new StringBuffer();

	for (int i = 0; i < fileActivities.size(); i++)
	{
		if (i > 0)
			sb.append(", ");

		sb.append(toStringBrief((FileActivityEntity)fileActivities.get(i)));
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringRaw(FileActivityEntity fileActivity)
{
	// One labelled line per property. Related ids are resolved through the document, identity,
	// machine and version viewers' brief forms.
	StringBuffer sb = new StringBuffer(200);

	sb.append("FileActivity:");
	sb.append("\n   fileActivityId:    ").append(fileActivity.getId());
	// Both timestamps are read as epoch milliseconds and printed via Date.toString.
	sb.append("\n   activityTimestamp: ").append(new Date(fileActivity.getActivityTimestamp()));
	sb.append("\n   activityType:      ").append(activityTypeToString(fileActivity));
	sb.append("\n   asOfTimestamp:     ").append(new Date(fileActivity.getAsOfTimestamp()));
	sb.append("\n   category:          ").append(categoryToString(fileActivity));
	sb.append("\n   document:          ").append(Debug.documents.toStringBrief(fileActivity.getDocumentId()));
	sb.append("\n   generationNumber:  ").append(fileActivity.getGenerationNumber());
	sb.append("\n   identity:          ").append(Debug.identities.toStringBrief(fileActivity.getIdentityId()));
	sb.append("\n   machine:           ").append(Debug.machines.toStringBrief(fileActivity.getMachineId()));
	sb.append("\n   version:           ").append(Debug.versions.toStringBrief(fileActivity.getVersionId()));

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringRaw(FileActivityEntity[] fileActivities)
{
	StringBuffer sb = new StringBuffer(200);

	// Dumps are joined by a single newline, so an empty array gives an empty string.
	for (int i = 0; i < fileActivities.length; i++)
	{
		if (i > 0)
			sb.append('\n');

		sb.append(toStringRaw(fileActivities[i]));
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
toStringSynopsis(FileActivityEntity fileActivity) throws EvalError
{
	// A single activity is shown as row f[0], and f becomes a one-element array.
	return toStringSynopsis(new FileActivityEntity[] { fileActivity });
}



//-----------------------------------------------------------------------------
public String
toStringSynopsis(FileActivityEntity[] fileActivities) throws EvalError
{
	// Binds f, the same shell name the OS-file synopsis binds, so whichever synopsis ran last owns
	// f.
	if (beanShell != null)
		beanShell.set("f", fileActivities);

	StringBuffer sb = new StringBuffer(200);

	sb.append("       File Actvity ID             Document ID            Version ID.Seq Num         Identity Id            Type  Category\n");
	sb.append("       --------------------------- ---------------------- -------------------------- ---------------------- ----- ----------");

	if (fileActivities.length == 0)
	{
		sb.append("\n       <none>");
	}
	else
	{
		for (int i = 0; i < fileActivities.length; i++)
		{
			FileActivityEntity fileActivity = fileActivities[i];

			sb.append('\n').append(padLeft("f[" + i + ']', 6)).append(' ');

			if (fileActivity == null)
				sb.append("<none>");
			else
			{
				// The first column is id.generationNumber padded to 27, so an id printing as A
				// with generation 5 shows "A.5". Unlike the dump, the version column is rendered
				// from the version object rather than its id.
				sb.append(padRight(new StringBuffer().append(fileActivity.getId()).append(".").append(fileActivity.getGenerationNumber()).toString(), 27));
				sb.append(' ').append(fileActivity.getDocumentId());
				sb.append(' ').append(padRight(Debug.versions.toStringBrief(fileActivity.getVersion()), 26));
				sb.append(' ').append(padRight(Debug.identities.toStringBrief(fileActivity.getIdentityId()), 22));
				// The type is padded to 5 to fill its five-dash column: "Dirty" and "Saved" are
				// exactly 5 characters and "Open" is 4.
				sb.append(' ').append(padRight(activityTypeToString(fileActivity), 5));
				sb.append(' ').append(categoryToString(fileActivity));
			}
		}
	}

	return sb.toString();
}



//-----------------------------------------------------------------------------
public String
flagsToString(FileActivityEntity fileActivity)
{
	// Joins the two labels with " - ", for example "Dirty - Ratified".
	return new StringBuffer().append(activityTypeToString(fileActivity)).append(" - ").append(categoryToString(fileActivity)).toString();
}



//=============================================================================
// Residual Methods
//=============================================================================

//-----------------------------------------------------------------------------
public String
activityTypeToString(FileActivityEntity fileActivity)
{
    // Flags are tested in order, so an activity flagged both opened and dirtied reports Open. One
    // flagged neither is reported as Saved without any further check.
    if (fileActivity.isActivityTypeOpened())
        return "Open";
    else if (fileActivity.isActivityTypeDirtied())
        return "Dirty";
    else
        return "Saved";
}



//-----------------------------------------------------------------------------
public String
categoryToString(FileActivityEntity fileActivity)
{
    // Same fall-through order: unratified wins over ratified, and anything with neither queued
    // flag shows as Server.
    if (fileActivity.isCategoryQueuedUnratified())
        return "Unratified";
    else if (fileActivity.isCategoryQueuedRatified())
        return "Ratified";
    else
        return "Server";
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
	// Non-FileActivityEntity arguments throw ClassCastException, while nulls are allowed through.
	FileActivityEntity e1 = (FileActivityEntity)o1;
	FileActivityEntity e2 = (FileActivityEntity)o2;

	int result = 0;

	if (e1 != null && e2 != null)
	{
		// Activities are first ordered by their documents under the document viewer's comparator,
		// so each document's activities end up together.
		result = DebugDocuments.COMPARATOR.compare(e1.getDocument(), e2.getDocument());

		if (result == 0)
		{
			// Compare generation numbers as unsigned values
			long longValue1 = (long)e1.getGenerationNumber() & 0xFFFFFFFFL;
			long longValue2 = (long)e2.getGenerationNumber() & 0xFFFFFFFFL;
			// Masking keeps the low 32 bits as a non-negative long, so a generation of -1 becomes
			// 4294967295 and sorts after 1 instead of before it.
			result = compareLong(longValue1, longValue2);
		}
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
	// Wraps ClassNotFoundException in a NoClassDefFoundError carrying it as cause, letting the
	// constructor's inline lookup skip a catch.
	try { return Class.forName(className); }
	catch (ClassNotFoundException e)
		{ throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e); }
}



//-----------------------------------------------------------------------------
// Cached class object used for the repository service lookup.
static Class fileActivityRepositoryClass;

}
