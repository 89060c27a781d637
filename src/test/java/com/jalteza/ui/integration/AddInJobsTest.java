package com.jalteza.ui.integration;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.integration.internal.Message;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.addin.AddInStandIn;

public class AddInJobsTest
{
    private RunningMain main;
    private AddInStandIn addIn;

    @Before
    public void setUp() throws Exception
    {
        main = new RunningMain();
        addIn = main.addIn();
    }

    @After
    public void tearDown() throws Exception
    {
        if (addIn != null)
            addIn.close();
        if (main != null)
            main.close();
    }

    @Test(timeout = 120000)
    public void explore() throws Exception
    {
        File docs = new File(main.dir, "docs");
        docs.mkdirs();
        File doc = new File(docs, "report.doc");
        com.jalteza.ui.TestStackFiles.word(doc);
        addIn.fileOpened(doc);
        System.out.println("MENU1 " + addIn.menuShow(docs.getPath(), "report.doc"));
        System.out.println("INV " + addIn.menuInvoke("track.untrack.file", docs.getPath(), "report.doc"));
        Thread.sleep(5000);
        System.out.println("MENU2 " + addIn.menuShow(docs.getPath(), "report.doc"));
        System.out.println("IMENU " + addIn.sendEvent("MenuShow", "MenuId", "IntegrationMenu", "Root", docs.getPath(), "File1", "report.doc"));
    }
}
