/*
 * Writes a save time as text to the evaluation context. The time comes from the eval argument: a
 * MakeMasterFileInfo's save time, a FileActivityEntity's activity timestamp, or else the sort
 * timestamp of the version read from the context. A format attribute of "short" or "long" picks a
 * date utility format. Any other value, or no attribute, uses the pattern from the
 * macro.savetime.format string.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.MakeMasterFileInfo;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ParsedAttribute;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.infrastructure.util.DateUtils;

/**
 * Macro to show the time that the document was saved.
 *
 * e.g. "[[macro name=savetime]]"
 *
 */
public class SaveTimeMacro extends ResourceMacro
{
	/**
	 * Name of the macro for use by MacroFactory and ResourceParser.
	 */
	public static final String NAME = "savetime";


	private static final String ATTRIBUTE_FORMAT = "format";
	private static final String VALUE_SHORT = "short";
	private static final String VALUE_LONG = "long";

	/**
	 * The format attribute comes after the two link attribute entries.
	 */
	private static final String [] ATTRIBUTE_SPEC =
	{
			LINK_ATTRIBUTE_SPEC[0],
			LINK_ATTRIBUTE_SPEC[1],
			ATTRIBUTE_FORMAT,
			"none"
	};


	/**
	 * Create unparameterized instance based on version information
	 */
	public SaveTimeMacro()
	{
		super(NAME, ATTRIBUTE_SPEC);
	}


	/**
	 * Display the current version save time
	 */
	public void evaluate(EvaluationContext evalContext) throws EvaluationException
	{
		String format = evalContext.getString("macro.savetime.format");

		long timestamp = 0;

		// Get just the time out of the eval argument
		if (evalContext.getEvalArg() instanceof MakeMasterFileInfo)
		{
			MakeMasterFileInfo file = (MakeMasterFileInfo) evalContext.getEvalArg();

			timestamp = file.getSaveTime();
		}
		else if (evalContext.getEvalArg() instanceof FileActivityEntity)
		{
			FileActivityEntity activity = (FileActivityEntity) evalContext.getEvalArg();

			timestamp = activity.getActivityTimestamp();
		}
		else
		{
			VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);

			timestamp = version.getSortTimestamp();
		}

		String formatted;
		ParsedAttribute attribute = null;
		String formatValue = null;

		attribute = getAttribute(ATTRIBUTE_FORMAT);

		// The attribute is evaluated against this call's context, so its value can differ from one
		// call to the next.
		if (attribute != null)
			formatValue = attribute.evaluate(evalContext);

		// A zero or negative timestamp writes the unknown-timestamp string instead of a date.
		if (timestamp > 0)
		{
			// The match is case-sensitive, so "Short" falls through to the configured pattern.
			if (formatValue != null && formatValue.equals(VALUE_SHORT))
				formatted = DateUtils.getShortFormat(timestamp);
			else if (formatValue != null && formatValue.equals(VALUE_LONG))
				formatted = DateUtils.getLongFormat(timestamp);
			else
			{
				format = evalContext.getString("macro.savetime.format");
				formatted = DateUtils.format(timestamp, format);
			}
		}
		else
		{
			formatted = evalContext.getString("global.unknown.timestamp");
		}

		evalContext.addText(formatted);
	}

} // SaveTimeMacro
