package com.jalteza.infrastructure.integration;

/**
 * ConnectorService is the interface Connectors use to communicate with their parent Connectee.
 *
 * All connector services will have one ConnectorService that acts as the connector's
 * communication channel to base functionality. This service will typically be the first
 * argument passed to the initialize method of the connector (but is not required).
 */
public interface ConnectorService { }
