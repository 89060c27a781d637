/*
 * Defines a fixed set of status message identifiers, each created once as a constant from a base
 * resource key and a selector. The constructor derives tooltip, short and long keys from the base
 * key, and the getter pairs look those keys up through a ResourceService, with or without an SWT
 * graphics context, passing along whatever evaluation argument the caller supplies. The selector
 * records whether a message is evaluated against a document, a version or nothing.
 */
package com.jalteza.domain.status;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.ResourceService;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.util.Verify;

import org.eclipse.swt.graphics.GC;

public class StatusStringId {
	
	/**
	 * Selector values read by getEvalArg: NONE leads to no evaluation argument, DOCUMENT to the
	 * document and VERSION to the version.
	 */
	public static final int NONE = 0;
    public static final int DOCUMENT = 1;
	public static final int VERSION = 2;
	
	/**
	 * The constructor is private, so these constants are the only instances; the string given to
	 * each is the base of its three resource keys.
	 */
	public static final StatusStringId UNTRACKED = new StatusStringId("status.untracked", NONE);
	public static final StatusStringId LATEST = new StatusStringId("status.latest", VERSION);
	public static final StatusStringId OLDER_Y = new StatusStringId("status.older-y", VERSION);
	public static final StatusStringId OLDER_N = new StatusStringId("status.older-n", VERSION);
	public static final StatusStringId VNOTIF_ARRIVAL_OLDER = new StatusStringId("vnotif.arrival.older", VERSION);
	public static final StatusStringId VNOTIF_ARRIVAL_LATEST = new StatusStringId("vnotif.arrival.latest", VERSION);
	public static final StatusStringId VNOTIF_OLDER = new StatusStringId("vnotif.older", VERSION);
	public static final StatusStringId VNOTIF_N = new StatusStringId("vnotif.older-n", VERSION);
	public static final StatusStringId VNOTIF_Y = new StatusStringId("vnotif.older-y", VERSION);
	public static final StatusStringId DNOTIF_OLDER = new StatusStringId("dnotif.older", DOCUMENT);
	public static final StatusStringId DNOTIF_ARRIVAL_OLDER = new StatusStringId("dnotif.arrival.older", DOCUMENT);
	public static final StatusStringId DNOTIF_ARRIVAL_LATEST = new StatusStringId("dnotif.arrival.latest", DOCUMENT);
	public static final StatusStringId STATUS_MASTER_NONE = new StatusStringId("status.master.none", VERSION);
	public static final StatusStringId STATUS_MASTER_TODOS = new StatusStringId("status.master.todos", VERSION);
	public static final StatusStringId STATUS_ALT_TODO = new StatusStringId("status.alt.todo", VERSION);
	public static final StatusStringId STATUS_ALT_DONE = new StatusStringId("status.alt.done", VERSION);
	public static final StatusStringId VNOTIF_FAILRATIF_LACKKEYS = new StatusStringId("vnotif.failratif.lackkeys", DOCUMENT);
	public static final StatusStringId VNOTIF_FAILRATIF_LACKLATEST = new StatusStringId("vnotif.failratif.lacklatest", DOCUMENT);
	public static final StatusStringId VNOTIF_FAILRATIF_LOSTKEYS = new StatusStringId("vnotif.failratif.lostkeys", DOCUMENT);
	public static final StatusStringId VNOTIF_FAILRATIF_LOSTLATEST = new StatusStringId("vnotif.failratif.lostlatest", DOCUMENT);
	public static final StatusStringId DNOTIF_FAILRATIF_LACKKEYS = new StatusStringId("dnotif.failratif.lackkeys", DOCUMENT);
	public static final StatusStringId DNOTIF_FAILRATIF_LACKLATEST = new StatusStringId("dnotif.failratif.lacklatest", DOCUMENT);
	public static final StatusStringId DNOTIF_FAILRATIF_LOSTKEYS = new StatusStringId("dnotif.failratif.lostkeys", DOCUMENT);
	public static final StatusStringId DNOTIF_FAILRATIF_LOSTLATEST = new StatusStringId("dnotif.failratif.lostlatest", DOCUMENT);
	public static final StatusStringId VNOTIF_NEWMASTER = new StatusStringId("vnotif.newmaster", DOCUMENT);
	public static final StatusStringId VNOTIF_ALT_NEWALT = new StatusStringId("vnotif.alt.newalt", VERSION);
	public static final StatusStringId VNOTIF_MASTER_NEWALT = new StatusStringId("vnotif.master.newalt", VERSION);
	public static final StatusStringId DNOTIF_MASTER_NEWALT = new StatusStringId("dnotif.master.newalt", DOCUMENT);
	public static final StatusStringId VNOTIF_LATEST_ALT = new StatusStringId("vnotif.latest-alt", VERSION);
	public static final StatusStringId DNOTIF_NEW_ALT_KNOWN_NOTSEEN = new StatusStringId("dnotif.altcreated", DOCUMENT);
	public static final StatusStringId STATUS_ME_OLDER = new StatusStringId("status.me.older", VERSION);
	public static final StatusStringId STATUS_ME_LATEST = new StatusStringId("status.me.latest", DOCUMENT);
	public static final StatusStringId STATUS_NOBODY_OLDER = new StatusStringId("status.nobody.older", VERSION);
	public static final StatusStringId STATUS_NOBODY_LATEST = new StatusStringId("status.nobody.latest", DOCUMENT);
	public static final StatusStringId STATUS_OTHER_OLDER = new StatusStringId("status.other.older", DOCUMENT);
	public static final StatusStringId STATUS_OTHER_LATEST = new StatusStringId("status.other.latest", DOCUMENT);
	public static final StatusStringId VNOTIF_UPDATE_ME_NOBODY = new StatusStringId("vnotif.update.me.nobody", VERSION);
	public static final StatusStringId VNOTIF_UPDATE_ME_OTHER = new StatusStringId("vnotif.update.me.other", VERSION);
	public static final StatusStringId VNOTIF_UPDATE_NOBODY_ME = new StatusStringId("vnotif.update.nobody.me", VERSION);
	public static final StatusStringId VNOTIF_UPDATE_NOBODY_OTHER = new StatusStringId("vnotif.update.nobody.other", VERSION);
	public static final StatusStringId VNOTIF_UPDATE_OTHER_ME = new StatusStringId("vnotif.update.other.me", VERSION);
	public static final StatusStringId VNOTIF_UPDATE_OTHER_NOBODY = new StatusStringId("vnotif.update.other.nobody", VERSION);
	public static final StatusStringId VNOTIF_UPDATE_OTHER_OTHER = new StatusStringId("vnotif.update.other.other", VERSION);
	public static final StatusStringId DNOTIF_UPDATE_ME_NOBODY = new StatusStringId("dnotif.update.me.nobody", DOCUMENT);
	public static final StatusStringId DNOTIF_ME_OTHER = new StatusStringId("dnotif.me.other", DOCUMENT);
	public static final StatusStringId DNOTIF_UPDATE_NOBODY_ME = new StatusStringId("dnotif.update.nobody.me", DOCUMENT);
	public static final StatusStringId DNOTIF_UPDATE_OTHER_ME = new StatusStringId("dnotif.update.other.me", DOCUMENT);
	public static final StatusStringId VNOTIF_NEW_AUTHOR = new StatusStringId("vnotif.newauth", VERSION);
	
	/**
	 * Returns the base key only, for example status.untracked for UNTRACKED, not any of the
	 * derived keys.
	 */
	public String toString() {
		return this.stringId;
	}
	
	/**
	 * Base key and the three keys derived from it; none change after construction.
	 */
	private String stringId;
	private String tooltipId;
	private String shortId;
	private String longId;
	/**
	 * Each constant here uses NONE, DOCUMENT or VERSION; getEvalArg treats any other value like
	 * NONE.
	 */
	private int selector;
	
	/**
	 * Builds each derived key by appending a suffix, so status.latest gives status.latest.tooltip,
	 * status.latest.short and status.latest.long.
	 */
	private StatusStringId(String stringId, int selector) {
		this.stringId = stringId;
		this.tooltipId = stringId + ".tooltip";
		this.shortId = stringId + ".short";
		this.longId = stringId + ".long";
		this.selector = selector;
	}
	
	/**
	 * Every text getter hands its own derived key and the caller's evaluation argument straight to
	 * ResourceService; the overloads taking a GC also pass the graphics context, while the others
	 * use the two-argument get.
	 */
	public ResourceString getTooltip(ResourceService resourceService, GC gc, Object evalArg) {
		return (resourceService.get(tooltipId, evalArg, gc));
	}

	public ResourceString getTooltip(ResourceService resourceService, Object evalArg) {
		return (resourceService.get(tooltipId, evalArg));
	}

	/**
	 * Returns the key itself, not the looked-up text; the same holds for getShortId and getLongId.
	 */
	public String getTooltipId(){
		return this.tooltipId;
	}
	
	public ResourceString getShort(ResourceService resourceService, GC gc, Object evalArg) {
		return (resourceService.get(shortId, evalArg, gc));
	}

	public ResourceString getShort(ResourceService resourceService, Object evalArg) {
		return (resourceService.get(shortId, evalArg));
	}

	public String getShortId() {
	    return this.shortId;
	}
	
	public ResourceString getLong(ResourceService resourceService, GC gc, Object evalArg) {
		return (resourceService.get(longId, evalArg, gc));
	}

	public ResourceString getLong(ResourceService resourceService, Object evalArg) {
		return (resourceService.get(longId, evalArg));
	}

	public String getLongId() {
	    return this.longId;
	}
	
	/**
	 * Chooses the argument from the selector. DOCUMENT keeps the document and VERSION swaps in the
	 * version, and in both cases Verify.state requires a non-null result; any other selector
	 * returns null without a check. So UNTRACKED yields null even when a document is passed, while
	 * LATEST with a null version fails the check.
	 */
	private Object getEvalArg(DocumentEntity document, VersionEntity version) {
		Object evalArg;
		
		evalArg = document;
		if ((VERSION == selector) || (DOCUMENT == selector)) {
			if (VERSION == selector) {
				evalArg = version;
			}
			Verify.state(null != evalArg);
		} else {
			evalArg = null;
		}
		
		return evalArg;
	}
	
	/**
	 * Compares longId with != so it tests string identity rather than contents; because each
	 * instance builds its own longId by concatenation, two different instances only match if they
	 * share that string object.
	 */
	public boolean equals(Object object) {
		if(this==object) return true;
		if ((object instanceof StatusStringId) == false) return false;	
		StatusStringId rhs = (StatusStringId)object;

		if (longId!=rhs.longId) return false;

		return true;
	}

	/**
	 * Hashes the contents of longId, so instances that pass equals, which share one longId object,
	 * get the same hash.
	 */
	public int hashCode() {
		return this.longId.hashCode();
	}
}
