/*
 * Declares the managed-lifecycle service that maintains project groups. It lists projects and the
 * documents they hold, creates, renames and deletes projects, adds and removes members, and
 * records expanded state. Most operations accept either the entity or its identifier. Creating or
 * renaming a project can throw DuplicateProjectException, and adding a member can throw
 * DuplicateMemberException. isProjectNameAvailable lets a caller test a name before trying.
 */
package com.jalteza.domain.group;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.util.List;
import java.util.Set;

public interface ProjectManager extends ManagedLifeCycle {
	
    List getProjects();

    Set getProjectsDocuments();

    GroupEntity addProject(String title) throws DuplicateProjectException;

    void deleteProject(GroupEntity group);

    void deleteProject(Identifier groupOId);

    void renameProject(GroupEntity group, String title) throws DuplicateProjectException;

    void renameProject(Identifier groupOId, String title) throws DuplicateProjectException;

    MemberEntity addProjectMember(GroupEntity group, DocumentEntity content) throws DuplicateMemberException;

    MemberEntity addProjectMember(Identifier groupId, DocumentEntity content) throws DuplicateMemberException;

    /**
     * Takes a DocumentFile rather than a DocumentEntity and returns nothing, unlike
     * addProjectMember.
     */
    void preAddProjectMember(GroupEntity group, DocumentFile content);

    void preAddProjectMember(Identifier groupOId, DocumentFile content);

    void deleteProjectMember(MemberEntity member);

    void deleteProjectMember(Identifier memberId);

    boolean isProjectNameAvailable(String name);

    void expandProject(GroupEntity group, boolean expanded);

    void expandProjectMember(MemberEntity member, boolean expanded);
	
}
