package com.jalteza.infrastructure.os.windows;

/** Thrown when a Win32 API call fails. */
public class Win32Exception extends Exception
{
    /** The operating system return code, or 0 if it is not known */
    private final int hResult;

    /** Constructs a Win32Exception with null as its error detail message. */
    public Win32Exception()
    {
        super();
        // 0 marks the code as unknown; every constructor without a code argument sets it.
        hResult = 0;
    }

    /**
     * Constructs a Win32Exception with the given detail message.
     *
     * @param message the detail message. The detail message is saved for latter retrieval by the getMessage() method
     */
    public Win32Exception(String message)
    {
        super(message);
        hResult = 0;
    }

    /**
     * Constructs a Win32Exception with the specified cause and a detail
     * message of (cause==null ? null : cause.toString()) (which typically contains
     * the class and detail message of cause). This constructor is useful for
     * Win32Exceptions which are little more than wrappers for other
     * Exceptions.
     *
     * @param cause the cause (which is saved for later retrieval by the getCause()
     *            method). (A null value is permitted, and indicates that the
     *            cause is nonexistent or unknown.)
     */
    public Win32Exception(Throwable cause)
    {
        super(cause);
        hResult = 0;
    }

    /**
     * Constructs a Win32Exception with the specified detail message and cause.
     *
     * @param message the detail message. The detail message is saved for latter retrieval by the getMessage() method
     * @param cause the cause. A null reference is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public Win32Exception(String message, Throwable cause)
    {
        super(message, cause);
        hResult = 0;
    }

    /**
     * Constructs a Win32Exception with the given Win32 HRESULT and detail message. The corresponding hex value
     * of the error will be added to the detail message.
     *
     * @param message the detail message. The detail message is saved for latter retrieval by the getMessage() method
     * @param hResult the native return code of the call being reported.
     */
    public Win32Exception(String message, int hResult)
    {
        // E.g. the message "open" with hResult 5 gives "open (HRESULT=0x5)". Negative codes print
        // as eight hex digits, so -1 prints as "ffffffff".
        super(message + " (HRESULT=0x" + Integer.toHexString(hResult) + ")");
        // A code of 0 passed here cannot be told apart from an unknown one through getHResult().
        this.hResult = hResult;
    }

    /**
     * Gets the HRESULT of the error that caused this exception. Win32Exceptions that do not
     * get this value have a value of 0.
     * @return the HRESULT from the operating system, or 0 if it is not known.
     */
    public int getHResult()
    {
        return hResult;
    }
}
