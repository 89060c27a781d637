/*
 * Opens every email linked to a file's version. The list is filled once in the constructor from
 * the version's emails. performAction runs the open-file command for each email in list order.
 * isEnabled is true only when at least one email was found, while isViewable only requires a file
 * entity.
 */
package com.jalteza.ui.action;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.Viewable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewRelatedEmailAction extends FileAction implements Viewable {
	
	private List emailEntities;
	
	public ViewRelatedEmailAction(CommandLibrary commandLibrary, FileEntity fileEntity) {
		super(Resources.getString("nextpagemenu.email"), commandLibrary, fileEntity);
		this.setDescription(Resources.getString("nextpagemenu.email.help"));
		
		this.emailEntities = new ArrayList();
		this.setEmailEntities(fileEntity);
	}
	
	private void setEmailEntities(FileEntity fileEntity) {
		// A null or untracked file leaves the list empty, so the action is disabled; an untracked
		// file still makes it viewable.
		if (fileEntity != null && !fileEntity.isCategoryUntracked()) {
			emailEntities.addAll(fileEntity.getVersion().getEmails());
		}
	}
	
	public String getActionKey() {
		return "view.related.email";
	}

	protected void performAction() throws ApplicationException {
		Iterator iterator = emailEntities.iterator();

		while (iterator.hasNext()) {
			// Each element is cast to EmailEntity; if one open command throws, the emails after it
			// are not opened.
			EmailEntity emailEntity = (EmailEntity) iterator.next();
			getLibrary().getOpenFileCommand(emailEntity).execute();
		}
	}
	
	public boolean isEnabled() {
		return emailEntities.size() > 0;
	}
	
	public boolean isViewable() {
		return this.getFileEntity() != null;
	}
}
