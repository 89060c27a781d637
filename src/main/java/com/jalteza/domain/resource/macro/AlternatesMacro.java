package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.EntityUtilities;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.TextMetrics;

import java.util.Iterator;
import java.util.List;

/**
 * Resource macro to handle to-do items related to alternates. When there are
 * no alternates, a "no alternates" message followed by the version history
 * resource is presented to the user. Otherwise, the macro lists the
 * alternates, each followed by an incorporate link.
 * 
 */
public class AlternatesMacro extends FileEntityMacro
{

	// Actions
	private static final String ACTION_OPEN_FILE = "open.file";
	private static final String ACTION_OPEN_NEW_EMAIL = "mail.to";
	private static final String ACTION_INCORPORATE_ALTERNATE = "incorporate.into.master";

	private static final String ACTION_VIEW_VERSION_GRAPH = "show.version.graph";

	// Constants
	private static final String NEWLINE = "\n";
	private static final String EMPTY_STRING = "";
	private static final String SPACE = " ";

	// Macro name
	public static final String NAME = "alternates";

	/**
	 * Set on each evaluate() and read by the helper methods, so one instance must not evaluate two
	 * contexts at once.
	 */
	private EvaluationContext evalContext;

	/** Construct an AlternatesMacro. */
	public AlternatesMacro()
	{
		super(NAME);
	}

	/**
	 * Evaluates the macro.
	 */
	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException
	{
		this.evalContext = evalContext;

		DocumentEntity document;
		// Get current version and document
		VersionEntity version = null;
		// A document argument leaves version null; otherwise the document comes from the version.
		if (evalContext.getEvalArg() instanceof DocumentEntity)
		{
			document = (DocumentEntity) evalContext.getEvalArg();
		}
		else
		{
			version = EvalUtils.getEvalArgAsVersion(evalContext);
			document = version.getDocument();
		}

		// Add each alternate with its incorporate link
		List alternates = document.getAlternatesTodo();
		// An empty to-do list gives the "no alternates" text plus the version history resource
		// instead of any link.
		if (alternates.size() < 1)
		{
			evalContext.addText(evalContext
					.getString("macro.alternates.noalternates"));
			evalContext.addResourceString(evalContext
					.get("macro.viewversionhistory"));
		}
		else
		{
			FileEntity fileEntity;
			VersionEntity latestKnownVersion;
			FileEntity firstFile = null;
			for (Iterator it = alternates.iterator(); it.hasNext();)
			{
				DocumentEntity doc = (DocumentEntity) it.next();

				// The alternates are only used to get the latest known
				// version so that we can add the string.

				latestKnownVersion = doc.getLatestKnownVersion();
				// Alternates without a known version are skipped and add no line.
				if (latestKnownVersion == null)
					continue;

				fileEntity = latestKnownVersion.getFileEntityForDisplay();

				addString(fileEntity, latestKnownVersion, version);

				// The first alternate that has a displayable file becomes the target of the manage
				// link.
				if (firstFile == null)
					if (fileEntity != null)
						firstFile = fileEntity;

				// Newlines go only between entries, not after the last one.
				if (it.hasNext())
				{
					evalContext.addText(NEWLINE);
				}
			}

			// Display a "Manage Alternates" link only if alternates list
			// has a file entity for us to display
			if (firstFile != null)
			{
				evalContext.addText("\n\n");
				evalContext.addLink("manage alternates", firstFile.getVersion(),
						evalContext.getString("macro.managetodos"), evalContext
								.getString("macro.managetodos.tooltip"));
			}

			// No files to display are available on this list, so show the
			// version history instead
			else
			{
				evalContext.addText("\n\n");
				evalContext
						.addLink(
								ACTION_VIEW_VERSION_GRAPH,
								(version != null) ? version : document
										.getLatestKnownVersion(),
								evalContext
										.getString("macro.viewversionhistory.tooltip"),
								evalContext
										.getString("macro.viewversionhistory.tooltip"));
			}
		}
	}

	/**
	 * Writes one line per alternate: the action text, a file link or plain text, then the
	 * incorporate link padded toward the detail width. There are three forms: no file entity, an
	 * email, or any other file.
	 */
	private void addString(FileEntity fileEntity,
			VersionEntity latestKnownVersion, VersionEntity mostRecentVersion)
	{
		TextMetrics textMetrics = evalContext.getTextMetrics();

		// Determine the width of the text and subtract that from the detail
		// width.
		String incorporateString = evalContext
				.getString("macro.alternates.incorporate.text");

		// Width left for the text before the incorporate link. Example: a detail width of 400 and
		// incorporate text 60 wide leave 340.
		int incorporateWidth = Resources.getInt("notification.dlg.detail_width")
				- textMetrics.computeWidth(incorporateString);

		// Without a file entity, the latest known version supplies the author and acknowledgement.
		VersionEntity version = (fileEntity == null) ? latestKnownVersion
				: fileEntity.getVersion();

		String spaces = SPACE;

		String author = getAuthor(version);
		// Authors matching either resource label are treated as unknown and shown as plain text,
		// not as a mail link.
		boolean unknownAuthor = author.equals(evalContext
				.getString("global.nextpage.user"))
				|| author.equals(evalContext.getString("global.straggler"));

		String action = (version.isAcknowledged()) ? evalContext
				.getString("macro.alternates.acknowledged") : evalContext
				.getString("macro.alternates.unacknowledged");

		// Symbolic representation of the most recent version
		String currentVersion = getCurrentVersionString(fileEntity,
				mostRecentVersion);

		if (fileEntity == null)
		{
			// No file entity available for display
			author = getAuthorShortName(latestKnownVersion);
			String by = evalContext.getString("macro.alternates.by");
			// Built only to measure for padding; the text is added piece by piece below.
			String buffer1 = action + by + author + spaces + incorporateString;
			evalContext.addText(action + by);
			if (!unknownAuthor)
			{
				evalContext.addLink(ACTION_OPEN_NEW_EMAIL,
						getAuthorEmail(latestKnownVersion),
						author,
						getAuthor(latestKnownVersion));
			}
			else
			{
				evalContext.addText(author);
			}

			addIncorporateLink(latestKnownVersion, buffer1, textMetrics);
		}
		else if (fileEntity.isEmail())
		{
			// Email file
			EmailEntity emailEntity = (EmailEntity) fileEntity;

			// Unknown authors are introduced with "from", known ones with "by".
			String direction = (unknownAuthor) ? evalContext
					.getString("macro.alternates.from") : evalContext
					.getString("macro.alternates.by");
			String none = evalContext.getString("macro.alternates.none");
			String to = (emailEntity.getToValue() == null) ? none
					: emailEntity.getToValue();
			String from = (emailEntity.getFromValue() == null) ? none
					: emailEntity.getFromValue();
			String fullFrom = from;
			String subjectString = (emailEntity.getSubjectValue() == null) ? none
					: emailEntity.getSubjectValue();

			// If the line is too long, then we need to shorten the name
			// display.
			String buffer1 = currentVersion + direction + from + action
					+ spaces;
			int buffer1Width = textMetrics.computeWidth(buffer1);
			// Only the sender is shortened; the recipient and subject appear only in the hover
			// text.
			if (buffer1Width > incorporateWidth)
			{
				// We need to shorten our name display
				int width = incorporateWidth
						- textMetrics.computeWidth(currentVersion + direction
								+ action + spaces);
				from = shortenStringAsNeeded(evalContext.getTextMetrics(),
						from, width);
			}

			// Hover text with to, from and subject
			String hover = new StringBuffer().append(
					evalContext.getString("macro.alternates.email.tooltip.to"))
					.append(to).append(
							evalContext
									.getString("macro.alternates.email.tooltip.from"))
					.append(fullFrom).append(
							evalContext
									.getString("macro.alternates.email.tooltip.subject"))
					.append(subjectString).toString();

			// Link for opening entity
			evalContext.addText(action);
			// Deleted emails appear as plain text with no open link.
			addLinkOptionally(evalContext, ACTION_OPEN_FILE, emailEntity,
					currentVersion + direction + from, hover, !(emailEntity
							.isStatusDeleted()));

			// Add the incorporate link
			buffer1 = currentVersion + direction + from + incorporateString
					+ action + spaces;
			// Measured again with the possibly shortened sender and the incorporate text, so the
			// padding fits the final line.
			addIncorporateLink(fileEntity.getVersion(), buffer1, textMetrics);
		}
		else
		{
			// String buffer1 = " [version label]" + filename + by + author 
			String by2 = evalContext.getString("macro.alternates.by2");

			String fileName = getFilenameForEntity(evalContext, fileEntity);
			String buffer1 = currentVersion + fileName + by2 + author + action
					+ spaces;
			int buffer1Width = textMetrics.computeWidth(buffer1);
			if (buffer1Width > incorporateWidth)
			{
				// We need to shorten our name display
				int width = incorporateWidth
						- textMetrics.computeWidth(currentVersion + by2 + action
								+ spaces);
				StringBuffer authorBuf = new StringBuffer(author);
				StringBuffer fileNameBuf = new StringBuffer(fileName);
				// The file name and author share the remaining width; both buffers are updated in
				// place.
				truncate(textMetrics, fileNameBuf, authorBuf, width);
				author = authorBuf.toString();
				fileName = fileNameBuf.toString();
			}

			// create link for file entity
			evalContext.addText(action);
			// Deleted files appear as plain text. The hover shows the full path.
			addLinkOptionally(evalContext, ACTION_OPEN_FILE, fileEntity,
					currentVersion + fileName, EntityUtilities
							.getPathName(fileEntity), !(fileEntity
							.isStatusDeleted()));

			evalContext.addText(by2);
			if (unknownAuthor)
			{
				evalContext.addText(author);
			}
			else
			{
				evalContext.addLink(ACTION_OPEN_NEW_EMAIL, getAuthorEmail(fileEntity
						.getVersion()), author, getAuthor(fileEntity
						.getVersion()));
			}
			// Rebuilt with the possibly shortened names before padding.
			buffer1 = currentVersion + fileName + by2 + author
					+ incorporateString + action + spaces;

			// add the incorporate link
			addIncorporateLink(fileEntity.getVersion(), buffer1, textMetrics);
		}
	}

	/**
	 * Generate a String identifying whether or not the file is the current
	 * version.
	 * 
	 * @param fileEntity
	 *            the file entity for display
	 * @param mostRecentVersion
	 *            the most recent version known
	 * @return the string identifying whether the file entity is the most recent
	 *         version
	 */
	private String getCurrentVersionString(FileEntity fileEntity,
			VersionEntity mostRecentVersion)
	{
		// Without a file entity to refer to, there is no symbolic
		// designation of the latest version.
		if (fileEntity == null)
			return EMPTY_STRING;

		// The marker appears only when the file's version equals the version being evaluated. A
		// null mostRecentVersion never matches.
		return (fileEntity.getVersion()
				.equals(mostRecentVersion)) ? evalContext
				.getString("macro.alternates.currentversion") : EMPTY_STRING;
	}

	/**
	 * Add spaces enough to bring width of line to a specified width.
	 * 
	 * @param textMetrics
	 *            text metrics
	 * @param line
	 *            string to be appended
	 * @param width
	 *            desired width of string
	 * @return buffer with desired width of string
	 */
	private StringBuffer appendSpaces(TextMetrics textMetrics, String line,
			int width)
	{
		// Measures repeatedly, adding one space per pass until the width reaches width - 5.
		// Example: with width 400 it stops once the line measures at least 395. Reassigning line
		// does not affect the caller's string.
		int length = textMetrics.computeWidth(line);
		StringBuffer spaces = new StringBuffer();
		while (length < width - 5)
		{
			spaces.append(SPACE);
			line += SPACE;
			length = textMetrics.computeWidth(line);
		}
		// At least one space is always returned, even when the line is already too wide.
		spaces.append(SPACE);
		if (length < width - 5)
		{
			spaces.append('\t');
		}
		return spaces;
	}

	/*
	 * Get email for specified version.
	 */
	private String getAuthorEmail(VersionEntity version)
	{
		IdentityEntity identity = version.getAuthor();
		return identity.getEmail();
	}

	/*
	 * Get author for specified version.
	 */
	private String getAuthor(VersionEntity version)
	{
		return version.getAuthorLabel();
	}

	/*
	 * Get short author name for specified version.
	 */
	private String getAuthorShortName(VersionEntity version)
	{
		return version.getAuthorShortLabel();
	}

	/*
	 * Append the incorporate link to a hint string.
	 */
	private void addIncorporateLink(VersionEntity version, String hintString,
			TextMetrics textMetrics)
	{
		// The padding target is the full detail width; hintString already includes the incorporate
		// text.
		int width = Resources.getInt("notification.dlg.detail_width");
		StringBuffer spaces = appendSpaces(textMetrics, hintString, width);
		evalContext.addText(spaces.toString());
		String imageString = evalContext
				.getString("macro.alternates.incorporate.text");
		String tooltipString = evalContext
				.getString("macro.alternates.incorporate.tooltip");
		evalContext.addLink(ACTION_INCORPORATE_ALTERNATE, version, imageString,
				tooltipString);
	}

	/*
	 * Truncate strings so that combined they are not wider than width.
	 */
	private void truncate(TextMetrics textMetrics, StringBuffer buffer1,
			StringBuffer buffer2, int width)
	{
		// subtract three for the ellipsis we add.
		width -= 3;
		String string1 = buffer1.toString();
		String string2 = buffer2.toString();
		int length = textMetrics.computeWidth(string1 + string2);
		// When both strings already fit together, the buffers are left untouched.
		if (length > width)
		{
			// truncate both strings to be half the allowed width
			int halfwidth = width / 2;
			// Each string first gets half the width. Space a short string leaves unused is then
			// given to the other. Example: width 200 becomes 197, with halves of 98. A first
			// string of 40 lets the second take up to 157.
			String shortened1 = shortenStringAsNeeded(textMetrics, string1, halfwidth);
			String shortened2 = shortenStringAsNeeded(textMetrics, string2, halfwidth);
			length = textMetrics.computeWidth(shortened1);
			if (length < width / 2)
			{
				shortened2 = shortenStringAsNeeded(textMetrics, string2,
						width - length);
			}
			length = textMetrics.computeWidth(shortened2);
			if (length < width / 2)
			{
				// Uses the possibly widened second string, so the first can only grow into what is
				// still left.
				shortened1 = shortenStringAsNeeded(textMetrics, string1,
						width - length);
			}
			// setLength first makes each buffer exactly the new length, so replace leaves no
			// characters from the longer original.
			buffer1.setLength(shortened1.length());
			buffer1.replace(0, shortened1.length(), shortened1);
			buffer2.setLength(shortened2.length());
			buffer2.replace(0, shortened2.length(), shortened2);
		}
	}

	/**
	 * Add a link optionally. Add a link if specified; else just add plain
	 * text.
	 * 
	 * @param evalContext
	 *            the evaluation context
	 * @param action
	 *            the action for the link
	 * @param linkArg
	 *            the value for the link argument
	 * @param linkText
	 *            the display text for the link
	 * @param hint
	 *            the hint string for the link
	 * @param addAsLink
	 *            add link if true; else just text
	 */
	private void addLinkOptionally(EvaluationContext evalContext,
			String action, Object linkArg, String linkText, String hint,
			boolean addAsLink)
	{
		// Lets deleted entities show the same text without a clickable action.
		if (addAsLink)
		{
			evalContext.addLink(action, linkArg, linkText, hint);
		}

		else
		{
			evalContext.addText(linkText);
		}
	}
}
