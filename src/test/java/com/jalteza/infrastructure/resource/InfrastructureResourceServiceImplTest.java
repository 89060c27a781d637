/*
 * Builds a ResourceParser from the layer's ResourceMacroFactory, parses marked-up text that
 * contains argument and resource macros, and evaluates it in a context holding the ResourceService
 * and two arguments. It also checks that an unknown macro is refused at parse time, reads bundle
 * strings through the service, and compares DateUtils.getLongFormat with a SimpleDateFormat
 * pattern. The finally block stops the layer and deletes its directory even when an assertion
 * fails.
 */
package com.jalteza.infrastructure.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalteza.infrastructure.InfrastructureTestLayer;
import com.jalteza.infrastructure.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class InfrastructureResourceServiceImplTest {

    @Test(timeout = 60000)
    public void aStringWithMacrosIsParsedAndEvaluated() throws Exception {
        InfrastructureTestLayer infra = new InfrastructureTestLayer();
        try {
            ResourceService resources = (ResourceService) infra.get(ResourceService.class);
            ResourceParser parser = new ResourceParser((ResourceMacroFactory) infra.get(ResourceMacroFactory.class));

            // string1 and string0 pick the arguments by index, so b.doc comes out before a.doc;
            // &amp; is decoded to a plain &.
            ParsedString parsed = parser.parseString("<fabricatedroot>Compare <string1/> &amp; <string0/>"
                    + " (<resource key=\"global.shortdate.format\"/>)</fabricatedroot>");
            EvaluationContext evalContext = new EvaluationContext(resources, "test", new Object[] { "a.doc", "b.doc" });
            parsed.evaluate(evalContext);
            // The resource macro is replaced by the value of global.shortdate.format, here M/d/yy.
            assertEquals("Compare b.doc & a.doc (M/d/yy)", evalContext.getResourceString().toString());

            try {
                parser.parseString("<fabricatedroot>a <nosuchmacro/></fabricatedroot>");
                fail("an unknown macro is refused");
            } catch (UndefinedMacroException expected) {
            }

            // the bundle's values are read through the service; a missing key reads as itself
            assertEquals("Compare {0} - {1}", resources.getString("compare.result.filename-append"));
            assertEquals("no.such.key", resources.getString("no.such.key"));
            long time = 1000000000000L;
            // The expected text is formatted with the running JVM's default locale and time zone.
            assertEquals(new SimpleDateFormat("MMMM d, yyyy h:mm a").format(new Date(time)), DateUtils.getLongFormat(time));
        } finally {
            infra.stopAndDelete();
        }
    }
}
