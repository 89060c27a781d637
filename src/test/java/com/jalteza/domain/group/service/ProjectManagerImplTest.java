/*
 * Drives the project manager through create, rename, add member and delete, and checks the rules
 * it enforces. Projects are found by label through a helper that scans getProjects, so a rename or
 * delete shows as that label no longer matching. The identity case starts with one project, which
 * is why counts begin at 1 and why deleting the last remaining project is refused with
 * IllegalArgumentException.
 */
package com.jalteza.domain.group.service;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.group.DuplicateMemberException;
import com.jalteza.domain.group.DuplicateProjectException;
import com.jalteza.domain.group.GroupEntity;
import com.jalteza.domain.group.ProjectManager;

import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

/**
 * Groups (projects) are created, renamed, given documents and deleted.
 */
public class ProjectManagerImplTest extends DomainTestSupport.IdentityCase {

    private ProjectManager projects;

    @Before
    public void setUp() throws Exception {
        projects = (ProjectManager) app.service(ProjectManager.class);
    }

    /**
     * Linear search by exact label; null when no project has that label, which the asserts use to
     * prove renames and deletes.
     */
    private GroupEntity project(String label) {
        for (Iterator i = projects.getProjects().iterator(); i.hasNext();) {
            GroupEntity group = (GroupEntity) i.next();
            if (group.getLabel().equals(label)) return group;
        }
        return null;
    }

    @Test(timeout = 60000)
    public void projectIsCreatedRenamedGivenADocumentAndDeleted() throws Exception {
        // One project already exists before the test creates any.
        assertEquals(1, projects.getProjects().size());
        DocumentEntity document = app.track(app.newWordFile("budget.doc"));

        projects.addProject("Alpha");
        assertEquals(2, projects.getProjects().size());
        projects.renameProject(project("Alpha"), "Beta");
        // Renaming replaces the label rather than adding a project, so the old name no longer
        // matches.
        assertNull(project("Alpha"));
        projects.addProjectMember(project("Beta").getId(), document);
        assertEquals(1, project("Beta").getMemberContents().size());
        // A document added to any project appears in getProjectsDocuments.
        assertTrue(projects.getProjectsDocuments().contains(document));

        projects.deleteProject(project("Beta"));
        assertNull(project("Beta"));
        // Deleting brings the count back to the one starting project.
        assertEquals(1, projects.getProjects().size());
    }

    @Test(timeout = 60000)
    public void namesAndMembersAreUniqueAndTheLastProjectStays() throws Exception {
        DocumentEntity document = app.track(app.newWordFile("notes.doc"));
        projects.addProject("Alpha");
        try {
            // Names are compared ignoring case, so a name differing only in case is a duplicate.
            projects.addProject("ALPHA");
            fail("second project with the same name");
        } catch (DuplicateProjectException expected) {
        }
        projects.addProjectMember(project("Alpha").getId(), document);
        try {
            // Adding the same document to the same project a second time raises
            // DuplicateMemberException.
            projects.addProjectMember(project("Alpha").getId(), document);
            fail("same document twice in a project");
        } catch (DuplicateMemberException expected) {
        }
        projects.deleteProject(project("Alpha"));
        try {
            // With Alpha deleted only the starting project is left, and deleting it must be
            // refused.
            projects.deleteProject((GroupEntity) projects.getProjects().get(0));
            fail("deleted the last project");
        } catch (IllegalArgumentException expected) {
        }
    }
}
