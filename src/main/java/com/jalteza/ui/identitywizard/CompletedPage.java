/*
 * Ends the identity wizard and has no widgets of its own. Pressing next runs the overview action
 * supplied at construction and returns no further page. Going back returns to whatever page name
 * was stored under DATA_PREVIOUS_PAGE; EmailVerifyPage stores its own name there just before it
 * moves to this page.
 */
package com.jalteza.ui.identitywizard;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.ui.wizard.Wizard;
import com.jalteza.ui.wizard.WizardPage;
import com.jalteza.util.Verify;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class CompletedPage extends WizardPage
{
    private Action overviewAction;

    public CompletedPage(Wizard parent, Image infoImage, Action overviewAction)
    {
        super(parent, SWT.NONE, infoImage);
        // The overview action is run unconditionally in getNextPage, so a null is refused at
        // construction.
        Verify.argument(overviewAction != null, "Overview action cannot be null.");
        this.overviewAction = overviewAction;
    }

    public String getNextPage()
    {
        // The action runs each time next is requested, and null is returned because this is the
        // last page.
        this.overviewAction.execute();
        return null;
    }

    public String getPreviousPage()
    {
        return (String) wizard.get(IdentityWizardConstants.DATA_PREVIOUS_PAGE);
    }

    protected String getTitle()
    {
        return Resources.getString("nextpagesetup.complete.title");
    }

    public ResourceString getMessage()
    {
        return new ResourceString(Resources.getString("nextpagesetup.complete.info"));
    }

    protected void createContent(Composite parent)
    {
    }

    public boolean isLastPage()
    {
        return true;
    }

    /**
     * Before the page's widgets exist, focus is reported as taken without touching any control.
     */
    public boolean forceFocus()
    {
        if (!isPageCreated())
        {
            return true;
        }
        else
        {
            return super.forceFocus();
        }
    }
}
