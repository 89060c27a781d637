/*
 * Builds a footer's HTML text from a FooterEntity payload template and a list of version
 * descriptors. The payload is cut at the first document-status tag pair into leading text, a
 * repeated clause, and trailing text. compose emits the clause once per descriptor, filling in the
 * filename, timestamp and author tags. At the same time it builds a URL-encoded parameter string,
 * which replaces the version-descriptors tag in the trailing text. Descriptors stop being added
 * once that string would exceed MAX_PARAMS_LENGTH. Author display names come from the identity
 * repository taken from the context.
 */
package com.jalteza.domain.footer.service;

import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

class FooterTextComposer
{

public static final String TAG_TERMINATOR = ">";

public static final String TAG_ELEMENT_TERMINATOR = "/>";

public static final String NEXTPAGE_HTML_NAMESPACE_PREFIX = "<np:";
public static final String NEXTPAGE_HTML_END_NAMESPACE_PREFIX = "</np:";

public static final String DOCUMENT_STATUS_TOKEN = "document-status";
public static final String FILENAME_TOKEN = "filename";
public static final String TIMESTAMP_TOKEN = "timestamp";
public static final String AUTHOR_TOKEN = "author";
public static final String VERSION_DESCRIPTORS_TOKEN = "version-descriptors";

// These are the tags recognised inside the footer content
public static final String DOCUMENT_STATUS_TAG = NEXTPAGE_HTML_NAMESPACE_PREFIX + DOCUMENT_STATUS_TOKEN + TAG_TERMINATOR;
public static final String DOCUMENT_STATUS_ENDTAG = NEXTPAGE_HTML_END_NAMESPACE_PREFIX + DOCUMENT_STATUS_TOKEN + TAG_TERMINATOR;
public static final String FILENAME_TAG = NEXTPAGE_HTML_NAMESPACE_PREFIX + FILENAME_TOKEN + TAG_ELEMENT_TERMINATOR;
public static final String TIMESTAMP_TAG = NEXTPAGE_HTML_NAMESPACE_PREFIX + TIMESTAMP_TOKEN + TAG_ELEMENT_TERMINATOR;
public static final String AUTHOR_TAG = NEXTPAGE_HTML_NAMESPACE_PREFIX + AUTHOR_TOKEN + TAG_ELEMENT_TERMINATOR;
public static final String VERSION_DESCRIPTORS_TAG = NEXTPAGE_HTML_NAMESPACE_PREFIX + VERSION_DESCRIPTORS_TOKEN + TAG_ELEMENT_TERMINATOR;

// Maximum total URL length

public static final int MAX_URL_LENGTH = 2047;

// The rest is for the stuff after the delimiter

static final int MAX_URL_PREFIX_LENGTH = 100;
/**
 * The limit is 2047 - 100 = 1947 characters for the encoded descriptor parameters.
 */
private static final int MAX_PARAMS_LENGTH = MAX_URL_LENGTH - MAX_URL_PREFIX_LENGTH;

// ---------------------------------------------------------------------------------------------------------------------

// Split into a forward, back pattern, and reverse
// (no nesting allowed of these delimiter clauses)

private FooterEntity footer;
private String content;

private String forward;
private String documentClause;
private String afterward;

private DateFormat dateFormat;

private IdentityEntityRepository identityRepository;

// ---------------------------------------------------------------------------------------------------------------------

protected FooterTextComposer(Context context, FooterEntity footer)
{
	identityRepository = (IdentityEntityRepository) context.getService(IdentityEntityRepository.class);
	this.footer = footer;

	this.content = footer.getPayload();

	// Timestamps are shown in the JVM default zone with that zone's name in parentheses.
	dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss (z)");
	dateFormat.setTimeZone(TimeZone.getDefault());
}

//---------------------------------------------------------------------------------------------------------------------

protected void splitFooterContent() throws ApplicationException
{
	// Only the first document-status tag counts. The end tag is searched from that point, so an
	// end tag placed earlier is ignored. For example,
	// "A<np:document-status>X</np:document-status>B" splits into forward "A", clause "X" and
	// afterward "B".
	int beginDocStatusIndex = content.indexOf(DOCUMENT_STATUS_TAG);
	if (beginDocStatusIndex < 0)
		throw new ApplicationException(footer.getLabel() + ": Missing " + DOCUMENT_STATUS_TAG);

	int endDocStatusIndex = content.indexOf(DOCUMENT_STATUS_ENDTAG, beginDocStatusIndex);
	if (endDocStatusIndex < 0)
		throw new ApplicationException(footer.getLabel() + ": Missing " + DOCUMENT_STATUS_ENDTAG + " (Must be after " + DOCUMENT_STATUS_TAG + ")");
	
	// Split
	
	forward = content.substring(0, beginDocStatusIndex);

	documentClause = content.substring(beginDocStatusIndex + DOCUMENT_STATUS_TAG.length(), endDocStatusIndex);

	afterward = content.substring(endDocStatusIndex + DOCUMENT_STATUS_ENDTAG.length());
}

//---------------------------------------------------------------------------------------------------------------------

// If the total URL length exceeds MAX_URL_LENGTH, then process only the initial
// members of the versionDescriptors list (in order, so depending on user having properly sorted this list)
// until the number of processed elements saturates or the max length is achieved.

protected String compose(List versionDescriptors) throws ApplicationException
{
	// Splitting on every call restores afterward, which the tag substitution at the end of this
	// method overwrites.
	splitFooterContent();
		
	StringBuffer paramsBuffer = new StringBuffer(250);
	StringBuffer pagebuffer = new StringBuffer(1000);
	
	pagebuffer.append(forward);
	
	boolean isFirst = true;
	for (Iterator iterator = versionDescriptors.iterator(); iterator.hasNext(); )
	{
		VersionDescriptor versionDescriptor = (VersionDescriptor) iterator.next();
		if (versionDescriptor == null)
			throw new ApplicationException("Null version descriptor");

		String title = versionDescriptor.getLabel();
		if (title == null)
			title = Resources.getString("global.unknown.file");

		String dateString = null;
		Date date = versionDescriptor.getTimeStamp();
		if (date != null)
			dateString = dateFormat.format(date);
		
		if (dateString == null)
			dateString = Resources.getString("global.unknown.timestamp");

		String authorString = "";

		Identifier authorId = versionDescriptor.getAuthorId();
		if (authorId != null)
		{
			// The author is looked up once per descriptor. A missing identity or display name
			// leaves the author text empty, and no " by" is added.
			IdentityEntity identity = identityRepository.find(authorId);
			if ((identity != null) && (identity.getDisplayName() != null))
				authorString = " by " +  escapeHtml(identity.getDisplayName()); 
		}

		Identifier masterDocId = versionDescriptor.getMasterDocId();
		Identifier versionId = versionDescriptor.getVersionId();

		// isFirst becomes false only after a descriptor is actually appended, so the first entry
		// gets no leading ';'.
		String encodedString = encodeForUrl(masterDocId, versionId, title, date, isFirst);
		// The loop stops at the first descriptor that would overflow, even if later ones are
		// shorter. For example, with 1900 characters already buffered and a 60-character entry,
		// 1960 > 1947 ends the loop.
		if (paramsBuffer.length() + encodedString.length() > MAX_PARAMS_LENGTH)
			break;

			paramsBuffer.append(encodedString);

			String clause = documentClause;
			// The title is HTML-escaped, and the timestamp is inserted in double quotes.
			clause = clause.replace(FILENAME_TAG, escapeHtml(title));
			clause = clause.replace(TIMESTAMP_TAG, "\"" + dateString + "\"");

			clause = clause.replace(AUTHOR_TAG, authorString);
		
			pagebuffer.append(clause);

			isFirst = false;
	}
	
	// replaceAll treats the tag as a regex and the parameters as a replacement. The tag has no
	// regex metacharacters, and URL encoding removes '$' and '\' from the parameters, so the text
	// is inserted literally.
	afterward = afterward.replaceAll(VERSION_DESCRIPTORS_TAG, paramsBuffer.toString());
	pagebuffer.append(afterward);
	
	return pagebuffer.toString();
}

// ---------------------------------------------------------------------------------------------------------------------

private static String escapeHtml(String text)
{
	// Replaces the five characters <, >, &, " and ' with entities and copies all other characters
	// as they are.
	StringBuffer sb = new StringBuffer(text.length() + 16);
	for (int i = 0; i < text.length(); i++)
	{
		char c = text.charAt(i);
		switch (c)
		{
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
		}
	}
	return sb.toString();
}

// ---------------------------------------------------------------------------------------------------------------------

private static String encodeForUrl(Identifier masterDocId, Identifier versionId, String title, Date date, boolean isFirst)
{
	// For example, ids M and V, title "a b", a null date and a non-first entry give ";M,V,a
	// b,null", which encodes to "%3BM%2CV%2Ca+b%2Cnull". The separators are therefore
	// percent-encoded as well.
	StringBuffer sb = new StringBuffer(250);
	if (!isFirst) sb.append(';');
	sb.append(masterDocId);
	sb.append(',');
	sb.append(versionId);
	sb.append(',');
	sb.append(title);
	sb.append(',');
	sb.append((date == null) ? "null" : Long.toString(date.getTime()));

	try
	{
		return URLEncoder.encode(sb.toString(), "UTF-8");
	}
	catch (UnsupportedEncodingException e)
	{
		// UTF-8 is a charset every Java runtime must support, so this branch is not expected to
		// run.
		throw new SystemFailureException("UTF-8 encoding is unexpectedly unavailable (bad Java runtime?)", e);
	}
}

// ---------------------------------------------------------------------------------------------------------------------

}
