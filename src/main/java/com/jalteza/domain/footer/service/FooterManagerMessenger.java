/*
 * Fetches footer content over HTTP from the "corporate" URL descriptor that system preferences
 * hold under "clear". The constructor looks the descriptor up once, stops if it is missing, and
 * logs its URL. Both fetch methods then reuse that descriptor's host, port, path and secure flag,
 * passing the transport either the descriptor's own resource or one the caller supplies.
 */
package com.jalteza.domain.footer.service;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.network.global.http.HttpBasicTransport;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.preference.UrlDescriptor;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

class FooterManagerMessenger
{
private static final Logger logger = Logger.getLogger(FooterManagerMessenger.class);

private UrlDescriptor urlDescriptor;
private HttpBasicTransport httpBasicTransport;
private SystemPreferenceManager systemPreferenceManager;

FooterManagerMessenger(HttpBasicTransport httpBasicTransport, SystemPreferenceManager systemPreferenceManager)
{
	Verify.argument(httpBasicTransport != null, "The messenger must have an httpBasicTransport");
	Verify.argument(systemPreferenceManager != null, "The messenger must have a systemPreferenceManager");

	this.httpBasicTransport = httpBasicTransport;
	this.systemPreferenceManager = systemPreferenceManager;

	// The descriptor is resolved only here, so the messenger keeps using this one lookup for its
	// whole lifetime.
	urlDescriptor = systemPreferenceManager.getUrlDescriptor("clear", "corporate");
	Verify.state(urlDescriptor != null, "Missing URL descriptor");

	logger.debug(urlDescriptor.toStringDebug());

	String className = this.getClass().getName();
	// Keeps only the simple class name for the log line, so
	// "com.jalteza.domain.footer.service.FooterManagerMessenger" becomes
	// "FooterManagerMessenger".
	className = className.substring(className.lastIndexOf('.') + 1);

	logger.info(
			"corporate: " + urlDescriptor.toUrl() +
			" (" + className + ")");
}

//------------------------------------------------------------------------------------------------------------------

String getUrlDetail()
{
	return urlDescriptor.toUrl();
}

//------------------------------------------------------------------------------------------------------------------

String fetchUrlContent() throws ApplicationException
{
	// Fails through Verify.state when the configured descriptor names no resource; callers that
	// have their own resource use the overload below instead.
	Verify.state(urlDescriptor.getResource() != null, "Missing resource in footer URL descriptor");

	return httpBasicTransport.fetchUrlContent(
			urlDescriptor.getHost(),
			urlDescriptor.getPort(),
			urlDescriptor.getPath(),
			urlDescriptor.getResource(),
			urlDescriptor.isSecure());
}

//------------------------------------------------------------------------------------------------------------------

String fetchUrlContent(String resource) throws ApplicationException
{
	// Only the resource differs from the no-argument fetch; host, port, path and secure flag still
	// come from the stored descriptor.
	Verify.state(resource != null, "Missing resource in fetching footer");

	return httpBasicTransport.fetchUrlContent(
			urlDescriptor.getHost(),
			urlDescriptor.getPort(),
			urlDescriptor.getPath(),
			resource,
			urlDescriptor.isSecure());
}

//------------------------------------------------------------------------------------------------------------------

}
