/*
 * Extends BufferedReader so that each readLine logs a debug marker before it blocks and the line
 * it read afterwards, which is null at end of stream.
 */
package com.jalteza.infrastructure.integration.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

class LoggingReader extends BufferedReader {

    private static final Logger logger = Logger.getLogger(LoggingReader.class);

    LoggingReader(InputStreamReader isreader) {
        super(isreader);
    }


    public String readLine() throws IOException {
        logger.debug("...");
        String data = super.readLine();
        logger.debug(data);
        return data;
    }
}
