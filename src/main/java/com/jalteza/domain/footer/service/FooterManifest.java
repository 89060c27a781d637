/*
 * Parses a footer manifest XML string with SAX into three results: a timestamp in milliseconds, a
 * locale, and a map from footer type to a list of footer texts. The nested handler tracks which
 * element it is inside with flags, gathers character data into a buffer, and files each footer
 * under the type attribute of its enclosing footers element. parse runs the reader once and
 * converts the timestamp text with two GMT date formats. On any SAX, IO or date error, parse logs
 * and resets the results to their defaults. parse can run only once per instance, because its
 * finally block disposes the reader, handler and formats.
 */
package com.jalteza.domain.footer.service;

import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

// Uses a Sax parser to parse/process the footer manifest xml content

class FooterManifest
{
private static final Logger logger = Logger.getLogger(FooterManifest.class);

/**
 * Collects raw strings while the reader walks the XML; the outer class reads them through the
 * accessors only after the parse returns.
 */
private static class SaxContentHandler extends DefaultHandler
{

// XML delimiter clauses (lower case)

private final String TIMESTAMP_ELEMENT_TAG				= "timestamp";
private final String LOCALE_ELEMENT_TAG					= "locale";
private final String FOOTER_SEQUENCE_ELEMENT_TAG 		= "footers";
private final String FOOTER_ELEMENT_TAG 				= "footer";

// Results of processing the XML

private String timestampString;
private String locale;
/**
 * Maps each footer type string to a List of footer text strings; a type that repeats across
 * footers elements keeps adding to the same list.
 */
private Map footerMap = new HashMap();

// State variables

private StringBuffer ongoingTextRun = new StringBuffer(100);
private String footerType;

private boolean isInsideFooterSequenceElement 	= false;
private boolean isInsideFooterElement 			= false;
private boolean isInsideTimestampElement		= false;
private boolean isInsideLocaleElement			= false;

// Accessors (after processing of response)

protected String getTimestampString()
{
	return timestampString;
}

protected String getLocale()
{
	return locale;
}

protected Map getFooterMap()
{
	return footerMap;
}

protected void addToFooterMap(String footerType, String footerText)
{
	// These are the footers
	// Each is associated with a type.
	// There may be more than one of a type.

	List typedList = (List) footerMap.get(footerType);
	if (typedList == null)
	{
		typedList = new ArrayList();
		footerMap.put(footerType, typedList);
	}

	typedList.add(footerText);
}

//
// Sax callbacks
//

public void characters(char[] ch, int start, int length) throws SAXException
{
	// A null buffer means no tracked element is open, so the text is dropped.
	if (ongoingTextRun == null) return;

	ongoingTextRun.append(ch, start, length);
}

// ------------------------------------------------------------------------------------------------------------

public void startElement(String uri, String localName, String qName, Attributes attributes)
throws SAXException
{
	final int DEFAULT_BUFFER_SIZE = 100;

	// The assignment inside the condition sets the flag true on a footer start and false on every
	// other start tag. A footer start with no open footers element is rejected.
	if (isInsideFooterElement = FOOTER_ELEMENT_TAG.equalsIgnoreCase(qName))
	{
		if (!isInsideFooterSequenceElement)
			throw new SAXException("<" + uri + ":" + localName + "> Syntax error. Should be inside of " + FOOTER_SEQUENCE_ELEMENT_TAG + " clause");
		ongoingTextRun = new StringBuffer(DEFAULT_BUFFER_SIZE);
	}
	else if (isInsideFooterSequenceElement = (isInsideFooterSequenceElement || FOOTER_SEQUENCE_ELEMENT_TAG.equalsIgnoreCase(qName)))
	{
		AttributesImpl attributesImpl = new AttributesImpl(attributes);
		if (attributesImpl.getLength() != 1)
			throw new SAXException("<" + uri + ":" + localName + "> Syntax error. There must be one type attribute for the " + FOOTER_SEQUENCE_ELEMENT_TAG + " clause");
		if (!attributesImpl.getLocalName(0).equalsIgnoreCase("type"))
			throw new SAXException("<" + uri + ":" + localName + "> Syntax error. There must be a type attribute for the " + FOOTER_SEQUENCE_ELEMENT_TAG + " clause");

		// This type labels every footer until the closing footers tag clears it.
		footerType = attributesImpl.getValue(0);
		ongoingTextRun = new StringBuffer(DEFAULT_BUFFER_SIZE);
	}
	else if (isInsideTimestampElement = TIMESTAMP_ELEMENT_TAG.equalsIgnoreCase(qName))
	{
		ongoingTextRun = new StringBuffer(DEFAULT_BUFFER_SIZE);
	}
	else if (isInsideLocaleElement = LOCALE_ELEMENT_TAG.equalsIgnoreCase(qName))
	{
		ongoingTextRun = new StringBuffer(DEFAULT_BUFFER_SIZE);
	}
	else if (isInsideTimestampElement = TIMESTAMP_ELEMENT_TAG.equalsIgnoreCase(qName))
	{
		ongoingTextRun = new StringBuffer(DEFAULT_BUFFER_SIZE);
	}
}

//------------------------------------------------------------------------------------------------------------------

public void endElement(String uri, String localName, String qName) throws SAXException
{
	if (FOOTER_ELEMENT_TAG.equalsIgnoreCase(qName))
	{
		if (!isInsideFooterElement)
			throw new SAXException("<" + uri + ":" + localName + "> Syntax error. Should be inside of " + FOOTER_ELEMENT_TAG + " clause");
		if (footerType == null)
			throw new SAXException("No footer type defined for end element");
		isInsideFooterElement = false;

		// Add the footer text under its footer type

		String footerText = ongoingTextRun.toString();
		addToFooterMap(footerType, footerText);
	}
	else if (FOOTER_SEQUENCE_ELEMENT_TAG.equalsIgnoreCase(qName))
	{
		if (!isInsideFooterSequenceElement)
			throw new SAXException("<" + uri + ":" + localName + "> Syntax error. Should be inside of " + FOOTER_SEQUENCE_ELEMENT_TAG + " clause");
		footerType = null;
		isInsideFooterSequenceElement = false;
	}
	else if (LOCALE_ELEMENT_TAG.equalsIgnoreCase(qName))
	{
		if (!isInsideLocaleElement)
			throw new SAXException("<" + uri + ":" + localName + "> Syntax error. Should be inside of " + LOCALE_ELEMENT_TAG + " clause");
		locale = ongoingTextRun.toString();
		// A locale element that is present but empty, as ObjectUtils.isEmpty judges it, fails the
		// whole parse.
		if (ObjectUtils.isEmpty(locale))
			throw new SAXException("<" + uri + ":" + localName + "> No locale element");
		isInsideLocaleElement = false;
	}
	else if (TIMESTAMP_ELEMENT_TAG.equalsIgnoreCase(qName))
	{
		if (!isInsideTimestampElement)
			throw new SAXException("<" + uri + ":" + localName + "> Syntax error. Should be inside of " + TIMESTAMP_ELEMENT_TAG + " clause");
		timestampString = ongoingTextRun.toString();
		if (ObjectUtils.isEmpty(timestampString))
			throw new SAXException("<" + uri + ":" + localName + "> No " + TIMESTAMP_ELEMENT_TAG + " element");
		isInsideTimestampElement = false;
	}

	// Cleared after every end tag, tracked or not, so no text carries over into the next element.
	ongoingTextRun = null;
}

// ---------------------------------------------------------------------------------------------------------------------

} // SaxContentHandler

// ---------------------------------------------------------------------------------------------------------------------

private SaxContentHandler saxContentHandler = new SaxContentHandler();

private long timestamp;
private String locale;
private Map footerMap;

/**
 * The preferred pattern expects a zone suffix. The alternate pattern has none, and because the
 * constructor sets both formats to GMT, zone-less times are read as GMT.
 */
private SimpleDateFormat preferredDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
private SimpleDateFormat alternateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

// ---------------------------------------------------------------------------------------------------------------------

// Xml Parsing

private XMLReader xmlReader;

FooterManifest() // constructor
{
	
	// Defaults are set before the parser is built, so the getters return them even if parse never
	// succeeds.
	initializeResults();

	preferredDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	alternateDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

	try
	{
		// SAX parsing

		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		saxParserFactory.setValidating(false);
		// Turning off external general and parameter entities stops the parser from loading
		// external entity content while it reads the manifest.
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		SAXParser saxParser = saxParserFactory.newSAXParser();
		xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(saxContentHandler);
	}
	catch (Exception e)
	{
		// On failure the parts are disposed, which leaves xmlReader null.
		logger.error(e);
		dispose();
	}
}

private void dispose()
{
	saxContentHandler = null;
	preferredDateFormat = null;
	alternateDateFormat = null;
	xmlReader = null;
}

private void initializeResults()
{
	// -1 marks that no timestamp has been parsed.
	timestamp = -1;
	locale = "en_US";
	footerMap = new HashMap();
}

	// ---------------------------------------------------------------------------------------------------------------------

private void setTimestampString(String timestampString) throws ParseException
{
	try
	{
		timestamp = preferredDateFormat.parse(timestampString).getTime();
	}
	catch (ParseException e)
	{
		logger.debug("Unable to parse footer manifest date: " + timestampString +
				". Expecting preferred format: " + preferredDateFormat.toLocalizedPattern() +
				". Attempting alternate format: " + alternateDateFormat.toLocalizedPattern());
		timestamp = alternateDateFormat.parse(timestampString).getTime();
	}
}

long getTimestamp()
{
	return timestamp;
}

String getLocale()
{
	return locale;
}


Map getFooterMap()
{
	return footerMap;
}

// ---------------------------------------------------------------------------------------------------------------------

// The parser is disposed after a single parse

protected void parse(String unparsedString)
{
	// Rejects a null string before the reader is used.
	Verify.argument(unparsedString != null, "unparsedString cannot be null");

	try
	{
		xmlReader.parse(new InputSource(new StringReader(unparsedString)));

		// The timestamp is required. If it is missing, parse throws a ParseException that is
		// caught below, so footers that were already collected are discarded too.
		String timestampText = saxContentHandler.getTimestampString();
		if (timestampText == null)
			throw new ParseException("No timestamp element in footer manifest", 0);
		setTimestampString(timestampText);

		// The "en_US" default is kept when the manifest has no locale element.
		if (saxContentHandler.getLocale() != null)
			locale = saxContentHandler.getLocale();
		// The handler's own map is handed over, not a copy.
		footerMap = saxContentHandler.getFooterMap();
	}
	catch (SAXException e)
	{
		logger.error("Unable to parse footers", e);
		// Each failure path resets timestamp, locale and map together, so callers never see a
		// partial result.
		initializeResults();
	}
	catch (IOException e)
	{
		logger.error("Unable to parse footers", e);
		initializeResults();
	}
	catch (ParseException e)
	{
		logger.error("Unable to parse footers", e);
		initializeResults();
	}
	finally
	{
		// Runs on success and on failure alike, which is why each instance can parse only once.
		dispose();
	}
}

// ---------------------------------------------------------------------------------------------------------------------

}
