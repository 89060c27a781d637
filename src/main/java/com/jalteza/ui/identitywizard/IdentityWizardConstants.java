/*
 * Page names and wizard data keys for the identity wizard. Page names are what getNextPage and
 * getPreviousPage return. DATA_ keys index the values stored with wizard.put and read with
 * wizard.get. LICENSE_PAGE and DATA_LICENSE share the text "license" but are used in these
 * separate roles.
 */
package com.jalteza.ui.identitywizard;

public class IdentityWizardConstants
{
    public static final String WELCOME_PAGE = "welcome";
    public static final String LICENSE_PAGE = "license";
    public static final String EMAIL_VERIFICATION_PAGE = "emailVerification";
    public static final String NEW_ACCOUNT_PAGE = "newAccount";
    public static final String VERIFICATION_PAGE = "verification";
    public static final String VERIFICATION_COMPLETE_PAGE = "verificationComplete";
    public static final String COMPLETION_PAGE = "completion";
    public static final String DATA_EMAIL_ADDRESS = "email address";
    public static final String DATA_LICENSE = "license";
    public static final String DATA_MACHINE_NAME = "machine name";
    public static final String DATA_DISPLAY_NAME = "display name";
    public static final String DATA_SHORT_NAME = "short name";
    public static final String DATA_PREVIOUS_PAGE = "previous page";
}
