/*
 * Builds a version-graph model for a newly tracked document and checks its layout. The model must
 * report the master's id, have a root, include the document's latest version among its nodes, give
 * every node a right side at or past its x, and span more than 80 by 80. Setting the document to
 * null must then return false and leave no node list. The TestStack supplies the file, the
 * tracking and the services, and it is closed even when an assertion fails.
 */
package com.jalteza.ui.widget.versiongraph;

import static org.junit.Assert.*;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.ui.TestStack;

import java.io.File;
import java.util.Iterator;

import org.eclipse.swt.graphics.Rectangle;
import org.junit.Test;

public class VGModelTest
{
    @Test(timeout = 120000)
    public void laysOutTheVersionHistoryOfATrackedDocument() throws Exception
    {
        TestStack stack = new TestStack();
        try
        {
            File file = stack.newWordFile("plan.doc");
            DocumentEntity document = stack.track(file);
            assertNotNull("tracked document", document);
            VersionEntity version = document.getLatestKnownVersion();
            assertNotNull(version);

            // The model is built from the repository, the document, the image cache and the app
            // context, each taken from the stack's contexts.
            VGModel model = new VGModel((DocumentEntityRepository) stack.appContext.getService(DocumentEntityRepository.class),
                    document, (ImageCache) stack.uiContext.getService(ImageCache.class), stack.appContext);
            assertEquals(document.getMaster().getId(), model.getDocumentId());
            assertNotNull(model.getRoot());
            boolean versionShown = false;
            for (Iterator i = model.getNodeList().iterator(); i.hasNext();)
            {
                GraphGuideNode node = (GraphGuideNode) i.next();
                // The |= carries a match across the loop, so one node holding the latest version's
                // id is enough; nodes without a version never match.
                versionShown |= node.getVersion() != null && version.getId().equals(node.getVersion().getId());
                assertTrue(node.getRightSide() >= node.getX());
            }
            assertTrue("the document's version is a node", versionShown);
            Rectangle area = model.getGraphRect();
            assertTrue(area.width > 80 && area.height > 80);

            // Clearing the document is expected to report false and to drop the node list entirely
            // rather than leave it empty.
            assertFalse(model.setDocument(null));
            assertNull(model.getNodeList());
        }
        finally
        {
            stack.close();
        }
    }
}
