/*
 * Runs HttpBasicTransportImpl, built with null and taken through initialize, preStart and start by
 * hand, against an in-process HttpServer on a free loopback port. The /svc/ handler echoes the
 * method, path and request body back as the reply, so each assertion shows how the transport built
 * its request. Paths ending in "missing" get a 404.
 */
package com.jalteza.infrastructure.network.global.http;

import static org.junit.Assert.*;

import com.jalteza.exception.ServiceCommunicationException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpBasicTransportWin32Test
{
    private HttpServer server;
    private int port;
    private final HttpBasicTransportImpl transport = new HttpBasicTransportImpl(null);

    @Before
    public void setUp() throws Exception
    {
        // Port 0 asks for a free port, which is read back into port after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/svc/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The reply is the method, path and body joined by single spaces; a GET has an empty
            // body and leaves a trailing space, which the first assertion expects.
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(body)).getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        // The three lifecycle calls are made in this order before any fetch.
        transport.initialize();
        transport.preStart();
        transport.start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    @Test(timeout = 20000)
    public void fetchesAndPostsToLoopbackServer() throws Exception
    {
        assertEquals("GET /svc/manifest.xml ", transport.fetchUrlContent("127.0.0.1", port, "/svc/", "manifest.xml", false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With a body, the request goes out as a POST, and the reply is written into the given
        // stream rather than returned.
        transport.fetchUrlContentIntoFile("localhost", port, "/svc/stats", false, "hits=3".getBytes(), out);
        assertEquals("POST /svc/stats hits=3", out.toString());
        try
        {
            // A 404 must raise ServiceCommunicationException; reaching fail() means the error was
            // not raised.
            transport.fetchUrlContent("127.0.0.1", port, "/svc/", "missing", false);
            fail();
        }
        catch (ServiceCommunicationException expected)
        {
        }
    }
}
