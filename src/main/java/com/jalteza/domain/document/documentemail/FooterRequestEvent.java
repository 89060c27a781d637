/*
 * Dispatchable event that bundles a FooterRequest with a footer body and a prompt flag for
 * consumers to act on. Only the request is checked non-null; the body may be null.
 */
package com.jalteza.domain.document.documentemail;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

/**
 * @see FooterRequest
 */
public class FooterRequestEvent extends DispatchableEvent {
	private FooterRequest footerRequest;
	private String footerBody;
	private boolean doPrompt;
	
	public FooterRequestEvent(Context context, FooterRequest footerRequest, boolean doPrompt, String footerBody) {
		super(context);
		Verify.argumentNotNull(footerRequest, "footerRequest");
		this.footerRequest = footerRequest;
		this.footerBody = footerBody;
		this.doPrompt = doPrompt;
	}
	
	public FooterRequest getFooterRequest() {
		return footerRequest;
	}
	
	public String getFooterBody() {
		return footerBody;
	}
	
	public boolean doPrompt() {
		return doPrompt;
	}
}
