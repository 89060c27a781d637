/*
 * Asks the user to confirm their email and, on next, checks with the command library whether the
 * local machine is confirmed. If it is not, or any command fails, a message box is shown and the
 * wizard stays on this page. If it is, the machine is updated with the name held in the wizard
 * data. The local identity's display and short names are then stored in the wizard, and the wizard
 * moves to the completion page. The content shows two bullet rows, the second with a link that
 * reissues the email challenge. The bullet font belongs to the page and is freed when the page is
 * disposed.
 */
package com.jalteza.ui.identitywizard;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.network.remotable.exception.MachineNotFoundException;
import com.jalteza.infrastructure.network.remotable.exception.NoRegistrationKeyException;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;
import com.jalteza.infrastructure.work.command.CommandExecutor;
import com.jalteza.ui.wizard.Wizard;
import com.jalteza.ui.wizard.WizardPage;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

public class EmailVerifyPage extends WizardPage
{
    private static final Logger logger = Logger.getLogger(EmailVerifyPage.class);

    /**
     * The bullet character is drawn in its own label with a fixed font, apart from the wizard's
     * text font.
     */
    private static final String BULLET = "\u2022";
    private static final String BULLET_FONT = "Tahoma";
    private static final int BULLET_HEIGHT = 11;

    private CommandLibrary library;
    private Font bulletFont;

    public EmailVerifyPage(Wizard parent, Image infoImage, CommandLibrary library)
    {
        super(parent, SWT.NONE, infoImage);
        this.library = library;
        this.bulletFont = Resources.createFont(parent.getDisplay(), BULLET_FONT, BULLET_HEIGHT, SWT.NORMAL);
        // The font is created in the constructor, so it is freed with the widget to release the
        // native resource.
        addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent event)
            {
                EmailVerifyPage.this.bulletFont.dispose();
            }
        });
    }

    public String getPreviousPage()
    {
        return IdentityWizardConstants.LICENSE_PAGE;
    }

    protected String getTitle()
    {
        return Resources.getString("nextpagesetup.exist.title");
    }

    public ResourceString getMessage()
    {
        return new ResourceString(Resources.getString("nextpagesetup.exist.info"));
    }

    public boolean canFlipToNext()
    {
        return true;
    }

    public String getNextPage()
    {
        try
        {
            // Read before any command runs, so it is available for the update command once the
            // machine is confirmed.
            String machineName = (String) wizard.get(IdentityWizardConstants.DATA_MACHINE_NAME);

            CommandExecutor executor = this.library.getIsLocalMachineConfirmedCommand();

            Boolean isConfirmedMachine = (Boolean) executor.execute();
            if (!isConfirmedMachine.booleanValue())
            {
                MessageBox box = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
                box.setText(Resources.getString("license.error.notverified.title"));
                box.setMessage(Resources.getString("license.error.notverified.message"));
                box.open();
                // Returning this page's own name keeps the user here until the machine is
                // confirmed.
                return IdentityWizardConstants.EMAIL_VERIFICATION_PAGE;
            }

            // The local machine is updated only after confirmation succeeds.
            this.library.getUpdateLocalMachineCommand(machineName).execute();

            IdentityEntity entity = (IdentityEntity) this.library.getFindLocalIdentityCommand().execute();

            wizard.put(IdentityWizardConstants.DATA_DISPLAY_NAME, entity.getDisplayName());
            wizard.put(IdentityWizardConstants.DATA_SHORT_NAME, entity.getShortName());
        }
        catch (ApplicationException e)
        {
            logger.error("", e);
            MessageBox box = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
            box.setText(Resources.getString("license.error.unknown.title"));
            box.setMessage(Resources.getString("license.error.unknown.message"));
            box.open();
            return IdentityWizardConstants.EMAIL_VERIFICATION_PAGE;
        }
        // Recorded only on success, so CompletedPage's back button returns to this page.
        wizard.put(IdentityWizardConstants.DATA_PREVIOUS_PAGE, IdentityWizardConstants.EMAIL_VERIFICATION_PAGE);
        return IdentityWizardConstants.COMPLETION_PAGE;
    }

    protected void createContent(Composite parent)
    {
        Canvas canvas = new Canvas(parent, SWT.NONE);
        canvas.setBackground(getBackground());
        // Two columns, so each addBulletText call fills one row: the bullet on the left and the
        // text on the right.
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 40;
        layout.marginHeight = 0;
        canvas.setLayout(layout);

        // The first bullet's text is filled with the email address already stored in the wizard
        // data.
        addBulletText(canvas, Resources.get("nextpagesetup.exist.bullet1", wizard.get(IdentityWizardConstants.DATA_EMAIL_ADDRESS)));
        StyledTextWithLink stwl = addBulletText(canvas, Resources.get("nextpagesetup.exist.bullet2"));
        // The link on the second bullet reissues the email challenge. A missing registration key
        // and a missing machine both show the "already accepted" message. A communication failure
        // shows a "can't resend" message, and any other ApplicationException is logged as an error
        // with a generic message.
        stwl.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    library.getReissueEmailChallengeCommand().execute();
                }
                catch (NoRegistrationKeyException nrke)
                {
                    logger.debug("", nrke);
                    MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
                    msgBox.setText(Resources.getString("license.error.alreadyaccepted.title"));
                    msgBox.setMessage(Resources.getString("license.error.alreadyaccepted.message"));
                    msgBox.open();
                }
                catch (MachineNotFoundException e)
                {
                    logger.debug("", e);
                    MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
                    msgBox.setText(Resources.getString("license.error.alreadyaccepted.title"));
                    msgBox.setMessage(Resources.getString("license.error.alreadyaccepted.message"));
                    msgBox.open();
                }
                catch (ServiceCommunicationException sce)
                {
                    logger.debug("", sce);
                    MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
                    msgBox.setText(Resources.getString("license.error.cantresend.title"));
                    msgBox.setMessage(Resources.getString("license.error.cantresend.message"));
                    msgBox.open();
                }
                catch (ApplicationException e)
                {
                    logger.error("", e);
                    MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
                    msgBox.setText(Resources.getString("license.error.unknown.title"));
                    msgBox.setMessage(Resources.getString("license.error.unknown.message"));
                    msgBox.open();
                }
            }
        });
    }

    /**
     * Adds one bullet row to the two-column grid: a top-aligned bullet label, then a text widget
     * with blue links and a 330-pixel width hint. The text widget is returned so the caller can
     * attach a link listener.
     */
    private StyledTextWithLink addBulletText(Composite parent, ResourceString text)
    {
        Label bullet = new Label(parent, SWT.NONE);
        bullet.setFont(this.bulletFont);
        bullet.setText(BULLET);
        bullet.setBackground(parent.getBackground());
        bullet.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        StyledTextWithLink styledText = new StyledTextWithLink(parent);
        styledText.setLinkForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
        styledText.setText(text);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        data.widthHint = 330;
        styledText.setLayoutData(data);
        styledText.setFont(wizard.getTextFont());
        return styledText;
    }

    public boolean forceFocus()
    {
        if (!isPageCreated())
        {
            return true;
        }
        else
        {
            // The message is set again each time focus arrives after the page exists, and the
            // canvas is laid out so the new text fits.
            this.messageText.setText(getMessage());
            this.messageCanvas.layout();
            return super.forceFocus();
        }
    }
}
