/*
 * Carries a staging failure with an integer failure state that picks which resource strings the
 * user sees as title and message. The state starts as the general failure and can be set by one
 * constructor or by setFailureState; getUserTitle and getUserMessage switch on the same codes.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.resource.Resources;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.resource.ResourceString;

public class StageFileException extends ApplicationException
{

    /**
     * Failure state codes; any value other than 1, 2 or 3, this one included, maps to the general
     * title and message.
     */
    public static final int DEFAULT_FAILURE = 0;
    public static final int NO_FILE_FAILURE = 1;
    public static final int STAGE_EMAIL_FAILURE = 2;
    public static final int DIRTY_FILE_FAILURE = 3;

    private int failureState = DEFAULT_FAILURE;

    public StageFileException()
    {
        super();
    }

    public StageFileException(String msg)
    {
        super(msg);
    }

    /**
     * Only this constructor sets a state; the others keep the default, so they always yield the
     * general strings.
     */
    public StageFileException(String msg, int failureState)
    {
        super(msg);
        setFailureState(failureState);
    }

    public StageFileException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public StageFileException(Throwable cause)
    {
        super(cause);
    }

    /**
     * No range check is made: an unknown code is stored and later treated like DEFAULT_FAILURE.
     */
    public void setFailureState(int failureState)
    {
        this.failureState = failureState;
    }

    /**
     * For example, state 3 picks the dirty-file title, while 99 falls to the default case and
     * picks the general title.
     */
    public ResourceString getUserTitle()
    {
        ResourceString returnValue = null;

        switch (failureState)
        {
            case STAGE_EMAIL_FAILURE:
                returnValue = Resources.get( "compare.error.outlook-failed.title" );
                break;
            case NO_FILE_FAILURE:
                returnValue = Resources.get( "compare.error.no-file.title" );
                break;
            case DIRTY_FILE_FAILURE:
                returnValue = Resources.get( "compare.error.dirty.title" );
                break;
            default:
                returnValue = Resources.get( "compare.error.general.title" );
        }

        return returnValue;
    }

    public ResourceString getUserMessage()
    {
        ResourceString returnValue = null;

        switch (failureState)
        {
            case STAGE_EMAIL_FAILURE:
                returnValue = Resources.get( "compare.error.outlook-failed.message" );
                break;
            case NO_FILE_FAILURE:
                returnValue = Resources.get( "compare.error.no-file.message" );
                break;
            case DIRTY_FILE_FAILURE:
                returnValue = Resources.get( "compare.error.dirty.message" );
                break;
            default:
                returnValue = Resources.get( "compare.error.general.message" );
        }

        return returnValue;
    }
}
