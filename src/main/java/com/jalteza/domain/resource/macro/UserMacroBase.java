package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.util.Verify;

/**
 * Base for macros that print a user as a mail link. A subclass combines one UserType, which says
 * where the user comes from, with one NameType, which says which names fill the link.
 */
public abstract class UserMacroBase extends ResourceMacro
{


    /**
     * Sets up macro with NextPage specific data (NextPage user's display name and email as links), or if no NextPage specific data is available, displays provided
     * text.
     *
     * @param name The macro name.
     * @param userType Gets the user for this macro.
     * @param nameType The type of name to be displayed in the link.
     */
    protected UserMacroBase(String name, UserType userType, NameType nameType)
    {
        super(name, LINK_ATTRIBUTE_SPEC);

        this.userType = userType;
        this.nameType = nameType;
    }

    /**
     * Display the user's name as a mail link if the user and its link text are known, otherwise a generic NextPage user text if the user id is known, otherwise
     * the straggler text.
     */
    @Override
    public void evaluate(EvaluationContext evalContext) throws EvaluationException
    {
        // Three outcomes: a mail link when the user and its link text are both non-null. Otherwise
        // generic user text when a user id is known. Otherwise the straggler text.
        IdentityEntity user = userType.getUser(evalContext);

        if (user != null && nameType.getLinkText(user) != null)
        {
            // Only the link text is checked for null. Recipient and tooltip may still be null
            // here.
            String recipient = nameType.getEmailAddress(user);
            String linkText = nameType.getLinkText(user);
            String toolTip = nameType.getToolTip(user);

            evaluateStringAsLink(evalContext, ACTION_MAIL_TO, recipient, linkText, toolTip);
        }
        else if (null != userType.getUserId(evalContext))
            evalContext.addText(evalContext.getString("global.nextpage.user"));
        else
            evalContext.addText(evalContext.getString("global.straggler"));
    }

    /**
     * Gets the controller identity entity based on the edit key passed in; or null if the identity could not be found.
     * Throws if the edit key is null.
     */
    private static IdentityEntity findOwner(EvaluationContext evalContext, Identifier editKey) throws EvaluationException
    {
        // evalContext is checked before the edit key, so a null context fails first.
        Verify.argument(evalContext != null, "evalContext cannot be null");

        IdentityEntity owner;

        // A null edit key means no one holds control. It throws instead of returning null, so the
        // macro fails rather than showing straggler text.
        if (editKey == null)
            throw new EvaluationException("Cannot find owner because no one has control");

        try
        {
            // A lookup failure is logged and mapped to null, as is an identity that is not found.
            // evaluate then shows fallback text instead of failing.
            IdentityManager identityManager = (IdentityManager) evalContext.getContext().getService(IdentityManager.class);
            owner = identityManager.findIdentity(editKey);
        }
        catch (ApplicationException e)
        {
            logger.error("Exception while finding identity for edit key:", e);
            owner = null;
        }

        return owner;
    }

    /**
     * Each instance encapsulates different ways to retrieve a user from evaluation context.
     */
    protected abstract static class UserType
    {
        /**
         * Retrieves the valid user for this macro type.
         */
        public abstract IdentityEntity getUser(EvaluationContext evalContext) throws EvaluationException;

        /**
         * Retrieves the valid user id for this macro type.
         *
         * @param evalContext the evaluation context
         * @return user ID null if the framework can't retrieve <tt>UserId</tt> from eval context.
         */
        public Identifier getUserId(EvaluationContext evalContext) throws EvaluationException
        {
            // Default of no id: for types that keep it, a null user always leads to the straggler
            // text.
            return null;
        }
    }

    /**
     * The eval argument of the context should be a <tt>VersionEntity</tt> and this user is the one returned from it <tt>getAuthor()</tt>.
     */
    protected static final UserType AUTHOR = new UserType() {

        @Override
		public IdentityEntity getUser(EvaluationContext evalContext) throws EvaluationException
        {
            VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);

            return version.getAuthor();
        }

        @Override
		public Identifier getUserId(EvaluationContext evalContext) throws EvaluationException
        {
            VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);

            // The author id lets an author whose identity is not loaded still show the generic
            // user text.
            return version.getAuthorId();
        }

    };

    /**
     * The eval argument of the context should be a <tt>DocumentEntity</tt> and this user the author of the latest known version for the document.
     */
    protected static final UserType AUTHOR_LATEST = new UserType() {
        @Override
        public IdentityEntity getUser(EvaluationContext evalContext) throws EvaluationException
        {
            DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

            // Uses the author of the document's latest known version, not of any version the
            // context might refer to.
            VersionEntity latest = document.getLatestKnownVersion();

            if (latest == null)
                throw new EvaluationException("Document does not have a latest known version");

            return latest.getAuthor();
        }

    };

    /**
     * The eval argument of the context should be a <tt>DocumentEntity</tt> and this user the owner of the document.
     */
    protected static final UserType OWNER = new UserType() {
        @Override
        public IdentityEntity getUser(EvaluationContext evalContext) throws EvaluationException
        {
            DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

            // The owner is whoever holds the master document's edit key.
            DocumentEntity master = document.getMaster();

            if (master == null)
                throw new EvaluationException("Document does not have a master document");

            return findOwner(evalContext, master.getEditKey());
        }

    };

    /**
     * The eval argument of the context should be a <tt>DocumentEntity</tt> and this user the owner of the document before this version.
     */
    protected static final UserType OWNER_PREV = new UserType() {
        @Override
        public IdentityEntity getUser(EvaluationContext evalContext) throws EvaluationException
        {
            DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

            // Uses the document's expected edit key rather than the master's current one.
            return findOwner(evalContext, document.getExpectedEditKey());
        }

    };

    /**
     * The eval argument of the context should be a <tt>DocumentEntity</tt> and this user the owner of the parent document.
     */
    protected static final UserType OWNER_PARENT = new UserType() {
        @Override
        public IdentityEntity getUser(EvaluationContext evalContext) throws EvaluationException
        {
            DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

            DocumentEntity parent = document.getParentDocument();

            // A document without a parent is an evaluation error, not straggler text.
            if (parent == null)
                throw new EvaluationException("Document does not have a parent document");

            return findOwner(evalContext, parent.getEditKey());
        }

    };

    /**
     * The eval argument of the context should be a <tt>DocumentEntity</tt> and this user the owner of the master document.
     */
    protected static final UserType OWNER_MASTER = new UserType() {

        @Override
        public IdentityEntity getUser(EvaluationContext evalContext) throws EvaluationException
        {
            DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

            DocumentEntity master = document.getMaster();

            if (master == null)
                throw new EvaluationException("Document does not have a master document");

            return findOwner(evalContext, master.getEditKey());
        }
    };

    /**
     * The eval argument of the context should be an <tt>IdentityEntity</tt> and this user the one returned from it.
     */
    protected static final UserType IDENTITY = new UserType() {
        @Override
        public IdentityEntity getUser(EvaluationContext evalContext) throws EvaluationException
        {
            // A non-IdentityEntity argument fails this cast with ClassCastException. Only null
            // gets the EvaluationException below.
            IdentityEntity identity = (IdentityEntity) evalContext.getEvalArg();
            if (identity == null)
                throw new EvaluationException("Identity is null");

            return identity;
        }
    };

    /**
     * Each instance encapsulates different ways to retrieve a user name from the user.
     */
    protected interface NameType
    {
        /**
         * Get the user's email address
         */
        public String getEmailAddress(IdentityEntity user);

        /**
         * Get the name to be used as link text
         */
        public String getLinkText(IdentityEntity user);

        /**
         * Get name to be used as link tool tip
         */
        public String getToolTip(IdentityEntity user);

    }

    /**
     * Returns user full name.
     */
    protected static final NameType DISPLAY = new NameType() {

        // Link text and tooltip are both the display name, so a null display name drops the macro
        // to its fallback text.
        @Override
        public String getEmailAddress(IdentityEntity user)
        {
            return user.getEmail();
        }

        @Override
        public String getLinkText(IdentityEntity user)
        {
            return user.getDisplayName();
        }

        @Override
        public String getToolTip(IdentityEntity user)
        {
            return user.getDisplayName();
        }

    };

    /**
     * Returns user email.
     */
    protected static final NameType EMAIL = new NameType() {

        // All three values are the email, so a user without an email never gets a link.
        @Override
        public String getEmailAddress(IdentityEntity user)
        {
            return user.getEmail();
        }

        @Override
        public String getLinkText(IdentityEntity user)
        {
            return user.getEmail();
        }

        @Override
        public String getToolTip(IdentityEntity user)
        {
            return user.getEmail();
        }

    };

    /**
     * Returns user short name.
     */
    protected static final NameType SHORT = new NameType() {

        // The short name is the link text. The full display name goes in the tooltip.
        @Override
        public String getEmailAddress(IdentityEntity user)
        {
            return user.getEmail();
        }

        @Override
        public String getLinkText(IdentityEntity user)
        {
            return user.getShortName();
        }

        @Override
        public String getToolTip(IdentityEntity user)
        {
            return user.getDisplayName();
        }
    };


    private final UserType userType;

    private final UserMacroBase.NameType nameType;
    /**
     * Same action id that ToMacro passes for its recipient link.
     */
    private static final String ACTION_MAIL_TO = "mail.to";

}// UserMacroBase
